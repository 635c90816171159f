// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * A Netty buffer with the game's own encodings on top: var-ints, UTF-8 strings with a length,
 * UUIDs, NBT, enums by ordinal, block positions, ids and collections. Every ByteBuf call goes to
 * the wrapped buffer.
 */
public class FriendlyByteBuf extends ByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf getSource() { return source; }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new DecoderException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0L) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new DecoderException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    // ---- strings ----
    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt();
        if (length > maxBytes) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > source.readableBytes()) throw new DecoderException("Not enough bytes in buffer, expected " + length + ", but got " + source.readableBytes());
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    // ---- ids, positions, uuids ----
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { source.writeLong(pos.asLong()); return this; }

    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

    // ---- enums ----
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        int ordinal = readVarInt();
        T[] values = type.getEnumConstants();
        // This range check exists only in this stub. The game indexes getEnumConstants() directly,
        // so ordinal 5 for a three-constant enum throws ArrayIndexOutOfBoundsException there, not
        // DecoderException.
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("Invalid ordinal " + ordinal + " for " + type.getSimpleName());
        return values[ordinal];
    }

    // ---- nbt ----
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        // This writes a presence byte (0 or 1), then the tag id, an empty name and the payload.
        // The game writes the tag id alone (0 for null) and then the payload, with no presence
        // byte and no name, so the bytes from this stub do not match the game's format.
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) {
            out.writeByte(1);
            NbtIo.write(tag, out);
        } catch (IOException e) {
            throw new EncoderException("Failed to write NBT", e);
        }
        return this;
    }

    public CompoundTag readNbt() {
        int start = source.readerIndex();
        byte present = source.readByte();
        if (present == 0) return null;
        try (ByteBufInputStream in = new ByteBufInputStream(source)) {
            // This read has no size limit because NbtIo.read uses an unlimited accounter. The game
            // reads network NBT under an accounter of DEFAULT_NBT_QUOTA (2097152 bytes), which
            // nothing in this stub uses.
            return NbtIo.read(in);
        } catch (IOException e) {
            source.readerIndex(start);
            throw new DecoderException("Failed to read NBT", e);
        }
    }

    // ---- arrays ----
    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() { return readByteArray(source.readableBytes()); }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    // ---- ByteBuf, handed to the wrapped buffer ----
    @Override public boolean equals(java.lang.Object a0) { return source.equals(a0); }
    @Override public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }
    @Override public java.lang.String toString(java.nio.charset.Charset a0) { return source.toString(a0); }
    @Override public java.lang.String toString() { return source.toString(); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public int compareTo(io.netty.buffer.ByteBuf a0) { return source.compareTo(a0); }
    @Override public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    @Override public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    @Override public byte getByte(int a0) { return source.getByte(a0); }
    @Override public short getShort(int a0) { return source.getShort(a0); }
    @Override public char getChar(int a0) { return source.getChar(a0); }
    @Override public int getInt(int a0) { return source.getInt(a0); }
    @Override public long getLong(int a0) { return source.getLong(a0); }
    @Override public float getFloat(int a0) { return source.getFloat(a0); }
    @Override public double getDouble(int a0) { return source.getDouble(a0); }
    /**
     * In the game, the ByteBuf overrides that return a buffer are declared to return
     * FriendlyByteBuf, so chains like buf.writeInt(1).writeVarInt(2) compile there. Here the
     * declared type is ByteBuf, even though this object is what comes back whenever the wrapped
     * buffer returns itself.
     */
    @Override public ByteBuf clear() { ByteBuf r = source.clear(); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { ByteBuf r = source.getBytes(a0, a1, a2, a3); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { ByteBuf r = source.getBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }
    @Override public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) { ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { ByteBuf r = source.getBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    @Override public ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { ByteBuf r = source.getBytes(a0, a1, a2, a3); return r == source ? this : r; }
    @Override public ByteBuf copy() { ByteBuf r = source.copy(); return r == source ? this : r; }
    @Override public ByteBuf copy(int a0, int a1) { ByteBuf r = source.copy(a0, a1); return r == source ? this : r; }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public ByteBuf writeInt(int a0) { ByteBuf r = source.writeInt(a0); return r == source ? this : r; }
    @Override public int readInt() { return source.readInt(); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { ByteBuf r = source.setBoolean(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setByte(int a0, int a1) { ByteBuf r = source.setByte(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setChar(int a0, int a1) { ByteBuf r = source.setChar(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setShort(int a0, int a1) { ByteBuf r = source.setShort(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setInt(int a0, int a1) { ByteBuf r = source.setInt(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setLong(int a0, long a1) { ByteBuf r = source.setLong(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setFloat(int a0, float a1) { ByteBuf r = source.setFloat(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setDouble(int a0, double a1) { ByteBuf r = source.setDouble(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf unwrap() { ByteBuf r = source.unwrap(); return r == source ? this : r; }
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int a0) { ByteBuf r = source.capacity(a0); return r == source ? this : r; }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf slice() { ByteBuf r = source.slice(); return r == source ? this : r; }
    @Override public ByteBuf slice(int a0, int a1) { ByteBuf r = source.slice(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf duplicate() { ByteBuf r = source.duplicate(); return r == source ? this : r; }
    @Override public long readLong() { return source.readLong(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public ByteBuf writeLong(long a0) { ByteBuf r = source.writeLong(a0); return r == source ? this : r; }
    @Override public ByteBuf writeByte(int a0) { ByteBuf r = source.writeByte(a0); return r == source ? this : r; }
    @Override public ByteBuf writeShort(int a0) { ByteBuf r = source.writeShort(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(int a0) { ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(byte[] a0) { ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer a0) { ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { ByteBuf r = source.readBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { ByteBuf r = source.readBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf a0) { ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) { ByteBuf r = source.readBytes(a0, a1); return r == source ? this : r; }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    @Override public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { ByteBuf r = source.readBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { ByteBuf r = source.writeBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) { ByteBuf r = source.writeBytes(a0, a1); return r == source ? this : r; }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public ByteBuf writeBytes(byte[] a0) { ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { ByteBuf r = source.writeBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer a0) { ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) { ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }
    @Override public ByteBuf order(java.nio.ByteOrder a0) { ByteBuf r = source.order(a0); return r == source ? this : r; }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public boolean isWritable(int a0) { return source.isWritable(a0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public ByteBuf writeChar(int a0) { ByteBuf r = source.writeChar(a0); return r == source ? this : r; }
    @Override public char readChar() { return source.readChar(); }
    @Override public ByteBuf writeFloat(float a0) { ByteBuf r = source.writeFloat(a0); return r == source ? this : r; }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public ByteBuf writeDouble(double a0) { ByteBuf r = source.writeDouble(a0); return r == source ? this : r; }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf skipBytes(int a0) { ByteBuf r = source.skipBytes(a0); return r == source ? this : r; }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    @Override public ByteBuf writeBoolean(boolean a0) { ByteBuf r = source.writeBoolean(a0); return r == source ? this : r; }
    @Override public boolean isReadable(int a0) { return source.isReadable(a0); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public ByteBuf setIndex(int a0, int a1) { ByteBuf r = source.setIndex(a0, a1); return r == source ? this : r; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    @Override public ByteBuf asReadOnly() { ByteBuf r = source.asReadOnly(); return r == source ? this : r; }
    @Override public ByteBuf readerIndex(int a0) { ByteBuf r = source.readerIndex(a0); return r == source ? this : r; }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { ByteBuf r = source.writerIndex(a0); return r == source ? this : r; }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public ByteBuf markReaderIndex() { ByteBuf r = source.markReaderIndex(); return r == source ? this : r; }
    @Override public ByteBuf resetReaderIndex() { ByteBuf r = source.resetReaderIndex(); return r == source ? this : r; }
    @Override public ByteBuf markWriterIndex() { ByteBuf r = source.markWriterIndex(); return r == source ? this : r; }
    @Override public ByteBuf resetWriterIndex() { ByteBuf r = source.resetWriterIndex(); return r == source ? this : r; }
    @Override public ByteBuf discardReadBytes() { ByteBuf r = source.discardReadBytes(); return r == source ? this : r; }
    @Override public ByteBuf discardSomeReadBytes() { ByteBuf r = source.discardSomeReadBytes(); return r == source ? this : r; }
    @Override public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    @Override public ByteBuf ensureWritable(int a0) { ByteBuf r = source.ensureWritable(a0); return r == source ? this : r; }
    @Override public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    @Override public short getShortLE(int a0) { return source.getShortLE(a0); }
    @Override public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    @Override public int getMedium(int a0) { return source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    @Override public int getIntLE(int a0) { return source.getIntLE(a0); }
    @Override public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    @Override public long getLongLE(int a0) { return source.getLongLE(a0); }
    @Override public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }
    @Override public ByteBuf setShortLE(int a0, int a1) { ByteBuf r = source.setShortLE(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setMedium(int a0, int a1) { ByteBuf r = source.setMedium(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setMediumLE(int a0, int a1) { ByteBuf r = source.setMediumLE(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setIntLE(int a0, int a1) { ByteBuf r = source.setIntLE(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setLongLE(int a0, long a1) { ByteBuf r = source.setLongLE(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { ByteBuf r = source.setBytes(a0, a1, a2, a3); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { ByteBuf r = source.setBytes(a0, a1, a2, a3); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) { ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { ByteBuf r = source.setBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public ByteBuf setZero(int a0, int a1) { ByteBuf r = source.setZero(a0, a1); return r == source ? this : r; }
    @Override public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public ByteBuf readSlice(int a0) { ByteBuf r = source.readSlice(a0); return r == source ? this : r; }
    @Override public ByteBuf readRetainedSlice(int a0) { ByteBuf r = source.readRetainedSlice(a0); return r == source ? this : r; }
    @Override public ByteBuf writeIntLE(int a0) { ByteBuf r = source.writeIntLE(a0); return r == source ? this : r; }
    @Override public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }
    @Override public ByteBuf writeShortLE(int a0) { ByteBuf r = source.writeShortLE(a0); return r == source ? this : r; }
    @Override public ByteBuf writeMedium(int a0) { ByteBuf r = source.writeMedium(a0); return r == source ? this : r; }
    @Override public ByteBuf writeMediumLE(int a0) { ByteBuf r = source.writeMediumLE(a0); return r == source ? this : r; }
    @Override public ByteBuf writeLongLE(long a0) { ByteBuf r = source.writeLongLE(a0); return r == source ? this : r; }
    @Override public ByteBuf writeZero(int a0) { ByteBuf r = source.writeZero(a0); return r == source ? this : r; }
    @Override public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }
    @Override public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { ByteBuf r = source.retainedSlice(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf retainedSlice() { ByteBuf r = source.retainedSlice(); return r == source ? this : r; }
    @Override public ByteBuf retainedDuplicate() { ByteBuf r = source.retainedDuplicate(); return r == source ? this : r; }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public ByteBuf retain() { ByteBuf r = source.retain(); return r == source ? this : r; }
    @Override public ByteBuf retain(int a0) { ByteBuf r = source.retain(a0); return r == source ? this : r; }
    @Override public ByteBuf touch(java.lang.Object a0) { ByteBuf r = source.touch(a0); return r == source ? this : r; }
    @Override public ByteBuf touch() { ByteBuf r = source.touch(); return r == source ? this : r; }
    @Override public boolean release(int a0) { return source.release(a0); }
    @Override public boolean release() { return source.release(); }
    @Override public int refCnt() { return source.refCnt(); }
}
