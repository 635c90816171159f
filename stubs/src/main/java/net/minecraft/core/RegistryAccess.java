// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** Access to all registries (built-in and data-driven). */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The access every level/server of the stand-in hands out: all registries made so far; data-driven ones are made empty on first use. */
    Frozen BUILTIN = new Frozen() {
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.of(MappedRegistry.<E>getOrCreate(key));
        }
        @Override public Stream<RegistryEntry<?>> registries() { return MappedRegistry.all().stream().map(RegistryAccess::entryOf); }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }
    @Override default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }
    default Frozen freeze() { return BUILTIN; }

    private static <T> RegistryEntry<T> entryOf(MappedRegistry<T> r) { return new RegistryEntry<>(r.key(), r); }

    interface Frozen extends RegistryAccess {}

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {}
}
