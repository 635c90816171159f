/*
 * Keeps each god type's chosen ability in a static map that lasts until reset or the process ends.
 * selectedIndex resolves the choice against the current list, and selectedAbility, cycle and
 * select build on it. Choices are stored as both ID and index, so the choice survives reordering
 * and shrinking of the list.
 */
package com.cyrivan.client.hud;

import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Session-only ability selection, kept per god type. */
public final class GodAbilitySelection {
    private static final Map<GodType, Selection> SELECTIONS = new EnumMap<>(GodType.class);

    private GodAbilitySelection() {}

    public static int selectedIndex(GodType godType, List<GodAbility> abilities) {
        if (abilities.isEmpty()) {
            return -1;
        }
        Selection selection = SELECTIONS.get(godType);
        if (selection == null) {
            return 0;
        }
        // The ID is matched first, so a reordered list still finds the ability. If the ID is gone,
        // the stored index is clamped: index 5 with 3 abilities gives 2.
        for (int i = 0; i < abilities.size(); i++) {
            if (abilities.get(i).id().equals(selection.abilityId())) {
                return i;
            }
        }
        return Math.min(selection.index(), abilities.size() - 1);
    }

    public static GodAbility selectedAbility(GodType godType, List<GodAbility> abilities) {
        int index = selectedIndex(godType, abilities);
        // An empty list yields null.
        return index < 0 ? null : abilities.get(index);
    }

    public static void select(GodType godType, List<GodAbility> abilities, int index) {
        // An out-of-range index is ignored and the previous choice stays.
        if (index >= 0 && index < abilities.size()) {
            SELECTIONS.put(godType, new Selection(abilities.get(index).id(), index));
        }
    }

    public static void cycle(GodType godType, List<GodAbility> abilities, int delta) {
        int current = selectedIndex(godType, abilities);
        if (current >= 0) {
            // floorMod wraps both ways. For example, current 0 with delta -1 over 4 abilities
            // selects 3.
            select(godType, abilities, Math.floorMod(current + delta, abilities.size()));
        }
    }

    public static void reset() {
        SELECTIONS.clear();
    }

    /**
     * Pairs the ability ID with the index it had when selected, which serves as the fallback.
     */
    private record Selection(String abilityId, int index) {}
}
