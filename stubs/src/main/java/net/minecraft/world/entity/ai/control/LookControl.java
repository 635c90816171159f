// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Plain look control: while a point is wanted, the head (yaw and pitch) turns to it at once. */
public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 point) {
        this.setLookAt(point.x, point.y, point.z);
    }

    public void setLookAt(Entity entity) {
        this.setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        this.setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z) {
        // Fixed at 10 and 40 here; Minecraft takes these from the mob's head rotation speed and
        // maximum head pitch.
        this.setLookAt(x, y, z, 10.0F, 40.0F);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    public void tick() {
        if (this.lookAtCooldown <= 0) return;
        this.lookAtCooldown--;
        double dx = this.wantedX - this.mob.getX();
        double dy = this.wantedY - this.mob.getEyeY();
        double dz = this.wantedZ - this.mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // yMaxRotSpeed and xMaxRotAngle go unused here; Minecraft limits each tick's turn to them.
        if (horizontal > 1.0E-5D) this.mob.setYHeadRot((float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F);
        if (horizontal > 1.0E-5D || Math.abs(dy) > 1.0E-5D) this.mob.setXRot((float) -(Mth.atan2(dy, horizontal) * (180.0D / Math.PI)));
    }
}
