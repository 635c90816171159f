/*
 * Describes one fire detonation visual: its kind, target UUID and entity id, dimension and
 * position, a stack count, a soul flag and a tick count. The compact constructor rejects any
 * out-of-range value with IllegalArgumentException. Decoding builds the record through it, so a
 * malformed buffer fails while decoding.
 */
package com.cyrivan.network.fire;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FireDetonationPacket(Kind kind,
                                   UUID target, int entityId, ResourceLocation dimension, Vec3 position,
                                   int stacks, boolean soul, int ticks) implements CustomPacketPayload {
    public static final Type<FireDetonationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fire_detonation"));

    /**
     * Order is enum, UUID, varint, resource location, three doubles, three varints with the
     * boolean between the last two. The Vec3 reads are argument expressions, so they run left to
     * right as x, y, z.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FireDetonationPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeEnum(p.kind);
                b.writeUUID(p.target);
                b.writeVarInt(p.entityId);
                b.writeResourceLocation(p.dimension);
                b.writeDouble(p.position.x);
                b.writeDouble(p.position.y);
                b.writeDouble(p.position.z);
                b.writeVarInt(p.stacks);
                b.writeBoolean(p.soul);
                b.writeVarInt(p.ticks);
            }, b -> new FireDetonationPacket(
                    b.readEnum(Kind.class), b.readUUID(), b.readVarInt(),
                    b.readResourceLocation(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readVarInt(), b.readBoolean(), b.readVarInt()));

    public FireDetonationPacket {
        // There must be no nulls, and entityId must be at least 0. The position's squared length
        // must be finite and at most 3.0E15. stacks must be 1 to 3 and ticks 0 to 200. CLEAR
        // requires ticks == 0, and every other kind needs ticks >= 1. For example, BURST with
        // ticks 0 throws, as does CLEAR with ticks 5.
        if (kind == null || target == null || dimension == null || position == null || entityId < 0
                || !Double.isFinite(position.lengthSqr()) || position.lengthSqr() > 3.0E15D
                || stacks < 1 || stacks > 3 || ticks < 0 || ticks > 200
                || (kind != Kind.CLEAR && ticks == 0) || (kind == Kind.CLEAR && ticks != 0)) {
            throw new IllegalArgumentException("Invalid fire detonation visual");
        }
    }

    public enum Kind { BRAND, CLEAR, DRAW_IN, BURST }

    @Override
    public Type<FireDetonationPacket> type() { return TYPE; }
}
