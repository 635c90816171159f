// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

/** A registry: id <-> key <-> value, with tags. MappedRegistry is the implementation. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    T byId(int id);
    T get(ResourceKey<T> key);
    T get(ResourceLocation id);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Set<ResourceKey<T>> registryKeySet();
    boolean containsKey(ResourceLocation id);
    boolean containsKey(ResourceKey<T> key);
    int size();

    Optional<Holder.Reference<T>> getHolder(int id);
    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    Optional<Holder.Reference<T>> getRandom(RandomSource random);

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
    Stream<TagKey<T>> getTagNames();
    HolderLookup.RegistryLookup<T> asLookup();

    /** Puts a value in; used by the static register helpers. */
    Holder.Reference<T> registerEntry(ResourceKey<T> key, T value);

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(getValueOrNull(id)); }
    default Optional<T> getOptional(ResourceKey<T> key) { return key == null ? Optional.empty() : getOptional(key.location()); }
    default T getOrThrow(ResourceKey<T> key) {
        T v = getValueOrNull(key.location());
        if (v == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return v;
    }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }
    default Stream<T> stream() { return holders().map(Holder.Reference::value); }
    default boolean containsValue(T value) { return getResourceKey(value).isPresent(); }
    default Optional<T> getFirstEntry() { return stream().findFirst(); }
    /** The value under this id, without the registry's default. */
    T getValueOrNull(ResourceLocation id);

    static <T> T register(Registry<? super T> registry, String name, T value) { return register(registry, ResourceLocation.parse(name), value); }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // The entry goes in through registerEntry, which every registry has here; the game casts
        // the registry to its writable kind, which fails for registries that are not writable.
        registry.registerEntry(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerEntry(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerEntry(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerEntry(key, value);
    }
}
