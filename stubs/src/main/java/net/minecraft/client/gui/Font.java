// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** The game font: 6 pixels per character, 9 pixels per line; wrapping and cutting are real. */
public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) { return (int) Math.ceil(splitter.stringWidth(text)); }
    public int width(FormattedText text) { return (int) Math.ceil(splitter.stringWidth(text)); }
    public int width(FormattedCharSequence text) { return (int) Math.ceil(splitter.stringWidth(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) { return plainSubstrByWidth(text, maxWidth, false); }
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth, Style.EMPTY) : splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }
    public FormattedText substrByWidth(FormattedText text, int maxWidth) { return splitter.headByWidth(text, maxWidth, Style.EMPTY); }
    public FormattedText ellipsize(FormattedText text, int maxWidth) {
        if (width(text) <= maxWidth) return text;
        return FormattedText.composite(substrByWidth(text, maxWidth - width("...")), FormattedText.of("..."));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (List<StringSplitter.StyledChar> line : StringSplitter.wrap(StringSplitter.chars(text), maxWidth)) out.add(StringSplitter.sequence(line));
        return out;
    }

    public StringSplitter getSplitter() { return splitter; }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
