/*
 * Moves a player into and out of the rooted plant form, keeping the in-memory RootedPlantRuntime
 * map and the persisted CyriVanSavedData in step. Most transitions capture the player's form
 * snapshot first, change state and pose, and then hand the snapshot to
 * GodPlayerFormController.completeTransition with a tag. Rooting forces a standing, non-swimming
 * pose, and leaving clears it. The body is rebuilt from the saved body when one exists, otherwise
 * from the heart core state and saved height. Stems are then reconnected against the world at the
 * player's position.
 */
package com.cyrivan.game.plant.root;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.PlayerFormSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class RootedPlantLifecycle {
    private RootedPlantLifecycle() {
    }

    /**
     * Sets the saved rooted flag and saves the initial state. Harvest progress resumes from the
     * saved value.
     */
    public static RootedPlantRuntime.State enter(ServerPlayer player, BlockState heartCoreState, Runnable synchronize) {
        PlayerFormSnapshot before = GodPlayerFormController.capture(player);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        RootedPlantRuntime.State state = createState(player, data, heartCoreState);
        RootedPlantRuntime.put(player.getUUID(), state);
        data.setPlantHeartCoreRooted(player.getUUID(), true);
        save(data, player.getUUID(), state);
        forceStanding(player);
        GodPlayerFormController.completeTransition(player, before, "flora-root-enter", synchronize);
        return state;
    }

    /**
     * A disguise exists only in the runtime map and is never saved. Its empty body list becomes a
     * single mushroom part through State's constructor, and completion broadcasts a sync to every
     * player.
     */
    public static void enterMushroomDisguise(ServerPlayer player, BlockState mushroom, Vec3 anchor) {
        PlayerFormSnapshot before = GodPlayerFormController.capture(player);
        RootedPlantRuntime.put(player.getUUID(), new RootedPlantRuntime.State(
                player.level().dimension(), mushroom, anchor, player.tickCount, 0, List.of(), true));
        forceStanding(player);
        GodPlayerFormController.completeTransition(player, before, "mushroom-shift-enter", () ->
                RootedPlantRuntime.syncAll(player.serverLevel().getServer()));
    }

    /**
     * The snapshot is taken before removal so the transition compares against the rooted form. If
     * the player was not rooted, the method returns null without completing a transition. A real
     * root saves its final state and clears the rooted flag.
     */
    public static RootedPlantRuntime.State release(ServerPlayer player, Runnable synchronize) {
        PlayerFormSnapshot before = GodPlayerFormController.capture(player);
        RootedPlantRuntime.State state = RootedPlantRuntime.remove(player.getUUID());
        if (state == null) {
            return null;
        }
        if (!state.mushroomDisguise()) {
            CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
            save(data, player.getUUID(), state);
            data.setPlantHeartCoreRooted(player.getUUID(), false);
        }
        clearStandingPose(player);
        GodPlayerFormController.completeTransition(
                player,
                before,
                state.mushroomDisguise() ? "mushroom-shift-exit" : "flora-root-exit",
                synchronize);
        return state;
    }

    /**
     * Works like enter, except it leaves the rooted flag untouched and passes no synchronize
     * callback.
     */
    public static void restore(ServerPlayer player, BlockState heartCoreState) {
        PlayerFormSnapshot before = GodPlayerFormController.capture(player);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        RootedPlantRuntime.State state = createState(player, data, heartCoreState);
        RootedPlantRuntime.put(player.getUUID(), state);
        save(data, player.getUUID(), state);
        forceStanding(player);
        GodPlayerFormController.completeTransition(player, before, "flora-root-restore", null);
    }

    /**
     * Clears root charge and, through remove, pot state. A real root is saved with its rooted flag
     * still set, and no form transition runs.
     */
    public static void suspend(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlantRootChargeLogic.clear(player.getUUID());
        RootedPlantRuntime.State state = RootedPlantRuntime.remove(player.getUUID());
        if (state == null) {
            return;
        }
        // Disguises are not persisted, so a resync is all that is needed to drop them from
        // clients.
        if (state.mushroomDisguise()) {
            RootedPlantRuntime.syncAll(player.serverLevel().getServer());
        } else {
            save(CyriVanSavedData.get(player.serverLevel()), player.getUUID(), state);
        }
        clearStandingPose(player);
    }

    public static void replace(ServerPlayer player, RootedPlantRuntime.State state, Runnable synchronize) {
        PlayerFormSnapshot before = GodPlayerFormController.capture(player);
        // Stems are reconnected against the world before the state is stored and saved, so a
        // harvest plan's body is adjusted here.
        state = connectedState(player, state);
        RootedPlantRuntime.put(player.getUUID(), state);
        save(CyriVanSavedData.get(player.serverLevel()), player.getUUID(), state);
        GodPlayerFormController.completeTransition(player, before, "flora-root-growth", synchronize);
    }

    private static RootedPlantRuntime.State createState(
            ServerPlayer player,
            CyriVanSavedData data,
            BlockState fallbackState) {
        List<RootedPlantBodyCodec.Part> body = loadBody(player, data, fallbackState);
        // The anchor is the bottom centre of the player's block, and the rooted tick is the
        // player's current tickCount.
        return connectedState(player, new RootedPlantRuntime.State(
                player.level().dimension(),
                fallbackState,
                Vec3.atBottomCenterOf(player.blockPosition()),
                player.tickCount,
                data.getSelectedPlantHeartCoreHarvestProgress(player.getUUID()),
                body));
    }

    private static RootedPlantRuntime.State connectedState(
            ServerPlayer player,
            RootedPlantRuntime.State state) {
        return new RootedPlantRuntime.State(
                state.dimension(),
                state.blockState(),
                state.anchorPos(),
                state.rootedTick(),
                state.harvestProgressTicks(),
                RootedPlantBodyCodec.connectStems(
                        state.bodyParts(),
                        player.serverLevel(),
                        player.blockPosition()));
    }

    /**
     * With no saved body, the initial body gets one extra part for each saved height above 1,
     * stacked at x = z = 0. For example, height 3 adds parts at y = 1 and y = 2. Double plants get
     * no extra parts.
     */
    private static List<RootedPlantBodyCodec.Part> loadBody(ServerPlayer player, CyriVanSavedData data, BlockState fallbackState) {
        List<RootedPlantBodyCodec.Part> loaded = RootedPlantBodyCodec.load(player.registryAccess(),
                data.getSelectedPlantHeartCoreBody(player.getUUID()));
        if (!loaded.isEmpty()) {
            return loaded;
        }
        List<RootedPlantBodyCodec.Part> body = new ArrayList<>(RootedPlantBodyCodec.initialBody(fallbackState));
        if (!fallbackState.hasProperty(DoublePlantBlock.HALF)) {
            int savedHeight = data.getSelectedPlantHeartCoreHeight(player.getUUID());
            for (int y = 1; y < savedHeight; y++) {
                body.add(new RootedPlantBodyCodec.Part(0, y, 0, fallbackState));
            }
        }
        return RootedPlantBodyCodec.connectStems(body);
    }

    private static void save(CyriVanSavedData data, UUID playerId, RootedPlantRuntime.State state) {
        data.setSelectedPlantHeartCoreState(playerId, NbtUtils.writeBlockState(state.blockState()));
        data.setSelectedPlantHeartCoreHeight(playerId, state.height());
        data.setSelectedPlantHeartCoreBody(playerId, RootedPlantBodyCodec.save(state.bodyParts()));
        data.setSelectedPlantHeartCoreHarvestProgress(playerId, state.harvestProgressTicks());
    }

    private static void forceStanding(ServerPlayer player) {
        player.setForcedPose(Pose.STANDING);
        player.setSwimming(false);
    }

    /**
     * The pose is cleared only if it is still STANDING, so any other forced pose is left in place.
     */
    private static void clearStandingPose(ServerPlayer player) {
        if (player.getForcedPose() == Pose.STANDING) {
            player.setForcedPose(null);
        }
    }
}
