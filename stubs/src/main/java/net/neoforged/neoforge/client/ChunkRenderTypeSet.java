// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/** The set of chunk render types a block model draws in. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        return of(Arrays.asList(renderTypes));
    }

    /**
     * Keeps insertion order and accepts any render type in this stub, while NeoForge's set is
     * ordered by the chunk buffer layers and rejects render types that are not chunk layers.
     */
    public static ChunkRenderTypeSet of(Collection<RenderType> renderTypes) {
        return renderTypes.isEmpty() ? NONE : new ChunkRenderTypeSet(Collections.unmodifiableSet(new LinkedHashSet<>(renderTypes)));
    }

    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        List<RenderType> all = new ArrayList<>();
        for (ChunkRenderTypeSet set : sets) {
            all.addAll(set.types);
        }
        return of(all);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType renderType) {
        return types.contains(renderType);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }

    public List<RenderType> asList() {
        return List.copyOf(types);
    }
}
