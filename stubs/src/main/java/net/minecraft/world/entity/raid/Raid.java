// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.raid;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** A raid around a centre; plain: it keeps its id and centre, looks for wave spawn positions, and stops. */
public class Raid {
    private final int id;
    private final ServerLevel level;
    private BlockPos center;
    private Optional<BlockPos> waveSpawnPos = Optional.empty();
    private boolean stopped;
    private long ticksActive;

    public Raid(int id, ServerLevel level, BlockPos center) {
        this.id = id;
        this.level = level;
        this.center = center;
    }

    public int getId() { return this.id; }

    public ServerLevel getLevel() { return this.level; }

    public BlockPos getCenter() { return this.center; }

    public boolean isStopped() { return this.stopped; }

    public void stop() { this.stopped = true; }

    public void tick() {
        if (this.stopped) return;
        this.ticksActive++;
        if (this.waveSpawnPos.isEmpty() && this.ticksActive % 5L == 0L) {
            this.waveSpawnPos = Optional.ofNullable(this.findRandomSpawnPos(0, 20));
        }
    }

    /** A random position 32 blocks out from the centre (less for higher offsets) in an entity-ticking place. */
    private BlockPos findRandomSpawnPos(int offset, int attempts) {
        int distance = offset == 0 ? 2 : 2 - offset;
        for (int i = 0; i < attempts; i++) {
            float angle = this.level.random.nextFloat() * ((float) Math.PI * 2.0F);
            int x = this.center.getX() + (int) Math.floor(Math.cos(angle) * 32.0F * distance) + this.level.random.nextInt(5);
            int z = this.center.getZ() + (int) Math.floor(Math.sin(angle) * 32.0F * distance) + this.level.random.nextInt(5);
            BlockPos pos = new BlockPos(x, this.center.getY(), z);
            if (this.level.isPositionEntityTicking(pos)) return pos;
        }
        return null;
    }
}
