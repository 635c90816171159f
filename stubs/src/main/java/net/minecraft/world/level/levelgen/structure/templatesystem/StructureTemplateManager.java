// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Structure templates by id (none are read from disk here; the host puts them in). */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> structures = new HashMap<>();
    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.ofNullable(structures.get(id)); }
    public StructureTemplate getOrCreate(ResourceLocation id) { return structures.computeIfAbsent(id, k -> new StructureTemplate()); }
    public void remove(ResourceLocation id) { structures.remove(id); }
}
