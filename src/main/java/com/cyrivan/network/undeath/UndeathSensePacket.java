/*
 * Snapshot for an awareness view: a dimension, a remaining counter, the id of the viewed entity,
 * and up to 16 servant entries. Each entry carries a position, health values and optional target
 * and attacker threats. The compact constructors normalize names and health through
 * UndeathSensePolicy, and they run for both locally built and decoded packets. Encode and decode
 * share the field order, and threats use a presence flag so either one may be null.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.undeath.UndeathSensePolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record UndeathSensePacket(ResourceLocation dimension, int remaining, int viewedEntity,
                                 List<Entry> entries) implements CustomPacketPayload {
    public static final Type<UndeathSensePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_sense"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathSensePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf));

    /**
     * Remaining is clamped to 0..600 here. Entries are copied with List.copyOf, which makes the
     * list unmodifiable and rejects a null list or null elements. More than 16 entries throws.
     */
    public UndeathSensePacket {
        remaining = Math.clamp(remaining, 0, 600);
        entries = List.copyOf(entries);
        if (entries.size() > 16) {
            throw new IllegalArgumentException("Too many linked servants");
        }
    }

    public record Threat(UUID id, String name, float health, float maximum) {
        /**
         * The maximum is normalized before health, so health is checked against the normalized
         * maximum rather than the raw one.
         */
        public Threat {
            name = UndeathSensePolicy.name(name); maximum = UndeathSensePolicy.maximum(maximum);
            health = UndeathSensePolicy.health(health, maximum);
        }
    }

    public record Entry(UUID id, int entityId, String name, ResourceLocation dimension, Vec3 position,
                        float health, float maximum, boolean attacked,
                        Threat target, Threat attacker) {
        public Entry {
            name = UndeathSensePolicy.name(name); maximum = UndeathSensePolicy.maximum(maximum);
            health = UndeathSensePolicy.health(health, maximum);
            // NaN or infinite coordinates are refused at construction, and this also covers
            // decoded packets. For example, a position with x = NaN throws
            // IllegalArgumentException.
            if (!Double.isFinite(position.x) || !Double.isFinite(position.y)
                    || !Double.isFinite(position.z)) {
                throw new IllegalArgumentException("Invalid servant position");
            }
        }
        /**
         * Urgency is computed on demand from health, maximum and attacked, and it is never sent
         * over the wire.
         */
        public boolean urgent() { return UndeathSensePolicy.urgent(health, maximum, attacked); }
    }

    public static void encode(RegistryFriendlyByteBuf buf, UndeathSensePacket packet) {
        buf.writeResourceLocation(packet.dimension());
        buf.writeVarInt(packet.remaining());
        // viewedEntity is written as a fixed four-byte int, while remaining and the count are
        // var-ints. Decode reads each one the same way.
        buf.writeInt(packet.viewedEntity());
        buf.writeVarInt(packet.entries().size());
        for (Entry entry : packet.entries()) {
            buf.writeUUID(entry.id()); buf.writeInt(entry.entityId());
            buf.writeUtf(entry.name(), 160); buf.writeResourceLocation(entry.dimension());
            buf.writeDouble(entry.position().x); buf.writeDouble(entry.position().y);
            buf.writeDouble(entry.position().z);
            buf.writeFloat(entry.health()); buf.writeFloat(entry.maximum());
            buf.writeBoolean(entry.attacked());
            writeThreat(buf, entry.target()); writeThreat(buf, entry.attacker());
        }
    }

    public static UndeathSensePacket decode(RegistryFriendlyByteBuf buf) {
        ResourceLocation dimension = buf.readResourceLocation();
        int remaining = buf.readVarInt(); int viewed = buf.readInt(); int count = buf.readVarInt();
        // The raw values are checked before any list is allocated. A count of 17 or a remaining of
        // 601 fails here rather than being clamped by the constructor.
        if (remaining < 0 || remaining > 600 || count < 0
                || count > 16) {
            throw new IllegalArgumentException("Invalid army awareness snapshot");
        }
        ArrayList<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.readUUID(), buf.readInt(), buf.readUtf(160),
                    buf.readResourceLocation(), new Vec3(buf.readDouble(),
                    buf.readDouble(), buf.readDouble()), buf.readFloat(), buf.readFloat(),
                    buf.readBoolean(), readThreat(buf), readThreat(buf)));
        }
        return new UndeathSensePacket(dimension, remaining, viewed, entries);
    }

    /**
     * Writes a presence boolean, then the id, a name of up to 160 characters, health and maximum
     * only when the threat is non-null. readThreat mirrors this layout exactly.
     */
    private static void writeThreat(RegistryFriendlyByteBuf buf, Threat threat) {
        buf.writeBoolean(threat != null);
        if (threat != null) {
            buf.writeUUID(threat.id()); buf.writeUtf(threat.name(), 160);
            buf.writeFloat(threat.health()); buf.writeFloat(threat.maximum());
        }
    }

    private static Threat readThreat(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean()
                ? new Threat(buf.readUUID(), buf.readUtf(160), buf.readFloat(), buf.readFloat())
                : null;
    }

    public Type<UndeathSensePacket> type() {
        return TYPE;
    }
}
