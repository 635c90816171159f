// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** A key naming an entry (location) of the registry named registryName. Interned. */
public final class ResourceKey<T> {
    /**
     * Keys are held strongly under a string made of both locations, so they are never released,
     * unlike the game, which interns keys weakly.
     */
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryKey.location + " / " + location, k -> new ResourceKey<>(registryKey.location, location));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(ResourceLocation location) {
        ResourceLocation root = ResourceLocation.withDefaultNamespace("root");
        return (ResourceKey<net.minecraft.core.Registry<T>>) VALUES.computeIfAbsent(root + " / " + location, k -> new ResourceKey<>(root, location));
    }

    public ResourceLocation location() { return location; }
    public ResourceLocation registry() { return registryName; }
    public boolean isFor(ResourceKey<? extends net.minecraft.core.Registry<?>> registryKey) { return registryName.equals(registryKey.location()); }

    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends net.minecraft.core.Registry<E>> registryKey) {
        return isFor(registryKey) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
