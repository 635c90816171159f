// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * A translation key with arguments. It is resolved through {@link Language} each time it is
 * walked; %s and %n$s take the arguments in order or by position, %% is a percent sign.
 */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }

    public Object getArgument(int index) { return index >= 0 && index < args.length ? args[index] : null; }

    private List<FormattedText> decompose() {
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { plain.append(c); i++; continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { plain.append('%'); i += 2; continue; }
            int j = i + 1;
            int index = -1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
            }
            // Here %d takes an argument just as %s does, and any other letter stays plain text;
            // Minecraft accepts only %s and %%, and on any other format shows the whole pattern as
            // plain text.
            if (j < pattern.length() && (pattern.charAt(j) == 's' || pattern.charAt(j) == 'd')) {
                if (index < 0) index = next++;
                if (plain.length() > 0) { parts.add(FormattedText.of(plain.toString())); plain.setLength(0); }
                parts.add(argument(index));
                i = j + 1;
            } else {
                plain.append(c);
                i++;
            }
        }
        if (plain.length() > 0) parts.add(FormattedText.of(plain.toString()));
        return parts;
    }

    private FormattedText argument(int index) {
        Object arg = getArgument(index);
        if (arg instanceof Component component) return component;
        // An index past the arguments prints as the word null here; Minecraft treats it as a
        // format error.
        return FormattedText.of(arg == null ? "null" : String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
