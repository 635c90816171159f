/*
 * An immutable copy of a form's kind, width, height and eye height; NONE, with all zeros, stands
 * for no active form.
 */
package com.cyrivan.game.player.form;

public record PlayerFormSnapshot(PlayerFormKind kind,
                                 float width,
                                 float height,
                                 float eyeHeight) {
    public static final PlayerFormSnapshot NONE = new PlayerFormSnapshot(PlayerFormKind.NONE, 0.0F, 0.0F, 0.0F);
}
