/*
 * Carries a five-bit curse mask, a dimension, and an optional soul with its position, plus a UUID
 * when the soul is the player type. It refuses any combination that breaks these rules. The
 * compact constructor enforces the rules for both code-built and decoded packets, so a malformed
 * buffer fails during decoding with an IllegalArgumentException.
 */
package com.cyrivan.network;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.curse.HeathenCursePolicy;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Synchronizes the heathen curse state to the client. */
public record HeathenCursePacket(int mask, ResourceLocation dimension, ResourceLocation soul, Vec3 position,
                                 UUID playerSoul) implements CustomPacketPayload {
    /**
     * A soul equal to this id is the only case that carries a UUID.
     */
    private static final ResourceLocation PLAYER = ResourceLocation.withDefaultNamespace("player");
    public static final Type<HeathenCursePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "heathen_curse"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HeathenCursePacket> STREAM_CODEC = StreamCodec.of((buf, packet) -> {
        // The boolean marks whether the soul block follows. Without a soul, neither position nor
        // UUID is written.
        buf.writeVarInt(packet.mask); buf.writeResourceLocation(packet.dimension); buf.writeBoolean(packet.soul != null);
        if (packet.soul != null) {
            buf.writeResourceLocation(packet.soul); buf.writeDouble(packet.position.x); buf.writeDouble(packet.position.y); buf.writeDouble(packet.position.z);
            // Writes the UUID only when it is present. The constructor ties that to the soul being
            // PLAYER, which matches the reader's PLAYER check.
            if (packet.playerSoul != null) buf.writeUUID(packet.playerSoul);
        }
    }, buf -> {
        int mask = buf.readVarInt(); ResourceLocation dimension = buf.readResourceLocation();
        // Without a soul the position is not on the wire, so decoding always yields Vec3.ZERO
        // here, whatever position the sender held.
        if (!buf.readBoolean()) return new HeathenCursePacket(mask, dimension, null, Vec3.ZERO);
        ResourceLocation soul = buf.readResourceLocation(); Vec3 position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        return new HeathenCursePacket(mask, dimension, soul, position, PLAYER.equals(soul) ? buf.readUUID() : null);
    });
    /**
     * Fills playerSoul with null, so passing the player soul through this constructor throws.
     */
    public HeathenCursePacket(int mask, ResourceLocation dimension, ResourceLocation soul, Vec3 position) { this(mask, dimension, soul, position, null); }
    /** Rejects unknown mask bits, non-finite or out-of-range positions and souls that do not fit the mask. */
    public HeathenCursePacket {
        // Example: mask 0x20 fails the first test because 0x20 & ~0x1f is 0x20, and a soul with
        // mask 0 fails because the UNDEATH bit is clear. Dimension and position are required even
        // when there is no soul.
        if ((mask & ~0x1f) != 0 || dimension == null || position == null || !Double.isFinite(position.x)
                || !Double.isFinite(position.y) || !Double.isFinite(position.z) || Math.abs(position.x) > 30_000_000D
                || Math.abs(position.z) > 30_000_000D || Math.abs(position.y) > 20_000_000D
                || (soul != null && (mask & HeathenCursePolicy.bit(GodType.UNDEATH)) == 0)
                || PLAYER.equals(soul) != (playerSoul != null)) throw new IllegalArgumentException("Invalid heathen curse state");
    }
    @Override public Type<HeathenCursePacket> type() { return TYPE; }
}
