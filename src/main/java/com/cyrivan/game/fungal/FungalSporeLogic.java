/*
 * Decides on the server when a spore pod bursts, which nearby creatures it infects and marks, and
 * which players are told where marked creatures are. burst checks colony activity and a per-level,
 * per-tick query budget, collects visible intruders within RANGE of the burst origin, infects them
 * and writes the dimension id into their persistent data. It can also raise an alarm. tickInfected
 * later revalidates that mark each tick: it clears it when invalid, and otherwise sends a
 * FungalSporeMarkPacket to nearby fungal or surrendered players, limited by a per-window send
 * budget. Both budgets share one Budget object per level, and clear drops those belonging to a
 * stopping server.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fungal.FungalSporeMarkPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.world.block.fungal.FungalSporePodBlock;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server authority for pod bursts and network-only infected-creature communication. */
public final class FungalSporeLogic {
    /**
     * The stored value is the dimension id where the mark was applied, so a mark carried into
     * another dimension stops counting.
     */
    private static final String MARK = "cyrivan_spore_mark_dimension";
    /**
     * Weak keys let an unloaded level's budget be collected without an explicit removal.
     */
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    /**
     * tick/queries count burst calls in the current game tick; window/marks count active
     * broadcasts in the current 20-tick window. Long.MIN_VALUE makes the first comparison always
     * reset them.
     */
    private static final class Budget { long tick = Long.MIN_VALUE; int queries; long window = Long.MIN_VALUE; int marks; }
    private FungalSporeLogic() {}

    /** Requires every nearby cell to be loaded and free of spore pods. */
    public static boolean canGrowAt(ServerLevel level, BlockPos origin) {
        // With a gap of 1 this scans a 3x3x3 cube of 27 cells including the origin; any unloaded
        // cell also blocks growth.
        int gap = FungalSporePolicy.NATURAL_GROWTH_GAP;
        for (BlockPos near : BlockPos.betweenClosed(origin.offset(-gap, -gap, -gap), origin.offset(gap, gap, gap))) {
            if (!level.isLoaded(near) || level.getBlockState(near).is(GodBlocks.FUNGAL_SPORE_POD.get())) return false;
        }
        return true;
    }

    public static boolean isMarked(LivingEntity entity) {
        return entity.getPersistentData().getString(MARK).equals(entity.level().dimension().location().toString())
                && entity.hasEffect(GodEffects.FUNGAL_INFECTION);
    }

    /**
     * Checks run in order: dead, invulnerable or fungal-allied creatures are excluded, then tamed
     * pets and horses. Players count only outside creative and spectator mode and only with PvP
     * enabled; any other creature counts only if it is a Monster.
     */
    static boolean intruder(ServerLevel level, LivingEntity living) {
        if (!living.isAlive() || living.isInvulnerable() || GodFungalLogic.isFungalAlly(level, living)) return false;
        if (living instanceof TamableAnimal pet && pet.isTame()) return false;
        if (living instanceof AbstractHorse horse && horse.isTamed()) return false;
        if (living instanceof Player player) {
            return !player.isCreative() && !player.isSpectator() && level.getServer().isPvpAllowed();
        }
        return living instanceof Monster;
    }

    /** Triggered bursts need a visible intruder; untriggered bursts always release spores. */
    public static boolean burst(ServerLevel level, BlockPos pod, boolean trigger) {
        // An inactive colony returns before any budget is used.
        if (!GodFungalLogic.isColonySimulationActive(level, pod)) return false;
        Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        if (budget.tick != level.getGameTime()) { budget.tick = level.getGameTime(); budget.queries = 0; }
        // Post-increment counts every call, including rejected ones. With a limit of 16, the 17th
        // and later calls in one tick return false.
        if (budget.queries++ >= FungalSporePolicy.MAX_QUERIES_PER_TICK) return false;
        BlockState state = level.getBlockState(pod);
        // The budget is already spent when the block turns out not to be a pod.
        if (!state.hasProperty(FungalSporePodBlock.READY)) return false;
        // Worked example: a ready pod at (0,64,0) facing UP gives an outward offset of
        // 0.25-0.5+0.02 = -0.23, so the origin is (0.5, 64.27, 0.5). An unready pod gives -0.38,
        // so the origin is (0.5, 64.12, 0.5).
        Vec3 center = FungalSporePolicy.burstOrigin(pod, state.getValue(FungalSporePodBlock.FACE), state.getValue(FungalSporePodBlock.READY));
        ArrayList<LivingEntity> candidates = new ArrayList<>();
        // The inflated box is a cube, and the search stops after MAX_CANDIDATES matches, so at
        // most 24 entities are considered.
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), new AABB(center, center).inflate(FungalSporePolicy.RANGE),
                living -> intruder(level, living), candidates, FungalSporePolicy.MAX_CANDIDATES);
        // Trims the cube to a sphere of radius 3 measured to bounding-box centres: an offset of
        // (3,3,0) has squared distance 18 > 9 and is dropped. Creatures without line of sight are
        // dropped too.
        candidates.removeIf(living -> living.getBoundingBox().getCenter().distanceToSqr(center) > FungalSporePolicy.RANGE * FungalSporePolicy.RANGE
                || !visible(level, center, living));
        // A triggered burst with no target has no effect, while an untriggered one still emits
        // particles below.
        if (trigger && candidates.isEmpty()) return false;
        for (LivingEntity target : candidates) {
            GodFungalLogic.infectFromSporePod(level, target);
            // The mark is written only when the infection effect is actually present after the
            // infection attempt.
            if (target.hasEffect(GodEffects.FUNGAL_INFECTION)) {
                target.getPersistentData().putString(MARK, level.dimension().location().toString());
            }
        }
        if (trigger) {
            // At most one alarm is raised per burst, for the first marked candidate.
            candidates.stream().filter(FungalSporeLogic::isMarked).findFirst()
                    .ifPresent(target -> FungalAlarmLogic.alert(level, pod, target));
        }
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, center.x, center.y, center.z,
                trigger ? 28 : 12, 1.2D, 0.65D, 1.2D, 0.025D);
        if (trigger) level.playSound(null, pod, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.BLOCKS, 1.0F, 0.55F);
        return true;
    }

    /**
     * Refuses whenever any chunk in the x/z rectangle between the two points is absent, so the ray
     * never reaches into unloaded terrain. For example, x from 15.5 to 16.2 spans chunks 0 and 1.
     * The ray tests collision shapes, ignores fluids, and counts as visible only on a MISS.
     */
    private static boolean visible(ServerLevel level, Vec3 start, LivingEntity target) {
        Vec3 end = target.getBoundingBox().getCenter();
        int minX = (int) Math.floor(Math.min(start.x, end.x)) >> 4;
        int maxX = (int) Math.floor(Math.max(start.x, end.x)) >> 4;
        int minZ = (int) Math.floor(Math.min(start.z, end.z)) >> 4;
        int maxZ = (int) Math.floor(Math.max(start.z, end.z)) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            if (!level.getChunkSource().hasChunk(x, z)) return false;
        }
        return level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target)).getType() == HitResult.Type.MISS;
    }

    /** Sends the mark only to nearby fungal-aligned or surrendered players. */
    public static void tickInfected(LivingEntity living) {
        if (!(living.level() instanceof ServerLevel level) || !living.getPersistentData().contains(MARK)) return;
        boolean active = FungalSporePolicy.detectable(living.hasEffect(GodEffects.FUNGAL_INFECTION),
                living.isAlive(), living.getPersistentData().getString(MARK).equals(level.dimension().location().toString()))
                && intruder(level, living);
        // An invalid mark is removed and falls straight through, without the 20-tick stagger, to
        // send a packet with ttl 0. Active entities broadcast once every 20 ticks, offset by
        // entity id; floorMod keeps the remainder non-negative for negative sums.
        if (!active) living.getPersistentData().remove(MARK);
        else if (Math.floorMod(living.tickCount + living.getId(), 20) != 0) return;
        Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        long window = level.getGameTime() / 20L;
        if (budget.window != window) { budget.window = window; budget.marks = 0; }
        // Only active broadcasts use the budget, so removals are always sent. After 64 active
        // sends in one window, the rest wait for the next window.
        if (active && budget.marks++ >= FungalSporePolicy.MAX_MARKS) return;
        MobEffectInstance effect = living.getEffect(GodEffects.FUNGAL_INFECTION);
        // For an inactive mark the effect is never read, so a missing effect is not dereferenced.
        // Examples: a remaining duration of 10 gives 10, 100 gives 25, and an infinite duration
        // gives 25.
        int ttl = !active ? 0 : effect.isInfiniteDuration() ? FungalSporePolicy.MARK_TTL
                : Math.min(FungalSporePolicy.MARK_TTL, effect.getDuration());
        FungalSporeMarkPacket packet = new FungalSporeMarkPacket(living.getUUID(), level.dimension().location(), living.getBoundingBox().getCenter(), ttl);
        CyriVanSavedData data = CyriVanSavedData.get(level);
        for (ServerPlayer viewer : level.players()) {
            // Distances are compared squared, so 64 blocks becomes 4096.
            if (viewer.isAlive() && !viewer.isSpectator() && viewer.distanceToSqr(living) <= FungalSporePolicy.VIEW_RANGE * FungalSporePolicy.VIEW_RANGE
                    && (data.getGod(viewer.getUUID()).orElse(null) == GodType.FUNGAL
                    || FungalPlayerInfectionChoices.surrendered(viewer))) {
                CyriVanNetwork.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Clears alarm state and only this server's budgets, leaving budgets of other servers' levels
     * in place.
     */
    public static void clear(MinecraftServer server) {
        FungalAlarmLogic.clear(server);
        BUDGETS.keySet().removeIf(level -> level.getServer() == server);
    }
}
