/*
 * Carries a player's spirit cultivation as a custom network payload: faith and energy ids, points,
 * morality, meditation feedback and guidance, an optional flora tending session and soul-space
 * progress. The codec writes each field in a fixed order. The reader reads them back in that
 * order, which relies on Java evaluating constructor arguments left to right. Decoding ends in the
 * canonical constructor, which rejects out-of-range or inconsistent combinations. The shorter
 * constructors fill the trailing fields with defaults that pass those checks.
 */
package com.cyrivan.network;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.FloraTendingPolicy;
import com.cyrivan.game.spirit.SoulSpacePolicy;
import com.cyrivan.game.spirit.SpiritMeditationFeedback;
import com.cyrivan.game.spirit.SpiritMeditationGuidance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record SpiritCultivationStatePacket(String faith, int points, String energy, boolean meditating, boolean god, boolean open, int morality,
                                           SpiritMeditationFeedback feedback, int rate, long guidanceStarted, Vec3 guidanceForward, int focus,
                                           FloraTendingPolicy.Session tending, int soulLevel, int soulMemories)
        implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<SpiritCultivationStatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_cultivation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritCultivationStatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) ->
                    {
                        b.writeUtf(p.faith);
                        b.writeVarInt(p.points);
                        b.writeUtf(p.energy);
                        b.writeBoolean(p.meditating);
                        b.writeBoolean(p.god);
                        b.writeBoolean(p.open);
                        b.writeVarInt(p.morality);
                        // writeEnum sends the ordinal, so the order of the
                        // SpiritMeditationFeedback constants is part of the wire format.
                        b.writeEnum(p.feedback);
                        b.writeVarInt(p.rate);
                        b.writeLong(p.guidanceStarted);
                        b.writeDouble(p.guidanceForward.x);
                        b.writeDouble(p.guidanceForward.y);
                        b.writeDouble(p.guidanceForward.z);
                        b.writeVarInt(p.focus);
                        // A boolean flag comes before the optional session. On read, the session
                        // fields follow in the exact order the Session constructor takes them.
                        b.writeBoolean(p.tending != null);
                        if (p.tending != null)
                        {
                            var t = p.tending;
                            b.writeLong(t.started());
                            b.writeDouble(t.forward().x);
                            b.writeDouble(t.forward().y);
                            b.writeDouble(t.forward().z);
                            b.writeLong(t.lastTick());
                            b.writeVarInt(t.stage());
                            b.writeVarInt(t.focus());
                            b.writeVarInt(t.cycles());
                            b.writeVarInt(t.reward());
                            b.writeLong(t.bloomTick());
                            b.writeDouble(t.strength());
                        }
                        b.writeVarInt(p.soulLevel);
                        b.writeVarInt(p.soulMemories);
                    },
                    b ->
                    {
                        // Each id is read back with a 24-character cap, so a longer string fails
                        // to decode.
                        String faith = b.readUtf(24);
                        int points = b.readVarInt();
                        String energy = b.readUtf(24);
                        boolean meditating = b.readBoolean();
                        boolean god = b.readBoolean();
                        boolean open = b.readBoolean();
                        int morality = b.readVarInt();
                        SpiritMeditationFeedback feedback = b.readEnum(SpiritMeditationFeedback.class);
                        int rate = b.readVarInt();
                        long started = b.readLong();
                        Vec3 forward = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                        int focus = b.readVarInt();
                        // When the flag is false, nothing more is consumed here and the session is
                        // null.
                        var tending = b.readBoolean()
                                ? new FloraTendingPolicy.Session(b.readLong(), new Vec3(b.readDouble(), b.readDouble(),
                                b.readDouble()), b.readLong(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                                b.readVarInt(), b.readLong(), b.readDouble())
                                : null;
                        // Soul level and memories come last, after the optional session, which
                        // matches where the writer puts them.
                        return new SpiritCultivationStatePacket(faith, points, energy, meditating, god, open,
                                morality, feedback, rate, started, forward, focus, tending,
                                b.readVarInt(), b.readVarInt());
                    });

    /**
     * Faith and energy must each be empty or a known GodType id. A guidanceStarted of -1 means
     * guidance is off and then requires a zero forward vector and focus 0. A start of 0 or more
     * needs a forward vector that SpiritMeditationGuidance accepts. A tending session is allowed
     * only while meditating with both faith and energy equal to plant. Any soul progress also
     * needs faith plant. A nonzero soul level further requires a valid level, no meditation, no
     * god flag, and points exactly one below that level's threshold.
     */
    public SpiritCultivationStatePacket
    {
        // Soul memories are a bit set limited to the low 20 bits
        if (faith == null || energy == null || !faith.isEmpty() && GodType.byId(faith).isEmpty()
                || !energy.isEmpty() && GodType.byId(energy).isEmpty() || points < 0
                || points > 12000
                || morality < -100 || morality > 100
                || feedback == null
                || rate < 0 || rate > 4
                || guidanceStarted < -1L || guidanceForward == null || focus < 0
                || focus > 2
                || (guidanceStarted >= 0L
                ? !SpiritMeditationGuidance.valid(guidanceForward)
                : !guidanceForward.equals(Vec3.ZERO) || focus != 0)
                || tending != null && (!meditating || !energy.equals("plant") || !faith.equals("plant"))
                || soulMemories < 0 || (soulMemories & ~0xFFFFF) != 0
                || (soulLevel != 0 || soulMemories != 0) && !faith.equals("plant")
                || soulLevel != 0 && (!SoulSpacePolicy.validLevel(soulLevel) || meditating || god
                || points != SoulSpacePolicy.threshold(soulLevel) - 1))
            throw new IllegalArgumentException("Invalid cultivation state");
    }

    public SpiritCultivationStatePacket(String faith, int points, String energy, boolean meditating, boolean god,
                                        boolean open, int morality, SpiritMeditationFeedback feedback,
                                        int rate, long guidanceStarted, Vec3 guidanceForward, int focus,
                                        FloraTendingPolicy.Session tending)
    {
        // Defaults soul level and memories to 0, which passes the soul checks for any faith.
        this(faith, points, energy, meditating, god, open, morality, feedback, rate, guidanceStarted, guidanceForward, focus,
                tending, 0, 0);
    }

    public SpiritCultivationStatePacket(String faith, int points, String energy, boolean meditating, boolean god,
                                        boolean open, int morality, SpiritMeditationFeedback feedback,
                                        int rate, long guidanceStarted, Vec3 guidanceForward, int focus)
    {
        // Defaults to no tending session.
        this(faith, points, energy, meditating, god, open, morality, feedback, rate, guidanceStarted, guidanceForward, focus, null);
    }

    public SpiritCultivationStatePacket(String faith, int points, String energy, boolean meditating, boolean god,
                                        boolean open, int morality, SpiritMeditationFeedback feedback, int rate)
    {
        // Passes the no-guidance combination: a -1 start, a zero vector and focus 0. This is the
        // only combination the constructor accepts for a -1 start.
        this(faith, points, energy, meditating, god, open, morality, feedback, rate, -1L, Vec3.ZERO, 0);
    }

    public SpiritCultivationStatePacket(String faith, int points, String energy, boolean meditating, boolean god,
                                        boolean open, int morality)
    {
        // Chooses SETTLING feedback while meditating and IDLE otherwise, with rate 0.
        this(faith, points, energy, meditating, god, open, morality,
                meditating ? SpiritMeditationFeedback.SETTLING : SpiritMeditationFeedback.IDLE, 0);
    }

    public SpiritCultivationStatePacket(String faith, int points, String energy, boolean meditating, boolean god,
                                        boolean open)
    {
        // Defaults morality to 0, the middle of the allowed -100 to 100 range.
        this(faith, points, energy, meditating, god, open, 0);
    }

    @Override
    public CustomPacketPayload.Type<SpiritCultivationStatePacket> type()
    {
        return TYPE;
    }
}
