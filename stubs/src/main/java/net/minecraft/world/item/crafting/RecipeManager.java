// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** The server's recipes by id, from the data files on the class path. */
public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {}

    /** A recipe not put by hand is found on first ask at {@code data/<ns>/recipe/<path>.json} on the class path (its contents are not read). */
    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.computeIfAbsent(id, key -> RecipeManager.class.getClassLoader().getResource(
                "data/" + key.getNamespace() + "/recipe/" + key.getPath() + ".json") == null ? null : new RecipeHolder<>(key, new Recipe<Object>() {})));
    }
    public void add(RecipeHolder<?> recipe) { byName.put(recipe.id(), recipe); }
}
