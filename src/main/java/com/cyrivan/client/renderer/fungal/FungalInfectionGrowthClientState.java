/*
 * Caches per-entity fungal growth snapshots sent by the server so renderers and screens can read
 * them every frame. update stores a snapshot with the client game time it arrived, or removes it.
 * The readers look up the same (UUID, dimension) key and extrapolate by the ticks elapsed since
 * arrival. They hide growth for dead entities and for the local player once it lacks the infection
 * effect. The map is static state with no synchronization, so updates and reads share one thread.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.game.fungal.FungalPlayerInfectionPolicy;
import com.cyrivan.network.fungal.FungalInfectionGrowthPacket;
import com.cyrivan.registry.GodEffects;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Fungal growth state received from the server, keyed by entity and dimension. */
public final class FungalInfectionGrowthClientState {
    /**
     * Caps the cache size; insertion order means the first-stored snapshot is evicted first, and
     * re-putting an existing key keeps its old position.
     */
    private static final int MAX_STAGES = 1024;
    private static final LinkedHashMap<Key, Growth> STAGES = new LinkedHashMap<>();

    private FungalInfectionGrowthClientState() {}

    public static void update(FungalInfectionGrowthPacket packet) {
        Key key = new Key(packet.entity(), packet.dimension());
        // An age of zero is the removal signal rather than a stored value.
        if (packet.age() == 0) STAGES.remove(key);
        else {
            ClientLevel level = Minecraft.getInstance().level;
            // The arrival time falls back to 0 when no level is loaded.
            STAGES.put(key, new Growth(packet.age(), packet.controlled(), packet.surrendered(),
                    packet.resistance(), packet.cooldown(), level == null ? 0L : level.getGameTime()));
            // Evicts the eldest entry by insertion order once the cap is passed.
            if (STAGES.size() > MAX_STAGES) STAGES.remove(STAGES.keySet().iterator().next());
        }
    }

    public static int age(LivingEntity entity) {
        Growth growth = STAGES.get(new Key(entity.getUUID(), entity.level().dimension().location()));
        if (growth == null || !visible(entity)) return 0;
        // Ticks since arrival, clamped at zero in case the current game time is below the stored
        // one.
        long elapsed = Math.max(0L, entity.level().getGameTime() - growth.received());
        return FungalPlayerInfectionPolicy.estimatedAge(
                growth.age(), growth.resistance(), elapsed);
    }

    public static boolean controlled(LivingEntity entity) {
        Growth growth = STAGES.get(new Key(entity.getUUID(), entity.level().dimension().location()));
        // Creative and spectator players never count as controlled; non-player entities skip that
        // check.
        return growth != null && growth.controlled() && visible(entity)
                && (!(entity instanceof Player player) || !player.isCreative() && !player.isSpectator());
    }

    public static void clear() { STAGES.clear(); }

    public static boolean surrendered(LivingEntity entity) {
        Growth growth = STAGES.get(new Key(entity.getUUID(), entity.level().dimension().location()));
        return growth != null && growth.surrendered() && visible(entity);
    }

    private static boolean visible(LivingEntity entity) {
        return visibleSnapshot(entity.isAlive(), entity == Minecraft.getInstance().player,
                entity.hasEffect(GodEffects.FUNGAL_INFECTION));
    }

    /**
     * Pure form of the visibility rule: other entities need only be alive, while the local player
     * also needs the infection effect, so a living local player without it yields false.
     */
    static boolean visibleSnapshot(boolean alive, boolean local, boolean effect) {
        return alive && (!local || effect);
    }
    public static int cooldown(LivingEntity entity) { return remaining(entity, false); }
    public static int resistance(LivingEntity entity) { return remaining(entity, true); }

    /**
     * value picks resistance (true) or cooldown (false); both count down by elapsed ticks and stop
     * at zero, e.g. cooldown 100 received at tick 1000 reads 60 at tick 1040. Unlike the other
     * readers, no visibility check applies here.
     */
    private static int remaining(LivingEntity entity, boolean value) {
        Growth growth = STAGES.get(new Key(entity.getUUID(), entity.level().dimension().location()));
        if (growth == null) return 0;
        return (int) Math.max(0L, (value ? growth.resistance() : growth.cooldown())
                - Math.max(0L, entity.level().getGameTime() - growth.received()));
    }

    private record Key(UUID entity, ResourceLocation dimension) {}
    private record Growth(int age, boolean controlled, boolean surrendered, int resistance,
            int cooldown, long received) {}
}
