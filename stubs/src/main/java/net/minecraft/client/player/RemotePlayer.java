// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
