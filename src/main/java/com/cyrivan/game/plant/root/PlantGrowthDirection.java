/*
 * Reads and converts Minecraft growing-plant blocks, the stem families made of a head block and a
 * body block, through reflection. The field and method handles are looked up once in static
 * initialisers with access checks disabled. A missing member fails class initialisation with
 * ExceptionInInitializerError, and reflective failures during later calls are rethrown as
 * IllegalStateException. Callers use these helpers to find a stem's growth direction, test whether
 * its head may grow into a state, match states of the same stem and turn a state into its head or
 * body form.
 */
package com.cyrivan.game.plant.root;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.state.BlockState;

final class PlantGrowthDirection {
    private static final Field DIRECTION = directionField();
    private static final Method HEAD = method(
        net.minecraft.world.level.block.GrowingPlantBlock.class, "getHeadBlock");
    private static final Method CAN_GROW = method(
        net.minecraft.world.level.block.GrowingPlantHeadBlock.class,
        "canGrowInto", BlockState.class);
    private static final Method BODY = method(net.minecraft.world.level.block.GrowingPlantBlock.class, "getBodyBlock");
    private static final Method HEAD_TO_BODY = method(
        net.minecraft.world.level.block.GrowingPlantHeadBlock.class,
        "updateBodyAfterConvertedFromHead", BlockState.class, BlockState.class);
    private static final Method BODY_TO_HEAD = method(
        net.minecraft.world.level.block.GrowingPlantBodyBlock.class,
        "updateHeadAfterConvertedFromBody", BlockState.class, BlockState.class);

    private PlantGrowthDirection() {
    }

    /**
     * Non-growing blocks give null; otherwise the block's own growthDirection field value is
     * returned.
     */
    static Direction nativeDirection(BlockState state) {
        if (!(state.getBlock() instanceof GrowingPlantBlock)) return null;
        try {
            return (Direction) DIRECTION.get(state.getBlock());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot read plant growth direction", exception);
        }
    }

    /**
     * Blocks that are not growing plants are treated as able to grow into anything. Growing plants
     * ask their stem's head block, so a body state is judged by its head's rule.
     */
    static boolean canGrowInto(BlockState plant, BlockState destination) {
        if (!(plant.getBlock() instanceof GrowingPlantBlock)) return true;
        try {
            return (boolean) CAN_GROW.invoke(HEAD.invoke(plant.getBlock()), destination);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot check native plant growth space", exception);
        }
    }

    /**
     * Two states belong to the same stem when their blocks report the same head block instance, so
     * a head and its own body match. Null or non-growing input gives false.
     */
    static boolean sameStem(BlockState first, BlockState second) {
        if (first == null || second == null
                || !(first.getBlock() instanceof GrowingPlantBlock)
                || !(second.getBlock() instanceof GrowingPlantBlock)) return false;
        try {
            return HEAD.invoke(first.getBlock()) == HEAD.invoke(second.getBlock());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot identify plant stem", exception);
        }
    }

    /**
     * The state's block must be a GrowingPlantBlock. For any other block, Method.invoke throws
     * IllegalArgumentException, which the catch below does not handle. With continuation true the
     * result is the body form, converted from the head when needed. With continuation false it is
     * the head form for a stem tip.
     */
    static BlockState connectedState(BlockState state, boolean continuation) {
        try {
            var head = (net.minecraft.world.level.block.GrowingPlantHeadBlock)
                HEAD.invoke(state.getBlock());
            var body = (net.minecraft.world.level.block.Block)
                BODY.invoke(state.getBlock());
            if (continuation) {
                return state.is(body) ? state : (BlockState) HEAD_TO_BODY.invoke(
                    head, state, body.defaultBlockState());
            }
            if (state.is(head)) return state;
            // Properties the head shares with the current state are copied onto it first. A body
            // block then gets to adjust that tip through its own conversion hook.
            BlockState tip = head.withPropertiesOf(state);
            return state.getBlock()
                    instanceof net.minecraft.world.level.block.GrowingPlantBodyBlock
                ? (BlockState) BODY_TO_HEAD.invoke(state.getBlock(), state, tip)
                : tip;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot connect plant stem", exception);
        }
    }

    /**
     * Runs during class initialisation, so failure surfaces as ExceptionInInitializerError rather
     * than a checked exception.
     */
    private static Field directionField() {
        try {
            var field = GrowingPlantBlock.class.getDeclaredField("growthDirection");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private static java.lang.reflect.Method method(Class<?> owner, String name,
            Class<?>... parameters) {
        try {
            var method = owner.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }
}
