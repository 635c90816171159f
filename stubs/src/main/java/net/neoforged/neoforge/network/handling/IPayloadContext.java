// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * What a payload handler knows about the packet it runs for. The launcher's loopback connection
 * makes one per delivered payload: on the server player() is the sending ServerPlayer, on the
 * client it is the local player.
 */
public interface IPayloadContext {
    /** The player on this side of the connection that the payload concerns. */
    Player player();

    /** Runs the task on the game thread of this side (the stand-in runs it at once or next tick). */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** Sends a payload back along the connection this one came from. */
    void reply(CustomPacketPayload payload);

    /** Closes the connection with a reason. */
    void disconnect(Component reason);

    /** The direction the payload travelled. */
    PacketFlow flow();
}
