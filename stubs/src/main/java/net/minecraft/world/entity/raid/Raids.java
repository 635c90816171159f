// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.raid;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.npc.AbstractVillager;

/**
 * A level's raids: a player with Bad Omen within 32 blocks of a villager, and no raid near, uses the
 * omen up and starts a raid where it stands; each raid ticks until it stops.
 */
public class Raids {
    private final ServerLevel level;
    private final Map<Integer, Raid> raids = new LinkedHashMap<>();
    private int nextId = 1;

    public Raids(ServerLevel level) {
        this.level = level;
    }

    public void tick() {
        for (ServerPlayer player : this.level.players()) {
            if (player.hasEffect(MobEffects.BAD_OMEN) && this.getNearbyRaid(player.blockPosition(), 9216) == null
                    && !this.level.getEntitiesOfClass(AbstractVillager.class, player.getBoundingBox().inflate(32.0D)).isEmpty()) {
                player.removeEffect(MobEffects.BAD_OMEN);
                Raid raid = new Raid(this.nextId++, this.level, player.blockPosition());
                this.raids.put(raid.getId(), raid);
            }
        }
        this.raids.values().removeIf(raid -> {
            raid.tick();
            return raid.isStopped();
        });
    }

    /** The raid whose centre is within the square root of distanceSqr of pos, or null. */
    public Raid getNearbyRaid(BlockPos pos, int distanceSqr) {
        for (Raid raid : this.raids.values()) if (raid.getCenter().distSqr(pos) < distanceSqr) return raid;
        return null;
    }
}
