// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> all;
    public LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> all) { this.required = Set.copyOf(required); this.all = Set.copyOf(all); }
    public Set<LootContextParam<?>> getRequired() { return required; }
}
