/*
 * Serves as the static entry point for the plant god's powers. Ability activations check plant
 * alignment, pick a block within six blocks and route to vine, snare, bramble or water-bloom
 * placement after an enemy-consecration check; most other methods forward to plant subsystem
 * classes. Each tick, tickPlantHeartCore charges a root while the player holds a crouched,
 * grounded, downward-looking stance, roots them as the selected heart-core plant when the charge
 * completes, then maintains that body until a break condition releases it. Rooting, release,
 * growth and harvest resync rooted states and heart-core selections to all players through
 * callbacks. The chosen placement mode is cached per player in memory and persisted in saved data.
 */
package com.cyrivan.game.plant;

import com.cyrivan.client.ui.plant.RootedPlantClientState;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.bloom.PlantWaterBloomLogic;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.game.plant.bramble.PlantBrambleLifecycle;
import com.cyrivan.game.plant.bramble.PlantBrambleMaskSelectionLogic;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.game.plant.regrowth.PlantRegrowthLogic;
import com.cyrivan.game.plant.root.PlantHeartCorePlacementLogic;
import com.cyrivan.game.plant.root.PlantHeartCorePolicy;
import com.cyrivan.game.plant.root.PlantHeartCoreSelectionLogic;
import com.cyrivan.game.plant.root.PlantRootChargeLogic;
import com.cyrivan.game.plant.root.RootedPlantBodyCodec;
import com.cyrivan.game.plant.root.RootedPlantContactLogic;
import com.cyrivan.game.plant.root.RootedPlantEffects;
import com.cyrivan.game.plant.root.RootedPlantGeometry;
import com.cyrivan.game.plant.root.RootedPlantGrowthLogic;
import com.cyrivan.game.plant.root.RootedPlantHarvestLogic;
import com.cyrivan.game.plant.root.RootedPlantLifecycle;
import com.cyrivan.game.plant.root.RootedPlantPotLogic;
import com.cyrivan.game.plant.root.RootedPlantRuntime;
import com.cyrivan.game.plant.snare.PlantSnareLifecycle;
import com.cyrivan.game.plant.vine.PlantVineLashRuntime;
import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.neoforged.neoforge.common.Tags;

/**
 * Holds only static members and a private constructor, so it is never instantiated; all per-player
 * state it owns is the placement-mode map below, the rest lives in the delegated runtime and
 * saved-data classes.
 */
public final class GodPlantLogic {
    /**
     * Minimum pitch from getXRot, where larger values mean looking further down (90 is straight
     * down). The same threshold gates both the root charge and crouch-descending through plant
     * foliage, so changing it moves both.
     */
    private static final float PLANT_HEART_CORE_ROOT_LOOK_DOWN_DEGREES = 80.0f;
    /**
     * Amplifier 3 is Slowness level IV, because amplifier 0 is level I; it is reapplied each tick
     * while the player is rooted.
     */
    private static final int PLANT_HEART_CORE_ROOT_SLOWNESS_AMPLIFIER = 3;
    /**
     * At 20 ticks per second, a rooted plant is nourished at most once every two seconds, and only
     * on ticks where tickCount is an exact multiple of 40.
     */
    private static final int PLANT_HEART_CORE_PHOTOSYNTHESIS_INTERVAL_TICKS = 40;
    /**
     * tickPlantBrambles only schedules bramble validation on server ticks divisible by 20, roughly
     * once per second.
     */
    private static final int PLANT_BRAMBLE_REPAIR_TICK_INTERVAL = 20;
    /**
     * In-memory cache of each player's placement mode, keyed by UUID. A missing entry is not an
     * error: getSelectedPlantPlacementMode reloads it from saved data. The concurrent map
     * tolerates access from more than one thread.
     */
    private static final Map<UUID, PlantPlacementMode> SELECTED_PLANT_PLACEMENTS = new ConcurrentHashMap<>();

    private GodPlantLogic() {
    }

    public static boolean isPlantAligned(ServerPlayer player) {
        return PlantDefensePolicy.isPlantAligned(player);
    }

    /**
     * Returns 2 for plant gods with no other action, and 0 after showing the wrong-god message for
     * any other alignment.
     */
    public static int activatePlantMenu(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.PLANT) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.PLANT.displayName()));
            return 0;
        }
        return 2;
    }

    public static String getSelectedPlantHeartCoreItemId(ServerPlayer player) {
        return PlantHeartCoreSelectionLogic.selectedItemId(player);
    }

    public static String getSelectedPlantBrambleMaskBlockId(ServerPlayer player) {
        return PlantBrambleMaskSelectionLogic.selectedBlockId(player);
    }

    /**
     * The form snapshot is captured before the selection changes so completeTransition receives
     * the pre-change state. The selection logic is handed clearPlantHeartCoreState as a callback,
     * which can unroot the player and clear the persisted rooted flag.
     */
    public static void setSelectedPlantHeartCore(ServerPlayer player, String itemId) {
        PlayerFormSnapshot before = GodPlayerFormController.capture(player);
        PlantHeartCoreSelectionLogic.select(player, itemId, () -> clearPlantHeartCoreState(player));
        GodPlayerFormController.completeTransition(player, before, "heart_core_selection", null);
    }

    public static void setSelectedPlantBrambleMask(ServerPlayer player, String blockId) {
        PlantBrambleMaskSelectionLogic.select(player, blockId);
    }

    /**
     * Per-tick heart-core state machine. Wrong alignment, an active bloomling form or no selected
     * heart core each reset the charge and release any root without particles. A rooted player is
     * only maintained. Otherwise any stance problem resets the charge, so the charge must build
     * over uninterrupted valid ticks before rootPlantHeartCore runs.
     */
    public static void tickPlantHeartCore(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        UUID playerId = player.getUUID();
        if (alignment == null || alignment.godType() != GodType.PLANT) {
            PlantRootChargeLogic.clear(playerId);
            releasePlantHeartCoreRoot(player, false);
            return;
        }
        // Looked up before the bloomling check but only used after it; a null state means no
        // usable heart core is selected.
        BlockState heartCoreState = getSelectedPlantHeartCoreState(player);
        if (BloomlingFormLogic.isActive(player)) {
            PlantRootChargeLogic.clear(playerId);
            releasePlantHeartCoreRoot(player, false);
            return;
        }
        if (heartCoreState == null) {
            PlantRootChargeLogic.clear(playerId);
            releasePlantHeartCoreRoot(player, false);
            return;
        }
        RootedPlantRuntime.State rootedState = RootedPlantRuntime.get(playerId);
        // While rooted, no new charge is built; maintainRootedPlant alone decides whether the root
        // holds or breaks.
        if (rootedState != null) {
            maintainRootedPlant(player, rootedState);
            return;
        }
        // Only the null-ness of the reason matters here; the message text is not shown from this
        // path.
        if (getPlantHeartCoreChargeBlockReason(player, heartCoreState) != null) {
            PlantRootChargeLogic.clear(playerId);
            return;
        }
        // The anchor is the bottom centre of the player's block, for example a player in block
        // (10, 64, -3) gives (10.5, 64, -2.5). The charge logic receives it along with tickCount.
        Vec3 anchor = Vec3.atBottomCenterOf(player.blockPosition());
        PlantRootChargeLogic.Progress progress = PlantRootChargeLogic.advance(
                playerId,
                anchor,
                player.tickCount);
        if (progress != PlantRootChargeLogic.Progress.COMPLETE) {
            return;
        }
        // The charge is cleared after rooting so a later unroot starts a fresh charge instead of
        // reusing a completed one.
        rootPlantHeartCore(player, heartCoreState);
        PlantRootChargeLogic.clear(playerId);
    }

    /**
     * Checks the server runtime first and then the client mirror, so the same call answers on
     * either side; null ids are never rooted.
     */
    public static boolean isRootedPlant(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        return RootedPlantRuntime.isActive(playerId) || RootedPlantClientState.isRooted(playerId);
    }

    /**
     * Server runtime state wins over the client mirror when both exist; the result can be null
     * when neither side knows the player as rooted.
     */
    public static BlockState getRootedPlantBlockState(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        RootedPlantRuntime.State rooted = RootedPlantRuntime.get(playerId);
        if (rooted != null) {
            return rooted.blockState();
        }
        return RootedPlantClientState.rootedBlockState(playerId);
    }

    /**
     * The server height is floored at 1, so a stored height of 0 still reports 1; the client value
     * is returned without that floor. A null id also gives 1.
     */
    public static int getRootedPlantHeight(UUID playerId) {
        if (playerId == null) {
            return 1;
        }
        RootedPlantRuntime.State rooted = RootedPlantRuntime.get(playerId);
        if (rooted != null) {
            return Math.max(1, rooted.height());
        }
        return RootedPlantClientState.rootedHeight(playerId);
    }

    /**
     * Returns an immutable empty list for a missing or empty body, so callers can test isEmpty
     * instead of null.
     */
    private static List<RootedPlantBodyCodec.Part> getParts(RootedPlantRuntime.State rootedState) {
        if (rootedState == null || rootedState.bodyParts().isEmpty()) {
            return List.of();
        }
        return rootedState.bodyParts();
    }

    /**
     * Prefers the server body; otherwise rebuilds parts from the client mirror, skipping entries
     * whose block state is null or air, so the returned list can be shorter than the client list.
     */
    private static List<RootedPlantBodyCodec.Part> getParts(UUID playerId) {
        if (playerId == null) {
            return List.of();
        }
        RootedPlantRuntime.State rootedState = RootedPlantRuntime.get(playerId);
        if (rootedState != null) {
            return getParts(rootedState);
        }
        List<RootedPlantClientState.RootedPlantPart> clientParts = RootedPlantClientState.rootedParts(playerId);
        if (clientParts.isEmpty()) {
            return List.of();
        }
        List<RootedPlantBodyCodec.Part> parts = new ArrayList<>(clientParts.size());
        for (RootedPlantClientState.RootedPlantPart part : clientParts) {
            BlockState state = part.blockState();
            if (state == null || state.isAir()) {
                continue;
            }
            parts.add(new RootedPlantBodyCodec.Part(part.x(), part.y(), part.z(), state));
        }
        return parts;
    }

    /**
     * Returns null when the player has no body parts, which includes every unrooted player; a
     * non-null result is computed from the parts' offsets and states.
     */
    public static EntityDimensions getRootedPlantDimensions(Player player) {
        if (player == null) {
            return null;
        }
        List<RootedPlantBodyCodec.Part> bodyParts = getParts(player.getUUID());
        if (bodyParts.isEmpty()) {
            return null;
        }
        return RootedPlantGeometry.dimensions(bodyParts);
    }

    /**
     * The dimensions can be null here for an unrooted player, and that null is passed to the
     * geometry helper unchanged.
     */
    public static float getRootedPlantEyeHeight(Player player) {
        EntityDimensions dimensions = getRootedPlantDimensions(player);
        return RootedPlantGeometry.eyeHeight(dimensions);
    }

    public static void syncRootedPlantStates(ServerPlayer viewer) {
        RootedPlantRuntime.syncTo(viewer);
    }

    public static void syncRootedPlantStatesForAll(MinecraftServer server) {
        RootedPlantRuntime.syncAll(server);
    }

    public static void syncPlantHeartCoreSelections(ServerPlayer viewer) {
        PlantHeartCoreSelectionLogic.syncTo(viewer);
    }

    public static void syncPlantHeartCoreSelectionsForAll(MinecraftServer server) {
        PlantHeartCoreSelectionLogic.syncAll(server);
    }

    /**
     * Clears the persisted rooted flag first, then the in-progress charge, then releases the live
     * root without particles, so a later restorePersistedPlantHeartCoreRoot finds nothing to
     * restore.
     */
    public static void clearPlantHeartCoreState(ServerPlayer player) {
        CyriVanSavedData.get(player.serverLevel()).setPlantHeartCoreRooted(player.getUUID(), false);
        PlantRootChargeLogic.clear(player.getUUID());
        releasePlantHeartCoreRoot(player, false);
    }

    public static void suspendPlantHeartCoreState(ServerPlayer player) {
        RootedPlantLifecycle.suspend(player);
    }

    /**
     * Re-roots a player from saved data only when they are plant aligned, flagged as rooted and
     * not already active. If no heart core is selected any more, the persisted flag is cleared
     * instead so later calls stop retrying.
     */
    public static void restorePersistedPlantHeartCoreRoot(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.PLANT || !data.isPlantHeartCoreRooted(player.getUUID())) {
            return;
        }
        if (RootedPlantRuntime.isActive(player.getUUID())) {
            return;
        }
        BlockState heartCoreState = getSelectedPlantHeartCoreState(player);
        if (heartCoreState == null) {
            data.setPlantHeartCoreRooted(player.getUUID(), false);
            return;
        }
        restorePlantHeartCoreRoot(player, heartCoreState);
    }

    /**
     * The pick reaches six blocks and ignores fluids, since its last argument is false. Any face
     * of the hit block is accepted; a miss or a client-side level returns 0 with no message.
     */
    public static int activateGrowVine(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.PLANT) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.PLANT.displayName()));
            return 0;
        }
        HitResult rawHit = player.pick(6.0D, 0.0F, false);
        if (!(rawHit instanceof BlockHitResult hit) || rawHit.getType() != HitResult.Type.BLOCK) {
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        return placeGrowVine(player, level, alignment, hit);
    }

    /**
     * Only the top face of a block is accepted, so clicking the side of a block does nothing and
     * returns 0.
     */
    public static int activatePlantSnare(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.PLANT) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.PLANT.displayName()));
            return 0;
        }
        HitResult rawHit = player.pick(6.0D, 0.0F, false);
        if (!(rawHit instanceof BlockHitResult hit) || rawHit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) {
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        return placePlantSnare(player, level, hit);
    }

    /**
     * Shorthand for the non-advanced grapple; alignment checks are left to PlantGrappleLogic.
     */
    public static int activateVineGrapple(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        return PlantGrappleLogic.activate(player, alignment, false);
    }

    public static int activateVineGrapple(
            ServerPlayer player,
            CyriVanSavedData.DivineAlignment alignment,
            boolean advanced) {
        return PlantGrappleLogic.activate(player, alignment, advanced);
    }

    /**
     * Accepts any face, unlike the snare; the hedge is placed on the side of the clicked block
     * that was hit.
     */
    public static int activateBrambleHedge(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.PLANT) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.PLANT.displayName()));
            return 0;
        }
        HitResult rawHit = player.pick(6.0D, 0.0F, false);
        if (!(rawHit instanceof BlockHitResult hit) || rawHit.getType() != HitResult.Type.BLOCK) {
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        return placeBrambleHedge(player, level, hit);
    }

    public static int activateWaterBloom(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.PLANT) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.PLANT.displayName()));
            return 0;
        }
        HitResult rawHit = player.pick(6.0D, 0.0F, false);
        if (!(rawHit instanceof BlockHitResult hit) || rawHit.getType() != HitResult.Type.BLOCK) {
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        return placeWaterBloom(player, level, hit);
    }

    /**
     * A block hit blesses that block's growth. When the pick misses, the player tries to bonemeal
     * their own rooted body, which only succeeds if they are currently rooted. Returns 1 on
     * success, 0 otherwise.
     */
    public static int activateFertilize(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.PLANT) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.PLANT.displayName()));
            return 0;
        }
        HitResult hit = player.pick(6.0D, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            return tryBlessPlantGrowth(player, player.serverLevel(), blockHit.getBlockPos()) ? 1 : 0;
        }
        return tryBonemealRootedPlant(player, player) ? 1 : 0;
    }

    /**
     * Restricted to the GOD role, so plant followers are refused with the same wrong-god message
     * that other gods get. Success always returns 1 after handing over one plant essence.
     */
    public static int activateForgePlantEssence(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.PLANT || alignment.role() != DivineRole.GOD) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.PLANT.displayName()));
            return 0;
        }
        GodSupportLogic.giveEssenceToPlayer(player, new ItemStack(GodItems.PLANT_ESSENCE.get()), "cyrivan.ability.forge_plant_essence");
        return 1;
    }

    /**
     * Seed-use path for placing the selected structure at the clicked block. Only bramble may use
     * a side or bottom face. One shared PLANT_PLACEMENT cooldown covers every mode, while the
     * faith cost comes from the selected mode's ability and is charged to followers only. Faith,
     * cooldown and one seed are spent only when placement returns exactly 1.
     */
    public static boolean tryPlantSelectedStructure(
            ServerPlayer player,
            ServerLevel level,
            CyriVanSavedData data,
            CyriVanSavedData.DivineAlignment alignment,
            ItemStack seedStack,
            BlockPos clickedPos,
            Direction face) {
        if (alignment.godType() != GodType.PLANT) {
            return false;
        }
        PlantPlacementMode mode = GodPlayerStateLogic.getSelectedPlantPlacementMode(player);
        // Snare, vine and water bloom are refused on any face but the top; bramble skips this
        // check because it is placed beside the clicked face.
        if (face != Direction.UP && mode != PlantPlacementMode.BRAMBLE) {
            return false;
        }
        GodAbility selectedAbility = mode.ability();
        GodAbility cooldownAbility = GodAbility.PLANT_PLACEMENT;
        if (GodSupportLogic.isOnCooldown(player, cooldownAbility)) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(
                    "cyrivan.ability.cooldown",
                    GodSupportLogic.formatSeconds(GodSupportLogic.getRemainingCooldownTicks(player, cooldownAbility))));
            GodPlayerStateLogic.syncHud(player, data);
            return false;
        }
        // Gods pay nothing. For example, a follower holding 3 faith with a configured cost of 5 is
        // refused with the faith_low message and no placement is attempted.
        int faithCost = alignment.role() == DivineRole.FOLLOWER ? selectedAbility.configuredFollowerFaithCost() : 0;
        if (faithCost > 0 && data.getFaith(player.getUUID()) < faithCost) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.faith_low", faithCost));
            GodPlayerStateLogic.syncHud(player, data);
            return false;
        }

        // A synthetic hit at the clicked block's centre with the clicked face, so the same
        // placement methods serve the ray-picked abilities and the seed path; each offsets from
        // getBlockPos by the face where it needs to.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(clickedPos), face, clickedPos, false);
        // The switch has no default, so it must cover every mode; adding a mode to
        // PlantPlacementMode will not compile until a case is added here and in
        // getPlantSelectionHintKey.
        int result = switch (mode) {
            case VINE -> placeGrowVine(player, level, alignment, hit);
            case SNARE -> placePlantSnare(player, level, hit);
            case BRAMBLE -> placeBrambleHedge(player, level, hit);
            case WATER -> placeWaterBloom(player, level, hit);
        };
        // Any result other than 1 counts as failure, so nothing is consumed and only the HUD is
        // refreshed.
        if (result != 1) {
            GodPlayerStateLogic.syncHud(player, data);
            return false;
        }
        if (faithCost > 0) {
            data.consumeFaith(player.getUUID(), faithCost);
        }
        GodSupportLogic.startCooldown(player, cooldownAbility);
        // The seed is shrunk only after a successful placement, never on refusal.
        seedStack.shrink(1);
        GodPlayerStateLogic.syncHud(player, data);
        return true;
    }

    /**
     * Empty stacks never count. Seed tags are checked first; otherwise the item must be a block
     * item named after the item whose default block is a crop, a bush, or tagged as crops or
     * saplings.
     */
    public static boolean isSeedStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.is(Tags.Items.SEEDS) || stack.is(ItemTags.VILLAGER_PLANTABLE_SEEDS)) {
            return true;
        }
        return stack.getItem() instanceof ItemNameBlockItem seedItem
                && isSeedPlantState(seedItem.getBlock().defaultBlockState());
    }

    private static boolean isSeedPlantState(BlockState state) {
        return state.getBlock() instanceof CropBlock
                || state.getBlock() instanceof BushBlock
                || state.is(BlockTags.CROPS)
                || state.is(BlockTags.SAPLINGS);
    }

    public static boolean shouldIgnorePlantBramble(Entity entity) {
        return PlantDefensePolicy.shouldIgnore(entity);
    }

    /**
     * Deals 1.0 damage, half a heart, with no attacking entity, and only when the block at pos is
     * a bramble and the player is not one the brambles ignore.
     */
    public static void hurtPlantBramblePoke(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (shouldIgnorePlantBramble(player) || !isPlantBrambleState(level.getBlockState(pos))) {
            return;
        }
        player.hurt(getPlantDefenseDamageSource(level, null), 1.0F);
    }

    public static DamageSource getPlantDefenseDamageSource(ServerLevel level, LivingEntity source) {
        return PlantDefensePolicy.damageSource(level, source);
    }

    public static void markPlantHostile(LivingEntity entity, int untilTick) {
        PlantDefensePolicy.markHostile(entity, untilTick);
    }

    public static void clearPlantHostility(LivingEntity entity) {
        PlantDefensePolicy.clearHostility(entity);
    }

    public static boolean isPlantHostile(LivingEntity entity, int currentTick) {
        return PlantDefensePolicy.isHostile(entity, currentTick);
    }

    public static void tickPlantTerritoryAggro(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        PlantDefensePolicy.updateTerritoryHostility(player, alignment);
    }

    public static boolean hasNearbyPlantDefense(ServerLevel level, BlockPos pos) {
        return PlantDefensePolicy.hasNearbyDefense(level, pos);
    }

    public static int plantHostilityDurationTicks() {
        return PlantDefensePolicy.hostilityDurationTicks();
    }

    public static boolean canPlacePlantVineBase(ServerLevel level, BlockPos supportPos, BlockPos basePos) {
        return PlantVineLifecycle.canPlaceBase(level, supportPos, basePos);
    }

    public static boolean canPlacePlantSnare(ServerLevel level, BlockPos supportPos, BlockPos basePos) {
        return PlantSnareLifecycle.canPlace(level, supportPos, basePos);
    }

    public static boolean canPlaceWaterBloom(ServerLevel level, BlockPos supportPos, BlockPos placePos) {
        return PlantWaterBloomLogic.canPlace(level, supportPos, placePos);
    }

    public static boolean canReplaceWithBramble(BlockState state) {
        return PlantBrambleLifecycle.canReplace(state);
    }

    /**
     * Places the killer's selected heart core near the death position; nothing happens without a
     * server level or when the selection is missing or air.
     */
    public static void tryPlantHeartCoreOnPlayerKill(ServerPlayer plantPlayer, BlockPos deathPos) {
        if (plantPlayer == null || deathPos == null || !(plantPlayer.level() instanceof ServerLevel level)) {
            return;
        }
        BlockState heartCoreState = getSelectedPlantHeartCoreState(plantPlayer);
        if (heartCoreState == null || heartCoreState.isAir()) {
            return;
        }
        PlantHeartCorePlacementLogic.placeNear(level, deathPos, heartCoreState);
    }

    public static boolean isValidPlantVineSupport(BlockState state) {
        return PlantVineLifecycle.isValidSupport(state);
    }

    public static List<BlockPos> findNearbyExtinguishableFires(ServerLevel level, BlockPos origin, int radius) {
        return PlantWaterBloomLogic.findFires(level, origin, radius);
    }

    public static List<LivingEntity> findNearbyBurningEntities(ServerLevel level, BlockPos origin, int radius) {
        return PlantWaterBloomLogic.findBurningEntities(level, origin, radius);
    }

    public static void extinguishFireAt(ServerLevel level, BlockPos pos) {
        PlantWaterBloomLogic.extinguish(level, pos);
    }

    /**
     * Extinguishes directly on the entity rather than through the water-bloom helper.
     */
    public static void extinguishBurningEntity(LivingEntity entity) {
        entity.clearFire();
    }

    public static Vec3 getWaterBloomSprayTarget(ServerLevel level, BlockPos origin, BlockPos target) {
        return PlantWaterBloomLogic.sprayTarget(level, origin, target);
    }

    public static void emitWaterBloomSpray(ServerLevel level, BlockPos origin, Vec3 end) {
        PlantWaterBloomLogic.emitSpray(level, origin, end);
    }

    public static int getPlantVineLimit(CyriVanSavedData.DivineAlignment alignment) {
        return PlantVineLifecycle.limit(alignment);
    }

    public static int getPlantVineGrowthInterval() {
        return PlantVineLifecycle.growthInterval();
    }

    public static int getEnemyBrokenPlantVineRegrowthInterval() {
        return PlantVineLifecycle.enemyBreakRegrowthInterval();
    }

    public static void placePlantVineColumn(
            ServerLevel level,
            CyriVanWorldData worldData,
            UUID ownerId,
            BlockPos basePos,
            int height,
            long nextGrowthTick) {
        PlantVineLifecycle.place(level, worldData, ownerId, basePos, height, nextGrowthTick);
    }

    public static boolean growPlantVineColumn(
            ServerLevel level,
            CyriVanWorldData worldData,
            CyriVanWorldData.PlantVineColumn column,
            int amount) {
        return PlantVineLifecycle.grow(level, worldData, column, amount);
    }

    /**
     * Holy plants (plant vines and brambles) are tried first. Otherwise the block must be a
     * bonemealable target and must pass its own success roll; a failed roll returns false having
     * changed nothing. Success raises the same level event and message as the holy paths.
     */
    public static boolean tryBlessPlantGrowth(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (tryBlessHolyPlantGrowth(player, level, pos, state)) {
            return true;
        }
        if (!(state.getBlock() instanceof BonemealableBlock bonemealable) || !bonemealable.isValidBonemealTarget(level, pos, state)) {
            return false;
        }
        if (!bonemealable.isBonemealSuccess(level, level.random, pos, state)) {
            return false;
        }
        bonemealable.performBonemeal(level, level.random, pos, state);
        level.levelEvent(1505, pos, 0);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.plant_growth_blessing"));
        return true;
    }

    /**
     * A plant vine grows its registered column by one block; a vine with no registered column
     * returns false. There is no owner check on this path. A bramble instead gets its repair
     * boosted. Any other block returns false so tryBlessPlantGrowth can fall back to bonemeal.
     */
    public static boolean tryBlessHolyPlantGrowth(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        if (state.is(GodBlocks.PLANT_VINE.get())) {
            CyriVanWorldData.PlantVineColumn column = worldData.plantVineAt(level.dimension(), pos).orElse(null);
            if (column == null || !growPlantVineColumn(level, worldData, column, 1)) {
                return false;
            }
            level.levelEvent(1505, pos, 0);
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.plant_growth_blessing"));
            return true;
        }
        if (isPlantBrambleState(state)) {
            if (!boostPlantBrambleRepair(level, pos)) {
                return false;
            }
            level.levelEvent(1505, pos, 0);
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.plant_growth_blessing"));
            return true;
        }
        return false;
    }

    public static boolean boostPlantBrambleRepair(ServerLevel level, BlockPos origin) {
        return PlantBrambleLifecycle.boostRepair(level, origin);
    }

    /**
     * Drops only the cached entry; the saved-data copy stays, so the next
     * getSelectedPlantPlacementMode reloads the same mode.
     */
    public static void clearSelectedPlantPlacement(UUID playerId) {
        SELECTED_PLANT_PLACEMENTS.remove(playerId);
    }

    public static void clearPlantGrapple(UUID playerId) {
        PlantGrappleLogic.clear(playerId);
    }

    public static void clearPlantGrapple(ServerPlayer player, boolean showMessage) {
        PlantGrappleLogic.clear(player, showMessage);
    }

    public static boolean hasActivePlantGrapple(ServerPlayer player) {
        return PlantGrappleLogic.hasActive(player);
    }

    public static void updatePlantGrappleControl(
            ServerPlayer player,
            boolean reelIn,
            boolean extend,
            boolean zip,
            float forward,
            float strafe,
            boolean cancel) {
        PlantGrappleLogic.updateControl(player, reelIn, extend, zip, forward, strafe, cancel);
    }

    public static void clearPlantBrambleClimbControl(UUID playerId) {
        PlantBrambleClimbLogic.clear(playerId);
    }

    public static void updatePlantBrambleClimbControl(ServerPlayer player, boolean crouching, boolean jumping) {
        PlantBrambleClimbLogic.update(player, crouching, jumping);
    }

    public static boolean isPlantBrambleClimbJumping(Player player) {
        return PlantBrambleClimbLogic.isJumping(player);
    }

    public static boolean isPlantBrambleClimbCrouching(Player player) {
        return PlantBrambleClimbLogic.isCrouching(player);
    }

    public static void tickPlantBrambleClimb(ServerPlayer player) {
        PlantBrambleClimbLogic.tick(player);
    }

    /**
     * A null mode becomes VINE. The choice is written to both the cache and saved data so the two
     * stay equal, then the player sees the mode-specific hint and the HUD is resynced.
     */
    public static void setSelectedPlantPlacementMode(ServerPlayer player, PlantPlacementMode mode) {
        PlantPlacementMode selected = mode == null ? PlantPlacementMode.VINE : mode;
        SELECTED_PLANT_PLACEMENTS.put(player.getUUID(), selected);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        data.setSelectedPlantPlacement(player.getUUID(), selected.id());
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(
                getPlantSelectionHintKey(selected),
                Component.translatable(selected.translationKey())));
        GodPlayerStateLogic.syncHud(player, data);
    }

    private static String getPlantSelectionHintKey(PlantPlacementMode selected) {
        return switch (selected) {
            case VINE -> "cyrivan.ability.plant_menu.selected_vine_hint";
            case SNARE -> "cyrivan.ability.plant_menu.selected_snare_hint";
            case BRAMBLE -> "cyrivan.ability.plant_menu.selected_bramble_hint";
            case WATER -> "cyrivan.ability.plant_menu.selected_water_hint";
        };
    }

    /**
     * Cache hit first; on a miss the saved id is read with VINE's id as the default, converted to
     * a mode and cached, so saved data is read once per player until the entry is cleared.
     */
    public static PlantPlacementMode getSelectedPlantPlacementMode(ServerPlayer player) {
        PlantPlacementMode selected = SELECTED_PLANT_PLACEMENTS.get(player.getUUID());
        if (selected != null) {
            return selected;
        }
        selected = PlantPlacementMode.byId(CyriVanSavedData.get(player.serverLevel())
                .getSelectedPlantPlacement(player.getUUID(), PlantPlacementMode.VINE.id()));
        SELECTED_PLANT_PLACEMENTS.put(player.getUUID(), selected);
        return selected;
    }

    /**
     * Checks run in a fixed order and the first failure wins. For example, a crouching, grounded
     * player looking 45 degrees down gets the look-down reason because 45 is below 80. Water
     * blocks charging unless the selected heart core is aquatic. Null means every check passed.
     */
    private static String getPlantHeartCoreChargeBlockReason(ServerPlayer player, BlockState heartCoreState) {
        if (!player.isCrouching()) {
            return "Heart Core: crouch to root";
        }
        if (!player.onGround()) {
            return "Heart Core: stand on the ground";
        }
        if (player.isPassenger()) {
            return "Heart Core: dismount first";
        }
        if (player.isInWaterOrBubble() && !PlantHeartCorePolicy.isAquatic(heartCoreState)) {
            return "Heart Core: leave the water";
        }
        if (player.getXRot() < PLANT_HEART_CORE_ROOT_LOOK_DOWN_DEGREES) {
            return "Heart Core: look straight down";
        }
        return null;
    }

    /**
     * Breaks the root, with particles, on a dimension change or any break condition. Otherwise it
     * pins the player upright, stops swimming and sprinting, and refreshes a five-tick slowness so
     * it lapses soon after unrooting. It cancels fall damage, ticks pot and harvest logic,
     * nourishes every 40 ticks, grows when allowed and applies body contacts every fourth tick.
     */
    private static void maintainRootedPlant(ServerPlayer player, RootedPlantRuntime.State rootedState) {
        // The break check runs before setSprinting(false) below, so a sprint started since the
        // last tick still releases the root.
        if (rootedState.dimension() != player.level().dimension() || shouldBreakPlantHeartCoreRoot(player, rootedState)) {
            releasePlantHeartCoreRoot(player, true);
            return;
        }
        if (player.getForcedPose() != Pose.STANDING) {
            player.setForcedPose(Pose.STANDING);
        }
        if (player.isSwimming()) {
            player.setSwimming(false);
        }
        player.setSprinting(false);
        player.addEffect(GodSharedLogic.hiddenSelfEffect(
                MobEffects.MOVEMENT_SLOWDOWN,
                5,
                PLANT_HEART_CORE_ROOT_SLOWNESS_AMPLIFIER), player);
        player.fallDistance = 0.0F;
        // A true result from the pot tick means the rooted state changed in a way other players
        // must see, so all states are resynced.
        if (RootedPlantPotLogic.tick(player, rootedState.blockState())) {
            syncRootedPlantStatesForAll(player.serverLevel().getServer());
        }
        // Harvest can replace the state, so the reassigned value is the one used for nourishment,
        // growth and contacts on this same tick.
        rootedState = RootedPlantHarvestLogic.tick(player, rootedState);
        if (player.tickCount % PLANT_HEART_CORE_PHOTOSYNTHESIS_INTERVAL_TICKS == 0) {
            nourishRootedPlant(player, rootedState);
        }
        // Growth needs both the growth timing for this block state and at least one body part that
        // could survive near its position.
        if (RootedPlantGrowthLogic.shouldGrowThisTick(player, rootedState.blockState())
                && isRootedPlantGrowthEnvironmentValid(player, rootedState)) {
            advanceRootedPlantGrowth(player, rootedState, false);
        }
        if (player.tickCount % 4 == 0) {
            RootedPlantContactLogic.applyBodyContacts(player, rootedState);
        }
    }

    /**
     * Any of these releases the root: death, riding, a non-zero hurtTime from recent damage, an
     * arm swing, or sprinting.
     */
    private static boolean shouldBreakPlantHeartCoreRoot(ServerPlayer player, RootedPlantRuntime.State rootedState) {
        if (!player.isAlive()
                || player.isPassenger()
                || player.hurtTime > 0
                || player.swinging) {
            return true;
        }
        return player.isSprinting();
    }

    /**
     * Plant foliage lets through bloomlings, living entities consecrated to the plant god,
     * plant-aligned server players and, where only a client Player is present, players on a plant
     * alignment team. ServerPlayer is tested before Player because every ServerPlayer is also a
     * Player.
     */
    public static boolean shouldPhaseThroughPlantFoliage(Entity entity) {
        if (entity instanceof TerraBloomlingEntity) {
            return true;
        }
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }
        if (GodConsecrationLogic.hasConsecratedGod(living, GodType.PLANT)) {
            return true;
        }
        if (living instanceof ServerPlayer player) {
            return isPlantAligned(player);
        }
        if (living instanceof Player player) {
            Team team = player.getTeam();
            return team != null && GodAlignmentTeams.isPlantAlignmentTeamName(team.getName());
        }
        return false;
    }

    /**
     * Descending needs the same phase permission plus the rooting stance: crouching and pitch at
     * or above the 80 degree threshold.
     */
    public static boolean shouldDescendThroughPlantFoliage(Player player) {
        return shouldPhaseThroughPlantFoliage(player)
                && player.isCrouching()
                && player.getXRot() >= PLANT_HEART_CORE_ROOT_LOOK_DOWN_DEGREES;
    }

    /**
     * Scans every block touched by the player's box, widened by 0.05 sideways and stretched 0.3
     * down, for a bramble or leaves cushion. For a player standing with feet at y 64.2 and a box
     * top of 66.0, minY is floor(63.9) = 63 and maxY is 66, so the block under the feet is
     * included.
     */
    public static boolean shouldNegatePlantFoliageFall(ServerPlayer player) {
        if (!shouldPhaseThroughPlantFoliage(player)) {
            return false;
        }
        // The 0.05 widening lets a cushion block count when the player's edge is only touching it.
        AABB landingBox = player.getBoundingBox().inflate(0.05D, 0.0D, 0.05D).expandTowards(0.0D, -0.3D, 0.0D);
        int minX = Mth.floor(landingBox.minX);
        int minY = Mth.floor(landingBox.minY);
        int minZ = Mth.floor(landingBox.minZ);
        int maxX = Mth.floor(landingBox.maxX);
        int maxY = Mth.floor(landingBox.maxY);
        int maxZ = Mth.floor(landingBox.maxZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    if (isSoftPlantFallCushion(player.serverLevel().getBlockState(cursor))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null and air are rejected before the tag and bramble checks.
     */
    private static boolean isSoftPlantFallCushion(BlockState state) {
        return state != null && !state.isAir() && (isPlantBrambleState(state) || state.is(BlockTags.LEAVES));
    }

    public static boolean isValidPlantBrambleMask(ItemStack stack) {
        return PlantBrambleMaskSelectionLogic.isValid(stack);
    }

    public static boolean isValidPlantBrambleMask(BlockState state) {
        return PlantBrambleMaskSelectionLogic.isValid(state);
    }

    public static BlockState getSelectedPlantBrambleMaskState(ServerPlayer player) {
        return PlantBrambleMaskSelectionLogic.selectedState(player);
    }

    /**
     * Counts both bramble blocks and blocks the heart-core policy treats as foliage.
     */
    public static boolean isPlantFoliage(BlockState state) {
        return isPlantBrambleState(state) || PlantHeartCorePolicy.isFoliage(state);
    }

    /**
     * Entering the root resyncs everyone through the callback, then a particle puff is spawned at
     * the anchor the lifecycle chose.
     */
    private static void rootPlantHeartCore(ServerPlayer player, BlockState heartCoreState) {
        RootedPlantRuntime.State rootedState = RootedPlantLifecycle.enter(player, heartCoreState, () -> {
            syncRootedPlantStatesForAll(player.serverLevel().getServer());
            syncPlantHeartCoreSelectionsForAll(player.serverLevel().getServer());
        });
        RootedPlantEffects.spawnPuff(player.serverLevel(), rootedState.anchorPos(), heartCoreState);
    }

    /**
     * The lifecycle returns the released state, or null when nothing was rooted, so the puff only
     * appears for a real release and only when showParticles is true. The puff is placed at the
     * player's current position using the released block state.
     */
    private static void releasePlantHeartCoreRoot(ServerPlayer player, boolean showParticles) {
        RootedPlantRuntime.State rootedPlantState = RootedPlantLifecycle.release(player, () -> {
            syncRootedPlantStatesForAll(player.serverLevel().getServer());
            syncPlantHeartCoreSelectionsForAll(player.serverLevel().getServer());
        });
        if (rootedPlantState != null && showParticles) {
            RootedPlantEffects.spawnPuff(player.serverLevel(), player.position(), rootedPlantState.blockState());
        }
    }

    private static void restorePlantHeartCoreRoot(ServerPlayer player, BlockState heartCoreState) {
        RootedPlantLifecycle.restore(player, heartCoreState);
    }

    /**
     * Gives one food point with saturation modifier 1.0, but only while the body could survive
     * where it stands.
     */
    private static void nourishRootedPlant(ServerPlayer player, RootedPlantRuntime.State rootedState) {
        if (!isRootedPlantGrowthEnvironmentValid(player, rootedState)) {
            return;
        }
        player.getFoodData().eat(1, 1.0F);
    }

    /**
     * True as soon as any non-air body part could survive at its offset from the player's current
     * block position or one block around it. This uses player.blockPosition(), not the stored
     * anchor, and an empty body is never valid.
     */
    private static boolean isRootedPlantGrowthEnvironmentValid(ServerPlayer player, RootedPlantRuntime.State rootedState) {
        if (player == null || rootedState == null || rootedState.bodyParts().isEmpty()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        BlockPos anchorPos = player.blockPosition();
        for (RootedPlantBodyCodec.Part part : rootedState.bodyParts()) {
            if (part.state() == null || part.state().isAir()) {
                continue;
            }
            if (canStateSurviveNear(level, anchorPos.offset(part.x(), part.y(), part.z()), part.state())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests seven positions in order: the position itself, below, above, then the four horizontal
     * neighbours; the first that works returns true.
     */
    private static boolean canStateSurviveNear(ServerLevel level, BlockPos rootPos, BlockState state) {
        if (canStateSurviveAt(level, rootPos, state)) {
            return true;
        }
        if (canStateSurviveAt(level, rootPos.below(), state) || canStateSurviveAt(level, rootPos.above(), state)) {
            return true;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (canStateSurviveAt(level, rootPos.relative(direction), state)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canStateSurviveAt(ServerLevel level, BlockPos pos, BlockState state) {
        return RootedPlantGrowthLogic.canStateSurviveAt(level, pos, state);
    }

    /**
     * Only works on a target that is rooted in the dimension it is currently in; growth is
     * advanced with the bonemealed flag set.
     */
    public static boolean tryBonemealRootedPlant(ServerPlayer actor, ServerPlayer target) {
        if (actor == null || target == null) {
            return false;
        }
        RootedPlantRuntime.State rootedState = RootedPlantRuntime.get(target.getUUID());
        if (rootedState == null || rootedState.dimension() != target.level().dimension()) {
            return false;
        }
        return advanceRootedPlantGrowth(target, rootedState, true);
    }

    /**
     * Null players fail early; a successful harvest resyncs rooted states and selections to all
     * players through the callback.
     */
    public static boolean tryHarvestRootedPlant(ServerPlayer harvester, ServerPlayer target, ItemStack tool) {
        if (harvester == null || target == null) {
            return false;
        }
        return RootedPlantHarvestLogic.tryHarvest(harvester, target, tool, () -> {
            syncRootedPlantStatesForAll(target.serverLevel().getServer());
            syncPlantHeartCoreSelectionsForAll(target.serverLevel().getServer());
        });
    }

    /**
     * Shared by natural growth and bonemeal; the flag tells the growth logic which case it is, and
     * a growth step resyncs everyone through the callback.
     */
    private static boolean advanceRootedPlantGrowth(
            ServerPlayer player,
            RootedPlantRuntime.State rootedState,
            boolean bonemealed) {
        return RootedPlantGrowthLogic.advance(player, rootedState, bonemealed, () -> {
            syncRootedPlantStatesForAll(player.serverLevel().getServer());
            syncPlantHeartCoreSelectionsForAll(player.serverLevel().getServer());
        });
    }

    /**
     * Skips dead entities and players without a selected heart core; otherwise the selected
     * block's contact effect is applied to the entity even when the player is not rooted.
     */
    public static void applySelectedPlantHeartCoreTouch(ServerPlayer player, Entity entity) {
        if (player == null || entity == null || !entity.isAlive()) {
            return;
        }
        BlockState heartCoreState = getSelectedPlantHeartCoreState(player);
        if (heartCoreState == null) {
            return;
        }
        RootedPlantContactLogic.applySelectedContact(player, entity, heartCoreState);
    }

    public static BlockState getSelectedPlantHeartCoreState(ServerPlayer player) {
        return PlantHeartCoreSelectionLogic.selectedState(player);
    }

    public static boolean isValidPlantHeartCore(ItemStack stack) {
        return PlantHeartCorePolicy.isValid(stack);
    }

    /**
     * Evaluated from the current selection each call, so changing the heart core changes the
     * answer immediately.
     */
    public static boolean hasAquaticPlantHeartCore(ServerPlayer player) {
        return PlantHeartCorePolicy.isAquatic(getSelectedPlantHeartCoreState(player));
    }

    /**
     * Water breathing of 40 ticks at amplifier 0; the final argument decides whether the effect is
     * kept, and it is true only for a non-null player with an aquatic heart core.
     */
    public static void applyPlantPassive(ServerPlayer player) {
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.WATER_BREATHING, 40, 0, player != null && hasAquaticPlantHeartCore(player));
    }

    /**
     * Permanent removal is allowed exactly when the breaker is plant aligned.
     */
    public static void handlePlantBrambleBreak(ServerPlayer player, ServerLevel level, BlockPos pos) {
        handlePlantBrambleBreak(player, level, pos, isPlantAligned(player));
    }

    public static void handlePlantBrambleBreak(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            boolean canRemovePermanently) {
        // Break handling gets a plant-defence damage source with no attacking entity.
        PlantBrambleLifecycle.handleBreak(
                player,
                level,
                pos,
                canRemovePermanently,
                getPlantDefenseDamageSource(level, null));
    }

    /**
     * Only every 20th server tick schedules validation; the other ticks return at once.
     */
    public static void tickPlantBrambles(MinecraftServer server) {
        if (server.getTickCount() % PLANT_BRAMBLE_REPAIR_TICK_INTERVAL != 0) {
            return;
        }
        GodPlantWorldWork.scheduleBrambleValidation(server);
    }

    public static void tickPlantGrapple(ServerPlayer player) {
        PlantGrappleLogic.tick(player);
    }

    /**
     * Clicking an existing vine grows its column by one when the caller owns it and it is below
     * the configured maximum height. Any other click starts a new one-block vine on the clicked
     * face, once the consecration check, the base check and the per-player vine limit all pass;
     * its first growth is due one growth interval from now. Returns 1 on success, 0 otherwise.
     */
    public static int placeGrowVine(ServerPlayer player, ServerLevel level, CyriVanSavedData.DivineAlignment alignment, BlockHitResult hit) {
        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        BlockPos clickedPos = hit.getBlockPos();
        BlockState clickedState = level.getBlockState(clickedPos);
        if (clickedState.is(GodBlocks.PLANT_VINE.get())) {
            // On the grow path the consecration check uses the clicked vine itself, not a
            // neighbour.
            if (!canPlaceFloraStructure(player, level, clickedPos)) {
                return 0;
            }
            CyriVanWorldData.PlantVineColumn column = worldData.plantVineAt(level.dimension(), clickedPos).orElse(null);
            if (column == null || !column.ownerId().equals(player.getUUID())) {
                return 0;
            }
            if (column.height() >= GodTuning.plantVineMaxHeight()) {
                return 0;
            }
            if (!growPlantVineColumn(level, worldData, column, 1)) {
                return 0;
            }
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.grow_vine"));
            return 1;
        }

        // The clicked face is both the placement offset and the growth direction; for example
        // stone at (0, 64, 0) clicked on its north face puts the base at (0, 64, -1) growing
        // north.
        Direction growthDirection = hit.getDirection();
        BlockPos basePos = clickedPos.relative(growthDirection);
        if (!canPlaceFloraStructure(player, level, basePos)) {
            return 0;
        }
        if (!canPlacePlantVineBase(level, clickedPos, basePos)) {
            return 0;
        }
        // At the limit no new vine is placed; for example with a limit of 3, a player who already
        // has 3 vines is refused.
        if (worldData.countPlantVines(player.getUUID()) >= getPlantVineLimit(alignment)) {
            return 0;
        }
        PlantVineLifecycle.place(
                level,
                worldData,
                player.getUUID(),
                basePos,
                1,
                level.getGameTime() + getPlantVineGrowthInterval(),
                growthDirection);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.grow_vine"));
        return 1;
    }

    /**
     * Consecration is checked at the block above the clicked one, matching the top-face snare
     * placement.
     */
    public static int placePlantSnare(ServerPlayer player, ServerLevel level, BlockHitResult hit) {
        if (!canPlaceFloraStructure(player, level, hit.getBlockPos().above())) {
            return 0;
        }
        return PlantSnareLifecycle.place(player, level, hit);
    }

    /**
     * The placement position is the neighbour on the clicked face; the player's selected bramble
     * mask state is passed so the hedge can take that block's look.
     */
    public static int placeBrambleHedge(ServerPlayer player, ServerLevel level, BlockHitResult hit) {
        BlockPos placePos = hit.getBlockPos().relative(hit.getDirection());
        if (!canPlaceFloraStructure(player, level, placePos)) {
            return 0;
        }
        if (!PlantBrambleLifecycle.place(player, level, hit, PlantBrambleMaskSelectionLogic.selectedState(player))) {
            return 0;
        }
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.bramble_hedge"));
        return 1;
    }

    public static void applyPlantBrambleMask(ServerLevel level, BlockPos pos, String blockId) {
        PlantBrambleLifecycle.applyMask(level, pos, blockId);
    }

    public static boolean isPlantBrambleState(BlockState state) {
        return PlantBrambleLifecycle.isState(state);
    }

    /**
     * Consecration is checked at the neighbour on the clicked face before the water-bloom logic
     * places anything.
     */
    public static int placeWaterBloom(ServerPlayer player, ServerLevel level, BlockHitResult hit) {
        BlockPos placePos = hit.getBlockPos().relative(hit.getDirection());
        if (!canPlaceFloraStructure(player, level, placePos)) {
            return 0;
        }
        return PlantWaterBloomLogic.place(player, level, hit);
    }

    /**
     * Only enemy-consecrated ground blocks flora; the refusal shows a message, so callers can
     * return 0 without one of their own.
     */
    private static boolean canPlaceFloraStructure(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!GodConsecrationLogic.isEnemyConsecratedGround(level, pos, player)) {
            return true;
        }
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.consecration.enemy_build_blocked"));
        return false;
    }

    public static void tickPlantSnares(MinecraftServer server) {
        GodPlantWorldWork.scheduleSnares(server);
    }

    /**
     * Package-private so code in this package can run a single snare; allowTargetScan is passed
     * straight through to the snare lifecycle.
     */
    static boolean processPlantSnare(
            ServerLevel level,
            CyriVanWorldData worldData,
            CyriVanWorldData.PlantSnareTrap trap,
            boolean allowTargetScan) {
        return PlantSnareLifecycle.process(level, worldData, trap, allowTargetScan);
    }

    public static void tickPlantWaterBlooms(MinecraftServer server) {
        GodPlantWorldWork.scheduleWaterBlooms(server);
    }

    /**
     * Package-private like the snare processor; handles one water-bloom site.
     */
    static boolean processPlantWaterBloomSite(
            ServerLevel level,
            CyriVanWorldData worldData,
            CyriVanWorldData.PlantWaterBloomSite site) {
        return PlantWaterBloomLogic.process(level, worldData, site);
    }

    /**
     * The given block state is handed to the regrowth logic along with its position.
     */
    public static void queuePlantRegrowth(ServerLevel level, BlockPos pos, BlockState state) {
        PlantRegrowthLogic.queue(level, pos, state);
    }

    public static void tickPlantRegrowth(MinecraftServer server) {
        PlantRegrowthLogic.schedule(server);
    }

    public static boolean isPlantSnareEnemy(CyriVanWorldData.PlantSnareTrap trap, LivingEntity entity) {
        return PlantSnareLifecycle.isEnemy(trap, entity);
    }

    public static boolean isPlantSnarePresent(ServerLevel level, BlockPos basePos) {
        return PlantSnareLifecycle.isPresent(level, basePos);
    }

    public static BlockPos getPlantSnareBase(ServerLevel level, BlockPos pos) {
        return PlantSnareLifecycle.base(level, pos);
    }

    /**
     * allowRegrow is passed through to the vine lifecycle unchanged.
     */
    public static boolean breakPlantVineAt(ServerLevel level, BlockPos hitPos, boolean allowRegrow) {
        return PlantVineLifecycle.breakAt(level, hitPos, allowRegrow);
    }

    /**
     * Severs a vine lash at pos; restoreGrowth is passed through unchanged.
     */
    public static boolean severPlantVineLashAt(ServerLevel level, BlockPos pos, boolean restoreGrowth) {
        return PlantVineLashRuntime.severAt(level, pos, restoreGrowth);
    }

    public static void handlePlantVineRandomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        PlantVineLifecycle.randomTick(level, pos, random);
    }

    public static void tickPlantVines(MinecraftServer server) {
        GodPlantWorldWork.scheduleVineHives(server);
    }

    /**
     * Unlike the snare, water-bloom and vine ticks, which go through GodPlantWorldWork scheduling,
     * lashes are ticked directly.
     */
    public static void tickPlantVineLashes(MinecraftServer server) {
        PlantVineLashRuntime.tick(server);
    }

    /**
     * Gives the vine lash runtime a chance to steer this mob's aggression.
     */
    public static void drivePlantVineAggro(Mob mob) {
        PlantVineLashRuntime.driveMonsterAggro(mob);
    }
}
