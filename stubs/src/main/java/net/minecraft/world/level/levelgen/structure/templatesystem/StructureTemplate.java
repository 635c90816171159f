// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** A saved box of blocks that can be placed into a level. */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;
    private String author = "?";

    public Vec3i getSize() { return size; }
    public Vec3i getSize(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? new Vec3i(size.getZ(), size.getY(), size.getX()) : size;
    }
    public void setAuthor(String author) { this.author = author; }
    public List<StructureBlockInfo> blocks() { return blocks; }
    /** Adds one block (relative position); grows the size to hold it. */
    public void addBlock(BlockPos relative, BlockState state, CompoundTag nbt) {
        blocks.add(new StructureBlockInfo(relative, state, nbt));
        size = new Vec3i(Math.max(size.getX(), relative.getX() + 1), Math.max(size.getY(), relative.getY() + 1), Math.max(size.getZ(), relative.getZ() + 1));
    }

    /**
     * Mirroring is never applied here, unlike Minecraft, whose transform mirrors before it
     * rotates.
     */
    public static BlockPos transform(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.getX(), z = pos.getZ();
        BlockPos pivot = settings.getRotationPivot();
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (settings.getRotation()) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, pos.getY(), px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, pos.getY(), pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, pos.getY(), pz + pz - z);
            default -> pos;
        };
    }

    /** Places the blocks (after the settings' processors) at the offset; true when anything was placed. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        boolean placed = false;
        // Template entities are never placed in this stub; Minecraft's placeInWorld also adds them
        // unless the settings ignore entities.
        for (StructureBlockInfo original : blocks) {
            BlockPos world = transform(settings, original.pos()).offset(offset);
            StructureBlockInfo current = new StructureBlockInfo(world, original.state(), original.nbt());
            for (StructureProcessor p : settings.getProcessors()) {
                current = p.processBlock(level, offset, pivot, original, current, settings);
                if (current == null) break;
            }
            if (current == null) continue;
            // This stub applies only the rotation to the state; Minecraft also applies the mirror
            // first.
            BlockState state = current.state().rotate(settings.getRotation());
            if (level.setBlock(current.pos(), state, flags)) placed = true;
            if (current.nbt() != null && level.getBlockEntity(current.pos()) != null) {
                level.getBlockEntity(current.pos()).loadWithComponents(current.nbt(), level.registryAccess());
            }
        }
        return placed;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
        @Override public String toString() { return String.format(java.util.Locale.ROOT, "<StructureBlockInfo | %s | %s | %s>", pos, state, nbt); }
    }
}
