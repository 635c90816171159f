// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus: a real bus from the event bus library; a listener's error is logged with the listener. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().setExceptionHandler((bus, event, listeners, index, error) ->
            org.slf4j.LoggerFactory.getLogger("EventBus").error("Exception caught during firing event {} in listener {}", event, listeners[index], error)).build();
}
