// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends net.minecraft.network.FriendlyByteBuf {
}
