// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** A piece of chat text: its own contents and style, then its siblings in order. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() { return FormattedText.super.getString(); }

    default String getString(int maxLength) {
        String text = getString();
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() { return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle()); }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    default List<Component> toFlatList() { return toFlatList(Style.EMPTY); }

    default List<Component> toFlatList(Style base) {
        List<Component> list = new ArrayList<>();
        visit((style, text) -> {
            if (!text.isEmpty()) list.add(literal(text).withStyle(style));
            return Optional.empty();
        }, base);
        return list;
    }

    static Component nullToEmpty(String text) { return text != null ? literal(text) : CommonComponents.EMPTY; }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    /**
     * Passes the arguments on unchanged, whereas Minecraft first turns each argument that is
     * neither a Component nor an allowed primitive into a String.
     */
    static MutableComponent translatableEscape(String key, Object... args) { return translatable(key, args); }

    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS)); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }

    /** Text as JSON: a literal is {"text": ...}, a translation {"translate": key}; styles are not kept. */
    final class Serializer {
        private Serializer() {
        }

        /**
         * Unlike Minecraft's full serializer, a translation keeps only its key and drops its
         * arguments, fallback and siblings, while any other component flattens its siblings' text
         * into one string; the registries go unused.
         */
        public static String toJson(Component component, net.minecraft.core.HolderLookup.Provider registries) {
            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            if (component.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents translatable) {
                json.addProperty("translate", translatable.getKey());
            } else {
                json.addProperty("text", component.getString());
            }
            return json.toString();
        }

        /**
         * Reads only translate or text and ignores the registries and any arguments, siblings or
         * style that Minecraft would parse; an object with neither field gives an empty literal.
         */
        public static MutableComponent fromJson(String text, net.minecraft.core.HolderLookup.Provider registries) {
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
            return json.has("translate") ? Component.translatable(json.get("translate").getAsString())
                    : Component.literal(json.has("text") ? json.get("text").getAsString() : "");
        }
    }
}
