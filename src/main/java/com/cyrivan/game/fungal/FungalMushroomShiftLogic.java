/*
 * Lets a fungal-aligned player disguise as a mushroom block, and drops the disguise when they act
 * or move. activate is the entry point: it toggles off an active disguise, or reads the held block
 * item and passes its default state to enter. enter checks space and status, snaps the player to
 * an anchor and hands off to RootedPlantLifecycle. tick must run for a disguised player so the
 * exit conditions can release them, and release tears the state down and puffs spores. Disguise
 * state lives in RootedPlantRuntime, keyed by player UUID.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.root.RootedPlantBodyCodec;
import com.cyrivan.game.plant.root.RootedPlantEffects;
import com.cyrivan.game.plant.root.RootedPlantGeometry;
import com.cyrivan.game.plant.root.RootedPlantLifecycle;
import com.cyrivan.game.plant.root.RootedPlantRuntime;
import com.cyrivan.game.player.form.GodPlayerFormResolver;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.registry.GodBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FungalMushroomShiftLogic {
    private FungalMushroomShiftLogic() {
    }

    /**
     * True only while a rooted-plant state exists for the player and is flagged as a mushroom
     * disguise, so other rooted-plant states don't count.
     */
    public static boolean active(ServerPlayer player) {
        RootedPlantRuntime.State state = RootedPlantRuntime.get(player.getUUID());
        return state != null && state.mushroomDisguise();
    }

    /**
     * Returns 0 when nothing changed, 1 when a disguise began and 2 when an active one was
     * released. Only the fall-through case, with no mushroom in hand, shows the hold hint.
     */
    static int activate(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        if (data.getGod(player.getUUID()).orElse(null) != GodType.FUNGAL) {
            return 0;
        }
        if (active(player)) {
            release(player, true);
            return 2;
        }
        if (player.getMainHandItem().getItem() instanceof BlockItem item && isMushroom(item.getBlock().defaultBlockState())) {
            return enter(player, item.getBlock().defaultBlockState()) ? 1 : 0;
        }
        hint(player, "hold");
        return 0;
    }

    static boolean enter(ServerPlayer player, BlockState block) {
        ServerLevel level = player.serverLevel();
        Vec3 position = player.position();
        BlockPos cell = player.blockPosition();
        // Caps snap to the centre of the player's block column and keep the feet height; other
        // mushrooms keep the exact position. Example: a player at x 10.3 in cell 10 is anchored at
        // x 10.5.
        Vec3 anchor = isCap(block)
                ? new Vec3(cell.getX() + 0.5, position.y, cell.getZ() + 0.5)
                : position;
        // Every rejection shows the same space hint, including the god and status checks. The last
        // test lowers the standing box by 0.04 and fails when that box touches nothing, so the
        // anchor must rest on ground.
        if (!isMushroom(block) || CyriVanSavedData.get(level).getGod(player.getUUID()).orElse(null) != GodType.FUNGAL
                || !player.isAlive() || player.isSpectator() || !player.onGround() || player.isPassenger()
                || player.isInWaterOrBubble() || player.hurtTime > 0
                || GodPlayerFormResolver.resolve(player).isPresent()
                || !level.getWorldBorder().isWithinBounds(cell)
                || !level.noCollision(player, player.getDimensions(Pose.STANDING).makeBoundingBox(anchor))
                || !level.noCollision(player, RootedPlantGeometry.dimensions(
                        List.of(new RootedPlantBodyCodec.Part(0, 0, 0, block)))
                        .makeBoundingBox(anchor))
                || level.noCollision(player, player.getDimensions(Pose.STANDING)
                        .makeBoundingBox(anchor.add(0.0, -0.04, 0.0)))) {
            hint(player, "space");
            return false;
        }
        // The player is only teleported when the anchor differs from their position, which can
        // only happen for caps.
        if (!position.equals(anchor)) {
            player.connection.teleport(anchor.x, anchor.y, anchor.z, player.getYRot(), player.getXRot());
        }
        // Motion and sprint are cleared first, because tick releases a disguised player who drifts
        // from the anchor or sprints.
        player.setDeltaMovement(Vec3.ZERO);
        player.setSprinting(false);
        RootedPlantLifecycle.enterMushroomDisguise(player, block, anchor);
        RootedPlantEffects.spawnPuff(level, anchor, block);
        return true;
    }

    static void tick(ServerPlayer player) {
        RootedPlantRuntime.State state = RootedPlantRuntime.get(player.getUUID());
        if (state == null || !state.mushroomDisguise()) {
            return;
        }
        // Any listed action ends the disguise, and so does drifting more than 0.1 blocks from the
        // anchor (a squared distance above 0.01).
        if (state.dimension() != player.level().dimension() || !player.isAlive()
                || player.isSpectator() || player.isPassenger() || player.hurtTime > 0
                || player.swinging || player.isUsingItem() || player.isSprinting()
                || player.position().distanceToSqr(state.anchorPos()) > 0.01) {
            release(player, true);
        }
    }

    static void release(ServerPlayer player, boolean puff) {
        // Guarding on active keeps repeated calls from reaching RootedPlantLifecycle.release,
        // whose returned state is used below.
        if (!active(player)) {
            return;
        }
        RootedPlantRuntime.State state = RootedPlantLifecycle.release(player,
                () -> RootedPlantRuntime.syncAll(player.serverLevel().getServer()));
        // The puff uses the stored block state at the player's current position, and is skipped
        // after a dimension change.
        if (puff && state.dimension() == player.level().dimension()) {
            RootedPlantEffects.spawnPuff(player.serverLevel(), player.position(), state.blockState());
        }
    }

    public static boolean isCap(BlockState block) {
        return block != null && (block.getBlock() instanceof HugeMushroomBlock
                || block.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())
                || block.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get()));
    }

    static boolean isMushroom(BlockState block) {
        return isCap(block) || block != null && (block.getBlock() instanceof MushroomBlock
                || block.is(GodBlocks.FUNGAL_MUSHROOM.get())
                || block.is(GodBlocks.FUNGAL_SPORE_POD.get())
                || block.is(GodBlocks.FUNGAL_GIANT_MUSHROOM.get())
                || block.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get()));
    }

    private static void hint(ServerPlayer player, String suffix) {
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.mushroom_shift." + suffix));
    }
}
