// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

/** A weighted pool of pieces: the weighted list and the expanded list that is sampled. */
public class StructureTemplatePool {
    private List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private final ObjectArrayList<StructurePoolElement> templates = new ObjectArrayList<>();

    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = new ArrayList<>(rawTemplates);
        for (Pair<StructurePoolElement, Integer> p : rawTemplates) for (int i = 0; i < p.getSecond(); i++) templates.add(p.getFirst());
    }
    public int size() { return templates.size(); }
    public List<Pair<StructurePoolElement, Integer>> rawTemplatesForStandIn() { return rawTemplates; }

    public enum Projection { TERRAIN_MATCHING, RIGID }
}
