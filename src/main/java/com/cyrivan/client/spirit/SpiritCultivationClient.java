/*
 * Keeps the client's picture of spirit cultivation: the latest server snapshot, the manual
 * meditation flag, the chosen energy affinity and the game times of the last pulse sent and the
 * last snapshot received. tick() sends a SpiritMeditationPacket at most every 10 game ticks while
 * the visit is cultivable. accept() stores each returned snapshot and drives milestones, flow
 * guidance and chime sounds from it. feedback() and statusMessage() combine the snapshot with a
 * 60-tick freshness window. endVisit() clears per-visit state, and reset() also clears the
 * snapshot and the affinity.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.FloraTendingPlant;
import com.cyrivan.game.spirit.SpiritCultivationMilestones;
import com.cyrivan.game.spirit.SpiritCultivationPolicy;
import com.cyrivan.game.spirit.SpiritMeditationFeedback;
import com.cyrivan.game.spirit.SpiritMeditationFlow;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.PlayerHudStatePacket;
import com.cyrivan.network.SpiritCultivationStatePacket;
import com.cyrivan.network.SpiritMeditationPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Client side of spirit cultivation: server snapshots plus a periodic meditation pulse. */
public final class SpiritCultivationClient {
    /**
     * Placeholder snapshot, so snapshot is never null before the first server packet; reset()
     * restores this same value.
     */
    private static SpiritCultivationStatePacket snapshot =
            new SpiritCultivationStatePacket("", 0, "", false, false, false);
    /**
     * Manual meditation flag; stop, endVisit, automatic Flora, an INTERRUPTED snapshot and an
     * active soul space all clear it.
     */
    private static boolean meditating;
    /**
     * When true, automatic Flora cultivation stops counting as engaged; endVisit clears it.
     */
    private static boolean floraPaused;
    /**
     * Id of the chosen energy affinity, empty for none; every pulse carries it to the server.
     */
    private static String preferred = "";
    /**
     * Game time of the last pulse actually sent; MIN_VALUE means none yet, so tick sends at once.
     */
    private static long lastPulse = Long.MIN_VALUE;
    /**
     * Game time the latest snapshot arrived; MIN_VALUE means none this visit, or no level was
     * loaded when it came.
     */
    private static long confirmedAt = Long.MIN_VALUE;
    /**
     * Last reported energy that resolved to a GodType; packets with an unknown or empty energy
     * leave it unchanged.
     */
    private static GodType visualEnergy;

    private static final SpiritMeditationFlow FLOW = new SpiritMeditationFlow();
    private static final SpiritCultivationMilestones MILESTONES = new SpiritCultivationMilestones();
    private static final FloraTendingPlant PLANT = new FloraTendingPlant();

    static FloraTendingPlant plant() {
        return PLANT;
    }

    /** True while meditating with a fresh server snapshot that reports Flora tending. */
    static boolean tending() {
        return meditating && feedbackFresh() && snapshot.tending() != null;
    }

    private SpiritCultivationClient() {
    }

    /**
     * Built anew on each call; an unrecognised faith id becomes a null faith.
     */
    public static SpiritCultivationPolicy.State state() {
        return new SpiritCultivationPolicy.State(
                GodType.byId(snapshot.faith()).orElse(null),
                snapshot.points());
    }

    public static SpiritCultivationStatePacket snapshot() {
        return snapshot;
    }

    public static double range() {
        return state().range();
    }

    public static boolean meditating() {
        return meditating;
    }

    static SpiritMeditationFlow flow() {
        return FLOW;
    }

    static SpiritCultivationMilestones milestones() {
        return MILESTONES;
    }

    static GodType visualEnergy() {
        return visualEnergy;
    }

    /**
     * Fresh means a snapshot arrived 0 to 60 ticks ago, e.g. confirmed at 1000 is fresh through
     * 1060 and stale at 1061.
     */
    private static boolean feedbackFresh() {
        Minecraft mc = Minecraft.getInstance();
        // No level or no confirmation maps to MAX_VALUE, which fails the 60-tick bound; a negative
        // age from a game clock that went back also counts as stale.
        long age = mc.level == null || confirmedAt == Long.MIN_VALUE
                ? Long.MAX_VALUE
                : mc.level.getGameTime() - confirmedAt;
        return age >= 0L && age <= 60L;
    }

    /** Engaged, and the latest fresh snapshot reports flowing meditation outside soul space. */
    static boolean confirmed() {
        return engaged() && snapshot.meditating() && snapshot.feedback().flowing()
                && feedbackFresh() && !SoulSpaceClient.active();
    }

    /** Manual meditation, or automatic Flora cultivation that is not paused. */
    static boolean engaged() {
        // && binds tighter than ||, so this reads meditating || (automaticFlora() &&
        // !floraPaused).
        return meditating || automaticFlora() && !floraPaused;
    }

    /** Plant followers with Plant faith cultivate automatically unless another affinity is chosen. */
    static boolean automaticFlora() {
        // Both the HUD alignment and the snapshot faith must name Plant, so a stale value in
        // either one turns automatic mode off.
        PlayerHudStatePacket alignment = CyriVanHudState.current();
        return alignment.follower()
                && alignment.godId().equals(GodType.PLANT.id())
                && snapshot.faith().equals(GodType.PLANT.id())
                && (preferred.isEmpty() || preferred.equals(GodType.PLANT.id()))
                && !SpiritDreamClient.mirrorInside();
    }

    static SpiritMeditationFeedback feedback() {
        // Not engaged: an INTERRUPTED result stays visible, anything else shows as IDLE.
        if (!engaged()) {
            return snapshot.feedback() == SpiritMeditationFeedback.INTERRUPTED
                    ? snapshot.feedback()
                    : SpiritMeditationFeedback.IDLE;
        }
        // Engaged but stale: SETTLING if no snapshot has arrived yet this visit, INTERRUPTED if
        // the snapshots stopped arriving for over 60 ticks.
        if (!feedbackFresh()) {
            return confirmedAt == Long.MIN_VALUE
                    ? SpiritMeditationFeedback.SETTLING
                    : SpiritMeditationFeedback.INTERRUPTED;
        }
        if (!snapshot.meditating()) {
            return SpiritMeditationFeedback.SETTLING;
        }
        return snapshot.feedback();
    }

    static Component statusMessage() {
        SpiritMeditationFeedback feedback = feedback();
        // While SEEKING the name comes from the chosen affinity, otherwise from the energy the
        // server reports.
        GodType energy = GodType.byId(
                feedback == SpiritMeditationFeedback.SEEKING
                        ? preferred
                        : snapshot.energy()).orElse(null);
        // The gathering message needs the confirmed state and is withheld while DRAINING.
        if (energy != null && confirmed() && feedback != SpiritMeditationFeedback.DRAINING) {
            return Component.translatable("cyrivan.cultivation.gathering",
                    energy.displayName());
        }
        if (feedback == SpiritMeditationFeedback.SEEKING && energy != null) {
            return Component.translatable("cyrivan.cultivation.seek_selected",
                    energy.displayName());
        }
        // Fallback text uses the feedback's own key, with the energy name or an empty string as
        // its argument.
        return Component.translatable(feedback.key(), energy == null
                ? ""
                : energy.displayName());
    }

    public static String preferred() {
        return preferred;
    }

    public static int required(GodType faith, GodAbility ability) {
        return SpiritCultivationPolicy.requiredLevel(faith, ability);
    }

    public static boolean unlocked(GodType faith, GodAbility ability) {
        // Non-followers and god snapshots see every ability as unlocked.
        if (!CyriVanHudState.current().follower() || snapshot.god()) {
            return true;
        }
        // Levels count only for the faith being cultivated, so for any other faith the level is 0
        // and any ability needing level 1 or more stays locked.
        int level = state().faith() == faith ? state().level() : 0;
        return level >= required(faith, ability);
    }

    /** Changing affinity stops meditation first; past the last type it returns to none. */
    public static void cyclePreferred() {
        // stop() runs before preferred changes, so its pulse still carries the old affinity.
        stop();
        GodType current = GodType.byId(preferred).orElse(null);
        GodType[] values = GodType.values();
        // None goes to ordinal 0 and each type to the next; with n types, ordinal n-1 gives n,
        // which wraps to none.
        int next = current == null ? 0 : current.ordinal() + 1;
        preferred = next >= values.length ? "" : values[next].id();
    }

    public static void accept(SpiritCultivationStatePacket packet) {
        // The previous snapshot is kept for the bloom comparison below.
        SpiritCultivationStatePacket previous = snapshot;
        snapshot = packet;
        SoulSpaceClient.accept(packet);
        GodType.byId(packet.energy()).ifPresent(energy -> visualEnergy = energy);
        // Manual meditation is switched off whenever automatic Flora cultivation applies.
        if (automaticFlora()) {
            meditating = false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Stamped before the milestone and flow calls, which receive it as the confirmation time.
        confirmedAt = mc.level == null ? Long.MIN_VALUE : mc.level.getGameTime();
        // True on a breakthrough, which suppresses both chimes so that only the resonate sound
        // plays.
        boolean breakthrough = MILESTONES.accept(
                packet,
                meditating && SpiritDreamVisitClient.cultivable(),
                confirmedAt);
        // A bloom is the same tending session, judged by an equal start, gaining cycles and
        // points, e.g. cycles 2 to 3 and points 10 to 12.
        boolean bloomed = meditating
                && packet.tending() != null
                && previous.tending() != null
                && packet.tending().started() == previous.tending().started()
                && packet.tending().cycles() > previous.tending().cycles()
                && packet.points() > previous.points();
        if (bloomed && !breakthrough && mc.level != null && mc.getCameraEntity() != null) {
            Vec3 position = mc.getCameraEntity().position();
            mc.level.playLocalSound(
                    position.x,
                    position.y,
                    position.z,
                    SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS,
                    0.25F,
                    1.20F,
                    false);
        }
        if (breakthrough && mc.level != null && mc.getCameraEntity() != null) {
            Vec3 position = mc.getCameraEntity().getEyePosition();
            mc.level.playLocalSound(
                    position.x,
                    position.y,
                    position.z,
                    SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS,
                    0.30F,
                    1.05F,
                    false);
        }
        // A negative guidanceStarted means no guidance; without a camera entity the eye height
        // defaults to 1.6.
        if (packet.meditating() && packet.guidanceStarted() >= 0L) {
            FLOW.guide(
                    packet.guidanceStarted(),
                    packet.guidanceForward(),
                    packet.focus(),
                    mc.getCameraEntity() == null ? 1.6 : mc.getCameraEntity().getEyeHeight());
        }
        // Guiding needs manual meditation in a cultivable visit, with the server meditating at a
        // positive rate and reporting GUIDING.
        boolean guiding = meditating
                && SpiritDreamVisitClient.cultivable()
                && packet.meditating()
                && packet.rate() > 0
                && packet.feedback() == SpiritMeditationFeedback.GUIDING;
        if (FLOW.confirm(packet.guidanceStarted(), packet.points(), guiding, confirmedAt)
                && !breakthrough
                && mc.level != null
                && mc.getCameraEntity() != null) {
            Vec3 position = mc.getCameraEntity().getEyePosition();
            mc.level.playLocalSound(
                    position.x,
                    position.y,
                    position.z,
                    SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS,
                    0.25F,
                    1.35F,
                    false);
        }
        // These clears come after the sounds, so this packet's milestone and guiding checks still
        // saw the earlier flag.
        if (packet.feedback() == SpiritMeditationFeedback.INTERRUPTED) {
            meditating = false;
        }
        if (SoulSpaceClient.active()) {
            meditating = false;
        }
    }

    /** Opens the death choice when bodyless, otherwise accepts a ready calling or toggles inspection. */
    public static void pressCultivate() {
        // Returns when the visit is not cultivable, or when soul space is active without
        // inspection.
        if (!SpiritDreamVisitClient.cultivable() || SoulSpaceClient.active() && !SoulSpaceClient.inspecting()) {
            return;
        }
        if (DeathCallingClient.bodyless()) {
            Minecraft.getInstance().setScreen(new DeathCallingChoiceScreen());
            return;
        }
        if (!SoulSpaceClient.inspecting() && SpiritCallingClient.ready()) {
            SpiritCallingClient.acceptCalling();
        } else {
            SoulSpaceClient.toggleInspection();
        }
    }

    /**
     * Milestones always reset, but a pulse goes out only when manual meditation was on.
     */
    public static void stop() {
        MILESTONES.reset();
        if (meditating) {
            meditating = false;
            send();
        }
    }

    /**
     * Keeps the snapshot, affinity and visual energy; only reset() clears those.
     */
    static void endVisit() {
        floraPaused = false;
        meditating = false;
        confirmedAt = Long.MIN_VALUE;
        lastPulse = Long.MIN_VALUE;
        MILESTONES.reset();
        SpiritOrbClient.reset();
    }

    private static void send() {
        Minecraft mc = Minecraft.getInstance();
        // lastPulse advances only when a packet is sent, so tick retries on every call until a
        // camera entity exists.
        if (SpiritDreamVisitClient.cultivable() && mc.getCameraEntity() != null) {
            CyriVanNetwork.sendToServer(new SpiritMeditationPacket(
                    mc.getCameraEntity().position(),
                    SoulSpaceClient.pausesGathering(),
                    preferred));
            lastPulse = mc.level.getGameTime();
        }
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The flow receives the look vector only while meditating with no screen open, and null
        // otherwise.
        FLOW.look(meditating && mc.screen == null && mc.player != null
                ? mc.player.getLookAngle()
                : null);
        // Outside a cultivable visit, per-visit state is cleared on every tick.
        if (!SpiritDreamVisitClient.cultivable()) {
            endVisit();
            return;
        }
        long now = mc.level.getGameTime();
        SoulSpaceClient.tick(now);
        // Pulses every 10 ticks, e.g. the last at 100 and the next at 110; also at once when none
        // was sent or the clock ran backwards.
        if (lastPulse == Long.MIN_VALUE || now - lastPulse >= 10L || now < lastPulse) {
            send();
        }
    }

    public static void reset() {
        snapshot = new SpiritCultivationStatePacket("", 0, "", false, false, false);
        endVisit();
        preferred = "";
        visualEnergy = null;
        FLOW.reset();
        PLANT.reset();
        SoulSpaceClient.reset();
    }
}
