/*
 * Server-side spirit cultivation: it keeps a player's faith and points in the player's persistent
 * NBT, and keeps short-lived per-player soul samples in static maps. Client packets arrive through
 * meditate and trackSoul. Each is throttled by tick and by how far the soul moved since the last
 * sample. It samples spirit presence from the environment and consecrated altars, then advances
 * points through SpiritCultivationPolicy and commitProgress. Almost every path ends in sync, which
 * sends a snapshot packet built from the stored state and the latest sample. Event handlers
 * migrate data on login, copy it on clone and drop transient state on logout and server stop.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.water.WaterBloodSeaLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritCultivationStatePacket;
import com.cyrivan.network.SpiritMeditationPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class SpiritCultivation {
    /**
     * Tag name under the player's persistent data holding the compound with the "faith" string id
     * and the "points" int.
     */
    private static final String KEY = "cyrivan_spirit_cultivation";
    /**
     * Last accepted soul sample: where and when it was taken, whether it counted as meditating,
     * the energy drawn, the intended target, and the feedback, rate and session objects that
     * snapshot reports while the sample is fresh.
     */
    private record Sample(Vec3 position, long tick, boolean meditating, GodType energy, GodType target,
                          SpiritMeditationFeedback feedback, int rate, SpiritMeditationGuidance.Session guidance,
                          FloraTendingPolicy.Session tending) {
        /**
         * Movement-only sample with IDLE feedback, zero rate and no guidance or tending session.
         */
        Sample(Vec3 position, long tick, boolean meditating, GodType energy, GodType target) {
            this(position, tick, meditating, energy, target, SpiritMeditationFeedback.IDLE, 0, null, null);
        }
    }
    /**
     * Latest sample per player UUID; an entry's tick drives the throttles in trackSoul and
     * meditate and the freshness check in snapshot.
     */
    private static final Map<UUID, Sample> SAMPLES = new HashMap<>();
    /**
     * Game tick of the last client-requested sync per player, used only by request.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    private SpiritCultivation() {}

    static CompoundTag cultivationData(ServerPlayer player) { return player.getPersistentData().getCompound(KEY); }
    static void saveData(ServerPlayer player, CompoundTag data) { player.getPersistentData().put(KEY, data); }
    /**
     * Faith comes from the stored id, or from the player's god in the world save when no valid id
     * is stored; points default to 0 when the tag is absent.
     */
    public static SpiritCultivationPolicy.State state(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().getCompound(KEY);
        return new SpiritCultivationPolicy.State(GodType.byId(data.getString("faith"))
                .orElse(CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null)),
                data.getInt("points"));
    }
    /**
     * Level counts only for the faith it was earned in; any other faith gives 0.
     */
    public static int level(ServerPlayer player, GodType faith) {
        var state = state(player);
        return state.faith() == faith ? state.level() : 0;
    }
    /**
     * Accepts levels 0 to 20 only and needs the player to have a god. It rewrites points to that
     * level's threshold for the current god, so progress stored for another faith is replaced.
     */
    public static boolean setLevelForCurrentFaith(ServerPlayer player, int targetLevel) {
        if (targetLevel < 0 || targetLevel > 20) return false;
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        GodType actual = data.getGod(player.getUUID()).orElse(null);
        if (actual == null) return false;
        var old = state(player);
        var target = new SpiritCultivationPolicy.State(actual, SoulSpacePolicy.threshold(targetLevel));
        commitProgress(player, data, actual, old, target);
        SoulSpaceCultivation.clear(player);
        sync(player, false);
        return true;
    }
    public static double range(ServerPlayer player) { return state(player).range(); }
    /**
     * Sets the faith and guarantees at least 30 points, keeping higher points only when the faith
     * is unchanged. For example, old points 50 in the same faith stay 50; a different faith
     * restarts at 30.
     */
    public static void recognizeCalling(ServerPlayer player, GodType faith) {
        var old = state(player);
        CompoundTag data = cultivationData(player);
        data.putString("faith", faith.id());
        data.putInt("points", Math.max(30,
                old.faith() == faith ? old.points() : 0));
        saveData(player, data);
        sync(player, false);
    }
    /**
     * False for a null ability or while a dream invitation is active. Otherwise the player needs
     * an alignment, and then a god passes at once while anyone else needs the policy's required
     * level for that ability in the aligned faith.
     */
    public static boolean allowed(ServerPlayer player, GodAbility ability) {
        if (ability == null || SpiritDreamInvitations.active(player)) return false;
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        var alignment = data.getAlignment(player.getUUID()).orElse(null);
        return alignment != null && (data.isGod(player.getUUID())
                || level(player, alignment.godType()) >= SpiritCultivationPolicy.requiredLevel(alignment.godType(), ability));
    }
    /**
     * Full reset of transient state, including the refraction domain. It sends no sync, so it fits
     * logout, where no client is left to update.
     */
    public static void clear(ServerPlayer player) {
        SAMPLES.remove(player.getUUID());
        SpiritOrbCultivation.clear(player);
        SoulSpaceCultivation.clear(player);
        SpiritRefractionDomain.clear(player);
        SpiritCalling.clear(player);
    }
    public static Vec3 lastPosition(ServerPlayer player) {
        var sample = SAMPLES.get(player.getUUID());
        return sample == null ? null : sample.position();
    }
    /**
     * With no sample this returns the current game time, so callers measuring elapsed time get 0
     * instead of a huge gap.
     */
    public static long lastTick(ServerPlayer player) {
        var sample = SAMPLES.get(player.getUUID());
        return sample == null ? player.level().getGameTime() : sample.tick();
    }
    /**
     * Like clear but keeps the refraction domain and tells the client right away.
     */
    public static void interrupt(ServerPlayer player) {
        SAMPLES.remove(player.getUUID());
        SpiritOrbCultivation.clear(player);
        SoulSpaceCultivation.clear(player);
        SpiritCalling.clear(player);
        sync(player, false);
    }
    /**
     * Replaces the sample with a non-meditating one at the new position. Later movement allowances
     * are then measured from there rather than from the old domain.
     */
    public static void domainChanged(ServerPlayer player, Vec3 position, long tick) {
        SpiritOrbCultivation.clear(player);
        SoulSpaceCultivation.clear(player);
        SAMPLES.put(player.getUUID(), new Sample(position, tick, false, null, null));
        SpiritCalling.pulse(player, position, false);
        sync(player, false);
    }
    /**
     * The first call defaults to a last request of tick - 20, so delta is exactly 20 and it sends.
     * A call 5 ticks later gives delta 5 and is skipped. A negative delta, from game time running
     * backwards, resets the window and sends.
     */
    public static void request(ServerPlayer player) {
        long tick = player.serverLevel().getGameTime();
        long delta = tick - REQUESTS.getOrDefault(player.getUUID(), tick - 20L);
        // At most one requested sync per 20 ticks
        if (delta < 0 || delta >= 20) {
            REQUESTS.put(player.getUUID(), tick);
            sync(player, false);
        }
    }
    public static void sync(ServerPlayer player, boolean open) {
        CyriVanNetwork.sendToPlayer(player, snapshot(player, open));
    }
    static SpiritPresence presence(ServerPlayer player, Vec3 position) { return presence(player, position, false); }
    static SpiritPresence orbPresence(ServerPlayer player, Vec3 position) { return presence(player, position, true); }
    /**
     * Returns an empty presence when the position is null, not finite or in an unloaded chunk.
     * Inside the refraction domain only LIFE is reported, at the domain's strength.
     */
    private static SpiritPresence presence(ServerPlayer player, Vec3 position, boolean altarForCollection) {
        SpiritPresence presence = new SpiritPresence();
        if (position == null || !Double.isFinite(position.lengthSqr())
                || !player.serverLevel().hasChunkAt(BlockPos.containing(position))) return presence;
        if (SpiritRefractionDomain.inside(player)) {
            presence.add(GodType.LIFE, SpiritRefractionDomain.strength(player, position));
            return presence;
        }
        presence = SpiritEnvironment.sample(player.level(), BlockPos.containing(position));
        // Adds each altar in the player's dimension to its god's energy. Orb collection uses
        // horizontal distance to the altar block's centre (hence the .5 offsets) with
        // territoryEnergy. Otherwise the block-to-block 3D distance goes to churchInfluence.
        for (var altar : CyriVanWorldData.get(player.serverLevel()).consecratedGroundView()) {
            if (altar.dimension() != player.level().dimension()) continue;
            double horizontal = Math.hypot(position.x - altar.center().getX() - .5, position.z - altar.center().getZ() - .5);
            double value = altarForCollection
                    ? SpiritPresence.territoryEnergy(horizontal, altar.radius(), altar.strength())
                    : SpiritPresence.churchInfluence(Math.sqrt(BlockPos.containing(position).distSqr(altar.center())),
                            altar.radius(), altar.strength());
            presence.add(altar.godType(), value);
        }
        return presence;
    }
    /**
     * A sample is live only while a dream invitation is active and the sample is 0 to 60 ticks
     * old; a missing sample gets Long.MAX_VALUE age and is never live. A stale sample reports
     * INTERRUPTED if it was meditating, else IDLE. Energy, rate and sessions are blanked when it
     * is not live.
     */
    static SpiritCultivationStatePacket snapshot(ServerPlayer player, boolean open) {
        var state = state(player);
        var sample = SAMPLES.get(player.getUUID());
        long age = sample == null ? Long.MAX_VALUE : player.serverLevel().getGameTime() - sample.tick();
        boolean alive = SpiritDreamInvitations.active(player) && age >= 0 && age <= 3 * 20;
        var feedback = sample == null ? SpiritMeditationFeedback.IDLE : alive ? sample.feedback()
                : sample.meditating() ? SpiritMeditationFeedback.INTERRUPTED : SpiritMeditationFeedback.IDLE;
        var guidance = alive && sample.meditating() ? sample.guidance() : null;
        var god = CyriVanSavedData.get(player.serverLevel());
        // Tending is shown only while meditating with PLANT as both stored faith and actual god. A
        // live sample that carries a tending session which now fails this test reports
        // INTERRUPTED.
        var tending = alive && sample.meditating() && state.faith() == GodType.PLANT
                && god.getGod(player.getUUID()).orElse(null) == GodType.PLANT ? sample.tending() : null;
        if (alive && sample.tending() != null && tending == null) feedback = SpiritMeditationFeedback.INTERRUPTED;
        // Missing faith or energy is sent as an empty string, and missing guidance as start -1, a
        // zero forward vector and focus 0. Memories are sent only for PLANT faith.
        return new SpiritCultivationStatePacket(state.faith() == null ? "" : state.faith().id(), state.points(),
                alive && sample.energy() != null ? sample.energy().id() : "", alive && sample.meditating(),
                CyriVanSavedData.get(player.serverLevel()).isGod(player.getUUID()),
                open, PlayerMorality.score(player), feedback, alive ? sample.rate() : 0,
                guidance == null ? -1L : guidance.started(),
                guidance == null ? Vec3.ZERO : guidance.forward(),
                guidance == null ? 0 : guidance.focus(),
                tending,
                SoulSpaceCultivation.playing(player),
                state.faith() == GodType.PLANT
                        ? SoulSpaceCultivation.memories(cultivationData(player)) : 0);
    }

    /**
     * Accepts at most one soul position per 10 ticks. A sample from a later tick than now, after
     * game time went backwards, is discarded along with orb tracking, so the throttle cannot
     * stall.
     */
    public static void trackSoul(ServerPlayer player, Vec3 position, String preferredId, boolean absorbingOrb) {
        if (!SpiritDreamInvitations.active(player) || !player.isAlive() || player.isSpectator()) return;
        ServerLevel level = player.serverLevel();
        long tick = level.getGameTime();
        var previous = SAMPLES.get(player.getUUID());
        if (previous != null && tick < previous.tick()) {
            SAMPLES.remove(player.getUUID());
            SpiritOrbCultivation.clear(player);
            previous = null;
        }
        if (previous != null && tick - previous.tick() < 10) return;
        Vec3 anchor = SpiritDreamInvitations.anchor(player);
        if (anchor == null || !SpiritRefractionDomain.withinReach(player, position)
                || !level.hasChunkAt(BlockPos.containing(position))) return;
        // A bodied soul may move 4 blocks from the dream anchor on its first sample. After that
        // the limit is .2 blocks per tick plus 1, capped by range. For example, 10 ticks later it
        // is min(range, 3). Positions beyond the limit are silently ignored.
        if (!DeathCalling.bodyless(player)) {
            double allowance = previous == null ? 4.0
                    : Math.min(range(player), .2 * (tick - previous.tick()) + 1.0);
            if (position.distanceToSqr(previous == null ? anchor : previous.position())
                    > allowance * allowance) return;
        }
        // Orb tracking sees the path from the previous position only if that sample is at most 30
        // ticks old; otherwise it gets a zero-length segment at the new position.
        Vec3 previousPosition = previous != null && tick - previous.tick() <= 30
                ? previous.position() : position;
        SAMPLES.put(player.getUUID(), new Sample(position, tick, false, null, null));
        if (!absorbingOrb) {
            SpiritOrbCultivation.track(player, previousPosition, position, preferredId, tick);
        }
    }

    /**
     * Needs next.faith() to be non-null, since its id is written unconditionally. Any change of
     * points or faith invalidates pending soul-space work before the write.
     */
    static void commitProgress(ServerPlayer player, CyriVanSavedData data, GodType actualGod,
                               SpiritCultivationPolicy.State old,
                               SpiritCultivationPolicy.State next) {
        CompoundTag persistent = cultivationData(player);
        if (next.points() != old.points() || next.faith() != old.faith()) {
            SoulSpaceCultivation.invalidatePending(persistent);
        }
        persistent.putString("faith", next.faith().id());
        persistent.putInt("points", next.points());
        saveData(player, persistent);
        // For a non-god whose level dropped, this re-invokes the fire overdrive or blood sea
        // activation while that ability is still running and the new level is below what it
        // requires.
        if (!data.isGod(player.getUUID()) && next.level() < old.level() && actualGod != null) {
            if (actualGod == GodType.FIRE
                    && next.level() < SpiritCultivationPolicy.requiredLevel(actualGod, GodAbility.FIRE_OVERDRIVE)
                    && GodFireLogic.isFireOverdrive(player)) {
                GodFireLogic.activateFireAbility(player,
                        data.getAlignment(player.getUUID()).orElseThrow(), "fire_overdrive");
            }
            if (actualGod == GodType.WATER
                    && next.level() < SpiritCultivationPolicy.requiredLevel(actualGod, GodAbility.BLOOD_SEA)
                    && WaterBloodSeaLogic.remaining(player) > 0) {
                WaterBloodSeaLogic.activate(player);
            }
        }
        // Converts a non-god of level 1 or more whose cultivated faith differs from their god. It
        // makes them a follower with faith reset to 0 and clears pantheon-mortal status. A godless
        // player cultivating PLANT is excluded, so that path stays capped by meditate rather than
        // converting.
        if (!data.isGod(player.getUUID()) && next.level() >= 1
                && next.faith() != actualGod && (actualGod != null || next.faith() != GodType.PLANT)) {
            data.setFollower(player.getUUID(), next.faith());
            data.setFaith(player.getUUID(), 0);
            CyriVanWorldData.get(player.serverLevel()).setPantheonMortal(player.getUUID(), false);
            GodPlayerStateLogic.refreshPlayerState(player);
            player.sendSystemMessage(Component.translatable("cyrivan.cultivation.converted",
                    next.faith().displayName()));
        }
    }
    /**
     * Processes at most one meditation step per 20 ticks. Inside the window, only a stop request
     * from a meditating or memory-playing player is handled. That path keeps the old sample tick,
     * so the window is not extended.
     */
    static void meditate(ServerPlayer player, SpiritMeditationPacket packet) {
        if (!SpiritDreamInvitations.active(player) || !player.isAlive()) return;
        long tick = player.serverLevel().getGameTime();
        var previous = SAMPLES.get(player.getUUID());
        var state = state(player);
        boolean plantSoulSpace = SoulSpaceCultivation.eligible(player, state)
                && !SpiritRefractionDomain.inside(player)
                && (packet.preferred().isEmpty()
                || packet.preferred().equals(GodType.PLANT.id()));
        if (previous != null && tick < previous.tick()) { SAMPLES.remove(player.getUUID()); previous = null; }
        if (previous != null && tick - previous.tick() < 20) {
            if (!packet.meditating() && (previous.meditating() || SoulSpaceCultivation.playing(player) > 0)) {
                SoulSpaceCultivation.clear(player);
                SpiritCalling.pulse(player, previous.position(), false);
                SAMPLES.put(player.getUUID(), new Sample(previous.position(), previous.tick(), false,
                        previous.energy(), previous.target()));
                sync(player, false);
            }
            return;
        }
        Vec3 anchor = SpiritDreamInvitations.anchor(player);
        Vec3 position = packet.position();
        if (anchor == null || !SpiritRefractionDomain.withinReach(player, position)
                || !player.serverLevel().hasChunkAt(BlockPos.containing(position))) return;
        // Movement allowed since the last sample: 128 blocks when bodyless, the full range with no
        // sample, else .2 blocks per tick plus 1 capped by range. For example, 20 ticks later the
        // limit is min(range, 5).
        double allowance = DeathCalling.bodyless(player) ? 128.0
                : previous == null ? range(player)
                : Math.min(range(player), .2 * (tick - previous.tick()) + 1.0);
        if (previous != null && position.distanceToSqr(previous.position()) > allowance * allowance) return;
        // The plant soul-space path replaces ordinary meditation entirely, whether the player is
        // gathering or stopping.
        if (plantSoulSpace) {
            if (packet.meditating()) gatherFlora(player, state, previous, position, tick);
            else {
                SoulSpaceCultivation.clear(player);
                SAMPLES.put(player.getUUID(), new Sample(position, tick, false, null, GodType.PLANT));
                sync(player, false);
            }
            return;
        }
        SoulSpaceCultivation.clear(player);
        // A step continues the previous one only if that was meditating, at most 60 ticks old, and
        // the soul moved under 0.1 blocks (squared distance < .01). Only continuing steps earn
        // points.
        boolean continuing = previous != null && previous.meditating() && tick - previous.tick() <= 60
                && position.distanceToSqr(previous.position()) < .01;
        GodType energy = null;
        GodType target = null;
        SpiritMeditationFeedback feedback = SpiritMeditationFeedback.IDLE;
        int rate = 0;
        double plantPresence = 0;
        SpiritMeditationGuidance.Session guidance = null;
        FloraTendingPolicy.Session tending = null;
        if (packet.meditating()) {
            var presence = presence(player, position);
            plantPresence = presence.strength(GodType.PLANT);
            var preferred = GodType.byId(packet.preferred()).orElse(null);
            // A preferred faith the death calling refuses aborts the step without storing a sample
            // or syncing.
            if (preferred != null && !DeathCalling.accepts(player, preferred)) return;
            if (preferred == null && previous != null && previous.meditating()) preferred = previous.target();
            // Just under 0.2, so auto-selection picks the strongest accepted faith of about 0.2 or
            // more. This matches the 0.2 floor for an explicit preference. Ties keep the earlier
            // faith in GodType.values() order.
            double strongest = 0.199999;
            if (preferred != null) {
                if (presence.strength(preferred) >= 0.2) energy = preferred;
            } else {
                for (GodType faith : GodType.values()) {
                    if (!DeathCalling.accepts(player, faith)) continue;
                    if (presence.strength(faith) > strongest) { strongest = presence.strength(faith); energy = faith; }
                }
            }
            target = preferred == null ? energy : preferred;
            var previousGuidance = continuing && energy == previous.energy() ? previous.guidance() : null;
            guidance = SpiritMeditationGuidance.advance(previousGuidance, tick, packet.gaze(), false);
            feedback = energy == null ? SpiritMeditationFeedback.SEEKING : SpiritMeditationFeedback.SETTLING;
            var data = CyriVanSavedData.get(player.serverLevel());
            GodType actualGod = data.getGod(player.getUUID()).orElse(null);
            var old = state(player);
            // Flora tending replaces posture guidance only for a PLANT god cultivating PLANT faith
            // and drawing PLANT energy. Its session also resets unless the step continues with the
            // same energy.
            boolean plantTending = energy == GodType.PLANT && actualGod == GodType.PLANT
                    && old.faith() == GodType.PLANT;
            FloraTendingPolicy.Result tended = plantTending
                    ? FloraTendingPolicy.advance(continuing && previous.energy() == energy
                            ? previous.tending() : null, tick, packet.gaze(), plantPresence) : null;
            if (tended != null) {
                tending = tended.session();
                guidance = null;
                feedback = tending == null ? SpiritMeditationFeedback.SETTLING
                        : SpiritMeditationFeedback.TENDING;
            }
            // Guidance is advanced again with scoring enabled unless the player is leaving another
            // faith that still holds points. Leaving gives no posture bonus and reports DRAINING.
            // Base gain is 2 at presence .75 or more, else 1.
            if (continuing && energy != null && energy == previous.energy()) {
                boolean leaving = old.faith() != null && old.faith() != energy && old.points() > 0;
                guidance = SpiritMeditationGuidance.advance(previousGuidance, tick, packet.gaze(), !leaving);
                int posture = leaving ? 0 : SpiritMeditationGuidance.bonus(guidance);
                int base = presence.strength(energy) >= .75 ? 2 : 1;
                var next = SpiritCultivationPolicy.advance(old, actualGod, energy, base + posture);
                if (plantTending) {
                    guidance = null;
                    next = SpiritCultivationPolicy.finishFloraTending(old, tended.awarded());
                }
                // Without a god, PLANT cultivation stops at 30 points and then reports READY with
                // rate 0 instead of converting.
                if (actualGod == null && next.faith() == GodType.PLANT) {
                    next = new SpiritCultivationPolicy.State(next.faith(),
                            Math.min(30, next.points()));
                }
                // Rate is the size of the point change either way, so draining shows a positive
                // rate; a zero change reports FULL.
                rate = Math.abs(next.points() - old.points());
                feedback = leaving && old.points() > 0 ? SpiritMeditationFeedback.DRAINING
                        : posture > 0 ? SpiritMeditationFeedback.GUIDING
                        : SpiritMeditationFeedback.DRAWING;
                if (actualGod == null && next.faith() == GodType.PLANT
                        && next.points() >= 30) {
                    feedback = SpiritMeditationFeedback.READY; rate = 0;
                } else if (rate == 0) feedback = SpiritMeditationFeedback.FULL;
                if (plantTending) {
                    // For tending, BLOOMED needs both awarded flora and a real point gain.
                    // Otherwise it reports FULL at exactly 12000 old points, else TENDING, always
                    // with rate 0.
                    feedback = tended.awarded() > 0 && next.points() > old.points()
                            ? SpiritMeditationFeedback.BLOOMED
                            : old.points() == 12000
                            ? SpiritMeditationFeedback.FULL
                            : SpiritMeditationFeedback.TENDING;
                    rate = 0;
                }
                commitProgress(player, data, actualGod, old, next);
            }
        }
        // The calling pulse flags PLANT growth only when this step continues PLANT meditation from
        // the previous sample.
        SpiritCalling.pulse(player, position,
                packet.meditating() && continuing && energy == GodType.PLANT && previous != null
                        && energy == previous.energy(),
                plantPresence);
        SAMPLES.put(player.getUUID(), new Sample(position, tick, packet.meditating(), energy, target,
                feedback, rate, guidance, tending));
        sync(player, false);
    }
    /**
     * Memory gathering for the plant soul space. A reawakening pulse suppresses presence, and
     * meditation needs plant presence of at least .2 and a level below 20.
     */
    private static void gatherFlora(ServerPlayer player, SpiritCultivationPolicy.State state,
                                    Sample previous, Vec3 position, long tick) {
        CompoundTag data = cultivationData(player);
        boolean reawakening = SoulSpaceCultivation.pulse(player, state, data, tick);
        double plant = reawakening ? 0 : presence(player, position).strength(GodType.PLANT);
        boolean meditating = !reawakening && plant >= .2 && state.level() < 20;
        int memories = 0;
        // Memories are gathered only when the previous step was PLANT meditation at most 60 ticks
        // ago and within 5 blocks (squared 25), at 4 per step in strong presence (.75+) or 2
        // otherwise. A memory starting to play ends the meditating state.
        if (meditating && previous != null && previous.energy() == GodType.PLANT && previous.meditating()
                && tick - previous.tick() <= 60
                && position.distanceToSqr(previous.position()) <= 25) {
            memories = SoulSpaceCultivation.gather(player, state, data, plant >= .75 ? 4 : 2, tick);
            if (SoulSpaceCultivation.playing(player) > 0) meditating = false;
        }
        SpiritCalling.pulse(player, position, false);
        var feedback = meditating ? memories > 0 ? SpiritMeditationFeedback.DRAWING
                : SpiritMeditationFeedback.SETTLING : SpiritMeditationFeedback.IDLE;
        // The sample's rate field carries the memories gathered this step.
        SAMPLES.put(player.getUUID(), new Sample(position, tick, meditating,
                meditating ? GodType.PLANT : null, GodType.PLANT, feedback, meditating ? memories : 0,
                null, null));
        sync(player, false);
    }
    /**
     * Highest priority so the migrated cultivation tag exists before normal-priority login
     * handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        // Move cultivation kept in the world save into the player's own data
        if (!player.getPersistentData().contains(KEY)) {
            data.legacySpiritCultivation(player.getUUID()).ifPresent(faith -> {
                CompoundTag migrated = new CompoundTag();
                migrated.putString("faith", faith.id());
                migrated.putInt("points", SpiritCultivationPolicy.legacyFollowerPoints(faith));
                player.getPersistentData().put(KEY, migrated);
            });
        }
        // Called on every login, whether or not any legacy data was migrated.
        data.completeSpiritCultivationUpgrade(player.getUUID());
        sync(player, false);
    }
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SoulSpaceCultivation.tick(player, player.serverLevel().getGameTime());
        // Orb tracking is dropped once the soul has sent no accepted sample for over 60 ticks.
        // Every 100 player ticks the guide is retried and state is re-sent.
        if (player.serverLevel().getGameTime() - lastTick(player) > 60) SpiritOrbCultivation.clear(player);
        if (player.tickCount % 100 == 0) {
            SpiritCalling.retryGuide(player);
            sync(player, false);
        }
    }
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        SpiritCalling.cloneGuide(event);
        // The tag is copied so the new player entity gets its own compound; the transient samples,
        // request throttle, orb and soul-space state start fresh.
        if (event.getOriginal().getPersistentData().contains(KEY)) {
            event.getEntity().getPersistentData().put(KEY,
                    event.getOriginal().getPersistentData().getCompound(KEY).copy());
        }
        SAMPLES.remove(event.getEntity().getUUID());
        REQUESTS.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) {
            SpiritOrbCultivation.clear(player);
            SoulSpaceCultivation.clear(player);
        }
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
        REQUESTS.remove(event.getEntity().getUUID());
    }
    /**
     * The maps are static, so they are emptied here; otherwise they would carry over into the next
     * server started in the same JVM.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        SAMPLES.clear(); REQUESTS.clear(); SpiritOrbCultivation.reset();
        SoulSpaceCultivation.reset(); SpiritRefractionDomain.reset();
        SpiritCalling.reset();
    }
}
