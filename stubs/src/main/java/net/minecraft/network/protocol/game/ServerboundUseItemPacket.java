// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client uses the item in a hand with nothing aimed at. */
public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;

    public ServerboundUseItemPacket(InteractionHand hand) { this.hand = hand; }

    public InteractionHand getHand() { return hand; }
}
