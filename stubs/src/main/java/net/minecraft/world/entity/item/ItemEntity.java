// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.Level;

/** A dropped item stack, with a pickup delay. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        this.setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return this.item; }

    public void setThrower(Entity thrower) { this.thrower = thrower == null ? null : thrower.getUUID(); }

    public void setItem(ItemStack item) { this.item = item; }

    public void setPickUpDelay(int delay) { this.pickupDelay = delay; }

    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    public boolean hasPickUpDelay() { return this.pickupDelay > 0; }

    /**
     * Falls plainly (gravity 0.04, stopping on the first non-air block below) and counts the pickup
     * delay down; then the first player within a block takes what fits in the inventory.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.pickupDelay > 0 && this.pickupDelay != 32767) this.pickupDelay--;
        Vec3 motion = this.getDeltaMovement();
        if (!this.isNoGravity()) motion = motion.add(0.0D, -0.04D, 0.0D);
        this.move(MoverType.SELF, motion);
        BlockPos below = BlockPos.containing(this.getX(), this.getY() - 1.0E-3D, this.getZ());
        if (!this.level().getBlockState(below).isAir() && this.getY() - below.getY() <= 1.0D) {
            this.setPos(this.getX(), below.getY() + 1.0D, this.getZ());
            this.setOnGround(true);
            this.setDeltaMovement(motion.x * 0.588D, 0.0D, motion.z * 0.588D);
        } else {
            this.setOnGround(false);
            this.setDeltaMovement(motion.scale(0.98D));
        }
        // Minecraft also merges nearby stacks and removes the item after five minutes; this stub
        // does neither.
        if (this.level().isClientSide() || this.pickupDelay > 0 || this.item.isEmpty()) return;
        for (Player player : this.level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(1.0D, 0.5D, 1.0D))) {
            if (!player.isAlive() || player.isSpectator()) continue;
            player.getInventory().add(this.item);
            if (this.item.isEmpty()) {
                this.discard();
                return;
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.pickupDelay = tag.getShort("PickupDelay");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the pickup delay is saved and read here; Minecraft also stores the item stack, age
        // and thrower, so a reloaded item in this stub holds an empty stack.
        tag.putShort("PickupDelay", (short) this.pickupDelay);
    }
}
