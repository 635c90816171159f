// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTickAccess;

/** A level that can be read and written; Level is the implementation. */
public interface LevelAccessor extends LevelReader {
    // ---- writing ----
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    default boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    boolean removeBlock(BlockPos pos, boolean isMoving);
    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }
    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft);
    default boolean addFreshEntity(Entity entity) { return false; }

    // ---- level facts ----
    default long nextSubTickCount() { return 0L; }
    /**
     * Always 0 here, where Minecraft reads the day time from the level data.
     */
    default long dayTime() { return 0L; }
    default MinecraftServer getServer() { return null; }
    /**
     * Fixed at NORMAL here, where Minecraft reads the difficulty from the level data.
     */
    default Difficulty getDifficulty() { return Difficulty.NORMAL; }
    RandomSource getRandom();
    /**
     * Both tick getters default to BlackholeTickAccess's empty list here, while in Minecraft each
     * level must supply its own tick lists.
     */
    default LevelTickAccess<Block> getBlockTicks() { return net.minecraft.world.ticks.BlackholeTickAccess.emptyLevelList(); }
    default LevelTickAccess<Fluid> getFluidTicks() { return net.minecraft.world.ticks.BlackholeTickAccess.emptyLevelList(); }
    default void scheduleTick(BlockPos pos, Block block, int delay) { getBlockTicks().schedule(new net.minecraft.world.ticks.ScheduledTick<>(block, pos, delay, nextSubTickCount())); }
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) { getFluidTicks().schedule(new net.minecraft.world.ticks.ScheduledTick<>(fluid, pos, delay, nextSubTickCount())); }
    default void blockUpdated(BlockPos pos, Block block) {}
    default void neighborShapeChanged(Direction direction, BlockState state, BlockPos pos, BlockPos neighborPos, int flags, int recursionLeft) {}

    // ---- effects (nothing is drawn or heard here) ----
    default void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    default void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source) { playSound(player, pos, sound, source, 1.0F, 1.0F); }
    default void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    default void levelEvent(Player player, int type, BlockPos pos, int data) {}
    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    // ---- entities ----
    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return new ArrayList<>(); }
    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    default <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) { return new ArrayList<>(); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    default List<? extends Player> players() { return List.of(); }
    default Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    default Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null; double bestD = -1.0D;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0D || d < distance * distance) && (bestD == -1.0D || d < bestD)) { bestD = d; best = p; }
        }
        return best;
    }
    default Player getNearestPlayer(Entity entity, double distance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, e -> true); }
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeToo) {
        return getNearestPlayer(x, y, z, distance, creativeToo ? e -> true : e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative()));
    }
    default boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player p : players()) if (p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < distance * distance) return true;
        return false;
    }
}
