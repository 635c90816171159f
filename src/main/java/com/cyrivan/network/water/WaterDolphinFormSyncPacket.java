/*
 * Synchronizes which players are in dolphin, leviathan and leviathan-god form, along with each
 * player's leviathan variant name and full appearance. encode and decode walk the same fixed
 * sequence: three UUID sets, the variant map, then the appearance map, each preceded by its size.
 * The sets and the variant map use int counts, while the appearance map uses a VarInt count.
 * Decoded collections are mutable HashSet and HashMap instances.
 */
package com.cyrivan.network.water;

import com.cyrivan.game.water.form.WaterLeviathanAppearance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WaterDolphinFormSyncPacket(Set<UUID> dolphinPlayers, Set<UUID> leviathanPlayers,
                                         Set<UUID> leviathanGodPlayers, Map<UUID, String> leviathanVariants,
                                         Map<UUID, WaterLeviathanAppearance> leviathanAppearances)
        implements CustomPacketPayload {
    public static final Type<WaterDolphinFormSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "water_dolphin_form_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterDolphinFormSyncPacket> STREAM_CODEC =
            StreamCodec.of(WaterDolphinFormSyncPacket::encode, WaterDolphinFormSyncPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, WaterDolphinFormSyncPacket packet) {
        // The dolphin set is written inline, but in the same layout as writePlayers (an int count,
        // then the UUIDs), which lets decode read it back with readPlayers.
        buf.writeInt(packet.dolphinPlayers().size());
        for (UUID playerId : packet.dolphinPlayers()) {
            buf.writeUUID(playerId);
        }
        writePlayers(buf, packet.leviathanPlayers());
        writePlayers(buf, packet.leviathanGodPlayers());
        buf.writeInt(packet.leviathanVariants().size());
        for (Map.Entry<UUID, String> entry : packet.leviathanVariants().entrySet()) {
            buf.writeUUID(entry.getKey());
            // Variant names are capped at 16 characters, matching readUtf(16) in decode.
            buf.writeUtf(entry.getValue(), 16);
        }
        // Only this count is a VarInt; decode must read it with readVarInt, not readInt.
        buf.writeVarInt(packet.leviathanAppearances().size());
        for (Map.Entry<UUID, WaterLeviathanAppearance> entry : packet.leviathanAppearances().entrySet()) {
            buf.writeUUID(entry.getKey());
            OpenWaterLeviathanEditorPacket.writeAppearance(buf, entry.getValue());
        }
    }

    private static WaterDolphinFormSyncPacket decode(RegistryFriendlyByteBuf buf) {
        Set<UUID> dolphinPlayers = readPlayers(buf);
        Set<UUID> leviathanPlayers = readPlayers(buf);
        Set<UUID> leviathanGodPlayers = readPlayers(buf);
        int variantCount = buf.readInt();
        // The initial capacity is clamped to the bytes left in the buffer. A count of 1,000,000
        // with 200 bytes left allocates room for 200, and the loop then fails once reads run past
        // the end. A negative count makes the HashMap constructor throw.
        Map<UUID, String> leviathanVariants = new HashMap<>(Math.min(variantCount, buf.readableBytes()));
        for (int i = 0; i < variantCount; i++) {
            // A UUID that appears twice overwrites its earlier entry, so the map can end up
            // smaller than variantCount.
            leviathanVariants.put(buf.readUUID(), buf.readUtf(16));
        }
        int appearanceCount = buf.readVarInt();
        Map<UUID, WaterLeviathanAppearance> leviathanAppearances = new HashMap<>(Math.min(appearanceCount, buf.readableBytes()));
        for (int i = 0; i < appearanceCount; i++) {
            leviathanAppearances.put(buf.readUUID(), OpenWaterLeviathanEditorPacket.readAppearance(buf));
        }
        return new WaterDolphinFormSyncPacket(dolphinPlayers, leviathanPlayers, leviathanGodPlayers,
                leviathanVariants, leviathanAppearances);
    }

    @Override
    public Type<WaterDolphinFormSyncPacket> type() {
        return TYPE;
    }

    private static void writePlayers(RegistryFriendlyByteBuf buf, Set<UUID> players) {
        buf.writeInt(players.size());
        for (UUID playerId : players) {
            buf.writeUUID(playerId);
        }
    }

    private static Set<UUID> readPlayers(RegistryFriendlyByteBuf buf) {
        int size = buf.readInt();
        // The same clamp as the maps applies here. Repeated UUIDs collapse into one entry, so the
        // set can end up smaller than size.
        Set<UUID> players = new HashSet<>(Math.min(size, buf.readableBytes()));
        for (int i = 0; i < size; i++) {
            players.add(buf.readUUID());
        }
        return players;
    }
}
