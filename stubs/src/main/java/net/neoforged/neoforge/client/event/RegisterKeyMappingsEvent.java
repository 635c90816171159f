// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: mods add their key mappings to the client options' list. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        KeyMapping[] keys = options.keyMappings == null ? new KeyMapping[0] : options.keyMappings;
        KeyMapping[] grown = Arrays.copyOf(keys, keys.length + 1);
        grown[keys.length] = key;
        options.keyMappings = grown;
    }
}
