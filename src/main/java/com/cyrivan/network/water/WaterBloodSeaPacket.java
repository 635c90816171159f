/*
 * Describes a Blood Sea visual for clients: its owner, dimension, centre point, a remaining count,
 * and up to MAX_ABILITY_BLOCKS positions of ability water. The explicit canonical constructor
 * validates every field. decode reads the list and then goes through that constructor, so packets
 * built locally and packets read from the buffer pass the same checks. The stored list is an
 * unmodifiable list of immutable positions.
 */
package com.cyrivan.network.water;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record WaterBloodSeaPacket(
        UUID owner,
        ResourceLocation dimension,
        Vec3 center,
        int remaining,
        List<BlockPos> abilityWater) implements CustomPacketPayload {

    /**
     * Shared limit for the constructor and decode; decode checks it before allocating, so an
     * oversized count read from the buffer is rejected before any list is created.
     */
    public static final int MAX_ABILITY_BLOCKS = 128;

    public static final Type<WaterBloodSeaPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "water_blood_sea"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WaterBloodSeaPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeUUID(p.owner());
                b.writeResourceLocation(p.dimension());
                b.writeDouble(p.center().x);
                b.writeDouble(p.center().y);
                b.writeDouble(p.center().z);
                // The constructor restricts remaining to 0 through 240, so this VarInt takes one
                // byte up to 127 and two bytes above that.
                b.writeVarInt(p.remaining());
                // The size prefix tells decode how many positions follow.
                b.writeVarInt(p.abilityWater().size());
                for (BlockPos pos : p.abilityWater()) {
                    b.writeBlockPos(pos);
                }
            },
            WaterBloodSeaPacket::decode);

    public WaterBloodSeaPacket(UUID owner, ResourceLocation dimension, Vec3 center,
            int remaining) {
        // Form with no ability water; the empty list passes the size and null checks.
        this(owner, dimension, center, remaining, List.of());
    }

    public WaterBloodSeaPacket(UUID owner, ResourceLocation dimension, Vec3 center, int remaining,
            List<BlockPos> abilityWater) {
        // Rejects NaN or infinite coordinates and any remaining outside 0 through 240 by throwing
        // instead of building a packet, so a malformed buffer also fails here during decode.
        if (owner == null || dimension == null || center == null ||
                !Double.isFinite(center.x) || !Double.isFinite(center.y) ||
                !Double.isFinite(center.z) || remaining < 0 || remaining > 240) {
            throw new IllegalArgumentException("Invalid Blood Sea visual");
        }
        List<BlockPos> safeAbilityWater = abilityWater;
        if (safeAbilityWater == null || safeAbilityWater.size() > MAX_ABILITY_BLOCKS) {
            throw new IllegalArgumentException("Too much ability water");
        }
        if (safeAbilityWater.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Invalid ability water position");
        }
        // Each position is made immutable and Stream.toList returns an unmodifiable list, so later
        // changes to the caller's list or to mutable positions do not reach the packet.
        abilityWater = safeAbilityWater.stream().map(BlockPos::immutable).toList();
        this.owner = owner;
        this.dimension = dimension;
        this.center = center;
        this.remaining = remaining;
        this.abilityWater = abilityWater;
    }

    private static WaterBloodSeaPacket decode(RegistryFriendlyByteBuf b) {
        UUID owner = b.readUUID();
        ResourceLocation dimension = b.readResourceLocation();
        Vec3 center = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
        int remaining = b.readVarInt();
        int count = b.readVarInt();
        // readVarInt can yield a negative int, so both ends of the range are checked before the
        // count is used as a capacity.
        if (count < 0 || count > MAX_ABILITY_BLOCKS) {
            throw new IllegalArgumentException("Too much ability water");
        }
        List<BlockPos> abilityWater = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            abilityWater.add(b.readBlockPos());
        }
        // Routing through the canonical constructor re-applies the field checks to received data.
        return new WaterBloodSeaPacket(owner, dimension, center, remaining, abilityWater);
    }

    @Override
    public Type<WaterBloodSeaPacket> type() {
        return TYPE;
    }
}
