/*
 * Runs the server-side rules for church altars: claiming one with an essence item, prayers, themed
 * offerings, creative fuel, sieges by a rival faith, and the consecrated-ground territory that
 * each claimed altar owns. Player actions enter through the public use methods, and
 * tickChurchAltar drives the siege, record, discovery, villager and theme-sampling steps each time
 * it is called. Every path that changes an altar's claim or level goes through
 * ensureChurchTerritory. That method creates or resizes the territory node through
 * GodTerritoryLifecycle and GodTerritoryExpansionPlanner, then refreshes the saved altar record
 * and resyncs consecrated ground. Altar state reaches clients as ChurchAltarSyncPacket entries
 * built by createAltarEntry.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.support.EssenceItem;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.network.ChurchAltarSyncPacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.OpenChurchAltarScreenPacket;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Holds only static members, and the private constructor blocks instances. All changing state
 * lives in the altar block entity, CyriVanSavedData and CyriVanWorldData.
 */
public final class GodChurchLogic {
    /**
     * Cost of claiming an unclaimed altar. Fungal followers who are not gods pay it as hunger,
     * converted by GodFungalLogic.hungerCostForFaith; everyone else pays faith. It is also the
     * stored faith that creative fuel adds to a drained claimed altar.
     */
    public static final int CLAIM_FAITH_COST = 25;
    public static final int DONATION_FAITH = 5;
    /**
     * Stored faith removed from an altar each time its owner or a god of its faith applies a
     * matching essence.
     */
    public static final int DRAIN_FAITH_PER_ESSENCE = 25;
    /**
     * Half-width of the box inflated around the one-block altar box, so the siege area is a cube
     * about 25 blocks wide rather than a sphere.
     */
    private static final double SIEGE_RADIUS = 12.0;
    /**
     * 600 ticks is 30 seconds at the normal 20 ticks per second. After this long with no invader
     * in range, the siege counts as abandoned and invasion faith decays.
     */
    private static final long SIEGE_ABANDON_GRACE_TICKS = 600L;
    /**
     * Upper bound for radiusForLevel, first reached at level 26, where 12 + 26 × 2 = 64.
     */
    public static final int MAX_TERRITORY_RADIUS = 64;
    /**
     * Theme power is resampled only every 160 ticks (8 seconds), from 48 random positions within
     * ±24 blocks of the altar's height.
     */
    private static final int THEME_SAMPLE_INTERVAL_TICKS = 160;
    private static final int THEME_SAMPLE_BLOCKS = 48;
    private static final int THEME_SAMPLE_VERTICAL_RANGE = 24;
    /**
     * Half-width of the box in which non-spectator players automatically observe a claimed altar
     * on each tick call.
     */
    private static final double ALTAR_DISCOVERY_RANGE = 24.0;
    /**
     * An offering quest rewards 80 base XP plus 12 per altar level, and each completed quest adds
     * 0.05 to the experience multiplier.
     */
    private static final double OFFERING_QUEST_BASE_XP = 80.0;
    private static final double OFFERING_QUEST_LEVEL_XP = 12.0;
    private static final double OFFERING_QUEST_MULTIPLIER_BONUS = 0.05;
    /**
     * Block tag cyrivan:fire_altar_offerings; membership adds 3 to a block's fire theme score.
     */
    private static final TagKey<Block> FIRE_ALTAR_OFFERINGS = BlockTags.create(ResourceLocation.fromNamespaceAndPath("cyrivan", "fire_altar_offerings"));

    private GodChurchLogic() {
    }

    /**
     * Handles a player using an essence on an altar. On a claimed altar, the essence's faith picks
     * the path: the altar's own faith goes to handleDefendingEssence, any other faith starts a
     * siege through feedInvasion. An unclaimed altar needs three things before the claim: the
     * player must follow the essence's faith, the planner must allow a new territory at the
     * altar's radius, and the claim cost must be paid. Returns false only off the server or for a
     * non-essence item, so the caller can fall through; every other case returns true.
     */
    public static boolean claimWithEssence(ServerPlayer player, ChurchAltarBlockEntity altar, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level) || !(stack.getItem() instanceof EssenceItem essence)) {
            return false;
        }
        if (altar.isClaimed()) {
            if (essence.godType() == altar.godType()) {
                return handleDefendingEssence(player, level, altar);
            }
            return feedInvasion(player, level, altar, essence.godType(), stack);
        }
        // A drained altar refuses the claim, and the essence is kept.
        if (altar.isDrained()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.drained"));
            return true;
        }

        CyriVanSavedData data = CyriVanSavedData.get(level);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != essence.godType()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.wrong_faith", essence.godType().displayName()));
            return true;
        }

        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        // The territory check runs before payment, so a blocked site costs the player nothing.
        if (!GodTerritoryExpansionPlanner.canCreate(level, worldData, essence.godType(), altar.getBlockPos(), altar.territoryRadius())) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.claim_blocked"));
            return true;
        }
        // Faith, food and saturation are snapshotted before paying, so a failed territory
        // placement below can restore exactly what was taken.
        int previousFaith = data.getFaith(player.getUUID());
        int previousFood = player.getFoodData().getFoodLevel();
        float previousSaturation = player.getFoodData().getSaturationLevel();
        if (!consumeFaithResource(player, data, alignment, CLAIM_FAITH_COST)) {
            showLowFaithResource(player, alignment, CLAIM_FAITH_COST);
            return true;
        }
        // The claim must come first because ensureChurchTerritory returns null for unclaimed
        // altars. A null result is handled the same way as a rejection.
        altar.claim(essence.godType(), player.getUUID());
        GodTerritoryExpansionPlanner.ResizeResult claimResult = ensureChurchTerritory(level, altar, null);
        if (claimResult == null || claimResult.status() == GodTerritoryExpansionPlanner.ResizeStatus.REJECTED) {
            // Territory could not be placed: undo the claim and refund the spent resource
            altar.clearFailedClaim();
            if (usesFungalHunger(data, player, alignment)) {
                GodFungalLogic.restoreHunger(player, previousFood, previousSaturation);
            } else if (!data.isGod(player.getUUID())) {
                data.setFaith(player.getUUID(), previousFaith);
            }
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.claim_blocked"));
            GodPlayerStateLogic.syncHud(player, data);
            return true;
        }

        // The essence is used only once the claim and its territory have stuck; creative-mode
        // players keep it.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        GodPlayerStateLogic.syncHud(player, data);
        // A recovery target above the current level means the altar carries a recovery bonus,
        // announced with its target level and multiplier.
        if (altar.recoveryTargetLevel() > altar.level()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.claim_recovery",
                    essence.godType().displayName(), altar.recoveryTargetLevel(), format(altar.recoveryExperienceMultiplier())));
        } else {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.claim", essence.godType().displayName()));
        }
        // Opening the screen also records the claimant's observation of the altar and broadcasts
        // the new altar state.
        openAltarScreen(player, altar);
        return true;
    }

    /**
     * Prayer at an altar. Fungal followers are turned away before any other check. Unclaimed
     * altars show the claim cost, and followers of another faith are rejected. For a matching
     * follower, it marks the current in-game day, counts the player toward the community and
     * refreshes the territory with no resize cause. It then shows either the daily-prayer message
     * or a status summary.
     */
    public static boolean donateFaith(ServerPlayer player, ChurchAltarBlockEntity altar) {
        CyriVanSavedData prayerData = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment prayerAlignment = prayerData.getAlignment(player.getUUID()).orElse(null);
        if (prayerAlignment != null && prayerAlignment.godType() == GodType.FUNGAL) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.fungal_feed_only"));
            return true;
        }
        // Returns false only off the server; on the server, an unclaimed altar gets the claim-cost
        // hint instead.
        if (!(player.level() instanceof ServerLevel level) || !altar.isClaimed()) {
            if (player.level() instanceof ServerLevel) {
                GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.unclaimed", CLAIM_FAITH_COST));
                return true;
            }
            return false;
        }
        CyriVanSavedData data = CyriVanSavedData.get(level);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != altar.godType()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.wrong_faith", altar.godType().displayName()));
            return true;
        }
        // Day number from the day time at 24000 ticks per day; a day time of 50000 gives day 2.
        // The result of markPrayerDay chooses the daily-prayer message over the status summary.
        long day = level.getDayTime() / 24000L;
        boolean dailyPrayer = altar.markPrayerDay(day);
        altar.recordCommunityPlayer(player.getUUID());
        // Passing no cause means an existing node keeps its radius; only a brand-new node goes
        // through the planner, with CREATION.
        ensureChurchTerritory(level, altar, null);
        GodPlayerStateLogic.syncHud(player, data);
        if (dailyPrayer) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.daily_prayer",
                    altar.godType().displayName(), altar.level(), format(altar.experienceMultiplier()), format(altar.territoryThemePower())));
        } else {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.status",
                    altar.godType().displayName(), altar.level(), format(altar.experience()), altar.nextLevelExperience(),
                    format(altar.experienceMultiplier()), format(altar.offeringQuestProgress()), format(altar.offeringQuestTarget())));
        }
        return true;
    }

    /**
     * Creative fuel adds 10 altar levels whether or not the altar is claimed. A claimed altar then
     * has its territory resized as a level-up, and the message reports the actual radius. An
     * unclaimed altar only reports the change, for example from level 3 to 13. Every player in the
     * level receives the updated altar state.
     */
    public static boolean useCreativeAltarFuel(ServerPlayer player, ChurchAltarBlockEntity altar, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level) || altar == null || stack == null || stack.isEmpty()) {
            return false;
        }
        int oldLevel = altar.level();
        boolean claimed = altar.isClaimed();
        // A claimed but drained altar first gets 25 stored faith, the claim cost, before the
        // levels are added.
        if (claimed && altar.isDrained()) {
            altar.addStoredFaith(CLAIM_FAITH_COST);
        }
        altar.addLevels(10);
        if (claimed) {
            ensureChurchTerritory(level, altar, GodTerritoryExpansionPlanner.ResizeCause.ALTAR_LEVEL_UP);
        }
        syncChurchAltar(level, altar);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        if (claimed) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.creative_fuel.used",
                    altar.godType().displayName(), oldLevel, altar.level(), actualTerritoryRadius(level, altar)));
        } else {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.creative_fuel.used_unclaimed",
                    oldLevel, altar.level()));
        }
        return true;
    }

    /**
     * Sends the screen-opening packet, with the altar's full entry, to this player only. For a
     * claimed altar it also records the player's observation and broadcasts the altar's state to
     * every player in the level.
     */
    public static void openAltarScreen(ServerPlayer player, ChurchAltarBlockEntity altar) {
        if (!(player.level() instanceof ServerLevel level) || altar == null) {
            return;
        }
        CyriVanNetwork.sendToPlayer(player, new OpenChurchAltarScreenPacket(
                level.dimension().location().toString(),
                createAltarEntry(level, altar)
        ));
        if (altar.isClaimed()) {
            observeAltarForPlayer(level, altar, player);
            syncChurchAltar(level, altar);
        }
    }

    /**
     * Awards experience scaled by the altar's experience multiplier and its community multiplier;
     * for example, 128 base × 1.85 × 1.0 gives 236.8. A negative base is clamped to 0. The
     * territory is resized with ALTAR_LEVEL_UP only when the level rose, and is otherwise
     * refreshed with no cause.
     */
    public static void addQuestExperience(ServerLevel level, ChurchAltarBlockEntity altar, double baseExperience) {
        if (level == null || altar == null || !altar.isClaimed()) {
            return;
        }
        int oldLevel = altar.level();
        altar.addExperience(Math.max(0.0, baseExperience) * altar.experienceMultiplier() * altar.communityProgress().multiplier());
        ensureChurchTerritory(level, altar, altar.level() > oldLevel ? GodTerritoryExpansionPlanner.ResizeCause.ALTAR_LEVEL_UP : null);
        if (altar.level() > oldLevel) {
            int radius = actualTerritoryRadius(level, altar);
            Component message = Component.translatable("cyrivan.church.level_up", altar.godType().displayName(), altar.level(), radius);
            // The announce range is the larger of 48 blocks and radius + 16: radius 20 gives 48,
            // radius 40 gives 56. It is compared against squared distance to the altar's center.
            double announceRange = Math.max(48.0, radius + 16.0);
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(altar.getBlockPos().getCenter()) <= announceRange * announceRange) {
                    GodSupportLogic.showTransientPlayerMessage(player, message);
                }
            }
        }
    }

    /**
     * Natural growth that worshipping villagers carry to the altar. It takes no offering
     * multipliers; the territory only grows, and nearby players only hear of it, on a level-up.
     */
    public static void addNaturalExperience(ServerLevel level, ChurchAltarBlockEntity altar, double amount) {
        if (level == null || altar == null || !altar.isClaimed()) {
            return;
        }
        int oldLevel = altar.level();
        // The amount is clamped so the altar never receives a negative value.
        altar.addNaturalExperience(Math.max(0.0, amount));
        if (altar.level() <= oldLevel) {
            return;
        }
        ensureChurchTerritory(level, altar, GodTerritoryExpansionPlanner.ResizeCause.ALTAR_LEVEL_UP);
        int radius = actualTerritoryRadius(level, altar);
        Component message = Component.translatable("cyrivan.church.level_up", altar.godType().displayName(), altar.level(), radius);
        // Same announce rule as addQuestExperience: max(48, radius + 16), checked against squared
        // distance.
        double announceRange = Math.max(48.0, radius + 16.0);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(altar.getBlockPos().getCenter()) <= announceRange * announceRange) {
                GodSupportLogic.showTransientPlayerMessage(player, message);
            }
        }
    }

    /**
     * Scores a themed offering against the altar's faith and adds that score to the quest
     * progress. Items scoring 0 are refused and not consumed. Returns false when it cannot act at
     * all (client side, missing altar or stack, unclaimed altar), so the caller can treat the
     * click normally.
     */
    public static boolean offerQuestItem(ServerPlayer player, ChurchAltarBlockEntity altar, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level) || altar == null || stack == null || stack.isEmpty() || !altar.isClaimed()) {
            return false;
        }
        CyriVanSavedData data = CyriVanSavedData.get(level);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != altar.godType()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.wrong_faith", altar.godType().displayName()));
            return true;
        }

        double itemScore = scoreThemedOffering(stack, altar.godType());
        if (itemScore <= 0.0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.church.offering_rejected", altar.godType().displayName()));
            return true;
        }

        // The item is taken before progress is applied; creative players keep it.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // The result tells whether the target was reached. On completion, the level-based reward
        // goes through addQuestExperience, so the message shows the base amount and the multiplier
        // that scales it.
        boolean completed = altar.addOfferingQuestProgress(itemScore);
        altar.recordCommunityPlayer(player.getUUID());
        if (completed) {
            double baseExperience = offeringQuestExperienceReward(altar.level());
            addQuestExperience(level, altar, baseExperience);
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.offering_complete",
                    altar.godType().displayName(), format(baseExperience), format(altar.experienceMultiplier())));
        } else {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.offering_progress",
                    altar.godType().displayName(), format(altar.offeringQuestProgress()), format(altar.offeringQuestTarget())));
        }
        GodPlayerStateLogic.syncHud(player, data);
        return true;
    }

    /**
     * Handles an essence of the altar's own faith. During a siege it only shows the defend hint.
     * Otherwise only a god of that faith or the altar's owner may drain DRAIN_FAITH_PER_ESSENCE
     * stored faith, and the message shows what remains.
     */
    private static boolean handleDefendingEssence(ServerPlayer player, ServerLevel level, ChurchAltarBlockEntity altar) {
        CyriVanSavedData data = CyriVanSavedData.get(level);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != altar.godType()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.wrong_faith", altar.godType().displayName()));
            return true;
        }
        if (altar.isContested()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.siege_defend"));
            return true;
        }
        if (alignment.role() != DivineRole.GOD && !altar.isOwner(player.getUUID())) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.drain_owner_only", altar.godType().displayName()));
            return true;
        }
        altar.drainStoredFaith(DRAIN_FAITH_PER_ESSENCE);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.drain", altar.godType().displayName(), format(altar.storedFaith())));
        return true;
    }

    /**
     * Starts a siege with a rival faith's essence. The player must follow the essence's faith, and
     * an altar already under siege reports whether that siege is by the same faith or another. The
     * planner must allow the invader's territory to replace the current one at the altar's radius.
     * Only then is the essence spent and the invasion begun at the current game time, which
     * tickSiege measures from.
     */
    private static boolean feedInvasion(ServerPlayer player, ServerLevel level, ChurchAltarBlockEntity altar, GodType invasionGodType, ItemStack essenceStack) {
        CyriVanSavedData data = CyriVanSavedData.get(level);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != invasionGodType) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.invader_wrong_faith", invasionGodType.displayName()));
            return true;
        }
        if (altar.isContested()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(altar.invasionGodType() == invasionGodType
                    ? "cyrivan.church.siege_active"
                    : "cyrivan.church.siege_other_faith", altar.invasionGodType().displayName()));
            return true;
        }
        if (!GodTerritoryExpansionPlanner.canReplaceAt(level, CyriVanWorldData.get(level), invasionGodType, altar.getBlockPos(), altar.territoryRadius())) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.claim_blocked"));
            return true;
        }
        if (!player.getAbilities().instabuild) {
            essenceStack.shrink(1);
        }
        altar.beginInvasion(invasionGodType, player.getUUID(), level.getGameTime());
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.siege_begun", invasionGodType.displayName()));
        return true;
    }

    /**
     * Pays a faith cost and returns whether the payment went through. Non-god fungal followers pay
     * hunger converted from the faith amount; everyone else pays faith from saved data.
     */
    private static boolean consumeFaithResource(
            ServerPlayer player,
            CyriVanSavedData data,
            CyriVanSavedData.DivineAlignment alignment,
            int faithCost
    ) {
        if (usesFungalHunger(data, player, alignment)) {
            return GodFungalLogic.consumeHunger(player, GodFungalLogic.hungerCostForFaith(faithCost));
        }
        return data.consumeFaith(player.getUUID(), faithCost);
    }

    private static boolean usesFungalHunger(
            CyriVanSavedData data,
            ServerPlayer player,
            CyriVanSavedData.DivineAlignment alignment
    ) {
        // True only for a non-god with a fungal alignment; a missing alignment gives false.
        return alignment != null && alignment.godType() == GodType.FUNGAL && !data.isGod(player.getUUID());
    }

    private static void showLowFaithResource(
            ServerPlayer player,
            CyriVanSavedData.DivineAlignment alignment,
            int faithCost
    ) {
        // A fungal alignment gets the biomass message with the converted hunger cost; every other
        // player sees the faith cost.
        if (alignment != null && alignment.godType() == GodType.FUNGAL) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.ability.biomass_low", GodFungalLogic.hungerCostForFaith(faithCost))
            );
            return;
        }
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.faith_low", faithCost));
    }

    /**
     * Altar update step. The siege runs first so that the record written next carries the current
     * contested state, and discovery then reads that record. Theme sampling is throttled through
     * AltarTickSchedule, using the altar position and the 160-tick interval, and its result
     * replaces the altar's theme power.
     */
    public static void tickChurchAltar(ServerLevel level, ChurchAltarBlockEntity altar) {
        tickSiege(level, altar);
        recordChurchAltarScore(level, altar);
        discoverAltarForNearbyFaiths(level, altar);
        NaturalAltarGrowth.observe(level, altar);
        VillagerWorshipLogic.tickAltar(level, altar);
        if (AltarTickSchedule.isDue(level.getGameTime(), altar.getBlockPos(), THEME_SAMPLE_INTERVAL_TICKS)) {
            altar.updateTerritoryThemePower(sampleTerritoryThemePower(level, altar));
        }
    }

    /**
     * Works out the siege on each call. Players in the cube around the altar count as attackers or
     * defenders by their alignment. Loaded defenders of the altar's territory node count as
     * guardians when their bounding box touches the cube. AltarSiegePolicy turns these flags, plus
     * whether the grace period has passed, into a state. While CAPTURING, invasion faith rises
     * until it reaches takeoverRequiredFaith, and the territory is then replaced if the planner
     * allows it.
     */
    private static void tickSiege(ServerLevel level, ChurchAltarBlockEntity altar) {
        // With no siege, the shown state resets to NONE and the player scan is skipped.
        if (!altar.isContested()) {
            altar.updateSiegeState(AltarSiegePolicy.State.NONE);
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(level);
        boolean attackerPresent = false;
        boolean defenderPresent = false;
        AABB siegeArea = new AABB(altar.getBlockPos()).inflate(SIEGE_RADIUS);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, siegeArea, candidate -> !candidate.isSpectator())) {
            GodType faith = data.getAlignment(player.getUUID()).map(CyriVanSavedData.DivineAlignment::godType).orElse(null);
            // The flags accumulate with |=, so a single player of each faith anywhere in the cube
            // is enough.
            attackerPresent |= faith == altar.invasionGodType();
            defenderPresent |= faith == altar.godType();
        }
        long now = level.getGameTime();
        if (attackerPresent) {
            // Presence refreshes the timestamp that the 600-tick grace check measures from.
            altar.noteInvaderPresence(now);
        }
        boolean guardianPresent = false;
        if (altar.nodeId() != null) {
            CyriVanWorldData.ConsecratedGroundNode node = CyriVanWorldData.get(level)
                    .consecratedGroundById(altar.nodeId()).orElse(null);
            if (node != null) {
                guardianPresent = GodTerritoryMilitaryManager.loadedDefenders(level, node).stream()
                        .anyMatch(defender -> defender.getBoundingBox().intersects(siegeArea));
            }
        }
        AltarSiegePolicy.State siegeState = AltarSiegePolicy.state(
                true,
                attackerPresent,
                defenderPresent,
                guardianPresent,
                now - altar.lastInvaderPresenceTick() > SIEGE_ABANDON_GRACE_TICKS
        );
        // When the new state is CAPTURING but the altar shows TERRITORY_BLOCKED, the blocked state
        // is kept, so clients keep seeing why the capture has not finished.
        if (siegeState != AltarSiegePolicy.State.CAPTURING
                || altar.siegeState() != AltarSiegePolicy.State.TERRITORY_BLOCKED) {
            altar.updateSiegeState(siegeState);
        }
        if (siegeState == AltarSiegePolicy.State.CAPTURING) {
            double seconds = AltarSiegePolicy.holdSeconds(altar.level());
            // Faith per call is 99 divided by the hold time for this level; a 30-second hold adds
            // 3.3 each call.
            altar.addInvasionFaith(altar.invasionGodType(), null, 99.0 / seconds);
            if (altar.invasionFaith() >= altar.takeoverRequiredFaith()) {
                GodType victor = altar.invasionGodType();
                // Replacement is checked again here at completion, not only when the siege began,
                // so a territory placed in between can still block it.
                if (GodTerritoryExpansionPlanner.canReplaceAt(
                        level, CyriVanWorldData.get(level), victor,
                        altar.getBlockPos(), altar.territoryRadius()
                )) {
                    // The old territory is removed without deleting the saved altar record.
                    // completeInvasion then runs before ensureChurchTerritory builds the new
                    // territory with the TAKEOVER cause.
                    removeChurchTerritoryForTakeover(level, altar);
                    altar.completeInvasion(null);
                    ensureChurchTerritory(
                            level, altar, GodTerritoryExpansionPlanner.ResizeCause.TAKEOVER
                    );
                    // Every player within a 48-block cube hears of the takeover; this box applies
                    // no spectator filter.
                    for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(altar.getBlockPos()).inflate(48.0))) {
                        Component message = altar.recoveryTargetLevel() > altar.level()
                                ? Component.translatable(
                                "cyrivan.church.takeover_recovery", victor.displayName(),
                                altar.recoveryTargetLevel(), format(altar.recoveryExperienceMultiplier()))
                                : Component.translatable(
                                "cyrivan.church.takeover_complete", victor.displayName());
                        GodSupportLogic.showTransientPlayerMessage(
                                player, message);
                    }
                } else {
                    // When blocked at the threshold, faith drops by 1, so the next CAPTURING call
                    // raises it again and repeats the replacement check.
                    altar.updateSiegeState(AltarSiegePolicy.State.TERRITORY_BLOCKED);
                    altar.reduceInvasionFaith(1.0);
                }
            }
        } else if (!attackerPresent && now - altar.lastInvaderPresenceTick() > SIEGE_ABANDON_GRACE_TICKS) {
            altar.decayInvasionFaith(1.0);
        }
    }

    /**
     * Refreshes the territory with no resize cause; see the private overload.
     */
    public static void ensureChurchTerritory(ServerLevel level, ChurchAltarBlockEntity altar) {
        ensureChurchTerritory(level, altar, null);
    }

    /**
     * Admin-triggered resize to the altar's desired radius, returning the planner's result for
     * reporting.
     */
    public static GodTerritoryExpansionPlanner.ResizeResult resizeChurchTerritoryForAdmin(
            ServerLevel level, ChurchAltarBlockEntity altar
    ) {
        return ensureChurchTerritory(level, altar, GodTerritoryExpansionPlanner.ResizeCause.ADMIN);
    }

    /**
     * Makes sure a claimed altar has a territory node and, when a cause is given, asks the planner
     * to resize that node to altar.territoryRadius(). Returns null when the altar is unclaimed or
     * no node could be obtained.
     */
    private static GodTerritoryExpansionPlanner.ResizeResult ensureChurchTerritory(
            ServerLevel level, ChurchAltarBlockEntity altar,
            GodTerritoryExpansionPlanner.ResizeCause resizeCause
    ) {
        if (!altar.isClaimed()) {
            return null;
        }
        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        // The previous node and the adoption check are taken before GodTerritoryLifecycle runs, so
        // a newly made node can be told apart from one that already existed.
        CyriVanWorldData.ConsecratedGroundNode previous = altar.nodeId() == null ? null
                : worldData.consecratedGroundById(altar.nodeId()).orElse(null);
        // A node of the same faith, in this dimension, centered exactly on the altar counts as
        // adopted rather than created.
        boolean adoptingExistingTerritory = worldData.consecratedGroundView().stream().anyMatch(candidate -> candidate
                .dimension() == level.dimension()
                && candidate.godType() == altar.godType()
                && candidate.center().equals(altar.getBlockPos()));
        CyriVanWorldData.ConsecratedGroundNode node = GodTerritoryLifecycle.ensureChurchTerritory(level, altar);
        if (node == null) {
            return null;
        }
        // A node that is neither the previous one nor adopted is new. New nodes always go through
        // the planner with CREATION, whatever cause was passed.
        if (node != previous && !adoptingExistingTerritory) {
            resizeCause = GodTerritoryExpansionPlanner.ResizeCause.CREATION;
        }
        // With no cause the planner is skipped. Instead, an UNCHANGED result is built from the
        // node's current radius and the altar's desired radius.
        GodTerritoryExpansionPlanner.ResizeResult resize = resizeCause == null
                ? new GodTerritoryExpansionPlanner.ResizeResult(
                GodTerritoryExpansionPlanner.ResizeStatus.UNCHANGED,
                node.radius(), altar.territoryRadius(), node.radius(), null)
                : GodTerritoryExpansionPlanner.requestResize(
                level, worldData, node, altar.territoryRadius(), resizeCause);
        // A rejected resize deletes the node and unlinks it from the altar. claimWithEssence
        // treats this status as the signal to undo its claim.
        if (resize.status() == GodTerritoryExpansionPlanner.ResizeStatus.REJECTED) {
            worldData.removeConsecratedGround(node.id());
            altar.setNodeId(null);
            return resize;
        }
        // Node strength is raised to at least 100; stronger nodes are left alone.
        if (node.strength() < 100) {
            node.setStrength(100);
            worldData.markConsecratedGroundDirty();
        }
        // The record update and client sync run only on success, once the node exists.
        recordChurchAltarScore(level, altar);
        GodConsecrationLogic.syncConsecratedGroundForAll(level.getServer());
        return resize;
    }

    /**
     * Removes every territory tied to the altar, by node id and by position, deletes its saved
     * record, then clears the node link without syncing the altar.
     */
    public static void removeChurchTerritory(ServerLevel level, ChurchAltarBlockEntity altar) {
        if (level == null || altar == null) {
            return;
        }
        removeChurchTerritoriesAt(level, altar.getBlockPos(), altar.nodeId());
        altar.clearTerritoryNodeWithoutSync();
    }

    /**
     * The takeover variant keeps the saved altar record, so the altar stays listed while its faith
     * changes.
     */
    private static void removeChurchTerritoryForTakeover(ServerLevel level, ChurchAltarBlockEntity altar) {
        removeChurchTerritoriesAt(level, altar.getBlockPos(), altar.nodeId(), false);
        altar.clearTerritoryNodeWithoutSync();
    }

    public static void removeChurchTerritoriesAt(ServerLevel level, BlockPos altarPos) {
        removeChurchTerritoriesAt(level, altarPos, null);
    }

    private static void removeChurchTerritoriesAt(ServerLevel level, BlockPos altarPos, UUID nodeId) {
        removeChurchTerritoriesAt(level, altarPos, nodeId, true);
    }

    /**
     * Villager worship for the position is invalidated first. Territories are gathered from the
     * given node id plus any node centered on altarPos in this dimension, deduplicated by id, so a
     * leftover node at the same spot is removed too. Consecrated ground is resynced for all
     * players even when nothing was found.
     */
    private static void removeChurchTerritoriesAt(
            ServerLevel level, BlockPos altarPos, UUID nodeId, boolean removeAltarRecord
    ) {
        if (level == null || altarPos == null) {
            return;
        }
        VillagerWorshipLogic.invalidateAltar(level, altarPos);
        if (removeAltarRecord) {
            CyriVanSavedData.get(level).removeChurchAltarRecord(level.dimension().location().toString(), altarPos, level.getGameTime());
        }

        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        List<CyriVanWorldData.ConsecratedGroundNode> ownedTerritories = new ArrayList<>();
        if (nodeId != null) {
            worldData.consecratedGroundById(nodeId).ifPresent(ownedTerritories::add);
        }
        for (CyriVanWorldData.ConsecratedGroundNode node : worldData.consecratedGroundView()) {
            boolean sameAltarPosition = node.dimension() == level.dimension() && node.center().equals(altarPos);
            boolean alreadyIncluded = ownedTerritories.stream().anyMatch(owned -> owned.id().equals(node.id()));
            if (sameAltarPosition && !alreadyIncluded) {
                ownedTerritories.add(node);
            }
        }
        for (CyriVanWorldData.ConsecratedGroundNode node : ownedTerritories) {
            GodTerritoryLifecycle.removeTerritory(level.getServer(), worldData, node,
                    GodTerritoryLifecycle.RemovalReason.ALTAR_REMOVED);
        }
        GodConsecrationLogic.syncConsecratedGroundForAll(level.getServer());
    }

    /**
     * Keeps the saved altar record in step with the altar. Unclaimed or drained altars are removed
     * from the records. Others have their level, multiplier, theme power, actual radius, quests,
     * stored faith and siege flag written with the current game time.
     */
    public static void recordChurchAltarScore(ServerLevel level, ChurchAltarBlockEntity altar) {
        if (level == null || altar == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(level);
        if (!altar.isClaimed() || altar.isDrained()) {
            data.removeChurchAltarRecord(level.dimension().location().toString(), altar.getBlockPos(), level.getGameTime());
            return;
        }
        data.updateChurchAltarRecord(
                altar.altarId(),
                level.dimension().location().toString(),
                altar.getBlockPos(),
                altar.godType(),
                altar.level(),
                altar.experienceMultiplier(),
                altar.territoryThemePower(),
                actualTerritoryRadius(level, altar),
                altar.completedOfferingQuests(),
                altar.storedFaith(),
                altar.isContested(),
                level.getGameTime()
        );
    }

    /**
     * Every non-spectator player in the 24-block cube around a claimed altar observes it on each
     * call.
     */
    private static void discoverAltarForNearbyFaiths(ServerLevel level, ChurchAltarBlockEntity altar) {
        if (level == null || altar == null || !altar.isClaimed()) {
            return;
        }
        AABB discoveryBox = new AABB(altar.getBlockPos()).inflate(ALTAR_DISCOVERY_RANGE);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, discoveryBox, candidate -> !candidate.isSpectator())) {
            observeAltarForPlayer(level, altar, player);
        }
    }

    /**
     * Records an observation under the player's own faith, using the saved record for this
     * position. Nothing happens if the player has no alignment or the altar has no record yet.
     */
    private static void observeAltarForPlayer(ServerLevel level, ChurchAltarBlockEntity altar, ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(level);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            return;
        }
        data.churchAltarAt(level.dimension().location().toString(), altar.getBlockPos())
                .ifPresent(record -> data.observeChurchAltar(
                        alignment.godType(),
                        record,
                        level.getGameTime(),
                        altar.storedFaith(),
                        altar.isContested()
                ));
    }

    /**
     * True only when the saved leading religion equals godType; null arguments or no leader give
     * false.
     */
    public static boolean isDominantFaith(ServerLevel level, GodType godType) {
        return level != null
                && godType != null
                && CyriVanSavedData.get(level).leadingReligion().map(godType::equals).orElse(false);
    }

    /**
     * The radius grows by 2 per level from 12 and is clamped to 12..64: level 5 gives 22, level 30
     * gives 64, and negative levels give 12. It is computed in long, so huge levels cannot
     * overflow int.
     */
    public static int radiusForLevel(int level) {
        long desiredRadius = 12L + Math.max(0, level) * 2L;
        return (int) Math.max(12L, Math.min(MAX_TERRITORY_RADIUS, desiredRadius));
    }

    /**
     * Exponential curve from GodTuning's base and growth values. The exponent is clamped to 0..60,
     * and the rounded result is clamped to 1..1,000,000.
     */
    public static int nextLevelExperience(int level) {
        double required = GodTuning.undeathMinionBaseLevelExperience()
                * Math.pow(GodTuning.undeathMinionLevelExperienceGrowth(), Math.max(0, Math.min(level, 60)));
        return Math.max(1, (int) Math.min(1_000_000L, Math.round(required)));
    }

    /**
     * Faith an invader needs: 50 + 20 per level + 80 × ln(1 + level), plus half the stored faith,
     * rounded and at least 50. Level 0 with no stored faith gives 50. Level 5 with 40 stored gives
     * 50 + 100 + 143.3 + 20 = 313.
     */
    public static int takeoverRequiredFaith(int level, double storedFaith) {
        double levelWeight = 50.0 + Math.max(0, level) * 20.0 + Math.log1p(Math.max(0, level)) * 80.0;
        return Math.max(50, (int) Math.round(levelWeight + Math.max(0.0, storedFaith * 0.5)));
    }

    /**
     * 18 points plus 3 per level, so a level 4 altar needs 30 points of offerings.
     */
    public static double offeringQuestTarget(int level) {
        return 18.0 + Math.max(0, level) * 3.0;
    }

    /**
     * A level 4 altar gives 80 + 48 = 128 base XP.
     */
    public static double offeringQuestExperienceReward(int level) {
        return OFFERING_QUEST_BASE_XP + Math.max(0, level) * OFFERING_QUEST_LEVEL_XP;
    }

    /**
     * A square-root curve gives theme power diminishing returns: power 4 gives 1 + 2 × 0.35 = 1.7.
     */
    public static double experienceMultiplierForThemePower(double themePower) {
        return 1.0 + Math.sqrt(Math.max(0.0, themePower)) * 0.35;
    }

    /**
     * Adds the quest bonus to the theme curve: theme power 4 with 3 completed quests gives 1.7 +
     * 0.15 = 1.85.
     */
    public static double experienceMultiplier(double themePower, int completedOfferingQuests) {
        return experienceMultiplierForThemePower(themePower) + offeringQuestMultiplierBonus(completedOfferingQuests);
    }

    public static double offeringQuestMultiplierBonus(int completedOfferingQuests) {
        return Math.max(0, completedOfferingQuests) * OFFERING_QUEST_MULTIPLIER_BONUS;
    }

    /**
     * Random-sample estimate of how themed the territory is. Each of the 48 tries picks a random
     * column in the square around the altar; columns outside the circle of the actual radius are
     * skipped and not counted. The height is random within ±24 of the altar and clamped into the
     * build range. The average score of the counted blocks is scaled by sqrt(radius / 12) and by
     * 16: an average of 1.5 at radius 48 gives 1.5 × 2 × 16 = 48.
     */
    private static double sampleTerritoryThemePower(ServerLevel level, ChurchAltarBlockEntity altar) {
        if (level == null || altar == null || !altar.isClaimed()) {
            return 0.0;
        }

        BlockPos center = altar.getBlockPos();
        // With no node the radius is 0, so every try lands on the altar's own column, and the
        // scale uses a radius of 1.
        int radius = actualTerritoryRadius(level, altar);
        double totalScore = 0.0;
        int sampled = 0;

        for (int i = 0; i < THEME_SAMPLE_BLOCKS; i++) {
            int x = center.getX() + level.random.nextInt(radius * 2 + 1) - radius;
            int z = center.getZ() + level.random.nextInt(radius * 2 + 1) - radius;
            // Distance is measured at the altar's own height, so this is a horizontal circle test.
            if (center.distToCenterSqr(x + 0.5, center.getY() + 0.5, z + 0.5) > radius * radius) {
                continue;
            }
            int y = Mth.clamp(
                    center.getY() + level.random.nextInt(THEME_SAMPLE_VERTICAL_RANGE * 2 + 1) - THEME_SAMPLE_VERTICAL_RANGE,
                    level.getMinBuildHeight(),
                    level.getMaxBuildHeight() - 1
            );
            totalScore += scoreThemedBlock(level.getBlockState(new BlockPos(x, y, z)), altar.godType());
            sampled++;
        }

        if (sampled == 0) {
            return 0.0;
        }
        double averageThemeDensity = totalScore / sampled;
        double territoryScale = Math.sqrt(Math.max(1.0, radius) / 12.0);
        return averageThemeDensity * territoryScale * 16.0;
    }

    /**
     * Scores one block for a faith as tag and block-type signals plus name-word signals, capped at
     * 6; air scores 0. For PLANT, oak_leaves gets 2 for the leaves tag plus 0.75 for the word
     * leaves, 2.75 in total.
     */
    private static double scoreThemedBlock(BlockState state, GodType godType) {
        if (state == null || state.isAir() || godType == null) {
            return 0.0;
        }
        double score = scoreProceduralBlockSignals(state, godType);
        String blockPath = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        score += scoreBlockNameSignals(blockPath, godType);

        return Math.min(6.0, score);
    }

    /**
     * Block items are scored as their default block state, and the item's own registry path then
     * adds its word signals again, capped at 6. An oak_leaves item therefore scores 2.75 + 0.75 =
     * 3.5. Items that are not blocks rely on name words alone.
     */
    private static double scoreThemedOffering(ItemStack stack, GodType godType) {
        if (stack == null || stack.isEmpty() || godType == null) {
            return 0.0;
        }
        double score = 0.0;
        if (stack.getItem() instanceof BlockItem blockItem) {
            score += scoreThemedBlock(blockItem.getBlock().defaultBlockState(), godType);
        }
        String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        score += scoreBlockNameSignals(itemPath, godType);
        return Math.min(6.0, score);
    }

    private static double scoreProceduralBlockSignals(BlockState state, GodType godType) {
        // The switch covers every GodType constant, with one tag-based scorer per faith.
        return switch (godType) {
            case PLANT -> plantThemeScore(state);
            case UNDEATH -> deathThemeScore(state);
            case FIRE -> fireThemeScore(state);
            case WATER -> waterThemeScore(state);
            case WIND -> windThemeScore(state);
            case END -> endThemeScore(state);
            case LIFE -> lifeThemeScore(state);
            case FUNGAL -> fungalThemeScore(state);
        };
    }

    /**
     * Tags are checked independently and their points add up, while logs and saplings share a
     * single 1.5.
     */
    private static double plantThemeScore(BlockState state) {
        double score = 0.0;
        if (state.is(BlockTags.FLOWERS)) score += 3.0;
        if (state.is(BlockTags.LEAVES)) score += 2.0;
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.SAPLINGS)) score += 1.5;
        if (state.is(BlockTags.CROPS)) score += 2.0;
        if (state.is(BlockTags.CLIMBABLE)) score += 1.0;
        return score;
    }

    private static double deathThemeScore(BlockState state) {
        double score = 0.0;
        if (state.is(BlockTags.SOUL_FIRE_BASE_BLOCKS)) score += 3.0;
        if (state.is(BlockTags.WITHER_SUMMON_BASE_BLOCKS)) score += 2.5;
        if (state.is(BlockTags.WITHER_IMMUNE)) score += 0.75;
        return score;
    }

    private static double fireThemeScore(BlockState state) {
        double score = 0.0;
        if (state.is(FIRE_ALTAR_OFFERINGS)) score += 3.0;
        // Fire, the lava block and any lava fluid state share one +4.
        if (state.is(BlockTags.FIRE) || state.is(Blocks.LAVA) || state.getFluidState().is(FluidTags.LAVA)) score += 4.0;
        if (state.getBlock() instanceof CampfireBlock) score += 2.5;
        return score;
    }

    private static double waterThemeScore(BlockState state) {
        double score = 0.0;
        // Water is matched on the fluid state, so waterlogged blocks score as water too.
        if (state.getFluidState().is(FluidTags.WATER)) score += 3.0;
        if (state.is(BlockTags.CORALS)) score += 3.0;
        if (state.is(BlockTags.ICE)) score += 1.0;
        return score;
    }

    private static double windThemeScore(BlockState state) {
        double score = 0.0;
        if (state.is(BlockTags.BANNERS)) score += 2.0;
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.WOOL_CARPETS)) score += 0.75;
        return score;
    }

    private static double endThemeScore(BlockState state) {
        double score = 0.0;
        if (state.is(BlockTags.DRAGON_IMMUNE)) score += 2.0;
        if (state.is(BlockTags.FEATURES_CANNOT_REPLACE)) score += 0.5;
        return score;
    }

    private static double lifeThemeScore(BlockState state) {
        double score = 0.0;
        if (state.is(BlockTags.CANDLES)) score += 2.0;
        if (state.is(BlockTags.FLOWERS)) score += 1.5;
        return score;
    }

    private static double fungalThemeScore(BlockState state) {
        double score = 0.0;
        // Fungal scoring matches specific vanilla blocks rather than tags.
        if (state.is(Blocks.MYCELIUM) || state.is(Blocks.MUSHROOM_STEM)) score += 3.5;
        if (state.is(Blocks.BROWN_MUSHROOM) || state.is(Blocks.RED_MUSHROOM)
                || state.is(Blocks.BROWN_MUSHROOM_BLOCK) || state.is(Blocks.RED_MUSHROOM_BLOCK)) score += 3.0;
        if (state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.PODZOL) || state.is(Blocks.ROOTED_DIRT)) score += 1.5;
        return score;
    }

    /**
     * Word signals for a registry path without its namespace; a null or blank path scores 0.
     */
    private static double scoreBlockNameSignals(String blockPath, GodType godType) {
        if (blockPath == null || blockPath.isBlank()) {
            return 0.0;
        }
        return switch (godType) {
            case PLANT -> wordScore(blockPath, "flower", "leaf", "leaves", "moss", "vine", "root", "grass", "sapling", "crop", "seed", "wheat", "bramble", "bloom");
            case UNDEATH -> wordScore(blockPath, "skull", "bone", "soul", "grave", "crypt", "wither", "death", "corpse", "blood", "rot");
            case FIRE -> wordScore(blockPath, "fire", "flame", "lava", "magma", "ash", "char", "coal", "ember", "smoke", "blaze");
            case WATER -> wordScore(blockPath, "water", "coral", "kelp", "sea", "prismarine", "sponge", "fish", "ice", "frost", "aqua");
            case WIND -> wordScore(blockPath, "wind", "air", "cloud", "feather", "banner", "chime", "sail", "wool", "carpet");
            case END -> wordScore(blockPath, "end", "void", "chorus", "purpur", "shulker", "ender", "obsidian", "dragon", "amethyst");
            case LIFE -> wordScore(blockPath, "light", "glow", "gold", "sun", "holy", "bless", "lantern", "candle", "lamp", "flower");
            case FUNGAL -> wordScore(blockPath, "fungus", "fungal", "mushroom", "mycelium", "spore", "mold", "mould", "rot", "mulch", "hypha", "lichen");
        };
    }

    /**
     * Adds 0.75 for each listed word found anywhere in the value as a substring, counting each
     * word once. ender_chest matches both end and ender, for 1.5.
     */
    private static double wordScore(String value, String... words) {
        double score = 0.0;
        for (String word : words) {
            if (value.contains(word)) {
                score += 0.75;
            }
        }
        return score;
    }

    /**
     * Broadcasts one altar entry to every player in the level, whatever their distance.
     */
    public static void syncChurchAltar(ServerLevel level, ChurchAltarBlockEntity altar) {
        if (level == null || altar == null) {
            return;
        }
        ChurchAltarSyncPacket packet = new ChurchAltarSyncPacket(level.dimension().location().toString(), List.of(createAltarEntry(level, altar)));
        for (ServerPlayer player : level.players()) {
            CyriVanNetwork.sendToPlayer(player, packet);
        }
    }

    /**
     * The second field is true for an existing altar; syncRemovedChurchAltar sends false. Age
     * progress is null when the altar has no god type, and natural growth is sent only for PLANT
     * altars. The radius sent is the node's actual radius, not the desired one.
     */
    private static ChurchAltarSyncPacket.Entry createAltarEntry(ServerLevel level, ChurchAltarBlockEntity altar) {
        if (altar == null) {
            return OpenChurchAltarScreenPacket.empty(BlockPos.ZERO);
        }
        return new ChurchAltarSyncPacket.Entry(
                altar.getBlockPos(),
                true,
                altar.godType() == null ? null : altar.godType().id(),
                altar.invasionGodType() == null ? null : altar.invasionGodType().id(),
                altar.level(),
                actualTerritoryRadius(level, altar),
                altar.experience(),
                altar.nextLevelExperience(),
                altar.experienceMultiplier(),
                altar.territoryThemePower(),
                altar.offeringQuestProgress(),
                altar.offeringQuestTarget(),
                altar.completedOfferingQuests(),
                altar.storedFaith(),
                altar.invasionFaith(),
                altar.takeoverRequiredFaith(),
                altar.siegeState().name(),
                AltarSiegePolicy.remainingSeconds(altar.level(), altar.invasionFaith()),
                altar.recoveryTargetLevel(),
                altar.recoveryExperienceMultiplier(),
                altar.isDrained(),
                altar.godType() == null ? null
                        : ChurchAltarSyncPacket.AgeProgress.from(FaithAgeLogic.status(level, altar.godType())),
                ChurchAltarSyncPacket.CommunityProgress.from(altar.communityProgress()),
                altar.godType() == GodType.PLANT
                        ? new ChurchAltarSyncPacket.NaturalGrowth(altar.naturalGrowthPerMinute(), altar.sharedNaturalColumns()) : null
        );
    }

    /**
     * Radius of the altar's actual territory node. It is 0 when there is no node id, the node is
     * gone or the node belongs to another dimension. It can differ from altar.territoryRadius(),
     * which is the radius the altar asks the planner for.
     */
    public static int actualTerritoryRadius(ServerLevel level, ChurchAltarBlockEntity altar) {
        if (level == null || altar == null || altar.nodeId() == null) {
            return 0;
        }
        return CyriVanWorldData.get(level)
                .consecratedGroundById(altar.nodeId())
                .filter(node -> node.dimension() == level.dimension())
                .map(CyriVanWorldData.ConsecratedGroundNode::radius)
                .orElse(0);
    }

    /**
     * Tells every player in the level that the altar at pos is gone, using an entry flagged false
     * with zeroed values and a multiplier of 1.0.
     */
    public static void syncRemovedChurchAltar(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        ChurchAltarSyncPacket.Entry entry = new ChurchAltarSyncPacket.Entry(pos, false, null, null, 0, 0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0, 0.0, 0.0, 0.0);
        ChurchAltarSyncPacket packet = new ChurchAltarSyncPacket(level.dimension().location().toString(), List.of(entry));
        for (ServerPlayer player : level.players()) {
            CyriVanNetwork.sendToPlayer(player, packet);
        }
    }

    /**
     * Values within 0.001 of a whole number print without decimals; others print with one decimal
     * in the root locale. 2.0004 gives 2 and 3.14 gives 3.1.
     */
    private static String format(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
