// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Without a handle() override, Packet's empty default runs here; the game's packet hands itself to
 * the client listener's passengers handler.
 */
public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        List<Entity> riders = vehicle.getPassengers();
        this.passengers = new int[riders.size()];
        for (int i = 0; i < riders.size(); i++) passengers[i] = riders.get(i).getId();
    }

    public int getVehicle() { return vehicle; }
    public int[] getPassengers() { return passengers; }
}
