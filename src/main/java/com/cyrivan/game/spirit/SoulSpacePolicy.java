package com.cyrivan.game.spirit;

import com.cyrivan.data.DivineRole;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;

import java.util.List;

/// Pure rules of the Soul Space: level thresholds, the remembered-level bit set and breakthroughs.
public final class SoulSpacePolicy {
    private SoulSpacePolicy() {}

    /// Levels 1 to 20 have a Soul Space; level 0 is no level at all.
    public static boolean validLevel(int level) {
        return level >= 1 && level <= SpiritCultivationPolicy.MAX_LEVEL;
    }

    /// The fewest points whose level is `level`: 30 × level², so level 1 needs 30, level 9 needs
    /// 2430 and level 20 needs 12000. Levels outside 0 to 20 are clamped.
    public static int threshold(int level) {
        int clamped = Math.clamp(level, 0, SpiritCultivationPolicy.MAX_LEVEL);
        return 30 * clamped * clamped;
    }

    /// Memories are a bit set of remembered levels: bit 0 is level 1, bit 19 is level 20.
    public static boolean remembers(int memories, int level) {
        return validLevel(level) && (memories & (1 << (level - 1))) != 0;
    }

    /// Adds the bit of a level to a memory set; an invalid level leaves it unchanged.
    public static int remember(int memories, int level) {
        return validLevel(level) ? memories | 1 << (level - 1) : memories;
    }

    /// Follower abilities of a faith that unlock exactly at this level.
    public static List<GodAbility> unlockedAt(GodType faith, int level) {
        if (faith == null || !validLevel(level)) return List.of();
        return GodAbility.forAlignment(faith, DivineRole.FOLLOWER).stream()
                .filter(ability -> SpiritCultivationPolicy.requiredLevel(faith, ability) == level)
                .toList();
    }

    /// The level reached when a step from `before` to `after` in `faith` crosses a level
    /// boundary, otherwise 0. Levels held in another faith count as 0. A godless soul filling its
    /// first Flora level is only ready for the calling, which is no breakthrough yet.
    public static int earnedBreakthrough(SpiritCultivationPolicy.State before, SpiritCultivationPolicy.State after,
                                         GodType faith, GodType actual) {
        if (faith == null || after == null || after.faith() != faith) return 0;
        if (actual == null && faith == GodType.PLANT) return 0;
        int previous = before != null && before.faith() == faith ? before.level() : 0;
        return after.level() > previous && validLevel(after.level()) ? after.level() : 0;
    }
}
