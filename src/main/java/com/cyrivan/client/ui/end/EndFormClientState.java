/*
 * Holds the client's latest End form settings per player UUID and answers render and UI queries
 * from them. update replaces the whole map with a snapshot, reset empties it, and setVisionEnabled
 * swaps one entry for a copy that differs only in the vision flag. Every query goes through get,
 * so a null or unknown player gets a fixed fallback. Those fallbacks are true for shulker head and
 * reactive teleport, "enderman" and "up" for the ids, the shared default for eye color, and false
 * everywhere else. One static map backs all calls.
 */
package com.cyrivan.client.ui.end;

import com.cyrivan.game.end.EndEyeColor;
import com.cyrivan.game.end.EndMorphMode;
import com.cyrivan.game.end.EndMorphProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class EndFormClientState {
    /**
     * Immutable snapshot of one player's form. The compact constructor runs every eyeColor through
     * EndEyeColor.sanitize, so a stored color is always whatever sanitize returns.
     */
    public record EndFormView(String morphId, String shulkerFaceId, boolean shulkerOpen, boolean modeEnabled,
            boolean bodyEnabled, boolean skinEnabled, boolean visionEnabled, boolean shulkerHeadEnabled,
            boolean endermiteHeadEnabled, boolean reactiveTeleportEnabled, boolean active, boolean follower,
            int eyeColor) {
        public EndFormView { eyeColor = EndEyeColor.sanitize(eyeColor); }
        /**
         * Shorter constructor that fills eyeColor with the same default that eyeColor(UUID) and
         * the editor screen fall back to.
         */
        public EndFormView(String morphId, String shulkerFaceId, boolean shulkerOpen, boolean modeEnabled,
                boolean bodyEnabled, boolean skinEnabled, boolean visionEnabled, boolean shulkerHeadEnabled,
                boolean endermiteHeadEnabled, boolean reactiveTeleportEnabled, boolean active,
                boolean follower) {
            this(morphId, shulkerFaceId, shulkerOpen, modeEnabled, bodyEnabled, skinEnabled, visionEnabled,
                    shulkerHeadEnabled, endermiteHeadEnabled, reactiveTeleportEnabled, active, follower,
                    0xCC55FF);
        }
    }
    private static final Map<UUID, EndFormView> FORMS = new HashMap<>();

    private EndFormClientState() {
    }

    /**
     * Clears first so that players missing from the new snapshot drop out, then copies the
     * entries, so later changes to the argument map leave this state alone.
     */
    public static void update(Map<UUID, EndFormView> forms) {
        FORMS.clear();
        FORMS.putAll(forms);
    }

    public static void reset() {
        FORMS.clear();
    }

    /**
     * Null-safe lookup. Every query below relies on it returning null for both null and unknown
     * ids.
     */
    public static EndFormView get(UUID playerId) {
        return playerId == null ? null : FORMS.get(playerId);
    }

    /**
     * Records can't be changed, so the entry is rebuilt with every other field carried over. A
     * player with no entry is left absent rather than created.
     */
    public static void setVisionEnabled(UUID playerId, boolean enabled) {
        EndFormView form = get(playerId);
        if (form != null) {
            FORMS.put(playerId, new EndFormView(form.morphId(), form.shulkerFaceId(), form.shulkerOpen(),
                    form.modeEnabled(), form.bodyEnabled(), form.skinEnabled(), enabled,
                    form.shulkerHeadEnabled(), form.endermiteHeadEnabled(), form.reactiveTeleportEnabled(),
                    form.active(), form.follower(), form.eyeColor()));
        }
    }

    public static int eyeColor(UUID playerId) {
        EndFormView form = get(playerId);
        return form == null ? 0xCC55FF : form.eyeColor();
    }

    public static boolean isModeActive(UUID playerId) {
        EndFormView form = get(playerId);
        return form != null && form.active();
    }

    /**
     * Needs the stored flag and also EndMorphProfile.isBodyEnabled for the resolved morph, so
     * bodyEnabled true can still give false here.
     */
    public static boolean isBodyActive(UUID playerId) {
        EndFormView form = get(playerId);
        return form != null && form.active()
                && EndMorphProfile.isBodyEnabled(EndMorphMode.byId(form.morphId()), form.bodyEnabled());
    }

    /**
     * True only when the form is active, body is on, the morph resolves to ENDERMAN and the
     * player-skin option is off.
     */
    public static boolean shouldUseVanillaEndermanSkin(UUID playerId) {
        EndFormView form = get(playerId);
        return form != null && form.active() && form.bodyEnabled() && EndMorphMode.byId(form.morphId()) == EndMorphMode.ENDERMAN
                && !form.skinEnabled();
    }

    public static boolean isVisionActive(UUID playerId) {
        EndFormView form = get(playerId);
        return form != null && form.active() && form.visionEnabled()
                && EndMorphMode.byId(form.morphId()) == EndMorphMode.ENDERMAN;
    }

    public static String morphId(UUID playerId) {
        EndFormView form = get(playerId);
        return form == null ? "enderman" : form.morphId();
    }

    public static String shulkerFaceId(UUID playerId) {
        EndFormView form = get(playerId);
        return form == null ? "up" : form.shulkerFaceId();
    }

    public static boolean isShulkerOpen(UUID playerId) {
        EndFormView form = get(playerId);
        return form != null && form.shulkerOpen();
    }

    /**
     * Unlike most queries this defaults to true when no form is known; isReactiveTeleportEnabled
     * does the same.
     */
    public static boolean isShulkerHeadEnabled(UUID playerId) {
        EndFormView form = get(playerId);
        return form == null || form.shulkerHeadEnabled();
    }

    public static boolean isEndermiteHeadEnabled(UUID playerId) {
        EndFormView form = get(playerId);
        return form != null && form.endermiteHeadEnabled();
    }

    public static boolean isReactiveTeleportEnabled(UUID playerId) {
        EndFormView form = get(playerId);
        return form == null || form.reactiveTeleportEnabled();
    }

    public static boolean isFollower(UUID playerId) {
        EndFormView form = get(playerId);
        return form != null && form.follower();
    }
}
