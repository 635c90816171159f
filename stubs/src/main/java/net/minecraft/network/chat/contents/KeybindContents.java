// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** The name of the key bound to a key mapping; the client sets how a mapping name is shown. */
public class KeybindContents implements ComponentContents {
    /** Turns a key mapping name into the key's display name; the client replaces it. */
    public static Function<String, String> nameResolver = name -> name;

    private final String name;

    public KeybindContents(String name) { this.name = name; }

    public String getName() { return name; }

    private String resolved() { return nameResolver.apply(name); }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return consumer.accept(resolved()); }
    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, resolved()); }

    @Override public boolean equals(Object o) { return o instanceof KeybindContents other && other.name.equals(name); }
    @Override public int hashCode() { return name.hashCode(); }
    @Override public String toString() { return "keybind{" + name + "}"; }
}
