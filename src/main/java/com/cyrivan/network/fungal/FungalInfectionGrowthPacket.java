/*
 * Reports an entity's fungal infection state, tagged with the entity UUID and dimension: age,
 * controlled and surrendered flags, resistance and cooldown. The four-argument constructor sets
 * surrendered to false and resistance and cooldown to zero. The codec's reader calls the canonical
 * constructor, so values from the buffer are normalised the same way as local ones.
 */
package com.cyrivan.network.fungal;

import com.cyrivan.game.fungal.FungalInfectionGrowthPolicy;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FungalInfectionGrowthPacket(UUID entity, ResourceLocation dimension, int age, boolean controlled,
        boolean surrendered, int resistance, int cooldown)
        implements CustomPacketPayload {
    public static final Type<FungalInfectionGrowthPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_infection_growth"));

    public FungalInfectionGrowthPacket(UUID entity, ResourceLocation dimension, int age, boolean controlled) {
        this(entity, dimension, age, controlled, false, 0, 0);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, FungalInfectionGrowthPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeUUID(packet.entity());
                buffer.writeResourceLocation(packet.dimension());
                // Age, resistance and cooldown are sent as VarInts, which stay small for the
                // clamped non-negative ranges.
                buffer.writeVarInt(packet.age());
                buffer.writeBoolean(packet.controlled());
                buffer.writeBoolean(packet.surrendered());
                buffer.writeVarInt(packet.resistance());
                buffer.writeVarInt(packet.cooldown());
            },
            buffer -> new FungalInfectionGrowthPacket(
                    buffer.readUUID(), buffer.readResourceLocation(), buffer.readVarInt(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt()));

    /**
     * Order matters here. Age is clamped to 0 to 6000 first, so the controlled test and the
     * maturity test see the clamped value. Surrendered survives only if
     * FungalInfectionGrowthPolicy.mature accepts that age. Controlled needs an age above 3000, no
     * surrender, and zero resistance after resistance is clamped to 0 to 100. For example, age
     * 7000, controlled true and resistance -5 become age 6000 and resistance 0, and controlled
     * stays true only if not surrendered.
     */
    public FungalInfectionGrowthPacket {
        age = Math.max(0, Math.min(6000, age));
        controlled = controlled && age > 3000;
        surrendered = surrendered & FungalInfectionGrowthPolicy.mature(age);
        resistance = Math.max(0, Math.min(100, resistance));
        cooldown = Math.max(0, Math.min(600, cooldown));
        controlled = controlled && !surrendered && resistance == 0;
    }

    @Override
    public Type<FungalInfectionGrowthPacket> type() {
        return TYPE;
    }
}
