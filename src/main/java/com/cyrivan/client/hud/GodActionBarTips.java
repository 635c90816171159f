/*
 * isModMessage walks a component tree recursively, checking each node's translation key. lines
 * wraps a message with the font's splitter and rebuilds each wrapped piece as literal segments
 * carrying their original styles, memoizing the last result in instance fields until clear drops
 * it.
 */
package com.cyrivan.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Wraps an action-bar message into lines of a given width.
 *
 * <p>The split is cached and reused while the font, language, width and message stay unchanged.</p>
 */
public final class GodActionBarTips {
    /**
     * The font and language are compared by reference and the message by equals.
     */
    private Font cachedFont;
    private Language cachedLanguage;
    private Component cachedMessage;
    private int cachedWidth;
    private List<Component> cachedLines = List.of();

    /**
     * Returns true if the message or any of its siblings is translated from a "cyrivan." key.
     */
    public static boolean isModMessage(Component message) {
        // Only each node's own contents and its siblings are inspected; translation arguments are
        // not searched.
        if (message.getContents() instanceof TranslatableContents contents
                && contents.getKey().startsWith("cyrivan.")) {
            return true;
        }
        for (Component sibling : message.getSiblings()) {
            if (isModMessage(sibling)) {
                return true;
            }
        }
        return false;
    }

    public List<Component> lines(Font font, Component message, int width) {
        Language language = Language.getInstance();
        // A new Language instance, as after a language change, also forces a re-split.
        if (font != cachedFont || language != cachedLanguage
                || width != cachedWidth || !message.equals(cachedMessage)) {
            cachedFont = font;
            cachedLanguage = language;
            cachedWidth = width;
            // A copy is kept, not the caller's object, for the next equals check.
            cachedMessage = message.copy();

            List<Component> lines = new ArrayList<>();
            for (FormattedText text : font.getSplitter().splitLines(message, width, Style.EMPTY)) {
                MutableComponent line = Component.empty();
                // Returning Optional.empty keeps the visit going, so every styled segment is
                // appended.
                text.visit((style, segment) -> {
                    line.append(Component.literal(segment).setStyle(style));
                    return Optional.empty();
                }, Style.EMPTY);
                lines.add(line);
            }
            cachedLines = List.copyOf(lines);
        }
        return cachedLines;
    }

    public void clear() {
        cachedFont = null;
        // With the message null, the next call's equals check fails and the lines are rebuilt
        // whatever the width.
        cachedLanguage = null;
        cachedMessage = null;
        cachedLines = List.of();
    }
}
