/*
 * Registers the mod's single sound event, fungal_scourge_morph, once register attaches it to the
 * mod bus.
 */
package com.cyrivan.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GodSounds {
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "cyrivan");

    private GodSounds() {
    }

    /**
     * The sound's location repeats the registry id, and sounds.json entries are looked up by that
     * location. Variable range means the audible distance grows with playback volume.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNGAL_SCOURGE_MORPH =
            SOUND_EVENTS.register("fungal_scourge_morph", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_scourge_morph")));

    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
