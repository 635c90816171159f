package com.cyrivan.client.hud;

import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;

import java.util.Set;

/**
 * Rules for which ability IDs stay usable as shortcut-bar entries.
 *
 * <p>Containers such as {@code necromancy_menu} and {@code blessing_menu} open a submenu, so each
 * action exposed by that submenu counts as available while its container is visible.</p>
 */
public final class GodAbilityShortcutPolicy {
    private static final Set<String> NECROMANCY = Set.of(
            "deaths_grip",
            "undead_mend",
            "undead_possession",
            "sense_minions",
            "store_minions",
            "recall_minions",
            "release_minion");
    private static final Set<String> BLESSINGS = Set.of(
            "light_weapon",
            "purify",
            "heal_blessing",
            "guardian_blessing");
    private static final Set<String> PLANTS = Set.of(
            "plant_placement",
            "grow_vine",
            "plant_snare",
            "bramble_hedge",
            "water_bloom",
            "heart_core");

    private GodAbilityShortcutPolicy() {
    }

    /** Maps menu shortcut identifiers to a concrete ability identifier. */
    public static String migrateMenuShortcut(String abilityId) {
        // Maps container ids to a concrete action from their submenu. plant_placement is remapped
        // too, even though it is itself a plant action. Other ids pass through unchanged.
        return switch (abilityId) {
            case "plant_menu", "plant_placement" -> "grow_vine";
            case "necromancy_menu" -> "deaths_grip";
            case "blessing_menu" -> "heal_blessing";
            default -> abilityId;
        };
    }

    /** Whether an ability can be activated given the currently visible ability IDs. */
    public static boolean available(GodType god, Set<String> visibleIds, String abilityId) {
        // A directly visible id counts for every god type.
        if (visibleIds.contains(abilityId)) {
            return true;
        }
        // Submenu actions count only while their container is visible, and only for the matching
        // god type.
        return switch (god) {
            case UNDEATH -> visibleIds.contains(GodAbility.NECROMANCY_MENU.id())
                    && NECROMANCY.contains(abilityId);
            case LIFE -> visibleIds.contains(GodAbility.BLESSING_MENU.id())
                    && BLESSINGS.contains(abilityId);
            case PLANT -> visibleIds.contains(GodAbility.PLANT_MENU.id())
                    && PLANTS.contains(abilityId);
            // These two ids count for their god even when they are not visible.
            case WIND -> "wind_carry".equals(abilityId);
            case FIRE -> "fire_overdrive".equals(abilityId);
            // Other god types accept only visible ids.
            default -> false;
        };
    }
}
