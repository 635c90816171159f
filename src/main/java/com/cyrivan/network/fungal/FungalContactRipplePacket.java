/*
 * Describes a fungal ripple around an origin block: a dimension name, the origin, an exact contact
 * point, a strength and a list of cells. Each cell has a position, a face mask and a distance. The
 * compact constructor copies the cell list and enforces every limit. decode reads fields in
 * encode's order, checks the cell count before allocating, and turns a constructor
 * IllegalArgumentException into a DecoderException, so bad input surfaces as a decoding error.
 */
package com.cyrivan.network.fungal;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FungalContactRipplePacket(String dimension, BlockPos origin, Vec3 contact, int strength,
        List<Cell> cells) implements CustomPacketPayload {
    public static final Type<FungalContactRipplePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_contact_ripple"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FungalContactRipplePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(buffer, packet), buffer -> decode(buffer));

    /**
     * The rules are: at most 48 cells, strength 1 to 3, and finite contact coordinates. Each
     * cell's face mask must fit in six bits (0 to 63), its distance must be 0 to 4, and its
     * position must be within Manhattan distance 4 of the origin. For example, origin (0,0,0) with
     * cell (2,1,2) gives a distance of 5 and throws.
     */
    public FungalContactRipplePacket {
        cells = List.copyOf(cells);
        if (cells.size() > 48 || strength < 1 || strength > 3 || !Double.isFinite(contact.x)
                || !Double.isFinite(contact.y) || !Double.isFinite(contact.z)) {
            throw new IllegalArgumentException("Invalid fungal ripple");
        }
        for (var cell : cells) {
            if (cell.faces() < 0 || cell.faces() > 63 || cell.distance() < 0 || cell.distance() > 4
                    || cell.pos().distManhattan(origin) > 4) {
                throw new IllegalArgumentException("Invalid ripple cell");
            }
        }
    }

    public static void encode(RegistryFriendlyByteBuf buffer, FungalContactRipplePacket packet) {
        buffer.writeUtf(packet.dimension(), 128);
        buffer.writeBlockPos(packet.origin());
        buffer.writeDouble(packet.contact().x);
        buffer.writeDouble(packet.contact().y);
        buffer.writeDouble(packet.contact().z);
        // Strength, faces and distance each go out as one byte and are read back unsigned. Every
        // valid value fits in a byte, so it round-trips unchanged.
        buffer.writeByte(packet.strength());
        buffer.writeVarInt(packet.cells().size());
        for (var cell : packet.cells()) {
            buffer.writeBlockPos(cell.pos());
            buffer.writeByte(cell.faces());
            buffer.writeByte(cell.distance());
        }
    }

    public static FungalContactRipplePacket decode(RegistryFriendlyByteBuf buffer) {
        var dimension = buffer.readUtf(128);
        var origin = buffer.readBlockPos();
        var contact = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        var strength = buffer.readUnsignedByte();
        var count = buffer.readVarInt();
        // The count is checked before it sizes the ArrayList, so a negative or huge count fails
        // without allocating anything.
        if (count < 0 || count > 48) throw new DecoderException("Too many ripple cells");
        var cells = new ArrayList<Cell>(count);
        for (int index = 0; index < count; index++) {
            cells.add(new Cell(buffer.readBlockPos(), buffer.readUnsignedByte(), buffer.readUnsignedByte()));
        }
        // Constructor validation runs on decoded data too, so a cell too far from the origin or a
        // strength of 0 becomes a DecoderException.
        try {
            return new FungalContactRipplePacket(dimension, origin, contact, strength, cells);
        } catch (IllegalArgumentException exception) {
            throw new DecoderException(exception);
        }
    }

    @Override public Type<FungalContactRipplePacket> type() { return TYPE; }
    /**
     * Only the enclosing packet's constructor range-checks the fields of this record.
     */
    public record Cell(BlockPos pos, int faces, int distance) {}
}
