/*
 * Server-side handlers for player and mob events: attacks, finished and right-clicked items, mob
 * targeting, block breaks and placements, explosions, block and entity clicks, mounting and
 * logout. Each handler first checks that it has a ServerPlayer on a server level, reads the
 * player's alignment (god type and role) from CyriVanSavedData, and hands off to per-god logic
 * classes. When that logic takes the action, the handler cancels the vanilla event and sets its
 * result. Essence items drive rituals: finishing one inside a lit candle circle makes the player a
 * follower or releases them, and a god using its essence on a follower strips that follower's
 * faith. Checks run in a fixed order and most return on the first match, so earlier branches take
 * precedence over later ones. Logout clears per-player state kept by the logic classes and sends
 * the client a blank HUD and an empty consecrated-ground list.
 */
package com.cyrivan.game.player;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodGameMode;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.bloom.PlantWaterBloomLogic;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.game.plant.regrowth.PlantRegrowthLogic;
import com.cyrivan.game.plant.snare.PlantSnareLifecycle;
import com.cyrivan.game.plant.vine.PlantVineLashRuntime;
import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.form.WaterLeviathanRidingLogic;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.cyrivan.game.wind.GodWindLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodGameRules;
import com.cyrivan.game.world.TerraBloomlingLogic;
import com.cyrivan.game.world.TerritorySpawnRules;
import com.cyrivan.game.world.VillagerWorshipLogic;
import com.cyrivan.network.ConsecratedGroundSyncPacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.PlayerHudStatePacket;
import com.cyrivan.network.SpecialInteractionPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.windcharge.WindCharge;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Holds only static event handlers and helpers; the private constructor prevents instances.
 */
public final class GodInteractionLogic {
    private GodInteractionLogic() {}

    /**
     * Checks run in order, and each one that acts cancels the attack and returns. An empty-handed
     * Bloomling spits, then the target is resolved to a living entity, then unaligned attackers
     * fall back to the vanilla attack. Followers may be stopped from hitting players, and an
     * Endermite morph has its own melee. Plant-aligned attackers mark the target hostile, and the
     * heart-core touch runs for every aligned attacker that gets this far.
     */
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer attacker) || attacker.level().isClientSide) {
            return;
        }
        // This runs before the target and alignment are read, so it applies whatever is being hit,
        // even a non-living target.
        if (attacker.getMainHandItem().isEmpty() && BloomlingFormLogic.isActive(attacker)) {
            BloomlingFormLogic.spit(attacker);
            event.setCanceled(true);
            return;
        }
        LivingEntity target = GodCombatLogic.livingTarget(event.getTarget());
        if (target == null) {
            return;
        }

        CyriVanSavedData savedData = CyriVanSavedData.get(attacker.serverLevel());
        var attackerAlignment = savedData.getAlignment(attacker.getUUID()).orElse(null);
        if (attackerAlignment == null) {
            return;
        }
        // Only a follower hitting another player is checked. The ruling comes from GodCombatLogic,
        // which gets both alignments, the world's game mode and whether the target is forced into
        // follower form.
        if (attackerAlignment.role() == DivineRole.FOLLOWER && target instanceof ServerPlayer targetPlayer) {
            var targetAlignment = savedData.getAlignment(targetPlayer.getUUID()).orElse(null);
            GodGameMode mode = GodGameRules.getMode(attacker.serverLevel().getServer().getGameRules());
            // A target with no alignment never counts as being in follower form, and its null
            // alignment is passed on to shouldBlockFollowerAttack unchanged.
            boolean targetInFollowerForm = targetAlignment != null
                    && GodSharedLogic.getFormContext(targetPlayer, targetAlignment).forcedFollowerForm();
            if (GodCombatLogic.shouldBlockFollowerAttack(attackerAlignment, targetAlignment, mode, targetInFollowerForm)) {
                event.setCanceled(true);
                GodSupportLogic.showTransientPlayerMessage(attacker, Component.translatable("cyrivan.combat.follower_cannot_attack_god"));
                return;
            }
        }
        // The vanilla hit is always cancelled for an Endermite morph. With both hands empty, a
        // fixed 2.0 mob-attack hit is dealt instead. With anything in either hand, no damage is
        // done and a message is shown.
        if (attackerAlignment.godType() == GodType.END && GodEndLogic.isEndermiteMorph(attacker)) {
            if (attacker.getMainHandItem().isEmpty() && attacker.getOffhandItem().isEmpty()) {
                event.setCanceled(true);
                target.hurt(attacker.damageSources().mobAttack(attacker), 2.0F);
                return;
            }
            event.setCanceled(true);
            GodSupportLogic.showTransientPlayerMessage(attacker, Component.translatable("cyrivan.ability.endermite.empty_hands"));
            return;
        }
        if (attackerAlignment.godType() == GodType.PLANT) {
            // The hostility expiry is stored as an absolute server tick. For example, at tick 1000
            // with a duration of 200 the mark lasts until tick 1200.
            PlantDefensePolicy.markHostile(target, attacker.serverLevel().getServer().getTickCount() + PlantDefensePolicy.hostilityDurationTicks());
        }
        // This is reached by every aligned attacker whose hit was not cancelled above, followers
        // included, not only Plant gods.
        GodPlantLogic.applySelectedPlantHeartCoreTouch(attacker, target);
    }

    /**
     * Handles a named action sent by the client. The "bloomling_spit" action is served before the
     * alignment lookup. Any other action goes only to Wind-aligned players and is dropped silently
     * for everyone else. A null player is ignored.
     */
    public static void handleSpecialInteraction(ServerPlayer player, SpecialInteractionPacket packet) {
        if (player == null || player.level().isClientSide) {
            return;
        }
        if ("bloomling_spit".equals(packet.actionId())) {
            BloomlingFormLogic.spit(player);
            return;
        }
        var alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            return;
        }
        if (alignment.godType() == GodType.WIND) {
            GodWindLogic.handleSpecialInteraction(player, packet.actionId());
        }
    }

    /**
     * Works in two phases. First, per-god reactions to finished items. Second, the essence ritual,
     * which needs a lit candle circle at the player's block.
     */
    public static void onUseItemFinish(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide) {
            CyriVanSavedData savedData = CyriVanSavedData.get(player.serverLevel());
            var alignment = savedData.getAlignment(player.getUUID()).orElse(null);
            // These three branches return, so a Wind, End or Water aligned player who finishes
            // their own god's essence gets the editor packet and never reaches the ritual phase
            // below. This holds whatever their role is.
            if (alignment != null && alignment.godType() == GodType.WIND && event.getItem().is(GodItems.WIND_ESSENCE.get())) {
                CyriVanNetwork.sendToPlayer(player, GodWindLogic.createOpenWindWingEditorPacket(player));
                return;
            }
            if (alignment != null && alignment.godType() == GodType.END && event.getItem().is(GodItems.END_ESSENCE.get())) {
                CyriVanNetwork.sendToPlayer(player, GodEndLogic.createOpenEndFormEditorPacket(player));
                return;
            }
            if (alignment != null && alignment.godType() == GodType.WATER && event.getItem().is(GodItems.WATER_ESSENCE.get())) {
                CyriVanNetwork.sendToPlayer(player, GodWaterLogic.createOpenLeviathanEditorPacket(player));
                return;
            }
            // There is no return here: a water bottle yields no ritual god, so the second phase
            // exits right after the moisture restore and HUD sync.
            if (alignment != null && alignment.godType() == GodType.WATER && isPlainWaterBottle(event.getItem())) {
                WaterMoistureLogic.restore(player);
                GodPlayerStateLogic.syncHud(player, savedData);
            }
            if (alignment != null && alignment.godType() == GodType.END && isPlainWaterBottle(event.getItem())) {
                // End-aligned players take 2.0 drowning damage from a plain water bottle.
                // Water-aligned players get their moisture restored by the same item.
                player.hurt(player.damageSources().drown(), 2.0F);
            }
            if (alignment != null && alignment.godType() == GodType.END && event.getItem().is(Items.CHORUS_FRUIT)) {
                GodEndLogic.handleChorusFruitFinish(player);
            }
        }

        // The pattern variable from the block above is out of scope here, so the player is matched
        // again. Any item that is not one of the eight essences ends the handler.
        GodType ritualGod = godTypeForEssence(event.getItem());
        if (ritualGod == null || !(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        if (!GodSupportLogic.isLitCandleCircle(player.level(), player.blockPosition())) {
            // The switch expression has no default branch, so it must name every GodType constant
            // to compile. Each god has its own "invalid ritual" message key.
            String invalidKey = switch (ritualGod) {
                case UNDEATH -> "cyrivan.ritual.death.invalid";
                case LIFE -> "cyrivan.ritual.life.invalid";
                case PLANT -> "cyrivan.ritual.plant.invalid";
                case WATER -> "cyrivan.ritual.water.invalid";
                case WIND -> "cyrivan.ritual.wind.invalid";
                case FIRE -> "cyrivan.ritual.fire.invalid";
                case END -> "cyrivan.ritual.end.invalid";
                case FUNGAL -> "cyrivan.ritual.fungal.invalid";
            };
            player.sendSystemMessage(Component.translatable(invalidKey).withStyle(ChatFormatting.GRAY));
            return;
        }

        CyriVanSavedData savedData = CyriVanSavedData.get(player.serverLevel());
        var previousAlignment = savedData.getAlignment(player.getUUID()).orElse(null);
        // A god can never change alignment through this ritual, whichever essence is used.
        if (previousAlignment != null && previousAlignment.role() == DivineRole.GOD) {
            player.sendSystemMessage(Component.translatable("cyrivan.ritual.god_locked"));
            return;
        }
        // A follower finishing their own god's essence is released. Their god is cleared, they are
        // flagged as a pantheon mortal, lightning strikes, and state and HUD are refreshed.
        if (previousAlignment != null
                && previousAlignment.role() == DivineRole.FOLLOWER
                && previousAlignment.godType() == ritualGod) {
            savedData.clearGod(player.getUUID());
            CyriVanWorldData.get(player.serverLevel()).setPantheonMortal(player.getUUID(), true);
            GodSupportLogic.strikeRitualLightning(player.serverLevel(), player.blockPosition(), ritualGod);
            GodPlayerStateLogic.refreshPlayerState(player);
            player.sendSystemMessage(Component.translatable("cyrivan.ritual.release.success", ritualGod.displayName()));
            GodPlayerStateLogic.syncHud(player, savedData);
            return;
        }
        // In every other case the player becomes a follower of the ritual god: unaligned players,
        // followers of a different god, and any other non-god role.
        savedData.setFollower(player.getUUID(), ritualGod);
        // Faith resets to 0 only when switching away from a different god. A player with no prior
        // alignment keeps whatever faith value the saved data already holds.
        if (previousAlignment != null && previousAlignment.godType() != ritualGod) {
            savedData.setFaith(player.getUUID(), 0);
        }
        CyriVanWorldData.get(player.serverLevel()).setPantheonMortal(player.getUUID(), false);
        GodSupportLogic.strikeRitualLightning(player.serverLevel(), player.blockPosition(), ritualGod);
        GodPlayerStateLogic.refreshPlayerState(player);

        // Each god grants its own short self-effects, with durations in ticks. At 20 ticks per
        // second, 600 ticks is 30 seconds and 300 is 15. An amplifier of 1 means level II. Water
        // builds its effects directly with ambient, particles and icon all off instead of using
        // hiddenSelfEffect. Wind gets only the message.
        switch (ritualGod) {
            case UNDEATH -> {
                player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.DAMAGE_BOOST, 600, 1), player);
                player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.FIRE_RESISTANCE, 600, 0), player);
                player.sendSystemMessage(Component.translatable("cyrivan.ritual.death.success", ritualGod.displayName()));
            }
            case LIFE -> {
                player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.GLOWING, 200, 0), player);
                player.sendSystemMessage(Component.translatable("cyrivan.ritual.life.success", ritualGod.displayName()));
            }
            case PLANT -> {
                player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.REGENERATION, 300, 0), player);
                player.sendSystemMessage(Component.translatable("cyrivan.ritual.plant.success", ritualGod.displayName()));
            }
            case WATER -> {
                player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 600, 0, false, false, false), player);
                player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 300, 0, false, false, false), player);
                player.sendSystemMessage(Component.translatable("cyrivan.ritual.water.success", ritualGod.displayName()));
            }
            case WIND -> player.sendSystemMessage(Component.translatable("cyrivan.ritual.wind.success", ritualGod.displayName()));
            case FIRE -> {
                player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.FIRE_RESISTANCE, 600, 0), player);
                player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.DAMAGE_BOOST, 300, 0), player);
                player.sendSystemMessage(Component.translatable("cyrivan.ritual.fire.success", ritualGod.displayName()));
            }
            case END -> {
                player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.NIGHT_VISION, 600, 0), player);
                player.sendSystemMessage(Component.translatable("cyrivan.ritual.end.success", ritualGod.displayName()));
            }
            case FUNGAL -> {
                player.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.DAMAGE_RESISTANCE, 300, 0), player);
                player.sendSystemMessage(Component.translatable("cyrivan.ritual.fungal.success", ritualGod.displayName()));
            }
        }
        // A follower who switched from another god is dealt Float.MAX_VALUE magic damage. The new
        // follower alignment was saved above, before this hit.
        if (previousAlignment != null
                && previousAlignment.role() == DivineRole.FOLLOWER
                && previousAlignment.godType() != ritualGod) {
            player.sendSystemMessage(Component.translatable("cyrivan.ritual.side_swap_death", ritualGod.displayName()));
            player.hurt(player.damageSources().magic(), Float.MAX_VALUE);
        }
        // The HUD sync comes last so that the client sees the alignment and faith written above.
        GodPlayerStateLogic.syncHud(player, savedData);
    }

    /**
     * Self-harvest with a tool while rooted takes priority. Next comes bone meal on one's own
     * rooted plant, which uses one item outside creative mode. Then come End and Water reactions.
     */
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        ItemStack stack = event.getItemStack();
        // trySelfHarvestRootedPlant already checks main hand, sneaking and tool; a true result
        // means the harvest happened.
        if (trySelfHarvestRootedPlant(player, stack, event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (stack.is(Items.BONE_MEAL)
                && GodPlantLogic.isRootedPlant(player.getUUID())
                && GodPlantLogic.tryBonemealRootedPlant(player, player)) {
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            player.swing(event.getHand(), true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        var alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment != null && alignment.godType() == GodType.END && event.getItemStack().is(Items.CHORUS_FRUIT)) {
            // The event is not cancelled, so vanilla eating goes ahead. onUseItemFinish later
            // calls handleChorusFruitFinish once the fruit has been eaten.
            GodEndLogic.rememberChorusFruitUse(player);
            return;
        }
        if (alignment != null && alignment.godType() == GodType.WATER) {
            // canEat(false) only allows this when the player is hungry. Kelp is then eaten
            // instantly for 1 nutrition and 0.3 saturation, one item is used up, and vanilla
            // handling is cancelled.
            if (stack.is(Items.KELP) && player.canEat(false)) {
                player.getFoodData().eat(1, 0.3F);
                stack.shrink(1);
                player.swing(event.getHand(), true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
        }
    }

    /**
     * A missing potion component defaults to PotionContents.EMPTY, which does not match
     * Potions.WATER. So only a potion item that actually holds water counts, and other potion
     * types are rejected.
     */
    private static boolean isPlainWaterBottle(ItemStack stack) {
        PotionContents potionContents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return stack.is(Items.POTION) && potionContents.is(Potions.WATER);
    }

    /**
     * Vetoes mob target changes. The consecration pursuit rule applies to any new target. The
     * other rules apply only to player targets, and each one clears the mob's current target and
     * cancels. A null new target, meaning the mob is dropping its target, passes through
     * untouched.
     */
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // This veto cancels without clearing the mob's existing target, unlike the player-specific
        // rules below.
        if (newTarget != null && !GodConsecrationLogic.canConsecratedDefenderPursue(mob, newTarget)) {
            event.setCanceled(true);
            return;
        }
        if (!(newTarget instanceof ServerPlayer player)) {
            return;
        }
        if (GodConsecrationLogic.shouldIgnoreConsecratedDefenderTarget(mob, player)) {
            mob.setTarget(null);
            event.setCanceled(true);
            return;
        }
        if (GodCombatLogic.isOwnedUndeathMinion(player, mob)) {
            mob.setTarget(null);
            event.setCanceled(true);
            return;
        }
        if (GodPlantLogic.isRootedPlant(player.getUUID())) {
            mob.setTarget(null);
            event.setCanceled(true);
            return;
        }
        if (GodUndeathLogic.shouldIgnoreUndeathAlignedPlayer(mob, player)) {
            mob.setTarget(null);
            event.setCanceled(true);
            return;
        }
        // Each flag does its own saved-data lookup. A player with no alignment gets false for
        // both, so none of the god-specific immunities below apply.
        boolean isWaterAligned = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID())
                .map(alignment -> alignment.godType() == GodType.WATER)
                .orElse(false);
        boolean isEndAligned = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID())
                .map(alignment -> alignment.godType() == GodType.END)
                .orElse(false);
        // Water-aligned players are ignored by aquatic mobs and by mobs axolotls always attack.
        if (isWaterAligned && (mob.getType().is(EntityTypeTags.AQUATIC) || mob.getType().is(EntityTypeTags.AXOLOTL_ALWAYS_HOSTILES))) {
            mob.setTarget(null);
            event.setCanceled(true);
            return;
        }
        // End-aligned players are ignored by endermen, except while in Endermite morph.
        if (isEndAligned && mob instanceof EnderMan && !GodEndLogic.isEndermiteMorph(player)) {
            mob.setTarget(null);
            event.setCanceled(true);
            return;
        }
        if (GodCombatLogic.isFireAligned(player)
                && (mob instanceof AbstractPiglin || mob instanceof Ghast || mob instanceof Hoglin)) {
            mob.setTarget(null);
            event.setCanceled(true);
        }
    }

    /**
     * The broken block's state is read while it is still in the world. A breaker may remove Plant
     * defenses without penalty if they are Plant-aligned, or if the position is consecrated ground
     * of their own god type.
     */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        BlockState brokenState = serverLevel.getBlockState(event.getPos());
        boolean plantAligned = PlantDefensePolicy.isPlantAligned(player);
        boolean territoryResident = CyriVanSavedData.get(serverLevel).getAlignment(player.getUUID())
                .map(alignment -> GodConsecrationLogic.isOnConsecratedGround(serverLevel, event.getPos(), alignment.godType()))
                .orElse(false);
        boolean canRemovePlantDefense = plantAligned || territoryResident;
        // Water surface colliders can never be broken by players.
        if (brokenState.is(GodBlocks.WATER_SURFACE_COLLIDER.get())) {
            event.setCanceled(true);
            return;
        }
        // The altar's block entity decides whether this player may break it. The handler returns
        // either way, so altars never fall through to regrowth.
        if (brokenState.is(GodBlocks.CHURCH_ALTAR.get())) {
            if (serverLevel.getBlockEntity(event.getPos()) instanceof ChurchAltarBlockEntity altar && !altar.canBeBrokenBy(player)) {
                event.setCanceled(true);
                GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.church.break_protected"));
            }
            return;
        }
        if (brokenState.is(GodBlocks.FUNGAL_COLONY_CORE.get())
                && GodFungalLogic.defendColonyCoreFromBreaker(player, serverLevel, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        // Brambles, snares and water blooms are handed off with the permission flag. This handler
        // does not cancel the break for them.
        if (GodPlantLogic.isPlantBrambleState(brokenState)) {
            GodPlantLogic.handlePlantBrambleBreak(player, serverLevel, event.getPos(), canRemovePlantDefense);
            return;
        }
        if (brokenState.is(GodBlocks.PLANT_SNARE.get())) {
            PlantSnareLifecycle.handleBreak(serverLevel, event.getPos(), canRemovePlantDefense);
            return;
        }
        if (brokenState.is(GodBlocks.PLANT_WATER_BLOOM.get())) {
            PlantWaterBloomLogic.handleBreak(serverLevel, event.getPos(), canRemovePlantDefense);
            return;
        }
        // An unpermitted breaker is marked hostile before severing. The negated flag tells severAt
        // it is a hostile break, and a true return cancels the vanilla break.
        if (brokenState.is(GodBlocks.PLANT_TENTACLE.get())) {
            if (!canRemovePlantDefense) {
                PlantDefensePolicy.markHostile(player, serverLevel.getServer().getTickCount() + PlantDefensePolicy.hostilityDurationTicks());
            }
            if (PlantVineLashRuntime.severAt(serverLevel, event.getPos(), !canRemovePlantDefense)) {
                event.setCanceled(true);
            }
            return;
        }
        if (brokenState.is(GodBlocks.PLANT_VINE.get())) {
            if (!canRemovePlantDefense) {
                PlantDefensePolicy.markHostile(player, serverLevel.getServer().getTickCount() + PlantDefensePolicy.hostilityDurationTicks());
            }
            if (PlantVineLifecycle.breakAt(serverLevel, event.getPos(), !canRemovePlantDefense)) {
                event.setCanceled(true);
            }
            return;
        }
        // Fallback for ordinary blocks: when a non-Plant player breaks a block on
        // Plant-consecrated ground, the broken state is queued for regrowth. Air is skipped.
        if (!plantAligned
                && GodConsecrationLogic.isOnConsecratedGround(serverLevel, event.getPos(), GodType.PLANT)
                && !brokenState.isAir()) {
            PlantRegrowthLogic.queue(serverLevel, event.getPos(), brokenState);
        }
    }

    /**
     * Explosions from wind charges are left fully vanilla, with no altar protection and no
     * regrowth. For other explosions, break-protected altars are removed from the affected list so
     * they survive. Ordinary blocks on Plant-consecrated ground are then queued for regrowth.
     */
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (event.getExplosion().getDirectSourceEntity() instanceof WindCharge) {
            return;
        }
        event.getAffectedBlocks().removeIf(pos -> {
            if (serverLevel.getBlockState(pos).is(GodBlocks.CHURCH_ALTAR.get())) {
                BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
                if (blockEntity instanceof ChurchAltarBlockEntity altar && altar.isBreakProtected()) {
                    return true;
                }
            }
            return false;
        });
        // Runs after the altar filter, so protected altars are never queued. States are read
        // before the explosion removes the blocks, so regrowth gets the original block.
        for (BlockPos pos : new ArrayList<>(event.getAffectedBlocks())) {
            BlockState state = serverLevel.getBlockState(pos);
            // Air and the Plant god's own vines, tentacles and brambles are never queued for
            // regrowth.
            if (state.isAir()
                    || state.is(GodBlocks.PLANT_VINE.get())
                    || state.is(GodBlocks.PLANT_TENTACLE.get())
                    || GodPlantLogic.isPlantBrambleState(state)) {
                continue;
            }
            if (GodConsecrationLogic.isOnConsecratedGround(serverLevel, pos, GodType.PLANT)) {
                PlantRegrowthLogic.queue(serverLevel, pos, state);
            }
        }
    }

    /**
     * Placing blocks on another god's consecrated ground is cancelled, and the player is told why.
     */
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (GodConsecrationLogic.isEnemyConsecratedGround(serverLevel, event.getPos(), player)) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.translatable("cyrivan.consecration.enemy_build_blocked"));
        }
    }

    public static void onMobSpawnPositionCheck(MobSpawnEvent.PositionCheck event) {
        TerritorySpawnRules.check(event);
    }

    /**
     * The bramble poke runs for every right-click event, whatever the hand, and never stops
     * processing. The remaining steps stop at the first one that handles the click: dormant seed
     * pickup, self-harvest, interaction through plant foliage, structure placement with a seed,
     * and refusal of essence use away from altars.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        GodPlantLogic.hurtPlantBramblePoke(player, serverLevel, event.getPos());
        if (event.getHand() == InteractionHand.MAIN_HAND
                && TerraBloomlingLogic.tryCollectDormantSeed(player, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (trySelfHarvestRootedPlant(player, event.getItemStack(), event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (event.getHand() == InteractionHand.MAIN_HAND
                && tryInteractThroughPlantFoliage(event, player, serverLevel)) {
            return;
        }
        // Everything below needs the main hand and sneaking.
        if (event.getHand() != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()) {
            return;
        }

        CyriVanSavedData savedData = CyriVanSavedData.get(serverLevel);
        CyriVanSavedData.DivineAlignment alignment = savedData.getAlignment(player.getUUID()).orElse(null);
        // Only a Plant player holding a seed stack can place the selected structure. If placement
        // fails, the essence check below still runs.
        if (alignment != null
                && alignment.godType() == GodType.PLANT
                && GodPlantLogic.isSeedStack(event.getItemStack())
                && GodPlantLogic.tryPlantSelectedStructure(player, serverLevel, savedData, alignment, event.getItemStack(), event.getPos(), event.getFace())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        GodType essenceGod = GodConsecrationLogic.getEssenceGodType(event.getItemStack());
        if (essenceGod == null) {
            return;
        }

        // On a church altar the event is left uncancelled, so the altar's own interaction can
        // consume the essence.
        if (serverLevel.getBlockState(event.getPos()).is(GodBlocks.CHURCH_ALTAR.get())) {
            return;
        }

        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.consecration.altars_only"));
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Only the START action counts, so the poke and core defense fire once per dig start, not on
     * every later action of the same click.
     */
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        GodPlantLogic.hurtPlantBramblePoke(player, serverLevel, event.getPos());
        if (serverLevel.getBlockState(event.getPos()).is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
            // The return value is ignored here, so the left click itself is never cancelled. Only
            // onBlockBreak cancels the actual break.
            GodFungalLogic.defendColonyCoreFromBreaker(player, serverLevel, event.getPos());
        }
    }

    /**
     * Returns true only when an item use on a block behind the foliage consumed the action. In
     * that case the event is already cancelled and given that result.
     */
    private static boolean tryInteractThroughPlantFoliage(PlayerInteractEvent.RightClickBlock event, ServerPlayer player, ServerLevel level) {
        if (!GodPlantLogic.shouldPhaseThroughPlantFoliage(player) || !GodPlantLogic.isPlantFoliage(level.getBlockState(event.getPos()))) {
            return false;
        }

        // Walk along the look direction past foliage and use the item on the first solid block behind it.
        Vec3 look = player.getLookAngle();
        // The look vector snaps to the nearest axis. For example, (0.2, -0.9, 0.3) becomes DOWN,
        // so the walk goes straight down from the clicked block.
        Direction lookDirection = Direction.getNearest(look.x, look.y, look.z);
        BlockPos targetPos = event.getPos();
        // Checks up to five blocks beyond the clicked one, stepping through air as well as
        // foliage. If all five are air or foliage, false is returned and vanilla handling goes
        // ahead.
        for (int distance = 0; distance < 5; distance++) {
            targetPos = targetPos.relative(lookDirection);
            BlockState targetState = level.getBlockState(targetPos);
            if (!GodPlantLogic.isPlantFoliage(targetState) && !targetState.isAir()) {
                // The hit is at the target block's center on the face pointing back toward the
                // player. It is not marked inside the block.
                BlockHitResult hit = new BlockHitResult(
                        Vec3.atCenterOf(targetPos),
                        lookDirection.getOpposite(),
                        targetPos,
                        false
                );
                InteractionResult result = player.gameMode.useItemOn(
                        player,
                        level,
                        event.getItemStack(),
                        event.getHand(),
                        hit
                );
                // The walk stops at the first solid block even if using the item there does
                // nothing. In that case vanilla gets the original click on the foliage.
                if (!result.consumesAction()) {
                    return false;
                }
                event.setCanceled(true);
                event.setCancellationResult(result);
                return true;
            }
        }
        return false;
    }

    /**
     * Only main-hand interactions are handled, and the first branch that acts wins. The order is:
     * Leviathan riding, villager worship status, stripping faith with an essence, bone meal or
     * harvest on a rooted player, undeath corpse loot, the Wind god's chicken ride, and swapping
     * equipment on an undeath minion while sneaking.
     */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (event.getTarget() instanceof ServerPlayer host) {
            InteractionResult ride = WaterLeviathanRidingLogic.interact(player, host, event.getHand());
            // Any result other than PASS means the riding logic took the interaction, and that
            // result is passed on as the event's result.
            if (ride != InteractionResult.PASS) {
                event.setCanceled(true);
                event.setCancellationResult(ride);
                return;
            }
        }
        if (player.isShiftKeyDown()
                && event.getItemStack().isEmpty()
                && event.getTarget() instanceof Villager villager
                && VillagerWorshipLogic.showStatus(player, villager)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // tryStripFollowerFaith returns true whenever a player is targeted with any essence, even
        // when it fails. Essence use on a player never reaches the branches below.
        if (tryStripFollowerFaith(event, player, serverLevel)) {
            return;
        }
        if (event.getTarget() instanceof ServerPlayer targetPlayer
                && (event.getItemStack().is(Items.BONE_MEAL)
                && GodPlantLogic.tryBonemealRootedPlant(player, targetPlayer))) {
            if (!player.getAbilities().instabuild) {
                event.getItemStack().shrink(1);
            }
            player.swing(event.getHand(), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (event.getTarget() instanceof ServerPlayer targetPlayer) {
            if (GodPlantLogic.tryHarvestRootedPlant(player, targetPlayer, event.getItemStack())) {
                player.swing(event.getHand(), true);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }

        var alignment = CyriVanSavedData.get(serverLevel).getAlignment(player.getUUID()).orElse(null);
        // Java binds && tighter than ||, so this is satisfied either by looting the living entity
        // clicked or by the targeted-corpse lookup from the undeath cast anchor. The second
        // applies even when the clicked entity is not living.
        if (alignment != null
                && alignment.godType() == GodType.UNDEATH
                && (event.getTarget() instanceof LivingEntity target && GodUndeathLogic.tryReleaseCorpseLoot(player, target)
                || GodUndeathLogic.tryReleaseTargetedCorpseLoot(player, GodCombatLogic.getUndeathCastAnchor(player), 20.0))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Clicking a chicken as a Wind god always returns here, whether or not the ride starts.
        // Chickens therefore never reach the minion equipment swap below.
        if (alignment != null
                && alignment.godType() == GodType.WIND
                && alignment.role() == DivineRole.GOD
                && event.getTarget() instanceof Chicken chicken
                && !player.isPassenger()) {
            if (GodWindLogic.tryStartWindChickenRide(player, chicken)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }

        if (!player.isShiftKeyDown()) {
            return;
        }
        if (!(event.getTarget() instanceof Mob mob) || !GodCombatLogic.isOwnedUndeathMinion(player, mob)) {
            return;
        }
        if (!GodUndeathLogic.trySwapUndeathMinionEquipment(player, mob, event.getHand())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * The caster must be a god of the essence's type and the target a follower of that same type.
     * A lit candle circle must surround either of them. Each failure sends a grey message and
     * still consumes the interaction. On success, one essence is used outside creative mode, the
     * target is cleared and flagged mortal, lightning strikes at the target, and both players are
     * told.
     */
    private static boolean tryStripFollowerFaith(PlayerInteractEvent.EntityInteract event, ServerPlayer player, ServerLevel serverLevel) {
        if (!(event.getTarget() instanceof ServerPlayer targetPlayer)) {
            return false;
        }
        GodType ritualGod = godTypeForEssence(event.getItemStack());
        if (ritualGod == null) {
            return false;
        }

        CyriVanSavedData savedData = CyriVanSavedData.get(serverLevel);
        var casterAlignment = savedData.getAlignment(player.getUUID()).orElse(null);
        // A missing caster alignment fails this check the same way as a wrong role or a different
        // god type.
        if (casterAlignment == null || casterAlignment.role() != DivineRole.GOD || casterAlignment.godType() != ritualGod) {
            player.sendSystemMessage(Component.translatable("cyrivan.ritual.strip.not_god", ritualGod.displayName()).withStyle(ChatFormatting.GRAY));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return true;
        }

        var targetAlignment = savedData.getAlignment(targetPlayer.getUUID()).orElse(null);
        if (targetAlignment == null || targetAlignment.role() != DivineRole.FOLLOWER || targetAlignment.godType() != ritualGod) {
            player.sendSystemMessage(Component.translatable("cyrivan.ritual.strip.wrong_faith").withStyle(ChatFormatting.GRAY));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return true;
        }

        boolean hasCircle = GodSupportLogic.isLitCandleCircle(serverLevel, targetPlayer.blockPosition())
                || GodSupportLogic.isLitCandleCircle(serverLevel, player.blockPosition());
        if (!hasCircle) {
            player.sendSystemMessage(Component.translatable("cyrivan.ritual.strip.invalid").withStyle(ChatFormatting.GRAY));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return true;
        }

        if (!player.getAbilities().instabuild) {
            event.getItemStack().shrink(1);
        }
        savedData.clearGod(targetPlayer.getUUID());
        CyriVanWorldData.get(serverLevel).setPantheonMortal(targetPlayer.getUUID(), true);
        GodSupportLogic.strikeRitualLightning(serverLevel, targetPlayer.blockPosition(), ritualGod);
        GodPlayerStateLogic.refreshPlayerState(targetPlayer);
        GodPlayerStateLogic.syncHud(player, savedData);
        player.swing(event.getHand(), true);
        player.sendSystemMessage(Component.translatable("cyrivan.ritual.strip.success.caster", targetPlayer.getDisplayName(), ritualGod.displayName()).withStyle(ChatFormatting.RED));
        targetPlayer.sendSystemMessage(Component.translatable("cyrivan.ritual.strip.success.target", player.getDisplayName(), ritualGod.displayName()).withStyle(ChatFormatting.DARK_RED));
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        return true;
    }

    /**
     * All four conditions must hold: main hand, sneaking, a harvest tool or empty hand, and a
     * rooted player. Only then is a harvest attempted, with the player as both harvester and
     * target.
     */
    private static boolean trySelfHarvestRootedPlant(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND
                && player.isShiftKeyDown()
                && isRootedSelfHarvestTool(stack)
                && GodPlantLogic.isRootedPlant(player.getUUID())) {
            return GodPlantLogic.tryHarvestRootedPlant(player, player, stack);
        }
        return false;
    }

    /**
     * An empty hand counts as a tool. Otherwise the stack needs the TOOL data component, and bone
     * meal is excluded by name so that it goes to the bone-meal branches.
     */
    private static boolean isRootedSelfHarvestTool(ItemStack stack) {
        return stack.isEmpty() || (!stack.is(Items.BONE_MEAL) && stack.has(DataComponents.TOOL));
    }

    /**
     * Maps each of the eight essence items to its god type. Any other stack, an empty one
     * included, gives null, which callers treat as "not an essence".
     */
    private static GodType godTypeForEssence(ItemStack stack) {
        if (stack.is(GodItems.UNDEATH_ESSENCE.get())) {
            return GodType.UNDEATH;
        }
        if (stack.is(GodItems.LIFE_ESSENCE.get())) {
            return GodType.LIFE;
        }
        if (stack.is(GodItems.PLANT_ESSENCE.get())) {
            return GodType.PLANT;
        }
        if (stack.is(GodItems.WATER_ESSENCE.get())) {
            return GodType.WATER;
        }
        if (stack.is(GodItems.FIRE_ESSENCE.get())) {
            return GodType.FIRE;
        }
        if (stack.is(GodItems.WIND_ESSENCE.get())) {
            return GodType.WIND;
        }
        if (stack.is(GodItems.END_ESSENCE.get())) {
            return GodType.END;
        }
        if (stack.is(GodItems.FUNGAL_ESSENCE.get())) {
            return GodType.FUNGAL;
        }
        return null;
    }

    /**
     * A Leviathan host can be mounted only by an authorized entity, and only while it carries no
     * other passenger, which allows a single rider. The mount branch does not return, but the
     * dismount checks below ignore mount events. When dismounting, a player cannot leave a host
     * they possess or a Wind chicken ride that the wind logic still holds.
     */
    public static void onEntityMount(EntityMountEvent event) {
        if (event.isMounting() && event.getEntityBeingMounted() instanceof ServerPlayer host
                && WaterFormLogic.isLeviathan(host)
                && (!WaterLeviathanRidingLogic.authorized(host, event.getEntityMounting()) || host.getPassengers().stream().anyMatch(passenger -> passenger != event.getEntityMounting()))) {
            event.setCanceled(true);
        }
        if (!event.isDismounting() || !(event.getEntityMounting() instanceof ServerPlayer player)) {
            return;
        }
        Entity mounted = event.getEntityBeingMounted();
        UUID possessedHost = GodUndeathLogic.getPossessedHostId(player);
        if (possessedHost != null && mounted.getUUID().equals(possessedHost)) {
            event.setCanceled(true);
            return;
        }
        if (!(mounted instanceof Chicken) || !GodWindLogic.shouldBlockWindChickenDismount(player)) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Clears each logic class's per-player state for the leaving player. An active possession is
     * fully released; without one, only the possession input is cleared, and both happen before
     * the undeath state is wiped. Minions are stored as dormant, the Plant heart core is
     * suspended, and alignment team membership is removed.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        GodSupportLogic.clearAbilityCooldowns(player.getUUID());
        GodWindLogic.clearWindActiveState(player);
        GodLifeLogic.clearPlayerState(player.getUUID());
        if (GodUndeathLogic.hasActivePossession(player)) {
            GodUndeathLogic.releaseUndeathPossession(player, false);
        } else {
            GodUndeathLogic.clearUndeathPossessionInput(player);
        }
        GodUndeathLogic.clearPlayerState(player.getUUID());
        GodFireLogic.clearPlayerFireState(player.getUUID());
        GodEndLogic.clearTransientState(player);
        GodFungalLogic.clearCarrionMantleState(player);
        GodWaterLogic.clearPlayerWaterState(player);
        PlantGrappleLogic.clear(player.getUUID());
        PlantBrambleClimbLogic.clear(player.getUUID());
        GodPlantLogic.clearSelectedPlantPlacement(player.getUUID());
        GodPlantLogic.suspendPlantHeartCoreState(player);
        GodUndeathLogic.storeDormantUndeathMinions(player);
        GodWindLogic.clearTrackedWindArrowsForPlayer(player);
        GodAlignmentTeams.clearAlignmentTeams(player.serverLevel().getServer(), player);
        // Sends a HUD state made of false, empty and zero values and an empty consecrated-ground
        // list, so nothing from this session stays on the client's display.
        CyriVanNetwork.sendToPlayer(
                player,
                new PlayerHudStatePacket(false, false, "", 0, 100, Map.of(), Map.of(), "", "", false, false, false, 0, 0, 0)
        );
        CyriVanNetwork.sendToPlayer(player, new ConsecratedGroundSyncPacket("", List.of()));
    }
}
