// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<T extends net.minecraft.client.resources.model.BakedModel> {
}
