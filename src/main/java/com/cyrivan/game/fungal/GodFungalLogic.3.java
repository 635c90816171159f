package com.cyrivan.game.fungal;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.soldier.FungalSoldierAnatomy;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.network.fungal.FungalMantleControlPacket;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.registry.GodSounds;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class GodFungalLogic {

    public static void onLivingDrops(LivingDropsEvent event) {
        // Fungal crawlers never leave drops.
        if (isFungalCrawler(event.getEntity())) {
            event.getDrops().clear();
        }
    }

    public static boolean blocksDeathResurrection(ServerPlayer player, LivingEntity target) {
        if (!isFungalCorpseLike(target)) {
            return false;
        }
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable(randomFungalSoulRejectionKey(player.tickCount + target.getId())));
        return true;
    }

    private static int activateSporeBurst(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.FUNGAL) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.wrong_god", GodType.FUNGAL.displayName()));
            return 0;
        }

        int infected = infectBreathCone(player);
        if (infected <= 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.spore_burst.no_target"));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(), SoundEvents.FUNGUS_PLACE, SoundSource.PLAYERS, 0.85F, 0.45F);
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.spore_burst", infected));
        return 1;
    }

    private static int activateBiomassFeast(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.FUNGAL) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.wrong_god", GodType.FUNGAL.displayName()));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        FungalBiomassBlockEntity colony = findNearestColonyWithBiomass(level, player.blockPosition(), 32);
        int available = colony == null ? 0 : colony.getBiomass();
        if (available <= 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.biomass_feast.empty"));
            return 0;
        }

        int consumed = Math.min(available, player.isShiftKeyDown() ? biomassFeastShiftCost() : biomassFeastCost());
        int missingReserve = personalBiomassMax() - playerBiomass(player);
        if (missingReserve <= 0 && player.getHealth() >= player.getMaxHealth()) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.biomass_feast.full"));
            return 0;
        }
        // The meal is limited to the missing reserve but is never below 1. A full reserve with
        // missing health still eats 1 biomass and heals 0.35.
        consumed = Math.min(consumed, Math.max(1, missingReserve));
        colony.consumeBiomass(consumed);
        CyriVanSavedData data = CyriVanSavedData.get(level);
        addPlayerBiomass(player, consumed);
        // Each unit of biomass heals 0.35, so 20 consumed heals 7.
        player.heal(consumed * 0.35F);
        // Strength and resistance are granted only when the full normal cost was eaten. A capped
        // or smaller meal gives no buff.
        if (consumed >= biomassFeastCost()) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 0, true, false, true), player);
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0, true, false, true), player);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.HONEY_DRINK, SoundSource.PLAYERS, 0.8F, 0.55F);
        int remaining = colony.getBiomass();
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.biomass_feast", consumed, remaining));
        GodPlayerStateLogic.syncHud(player, data);
        return 1;
    }

    private static int activateCorpseRecall(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.FUNGAL) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.wrong_god", GodType.FUNGAL.displayName()));
            return 0;
        }

        CompoundTag tag = player.getPersistentData();
        // The ability toggles: when the mantle is already up, this press releases it and returns
        // 2.
        if (tag.getBoolean("cyrivan_fungal_mantle_active")) {
            clearCarrionMantle(player);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle.release"));
            return 2;
        }
        // Crouching skips the mantle and musters crawlers from stored remains instead.
        if (!player.isShiftKeyDown() && !player.isCrouching()) {
            CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
            int drawn = drawNearbyCarrionRemains(player, data);
            if (drawn > 0) {
                GodSupportLogic.showTransientPlayerMessage(player,
                        Component.translatable("cyrivan.ability.carrion_mantle.draw_remains", drawn));
            }
            int available = getAvailableCarrionMantleMass(player, data);
            if (available < 4) {
                GodSupportLogic.showTransientPlayerMessage(player,
                        Component.translatable("cyrivan.ability.carrion_mantle.empty", 4));
                return 0;
            }
            // The form snapshot must be taken before the mantle flags change so the transition
            // compares the old form with the new one.
            PlayerFormSnapshot beforeFormChange = GodPlayerFormController.capture(player);
            tag.putBoolean("cyrivan_fungal_mantle_active", true);
            tag.putInt("cyrivan_fungal_mantle_mass", Math.min(338, available));
            tag.putBoolean("cyrivan_fungal_mantle_charging", false);
            tag.putInt("cyrivan_fungal_mantle_charge_ticks", 0);
            tag.putLong("cyrivan_fungal_mantle_seed", player.serverLevel().random.nextLong());
            GodPlayerFormController.completeTransition(player, beforeFormChange, "fungal-scourge-enter", () -> syncCarrionMantle(player, true));
            player.serverLevel().playSound(null, player.blockPosition(), GodSounds.FUNGAL_SCOURGE_MORPH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle", Math.min(338, available)));
            return 1;
        }

        return activateCarrionMuster(player);
    }

    private static int activateCarrionMuster(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        int drawn = drawNearbyCarrionRemains(player, data);
        if (drawn > 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle.draw_remains", drawn));
        }

        int stored = data.getFungalCarrionPartMass(player.getUUID());
        if (stored < 8) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_muster.empty", 8));
            return 0;
        }

        int maxCount = Mth.clamp(stored / 8, 1, carrionMassMaxCount());
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(player, 18.0,
                living -> living != player && living.isAlive() && !isFungalCrawler(living));
        int spawned = 0;
        int consumed = 0;
        int remaining = stored;
        // This uses the same even-share split as releaseCarrionHorde. A failed spawn returns its
        // bundle to the store, so mass is kept.
        for (int i = 0; i < maxCount && remaining >= 8; i++) {
            int slotsLeft = maxCount - i;
            int mass = Mth.clamp(remaining / Math.max(1, slotsLeft), 8, 48);
            CyriVanSavedData.FungalCarrionBundle bundle = data.takeFungalCarrionBundle(player.getUUID(), mass);
            if (bundle.empty()) {
                break;
            }
            if (!spawnCarrionMass(player, bundle, i, maxCount, target)) {
                data.addFungalCarrionBundle(player.getUUID(), bundle);
                break;
            }
            spawned++;
            consumed += bundle.mass();
            remaining -= bundle.mass();
        }

        if (spawned <= 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_muster.empty", 8));
            return 0;
        }

        GodPlayerStateLogic.syncHud(player, data);
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.carrion_muster", spawned, consumed));
        return 1;
    }

    /**
     * Returns false without touching the bundle when the crawler cannot be created or the mass is
     * not positive. The caller then puts the bundle back.
     */
    private static boolean spawnCarrionMass(ServerPlayer owner, CyriVanSavedData.FungalCarrionBundle bundle, int index, int count, LivingEntity target) {
        CyriVanSavedData.FungalCarrionParts parts = bundle.parts();
        int mass = bundle.mass();
        ServerLevel level = owner.serverLevel();
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        if (crawler == null || mass <= 0) {
            return false;
        }

        Vec3 forward = owner.getLookAngle().multiply(1.0, 0.0, 1.0);
        // Looking straight up or down leaves no horizontal look vector, so the body yaw supplies
        // the direction instead.
        if (forward.lengthSqr() < 0.001) {
            forward = Vec3.directionFromRotation(0.0F, owner.getYRot()).multiply(1.0, 0.0, 1.0);
        }
        forward = forward.normalize();
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        // Fan the crawlers out sideways around the look direction.
        double spread = (index - (count - 1) * 0.5) * 0.85;
        Vec3 spawnPosition = owner.position().add(forward.scale(1.4 + index * 0.22)).add(side.scale(spread));
        // The yaw is turned 180 degrees so the crawler faces back toward its owner.
        crawler.moveTo(spawnPosition.x, owner.getY(), spawnPosition.z, owner.getYRot() + 180.0F, 0.0F);
        crawler.setCarrionMass(mass);
        crawler.setCarrionAssembly(parts.tiny(), parts.small(), parts.medium(), parts.large(), parts.heavy());
        crawler.setCarrionFragments(bundle.fragments());
        crawler.setCarrionAssemblySeed(level.random.nextLong());
        crawler.setPersistenceRequired();
        crawler.setCanPickUpLoot(false);
        crawler.setCustomName(Component.translatable("cyrivan.fungal.carrion_mass.name"));
        crawler.setCustomNameVisible(false);

        CompoundTag tag = crawler.getPersistentData();
        tag.putBoolean("cyrivan_fungal_crawler", true);
        tag.putBoolean("cyrivan_fungal_carrion_mass", true);
        tag.putUUID("cyrivan_fungal_crawler_owner", owner.getUUID());
        tag.putInt("cyrivan_fungal_crawler_biomass", mass);
        // Heavier masses last longer: 12 extra ticks per unit, so 24 mass adds 288 ticks.
        tag.putLong("cyrivan_fungal_crawler_collapse_at", level.getGameTime() + carrionMassLifetimeTicks() + mass * 12L);
        if (target != null) {
            tag.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
            crawler.setTarget(target);
            // Without a target, each crawler heads 7 + index blocks ahead of the owner.
            crawler.setCrawlDestination(target.position());
        } else {
            crawler.setCrawlDestination(owner.position().add(forward.scale(7.0 + index)));
        }
        updateCarrionMassAttributes(crawler, mass, true);
        level.addFreshEntity(crawler);
        level.playSound(null, crawler.blockPosition(), SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.PLAYERS, 0.75F, 0.42F + Math.min(0.45F, mass / 96.0F));
        GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM, crawler.getX(), crawler.getY() + 0.35, crawler.getZ(), 8 + Math.min(20, mass / 2), 0.38, 0.2, 0.38, 0.0);
        return true;
    }

    private static void updateCarrionMassAttributes(FungalCrawlerEntity crawler, int mass, boolean refill) {
        // Health is read before the max-health change so that a non-refill update can keep it,
        // capped at the new maximum.
        float previousHealth = crawler.getHealth();
        FungalSoldierAnatomy.Profile anatomy = FungalSoldierAnatomy.profile(
                crawler.getCarrionTiny(),
                crawler.getCarrionSmall(),
                crawler.getCarrionMedium(),
                crawler.getCarrionLarge(),
                crawler.getCarrionHeavy()
        );
        AttributeInstance health = crawler.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            // For example, 24 mass with anatomy multipliers of 1 gives 20.4 health, 2.83 attack
            // damage and 0.147 speed, each inside its clamp.
            health.setBaseValue(Mth.clamp(mass * 0.85 * anatomy.healthMultiplier(), 6.0, 92.0));
        }
        AttributeInstance attackDamage = crawler.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(Mth.clamp((1.5 + mass / 18.0) * anatomy.damageMultiplier(), 2.0, 10.5));
        }
        AttributeInstance movementSpeed = crawler.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.setBaseValue(Mth.clamp((0.12 + mass / 900.0) * anatomy.movementMultiplier(), 0.10, 0.23));
        }
        crawler.setHealth(refill ? crawler.getMaxHealth() : Math.min(previousHealth, crawler.getMaxHealth()));
    }

    public static void updateFungalMantleControl(ServerPlayer player, FungalMantleControlPacket payload) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        // A player who is no longer Fungal loses any active mantle here.
        if (alignment == null || alignment.godType() != GodType.FUNGAL) {
            clearCarrionMantle(player);
            return;
        }

        CompoundTag tag = player.getPersistentData();
        if (!tag.getBoolean("cyrivan_fungal_mantle_active")) {
            return;
        }

        boolean wasCharging = tag.getBoolean("cyrivan_fungal_mantle_charging");
        boolean charging = payload.attacking();
        tag.putBoolean("cyrivan_fungal_mantle_charging", charging);
        // The horde is released only on the falling edge of the attack flag, when charging stops
        // after having been on.
        if (wasCharging && !charging) {
            releaseCarrionHorde(player, tag);
        }
        syncCarrionMantle(player, false);
    }

    private static void tickCarrionMantle(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.getBoolean("cyrivan_fungal_mantle_active")) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        int available = getAvailableCarrionMantleMass(player, data);
        if (available < 4) {
            clearCarrionMantle(player);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle.starved"));
            return;
        }

        // The mantle holds at most 338 mass and collapses once fewer than 4 are available from
        // stored parts plus personal biomass.
        int mantleMass = Math.min(338, available);
        if (mantleMass != tag.getInt("cyrivan_fungal_mantle_mass")) {
            tag.putInt("cyrivan_fungal_mantle_mass", mantleMass);
        }

        if (tag.getBoolean("cyrivan_fungal_mantle_charging")) {
            // This caps at 80 because releaseCarrionHorde divides by 80 to get power.
            tag.putInt("cyrivan_fungal_mantle_charge_ticks", Math.min(80, tag.getInt("cyrivan_fungal_mantle_charge_ticks") + 1));
        }

        boolean onFungalGround = isOnFungalNourishment(player);
        // Drain schedule: while charging, 2 every 20 ticks, or 3 off fungal ground. While idle, 1
        // every 100 ticks on fungal ground, or 2 every 40 ticks off it. Off fungal ground each
        // drain also costs food exhaustion.
        int drainInterval = tag.getBoolean("cyrivan_fungal_mantle_charging")
                ? 20
                : (onFungalGround ? 100 : 40);
        if (player.tickCount % drainInterval == 0) {
            int drain = tag.getBoolean("cyrivan_fungal_mantle_charging")
                    ? 2
                    : 1;
            if (!onFungalGround) {
                drain += 1;
            }
            if (!consumeCarrionMantleFuel(player, drain)) {
                clearCarrionMantle(player);
                GodSupportLogic.showTransientPlayerMessage(player,
                        Component.translatable("cyrivan.ability.carrion_mantle.starved"));
                return;
            }
            if (!onFungalGround) {
                player.causeFoodExhaustion(1.2F);
            }
            GodPlayerStateLogic.syncHud(player, data);
        }

        // While charging, the client is synced every tick so the charge display stays live.
        // Otherwise it is synced every 5 ticks.
        if (player.tickCount % 5 == 0 || tag.getBoolean("cyrivan_fungal_mantle_charging")) {
            syncCarrionMantle(player, false);
        }
    }

    private static void releaseCarrionHorde(ServerPlayer player, CompoundTag tag) {
        int chargeTicks = tag.getInt("cyrivan_fungal_mantle_charge_ticks");
        tag.putInt("cyrivan_fungal_mantle_charge_ticks", 0);
        tag.putBoolean("cyrivan_fungal_mantle_charging", false);
        // Five ticks or fewer counts as a tap and raises nothing. Charge state is reset above
        // before this return so the next press starts from zero.
        if (chargeTicks <= 5) {
            return;
        }

        // Charge ticks are capped at 80 in tickCarrionMantle, so power reaches 1.0 at full charge.
        // For example, 40 ticks gives 0.5, which spawns 1 + floor(2.5) = 3 crawlers, plus one if
        // at least 8 remains were drawn in. The count is then capped by the max count and by
        // stored / 8.
        float power = Mth.clamp(chargeTicks / 80.0F, 0.12F, 1.0F);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        int drawn = drawNearbyCarrionRemains(player, data);
        int stored = data.getFungalCarrionPartMass(player.getUUID());
        int spawnCount = Mth.clamp(1 + Mth.floor(power * 5.0F) + (drawn >= 8 ? 1 : 0), 1, carrionRaiseMaxCount());
        // The bundle-splitting loop below hands each crawler an even share of what remains,
        // clamped to 8..48. With 100 stored and 3 slots, and bundles returning the requested mass,
        // the shares are 33, 33 and 34. A crawler that fails to spawn has its bundle returned to
        // the store before the loop stops, so no mass is lost.
        spawnCount = Math.min(spawnCount, Math.max(1, stored / 8));
        if (stored < 8) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_raise.empty"));
            syncCarrionMantle(player, false);
            return;
        }

        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(player, 22.0,
                living -> living != player && living.isAlive() && !isFungalCrawler(living) && !isFungalAlly(player.serverLevel(), living));
        // The cost scales with charge: power 0.5 costs ceil(1.5) = 2, and even the minimum power
        // costs 1.
        int collapseCost = Math.max(1, Mth.ceil(power * 3.0F));
        if (!consumeCarrionMantleFuel(player, collapseCost)) {
            clearCarrionMantle(player);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle.starved"));
            return;
        }

        int spawned = 0;
        int consumed = 0;
        int remaining = data.getFungalCarrionPartMass(player.getUUID());
        for (int i = 0; i < spawnCount && remaining >= 8; i++) {
            int slotsLeft = spawnCount - i;
            int mass = Mth.clamp(remaining / Math.max(1, slotsLeft), 8, 48);
            CyriVanSavedData.FungalCarrionBundle bundle = data.takeFungalCarrionBundle(player.getUUID(), mass);
            if (bundle.empty()) {
                break;
            }
            if (!spawnCarrionMass(player, bundle, i, spawnCount, target)) {
                data.addFungalCarrionBundle(player.getUUID(), bundle);
                break;
            }
            spawned++;
            consumed += bundle.mass();
            remaining -= bundle.mass();
        }

        // When nothing spawned, the collapse cost is credited back to the personal reserve, even
        // if part of it was taken from a colony.
        if (spawned <= 0) {
            addPlayerBiomass(player, collapseCost);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_raise.empty"));
            syncCarrionMantle(player, false);
            return;
        }

        GodPlayerStateLogic.syncHud(player, data);
        GodEvents.broadcastServerParticles(player.serverLevel(), ParticleTypes.MYCELIUM, player.getX(), player.getY() + 0.35, player.getZ(), 14 + spawned * 5, 0.7 + power * 0.5, 0.28, 0.7 + power * 0.5, 0.0);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.PLAYERS, 0.75F, 0.45F + power * 0.35F);
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.carrion_raise", spawned, consumed));
        syncCarrionMantle(player, false);
    }

    private static int getAvailableCarrionMantleMass(ServerPlayer player, CyriVanSavedData data) {
        return data.getFungalCarrionPartMass(player.getUUID()) + playerBiomass(player);
    }

    // Draws on the player's own biomass first, then on the nearest colony for the rest.
    private static boolean consumeCarrionMantleFuel(ServerPlayer player, int amount) {
        // The colony is checked before anything is drained. A failed call leaves both the personal
        // reserve and the colony untouched. For example, amount 3 with reserve 1 takes 1 from the
        // reserve and 2 from the colony.
        if (amount <= 0) {
            return true;
        }
        int fromReserve = playerBiomass(player);
        int reserveDrain = Math.min(fromReserve, amount);
        int remaining = amount - reserveDrain;
        FungalBiomassBlockEntity colony = remaining > 0 ? findNearestColonyWithBiomass(player.serverLevel(), player.blockPosition(), 32) : null;
        if (remaining > 0 && (colony == null || colony.getBiomass() < remaining)) {
            return false;
        }
        if (reserveDrain > 0) {
            consumePlayerBiomass(player, reserveDrain);
        }
        if (remaining > 0) {
            colony.consumeBiomass(remaining);
        }
        return true;
    }

    public static int hungerCostForFaith(int faithCost) {
        return FungalHungerPolicy.hungerCostForFaith(faithCost);
    }
}
