// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Tracks a fixed block (its centre). */
public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;
    private final Vec3 centre;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos.immutable();
        this.centre = Vec3.atCenterOf(pos);
    }

    @Override
    public Vec3 currentPosition() { return this.centre; }

    @Override
    public BlockPos currentBlockPosition() { return this.pos; }

    @Override
    public boolean isVisibleBy(LivingEntity entity) { return true; }
}
