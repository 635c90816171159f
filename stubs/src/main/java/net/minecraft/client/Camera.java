// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The camera: follows an entity's eyes (first person) or sits behind it; keeps position and rotation. */
public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private float xRot;
    private float yRot;
    private float roll;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float eyeHeight;
    private float eyeHeightOld;
    private float partialTickTime;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        this.eyeHeightOld = this.eyeHeight;
        this.eyeHeight = entity.getEyeHeight();
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        // Uses the entity's current position and the eye height read in this call; Minecraft's
        // camera interpolates both by the partial tick.
        setPosition(entity.getX(), entity.getY() + eyeHeight, entity.getZ());
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180.0F, -xRot);
            // The game asks the mods how far behind the entity a detached camera sits.
            float scale = entity instanceof net.minecraft.world.entity.LivingEntity living ? living.getScale() : 1.0F;
            var distance = new net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent(this, thirdPersonReverse, scale, 4.0F * scale);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(distance);
            // The full distance is used; Minecraft first shortens it by tracing for blocks between
            // the entity and the camera.
            move(-distance.getDistance(), 0.0F, 0.0F);
        }
    }

    public void tick() {
        if (entity != null) {
            eyeHeightOld = eyeHeight;
            eyeHeight = entity.getEyeHeight();
        }
    }

    protected void move(float zoom, float dy, float dx) {
        Vector3f offset = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(new Vec3(position.x + offset.x(), position.y + offset.y(), position.z + offset.z()));
    }

    protected void setRotation(float yRot, float xRot) { setRotation(yRot, xRot, 0.0F); }
    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.roll = roll;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), -roll * ((float) Math.PI / 180F));
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(double x, double y, double z) { setPosition(new Vec3(x, y, z)); }
    protected void setPosition(Vec3 pos) {
        this.position = pos;
        this.blockPosition.set(pos.x, pos.y, pos.z);
    }

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getRoll() { return roll; }
    public Quaternionf rotation() { return rotation; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    public Vector3f getLookVector() { return forwards; }
    public float getPartialTickTime() { return partialTickTime; }
    public BlockGetter getLevel() { return level; }

    public FogType getFluidInCamera() {
        if (!initialized || level == null) return FogType.NONE;
        // Any water or lava in the camera's block counts here; Minecraft also compares the fluid's
        // surface height with the camera and reports powder snow.
        var fluid = level.getFluidState(blockPosition);
        if (fluid.is(net.minecraft.tags.FluidTags.WATER)) return FogType.WATER;
        if (fluid.is(net.minecraft.tags.FluidTags.LAVA)) return FogType.LAVA;
        return FogType.NONE;
    }

    public void reset() {
        level = null;
        entity = null;
        initialized = false;
    }
}
