/*
 * Lets a rooted plant body act like real blocks on entities that touch it. `applyBodyContacts`
 * gathers living entities near the body's bounds and hands each to `applyBodyContact`. That method
 * finds the first part whose shape the entity overlaps and fires the block's `stepOn` hook and, if
 * found, its protected `entityInside` hook. `applySelectedContact` fires the same hooks for a
 * single state at the entity's own position.
 */
package com.cyrivan.game.plant.root;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Applies the block contact effects of a rooted plant body to entities touching it.
 *
 * <p>Uses the public {@code stepOn} hook and, when available, the protected
 * {@code entityInside} hook via reflection.</p>
 */
public final class RootedPlantContactLogic {
    /**
     * Resolved once when the class loads. It stays null if the method cannot be found, and
     * `entityInside` calls are then skipped.
     */
    private static final Method BLOCK_ENTITY_INSIDE = resolveBlockEntityInside();

    private RootedPlantContactLogic() {
    }

    public static void applyBodyContacts(ServerPlayer player, RootedPlantRuntime.State rootedState) {
        if (player == null || rootedState == null || rootedState.bodyParts().isEmpty()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // The box is widened by 0.10 on every side, so entities just touching the body's edge are
        // still gathered.
        AABB contactBox = contactBox(player.blockPosition(), rootedState).inflate(0.10D);
        for (Entity entity : level.getEntities(
                player,
                contactBox,
                candidate -> candidate.isAlive() && candidate != player
        )) {
            applyBodyContact(level, player.blockPosition(), rootedState, entity);
        }
    }

    public static void applySelectedContact(ServerPlayer player, Entity entity, BlockState state) {
        if (player == null || entity == null || !entity.isAlive() || state == null || state.isAir()) {
            return;
        }
        applyBlockContact(player.serverLevel(), entity.blockPosition(), state, entity);
    }

    /**
     * The bottom of the box is the anchor's Y, not `bounds.minY`. For anchor (10,64,10) with
     * bounds x -1..1, maxY 3, z 0..1, the box spans (9,64,10) to (11,67,11).
     */
    static AABB contactBox(BlockPos anchorPos, RootedPlantRuntime.State rootedState) {
        RootedPlantGeometry.Bounds bounds = RootedPlantGeometry.bounds(rootedState.bodyParts());
        return new AABB(
                anchorPos.getX() + bounds.minX(),
                anchorPos.getY(),
                anchorPos.getZ() + bounds.minZ(),
                anchorPos.getX() + bounds.maxX(),
                anchorPos.getY() + bounds.maxY(),
                anchorPos.getZ() + bounds.maxZ()
        );
    }

    /**
     * Stops at the first intersecting part, so an entity gets effects from at most one part per
     * call, in list order.
     */
    private static void applyBodyContact(
            ServerLevel level,
            BlockPos anchorPos,
            RootedPlantRuntime.State rootedState,
            Entity entity
    ) {
        AABB entityBox = entity.getBoundingBox();
        for (RootedPlantBodyCodec.Part part : rootedState.bodyParts()) {
            BlockState state = part.state();
            if (state == null || state.isAir()) {
                continue;
            }
            BlockPos worldPos = anchorPos.offset(part.x(), part.y(), part.z());
            if (entityBox.intersects(partBox(worldPos, state))) {
                applyBlockContact(level, worldPos, state, entity);
                return;
            }
        }
    }

    /**
     * The shape is taken in an empty world at the origin, then moved to the part's position. Empty
     * shapes, such as those of many plants, fall back to a box from 0.1875 to 0.8125 across and 0
     * to 0.875 high.
     */
    private static AABB partBox(BlockPos worldPos, BlockState state) {
        VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            return new AABB(
                    worldPos.getX() + 0.1875D,
                    worldPos.getY(),
                    worldPos.getZ() + 0.1875D,
                    worldPos.getX() + 0.8125D,
                    worldPos.getY() + 0.875D,
                    worldPos.getZ() + 0.8125D
            );
        }
        return shape.bounds().move(worldPos);
    }

    private static void applyBlockContact(
            ServerLevel level,
            BlockPos effectPos,
            BlockState state,
            Entity entity
    ) {
        // `stepOn` takes a living entity, so other entities only get `entityInside`.
        if (entity instanceof LivingEntity living) {
            state.getBlock().stepOn(level, effectPos, state, living);
        }
        if (BLOCK_ENTITY_INSIDE == null) {
            return;
        }
        // `ReflectiveOperationException` also covers `InvocationTargetException`, so exceptions
        // thrown inside the hook itself are swallowed here too.
        try {
            BLOCK_ENTITY_INSIDE.invoke(state.getBlock(), state, level, effectPos, entity);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * `setAccessible` is needed because `entityInside` is protected on `BlockBehaviour`.
     */
    private static Method resolveBlockEntityInside() {
        try {
            Method method = BlockBehaviour.class.getDeclaredMethod(
                    "entityInside",
                    BlockState.class,
                    Level.class,
                    BlockPos.class,
                    Entity.class
            );
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }
}
