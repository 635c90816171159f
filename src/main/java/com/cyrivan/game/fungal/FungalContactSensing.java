/*
 * Runs every living entity's per-tick fungal work, then turns movement on active fungal growth
 * into contact ripples for fungal players. On every eighth tick, offset by entity id, tick
 * compares the entity's position with the sample stored in MOVEMENT. When a non-allied entity
 * moves within 32 blocks of a fungal-aligned viewer, contact finds the touched growth surface
 * nearest its feet. FungalRipplePolicy spreads that point into connected exposed cells, and a
 * ripple packet goes to each nearby fungal viewer. LEVELS caches each level's viewer list for 20
 * ticks and caps pulses per level; clear drops both maps for a stopping server.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fungal.FungalContactRipplePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Senses non-allied entities moving on active fungal growth and sends contact ripples to nearby fungal players. */
public final class FungalContactSensing {
    private record Movement(ServerLevel level, Vec3 position, boolean grounded) {}
    private record Contact(BlockPos pos, Vec3 point, Direction face) {}
    /**
     * Per-level cache: players is rebuilt at most every 20 ticks, and pulses counts ripples sent
     * during the current 20-tick window.
     */
    private static final class Viewers { long refreshAt; long window; int pulses; List<ServerPlayer> players = List.of(); }
    /**
     * Keys are held weakly, so samples for entities that nothing else references can be dropped
     * without an explicit remove.
     */
    private static final Map<LivingEntity, Movement> MOVEMENT = new WeakHashMap<>();
    private static final Map<ServerLevel, Viewers> LEVELS = new HashMap<>();
    private FungalContactSensing() {}

    public static void tick(LivingEntity living) {
        FungalInfectionGrowthLogic.tick(living); FungalSporeLogic.tickInfected(living);
        // The instanceof guard covers only tickCaster; maintainHost runs for every living entity.
        if (living instanceof ServerPlayer caster) FungalCordycepsLogic.tickCaster(caster); FungalCordycepsLogic.maintainHost(living);
        if (!(living.level() instanceof ServerLevel level) || !living.isAlive() || living.isPassenger()
            || living instanceof Player player && player.isSpectator() || Math.floorMod(living.tickCount + living.getId(), 8) != 0) return;
        long now = level.getGameTime();
        // Allies and surrendered players never ripple, and dropping their sample keeps a stale
        // position from being compared later.
        if (GodFungalLogic.isFungalAlly(level, living) || living instanceof ServerPlayer owner && FungalPlayerInfectionChoices.surrendered(owner)) { MOVEMENT.remove(living); return; }
        Viewers viewers = LEVELS.computeIfAbsent(level, key -> new Viewers());
        if (now >= viewers.refreshAt) {
            // Surrendered players count as viewers here, but only fungal-god viewers receive the
            // packet further down.
            viewers.players = level.players().stream().filter(player -> player.isAlive()
                && (CyriVanSavedData.get(level).getGod(player.getUUID()).orElse(null) == GodType.FUNGAL || FungalPlayerInfectionChoices.surrendered(player))).toList();
            viewers.refreshAt = now + 20L;
        }
        if (viewers.players.isEmpty()) { MOVEMENT.remove(living); return; }
        // 1024 is 32 squared, so only viewers within 32 blocks matter.
        List<ServerPlayer> nearby = viewers.players.stream().filter(player -> player.serverLevel() == level && player != living && player.distanceToSqr(living) <= 1024.0).toList();
        if (nearby.isEmpty()) { MOVEMENT.remove(living); return; }
        // The new sample is stored before checking the old one, so an entity's first sample only
        // primes the comparison and sends nothing.
        Movement previous = MOVEMENT.put(living, new Movement(level, living.position(), living.onGround()));
        if (previous == null || previous.level() != level) return;
        // The landing flag is true only when the entity is grounded now but was airborne at the
        // previous sample.
        int strength = FungalRipplePolicy.strength(living.position().distanceToSqr(previous.position()),
            living.onGround() && !previous.grounded(), living.isSprinting());
        if (strength == 0) return;
        // Game time 4019 falls in window 200 and 4020 in window 201, which resets the count; each
        // level sends at most 16 pulses per window.
        long window = now / 20L;
        if (viewers.window != window) { viewers.window = window; viewers.pulses = 0; }
        if (viewers.pulses >= 16) return;
        Contact contact = contact(level, living.getBoundingBox());
        if (contact == null) return;
        Direction face = contact.face();
        // A connected cell must be loaded, active growth, and have a loaded, non-solid neighbour
        // on the contact face, so ripples run only along exposed surfaces.
        List<FungalRipplePolicy.Step> steps = FungalRipplePolicy.connected(contact.pos(), face, pos ->
            level.hasChunkAt(pos) && GodFungalLogic.isActiveFungalGrowthAt(level, pos)
                && level.hasChunkAt(pos.relative(face)) && !level.getBlockState(pos.relative(face)).isSolidRender(level, pos.relative(face)));
        List<FungalContactRipplePacket.Cell> cells = new ArrayList<>();
        // The face mask sets one bit per direction ordinal, so the contact face alone is marked on
        // every cell.
        for (FungalRipplePolicy.Step step : steps) cells.add(new FungalContactRipplePacket.Cell(step.pos(), 1 << face.ordinal(), step.distance()));
        // Each mask is one shifted bit and so is nonzero, which means this returns only when the
        // step list is empty.
        if (cells.stream().noneMatch(cell -> cell.faces() != 0)) return;
        viewers.pulses++;
        FungalContactRipplePacket packet = new FungalContactRipplePacket(level.dimension().location().toString(),
            contact.pos(), contact.point(), strength, cells);
        for (ServerPlayer viewer : nearby) if (viewer.isAlive()
            && CyriVanSavedData.get(level).getGod(viewer.getUUID()).orElse(null) == GodType.FUNGAL) {
            CyriVanNetwork.sendToPlayer(viewer, packet);
            FungalHiveHuntLogic.remember(viewer, living, contact.pos(), contact.point());
        }
    }

    /**
     * Samples the 27 corner, edge-midpoint and centre points of the slightly enlarged body box to
     * collect candidate blocks; the HashSet merges repeats. Each shape box of each active growth
     * block is tested with contactPoint. The touching point closest to the bottom centre of the
     * body wins, with its block and face. Returns null when no growth is touched.
     */
    private static Contact contact(ServerLevel level, AABB body) {
        // Inflating by 0.025 reaches blocks the body rests against without overlapping, such as
        // the floor directly under the feet.
        AABB touched = body.inflate(0.025);
        HashSet<BlockPos> candidates = new HashSet<>();
        double[] xs = { touched.minX, (touched.minX + touched.maxX) / 2.0, touched.maxX };
        double[] ys = { touched.minY, (touched.minY + touched.maxY) / 2.0, touched.maxY };
        double[] zs = { touched.minZ, (touched.minZ + touched.maxZ) / 2.0, touched.maxZ };
        for (double x : xs) for (double y : ys) for (double z : zs) candidates.add(BlockPos.containing(x, y, z));
        Contact nearest = null; double bestDistance = Double.POSITIVE_INFINITY;
        Vec3 feet = new Vec3(body.getCenter().x, body.minY, body.getCenter().z);
        for (BlockPos pos : candidates) {
            if (!level.hasChunkAt(pos) || !GodFungalLogic.isActiveFungalGrowthAt(level, pos)) continue;
            VoxelShape shape = level.getBlockState(pos).getShape(level, pos);
            for (AABB local : shape.toAabbs()) {
                AABB surface = local.move(pos);
                Optional<Vec3> point = FungalRipplePolicy.contactPoint(body, surface);
                if (point.isEmpty()) continue;
                double distance = point.get().distanceToSqr(feet);
                if (distance < bestDistance) { bestDistance = distance;
                    nearest = new Contact(pos, point.get(), FungalRipplePolicy.contactFace(body, point.get())); }
            }
        }
        return nearest;
    }

    public static void clear(MinecraftServer server) {
        FungalSporeLogic.clear(server); FungalHiveHuntLogic.clear(server); FungalCordycepsLogic.clear(server);
        // Only entries belonging to this server are removed, so other servers sharing the static
        // maps keep their state.
        LEVELS.keySet().removeIf(level -> level.getServer() == server);
        MOVEMENT.keySet().removeIf(entity -> entity.getServer() == server);
    }
}
