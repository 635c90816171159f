// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

public class StructureProcessorList {
    private final List<StructureProcessor> list;
    public StructureProcessorList(List<StructureProcessor> list) { this.list = list; }
    public List<StructureProcessor> list() { return list; }
}
