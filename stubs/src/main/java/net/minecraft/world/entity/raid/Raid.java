// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A raid around a centre, plainly: it looks for a wave spawn position, and once the last wave is
 * gone and a 300-tick pause is over, spawns the next wave there (wave n: n + 1 pillagers of the
 * raid); after the third wave is gone it stops.
 */
public class Raid {
    private final int id;
    private final ServerLevel level;
    private BlockPos center;
    private Optional<BlockPos> waveSpawnPos = Optional.empty();
    private boolean stopped;
    private long ticksActive;
    private final Set<Raider> raiders = new HashSet<>();
    private int groupsSpawned;
    private int cooldownTicks = 300;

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
        this.raiders.removeIf(raider -> !raider.isAlive());
        if (!this.raiders.isEmpty()) return;
        if (this.groupsSpawned == 3) {
            this.stop();
            return;
        }
        if (this.waveSpawnPos.isEmpty() && this.ticksActive % 5L == 0L) {
            this.waveSpawnPos = Optional.ofNullable(this.findRandomSpawnPos(0, 20));
        }
        if (--this.cooldownTicks <= 0 && this.waveSpawnPos.isPresent()) {
            this.spawnGroup(this.waveSpawnPos.get());
            this.waveSpawnPos = Optional.empty();
            this.cooldownTicks = 300;
        }
    }

    private void spawnGroup(BlockPos pos) {
        this.groupsSpawned++;
        for (int i = 0; i <= this.groupsSpawned; i++) {
            Raider raider = EntityType.PILLAGER.create(this.level);
            raider.setCurrentRaid(this);
            raider.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
            this.level.addFreshEntity(raider);
            this.raiders.add(raider);
        }
    }

    /** A random position 32 blocks out from the centre (less for higher offsets), on the surface, in an entity-ticking place where a ravager could stand. */
    private BlockPos findRandomSpawnPos(int offset, int attempts) {
        int distance = offset == 0 ? 2 : 2 - offset;
        for (int i = 0; i < attempts; i++) {
            float angle = this.level.random.nextFloat() * ((float) Math.PI * 2.0F);
            int x = this.center.getX() + (int) Math.floor(Math.cos(angle) * 32.0F * distance) + this.level.random.nextInt(5);
            int z = this.center.getZ() + (int) Math.floor(Math.sin(angle) * 32.0F * distance) + this.level.random.nextInt(5);
            BlockPos pos = new BlockPos(x, this.level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
            if (this.level.isPositionEntityTicking(pos)
                    && SpawnPlacements.getPlacementType(EntityType.RAVAGER).isSpawnPositionOk(this.level, pos, EntityType.RAVAGER)) return pos;
        }
        return null;
    }
}
