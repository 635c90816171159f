/*
 * Stores a rooted plant's body as parts with block offsets relative to an origin, and reads it
 * back. `save` and `load` convert parts to and from an NBT list, skipping air. `load` and
 * `replaceState` pass their result through `connectStems`, so stems show their connected shape.
 * The overload that takes a world also runs each block's `updateShape` against a virtual view of
 * the body, built by `RootedPlantGrowthView`.
 */
package com.cyrivan.game.plant.root;

import com.cyrivan.CyriVan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Saves and loads the parts of a rooted plant body as relative block states.
 */
public final class RootedPlantBodyCodec {
    /**
     * Block classes whose shape hook has already thrown, so each class is logged only once. The
     * concurrent set makes the first-add check atomic.
     */
    private static final Set<Class<?>> UNSUPPORTED_CONNECTION_HOOKS = ConcurrentHashMap.newKeySet();

    public record Part(int x, int y, int z, BlockState state) {
    }

    private RootedPlantBodyCodec() {
    }

    /**
     * A block with `DoublePlantBlock.HALF`, such as a tall flower, becomes a lower part at (0,0,0)
     * and an upper part at (0,1,0). Any other non-air state becomes one part. Null or air gives an
     * empty list.
     */
    public static List<Part> initialBody(BlockState state) {
        if (state == null || state.isAir()) {
            return List.of();
        }
        if (state.hasProperty(DoublePlantBlock.HALF)) {
            BlockState lower = state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER);
            BlockState upper = state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);
            return List.of(new Part(0, 0, 0, lower), new Part(0, 1, 0, upper));
        }
        return List.of(new Part(0, 0, 0, state));
    }

    /**
     * Null or air parts are dropped, so saving a list of only air gives an empty tag list.
     */
    public static ListTag save(List<Part> bodyParts) {
        ListTag list = new ListTag();
        if (bodyParts == null) {
            return list;
        }
        for (Part part : bodyParts) {
            if (part == null || part.state() == null || part.state().isAir()) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            tag.putInt("x", part.x());
            tag.putInt("y", part.y());
            tag.putInt("z", part.z());
            tag.put("state", NbtUtils.writeBlockState(part.state()));
            list.add(tag);
        }
        return list;
    }

    /**
     * Entries without a compound "state" tag, or that read back as air, are skipped. Missing
     * coordinates read as 0.
     */
    public static List<Part> load(HolderLookup.Provider registries, ListTag list) {
        if (registries == null || list == null || list.isEmpty()) {
            return List.of();
        }
        List<Part> parts = new ArrayList<>();
        for (Tag rawEntry : list) {
            if (!(rawEntry instanceof CompoundTag entry) || !entry.contains("state", Tag.TAG_COMPOUND)) {
                continue;
            }
            BlockState state = NbtUtils.readBlockState(
                    registries.lookupOrThrow(Registries.BLOCK),
                    entry.getCompound("state")
            );
            if (state != null && !state.isAir()) {
                parts.add(new Part(entry.getInt("x"), entry.getInt("y"), entry.getInt("z"), state));
            }
        }
        return parts.isEmpty() ? List.of() : connectStems(parts);
    }

    /**
     * Gives every part the new `state` while keeping its offset. A null `state` sets every part's
     * state to null.
     */
    public static List<Part> replaceState(List<Part> bodyParts, BlockState state) {
        if (bodyParts == null || bodyParts.isEmpty()) {
            return List.of();
        }
        List<Part> updated = new ArrayList<>(bodyParts.size());
        for (Part part : bodyParts) {
            BlockState next = state;
            if (state != null && part.state() != null) {
                // Where a part is a different block from `state`, it keeps its own block and takes
                // only the properties both blocks share.
                if (part.state().getBlock() != state.getBlock()) {
                    next = part.state();
                    for (Property<?> property : state.getProperties()) {
                        next = copyProperty(next, state, property);
                    }
                }
                // Keeps each part's own half. Without this, a lower and an upper half would both
                // become the half carried by `state`.
                if (next.hasProperty(DoublePlantBlock.HALF) && part.state().hasProperty(DoublePlantBlock.HALF)) {
                    next = next.setValue(
                            DoublePlantBlock.HALF,
                            part.state().getValue(DoublePlantBlock.HALF)
                    );
                }
            }
            updated.add(new Part(part.x(), part.y(), part.z(), next));
        }
        return connectStems(updated);
    }

    /**
     * Leaves `destination` unchanged when it lacks the property. This lets `setValue` be skipped
     * for properties the other block does not have.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(
            BlockState destination,
            BlockState source,
            Property<T> property
    ) {
        return destination.hasProperty(property)
                ? destination.setValue(property, source.getValue(property))
                : destination;
    }

    /** Recomputes each part's shape connections against a virtual view of the whole body. */
    public static List<Part> connectStems(List<Part> body, LevelAccessor world, BlockPos origin) {
        // The native stem pass runs first, and the view is then built from its result. Neighbours
        // seen by `updateShape` therefore already show connected stems.
        List<Part> nativeBody = connectStems(body);
        LevelAccessor view = RootedPlantGrowthView.createAccessor(world, origin, nativeBody);
        List<Part> connected = new ArrayList<>(nativeBody.size());
        for (Part part : nativeBody) {
            BlockState state = part.state();
            // Growing-plant stems were already connected by the native pass, so they are copied
            // through unchanged.
            if (state == null || state.isAir() || state.getBlock() instanceof GrowingPlantBlock) {
                connected.add(new Part(part.x(), part.y(), part.z(), state));
                continue;
            }
            BlockPos pos = origin.offset(part.x(), part.y(), part.z());
            try {
                for (Direction direction : Direction.values()) {
                    BlockPos neighbor = pos.relative(direction);
                    // Neighbours in unloaded chunks of the real world are skipped, so a hook that
                    // also reads the real level does not load them.
                    if (!world.hasChunkAt(neighbor)) {
                        continue;
                    }
                    BlockState next = state.updateShape(
                            direction,
                            view.getBlockState(neighbor),
                            view,
                            pos,
                            neighbor
                    );
                    // A result of air or null is discarded, so a block that would break itself for
                    // lack of support stays in the body.
                    if (next != null && !next.isAir()) {
                        state = next;
                    }
                }
            } catch (RuntimeException exception) {
                // Any exception thrown by a hook reverts this part to its state before the pass.
                // Directions applied before the failure are also dropped.
                state = part.state();
                if (UNSUPPORTED_CONNECTION_HOOKS.add(state.getBlock().getClass())) {
                    CyriVan.LOGGER.warn(
                            "Plant connection hook for {} cannot use a virtual body; preserving its state",
                            state.getBlock().getClass().getName(),
                            exception
                    );
                }
            }
            connected.add(new Part(part.x(), part.y(), part.z(), state));
        }
        return List.copyOf(connected);
    }

    /** Connects growing-plant stems to their continuation within the body. */
    public static List<Part> connectStems(List<Part> body) {
        // Only `GrowingPlantBlock` states change. Each checks the part one step along its native
        // growth direction and is marked connected when that part belongs to the same stem.
        if (body == null || body.isEmpty()) {
            return List.of();
        }
        List<Part> connected = new ArrayList<>(body.size());
        for (Part part : body) {
            BlockState state = part.state();
            if (state != null && state.getBlock() instanceof GrowingPlantBlock) {
                Direction direction = PlantGrowthDirection.nativeDirection(state);
                Part forward = continuation(body, part, direction);
                state = PlantGrowthDirection.connectedState(
                        state,
                        forward != null && PlantGrowthDirection.sameStem(state, forward.state())
                );
            }
            connected.add(new Part(part.x(), part.y(), part.z(), state));
        }
        return List.copyOf(connected);
    }

    /**
     * Linear search over the body that returns the first part at the offset. With duplicate
     * offsets, later parts are never found.
     */
    static Part continuation(List<Part> body, Part anchor, Direction direction) {
        int x = anchor.x() + direction.getStepX();
        int y = anchor.y() + direction.getStepY();
        int z = anchor.z() + direction.getStepZ();
        for (Part part : body) {
            if (part.x() == x && part.y() == y && part.z() == z) {
                return part;
            }
        }
        return null;
    }
}
