/*
 * Decides whether a player is in the bloomling plant form, and lets a player in that form fire a
 * llama spit projectile on a cooldown. On the server, the form is active when the player's stored
 * divine alignment is the plant god and the selected heart-core item id matches the bloomling
 * seed. On the client, it compares the seed against a client-side cache of heart-core ids.
 * dimensions borrows the bloomling entity's size while the form is active. spit gates on canSpit,
 * then records the next allowed tick for each player object in a weak map.
 */
package com.cyrivan.game.plant;

import com.cyrivan.client.ui.plant.PlantHeartCoreClientState;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanSavedData.DivineAlignment;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.root.PlantHeartCoreSelectionLogic;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.registry.GodItems;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.phys.Vec3;

public final class BloomlingFormLogic {
    public static final String SPIT_ACTION = "bloomling_spit";
    public static final int SPIT_COOLDOWN_TICKS = 16;
    /**
     * Holds the player tickCount from which the next spit is allowed, keyed weakly by the player
     * object. A missing entry reads as 0, so the first spit is never held back by the cooldown.
     */
    private static final Map<ServerPlayer, Integer> NEXT_SPIT = new WeakHashMap<>();

    private BloomlingFormLogic() {
    }

    public static boolean isActive(Player player) {
        if (player == null) {
            return false;
        }
        ResourceLocation bloomlingSeed = BuiltInRegistries.ITEM.getKey(GodItems.TERRA_BLOOMLING_SEED.get());
        if (player instanceof ServerPlayer serverPlayer) {
            DivineAlignment alignment = CyriVanSavedData.get(serverPlayer.serverLevel()).getAlignment(player.getUUID()).orElse(null);
            return alignment != null && alignment.godType() == GodType.PLANT && bloomlingSeed.toString().equals(PlantHeartCoreSelectionLogic.selectedItemId(serverPlayer));
        }
        // A player that is neither a ServerPlayer nor on a client-side level falls through to
        // false here.
        return player.level().isClientSide && bloomlingSeed.equals(PlantHeartCoreClientState.heartCoreItemId(player.getUUID()));
    }

    public static EntityDimensions dimensions(Player player) {
        // Returns null while the form is inactive, so callers must treat null as "keep the normal
        // size".
        return isActive(player) ? GodEntities.TERRA_BLOOMLING.get().getDimensions() : null;
    }

    public static boolean canSpit(boolean active, boolean alive, boolean spectator, boolean emptyMainHand, int gameTick, int nextAllowedTick) {
        // With the last spit at tick 100, the stored value is 116. At tick 115 this returns false,
        // and at tick 116 it returns true.
        return active && alive && !spectator && emptyMainHand && gameTick >= nextAllowedTick;
    }

    /**
     * Drops the spit cooldown kept for this player object, as on respawn or logout.
     */
    public static void clearTransientState(ServerPlayer player) {
        NEXT_SPIT.remove(player);
    }

    public static void spit(ServerPlayer player) {
        if (!canSpit(isActive(player), player.isAlive(), player.isSpectator(), player.getMainHandItem().isEmpty(), player.tickCount, NEXT_SPIT.getOrDefault(player, 0))) {
            return;
        }
        LlamaSpit projectile = new LlamaSpit(EntityType.LLAMA_SPIT, player.serverLevel());
        projectile.setOwner(player);
        // The projectile spawns 0.35 blocks along the look direction from the eyes, rather than
        // inside the player's head.
        projectile.setPos(player.getEyePosition().add(player.getLookAngle().scale(0.35D)));
        Vec3 look = player.getLookAngle();
        projectile.shoot(look.x, look.y, look.z, 1.5F, 1.0F);
        // The cooldown, swing and sound only follow a spawn that the level accepted, so a rejected
        // entity costs no cooldown.
        if (!player.serverLevel().addFreshEntity(projectile)) {
            return;
        }
        NEXT_SPIT.put(player, player.tickCount + SPIT_COOLDOWN_TICKS);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.LLAMA_SPIT, SoundSource.PLAYERS, 0.8F, 1.1F);
    }
}
