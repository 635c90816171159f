/*
 * Registers two potions that apply GodEffects.WATER_IMMUNITY. The same register call also hooks
 * brewing recipes that turn fire resistance into these potions with a fermented spider eye.
 */
package com.cyrivan.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GodPotions {
    private static final DeferredRegister<Potion> POTIONS = DeferredRegister.create(Registries.POTION, "cyrivan");

    private GodPotions() {
    }

    /**
     * At 20 ticks per second, 3600 ticks is three minutes; the long form's 9600 ticks is eight
     * minutes.
     */
    public static final DeferredHolder<Potion, Potion> WATER_IMMUNITY = POTIONS.register("water_immunity",
            () -> new Potion("water_immunity", new MobEffectInstance(GodEffects.WATER_IMMUNITY, 3600)));

    public static final DeferredHolder<Potion, Potion> LONG_WATER_IMMUNITY = POTIONS.register("long_water_immunity",
            () -> new Potion("long_water_immunity", new MobEffectInstance(GodEffects.WATER_IMMUNITY, 9600)));

    public static void register(IEventBus modEventBus) {
        POTIONS.register(modEventBus);
        // Brewing recipes come from a game-bus event, so this listener goes on NeoForge.EVENT_BUS
        // rather than the mod bus.
        NeoForge.EVENT_BUS.addListener(GodPotions::registerBrewingRecipes);
    }

    /**
     * Each mix maps a base potion plus an ingredient to an output. Long fire resistance therefore
     * converts to the eight-minute variant and keeps its longer duration.
     */
    private static void registerBrewingRecipes(RegisterBrewingRecipesEvent event) {
        event.getBuilder().addMix(
                Potions.FIRE_RESISTANCE,
                Items.FERMENTED_SPIDER_EYE,
                WATER_IMMUNITY);
        event.getBuilder().addMix(
                Potions.LONG_FIRE_RESISTANCE,
                Items.FERMENTED_SPIDER_EYE,
                LONG_WATER_IMMUNITY);
    }
}
