/*
 * Applies fire-territory hazards around fire altars. scorch builds per-entity heat for vulnerable
 * entities inside a node's area and ignites those that reach the warmup threshold. jets
 * periodically either queues a delayed jet under a heated, grounded player or emits a jet at a
 * random surface point near the altar. Per-node timers and heat live in a weak map keyed by node.
 * Queued Jet work units show warning particles, then erupt and damage uncovered entities within
 * the jet radius. Both entry points first pass valid, so a node that fails those checks does
 * nothing.
 */
package com.cyrivan.game.fire;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.data.CyriVanWorldData.ConsecratedGroundNode;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.UndeathSummonAllegiance;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class FireTerritoryLogic {
    private FireTerritoryLogic() {
    }

    /**
     * Drops the entity's heat from every existing site.
     */
    static void clear(UUID entity) {
        SITES.values().forEach(site -> site.exposure.remove(entity));
    }

    static void scorch(ServerLevel level, ConsecratedGroundNode node) {
        if (!valid(level, node)) return;
        long now = level.getGameTime();
        Site site = site(node, now);
        // Scorch runs at most once every 20 ticks per site; a new site's nextScorch equals now, so
        // its first call passes.
        if (site == null || !FireTerritoryPolicy.due(now, site.nextScorch)) return;
        site.nextScorch = now + 20L;
        // Entries unseen for more than STALE_TICKS are dropped, so an entity that leaves and
        // returns restarts from zero heat.
        site.exposure.entrySet().removeIf(entry -> now - entry.getValue().seen() > FireTerritoryPolicy.STALE_TICKS);
        List<LivingEntity> targets = new ArrayList<>();
        // The box reaches radius horizontally and 8 blocks up and down; collection stops at
        // MAX_TARGETS entities.
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
            new AABB(node.center()).inflate(node.radius(), 8D, node.radius()), LivingEntity::isAlive, targets,
            FireTerritoryPolicy.MAX_TARGETS);
        for (LivingEntity target : targets) {
            // An entity that stops being vulnerable, for example by stepping into another node's
            // dominant area, loses its heat at once.
            if (!vulnerable(level, node, target)) {
                site.exposure.remove(target.getUUID());
                continue;
            }
            Exposure old = site.exposure.get(target.getUUID());
            // A first sighting yields 0; later passes add the elapsed ticks, capped at 20, so with
            // a warmup of 60 and the 20-tick cadence heat goes 0, 20, 40, 60 and ignition starts
            // on the fourth pass.
            int heat = old == null ? 0 : FireTerritoryPolicy.exposure(old.heat(), now - old.seen(),
                GodTuning.fireTerritoryScorchWarmupTicks());
            // Players get the heat message only when their exposure starts anew.
            if ((old == null || now - old.seen() > FireTerritoryPolicy.STALE_TICKS) && target instanceof ServerPlayer player) {
                GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.territory.fire.heat"));
            }
            // Existing entries are always updated, but new ones are admitted only while the map
            // holds fewer than MAX_TARGETS; an entity left out is treated as new again next pass.
            if (old != null || site.exposure.size() < FireTerritoryPolicy.MAX_TARGETS) {
                site.exposure.put(target.getUUID(), new Exposure(heat, now));
            }
            // The 2-second burn is renewed on every pass while heat stays at warmup.
            if (heat >= GodTuning.fireTerritoryScorchWarmupTicks()) target.igniteForSeconds(2F);
        }
    }

    static void jets(ServerLevel level, ConsecratedGroundNode node) {
        if (!valid(level, node)) return;
        long now = level.getGameTime();
        Site site = site(node, now);
        // A new site's nextJet lies one interval after creation, so no jet fires on the first
        // call.
        if (site == null || !FireTerritoryPolicy.due(now, site.nextJet)) return;
        site.nextJet = now + GodTuning.fireTerritoryJetIntervalTicks();
        List<ServerPlayer> targets = new ArrayList<>();
        // Candidates are players whose heat has reached warmup and who are still vulnerable to
        // this node.
        level.getEntities(EntityTypeTest.forClass(ServerPlayer.class),
            new AABB(node.center()).inflate(node.radius(), 8D, node.radius()), player -> {
                Exposure heat = site.exposure.get(player.getUUID());
                return heat != null && heat.heat() >= GodTuning.fireTerritoryScorchWarmupTicks()
                    && vulnerable(level, node, player);
            }, targets, FireTerritoryPolicy.MAX_TARGETS);
        // A player-targeted jet is tried with the tuned chance; if the chosen player has no ground
        // beneath, control falls through to the ambient jet.
        if (!targets.isEmpty() && level.random.nextFloat() < GodTuning.fireTerritoryPlayerJetChance()) {
            ServerPlayer target = targets.get(level.random.nextInt(targets.size()));
            Vec3 ground = ground(level, target);
            if (ground != null) {
                queueJet(level, node, ground);
                return;
            }
        }
        // Picks a random point in a disc around the altar block's center, of radius max(1, radius
        // - 1.5); radius 10 gives up to 8.5 blocks.
        double angle = level.random.nextDouble() * Math.PI * 2D;
        double distance = level.random.nextDouble() * Math.max(1D, node.radius() - 1.5D);
        BlockPos pos = BlockPos.containing(node.center().getX() + 0.5D + Math.cos(angle) * distance,
            node.center().getY(), node.center().getZ() + 0.5D + Math.sin(angle) * distance);
        // getChunkNow returns null for chunks not loaded, so no chunk load is forced and the jet
        // is skipped.
        var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return;
        // Height comes from the column's heightmap ignoring leaves, plus one.
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX() & 15, pos.getZ() & 15) + 1;
        GodFireLogic.emitFireJet(level, pos.getX() + 0.5D, y, pos.getZ() + 0.5D, false);
    }

    /**
     * Requires a fire node in this dimension that is the very instance held by world data, a
     * loaded center chunk, and a fire altar there bound to this node id.
     */
    static boolean valid(ServerLevel level, ConsecratedGroundNode node) {
        return node != null && node.godType() == GodType.FIRE && node.dimension().equals(level.dimension())
            && CyriVanWorldData.get(level).consecratedGroundById(node.id()).orElse(null) == node
            && level.hasChunkAt(node.center())
            && level.getBlockEntity(node.center()) instanceof ChurchAltarBlockEntity altar
            && altar.godType() == GodType.FIRE
            && node.id().equals(altar.nodeId());
    }

    /**
     * Excludes dead, removed or invulnerable entities, villagers, owned pets, tamed horses and
     * fire-consecrated entities; players must not be creative, spectating or fire followers, and
     * non-players must be Enemy. Summons owned by fire followers and members of teams allied to
     * the fire teams are spared. Last, the node dominating the entity's position must be this
     * node, so overlapping territories do not both hit it.
     */
    static boolean vulnerable(ServerLevel level, ConsecratedGroundNode node, LivingEntity entity) {
        if (!entity.isAlive() || entity.isRemoved() || entity.isInvulnerable()
            || entity.level() != level || entity instanceof AbstractVillager
            || entity instanceof OwnableEntity owned && owned.getOwnerUUID() != null
            || entity instanceof AbstractHorse horse && horse.isTamed()
            || GodConsecrationLogic.hasConsecratedGod(entity, GodType.FIRE)) return false;
        if (entity instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) return false;
            if (CyriVanSavedData.get(level).getGod(player.getUUID()).orElse(null) == GodType.FIRE) return false;
        } else if (!(entity instanceof Enemy)) return false;
        UUID owner = UndeathSummonAllegiance.storedOwner(entity);
        if (owner != null && CyriVanSavedData.get(level).getGod(owner).orElse(null) == GodType.FIRE) return false;
        var team = entity.getTeam(); var board = level.getScoreboard();
        if (team != null && (team.isAlliedTo(board.getPlayerTeam("cyrivan_fire_follower"))
            || team.isAlliedTo(board.getPlayerTeam("cyrivan_fire_god")))) return false;
        ConsecratedGroundNode dominant = GodConsecrationLogic.getConsecratedGroundNode(level, entity.blockPosition());
        return dominant != null && dominant.id().equals(node.id());
    }

    /**
     * Casts from 0.1 above the feet to 1.5 below, against block colliders and ignoring fluids;
     * returns null when airborne or nothing is hit.
     */
    private static Vec3 ground(ServerLevel level, LivingEntity target) {
        if (!level.hasChunkAt(target.blockPosition()) || !target.onGround()) return null;
        BlockHitResult hit = level.clip(new ClipContext(target.position().add(0D, 0.1D, 0D),
            target.position().add(0D, -1.5D, 0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;
    }

    /**
     * The scheduler key is built from the node id; when enqueueUnique refuses the work, no warning
     * plays and false is returned.
     */
    static boolean queueJet(ServerLevel level, ConsecratedGroundNode node, Vec3 center) {
        Jet work = new Jet(level.dimension(), node.id(), center, level.getGameTime());
        if (!GodServerWorkScheduler.enqueueUnique(level.getServer(), "fire-territory-jet:" + node.id(),
            "fire-territory", work)) return false;
        work.warning(level);
        return true;
    }

    private static Site site(ConsecratedGroundNode node, long now) {
        return SITES.computeIfAbsent(node, ignored -> new Site(now));
    }

    /**
     * Entries are dropped once the node key is no longer reachable elsewhere, which discards that
     * node's heat and timers.
     */
    private static final Map<ConsecratedGroundNode, Site> SITES = new WeakHashMap<>();

    private static final class Site {
        final Map<UUID, Exposure> exposure = new HashMap<>();
        /**
         * Game-time deadlines for the next scorch pass and the next jet roll.
         */
        long nextScorch, nextJet;
        Site(long now) {
            nextScorch = now;
            nextJet = now + GodTuning.fireTerritoryJetIntervalTicks();
        }
    }

    /**
     * heat is accumulated ticks capped at warmup; seen is the game time of the last update.
     */
    private record Exposure(int heat, long seen) {
    }

    static final class Jet implements GodServerWorkScheduler.WorkUnit {
        final ResourceKey<Level> dimension; final UUID nodeId; final Vec3 center;
        /**
         * eruptAt is fixed at creation plus WARNING_TICKS; nextWarning spaces repeated warnings 10
         * ticks apart.
         */
        final long eruptAt; long nextWarning;

        Jet(ResourceKey<Level> dimension, UUID nodeId, Vec3 center, long now) {
            this.dimension = dimension; this.nodeId = nodeId; this.center = center;
            eruptAt = now + FireTerritoryPolicy.WARNING_TICKS; nextWarning = now + 10L;
        }

        void warning(ServerLevel level) {
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6D;
                level.sendParticles(ParticleTypes.SMALL_FLAME, center.x + Math.cos(angle) * FireTerritoryPolicy.JET_RADIUS,
                    center.y + 0.08D, center.z + Math.sin(angle) * FireTerritoryPolicy.JET_RADIUS, 1, 0, 0.03D, 0, 0);
            }
            level.sendParticles(ParticleTypes.SMOKE, center.x, center.y + 0.12D, center.z, 4, 0.25D, 0.08D, 0.25D, 0.01D);
            level.playSound(null, BlockPos.containing(center), SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS, 0.8F, 0.6F);
        }

        @Override
        public boolean run(MinecraftServer server) {
            ServerLevel level = server.getLevel(dimension);
            // A missing level or any unloaded corner chunk cancels the jet instead of postponing
            // it.
            if (level == null || !loaded(level)) return true;
            ConsecratedGroundNode node = CyriVanWorldData.get(level).consecratedGroundById(nodeId).orElse(null);
            ConsecratedGroundNode dominant = GodConsecrationLogic.getConsecratedGroundNode(level, BlockPos.containing(center));
            // The jet is cancelled if its node no longer passes valid or the jet point is now
            // dominated by another node.
            if (!valid(level, node) || dominant == null || !dominant.id().equals(nodeId)) return true;
            long now = level.getGameTime();
            if (now < eruptAt) {
                if (now >= nextWarning) { warning(level); nextWarning = now + 10L; }
                return false;
            }
            // A jet reached more than STALE_TICKS after eruptAt is dropped instead of firing late.
            if (now - eruptAt > FireTerritoryPolicy.STALE_TICKS) return true;
            GodFireLogic.emitFireJet(level, center.x, center.y, center.z, true);
            List<LivingEntity> targets = new ArrayList<>();
            // The box spans JET_RADIUS on x and z and from 0.1 below to 2.5 above the jet point.
            level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                new AABB(center.add(-FireTerritoryPolicy.JET_RADIUS, -0.1D, -FireTerritoryPolicy.JET_RADIUS),
                    center.add(FireTerritoryPolicy.JET_RADIUS, 2.5D, FireTerritoryPolicy.JET_RADIUS)),
                entity -> vulnerable(level, node, entity), targets, FireTerritoryPolicy.MAX_TARGETS);
            for (LivingEntity target : targets) {
                Vec3 feet = target.position();
                // Trims the square box to a circle on the feet position: with radius 1.2, feet
                // offset by (1, 1) give 2 > 1.44 and are skipped.
                if ((feet.x - center.x) * (feet.x - center.x) + (feet.z - center.z) * (feet.z - center.z)
                    > FireTerritoryPolicy.JET_RADIUS * FireTerritoryPolicy.JET_RADIUS) continue;
                // A block collider between a point just above the jet and the target's body center
                // shields the target.
                BlockHitResult cover = level.clip(new ClipContext(center.add(0D, 0.1D, 0D),
                    target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
                if (cover.getType() != HitResult.Type.MISS) continue;
                // Burning and the upward push apply only when the damage lands; upward speed is
                // raised to the boost but never lowered, and hurtMarked flags the changed
                // velocity.
                if (target.hurt(level.damageSources().inFire(), GodTuning.fireTerritoryJetDamage())) {
                    target.igniteForSeconds(5F);
                    Vec3 velocity = target.getDeltaMovement();
                    target.setDeltaMovement(velocity.x, Math.max(velocity.y, GodTuning.fireTerritoryJetUpwardBoost()), velocity.z);
                    target.hurtMarked = true;
                }
            }
            return true;
        }

        private boolean loaded(ServerLevel level) {
            // Samples the four corners offset 2 blocks on x and z; each must be in a loaded chunk.
            for (int x = -2; x <= 2; x += 4) for (int z = -2; z <= 2; z += 4) {
                if (!level.hasChunkAt(BlockPos.containing(center.add(x, 0D, z)))) return false;
            }
            return true;
        }
    }
}
