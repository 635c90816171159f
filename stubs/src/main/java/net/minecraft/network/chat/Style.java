// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** Colour, decorations, click/hover events and font of a run of text; unset parts inherit. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
            ClickEvent clickEvent, HoverEvent hoverEvent, String insertion, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public ResourceLocation getFont() { return font; }
    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor color) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withColor(ChatFormatting format) { return withColor(format == null ? null : TextColor.fromLegacyFormat(format)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean value) { return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withItalic(Boolean value) { return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withStrikethrough(Boolean value) { return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withObfuscated(Boolean value) { return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, hoverEvent, insertion, font); }
    public Style withClickEvent(ClickEvent value) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value, hoverEvent, insertion, font); }
    public Style withHoverEvent(HoverEvent value) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value, insertion, font); }
    public Style withFont(ResourceLocation value) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, value); }

    public Style applyFormat(ChatFormatting format) {
        // A null format returns this style unchanged here, while Minecraft's applyFormat switches
        // on the format and so throws on null.
        if (format == null) return this;
        if (format == ChatFormatting.RESET) return EMPTY;
        if (format == ChatFormatting.BOLD) return withBold(true);
        if (format == ChatFormatting.ITALIC) return withItalic(true);
        if (format == ChatFormatting.UNDERLINE) return withUnderlined(true);
        if (format == ChatFormatting.STRIKETHROUGH) return withStrikethrough(true);
        if (format == ChatFormatting.OBFUSCATED) return withObfuscated(true);
        return withColor(format);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return style;
    }

    /** This style over a parent: what this style leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, insertion != null ? insertion : parent.insertion,
                font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", clickEvent=" + clickEvent + ", font=" + font + "}";
    }
}
