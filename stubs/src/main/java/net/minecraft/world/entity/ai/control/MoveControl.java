// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Plain move control: while a wanted position is set, the mob faces it and its horizontal motion is
 * set straight towards it at the mob's speed (never overshooting); it jumps when the position is a
 * block or more above it.
 */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public double getSpeedModifier() { return this.speedModifier; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.operation = Operation.MOVE_TO;
    }

    public void tick() {
        if (this.operation != Operation.MOVE_TO) return;
        this.operation = Operation.WAIT;
        double dx = this.wantedX - this.mob.getX();
        double dy = this.wantedY - this.mob.getY();
        double dz = this.wantedZ - this.mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0E-4D) return;
        this.mob.setYRot((float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F);
        double speed = Math.min(horizontal, this.speedModifier * speedAttribute(this.mob, false));
        Vec3 motion = this.mob.getDeltaMovement();
        this.mob.setDeltaMovement(dx / horizontal * speed, motion.y, dz / horizontal * speed);
        if (dy >= 1.0D && this.mob.onGround()) this.mob.getJumpControl().jump();
    }

    /** MOVEMENT_SPEED (or FLYING_SPEED when flying and the mob has it), 0.1 when missing. */
    protected static double speedAttribute(Mob mob, boolean flying) {
        AttributeInstance instance = flying ? mob.getAttribute(Attributes.FLYING_SPEED) : null;
        if (instance == null) instance = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        return instance == null ? 0.1D : instance.getValue();
    }

    /** Moves straight towards the wanted position in all three axes (flying and swimming controls). */
    protected void tickThreeDimensional(boolean flying) {
        if (this.operation != Operation.MOVE_TO) return;
        this.operation = Operation.WAIT;
        double dx = this.wantedX - this.mob.getX();
        double dy = this.wantedY - this.mob.getY();
        double dz = this.wantedZ - this.mob.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < 1.0E-4D) {
            this.mob.setDeltaMovement(0.0D, 0.0D, 0.0D);
            return;
        }
        if (dx * dx + dz * dz > 1.0E-8D) this.mob.setYRot((float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F);
        double speed = Math.min(distance, this.speedModifier * speedAttribute(this.mob, flying));
        this.mob.setDeltaMovement(dx / distance * speed, dy / distance * speed, dz / distance * speed);
    }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING;
    }
}
