// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

/** One piece a jigsaw pool can pick: a named template with its processors and projection. */
public class StructurePoolElement {
    private final String location;
    private final Holder<StructureProcessorList> processors;
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(String location, Holder<StructureProcessorList> processors, StructureTemplatePool.Projection projection) {
        this.location = location; this.processors = processors; this.projection = projection;
    }
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> legacy(String id, Holder<StructureProcessorList> processors) {
        return projection -> new StructurePoolElement(id, processors, projection);
    }
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> single(String id) {
        return projection -> new StructurePoolElement(id, null, projection);
    }
    public StructureTemplatePool.Projection getProjection() { return projection; }
    public Holder<StructureProcessorList> getProcessors() { return processors; }
    @Override public String toString() { return "Legacy[Left[" + location + "]]"; }
}
