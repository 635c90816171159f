// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/** The loaded resource packs; here the classpath's assets. */
public interface ResourceManager extends ResourceProvider {
    ResourceManager CLASSPATH = new ResourceManager() {
        private final ResourceProvider files = ResourceProvider.classpath();

        @Override public Optional<Resource> getResource(ResourceLocation location) { return files.getResource(location); }
    };

    default Set<String> getNamespaces() { return Set.of(); }

    default List<Resource> getResourceStack(ResourceLocation location) { return getResource(location).stream().toList(); }

    default Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return Map.of(); }
}
