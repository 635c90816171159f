package com.cyrivan.game.spirit;

import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.SpiritCultivationStatePacket;

import java.util.List;

/// Tracks consecutive level observations and exposes a milestone cue only for a proven level gain.
public final class SpiritCultivationMilestones {
    public static final int DURATION = 100;

    /// A temporary ability notice for a same-faith Spirit that reached a higher level.
    public record Cue(GodType faith, int level, List<GodAbility> unlocked, long started) {
        public Cue {
            unlocked = List.copyOf(unlocked);
        }

        /// Fades in over the first 8 ticks and out over the last 24.
        public float opacity(long tick, float partial) {
            double age = (double) tick - started + Math.clamp(partial, 0f, 1f);
            // Example: at age 4 this is 4 / 8 = 0.5; at age 88 it is (100 - 88) / 24 = 0.5.
            return (float) Math.clamp(Math.min(age / 8.0, (DURATION - age) / 24.0), 0.0, 1.0);
        }
    }

    private SpiritCultivationPolicy.State previous;
    private long session = -1L;
    private long received = Long.MIN_VALUE;
    private boolean god;
    private Cue cue;

    /// Reports a milestone only when fresh packets from the same session show a same-faith level gain while earning.
    public boolean accept(SpiritCultivationStatePacket packet, boolean engaged, long now) {
        var next = new SpiritCultivationPolicy.State(
                GodType.byId(packet.faith()).orElse(null),
                packet.points()
        );
        // Fresh means a previous packet exists since reset, the clock has not gone backwards, and
        // at most 60 has passed since it.
        boolean fresh = received != Long.MIN_VALUE && now >= received && (double) now - received <= 60.0;
        // The session is keyed by the tending start while tending, otherwise by the guidance
        // start.
        long nextSession = packet.tending() != null
                ? packet.tending().started()
                : packet.guidanceStarted();
        boolean earning = engaged && packet.meditating() && (packet.rate() > 0
                && (packet.feedback() == SpiritMeditationFeedback.DRAWING
                || packet.feedback() == SpiritMeditationFeedback.GUIDING)
                || packet.tending() != null && packet.feedback() == SpiritMeditationFeedback.BLOOMED);
        // A gain needs a known previous session (session stays -1 until the first packet), the
        // same faith, energy matching that faith and a strictly higher level.
        boolean earned = fresh && earning && session >= 0 && session == nextSession
                && previous != null && next.faith() != null && next.faith() == previous.faith()
                && packet.energy().equals(next.faith().id()) && next.level() > previous.level();
        // A level that stays equal keeps the cue; disengaging, stale or cross-session packets, a
        // god flag change, a faith change or a level drop all clear it.
        if (!engaged || !fresh || session != nextSession || god != packet.god()
                || previous != null && (previous.faith() != next.faith() || next.level() < previous.level())) {
            cue = null;
        }
        if (earned) {
            // A god gets the cue without an unlock list.
            var unlocked = packet.god() ? List.<GodAbility>of() : GodAbility.forAlignment(next.faith(), true).stream()
                    .filter(ability -> SpiritCultivationPolicy.requiredLevel(next.faith(), ability) > previous.level()
                            && SpiritCultivationPolicy.requiredLevel(next.faith(), ability) <= next.level())
                    .toList();
            cue = new Cue(next.faith(), next.level(), unlocked, now);
        }
        // The snapshot is recorded even when nothing was earned, so the next gain is measured from
        // this packet.
        previous = next;
        session = nextSession;
        received = now;
        god = packet.god();
        return earned;
    }

    /// Drops the cue once the given time falls outside its display window.
    public Cue cue(long now) {
        // A clock that went backwards also drops the cue.
        if (cue != null && (now < cue.started() || (double) now - cue.started() >= DURATION)) cue = null;
        return cue;
    }

    public void reset() {
        previous = null;
        session = -1L;
        received = Long.MIN_VALUE;
        cue = null;
        god = false;
    }
}
