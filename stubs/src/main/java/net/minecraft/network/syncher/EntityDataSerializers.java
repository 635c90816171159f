// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.Component;
import org.joml.Vector3f;

/** The kinds of value entity data can hold, each with how it is sent. */
public class EntityDataSerializers {
    private static <T> EntityDataSerializer<T> of(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) { return EntityDataSerializer.forValueType(codec); }

    private static <T> EntityDataSerializer<Optional<T>> optional(EntityDataSerializer<T> inner) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = inner.codec();
        return of(StreamCodec.<RegistryFriendlyByteBuf, Optional<T>>of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty()));
    }

    public static final EntityDataSerializer<Byte> BYTE = of(StreamCodec.<RegistryFriendlyByteBuf, Byte>of((buf, v) -> buf.writeByte(v), buf -> buf.readByte()));
    public static final EntityDataSerializer<Integer> INT = of(StreamCodec.<RegistryFriendlyByteBuf, Integer>of((buf, v) -> buf.writeVarInt(v), buf -> buf.readVarInt()));
    public static final EntityDataSerializer<Long> LONG = of(StreamCodec.<RegistryFriendlyByteBuf, Long>of((buf, v) -> buf.writeVarLong(v), buf -> buf.readVarLong()));
    public static final EntityDataSerializer<Float> FLOAT = of(StreamCodec.<RegistryFriendlyByteBuf, Float>of((buf, v) -> buf.writeFloat(v), buf -> buf.readFloat()));
    public static final EntityDataSerializer<String> STRING = of(StreamCodec.<RegistryFriendlyByteBuf, String>of((buf, v) -> buf.writeUtf(v), buf -> buf.readUtf()));
    public static final EntityDataSerializer<Boolean> BOOLEAN = of(StreamCodec.<RegistryFriendlyByteBuf, Boolean>of((buf, v) -> buf.writeBoolean(v), buf -> buf.readBoolean()));
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = of(StreamCodec.<RegistryFriendlyByteBuf, BlockPos>of((buf, v) -> buf.writeBlockPos(v), buf -> buf.readBlockPos()));
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = optional(BLOCK_POS);
    public static final EntityDataSerializer<Direction> DIRECTION = of(StreamCodec.<RegistryFriendlyByteBuf, Direction>of((buf, v) -> buf.writeEnum(v), buf -> buf.readEnum(Direction.class)));
    public static final EntityDataSerializer<UUID> UUID_SERIALIZER = of(StreamCodec.<RegistryFriendlyByteBuf, UUID>of((buf, v) -> buf.writeUUID(v), buf -> buf.readUUID()));
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = optional(UUID_SERIALIZER);
    public static final EntityDataSerializer<Vector3f> VECTOR3 = of(StreamCodec.<RegistryFriendlyByteBuf, Vector3f>of((buf, v) -> {
        buf.writeFloat(v.x());
        buf.writeFloat(v.y());
        buf.writeFloat(v.z());
    }, buf -> new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat())));
    /** Components are kept as they are in the stand-in (data is never sent over a real wire). */
    public static final EntityDataSerializer<Component> COMPONENT = of(StreamCodec.<RegistryFriendlyByteBuf, Component>of(
            (buf, v) -> buf.writeUtf(v.getString()), buf -> Component.literal(buf.readUtf())));
    /**
     * Like COMPONENT, this writes only the component's plain text and decodes it to a literal, so
     * style, translation keys and other content are lost on a round trip, unlike the game, which
     * sends the whole component.
     */
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = optional(COMPONENT);

    private EntityDataSerializers() { }
}
