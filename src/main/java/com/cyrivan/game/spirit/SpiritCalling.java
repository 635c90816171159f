/*
 * Runs at most one flora-calling encounter per player, held in a static map keyed by UUID, from
 * `begin` through scheduled scans to either `accept` or `clear`. `begin` checks eligibility,
 * builds an `Encounter` and queues `scan` as unique server work. Each `scan` samples one candidate
 * point per interval, keeps the best-scoring one, and then holds that site and rechecks its
 * strength. `pulse` records meditation and switches readiness on or off, and `accept` writes the
 * plant alignment, drops the encounter and sets a persistent guide flag that `retryGuide` and
 * `cloneGuide` carry forward. Each change the client must see goes out through `send` as a
 * `SpiritCallingStatePacket`.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.guide.GodGuideBookLogic;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritCallingStatePacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Server-owned flora calling: a per-player source search that ends in accepting the plant faith. */
public final class SpiritCalling {
    /**
     * Persistent-data flag meaning a guide book is still owed; it stays set until `retryGuide`
     * finds a guide book in the inventory or sees no plant alignment.
     */
    private static final String PENDING_GUIDE = "cyrivan_flora_calling_guide";
    /**
     * Holds at most one encounter per player. `live` and `scan` compare by identity, so a later
     * `begin` replaces the entry and the older scheduled scan lapses.
     */
    private static final Map<UUID, Encounter> ENCOUNTERS = new HashMap<>();

    private SpiritCalling() {
    }

    /**
     * Does nothing unless the dream invitation is active, `DeathCalling` accepts the plant faith
     * and the player has no alignment yet. Any existing encounter is replaced.
     */
    public static void begin(ServerPlayer player) {
        if (!SpiritDreamInvitations.active(player)
                || !DeathCalling.accepts(player, GodType.PLANT)
                || CyriVanSavedData.get((ServerLevel) player.level()).getAlignment(player.getUUID()).isPresent()) {
            return;
        }
        Encounter encounter = new Encounter(player);
        ENCOUNTERS.put(player.getUUID(), encounter);
        // The work key includes the encounter token, so each new encounter gets its own unique
        // entry instead of colliding with an older one.
        GodServerWorkScheduler.enqueueUnique(
                player.getServer(),
                "spirit-calling:" + player.getUUID() + ":" + encounter.token,
                "spirit-calling",
                server -> scan(player, encounter));
    }

    /**
     * The identity check ties liveness to the exact mapped encounter. It also fails after a
     * dimension change, when the invitation anchor has moved, or once any alignment is recorded.
     */
    private static boolean live(ServerPlayer player, Encounter encounter) {
        return ENCOUNTERS.get(player.getUUID()) == encounter
                && player.isAlive() && SpiritDreamInvitations.active(player)
                && player.level().dimension() == encounter.dimension
                && encounter.anchor.equals(SpiritDreamInvitations.anchor(player))
                && CyriVanSavedData.get((ServerLevel) player.level()).getAlignment(player.getUUID()).isEmpty();
    }

    /**
     * Returns true only once the encounter has lapsed and false otherwise. Work is throttled
     * first, then split into holding a chosen site, searching candidates, or settling the search
     * result.
     */
    private static boolean scan(ServerPlayer player, Encounter encounter) {
        if (!live(player, encounter)) {
            // Clears only when this encounter is still the mapped one, so a stale scan cannot
            // remove a newer encounter or send it an empty packet.
            if (ENCOUNTERS.get(player.getUUID()) == encounter) clear(player);
            return true;
        }
        long now = player.serverLevel().getGameTime();
        // Readiness lapses once the last meditation is more than 40 ticks old (`SAMPLE_INTERVAL`
        // times 8). The resend lets the client drop its ready state.
        if (encounter.ready && !SpiritCallingPolicy.fresh(now, encounter.lastMeditation)) {
            encounter.ready = false;
            send(player, encounter, false);
        }
        if (now < encounter.nextSample) return false;
        encounter.nextSample = now + SpiritCallingPolicy.SAMPLE_INTERVAL;
        if (encounter.site != null) {
            // With a site chosen, strength is re-read only every `SOURCE_REFRESH` ticks. For
            // example, with `lastSource` at 1000, a scan at 1050 returns early and one at 1100
            // refreshes. Game time running backwards also forces a refresh.
            if (now >= encounter.lastSource && now - encounter.lastSource < SpiritCallingPolicy.SOURCE_REFRESH) {
                return false;
            }
            encounter.strength = natural(player.serverLevel(), encounter.site);
            encounter.lastSource = now;
            // A site that weakens below 0.2 is abandoned and the search restarts from the first
            // candidate of the same list.
            if (encounter.strength < 0.2D) {
                encounter.site = null;
                encounter.cursor = 0;
                encounter.best = null;
                encounter.bestScore = Double.NEGATIVE_INFINITY;
            }
            send(player, encounter, false);
            return false;
        }
        // Checks one candidate per sample, so 32 candidates take at least 32 samples, about 160
        // ticks.
        if (encounter.cursor < encounter.candidates.size()) {
            BlockPos point = sourcePoint(player.serverLevel(), encounter.candidates.get(encounter.cursor++));
            // A null point (unloaded chunk or no open spot) skips this candidate; the cursor has
            // already moved past it.
            if (point == null) return false;
            double strength = natural(player.serverLevel(), point);
            double score = SpiritCallingPolicy.score(point, encounter.anchor, strength,
                    player.serverLevel().getSeed());
            // The comparison is strict, so ties keep the earlier and therefore nearer candidate.
            // Rejected points score negative infinity and never beat the starting value.
            if (score > encounter.bestScore) {
                encounter.bestScore = score;
                encounter.best = point;
                encounter.bestStrength = strength;
            }
            return false;
        }
        encounter.site = encounter.best;
        encounter.strength = encounter.site == null ? 0.0D : encounter.bestStrength;
        encounter.lastSource = now;
        // When no candidate qualified, the search restarts from the beginning after a 200-tick
        // pause.
        if (encounter.site == null) {
            encounter.cursor = 0;
            encounter.bestScore = Double.NEGATIVE_INFINITY;
            encounter.nextSample = now + 200L;
        }
        send(player, encounter, false);
        return false;
    }

    /**
     * Returns 0 outside build height, when any corner 4 blocks away diagonally is in an unloaded
     * chunk, or when the block or the one above occludes. Otherwise it uses the sampled plant
     * strength.
     */
    private static double natural(ServerLevel level, BlockPos point) {
        if (level.isOutsideBuildHeight(point)) return 0.0D;
        for (int x : new int[] { -4, 4 }) {
            for (int z : new int[] { -4, 4 }) {
                if (!level.hasChunkAt(point.offset(x, 0, z))) return 0.0D;
            }
        }
        if (level.getBlockState(point).canOcclude() || level.getBlockState(point.above()).canOcclude()) {
            return 0.0D;
        }
        return SpiritEnvironment.sample(level, point).strength(GodType.PLANT);
    }

    /**
     * Climbs up to 8 blocks and returns the first position where it and the block above both do
     * not occlude. For example, a candidate at y=68 in ground with open air from y=71 yields y=71.
     */
    private static BlockPos sourcePoint(ServerLevel level, BlockPos point) {
        if (!level.hasChunkAt(point)) return null;
        for (int up = 0; up <= 8; up++) {
            BlockPos candidate = point.above(up);
            if (level.isOutsideBuildHeight(candidate.above())) break;
            if (!level.getBlockState(candidate).canOcclude()
                    && !level.getBlockState(candidate.above()).canOcclude()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Requires a non-null, finite soul position within refraction reach and a plant presence of at
     * least 0.2 there, besides the invitation and faith checks.
     */
    public static boolean canCultivate(ServerPlayer player, Vec3 soul) {
        return soul != null && Double.isFinite(soul.lengthSqr())
                && SpiritDreamInvitations.active(player)
                && DeathCalling.accepts(player, GodType.PLANT)
                && SpiritRefractionDomain.withinReach(player, soul)
                && SpiritCultivation.presence(player, soul).strength(GodType.PLANT) >= 0.2D;
    }

    /** Records a soul-held meditation pulse; client-controlled bools cannot grant readiness alone. */
    public static void pulse(ServerPlayer player, Vec3 soul, boolean stationaryFloraMeditation) {
        // Plant strength is sampled only when the client claims stationary meditation. Otherwise 0
        // is passed, which makes the pulse ineligible.
        pulse(player, soul, stationaryFloraMeditation,
                stationaryFloraMeditation ? SpiritCultivation.presence(player, soul).strength(GodType.PLANT) : 0.0D);
    }

    /**
     * A pulse is eligible with the meditation flag, finite strength of at least 0.2 and faith
     * acceptance. An eligible pulse with no encounter tries `begin`, which may still refuse.
     */
    static void pulse(ServerPlayer player, Vec3 soul, boolean stationaryFloraMeditation, double strength) {
        boolean eligible = stationaryFloraMeditation && Double.isFinite(strength) && strength >= 0.2D
                && DeathCalling.accepts(player, GodType.PLANT);
        Encounter encounter = ENCOUNTERS.get(player.getUUID());
        if (encounter == null && eligible) {
            begin(player);
            encounter = ENCOUNTERS.get(player.getUUID());
        }
        if (encounter == null || !live(player, encounter)) return;
        // Readiness also needs cultivation faith set to plant with at least `RECOGNITION_POINTS`
        // (30) points.
        boolean ready = eligible && SpiritCultivation.state(player).faith() == GodType.PLANT
                && SpiritCultivation.state(player).points() >= SpiritCallingPolicy.RECOGNITION_POINTS;
        encounter.soul = soul;
        // An ineligible pulse stores `Long.MIN_VALUE`, which `fresh` treats as never meditated, so
        // sent readiness drops at once.
        encounter.lastMeditation = eligible ? player.serverLevel().getGameTime() : Long.MIN_VALUE;
        encounter.meditationStrength = eligible ? Math.min(1.0D, strength) : 0.0D;
        // A packet is sent only when readiness actually changes.
        if (encounter.ready == ready) return;
        encounter.ready = ready;
        send(player, encounter, false);
        // `announced` limits the recognition message to once per encounter, even if readiness
        // toggles.
        if (ready && !encounter.announced) {
            encounter.announced = true;
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(
                    "cyrivan.calling.recognized",
                    Component.keybind("key.cyrivan.spirit_settings")));
        }
    }

    /**
     * Ignores a stale token and re-checks every readiness condition on the server, including the
     * 40-tick freshness window.
     */
    public static void accept(ServerPlayer player, UUID token) {
        Encounter encounter = ENCOUNTERS.get(player.getUUID());
        long now = player.serverLevel().getGameTime();
        if (encounter == null || !encounter.token.equals(token) || !live(player, encounter)
                || !encounter.ready || !SpiritCallingPolicy.fresh(now, encounter.lastMeditation)
                || SpiritCultivation.state(player).faith() != GodType.PLANT
                || SpiritCultivation.state(player).points() < SpiritCallingPolicy.RECOGNITION_POINTS) return;
        // If the soul can no longer cultivate at its recorded position, readiness is revoked
        // instead of accepted.
        if (!canCultivate(player, encounter.soul)) {
            encounter.ready = false;
            encounter.meditationStrength = 0.0D;
            send(player, encounter, false);
            return;
        }
        ENCOUNTERS.remove(player.getUUID());
        CyriVanSavedData data = CyriVanSavedData.get((ServerLevel) player.level());
        data.setFollower(player.getUUID(), GodType.PLANT);
        data.setFaith(player.getUUID(), 0);
        CyriVanWorldData.get((ServerLevel) player.level()).setPantheonMortal(player.getUUID(), false);
        GodPlayerStateLogic.refreshPlayerState(player);
        // The flag is set before `retryGuide`, so it survives for later retries if the book is not
        // yet in the inventory.
        player.getPersistentData().putBoolean(PENDING_GUIDE, true);
        retryGuide(player);
        // `accepted` true makes the packet report ready as false.
        send(player, encounter, true);
        SpiritCultivation.sync(player, false);
        SpiritSoulSync.setViewing(player, true);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.calling.accepted"));
    }

    /**
     * While readiness is fresh it reports meditation strength, and otherwise site strength. A null
     * site is sent as `BlockPos.ZERO`.
     */
    private static void send(ServerPlayer player, Encounter encounter, boolean accepted) {
        boolean ready = encounter.ready
                && SpiritCallingPolicy.fresh(player.serverLevel().getGameTime(), encounter.lastMeditation);
        CyriVanNetwork.sendToPlayer(player, new SpiritCallingStatePacket(encounter.token,
                encounter.site == null ? BlockPos.ZERO : encounter.site,
                ready ? encounter.meditationStrength : encounter.strength, ready && !accepted,
                accepted));
    }

    /**
     * The empty packet goes out only if an encounter existed.
     */
    public static void clear(ServerPlayer player) {
        if (ENCOUNTERS.remove(player.getUUID()) != null) {
            CyriVanNetwork.sendToPlayer(player, SpiritCallingStatePacket.EMPTY);
        }
    }

    /**
     * Drops the flag when the alignment is missing or not plant. Otherwise it syncs the guide book
     * and clears the flag only once a guide book sits in some inventory slot.
     */
    public static void retryGuide(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(PENDING_GUIDE)) return;
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get((ServerLevel) player.level())
                .getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.PLANT) {
            player.getPersistentData().remove(PENDING_GUIDE);
            return;
        }
        GodGuideBookLogic.syncGuideBook(player, alignment);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (GodGuideBookLogic.isGuideBook(player.getInventory().getItem(slot))) {
                player.getPersistentData().remove(PENDING_GUIDE);
                return;
            }
        }
    }

    public static void cloneGuide(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().getBoolean(PENDING_GUIDE)) {
            event.getEntity().getPersistentData().putBoolean(PENDING_GUIDE, true);
        }
    }

    /**
     * Drops every encounter without notifying clients.
     */
    public static void reset() {
        ENCOUNTERS.clear();
    }

    /**
     * Mutable search and readiness state. The token, dimension, anchor and candidate list are
     * fixed when it is built.
     */
    private static final class Encounter {
        final UUID token = UUID.randomUUID();
        final ResourceKey<Level> dimension;
        final Vec3 anchor;
        final List<BlockPos> candidates;
        int cursor;
        BlockPos site;
        BlockPos best;
        double strength;
        double bestStrength;
        double bestScore = Double.NEGATIVE_INFINITY;
        double meditationStrength;
        long nextSample;
        /**
         * `Long.MIN_VALUE` marks "never"; `fresh` rejects it, and the refresh check in `scan`
         * treats it as long ago.
         */
        long lastSource = Long.MIN_VALUE;
        long lastMeditation = Long.MIN_VALUE;
        Vec3 soul;
        boolean ready;
        boolean announced;

        Encounter(ServerPlayer player) {
            dimension = player.level().dimension();
            anchor = SpiritDreamInvitations.anchor(player);
            candidates = SpiritCallingPolicy.candidates(anchor);
        }
    }
}
