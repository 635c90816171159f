/*
 * Carries a meditation report to the server: a position, a meditating flag, a preferred faith id
 * and an optional gaze direction. The handler passes the position, preferred id and flag to
 * SpiritCultivation.trackSoul for the sending player. Decoding runs the compact constructor, so
 * bounds and ids are checked before the handler sees the packet.
 */
package com.cyrivan.network;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.spirit.SpiritMeditationGuidance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpiritMeditationPacket(Vec3 position, boolean meditating, String preferred, Vec3 gaze)
        implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<SpiritMeditationPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_meditate"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritMeditationPacket> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) ->
                    {
                        b.writeDouble(p.position.x);
                        b.writeDouble(p.position.y);
                        b.writeDouble(p.position.z);
                        b.writeBoolean(p.meditating);
                        // The preferred id is read back with a 24-character cap, so a longer id
                        // fails to decode.
                        b.writeUtf(p.preferred);
                        b.writeDouble(p.gaze.x);
                        b.writeDouble(p.gaze.y);
                        b.writeDouble(p.gaze.z);
                    },
                    b -> new SpiritMeditationPacket(
                            new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                            b.readBoolean(), b.readUtf(24),
                            new Vec3(b.readDouble(), b.readDouble(), b.readDouble())));

    /**
     * Position must be finite and within 30,000,000 horizontally and 20,000,000 vertically.
     * Preferred may be empty or a known GodType id. A zero gaze stands for no gaze and is allowed;
     * any other vector must satisfy SpiritMeditationGuidance.valid.
     */
    public SpiritMeditationPacket
    {
        if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)
                || Math.abs(position.x) > 30_000_000D || Math.abs(position.z) > 30_000_000D || Math.abs(position.y) > 20_000_000D
                || preferred == null || !preferred.isEmpty() && GodType.byId(preferred).isEmpty()
                || gaze == null || !gaze.equals(Vec3.ZERO) && !SpiritMeditationGuidance.valid(gaze))
            throw new IllegalArgumentException("Invalid meditation");
    }

    /**
     * Sends no gaze by using the zero vector, which the constructor accepts.
     */
    public SpiritMeditationPacket(Vec3 position, boolean meditating, String preferred)
    {
        this(position, meditating, preferred, Vec3.ZERO);
    }

    public static void handle(SpiritMeditationPacket packet, IPayloadContext context)
    {
        // Packets whose context player is not a server player are ignored.
        if (context.player() instanceof ServerPlayer player)
            SpiritCultivation.trackSoul(player, packet.position(), packet.preferred(), packet.meditating());
    }

    @Override
    public CustomPacketPayload.Type<SpiritMeditationPacket> type()
    {
        return TYPE;
    }
}
