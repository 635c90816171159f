/*
 * Mirrors per-player water form data on the client. Each update replaces the dolphin, leviathan
 * and leviathan-god sets and the variant and appearance maps wholesale from one snapshot, and the
 * query methods read them. A separate editor preview, one player plus an appearance, overlays that
 * data: it makes that player count as a leviathan and supplies its appearance until
 * endEditorPreview or reset clears it. Appearance lookup falls back to a preset built from the
 * normalized variant.
 */
package com.cyrivan.client.ui.water;

import com.cyrivan.game.water.form.WaterLeviathanAppearance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WaterDolphinFormClientState {
    private static final Set<UUID> DOLPHIN_PLAYERS = new HashSet<>();
    private static final Set<UUID> LEVIATHAN_PLAYERS = new HashSet<>();
    private static final Set<UUID> LEVIATHAN_GOD_PLAYERS = new HashSet<>();
    private static final Map<UUID, String> LEVIATHAN_VARIANTS = new HashMap<>();
    private static final Map<UUID, WaterLeviathanAppearance> LEVIATHAN_APPEARANCES = new HashMap<>();
    private static UUID previewPlayer;
    private static WaterLeviathanAppearance previewAppearance;

    private WaterDolphinFormClientState() {
    }

    /**
     * Each collection is cleared before copying, so a null argument empties that collection
     * instead of keeping stale entries; the editor preview is left untouched.
     */
    public static void update(Set<UUID> dolphinPlayers, Set<UUID> leviathanPlayers, Set<UUID> leviathanGodPlayers,
                              Map<UUID, String> leviathanVariants, Map<UUID, WaterLeviathanAppearance> leviathanAppearances) {
        DOLPHIN_PLAYERS.clear();
        if (dolphinPlayers != null) {
            DOLPHIN_PLAYERS.addAll(dolphinPlayers);
        }
        LEVIATHAN_PLAYERS.clear();
        if (leviathanPlayers != null) {
            LEVIATHAN_PLAYERS.addAll(leviathanPlayers);
        }
        LEVIATHAN_GOD_PLAYERS.clear();
        if (leviathanGodPlayers != null) {
            LEVIATHAN_GOD_PLAYERS.addAll(leviathanGodPlayers);
        }
        LEVIATHAN_VARIANTS.clear();
        if (leviathanVariants != null) {
            LEVIATHAN_VARIANTS.putAll(leviathanVariants);
        }
        LEVIATHAN_APPEARANCES.clear();
        if (leviathanAppearances != null) {
            LEVIATHAN_APPEARANCES.putAll(leviathanAppearances);
        }
    }

    public static void reset() {
        DOLPHIN_PLAYERS.clear();
        LEVIATHAN_PLAYERS.clear();
        LEVIATHAN_GOD_PLAYERS.clear();
        LEVIATHAN_VARIANTS.clear();
        LEVIATHAN_APPEARANCES.clear();
        endEditorPreview();
    }

    public static boolean isDolphin(UUID playerId) {
        return playerId != null && DOLPHIN_PLAYERS.contains(playerId);
    }

    public static boolean isLeviathan(UUID playerId) {
        // The preview player counts as a leviathan even when absent from the synced set, so the
        // preview renders on a player who is not transformed.
        return playerId != null && (LEVIATHAN_PLAYERS.contains(playerId) || playerId.equals(previewPlayer));
    }

    public static boolean isEditorPreview(UUID playerId) {
        return playerId != null && playerId.equals(previewPlayer);
    }

    public static void beginEditorPreview(UUID playerId, WaterLeviathanAppearance appearance) {
        previewPlayer = playerId;
        previewAppearance = appearance;
    }

    public static void endEditorPreview() {
        previewPlayer = null;
        previewAppearance = null;
    }

    public static boolean isLeviathanGod(UUID playerId) {
        return playerId != null && LEVIATHAN_GOD_PLAYERS.contains(playerId);
    }

    public static String leviathanVariant(UUID playerId) {
        // Only "abyss" and "pale" pass through; a null id, a missing entry or any other string,
        // such as "red", becomes "blue".
        String variant = playerId == null ? "blue" : LEVIATHAN_VARIANTS.getOrDefault(playerId, "blue");
        return switch (variant) {
            case "abyss", "pale" -> variant;
            default -> "blue";
        };
    }

    public static WaterLeviathanAppearance leviathanAppearance(UUID playerId) {
        // The preview appearance wins only when one was given; a preview begun with a null
        // appearance falls through to the synced or preset appearance.
        if (playerId != null && playerId.equals(previewPlayer) && previewAppearance != null) {
            return previewAppearance;
        }
        WaterLeviathanAppearance appearance = playerId == null ? null : LEVIATHAN_APPEARANCES.get(playerId);
        // Example: a player with variant "pale" but no synced appearance gets
        // WaterLeviathanAppearance.preset("pale").
        return appearance == null ? WaterLeviathanAppearance.preset(leviathanVariant(playerId)) : appearance;
    }
}
