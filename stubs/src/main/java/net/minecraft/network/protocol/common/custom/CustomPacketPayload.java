// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> {
    }
}
