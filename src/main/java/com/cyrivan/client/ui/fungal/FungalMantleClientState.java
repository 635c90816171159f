/*
 * Keeps the latest mantle display values for each player on the client, keyed by player id. update
 * writes or removes entries, get and mantlesView read them, and reset empties the map. Each stored
 * view keeps the prior charge and the game tick of the update so renderedCharge can animate
 * between values.
 */
package com.cyrivan.client.ui.fungal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Latest server-synchronized Fungal Mantle display state per player. */
public final class FungalMantleClientState {
    private static final Map<UUID, MantleView> MANTLES = new HashMap<>();

    private FungalMantleClientState() {}

    public static void update(
            UUID playerId,
            boolean active,
            int mass,
            int chargeTicks,
            boolean charging,
            long seed) {
        // An inactive update removes the player's entry, so get then returns null for that player.
        if (playerId == null) return;
        if (!active) {
            MANTLES.remove(playerId);
            return;
        }
        MantleView previous = MANTLES.get(playerId);
        // Falls back to tick 0 when no level is loaded.
        long now = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0L;
        // On a player's first update the previous charge equals the new one, so nothing animates;
        // mass is at least 1 and charge at least 0.
        MANTLES.put(playerId, new MantleView(
                Math.max(1, mass),
                Math.max(0, chargeTicks),
                charging,
                seed,
                previous != null ? previous.chargeTicks() : Math.max(0, chargeTicks),
                now));
    }

    public static MantleView get(UUID playerId) {
        return MANTLES.get(playerId);
    }

    public static Map<UUID, MantleView> mantlesView() {
        // Returns an unmodifiable copy, so callers cannot change the stored map.
        return Map.copyOf(MANTLES);
    }

    public static void reset() {
        MANTLES.clear();
    }

    public record MantleView(int mass, int chargeTicks, boolean charging, long seed,
                             int previousChargeTicks, long updatedTick) {
        public float renderedCharge(float partialTick, long currentTick) {
            float ticksSinceUpdate = (float) (currentTick - updatedTick) + partialTick;
            // Blends over four ticks: 2 ticks plus 0.5 partial gives 2.5 / 4 = 0.625 of the way
            // from old to new charge, capped at 1.
            float amount = Math.min(1.0f, ticksSinceUpdate / 4f);
            return previousChargeTicks + (chargeTicks - previousChargeTicks) * amount;
        }
    }
}
