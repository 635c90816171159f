/*
 * Decides when a rooted player-plant is ripe and what harvesting it yields. A plant matures
 * natively when its block state has an integer "age" or "stage" property or belongs to the column
 * growth family. Any other plant instead builds up harvest-progress ticks in tick, up to a cap.
 * tryHarvest gets a HarvestPlan from plan, passes the reset state to RootedPlantLifecycle.replace,
 * and then pops the loot of each harvested block state just above the crop player. The maturity
 * percentages feed the growing messages and the visual growth value that RootedPlantRuntime sends
 * to clients.
 */
package com.cyrivan.game.plant.root;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.support.GodSupportLogic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class RootedPlantHarvestLogic {
    /**
     * Generic plants ripen after 12,000 rooted ticks, which is ten minutes at the standard 20
     * ticks per second.
     */
    private static final int GENERIC_MATURITY_TICKS = 12_000;
    /**
     * Progress is written to saved data on player ticks divisible by 200, plus once on reaching
     * maturity, rather than on every tick.
     */
    private static final int SAVE_INTERVAL_TICKS = 200;

    public record HarvestPlan(RootedPlantRuntime.State nextState, List<BlockState> harvestedStates) {
        public HarvestPlan {
            // A null list becomes empty, and any other list becomes an immutable copy, so later
            // changes to the caller's list do not reach the plan.
            harvestedStates = harvestedStates == null ? List.of() : List.copyOf(harvestedStates);
        }
    }

    private RootedPlantHarvestLogic() {
    }

    /**
     * Advances generic progress by one tick and stores the new state in the runtime map. Null
     * inputs and natively maturing plants come back unchanged and cause no writes.
     */
    public static RootedPlantRuntime.State tick(ServerPlayer player, RootedPlantRuntime.State state) {
        if (player == null || state == null || hasNativeMaturity(state)) {
            return state;
        }
        int nextProgress = Math.min(GENERIC_MATURITY_TICKS, state.harvestProgressTicks() + 1);
        // Once progress sits at the 12,000 cap, the min leaves it unchanged, so no store, sync or
        // save happens.
        if (nextProgress == state.harvestProgressTicks()) {
            return state;
        }
        RootedPlantRuntime.State next = copy(state, state.blockState(), nextProgress, state.bodyParts());
        RootedPlantRuntime.put(player.getUUID(), next);
        // Clients are resynced only when visual growth crosses a 5% step. For example, 539 ticks
        // rounds to 4% (step 0) and 540 ticks rounds 4.5 up to 5% (step 1), so syncAll runs.
        int previousVisualStep = visualGrowthPercent(state) / 5;
        int nextVisualStep = visualGrowthPercent(next) / 5;
        if (nextVisualStep != previousVisualStep) {
            RootedPlantRuntime.syncAll(player.serverLevel().getServer());
        }
        // Saving on the exact maturity tick keeps the final value even when it falls between
        // interval saves.
        if (nextProgress == GENERIC_MATURITY_TICKS || player.tickCount % SAVE_INTERVAL_TICKS == 0) {
            CyriVanSavedData.get(player.serverLevel()).setSelectedPlantHeartCoreHarvestProgress(player.getUUID(), nextProgress);
        }
        return next;
    }

    /**
     * Returns false without side effects when either player is null, the crop player is dead or
     * not rooted, is in mushroom disguise, or is in a different dimension from its rooted state.
     * An unripe plant shows its growth percentage to the harvester and also returns false.
     */
    public static boolean tryHarvest(ServerPlayer harvester, ServerPlayer cropPlayer, ItemStack tool, Runnable synchronize) {
        if (harvester == null
                || cropPlayer == null
                || !cropPlayer.isAlive()) {
            return false;
        }
        RootedPlantRuntime.State state = RootedPlantRuntime.get(cropPlayer.getUUID());
        if (state == null || state.mushroomDisguise() || state.dimension() != cropPlayer.level().dimension()) {
            return false;
        }
        HarvestPlan plan = plan(state);
        if (plan == null) {
            showGrowingMessage(harvester, cropPlayer, maturityPercent(state));
            return false;
        }
        // The new state is stored, with stems reconnected and saved, before any drops spawn.
        RootedPlantLifecycle.replace(cropPlayer, plan.nextState(), synchronize);

        ServerLevel level = cropPlayer.serverLevel();
        BlockPos dropPos = cropPlayer.blockPosition().above();
        // A null tool is treated as an empty hand when building the loot context.
        ItemStack harvestTool = tool == null ? ItemStack.EMPTY : tool;
        for (BlockState harvestedState : plan.harvestedStates()) {
            // Loot is rolled at the crop player's block position but popped one block above it.
            for (ItemStack drop : Block.getDrops(harvestedState, level, cropPlayer.blockPosition(), null, harvester, harvestTool)) {
                Block.popResource(level, dropPos, drop);
            }
        }
        // The puff uses the block state from before the harvest, not the reset one.
        RootedPlantEffects.spawnPuff(level, cropPlayer.position(), state.blockState());
        showMessage(harvester, cropPlayer, "cyrivan.plant.harvest.self", "cyrivan.plant.harvest.other");
        return true;
    }

    /**
     * Returns null when the plant is not ready. A column with more than one part loses everything
     * above its root. Any other plant has its growth property set to its minimum and its progress
     * set to zero, and yields the current block state once.
     */
    static HarvestPlan plan(RootedPlantRuntime.State state) {
        if (state == null || !isReady(state)) {
            return null;
        }
        if (PlantHeartCorePolicy.growthFamily(state.blockState()) == PlantHeartCorePolicy.GrowthFamily.COLUMN
                && state.bodyParts().size() > 1) {
            return harvestColumn(state);
        }
        BlockState resetState = resetGrowth(state.blockState());
        // The body parts are rewritten only if the reset changed the state. A plant without an age
        // or stage property keeps its body list as it is.
        List<RootedPlantBodyCodec.Part> resetBody = resetState.equals(state.blockState())
                ? state.bodyParts()
                : RootedPlantBodyCodec.replaceState(state.bodyParts(), resetState);
        return new HarvestPlan(copy(state, resetState, 0, resetBody), List.of(state.blockState()));
    }

    /**
     * A column is ready once it has a second body part. An age or stage plant is ready at its
     * largest allowed value. A generic plant is ready at 12,000 progress ticks.
     */
    static boolean isReady(RootedPlantRuntime.State state) {
        if (state == null || state.blockState() == null || state.blockState().isAir()) {
            return false;
        }
        if (PlantHeartCorePolicy.growthFamily(state.blockState()) == PlantHeartCorePolicy.GrowthFamily.COLUMN) {
            return state.bodyParts().size() > 1;
        }
        IntegerProperty property = growthProperty(state.blockState());
        if (property != null) {
            int current = state.blockState().getValue(property);
            // The orElse applies only to an empty value set, in which case the current value
            // counts as the maximum.
            int maximum = property.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(current);
            return reachedMaturity(current, maximum);
        }
        return genericProgressReady(state.harvestProgressTicks());
    }

    static int genericMaturityTicks() {
        return GENERIC_MATURITY_TICKS;
    }

    static boolean genericProgressReady(int progressTicks) {
        return progressTicks >= GENERIC_MATURITY_TICKS;
    }

    static boolean reachedMaturity(int current, int maximum) {
        return maximum >= 0 && current >= maximum;
    }

    /**
     * The root always stays, so a three-part column yields 2 and a column of zero or one parts
     * yields 0.
     */
    static int harvestableColumnParts(int bodyPartCount) {
        return Math.max(0, bodyPartCount - 1);
    }

    /**
     * Scales the property value over its range. For example, age 3 in 0..7 gives round(300/7) =
     * 43. A generic plant at 6,000 ticks gives 50.
     */
    static int maturityPercent(RootedPlantRuntime.State state) {
        if (state == null || state.blockState() == null || state.blockState().isAir()) {
            return 0;
        }
        // A single-part column skips this case and is measured by its property or by its ticks.
        if (PlantHeartCorePolicy.growthFamily(state.blockState()) == PlantHeartCorePolicy.GrowthFamily.COLUMN
                && state.bodyParts().size() > 1) {
            return 100;
        }
        IntegerProperty property = growthProperty(state.blockState());
        if (property != null) {
            int current = state.blockState().getValue(property);
            int minimum = property.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(0);
            int maximum = property.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(current);
            return percentage(current - minimum, maximum - minimum);
        }
        return percentage(state.harvestProgressTicks(), GENERIC_MATURITY_TICKS);
    }

    /**
     * The state must not be null. Mushroom disguises and natively maturing plants always report
     * 100, so only generic plants show partial growth.
     */
    public static int visualGrowthPercent(RootedPlantRuntime.State state) {
        return state.mushroomDisguise() || hasNativeMaturity(state) ? 100 : maturityPercent(state);
    }

    /**
     * A zero or negative range counts as complete. The result is clamped to 0..100, so (-5, 10)
     * gives 0.
     */
    static int percentage(int current, int maximum) {
        if (maximum <= 0) {
            return 100;
        }
        return Math.max(0, Math.min(100, Math.round(current * 100.0F / maximum)));
    }

    /**
     * Spawns the ready effect only on the not-ready-to-ready transition, so calling it repeatedly
     * while ripe does nothing.
     */
    static void signalReadyTransition(ServerPlayer player, RootedPlantRuntime.State before,
            RootedPlantRuntime.State after) {
        if (player != null && !isReady(before) && isReady(after)) {
            RootedPlantEffects.spawnHarvestReady(player.serverLevel(), player.position(), after.blockState());
        }
    }

    /**
     * Sorts the parts by y, then x, then z, so the lowest part becomes the root. The result keeps
     * only the root, with its growth reset and progress set to zero. Null or air parts above the
     * root are removed without yielding loot.
     */
    private static HarvestPlan harvestColumn(RootedPlantRuntime.State state) {
        List<RootedPlantBodyCodec.Part> ordered = new ArrayList<>(state.bodyParts());
        ordered.sort(Comparator.comparingInt(RootedPlantBodyCodec.Part::y)
                .thenComparingInt(RootedPlantBodyCodec.Part::x)
                .thenComparingInt(RootedPlantBodyCodec.Part::z));
        RootedPlantBodyCodec.Part root = ordered.getFirst();
        BlockState resetState = resetGrowth(root.state());
        List<BlockState> harvested = new ArrayList<>();
        // Indices 1 to size minus 1 cover every part above the root.
        for (int index = 1; index <= harvestableColumnParts(ordered.size()); index++) {
            BlockState harvestedState = ordered.get(index).state();
            if (harvestedState != null && !harvestedState.isAir()) {
                harvested.add(harvestedState);
            }
        }
        RootedPlantRuntime.State next = copy(state, resetState, 0, List.of(
                new RootedPlantBodyCodec.Part(root.x(), root.y(), root.z(), resetState)));
        return new HarvestPlan(next, harvested);
    }

    private static boolean hasNativeMaturity(RootedPlantRuntime.State state) {
        if (state.blockState() == null || state.blockState().isAir()) {
            return false;
        }
        return growthProperty(state.blockState()) != null
                || PlantHeartCorePolicy.growthFamily(state.blockState()) == PlantHeartCorePolicy.GrowthFamily.COLUMN;
    }

    private static BlockState resetGrowth(BlockState state) {
        IntegerProperty property = growthProperty(state);
        return property == null ? state : state.setValue(property,
                property.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(state.getValue(property)));
    }

    /**
     * Returns the first integer property named age or stage in the order getProperties lists them.
     * If none exists, the plant is treated as generic.
     */
    private static IntegerProperty growthProperty(BlockState state) {
        if (state == null || state.isAir()) {
            return null;
        }
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integerProperty
                    && ("age".equals(property.getName()) || "stage".equals(property.getName()))) {
                return integerProperty;
            }
        }
        return null;
    }

    /**
     * Keeps the dimension, anchor and rooted tick. It uses the six-argument constructor, so the
     * copy is never a mushroom disguise.
     */
    private static RootedPlantRuntime.State copy(
            RootedPlantRuntime.State state,
            BlockState blockState,
            int harvestProgressTicks,
            List<RootedPlantBodyCodec.Part> bodyParts) {
        return new RootedPlantRuntime.State(
                state.dimension(),
                blockState,
                state.anchorPos(),
                state.rootedTick(),
                harvestProgressTicks,
                bodyParts);
    }

    /**
     * Chooses the self or other wording by reference identity of the two players.
     */
    private static void showMessage(ServerPlayer harvester, ServerPlayer cropPlayer, String selfKey, String otherKey) {
        Component message = harvester == cropPlayer
                ? Component.translatable(selfKey)
                : Component.translatable(otherKey, cropPlayer.getDisplayName());
        GodSupportLogic.showTransientPlayerMessage(harvester, message);
    }

    private static void showGrowingMessage(ServerPlayer harvester, ServerPlayer cropPlayer, int maturityPercent) {
        Component message = harvester == cropPlayer
                ? Component.translatable("cyrivan.plant.harvest.self_growing", maturityPercent)
                : Component.translatable("cyrivan.plant.harvest.other_growing", cropPlayer.getDisplayName(), maturityPercent);
        GodSupportLogic.showTransientPlayerMessage(harvester, message);
    }
}
