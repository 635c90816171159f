/*
 * Decides whether a faith qualifies for a full faith age, and which faith leads. evaluate folds a
 * faith's religion score and its altar records into a Status. The Status's qualified() checks
 * support, score, anchor count and a capital-level altar, and active() also requires the faith to
 * be the current leader. selectLeader runs evaluate for every scored faith and picks the qualified
 * one with the highest total score.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Pure ranking eligibility for full faith ages. A faith needs enough score, enough anchor
 * altars and a capital-level altar before it may become leader.
 */
public final class FaithAgePolicy {
    private FaithAgePolicy() {
    }

    public record Requirements(
            double minimumReligionScore,
            int minimumAnchorAltars,
            int minimumAnchorLevel,
            int capitalAltarLevel
    ) {
        /**
         * Normalizes the bounds: negatives clamp up, at least one anchor is always required, and
         * the capital level is never below the anchor level; for example (-5, 0, 3, 1) becomes (0,
         * 1, 3, 3).
         */
        public Requirements {
            minimumReligionScore = Math.max(0.0, minimumReligionScore);
            minimumAnchorAltars = Math.max(1, minimumAnchorAltars);
            minimumAnchorLevel = Math.max(0, minimumAnchorLevel);
            capitalAltarLevel = Math.max(minimumAnchorLevel, capitalAltarLevel);
        }
    }

    public record Status(
            boolean supported,
            boolean leading,
            double religionScore,
            int anchorAltars,
            int highestAltarLevel,
            Requirements requirements
    ) {
        public boolean hasMinimumScore() {
            return this.religionScore >= this.requirements.minimumReligionScore();
        }

        public boolean hasEnoughAnchors() {
            return this.anchorAltars >= this.requirements.minimumAnchorAltars();
        }

        /**
         * Because capitalAltarLevel is at least minimumAnchorLevel, the altar that satisfies this
         * check is also counted as an anchor.
         */
        public boolean hasCapital() {
            return this.highestAltarLevel >= this.requirements.capitalAltarLevel();
        }

        public boolean active() {
            return this.qualified() && this.leading;
        }

        public boolean qualified() {
            return this.supported && this.hasMinimumScore() && this.hasEnoughAnchors() && this.hasCapital();
        }
    }

    public static Status evaluate(
            GodType faith,
            GodType leader,
            CyriVanSavedData.ReligionScore score,
            Collection<CyriVanSavedData.ChurchAltarRecord> altars,
            Requirements requirements
    ) {
        // Without requirements, the defaults accept any score and need one anchor of any level and
        // a capital of level 0.
        Requirements safeRequirements = requirements == null ? new Requirements(0, 1, 0, 0) : requirements;
        // A null or non-finite total counts as 0, and negative totals clamp to 0, so a score of
        // -3.5 yields 0.0.
        double religionScore = score != null && Double.isFinite(score.totalScore())
                ? Math.max(0.0, score.totalScore())
                : 0.0;
        int anchors = 0;
        int highestAltarLevel = 0;
        HashSet<UUID> seenAltars = new HashSet<>();
        // Duplicate altar records count once; only altars at the minimum anchor level count as anchors.
        if (faith != null && altars != null) {
            for (CyriVanSavedData.ChurchAltarRecord altar : altars) {
                if (altar == null || altar.godType() != faith || !seenAltars.add(altar.altarId())) {
                    continue;
                }
                // The highest level is taken over every distinct altar of the faith, including
                // ones below the anchor level.
                highestAltarLevel = Math.max(highestAltarLevel, altar.level());
                if (altar.level() >= safeRequirements.minimumAnchorLevel()) {
                    anchors++;
                }
            }
        }
        // The leading flag is true only when faith is non-null and identical to leader; it affects
        // active() but not qualified().
        return new Status(
                FaithAgeLogic.supportsAge(faith),
                faith != null && faith == leader,
                religionScore,
                anchors,
                highestAltarLevel,
                safeRequirements
        );
    }

    public static GodType selectLeader(
            Map<GodType, CyriVanSavedData.ReligionScore> scores,
            Collection<CyriVanSavedData.ChurchAltarRecord> allAltars,
            Requirements requirements
    ) {
        if (scores == null) {
            return null;
        }
        // Each faith is evaluated with a null leader because only qualified() matters here. The
        // raw totalScore, not the clamped one, ranks candidates, and equal scores go to the larger
        // GodType id. Returns null when no faith qualifies.
        return scores.keySet().stream()
                .filter(faith -> faith != null && evaluate(faith, null, scores.get(faith), allAltars, requirements).qualified())
                .max(Comparator.comparingDouble((GodType faith) -> scores.get(faith).totalScore())
                        .thenComparing(GodType::id))
                .orElse(null);
    }
}
