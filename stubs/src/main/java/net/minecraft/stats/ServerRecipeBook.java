// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.stats;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/** The recipes a player has unlocked (by id). */
public class ServerRecipeBook {
    private final Set<ResourceLocation> known = new HashSet<>();

    public ServerRecipeBook() {}
    public boolean contains(ResourceLocation id) { return known.contains(id); }
    public void add(ResourceLocation id) { known.add(id); }
    public void remove(ResourceLocation id) { known.remove(id); }
    public Set<ResourceLocation> known() { return known; }
    public void copyOverData(ServerRecipeBook other) { known.clear(); known.addAll(other.known); }
}
