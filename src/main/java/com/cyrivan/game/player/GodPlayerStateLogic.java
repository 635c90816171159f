/*
 * Builds the per-player HUD state packet and rebuilds a player's divine-alignment state from saved
 * data. refreshPlayerState clears the cached HUD, passive buffs and every feature's transient
 * state, then restores persisted reserves, finishes the form transition with client syncs, and
 * pushes the HUD. syncHud gathers cooldowns and active durations from the alignment and the
 * feature logic classes. sendHud then lets PlayerHudSyncPolicy compare each packet with the last
 * one sent, which is kept in a static weak map. The remaining public methods forward mode
 * selection to the feature classes and keep no state here.
 */
package com.cyrivan.game.player;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.EndMorphMode;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.fire.FireSprintLogic;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.guide.GodGuideBookLogic;
import com.cyrivan.game.life.BlessingMode;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.life.LightReserveLogic;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.PlantPlacementMode;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.game.plant.bramble.PlantBrambleMaskSelectionLogic;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.game.plant.root.PlantHeartCoreSelectionLogic;
import com.cyrivan.game.plant.root.RootedPlantRuntime;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.DarkReserveLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.NecromancyMode;
import com.cyrivan.game.undeath.UndeathCommandMode;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.water.WaterBloodSeaLogic;
import com.cyrivan.game.water.bubble.WaterBubbleSnakeLogic;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.cyrivan.game.water.wave.WaterWaveControlLogic;
import com.cyrivan.game.wind.GodWindLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.PlayerHudStatePacket;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

public final class GodPlayerStateLogic {
    /**
     * Pairs the last sent snapshot with a weak reference to the player it was sent to. The methods
     * below compare that reference with == to spot an entry stored under a different but equal key
     * instance.
     */
    private record HudEntry(WeakReference<ServerPlayer> owner, PlayerHudSyncPolicy.Sent sent) {
    }

    /**
     * Static cache shared by all players and keyed weakly, so an entry goes away once its player
     * object is no longer reachable.
     */
    private static final Map<ServerPlayer, HudEntry> LAST_HUD = new WeakHashMap<>();

    /**
     * Sent to players with no alignment. Its arguments sit in the same slots syncHud fills: the
     * active and follower flags are false, the id strings are empty, faith is 0 against the fixed
     * 100, both maps are empty, the ground and heart-zone flags are false, and the coordinates are
     * zero.
     */
    private static final PlayerHudStatePacket EMPTY_HUD = new PlayerHudStatePacket(
        false,
        false,
        "",
        0,
        100,
        Map.of(),
        Map.of(),
        "",
        "",
        false,
        false,
        false,
        0,
        0,
        0
    );

    private GodPlayerStateLogic() {
    }

    /**
     * Removes the entry only when it belongs to this exact instance. With no entry, the next
     * sendHud has nothing to compare against.
     */
    public static void clearHud(ServerPlayer player) {
        HudEntry cached = LAST_HUD.get(player);
        if (cached != null && cached.owner().get() == player) {
            LAST_HUD.remove(player);
        }
    }

    /**
     * Drops every cached entry, so each player's next HUD packet is judged with no previous
     * snapshot.
     */
    public static void clearAllHudState() {
        LAST_HUD.clear();
    }

    /**
     * Stamps the packet with the server game time and current dimension so the policy can weigh
     * elapsed time and dimension changes against the last send.
     */
    private static void sendHud(ServerPlayer player, PlayerHudStatePacket packet) {
        long now = player.serverLevel().getGameTime();
        ResourceKey<Level> dimension = player.level().dimension();
        HudEntry cached = LAST_HUD.get(player);
        // An entry whose reference was cleared or points at another instance is treated as absent
        // rather than compared.
        if (cached != null && cached.owner().get() != player) {
            LAST_HUD.remove(player);
            cached = null;
        }
        if (!PlayerHudSyncPolicy.shouldSend(cached == null ? null : cached.sent(), packet, dimension, now)) {
            return;
        }

        // The cache is updated only after a real send. A suppressed packet therefore keeps the
        // older timestamp and snapshot as the baseline.
        CyriVanNetwork.sendToPlayer(player, packet);
        LAST_HUD.put(player, new HudEntry(
            new WeakReference<>(player),
            new PlayerHudSyncPolicy.Sent(packet, dimension, now)
        ));
    }

    /**
     * Without an alignment, the player is taken off alignment teams and gets the empty HUD.
     * Otherwise the team is updated before the packet is built.
     */
    public static void syncHud(ServerPlayer player, CyriVanSavedData data) {
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            GodAlignmentTeams.clearAlignmentTeams(player.serverLevel().getServer(), player);
            sendHud(player, EMPTY_HUD);
            return;
        }

        GodAlignmentTeams.updateAlignmentTeam(player, data);
        GodSharedLogic.DivineFormContext form = GodSharedLogic.getFormContext(player, alignment);
        DivineRole effectiveRole = form.effectiveRole(alignment);
        // A god currently forced into a follower form also gets the follower HUD, even though its
        // stored role is GOD.
        boolean followerHud = alignment.role() == DivineRole.FOLLOWER || form.forcedFollowerForm();
        Map<String, Integer> cooldowns = new HashMap<>();
        // Cooldowns are keyed by ability id for every ability of the effective role. The extra
        // puts below overwrite any key that is already present.
        for (GodAbility ability : GodAbility.forAlignment(alignment.godType(), effectiveRole)) {
            cooldowns.put(ability.id(), getDisplayedCooldown(player, ability));
        }
        // End alignments always show the shulker bullet cooldown, and gods always show size shift,
        // whatever the effective role lists.
        if (alignment.godType() == GodType.END) {
            cooldowns.put(GodAbility.SHULKER_BULLET.id(), getDisplayedCooldown(player, GodAbility.SHULKER_BULLET));
        }
        if (alignment.role() == DivineRole.GOD) {
            cooldowns.put(GodAbility.SIZE_SHIFT.id(), getDisplayedCooldown(player, GodAbility.SIZE_SHIFT));
        }
        Map<String, Integer> activeDurations = collectActiveDurations(player);
        GodUndeathLogic.UndeathsHeartZone heartZone =
            GodUndeathLogic.getActiveHeartZone(player);
        boolean onUndeathGround = GodConsecrationLogic.isOnConsecratedGround(player, GodType.UNDEATH);
        boolean onLifeGround = GodConsecrationLogic.isOnConsecratedGround(player, GodType.LIFE);
        // Real faith is shown only on a follower HUD that is not fungal; every other case shows
        // 100. For example, a fungal follower with faith 40 still sees 100.
        int displayedFaith = followerHud && alignment.godType() != GodType.FUNGAL
            ? data.getFaith(player.getUUID())
            : 100;
        // The heart-zone flag needs an unexpired zone (untilTick greater than tickCount) in the
        // player's own dimension. The coordinates are sent whenever a zone exists, even when the
        // flag is false.
        sendHud(player, new PlayerHudStatePacket(
            true,
            followerHud,
            alignment.godType().id(),
            displayedFaith,
            100,
            cooldowns,
            activeDurations,
            PlantHeartCoreSelectionLogic.selectedItemId(player),
            PlantBrambleMaskSelectionLogic.selectedBlockId(player),
            onUndeathGround,
            onLifeGround,
            heartZone != null && heartZone.untilTick() > player.tickCount && heartZone.dimension() == player.level().dimension(),
            heartZone != null ? heartZone.center().getX() : 0,
            heartZone != null ? heartZone.center().getY() : 0,
            heartZone != null ? heartZone.center().getZ() : 0
        ));
    }

    /**
     * Default refresh also creates the guide book when the player lacks one.
     */
    public static void refreshPlayerState(ServerPlayer player) {
        refreshPlayerState(player, true);
    }

    public static void refreshPlayerState(ServerPlayer player, boolean createGuideBookIfMissing) {
        // The HUD cache is cleared first so the syncHud calls below are not measured against a
        // packet from before the refresh.
        clearHud(player);
        // The form is captured before anything is cleared, so completeTransition can compare the
        // old form with the rebuilt one.
        PlayerFormSnapshot formBefore = GodPlayerFormController.capture(player);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        clearAlignmentBuffs(player);
        clearAlignmentActiveState(player);
        PlantDefensePolicy.clearHostility(player);
        // Plant heart-core state survives only for plant alignments. For plant players,
        // restorePersistedPlantHeartCoreRoot below brings the root back.
        if (alignment == null || alignment.godType() != GodType.PLANT) {
            GodPlantLogic.clearPlantHeartCoreState(player);
        }
        GodWindLogic.clearLegacyWindGodMayfly(player, alignment);
        // Undeath players have their owned minions recounted; for anyone else the minions are
        // cleared as after losing the alignment.
        if (alignment != null && alignment.godType() == GodType.UNDEATH) {
            GodUndeathLogic.recountOwnedUndeathMinions(player);
        } else {
            GodUndeathLogic.clearOwnedUndeathMinionsAfterAlignmentLoss(player);
        }
        GodGuideBookLogic.syncGuideBook(player, alignment, createGuideBookIfMissing);
        // Max health is resynced after the buffs are cleared and the guide book is handled, so it
        // reflects the current alignment.
        GodAttributeLogic.syncDivineMaxHealth(player);
        GodPlantLogic.restorePersistedPlantHeartCoreRoot(player);
        // Persisted reserves are restored after clearAlignmentActiveState has wiped the transient
        // state, so the clearing cannot undo them.
        WaterMoistureLogic.restorePersisted(player);
        LightReserveLogic.restorePersisted(player);
        DarkReserveLogic.restorePersisted(player);
        // The callback pushes rooted-plant, heart-core, End form, water form and carrion-mantle
        // state once the form change completes. Several of these sync for every player on the
        // server.
        GodPlayerFormController.completeTransition(player, formBefore, "player-state-refresh", () -> {
            RootedPlantRuntime.syncTo(player);
            PlantHeartCoreSelectionLogic.syncAll(player.serverLevel().getServer());
            GodEndLogic.syncEndFormsForAll(player.serverLevel().getServer());
            WaterFormLogic.syncForAll(player.serverLevel().getServer());
            GodFungalLogic.syncCarrionMantleForViewer(player);
        });
        syncHud(player, data);
        GodUndeathLogic.syncUndeathPossessionState(player);
        GodConsecrationLogic.syncConsecratedGround(player);
        GodWindLogic.syncWindWingTexturesForAll(player.serverLevel().getServer());
        // Tick effects are applied once right away so buffs return without waiting a tick. The
        // second syncHud reports the state after them, and sendHud may still suppress it if
        // nothing changed.
        if (alignment != null) {
            GodSharedLogic.applyAlignmentTickEffects(player, alignment);
            syncHud(player, data);
        }
    }

    /**
     * These accessors only delegate; selection state lives in the plant, life, undeath and End
     * logic classes.
     */
    public static void setSelectedPlantPlacementMode(ServerPlayer player, PlantPlacementMode mode) {
        GodPlantLogic.setSelectedPlantPlacementMode(player, mode);
    }

    public static PlantPlacementMode getSelectedPlantPlacementMode(ServerPlayer player) {
        return GodPlantLogic.getSelectedPlantPlacementMode(player);
    }

    public static void setSelectedPlantHeartCore(ServerPlayer player, String itemId) {
        GodPlantLogic.setSelectedPlantHeartCore(player, itemId);
    }

    public static void setSelectedBlessingMode(ServerPlayer player, BlessingMode mode) {
        GodLifeLogic.setSelectedBlessingMode(player, mode);
    }

    public static BlessingMode getSelectedBlessingMode(ServerPlayer player) {
        return GodLifeLogic.getSelectedBlessingMode(player);
    }

    public static void setSelectedNecromancyMode(ServerPlayer player, NecromancyMode mode) {
        GodUndeathLogic.setSelectedNecromancyMode(player, mode);
    }

    public static void setSelectedEndMorphMode(ServerPlayer player, EndMorphMode mode) {
        GodEndLogic.setSelectedEndMorphMode(player, mode, true);
    }

    public static NecromancyMode getSelectedNecromancyMode(ServerPlayer player) {
        return GodUndeathLogic.getSelectedNecromancyMode(player);
    }

    public static void selectUndeathCommandMode(ServerPlayer player, UndeathCommandMode mode) {
        GodUndeathLogic.selectUndeathCommandMode(player, mode);
    }

    public static UndeathCommandMode getSelectedUndeathCommandMode(ServerPlayer player) {
        return GodUndeathLogic.getSelectedUndeathCommandMode(player);
    }

    /**
     * Picks the tick count a HUD slot shows. A void anchor shows 0 while it is active, and the
     * breath, tidal wave and wave control slots always show 0, since their progress is reported
     * through the charge entries of collectActiveDurations.
     */
    private static int getDisplayedCooldown(ServerPlayer player, GodAbility ability) {
        if (ability == GodAbility.VOID_ANCHOR && GodEndLogic.hasActiveVoidAnchor(player)) {
            return 0;
        }
        if ("fire_breath".equals(ability.id())) {
            return 0;
        }
        if ("tidal_wave".equals(ability.id())) {
            return 0;
        }
        if ("wave_control".equals(ability.id())) {
            return 0;
        }
        // Menu slots show the cooldown of the ability behind the selected mode, and the plant menu
        // shows the plant placement cooldown.
        if ("necromancy_menu".equals(ability.id())) {
            return GodSupportLogic.getRemainingCooldownTicks(player, getSelectedNecromancyMode(player).ability());
        }
        if ("blessing_menu".equals(ability.id())) {
            return GodSupportLogic.getRemainingCooldownTicks(player, getSelectedBlessingMode(player).ability());
        }
        if ("plant_menu".equals(ability.id())) {
            return GodSupportLogic.getRemainingCooldownTicks(player, GodAbility.PLANT_PLACEMENT);
        }
        return GodSupportLogic.getRemainingCooldownTicks(player, ability);
    }

    /**
     * Removes ten passive effects through the shared hidden-effect helper, passing the passive
     * effect duration. For aligned players, applyAlignmentTickEffects adds them back later in the
     * refresh.
     */
    private static void clearAlignmentBuffs(ServerPlayer player) {
        clearHiddenAlignmentBuff(player, MobEffects.REGENERATION);
        clearHiddenAlignmentBuff(player, MobEffects.JUMP);
        clearHiddenAlignmentBuff(player, MobEffects.DAMAGE_BOOST);
        clearHiddenAlignmentBuff(player, MobEffects.MOVEMENT_SPEED);
        clearHiddenAlignmentBuff(player, MobEffects.NIGHT_VISION);
        clearHiddenAlignmentBuff(player, MobEffects.DAMAGE_RESISTANCE);
        clearHiddenAlignmentBuff(player, MobEffects.FIRE_RESISTANCE);
        clearHiddenAlignmentBuff(player, MobEffects.SLOW_FALLING);
        clearHiddenAlignmentBuff(player, MobEffects.GLOWING);
        clearHiddenAlignmentBuff(player, MobEffects.ABSORPTION);
    }

    private static void clearHiddenAlignmentBuff(ServerPlayer player, Holder<MobEffect> effect) {
        GodSharedLogic.removeHiddenSelfEffect(player, effect, GodTuning.passiveEffectDurationTicks());
    }

    /**
     * An active possession is released outright; otherwise only the possession input is reset.
     * After that, each feature drops its transient state, some by UUID and some by player.
     */
    private static void clearAlignmentActiveState(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (GodUndeathLogic.hasActivePossession(player)) {
            GodUndeathLogic.releaseUndeathPossession(player, false);
        } else {
            GodUndeathLogic.clearUndeathPossessionInput(player);
        }
        GodLifeLogic.clearLifeActiveState(playerId);
        GodUndeathLogic.clearPlayerState(playerId);
        GodFireLogic.clearPlayerFireState(playerId);
        GodWaterLogic.clearPlayerWaterState(player);
        GodWindLogic.clearWindActiveState(player);
        GodEndLogic.clearTransientState(player);
        GodFungalLogic.clearCarrionMantleState(player);
        PlantGrappleLogic.clear(player, false);
        PlantBrambleClimbLogic.clear(playerId);
    }

    /**
     * LinkedHashMap keeps insertion order, so the packet lists entries in the order they are added
     * here. Charges, hydration and reserves are always added even at 0, while dash and blood sea
     * appear only when positive.
     */
    private static Map<String, Integer> collectActiveDurations(ServerPlayer player) {
        Map<String, Integer> activeDurations = new LinkedHashMap<>();
        GodLifeLogic.collectActiveDurations(player, activeDurations);
        activeDurations.put("fire_breath_charge", GodFireLogic.getFireBreathCharge(player));
        int fireSprint = FireSprintLogic.progress(player);
        if (fireSprint > 0) {
            activeDurations.put("fire_dash", fireSprint);
        }
        // putActiveDuration gets the stored until tick and the current tickCount, which lets it
        // work out a remaining duration.
        GodSupportLogic.putActiveDuration(activeDurations, "fire_breath_active", GodFireLogic.getActiveFireBreathUntil(player), player.tickCount);
        GodSupportLogic.putActiveDuration(activeDurations, "fire_overdrive", GodFireLogic.getActiveFireOverdriveUntil(player), player.tickCount);
        activeDurations.put("tidal_wave_charge", WaterBubbleSnakeLogic.getCharge(player));
        activeDurations.put("wave_control_charge", WaterWaveControlLogic.getCharge(player));
        activeDurations.put("water_hydration", WaterMoistureLogic.get(player));
        int bloodSeaRemaining = WaterBloodSeaLogic.remaining(player);
        if (bloodSeaRemaining > 0) {
            activeDurations.put("blood_sea", bloodSeaRemaining);
        }
        GodSupportLogic.putActiveDuration(activeDurations, "tidal_wave_active", WaterBubbleSnakeLogic.getActiveUntil(player), player.tickCount);
        GodSupportLogic.putActiveDuration(activeDurations, "wave_control_active", WaterWaveControlLogic.getActiveUntil(player), player.tickCount);
        GodUndeathLogic.collectActiveDurations(player, activeDurations);
        // The alignment is reloaded here because this method is given only the player.
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment != null && alignment.godType() == GodType.LIFE) {
            activeDurations.put("light_reserve", LightReserveLogic.get(player));
        }
        if (alignment != null && alignment.godType() == GodType.UNDEATH) {
            activeDurations.put("dark_reserve", DarkReserveLogic.get(player));
            // Undeath shows dark adaptation only when the player is empowered and has the
            // night-vision preference on; fungal players always show it.
            if (GodUndeathLogic.hasUndeathEmpowerment(player)
                && data.getUndeathPreferences(player.getUUID()).nightVision()) {
                activeDurations.put("dark_adaptation", 1);
            }
        } else if (alignment != null && alignment.godType() == GodType.FUNGAL) {
            activeDurations.put("dark_adaptation", 1);
        }
        GodSharedLogic.DivineFormContext form = GodSharedLogic.getFormContext(player, alignment);
        // Water does not use the compact form for size shift. The leviathan form marks size shift
        // for water, and any alternate form marks it for every alignment.
        boolean standardSizeShiftActive = alignment != null && alignment.godType() != GodType.WATER && form.compactGodForm();
        boolean waterLeviathanForm = alignment != null && alignment.godType() == GodType.WATER && WaterFormLogic.isLeviathan(player);
        if (standardSizeShiftActive || form.hasAnyAlternateForm(alignment) || waterLeviathanForm) {
            activeDurations.put("size_shift", 1);
        }
        if (standardSizeShiftActive) {
            activeDurations.put("compact_god_form", 1);
        }
        if (alignment != null && alignment.godType() == GodType.WATER && WaterFormLogic.isDolphin(player)) {
            activeDurations.put("water_dolphin_form", 1);
        }
        if (waterLeviathanForm) {
            activeDurations.put("water_leviathan_form", 1);
        }
        if (alignment != null && alignment.godType() == GodType.WATER) {
            // The size stop is stored plus one, so a stop of 0 is sent as 1 and a stop of 2 as 3.
            activeDurations.put("water_size_stop", WaterFormLogic.getSizeStop(CyriVanSavedData.get(player.serverLevel()), player, alignment) + 1);
        }
        return activeDurations;
    }
}
