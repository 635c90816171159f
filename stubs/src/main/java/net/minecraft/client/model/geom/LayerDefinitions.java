// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model.geom;

public class LayerDefinitions {
}
