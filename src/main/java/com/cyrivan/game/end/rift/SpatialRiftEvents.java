/*
 * Routes NeoForge server events into the rift logic and the visitor saved data. Server ticks,
 * logins, logouts, entity joins, rift-visual unloads and server stop are forwarded. Inside the
 * PASSAGE dimension, block breaking and placing are cancelled and explosions lose their block
 * list, so the terrain there cannot be changed.
 */
package com.cyrivan.game.end.rift;

import com.cyrivan.data.ServerVisitorSavedData;
import com.cyrivan.world.entity.end.SpatialRiftEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SpatialRiftEvents {
    private SpatialRiftEvents() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        EndSpatialRiftLogic.tick(event.getServer());
    }

    /**
     * The rift logic runs before the visitor data drops the player's search state.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            EndSpatialRiftLogic.logout(player);
            ServerVisitorSavedData.get(player.serverLevel()).forgetSearch(player.getUUID());
        }
    }

    /**
     * The visitor data is prepared with the player's level before the profile is recorded; both
     * calls act on the same saved-data instance.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerVisitorSavedData visitors = ServerVisitorSavedData.get(player.serverLevel());
            visitors.prepare(player.serverLevel());
            visitors.remember(player.getGameProfile());
        }
        // Runs for every logged-in entity, not only ServerPlayer, and a player can also reach
        // recover again through the join handler below.
        EndSpatialRiftLogic.recover(event.getEntity());
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel) {
            EndSpatialRiftLogic.recover(event.getEntity());
        }
    }

    /**
     * Only rift visuals on the server side are reported as unloaded; every other entity is
     * ignored.
     */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof SpatialRiftEntity visual) {
            EndSpatialRiftLogic.visualUnloaded(visual);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        EndSpatialRiftLogic.stop(event.getServer());
    }

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == EndSpatialRiftLogic.PASSAGE) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void placing(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == EndSpatialRiftLogic.PASSAGE) {
            event.setCanceled(true);
        }
    }

    /**
     * Only the block list is emptied, so the affected-entity list is left as it is.
     */
    @SubscribeEvent
    public static void exploding(ExplosionEvent.Detonate event) {
        if (event.getLevel().dimension() == EndSpatialRiftLogic.PASSAGE) {
            event.getAffectedBlocks().clear();
        }
    }
}
