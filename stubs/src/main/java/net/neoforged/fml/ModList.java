// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The mods the launcher loaded, by id. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public int size() {
        return mods.size();
    }

    /** Called by the launcher when it loads a mod. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
