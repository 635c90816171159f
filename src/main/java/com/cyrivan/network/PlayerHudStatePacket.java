/*
 * Snapshot of one player's HUD state, sent as a single payload: alignment, god id, faith values,
 * two named timer maps, two id strings, ground flags and an optional heart position. The
 * constructor copies both maps into insertion-ordered, read-only maps, so a snapshot cannot change
 * after it is built. sameState compares two snapshots field by field. encode and decode share one
 * wire layout, which must stay in the same order on both sides.
 */
package com.cyrivan.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class PlayerHudStatePacket implements CustomPacketPayload {
    public static final Type<PlayerHudStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "player_hud_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerHudStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    private final boolean aligned;
    private final boolean follower;
    private final String godId;
    private final int faith;
    private final int maxFaith;
    /**
     * Read-only copy that keeps the caller's iteration order; encode writes entries in this order.
     */
    private final Map<String, Integer> cooldowns;
    private final Map<String, Integer> activeDurations;
    private final String plantHeartCoreItemId;
    private final String plantBrambleMaskBlockId;
    private final boolean onUndeathGround;
    private final boolean onLifeGround;
    private final boolean hasUndeathsHeart;
    /**
     * Heart coordinates only matter when hasUndeathsHeart is true; decode leaves them at 0
     * otherwise, and sameState ignores them.
     */
    private final int undeathsHeartX;
    private final int undeathsHeartY;
    private final int undeathsHeartZ;

    public PlayerHudStatePacket(
            boolean aligned,
            boolean follower,
            String godId,
            int faith,
            int maxFaith,
            Map<String, Integer> cooldowns,
            Map<String, Integer> activeDurations,
            String plantHeartCoreItemId,
            String plantBrambleMaskBlockId,
            boolean onUndeathGround,
            boolean onLifeGround,
            boolean hasUndeathsHeart,
            int undeathsHeartX,
            int undeathsHeartY,
            int undeathsHeartZ) {
        this.aligned = aligned;
        this.follower = follower;
        this.godId = godId;
        this.faith = faith;
        this.maxFaith = maxFaith;
        // A null map becomes empty. Copying into a LinkedHashMap detaches the snapshot from later
        // changes to the caller's map while keeping its iteration order. The unmodifiable wrapper
        // makes put or remove on the accessor's result throw UnsupportedOperationException.
        this.cooldowns = Collections.unmodifiableMap(new LinkedHashMap<>(cooldowns == null ? Map.of() : cooldowns));
        this.activeDurations = Collections.unmodifiableMap(new LinkedHashMap<>(activeDurations == null ? Map.of() : activeDurations));
        this.plantHeartCoreItemId = plantHeartCoreItemId;
        this.plantBrambleMaskBlockId = plantBrambleMaskBlockId;
        this.onUndeathGround = onUndeathGround;
        this.onLifeGround = onLifeGround;
        this.hasUndeathsHeart = hasUndeathsHeart;
        this.undeathsHeartX = undeathsHeartX;
        this.undeathsHeartY = undeathsHeartY;
        this.undeathsHeartZ = undeathsHeartZ;
    }

    public boolean aligned() {
        return aligned;
    }

    public boolean follower() {
        return follower;
    }

    public String godId() {
        return godId;
    }

    public int faith() {
        return faith;
    }

    public int maxFaith() {
        return maxFaith;
    }

    public Map<String, Integer> cooldowns() {
        return cooldowns;
    }

    public Map<String, Integer> activeDurations() {
        return activeDurations;
    }

    public String plantHeartCoreItemId() {
        return plantHeartCoreItemId;
    }

    public String plantBrambleMaskBlockId() {
        return plantBrambleMaskBlockId;
    }

    public boolean onUndeathGround() {
        return onUndeathGround;
    }

    public boolean onLifeGround() {
        return onLifeGround;
    }

    public boolean hasUndeathsHeart() {
        return hasUndeathsHeart;
    }

    public int undeathsHeartX() {
        return undeathsHeartX;
    }

    public int undeathsHeartY() {
        return undeathsHeartY;
    }

    public int undeathsHeartZ() {
        return undeathsHeartZ;
    }

    /**
     * Returns false for null. Maps are compared with Map.equals, which ignores order, so two
     * snapshots holding the same cooldowns inserted in a different order count as the same even
     * though encode would write them differently. Heart coordinates are compared only when this
     * snapshot has a heart: if both lack one, differing coordinates still match, and if the flags
     * differ the flag check already fails.
     */
    public boolean sameState(PlayerHudStatePacket other) {
        return other != null
                && aligned == other.aligned
                && follower == other.follower
                && Objects.equals(godId, other.godId)
                && faith == other.faith
                && maxFaith == other.maxFaith
                && cooldowns.equals(other.cooldowns)
                && activeDurations.equals(other.activeDurations)
                && Objects.equals(plantHeartCoreItemId, other.plantHeartCoreItemId)
                && Objects.equals(plantBrambleMaskBlockId, other.plantBrambleMaskBlockId)
                && onUndeathGround == other.onUndeathGround
                && onLifeGround == other.onLifeGround
                && hasUndeathsHeart == other.hasUndeathsHeart
                && (!hasUndeathsHeart
                || (undeathsHeartX == other.undeathsHeartX
                && undeathsHeartY == other.undeathsHeartY
                && undeathsHeartZ == other.undeathsHeartZ));
    }

    /**
     * Layout: two flags, god id, faith and max faith. Then each map as an int count followed by
     * key and value pairs. Then the two id strings and three flags, and the three heart
     * coordinates only when the heart flag is true. decode reads the same sequence.
     */
    public static void encode(RegistryFriendlyByteBuf buf, PlayerHudStatePacket packet) {
        buf.writeBoolean(packet.aligned());
        buf.writeBoolean(packet.follower());
        buf.writeUtf(packet.godId());
        buf.writeInt(packet.faith());
        buf.writeInt(packet.maxFaith());
        // The count goes first so decode knows how many pairs to read; an empty map is just the
        // count 0.
        buf.writeInt(packet.cooldowns().size());
        for (Map.Entry<String, Integer> entry : packet.cooldowns().entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeInt(entry.getValue());
        }
        buf.writeInt(packet.activeDurations().size());
        for (Map.Entry<String, Integer> entry : packet.activeDurations().entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeInt(entry.getValue());
        }
        buf.writeUtf(packet.plantHeartCoreItemId());
        buf.writeUtf(packet.plantBrambleMaskBlockId());
        buf.writeBoolean(packet.onUndeathGround());
        buf.writeBoolean(packet.onLifeGround());
        buf.writeBoolean(packet.hasUndeathsHeart());
        // Skipping the coordinates saves twelve bytes when there is no heart; decode must check
        // the same flag before reading them.
        if (packet.hasUndeathsHeart()) {
            buf.writeInt(packet.undeathsHeartX());
            buf.writeInt(packet.undeathsHeartY());
            buf.writeInt(packet.undeathsHeartZ());
        }
    }

    public static PlayerHudStatePacket decode(RegistryFriendlyByteBuf buf) {
        boolean aligned = buf.readBoolean();
        boolean follower = buf.readBoolean();
        String godId = buf.readUtf();
        int faith = buf.readInt();
        int maxFaith = buf.readInt();
        // A count of zero or less reads no pairs. If a key repeats, put keeps the later value, so
        // the map may end up smaller than the count.
        int size = buf.readInt();
        Map<String, Integer> cooldowns = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            cooldowns.put(buf.readUtf(), buf.readInt());
        }
        int activeSize = buf.readInt();
        Map<String, Integer> activeDurations = new LinkedHashMap<>();
        for (int i = 0; i < activeSize; i++) {
            activeDurations.put(buf.readUtf(), buf.readInt());
        }
        String plantHeartCoreItemId = buf.readUtf();
        String plantBrambleMaskBlockId = buf.readUtf();
        boolean onUndeathGround = buf.readBoolean();
        boolean onLifeGround = buf.readBoolean();
        boolean hasUndeathsHeart = buf.readBoolean();
        // Defaults used when no heart position follows on the wire.
        int undeathsHeartX = 0;
        int undeathsHeartY = 0;
        int undeathsHeartZ = 0;
        if (hasUndeathsHeart) {
            undeathsHeartX = buf.readInt();
            undeathsHeartY = buf.readInt();
            undeathsHeartZ = buf.readInt();
        }
        // The constructor copies these freshly built maps again and wraps them read-only.
        return new PlayerHudStatePacket(
                aligned,
                follower,
                godId,
                faith,
                maxFaith,
                cooldowns,
                activeDurations,
                plantHeartCoreItemId,
                plantBrambleMaskBlockId,
                onUndeathGround,
                onLifeGround,
                hasUndeathsHeart,
                undeathsHeartX,
                undeathsHeartY,
                undeathsHeartZ);
    }

    @Override
    public Type<PlayerHudStatePacket> type() {
        return TYPE;
    }
}
