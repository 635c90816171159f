// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures and wraps text with a fixed width per character (the stand-in's font has no glyph
 * metrics): every character is {@link #CHAR_WIDTH} pixels wide.
 */
public class StringSplitter {
    public static final int CHAR_WIDTH = 6;

    /** One styled character of a text. */
    public record StyledChar(int codePoint, Style style) {}

    /**
     * Every code point counts, § formatting codes included; the game's splitter gives those codes
     * no width.
     */
    public float stringWidth(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public float stringWidth(FormattedText text) { return stringWidth(text.getString()); }
    public float stringWidth(FormattedCharSequence text) { return stringWidth(FormattedCharSequence.plainText(text)); }

    public static List<StyledChar> chars(FormattedText text) {
        List<StyledChar> out = new ArrayList<>();
        text.visit((style, content) -> {
            content.codePoints().forEach(cp -> out.add(new StyledChar(cp, style)));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    public static List<StyledChar> chars(FormattedCharSequence text) {
        List<StyledChar> out = new ArrayList<>();
        text.accept((index, style, cp) -> { out.add(new StyledChar(cp, style)); return true; });
        return out;
    }

    /** Wraps at spaces (or mid-word when a word is wider than the line), and at line breaks. */
    public static List<List<StyledChar>> wrap(List<StyledChar> chars, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<List<StyledChar>> lines = new ArrayList<>();
        List<StyledChar> line = new ArrayList<>();
        int lastSpace = -1;
        for (StyledChar c : chars) {
            if (c.codePoint() == '\n') {
                lines.add(line);
                line = new ArrayList<>();
                lastSpace = -1;
                continue;
            }
            line.add(c);
            if (c.codePoint() == ' ') lastSpace = line.size() - 1;
            if (line.size() > perLine) {
                List<StyledChar> rest;
                if (lastSpace >= 0) {
                    rest = new ArrayList<>(line.subList(lastSpace + 1, line.size()));
                    line = new ArrayList<>(line.subList(0, lastSpace));
                } else {
                    rest = new ArrayList<>(line.subList(perLine, line.size()));
                    line = new ArrayList<>(line.subList(0, perLine));
                }
                lines.add(line);
                line = rest;
                lastSpace = -1;
                for (int i = 0; i < line.size(); i++) if (line.get(i).codePoint() == ' ') lastSpace = i;
            }
        }
        lines.add(line);
        return lines;
    }

    public static FormattedCharSequence sequence(List<StyledChar> chars) {
        List<StyledChar> copy = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) if (!sink.accept(i, copy.get(i).style(), copy.get(i).codePoint())) return false;
            return true;
        };
    }

    public static FormattedText text(List<StyledChar> chars) {
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style runStyle = null;
        for (StyledChar c : chars) {
            if (runStyle != null && !runStyle.equals(c.style())) {
                parts.add(FormattedText.of(run.toString(), runStyle));
                run.setLength(0);
            }
            runStyle = c.style();
            run.appendCodePoint(c.codePoint());
        }
        if (runStyle != null) parts.add(FormattedText.of(run.toString(), runStyle));
        return parts.isEmpty() ? FormattedText.EMPTY : parts.size() == 1 ? parts.get(0) : FormattedText.composite(parts);
    }

    /**
     * The style argument is ignored: characters are collected starting from Style.EMPTY, whereas
     * the game uses it as the text's base style.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (List<StyledChar> line : wrap(chars(text), maxWidth)) out.add(text(line));
        return out;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) { return splitLines(FormattedText.of(text, style), maxWidth, style); }

    /**
     * The style argument is ignored; the cut keeps maxWidth / 6 code points, rounded down, so a
     * width of 20 keeps 3.
     */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return n >= count ? text : text.substring(0, text.offsetByCodePoints(0, n));
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return n >= count ? text : text.substring(text.offsetByCodePoints(0, count - n));
    }

    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        List<StyledChar> chars = chars(text);
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        return text(chars.subList(0, Math.min(n, chars.size())));
    }
}
