/*
 * Keeps per-god HUD ability bar settings (visibility, orientation, a screen-fraction position and
 * the abilities pinned to slots 1 to 4) in one static Properties table, keyed by the god type's id
 * plus a suffix. Every accessor calls load() first, which reads the properties file under the game
 * directory's config folder at most once per run, and the setters write the whole table back
 * through save(). Slot 0 is never stored: barAbility resolves it through GodAbilitySelection over
 * the list that available builds. Slots 1 to 4 resolve through pinnedAbility, which migrates old
 * shortcut ids and can fall back to the visible row at the slot's index.
 */
package com.cyrivan.client.hud;

import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;

public final class GodAbilityUiPreferences {
    /**
     * Slot 0 is the quick slot; slots 1 to 4 are persisted under "<god id>.slot.<n>".
     */
    public static final int BAR_SLOTS = 5;
    private static final Properties VALUES = new Properties();
    /**
     * Set before the file is read, so a missing or unreadable file is not retried for the rest of
     * the process.
     */
    private static boolean loaded;

    private GodAbilityUiPreferences() {
    }

    public static boolean barVisible(GodType godType) {
        load();
        // A missing key shows the bar; parseBoolean yields false for any text other than "true",
        // ignoring case.
        return Boolean.parseBoolean(VALUES.getProperty(godType.id() + ".bar", "true"));
    }

    public static void setBarVisible(GodType godType, boolean visible) {
        load();
        VALUES.setProperty(godType.id() + ".bar", Boolean.toString(visible));
        save();
    }

    public static boolean barVertical(GodType godType) {
        load();
        return Boolean.parseBoolean(VALUES.getProperty(godType.id() + ".vertical", "false"));
    }

    public static void setBarVertical(GodType godType, boolean vertical) {
        load();
        VALUES.setProperty(godType.id() + ".vertical", Boolean.toString(vertical));
        save();
    }

    public static double barPosition(GodType godType, boolean horizontal) {
        load();
        try {
            double value = Double.parseDouble(VALUES.getProperty(godType.id()
                    + (horizontal ? ".position_x" : ".position_y"), "-1"));
            // Negative, NaN or infinite values and unparsable text all give -1, meaning no saved
            // position; a stored "1.4" is clamped to 1.0.
            return Double.isFinite(value) && value >= 0 ? Math.clamp(value, 0, 1) : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * With persist false only the in-memory table changes, and those values reach the file with
     * the next save from any setter.
     */
    static void setBarPosition(GodType godType, double x, double y, boolean persist) {
        load();
        VALUES.setProperty(godType.id() + ".position_x", Double.toString(x));
        VALUES.setProperty(godType.id() + ".position_y", Double.toString(y));
        if (persist) {
            save();
        }
    }

    /**
     * Visibility and slot pins are kept; afterwards barPosition returns -1 and barVertical returns
     * false.
     */
    static void resetBarLayout(GodType godType) {
        load();
        VALUES.remove(godType.id() + ".position_x");
        VALUES.remove(godType.id() + ".position_y");
        VALUES.remove(godType.id() + ".vertical");
        save();
    }

    public static List<BarEntry> barEntries(GodType godType, List<GodAbility> visible) {
        return barEntries(slot -> barAbility(godType, slot, visible));
    }

    /** Immutable list of the bar slots that resolve to an ability. */
    static List<BarEntry> barEntries(IntFunction<GodAbility> resolveSlot) {
        // Entries come in ascending slot order, and empty slots leave gaps, so resolving only
        // slots 0 and 2 yields entries numbered 0 and 2.
        List<BarEntry> entries = new ArrayList<>();
        for (int slot = 0; slot < BAR_SLOTS; slot++) {
            GodAbility ability = resolveSlot.apply(slot);
            if (ability != null) {
                entries.add(new BarEntry(slot, ability));
            }
        }
        return List.copyOf(entries);
    }

    public record BarEntry(int slot, GodAbility ability) {
    }

    /**
     * Builds the list in two passes: the visible abilities under their migrated ids in their given
     * order, then registry abilities the policy allows; contains() keeps each ability once.
     */
    public static List<GodAbility> available(GodType godType, List<GodAbility> visible) {
        Set<String> visibleIds = new HashSet<>();
        // Raw, unmigrated ids, so the policy checks see the ids the caller passed.
        visible.forEach(ability -> visibleIds.add(ability.id()));
        List<GodAbility> result = new ArrayList<>();
        for (GodAbility ability : visible) {
            // Visible abilities are added under their migrated id, without duplicates.
            GodAbility direct = GodAbility.byId(GodAbilityShortcutPolicy.migrateMenuShortcut(ability.id()));
            // A migrated id that byId does not resolve drops that row.
            if (direct != null && !result.contains(direct)) {
                result.add(direct);
            }
        }
        for (GodAbility ability : GodAbility.allAbilities()) {
            // Further abilities the shortcut policy allows, skipping ids that would migrate elsewhere.
            if (!visibleIds.contains(ability.id())
                    && GodAbilityShortcutPolicy.available(godType, visibleIds, ability.id())
                    && ability.id().equals(GodAbilityShortcutPolicy.migrateMenuShortcut(ability.id()))
                    && !result.contains(ability)) {
                result.add(ability);
            }
        }
        return List.copyOf(result);
    }

    public static GodAbility barAbility(GodType godType, int slot, List<GodAbility> visible) {
        if (slot < 0 || slot >= BAR_SLOTS) {
            return null;
        }
        if (slot == 0) {
            // The quick slot always shows the ability chosen through GodAbilitySelection.
            return GodAbilitySelection.selectedAbility(godType, available(godType, visible));
        }
        load();
        // A missing key gives null and so the index fallback in pinnedAbility; a slot cleared by
        // setBarAbility holds "" and skips that fallback.
        String id = VALUES.getProperty(godType.id() + ".slot." + slot);
        return pinnedAbility(godType, slot, visible, id);
    }

    static GodAbility pinnedAbility(GodType godType, int slot, List<GodAbility> visible, String id) {
        if (slot <= 0 || slot >= BAR_SLOTS) {
            // Quick slot 0 is not persisted.
            return null;
        }
        // Without a pin, slot 2 with three visible rows takes the migrated id of visible.get(2);
        // with only two rows it is empty.
        if (id == null) {
            return slot < visible.size()
                    ? GodAbility.byId(GodAbilityShortcutPolicy.migrateMenuShortcut(visible.get(slot).id()))
                    : null;
        }
        id = GodAbilityShortcutPolicy.migrateMenuShortcut(id);
        // Prefer the caller's own row object over the registry entry.
        for (GodAbility ability : visible) {
            if (ability.id().equals(id)) {
                return ability;
            }
        }
        GodAbility ability = GodAbility.byId(id);
        if (ability != null) {
            Set<String> visibleIds = new HashSet<>();
            visible.forEach(entry -> visibleIds.add(entry.id()));
            // The policy sees the caller's raw ids, not migrated ones.
            if (GodAbilityShortcutPolicy.available(godType, visibleIds, id)) {
                return ability;
            }
            // Otherwise map the id through its position in a standard alignment list to the visible row
            // at the same position.
            for (boolean follower : new boolean[] { true, false }) {
                List<GodAbility> standard = GodAbility.forAlignment(godType, follower);
                for (int index = 0; index < standard.size() && index < visible.size(); index++) {
                    if (standard.get(index).id().equals(id)) {
                        return visible.get(index);
                    }
                }
            }
        }
        return null;
    }

    public static void setBarAbility(GodType godType, int slot, GodAbility ability) {
        // Slot 0 and out-of-range slots are ignored; a null ability is stored as "" rather than
        // removed, so the slot no longer takes the index default.
        if (slot <= 0 || slot >= BAR_SLOTS) {
            return;
        }
        load();
        VALUES.setProperty(godType.id() + ".slot." + slot, ability == null ? "" : ability.id());
        save();
    }

    private static Path path() {
        // Resolved against the game directory on each call.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/cyrivan-ability-ui.properties");
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path path = path();
        if (Files.isRegularFile(path)) {
            // Read errors are swallowed; keys not read keep their code defaults.
            try (InputStream stream = Files.newInputStream(path)) {
                VALUES.load(stream);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Rewrites the whole file, creating the config directory if needed; write errors are
     * swallowed, so the in-memory values still apply for this session.
     */
    private static void save() {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream stream = Files.newOutputStream(path)) {
                VALUES.store(stream, "Gods and Faith ability interface");
            }
        } catch (IOException ignored) {
        }
    }
}
