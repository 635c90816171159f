/*
 * Runs orb cultivation for each player on the server every time track is called. It picks a target
 * faith, advances that player's SpiritOrbField from the old position to the new one, and applies
 * any pickup either to soul-space gathering or to cultivation progress. For each faith it sends a
 * SpiritOrbSnapshotPacket only if that faith's orb list changed or was just picked from.
 * Per-player state lives in the static FIELDS map keyed by UUID; clear removes one entry and sends
 * an empty snapshot if anything had been recorded, and reset empties the map.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritOrbSnapshotPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class SpiritOrbCultivation {
    /**
     * lastSent is the orb view recorded after the last round of sends, and visible reads it back.
     */
    private record Field(SpiritOrbField orbs, Map<GodType, List<SpiritOrbField.Orb>> lastSent) {}

    private static final Map<UUID, Field> FIELDS = new HashMap<>();

    private SpiritOrbCultivation() {
    }

    static void track(
            ServerPlayer player,
            Vec3 from,
            Vec3 position,
            String preference, long now
    ) {
        SpiritCultivationPolicy.State state = SpiritCultivation.state(player);
        CompoundTag tag = SpiritCultivation.cultivationData(player);
        boolean inside = SpiritRefractionDomain.inside(player);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        GodType actual = data.getGod(player.getUUID()).orElse(null);
        GodType preferred = GodType.byId(preference).orElse(null);
        // Inside the refraction domain only Life orbs are offered.
        GodType target = inside ? GodType.LIFE : preferred != null ? preferred : actual;
        if (target == null) {
            // With no target, an invited faith is used if its local presence is at least 0.2 and
            // it is accepted; otherwise the strongest accepted faith is used.
            SpiritPresence local = SpiritCultivation.orbPresence(player, position);
            GodType invitation = SpiritDreamInvitations.invitedFaith(player);
            target = invitation != null && local.strength(invitation) >= 0.2
                    && DeathCalling.accepts(player, invitation)
                    ? invitation
                    : strongest(player, local);
        }
        // A soul-space pulse that returns true clears the orbs; sync then runs only on ticks 0-9
        // of each 20-tick cycle.
        if (!inside && target == GodType.PLANT
                && SoulSpaceCultivation.eligible(player, state)
                && SoulSpaceCultivation.pulse(player, state, tag, now)) {
            clear(player);
            if (player.tickCount % 20 < 10) {
                SpiritCultivation.sync(player, false);
            }
            return;
        }
        // While soul space is playing, orbs are cleared and nothing else runs.
        if (SoulSpaceCultivation.playing(player) > 0) {
            clear(player);
            return;
        }
        // An unaccepted target, or the player's own faith at level 20, becomes null before
        // reaching the orb field.
        if (target != null && (!DeathCalling.accepts(player, target)
                || state.faith() == target && state.level() == 20)) {
            target = null;
        }
        UUID id = player.getUUID();
        // The empty initial lastSent makes the first call send every faith that has orbs.
        Field field = FIELDS.computeIfAbsent(id, key -> new Field(new SpiritOrbField(), Map.of()));
        // Orbs are tracked at a height of 1.45 above the feet.
        SpiritOrbField.Pickup result = field.orbs().pulse(
                from.add(0, 1.45, 0),
                position.add(0, 1.45, 0),
                now, player.getRandom(), target,
                point -> usable(player, point, inside),
                point -> SpiritCultivation.orbPresence(
                        player, point.subtract(0, 1.45, 0)));
        int levelUp = 0;
        if (result != null) {
            GodType faith = result.faith();
            if (!inside && faith == GodType.PLANT && SoulSpaceCultivation.eligible(player, state)) {
                SoulSpaceCultivation.gather(player, state, tag, result.value(), now);
            } else {
                SpiritCultivationPolicy.State next = SpiritCultivationPolicy.advance(state, actual, faith, result.value());
                // Without a god, Plant progress is capped at 30 points, which is the threshold
                // updateCalling treats as ready.
                if (actual == null && next.faith() == GodType.PLANT) {
                    next = new SpiritCultivationPolicy.State(next.faith(), Math.min(next.points(), 30));
                }
                SpiritCultivation.commitProgress(player, data, actual, state, next);
                levelUp = SoulSpacePolicy.earnedBreakthrough(state, next, faith, actual);
            }
            SpiritCultivation.sync(player, false);
        }
        updateCalling(player, position, actual);
        Map<GodType, List<SpiritOrbField.Orb>> orbs = field.orbs().view();
        for (GodType faith : FAITHS) {
            List<SpiritOrbField.Orb> current = orbs.getOrDefault(faith, List.of());
            boolean picked = result != null && result.faith() == faith;
            // levelUp goes only on the picked faith's packet, and every other faith gets 0.
            if (picked || !field.lastSent().getOrDefault(faith, List.of()).equals(current)) {
                CyriVanNetwork.sendToPlayer(player, new SpiritOrbSnapshotPacket(
                        faith, current, picked ? result.orb() : null, picked ? levelUp : 0));
            }
        }
        // The new view is recorded even when no packet was sent, since it then equals the list
        // sent before.
        FIELDS.put(id, new Field(field.orbs(), orbs));
    }

    private static final GodType[] FAITHS = GodType.values();

    /**
     * Needs at least 0.2, and later faiths must be strictly stronger, so with two faiths at 0.3
     * the first in GodType order wins.
     */
    private static GodType strongest(ServerPlayer player, SpiritPresence presence) {
        GodType chosen = null;
        double strength = 0.2;
        for (GodType faith : FAITHS) {
            double local = presence.strength(faith);
            if (DeathCalling.accepts(player, faith)
                    && local >= strength && (chosen == null || local > strength)) {
                chosen = faith;
                strength = local;
            }
        }
        return chosen;
    }

    /**
     * The point must be within build height, in a loaded chunk and within refraction reach of the
     * feet; outside the domain its block also must not occlude.
     */
    private static boolean usable(ServerPlayer player, Vec3 center, boolean inside) {
        Vec3 feet = center.subtract(0, 1.45, 0);
        ServerLevel level = player.serverLevel();
        BlockPos pos = BlockPos.containing(center);
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
                || !SpiritRefractionDomain.withinReach(player, feet)) {
            return false;
        }
        return inside || !level.getBlockState(pos).canOcclude();
    }

    private static void updateCalling(ServerPlayer player, Vec3 position, GodType actual) {
        if (actual != null) {
            return;
        }
        SpiritCultivationPolicy.State state = SpiritCultivation.state(player);
        // The calling pulse is ready only with the Plant faith and at least 30 points.
        boolean ready = state.faith() == GodType.PLANT && state.points() >= 30;
        SpiritCalling.pulse(player, position, ready && SpiritCalling.canCultivate(player, position));
    }

    static void clear(ServerPlayer player) {
        Field field = FIELDS.remove(player.getUUID());
        if (field != null && !field.lastSent().isEmpty()) {
            CyriVanNetwork.sendToPlayer(player, SpiritOrbSnapshotPacket.EMPTY);
        }
    }

    /**
     * Returns the last recorded list for the faith, or an empty list when the player has no field.
     */
    static List<SpiritOrbField.Orb> visible(ServerPlayer player, GodType faith) {
        Field field = FIELDS.get(player.getUUID());
        return field == null ? List.of() : field.lastSent().getOrDefault(faith, List.of());
    }

    static void reset() {
        FIELDS.clear();
    }
}
