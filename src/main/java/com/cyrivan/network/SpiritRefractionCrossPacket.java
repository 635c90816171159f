/*
 * Carries a client's report that it crossed a spirit refraction boundary: a sequence number, a
 * tick, the two endpoints of the crossing and whether it is entering. The server hands each
 * decoded report to SpiritRefractionDomain.cross. Decoding goes through the canonical constructor,
 * so malformed input fails with IllegalArgumentException before any handler runs.
 */
package com.cyrivan.network;

import com.cyrivan.game.spirit.SpiritRefractionDomain;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpiritRefractionCrossPacket(
        long sequence,
        long tick,
        Vec3 from,
        Vec3 to,
        boolean entering) implements CustomPacketPayload {

    public static final Type<SpiritRefractionCrossPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_refraction_cross"));
    /**
     * Fields go on the wire in this order: sequence as a variable-length long, tick as a fixed
     * eight-byte long, the three doubles of from, the three doubles of to, then the entering flag.
     * The reader must consume them in exactly this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritRefractionCrossPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> {
                        buffer.writeVarLong(packet.sequence);
                        buffer.writeLong(packet.tick);
                        write(buffer, packet.from);
                        write(buffer, packet.to);
                        buffer.writeBoolean(packet.entering);
                    },
                    buffer -> new SpiritRefractionCrossPacket(
                            buffer.readVarLong(), buffer.readLong(), read(buffer),
                            read(buffer), buffer.readBoolean()));

    public SpiritRefractionCrossPacket {
        // Sequence must be at least 1, and the two points may be at most 0.5 blocks apart, because
        // 0.25 is 0.5 squared. For example, (0,64,0) to (0.4,64,0.3) gives 0.16 + 0.09 = 0.25 and
        // passes.
        if (sequence <= 0L || !valid(from) || !valid(to)
                || from.distanceToSqr(to) > 0.25D) {
            throw new IllegalArgumentException("Invalid refraction crossing");
        }
    }

    @Override
    public Type<SpiritRefractionCrossPacket> type() {
        return TYPE;
    }

    private static boolean valid(Vec3 point) {
        // Rejects null, NaN or infinite coordinates, x or z beyond ±30,000,000, and y beyond
        // ±20,000,000.
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y)
                && Double.isFinite(point.z) && Math.abs(point.x) <= 30_000_000.0D
                && Math.abs(point.z) <= 30_000_000.0D
                && Math.abs(point.y) <= 20_000_000.0D;
    }

    private static void write(RegistryFriendlyByteBuf buffer, Vec3 point) {
        buffer.writeDouble(point.x);
        buffer.writeDouble(point.y);
        buffer.writeDouble(point.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(SpiritRefractionCrossPacket packet,
            IPayloadContext context) {
        // Acts only when the sender is a server-side player; any other packet is dropped without
        // effect.
        if (context.player() instanceof ServerPlayer player) {
            SpiritRefractionDomain.cross(player, packet);
        }
    }
}
