/*
 * Holds the latest calling state from the server and turns it into client behaviour: whether the
 * calling may be accepted, a one-time approach hint, a welcome strength for the invited site, and
 * the list of gathering sites to show. accept and reset replace the state and set dirty, and
 * gatherings rebuilds the focused sites and clears dirty, so callers can check dirty to know when
 * to rebuild.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritCallingInvitation;
import com.cyrivan.game.spirit.SpiritCallingPolicy;
import com.cyrivan.game.spirit.SpiritFloraEcology;
import com.cyrivan.game.spirit.SpiritFloraGatherings;
import com.cyrivan.network.AcceptSpiritCallingPacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritCallingStatePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/// Client-side state of a spirit calling and the gathering sites it focuses.
public final class SpiritCallingClient {
    private static SpiritCallingStatePacket state = SpiritCallingStatePacket.EMPTY;
    private static List<SpiritFloraGatherings.Site> focused = List.of();
    private static boolean dirty;
    private static boolean approachHintShown;

    private SpiritCallingClient() {}

    /// Stores one server update and marks the gatherings for rebuilding.
    public static void accept(SpiritCallingStatePacket packet) {
        // A different encounter re-arms the approach hint, so each calling can show it once.
        if (!state.encounter().equals(packet.encounter())) approachHintShown = false;
        // Computed before state is replaced, since it compares old and new acceptance; only a
        // change from false to true stops cultivation.
        boolean newlyAccepted = packet.accepted() && !state.accepted();
        state = packet;
        dirty = true;
        // An absent calling drops the focused sites at once rather than waiting for gatherings.
        if (!packet.present()) focused = List.of();
        if (newlyAccepted) SpiritCultivationClient.stop();
    }

    /// Clears the calling state.
    public static void reset() {
        state = SpiritCallingStatePacket.EMPTY;
        focused = List.of();
        dirty = true;
        approachHintShown = false;
    }

    public static boolean dirty() {
        return dirty;
    }

    /// True while an unaccepted calling is present and the preferred cultivation is unset or plant.
    public static boolean initiating() {
        return state.present() && !state.accepted()
                && (SpiritCultivationClient.preferred().isEmpty()
                || SpiritCultivationClient.preferred().equals("plant"));
    }
    public static boolean ready() {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        return SpiritDreamVisitClient.cultivable() && initiating() && state.ready() && camera != null;
    }

    /// Sends acceptance of the current calling once it is ready.
    public static void acceptCalling() {
        // Does nothing unless ready, and names the current encounter in the packet.
        if (ready()) CyriVanNetwork.sendToServer(new AcceptSpiritCallingPacket(
                state.encounter()));
    }

    static Vec3 soul(float partial) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        return camera == null ? null : camera.getPosition(partial);
    }

    static boolean inviting(SpiritFloraGatherings.Site site) {
        return SpiritDreamVisitClient.cultivable() && !SpiritDreamClient.mirrorInside()
                && initiating() && !state.site().equals(BlockPos.ZERO)
                && site.center().distanceToSqr(state.site().getCenter()) < 1.0E-2;
    }

    static double welcome(SpiritFloraGatherings.Site site, float partial) {
        Vec3 soul = soul(partial);
        // The welcome is the approach factor scaled by 0.55 when ready or 0.3 before, and 0 for
        // sites not invited or when there is no camera entity.
        return inviting(site) && soul != null
                ? (state.ready() ? 0.55 : 0.3) * SpiritCallingInvitation.approach(
                soul.distanceTo(site.center())) : 0.0;
    }

    static void tick(Vec3 soul) {
        // The hint shows at most once per encounter, only while approaching an unready calling
        // outside meditation and the mirror, and only once the soul is near the site.
        if (approachHintShown || !SpiritDreamVisitClient.cultivable() || SpiritDreamClient.mirrorInside()
                || !initiating() || state.ready() || SpiritCultivationClient.meditating()
                || !SpiritCallingPolicy.near(soul, state.site())) return;
        approachHintShown = true;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.translatable(
                "cyrivan.calling.approach"), true);
    }

    /// Puts the calling site first and fills remaining slots up to two with ordinary sites at least 18 blocks away.
    static List<SpiritFloraGatherings.Site> gatherings(List<SpiritFloraGatherings.Site> ordinary, SpiritFloraEcology ecology, Vec3 origin, double reach, long seed) {
        dirty = false;
        // With no calling, or a zero site, the ordinary sites pass through unchanged.
        if (!state.present() || state.site().equals(BlockPos.ZERO)) return ordinary;
        SpiritFloraEcology.Source source = ecology.source(state.site());
        // Once accepted and a source exists, the live ecology signal strength replaces the
        // server's value; organization is the source's altar value, or 0 without a source.
        double strength = state.accepted() && source != null ? source.signal().strength() : state.strength();
        double organization = source == null ? 0 : source.altar();
        // The previous focused list is passed back in as the prior selection.
        focused = SpiritFloraGatherings.select(List.of(new SpiritFloraGatherings.Signal(state.site().getCenter(), strength, organization)), focused, origin, reach, seed);
        ArrayList<SpiritFloraGatherings.Site> result = new ArrayList<>(focused);
        // Ordinary sites are taken in list order while fewer than two are held, and only if at
        // least 18 blocks from every held site; for example, one 10 blocks from the calling site
        // is skipped. If focused already holds two, none are added.
        for (SpiritFloraGatherings.Site site : ordinary) {
            if (result.size() >= 2) break;
            if (result.stream().noneMatch(existing -> existing.center().distanceToSqr(
                    site.center()) < 18.0 * 18.0)) result.add(site);
        }
        // The result is an unmodifiable copy, so later changes to the working list cannot reach
        // callers.
        return List.copyOf(result);
    }
}
