// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
}
