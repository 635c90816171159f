// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) { return setStyle(modifier.apply(style)); }

    public MutableComponent withStyle(Style style) { return setStyle(style.applyTo(this.style)); }

    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    public MutableComponent withColor(int color) { return setStyle(style.withColor(color)); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent other && contents.equals(other.contents)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override public int hashCode() { return Objects.hash(style, contents, siblings); }

    /**
     * With both a style and siblings, this stub prints two bracket groups,
     * "[style=...][siblings=...]". Minecraft instead prints both inside one bracket group,
     * separated by a comma and a space.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(contents.toString());
        if (!style.isEmpty()) builder.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) builder.append("[siblings=").append(siblings).append(']');
        return builder.toString();
    }
}
