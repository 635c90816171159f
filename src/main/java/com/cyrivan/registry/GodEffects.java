/*
 * Registers three status effects under the "cyrivan" namespace in the game's mob effect registry.
 * Each handle's constructor reference runs only when that registry event fires, which needs
 * register to be called with the mod event bus first.
 */
package com.cyrivan.registry;

import com.cyrivan.effect.FungalImmunityMobEffect;
import com.cyrivan.effect.FungalInfectionMobEffect;
import com.cyrivan.effect.WaterImmunityMobEffect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GodEffects {
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(BuiltInRegistries.MOB_EFFECT, "cyrivan");

    public static final DeferredHolder<MobEffect, MobEffect> WATER_IMMUNITY =
            EFFECTS.register("water_immunity", WaterImmunityMobEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> FUNGAL_INFECTION =
            EFFECTS.register("fungal_infection", FungalInfectionMobEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> FUNGAL_IMMUNITY =
            EFFECTS.register("fungal_immunity", FungalImmunityMobEffect::new);

    private GodEffects() {
    }

    /**
     * Calling this static method initializes the class, so all three entries are queued before the
     * register attaches to the bus.
     */
    public static void register(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
    }
}
