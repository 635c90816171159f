/*
 * Takes an ability request from a player and runs it through a fixed chain of gates before handing
 * it to the logic class for the player's god type. The gates run in order: dream invitation,
 * fungal control, alignment, view modes, cultivation level, endermite morph, cooldown, then faith
 * or biomass cost. A result of 0 means refused, 1 means activated and charged with a cooldown, and
 * any other positive value means handled without charge. Water size selection reuses the same
 * chain through the SIZE_SHIFT id. A non-null stop replaces normal dispatch with
 * applyWaterSizeStop.
 */
package com.cyrivan.game.ability;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.end.rift.EndSpatialRiftLogic;
import com.cyrivan.game.fire.FireDetonateLogic;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.fungal.FungalAssimilationLogic;
import com.cyrivan.game.fungal.FungalCordycepsLogic;
import com.cyrivan.game.fungal.FungalMushroomShiftLogic;
import com.cyrivan.game.fungal.FungalPlayerInfectionChoices;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.PlantPlacementMode;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.GodPlayerFormResolver;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.spirit.SpiritCultivationPolicy;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.UndeathSenseLogic;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.water.WaterBloodSeaLogic;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.form.WaterGoliathLogic;
import com.cyrivan.game.water.form.WaterLeviathanBiteLogic;
import com.cyrivan.game.water.form.WaterSizeShiftPolicy;
import com.cyrivan.game.wind.GodWindLogic;
import com.cyrivan.network.undeath.UndeathSenseViewPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class GodAbilityLogic {
    private GodAbilityLogic() {
    }

    /**
     * Takes the shift modifier from the player's current sneak state; callers that received the
     * modifier separately use the three-argument overload.
     */
    public static int activateAbility(ServerPlayer serverPlayer, String abilityId) {
        return activateAbility(serverPlayer, abilityId, serverPlayer.isShiftKeyDown());
    }

    /**
     * A null water stop selects normal dispatch through activateResolvedAbility rather than the
     * water size path.
     */
    public static int activateAbility(ServerPlayer serverPlayer, String abilityId, boolean shiftDown) {
        return activateAbility(serverPlayer, abilityId, shiftDown, null);
    }

    /**
     * Sends a water size choice through the SIZE_SHIFT id so it passes the same cultivation,
     * cooldown and cost gates as a keypress. Shift is forced off. The non-null stop is what lets a
     * water player use SIZE_SHIFT at all and routes the final call to applyWaterSizeStop.
     */
    public static int selectWaterSize(ServerPlayer serverPlayer, int stop) {
        return activateAbility(serverPlayer, GodAbility.SIZE_SHIFT.id(), false, stop);
    }

    /**
     * Each refusal returns before any cost or cooldown is touched; faith or biomass is only taken
     * after the handler reports success.
     */
    private static int activateAbility(
            ServerPlayer serverPlayer,
            String abilityId,
            boolean shiftDown,
            Integer waterStop
    ) {
        // A pending dream invitation blocks every ability silently, before even the fungal or
        // alignment messages.
        if (SpiritDreamInvitations.active(serverPlayer)) return 0;
        // Assimilated or surrendered players are refused; the message reports surrender when both
        // apply, since surrendered is tested first when picking the key.
        if (FungalAssimilationLogic.controlled(serverPlayer)
                || FungalPlayerInfectionChoices.surrendered(serverPlayer)) {
            serverPlayer.displayClientMessage(
                    Component.translatable(FungalPlayerInfectionChoices.surrendered(serverPlayer)
                            ? "cyrivan.fungal.choice.faith_dormant"
                            : "cyrivan.fungal.assimilated"),
                    true);
            return 0;
        }
        CyriVanSavedData savedData = CyriVanSavedData.get(serverPlayer.serverLevel());
        // Players with no stored alignment have no abilities and get the "none" message.
        CyriVanSavedData.DivineAlignment alignment = savedData.getAlignment(serverPlayer.getUUID()).orElse(null);

        if (alignment == null) {
            GodSupportLogic.showTransientPlayerMessage(serverPlayer, Component.translatable("cyrivan.ability.none"));
            return 0;
        }
        // Invalid water stop requests are dropped without a message: the player must be a living,
        // non-spectator water player, and the stop must be valid for their role (god or not).
        if (waterStop != null && (alignment.godType() != GodType.WATER
                || !serverPlayer.isAlive()
                || serverPlayer.isSpectator()
                || !WaterSizeShiftPolicy.valid(alignment.role() == DivineRole.GOD, waterStop))) return 0;

        // A null here means the id, or the mode selected behind a menu id, maps to no ability.
        GodAbility ability = resolveActivatedAbility(serverPlayer, abilityId, shiftDown);
        if (ability == null) {
            return 0;
        }
        // Water players may not toggle SIZE_SHIFT with a plain keypress; their size changes only
        // come through selectWaterSize. Other god types continue to activateSizeShift.
        if (ability == GodAbility.SIZE_SHIFT && alignment.godType() == GodType.WATER && waterStop == null) {
            return 0;
        }
        // While steering a cordyceps host, only CORDYCEPS is accepted, which lets the player
        // release the host and nothing else.
        if (FungalCordycepsLogic.driving(serverPlayer) && ability != GodAbility.CORDYCEPS) return 0;
        // In minion-sense view mode, only possession and sense itself are usable; sense cycles the
        // view and possession can take over the viewed mob.
        if (UndeathSenseLogic.viewing(serverPlayer)
                && ability != GodAbility.UNDEAD_POSSESSION
                && ability != GodAbility.SENSE_MINIONS) {
            GodSupportLogic.showTransientPlayerMessage(
                    serverPlayer,
                    Component.translatable("cyrivan.undeath_sense.view_only"));
            return 0;
        }

        // With minions still queued in sense view, pressing sense again steps to the next one. The
        // return value of 2 skips the cultivation gate, the faith cost and the cooldown.
        if (ability == GodAbility.SENSE_MINIONS && UndeathSenseLogic.remaining(serverPlayer) > 0) {
            UndeathSenseLogic.control(
                    serverPlayer,
                    new UndeathSenseViewPacket(UndeathSenseViewPacket.Action.NEXT, null));
            return 2;
        }

        // Plant placement is gated by the level of the currently selected placement mode's
        // ability, so each mode unlocks at its own level.
        GodAbility cultivationAbility = ability;
        if (ability == GodAbility.PLANT_PLACEMENT) {
            cultivationAbility = GodPlayerStateLogic.getSelectedPlantPlacementMode(serverPlayer).ability();
        }
        int requiredLevel = SpiritCultivationPolicy.requiredLevel(alignment.godType(), cultivationAbility);
        // releaseWork marks presses that end or toggle off something already running. These skip
        // the cultivation lock, so a follower below the required level can still end an effect.
        // Because && binds tighter than ||, each ability/condition pair forms one term.
        // SPATIAL_RIFT with shift counts regardless of state.
        boolean releaseWork = ability == GodAbility.BLOOD_SEA && WaterBloodSeaLogic.remaining(serverPlayer) > 0
                || ability == GodAbility.FIRE_OVERDRIVE && GodFireLogic.isFireOverdrive(serverPlayer)
                || ability == GodAbility.VOID_ANCHOR && GodEndLogic.hasActiveVoidAnchor(serverPlayer)
                || ability == GodAbility.SPATIAL_RIFT && shiftDown
                || ability == GodAbility.UNDEAD_POSSESSION
                && GodUndeathLogic.hasActivePossession(serverPlayer)
                || ability == GodAbility.VINE_GRAPPLE
                && PlantGrappleLogic.hasActive(serverPlayer)
                || ability == GodAbility.CORPSE_RECALL
                && GodFungalLogic.hasActiveCarrionMantle(serverPlayer)
                || ability == GodAbility.CORDYCEPS && FungalCordycepsLogic.driving(serverPlayer)
                || ability == GodAbility.MUSHROOM_SHIFT && FungalMushroomShiftLogic.active(serverPlayer);
        // The ternary binds loosest. With no water stop, a size or shape shift counts as release
        // whenever the player currently has a resolved form. With a stop, it counts when the stop
        // is the maximum tier and differs from the current stop, or when goliath is active and the
        // stop is the leviathan stop.
        releaseWork |= (ability == GodAbility.SIZE_SHIFT || ability == GodAbility.SHAPESHIFT) && (
                waterStop == null
                        ? GodPlayerFormResolver.resolve(serverPlayer).isPresent()
                        : waterStop == WaterFormLogic.getMaximumSizeTier(alignment)
                        && WaterFormLogic.getSizeStop(savedData, serverPlayer, alignment) != waterStop
                        || WaterGoliathLogic.active(serverPlayer)
                        && waterStop == WaterSizeShiftPolicy.leviathan(alignment.role() == DivineRole.GOD));
        // Gods never face the cultivation lock. The locked notice goes to chat rather than the
        // transient message line used by the other refusals.
        if (alignment.role() != DivineRole.GOD && !releaseWork
                && SpiritCultivation.level(serverPlayer, alignment.godType()) < requiredLevel) {
            serverPlayer.sendSystemMessage(Component.translatable(
                    "cyrivan.cultivation.locked", requiredLevel));
            return 0;
        }
        // An End player in endermite morph may only use end_shapeshift, which lets them leave the
        // morph; the check compares id strings.
        if (alignment.godType() == GodType.END
                && GodEndLogic.isEndermiteMorph(serverPlayer)
                && !"end_shapeshift".equals(ability.id())) {
            GodSupportLogic.showTransientPlayerMessage(serverPlayer, Component.translatable("cyrivan.ability.endermite.shift_only"));
            return 0;
        }

        // SPATIAL_RIFT with shift is the auto-marking use and ignores the rift cooldown, alongside
        // the effect-ending cases from shouldBypassCooldown.
        boolean cooldownBypassed = shouldBypassCooldown(serverPlayer, ability)
                || ability == GodAbility.SPATIAL_RIFT && shiftDown;
        if (GodSupportLogic.isOnCooldown(serverPlayer, ability) && !cooldownBypassed) {
            // Remaining ticks are turned into seconds text for the message; for example, 50 ticks
            // would be shown through formatSeconds as two and a half seconds.
            int remainingTicks = GodSupportLogic.getRemainingCooldownTicks(serverPlayer, ability);
            GodSupportLogic.showTransientPlayerMessage(
                    serverPlayer,
                    Component.translatable(
                            "cyrivan.ability.cooldown",
                            GodSupportLogic.formatSeconds(remainingTicks)
                    )
            );
            return 0;
        }

        // Returning to an existing void anchor and auto-marking a rift are free for followers, so
        // they never hit the faith check.
        boolean returnToAnchor = ability == GodAbility.VOID_ANCHOR
                && GodEndLogic.hasActiveVoidAnchor(serverPlayer);
        boolean autoMarkRift = ability == GodAbility.SPATIAL_RIFT
                && (shiftDown || !EndSpatialRiftLogic.hasFirstMark(serverPlayer));
        // Only followers pay; gods and any other role get a cost of 0 here.
        int faithCost = alignment.role() == DivineRole.FOLLOWER && !returnToAnchor && !autoMarkRift
                ? getFollowerFaithCost(serverPlayer, alignment, ability)
                : 0;
        // Fungal players pay in biomass hunger converted from the faith cost instead of faith.
        // When the conversion yields 0, the faith check below applies instead.
        int fungalHungerCost = alignment.godType() == GodType.FUNGAL
                ? GodFungalLogic.hungerCostForFaith(faithCost)
                : 0;
        // The HUD is resynced on this refusal so the client shows the actual biomass that fell
        // short.
        if (fungalHungerCost > 0 && !GodFungalLogic.hasHunger(serverPlayer, fungalHungerCost)) {
            GodSupportLogic.showTransientPlayerMessage(
                    serverPlayer,
                    Component.translatable("cyrivan.ability.biomass_low", fungalHungerCost)
            );
            GodPlayerStateLogic.syncHud(serverPlayer, savedData);
            return 0;
        }
        // Faith is only checked when no hunger cost replaced it; a cost of 0 never blocks.
        if (fungalHungerCost == 0
                && faithCost > 0
                && savedData.getFaith(serverPlayer.getUUID()) < faithCost) {
            GodSupportLogic.showTransientPlayerMessage(
                    serverPlayer,
                    Component.translatable("cyrivan.ability.faith_low", faithCost)
            );
            GodPlayerStateLogic.syncHud(serverPlayer, savedData);
            return 0;
        }

        // Water stop requests bypass the normal dispatch entirely and go straight to the size stop
        // logic.
        int result = waterStop == null
                ? activateResolvedAbility(serverPlayer, alignment, ability, shiftDown)
                : applyWaterSizeStop(serverPlayer, savedData, alignment, waterStop);
        // Only a result of exactly 1 charges the cost and starts the cooldown. A failed handler,
        // or a result such as the sense cycle's 2, leaves both untouched.
        if (result > 0) {
            if (faithCost > 0 && result == 1) {
                if (fungalHungerCost > 0) {
                    GodFungalLogic.consumeHunger(serverPlayer, fungalHungerCost);
                } else {
                    savedData.consumeFaith(serverPlayer.getUUID(), faithCost);
                }
            }
            // The cooldown starts on success even when the cost was 0, as it is for gods.
            if (result == 1) GodSupportLogic.startCooldown(serverPlayer, ability);
        }

        // The HUD is synced after every attempt that got past the early gates, successful or not,
        // so faith, hunger and cooldown displays stay current.
        GodPlayerStateLogic.syncHud(serverPlayer, savedData);
        return result;
    }

    /**
     * Fire followers take their cost wholly from the fire logic. Some fungal uses are free: the
     * feast, and recalling while the carrion mantle is active. Releasing a cordyceps host is also
     * free. Plant placement charges the selected mode's configured cost, and everything else
     * charges its own configured cost.
     */
    private static int getFollowerFaithCost(
            ServerPlayer serverPlayer,
            CyriVanSavedData.DivineAlignment alignment,
            GodAbility ability
    ) {
        if (alignment.godType() == GodType.FIRE) {
            return GodFireLogic.getFollowerFaithCost(serverPlayer, ability);
        }
        if (alignment.godType() == GodType.FUNGAL && ability == GodAbility.BIOMASS_FEAST) {
            return 0;
        }
        if (alignment.godType() == GodType.FUNGAL
                && ability == GodAbility.CORPSE_RECALL
                && GodFungalLogic.hasActiveCarrionMantle(serverPlayer)) {
            return 0;
        }
        if (ability == GodAbility.CORDYCEPS && FungalCordycepsLogic.driving(serverPlayer)) {
            return 0;
        }
        if (alignment.godType() == GodType.PLANT && ability == GodAbility.PLANT_PLACEMENT) {
            return GodPlayerStateLogic.getSelectedPlantPlacementMode(serverPlayer)
                    .ability()
                    .configuredFollowerFaithCost();
        }
        return ability.configuredFollowerFaithCost();
    }

    /**
     * BLOOD_SEA and FIRE_OVERDRIVE always ignore cooldown. The others ignore it only while their
     * effect is active, so ending the effect is not blocked by the cooldown that began when it
     * started.
     */
    private static boolean shouldBypassCooldown(ServerPlayer serverPlayer, GodAbility ability) {
        return ability == GodAbility.BLOOD_SEA
                || ability == GodAbility.FIRE_OVERDRIVE
                || "undead_possession".equals(ability.id())
                && GodUndeathLogic.hasActivePossession(serverPlayer)
                || "vine_grapple".equals(ability.id())
                && PlantGrappleLogic.hasActive(serverPlayer)
                || ability == GodAbility.VOID_ANCHOR
                && GodEndLogic.hasActiveVoidAnchor(serverPlayer)
                || "corpse_recall".equals(ability.id())
                && GodFungalLogic.hasActiveCarrionMantle(serverPlayer)
                || ability == GodAbility.CORDYCEPS
                && FungalCordycepsLogic.driving(serverPlayer);
    }

    /**
     * Menu ids with shift held go straight to the mode already selected in that menu. Without
     * shift they resolve to the menu ability itself. byId may give null for an unknown id, which
     * the caller treats as a refusal.
     */
    private static GodAbility resolveActivatedAbility(
            ServerPlayer serverPlayer,
            String abilityId,
            boolean shiftDown
    ) {
        return switch (abilityId) {
            case "necromancy_menu" -> shiftDown
                    ? GodPlayerStateLogic.getSelectedNecromancyMode(serverPlayer).ability()
                    : GodAbility.byId(abilityId);
            case "blessing_menu" -> shiftDown
                    ? GodPlayerStateLogic.getSelectedBlessingMode(serverPlayer).ability()
                    : GodAbility.byId(abilityId);
            case "plant_menu" -> shiftDown
                    ? GodAbility.PLANT_PLACEMENT
                    : GodAbility.byId(abilityId);
            default -> GodAbility.byId(abilityId);
        };
    }

    /**
     * DETONATE and SPATIAL_RIFT are handled before the switch because their handlers take the
     * shift flag. SPATIAL_RIFT does nothing for non-End players.
     */
    private static int activateResolvedAbility(
            ServerPlayer serverPlayer,
            CyriVanSavedData.DivineAlignment alignment,
            GodAbility ability,
            boolean shiftDown
    ) {
        if (ability == GodAbility.DETONATE) {
            return FireDetonateLogic.activate(serverPlayer, shiftDown);
        }
        if (ability == GodAbility.SPATIAL_RIFT) {
            return alignment.godType() == GodType.END
                    ? EndSpatialRiftLogic.activate(serverPlayer, shiftDown)
                    : 0;
        }
        // Dispatch is by id string into each god family's handler. Any id not listed returns 0, so
        // it is refused without cost or cooldown.
        return switch (ability.id()) {
            case "size_shift" -> activateSizeShift(serverPlayer, alignment);
            // The undeath group goes through activateUndeathAbility, which maps each id to its own
            // handler.
            case "undead_command",
                    "deaths_heart",
                    "deaths_grip",
                    "undead_mend",
                    "undead_possession",
                    "sense_minions",
                    "store_minions",
                    "recall_minions",
                    "release_minion",
                    "forge_death_essence" -> activateUndeathAbility(serverPlayer, alignment, ability.id());
            case "life_aura",
                    "light_weapon",
                    "purify",
                    "heal_blessing",
                    "guardian_blessing",
                    "light_beam",
                    "forge_life_essence" -> activateLifeAbility(serverPlayer, alignment, ability.id());
            // Plant abilities receive the shift flag, which vine_grapple passes on to the grapple
            // logic.
            case "plant_menu",
                    "plant_placement",
                    "vine_grapple",
                    "fertilize",
                    "grow_vine",
                    "plant_snare",
                    "bramble_hedge",
                    "water_bloom",
                    "forge_plant_essence" -> activatePlantAbility(serverPlayer, alignment, ability.id(), shiftDown);
            // Water abilities go straight to the water logic with the id; size changes for water
            // never reach this switch.
            case "tidal_wave",
                    "wave_control",
                    "undertow",
                    "blood_sea",
                    "forge_water_essence" -> GodWaterLogic.activateWaterAbility(
                    serverPlayer,
                    alignment,
                    ability.id()
            );
            case "wind_blast",
                    "wind_jump",
                    "wind_dash",
                    "wind_swirl",
                    "wind_carry",
                    "forge_wind_essence" -> GodWindLogic.activateWindAbility(serverPlayer, alignment, ability.id());
            case "fire_dash",
                    "fire_breath",
                    "detonate",
                    "fire_overdrive",
                    "forge_fire_essence" -> activateFireAbility(serverPlayer, alignment, ability.id());
            case "end_teleport",
                    "end_shapeshift",
                    "shulker_bullet",
                    "void_anchor",
                    "forge_end_essence" -> GodEndLogic.activateEndAbility(serverPlayer, alignment, ability.id());
            // Fungal abilities also receive the shift flag, passed through to the fungal logic
            // along with the id.
            case "spore_burst",
                    "biomass_feast",
                    "corpse_recall",
                    "hive_hunt",
                    "fungal_blessing",
                    "forge_fungal_essence",
                    "mushroom_shift",
                    "cordyceps" -> GodFungalLogic.activateFungalAbility(
                    serverPlayer, alignment, ability.id(), shiftDown);
            default -> 0;
        };
    }

    /**
     * Each undeath id has a dedicated handler. release_minion uses the minion storage handler, and
     * possession is handled in this class so it can use the sense view target.
     */
    private static int activateUndeathAbility(
            ServerPlayer serverPlayer,
            CyriVanSavedData.DivineAlignment alignment,
            String abilityId
    ) {
        return switch (abilityId) {
            case "undead_command" -> GodUndeathLogic.activateUndeadCommandAbility(serverPlayer, alignment);
            case "deaths_heart" -> GodUndeathLogic.activateUndeathsHeartAbility(serverPlayer, alignment);
            case "deaths_grip" -> GodUndeathLogic.activateUndeathsGripAbility(serverPlayer, alignment);
            case "undead_mend" -> GodUndeathLogic.activateUndeadMendAbility(serverPlayer, alignment);
            case "undead_possession" -> activateUndeadPossession(serverPlayer, alignment);
            case "sense_minions" -> GodUndeathLogic.activateSenseMinionsAbility(serverPlayer, alignment);
            case "store_minions" -> GodUndeathLogic.activateStoreMinionsAbility(serverPlayer, alignment);
            case "recall_minions" -> GodUndeathLogic.activateRecallMinionsAbility(serverPlayer, alignment);
            case "release_minion" -> GodUndeathLogic.activateMinionStorageAbility(serverPlayer, alignment);
            case "forge_death_essence" -> GodUndeathLogic.activateForgeUndeathEssenceAbility(serverPlayer, alignment);
            default -> 0;
        };
    }

    /**
     * Only the listed life ids reach the life logic; any other id returns 0.
     */
    private static int activateLifeAbility(
            ServerPlayer serverPlayer,
            CyriVanSavedData.DivineAlignment alignment,
            String abilityId
    ) {
        return switch (abilityId) {
            case "life_aura",
                    "light_weapon",
                    "purify",
                    "heal_blessing",
                    "guardian_blessing",
                    "light_beam",
                    "forge_life_essence" -> GodLifeLogic.activateLifeAbility(serverPlayer, alignment, abilityId);
            default -> 0;
        };
    }

    /**
     * For plant players, using a placement ability directly also makes its mode the selected one,
     * so a later shift on plant_menu repeats it. The mode is only written when it differs from the
     * current selection.
     */
    private static int activatePlantAbility(
            ServerPlayer serverPlayer,
            CyriVanSavedData.DivineAlignment alignment,
            String abilityId,
            boolean shiftDown
    ) {
        if (alignment.godType() == GodType.PLANT) {
            for (PlantPlacementMode mode : PlantPlacementMode.values()) {
                if (mode.ability().id().equals(abilityId)
                        && GodPlayerStateLogic.getSelectedPlantPlacementMode(serverPlayer) != mode) {
                    GodPlantLogic.setSelectedPlantPlacementMode(serverPlayer, mode);
                }
            }
        }
        return switch (abilityId) {
            case "plant_menu" -> GodPlantLogic.activatePlantMenu(serverPlayer, alignment);
            // plant_placement calls this method again with the selected mode's ability id and
            // shift forced off.
            case "plant_placement" -> activatePlantAbility(
                    serverPlayer,
                    alignment,
                    GodPlayerStateLogic.getSelectedPlantPlacementMode(serverPlayer).ability().id(),
                    false
            );
            case "vine_grapple" -> PlantGrappleLogic.activate(serverPlayer, alignment, shiftDown);
            case "fertilize" -> GodPlantLogic.activateFertilize(serverPlayer, alignment);
            case "grow_vine" -> GodPlantLogic.activateGrowVine(serverPlayer, alignment);
            case "plant_snare" -> GodPlantLogic.activatePlantSnare(serverPlayer, alignment);
            case "bramble_hedge" -> GodPlantLogic.activateBrambleHedge(serverPlayer, alignment);
            case "water_bloom" -> GodPlantLogic.activateWaterBloom(serverPlayer, alignment);
            case "forge_plant_essence" -> GodPlantLogic.activateForgePlantEssence(serverPlayer, alignment);
            default -> 0;
        };
    }

    /**
     * Only the listed fire ids reach the fire logic; any other id returns 0.
     */
    private static int activateFireAbility(
            ServerPlayer serverPlayer,
            CyriVanSavedData.DivineAlignment alignment,
            String abilityId
    ) {
        return switch (abilityId) {
            case "fire_dash",
                    "fire_breath",
                    "detonate",
                    "fire_overdrive",
                    "forge_fire_essence" -> GodFireLogic.activateFireAbility(serverPlayer, alignment, abilityId);
            default -> 0;
        };
    }

    /**
     * Toggles a god between compact and full size. Followers are refused. The form snapshot is
     * taken before the stored flag changes, so completeTransition can compare the old form with
     * the new one. The new state is the negation of the current compact flag, and the message
     * names the state just entered.
     */
    private static int activateSizeShift(ServerPlayer serverPlayer, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.role() != DivineRole.GOD) {
            GodSupportLogic.showTransientPlayerMessage(
                    serverPlayer,
                    Component.translatable("cyrivan.ability.size_shift.god_only")
            );
            return 0;
        }

        CyriVanSavedData savedData = CyriVanSavedData.get(serverPlayer.serverLevel());
        PlayerFormSnapshot formBefore = GodPlayerFormController.capture(serverPlayer);
        boolean nextCompactState = !GodSharedLogic.getFormContext(serverPlayer, alignment).compactGodForm();
        savedData.setGodSizeShifted(serverPlayer.getUUID(), nextCompactState);
        GodPlayerFormController.completeTransition(
                serverPlayer, formBefore, "divine-size-tier", null);
        GodPlayerStateLogic.syncHud(serverPlayer, savedData);

        GodSupportLogic.showTransientPlayerMessage(
                serverPlayer,
                Component.translatable(nextCompactState
                        ? "cyrivan.ability.size_shift.compact"
                        : "cyrivan.ability.size_shift.full")
        );
        return 1;
    }

    /**
     * Switching to the current stop does nothing and returns 0, so no cost or cooldown applies.
     * The goliath stop must match exactly, while any stop at or above the leviathan stop counts as
     * leviathan. If goliath cannot start, the method returns before changing any state. Entering
     * goliath clears leviathan bite state, and any other stop ends goliath.
     */
    private static int applyWaterSizeStop(
            ServerPlayer serverPlayer,
            CyriVanSavedData savedData,
            CyriVanSavedData.DivineAlignment alignment,
            int stop
    ) {
        if (WaterFormLogic.getSizeStop(savedData, serverPlayer, alignment) == stop) return 0;
        PlayerFormSnapshot before = GodPlayerFormController.capture(serverPlayer);
        boolean god = alignment.role() == DivineRole.GOD;
        boolean goliath = stop == WaterSizeShiftPolicy.goliath(god);
        boolean leviathan = stop >= WaterSizeShiftPolicy.leviathan(god);
        if (goliath) {
            if (!WaterGoliathLogic.tryStart(serverPlayer, savedData)) return 0;
            WaterLeviathanBiteLogic.clear(serverPlayer.getUUID());
        } else {
            WaterGoliathLogic.clear(serverPlayer);
        }
        // Leviathan is recorded as a selection flag rather than applied as a numeric size tier
        // like the lower stops.
        if (leviathan) {
            WaterFormLogic.setLeviathanSelected(savedData, serverPlayer.getUUID(), true);
        } else {
            WaterFormLogic.applySizeTier(savedData, serverPlayer, alignment, stop);
        }
        // The callback resyncs water forms to every player on the server once the transition has
        // been applied.
        GodPlayerFormController.completeTransition(
                serverPlayer,
                before,
                "water-size-crank",
                () -> WaterFormLogic.syncForAll(serverPlayer.serverLevel().getServer()));
        // Message precedence is goliath, then leviathan, then the per-stop key from the water form
        // logic.
        GodSupportLogic.showTransientPlayerMessage(serverPlayer, Component.translatable(goliath
                ? "cyrivan.water.goliath.enter"
                : leviathan
                ? "cyrivan.ability.size_shift.water_leviathan"
                : WaterFormLogic.getSizeShiftMessageKey(stop)));
        return 1;
    }

    /**
     * Only undeath players may possess. A second press while possessing releases the mob and
     * counts as success. The mob currently shown in minion sense is preferred as the target.
     * Otherwise the targeted entity within cast range is used, limited to undeath minions the
     * player owns. Anything that is not a Mob is refused.
     */
    private static int activateUndeadPossession(
            ServerPlayer serverPlayer,
            CyriVanSavedData.DivineAlignment alignment
    ) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(serverPlayer,
                    Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        if (GodUndeathLogic.hasActivePossession(serverPlayer)) {
            GodUndeathLogic.releaseUndeathPossession(serverPlayer, true);
            return 1;
        }
        LivingEntity target = UndeathSenseLogic.viewedMob(serverPlayer);
        if (target == null) target = GodCombatLogic.findTargetedLivingEntity(
                serverPlayer,
                GodTuning.undeathPossessionCastRange(),
                living -> living instanceof Mob minion && GodCombatLogic.isOwnedUndeathMinion(
                        serverPlayer, minion));
        if (!(target instanceof Mob minion)) {
            GodSupportLogic.showTransientPlayerMessage(serverPlayer,
                    Component.translatable("cyrivan.ability.no_target.possession"));
            return 0;
        }
        GodUndeathLogic.beginUndeathPossession(serverPlayer, minion);
        GodSupportLogic.showTransientPlayerMessage(serverPlayer,
                Component.translatable("cyrivan.ability.undead_possession"));
        return 1;
    }
}
