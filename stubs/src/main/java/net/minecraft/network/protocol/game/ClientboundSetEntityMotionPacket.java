// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double xa;
    private final double ya;
    private final double za;

    public ClientboundSetEntityMotionPacket(Entity entity) { this(entity.getId(), entity.getDeltaMovement()); }

    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        // Kept as raw doubles here; Minecraft clamps each axis to ±3.9 first.
        this.xa = motion.x;
        this.ya = motion.y;
        this.za = motion.z;
    }

    public int getId() { return id; }
}
