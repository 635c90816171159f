/*
 * Remembers which player set a mob on fire by storing their UUID in the mob's persistent data.
 * Later, untraced burn damage is credited to that player. The record is dropped when the fire is
 * put out or overwritten by a longer one.
 */
package com.cyrivan.game.undeath;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class UndeathIgnitionCredit {
    private static final String OWNER = "cyrivan_undeath_ignition_owner";
    private static final TagKey<DamageType> ONGOING_BURN = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("cyrivan", "ongoing_burn"));

    private UndeathIgnitionCredit() {}

    public static void record(Mob victim, ServerPlayer attacker) {
        victim.getPersistentData().putUUID(OWNER, attacker.getUUID());
    }

    /**
     * Credit is cleared when the fire is extinguished, with 0 or fewer incoming ticks, or
     * outlasted. With 40 ticks left, 60 incoming clears it, but 20 incoming keeps it.
     */
    public static void clearIfReplaced(Entity victim, int incomingTicks) {
        if (victim instanceof Mob && !victim.level().isClientSide()
                && (incomingTicks <= 0 || incomingTicks > victim.getRemainingFireTicks()))
            victim.getPersistentData().remove(OWNER);
    }

    /**
     * Resolves an owner only for ongoing-burn damage with no causing or direct entity, on a server
     * level, while the mob is still burning.
     */
    public static ServerPlayer owner(Mob victim, DamageSource source) {
        if (source.getEntity() != null || source.getDirectEntity() != null || !source.is(ONGOING_BURN)
                || victim.getRemainingFireTicks() <= 0 || !(victim.level() instanceof ServerLevel level))
            return null;
        CompoundTag data = victim.getPersistentData();
        if (!data.hasUUID(OWNER)) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(data.getUUID(OWNER));
        // The recorded player must be online, alive, and in the same level as the victim, or no
        // credit is given.
        return player == null || player.level() != level || !player.isAlive() ? null : player;
    }
}
