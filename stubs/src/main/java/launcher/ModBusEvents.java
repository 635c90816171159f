// Stand-in of the host (the mod loader's part): the mod-bus events of loading, in the loader's order.
package launcher;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Posts, on every mod's bus, the events that loading fires: registries, attributes, payloads, client set-up. */
final class ModBusEvents {
    private ModBusEvents() {
    }

    static void post(List<ModLoader.LoadedMod> mods, Event event) {
        for (ModLoader.LoadedMod mod : mods) {
            mod.modBus().post(event);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void postLoading(List<ModLoader.LoadedMod> mods) {
        BuiltInRegistries.bootStrap();
        // A copy: registering may add registries of its own.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
            post(mods, new RegisterEvent((ResourceKey) registry.key(), registry));
        }
        post(mods, new EntityAttributeCreationEvent());
        post(mods, new RegisterPayloadHandlersEvent());
    }
}
