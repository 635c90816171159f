// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A handle to a value: either a registry entry (Reference) or a bare value (Direct). */
public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();

    default boolean isBound() { return true; }
    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k.equals(key)).orElse(false); }
    default boolean is(Predicate<ResourceKey<T>> predicate) { return unwrapKey().map(predicate::test).orElse(false); }
    default boolean is(Holder<T> other) { return other != null && (other == this || unwrapKey().isPresent() && unwrapKey().equals(other.unwrapKey()) || value() == other.value()); }
    /** Membership is answered by the tag sets of the registry the tag belongs to. */
    default boolean is(TagKey<T> tag) { return tag != null && MappedRegistry.isInTag(tag, value()); }
    /**
     * Tags are looked up in the registry's tag sets; in the game a reference answers from tags
     * bound to the holder itself, and a direct holder has none.
     */
    default Stream<TagKey<T>> tags() {
        Optional<ResourceKey<T>> key = unwrapKey();
        if (key.isEmpty()) return Stream.empty();
        return MappedRegistry.tagsOf(key.get().registry(), value());
    }
    default Either<ResourceKey<T>, T> unwrap() { return unwrapKey().<Either<ResourceKey<T>, T>>map(Either::left).orElseGet(() -> Either.right(value())); }
    default Kind kind() { return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT; }
    default ResourceKey<T> getKey() { return unwrapKey().orElse(null); }
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }
    default boolean canSerializeIn(HolderOwner<T> owner) { return true; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    /** A registry entry: its key, and the value once bound. */
    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private ResourceKey<T> key;
        private T value;

        protected Reference(HolderOwner<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) { return new Reference<>(owner, key, null); }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }
        @Override public boolean isBound() { return key != null && value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        /**
         * Membership comes from the registry's tag sets, not from tags bound to this holder as in
         * the game, so a holder from a standalone reference still answers by its value.
         */
        @Override public boolean is(TagKey<T> tag) { return value != null && MappedRegistry.isInTag(tag, value); }
        @Override public boolean canSerializeIn(HolderOwner<T> other) { return owner == null || owner.canSerializeIn(other); }
        public HolderOwner<T> owner() { return owner; }
        public void bindValue(T value) { this.value = value; }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            return o instanceof Holder<?> h && key != null && h.unwrapKey().map(key::equals).orElse(false);
        }
        @Override public int hashCode() { return key == null ? System.identityHashCode(this) : key.hashCode(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
