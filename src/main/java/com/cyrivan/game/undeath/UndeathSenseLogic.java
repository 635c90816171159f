/*
 * Tracks, per server and per player, a timed sense cast that lets an undeath-aligned player watch
 * their loaded minions and cycle a remote view among them. start creates the cast and picks the
 * top-ranked viewable minion. tick expires the cast and pushes throttled snapshots, and control
 * applies client view packets that switch, heartbeat, possess or return. The viewed minion is
 * dropped once it leaves view range or client heartbeats stop for more than STALE_TICKS. While a
 * view is active, the event handlers cancel the player's own attacks, block breaking and
 * interactions, and damage ends the view.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbilityLogic;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.UndeathSensePacket;
import com.cyrivan.network.undeath.UndeathSenseViewPacket;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class UndeathSenseLogic {
    /**
     * State of one player's cast, with all times in overworld game ticks; Long.MIN_VALUE in sent
     * or controlled means never, which forces the next send or allows the next switch.
     */
    private static final class Cast {
        /**
         * Game tick at which the cast expires; remaining counts down to it.
         */
        final long until;
        long sent = Long.MIN_VALUE;
        ResourceLocation dimension;
        /**
         * UUID of the minion currently viewed, or null when the player sees from their own body.
         */
        UUID viewed;
        /**
         * Tick of the last matching client heartbeat; once it is more than STALE_TICKS old, tick
         * drops the view.
         */
        long acknowledged;
        /**
         * Tick of the last accepted switch, used to allow at most one switch per 4 ticks.
         */
        long controlled = Long.MIN_VALUE;
        Cast(long until) { this.until = until; }
    }
    /**
     * Weak keys let a discarded server's casts be collected; each inner map holds at most one cast
     * per player UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, Cast>> CASTS = new WeakHashMap<>();

    private UndeathSenseLogic() {}

    public static void start(ServerPlayer player, int duration) {
        UndeadMendLogic.clear(player.getUUID());
        // Overworld time is used throughout so expiry keeps counting consistently when the player
        // changes dimension.
        long now = player.server.overworld().getGameTime();
        // put replaces any earlier cast, so restarting resets expiry and view; duration is clamped
        // to 1..MAX_DURATION, e.g. 900 becomes now + 600.
        CASTS.computeIfAbsent(player.server, ignored -> new HashMap<>())
                .put(player.getUUID(), new Cast(now + Math.clamp(duration, 1, UndeathSensePolicy.MAX_DURATION)));
        Cast cast = CASTS.get(player.server).get(player.getUUID());
        List<Mob> available = availableViews(player);
        // Views the highest-ranked viewable minion unless the player is already possessing one;
        // otherwise the cast runs without a remote view.
        if (!available.isEmpty() && !GodUndeathLogic.hasActivePossession(player)) cast.viewed = available.getFirst().getUUID();
        // Seeding acknowledged gives the client STALE_TICKS to begin heartbeats before the view is
        // dropped.
        cast.acknowledged = now;
        // This tick sends the first snapshot at once because sent is still Long.MIN_VALUE.
        tick(player);
    }
    public static int remaining(ServerPlayer player) {
        Map<UUID, Cast> casts = CASTS.get(player.server);
        Cast cast = casts == null ? null : casts.get(player.getUUID());
        // Zero without a cast; otherwise ticks until expiry clamped to 0..MAX_DURATION, so an
        // expired cast reads 0.
        return cast == null ? 0 : Math.clamp(cast.until - player.server.overworld().getGameTime(), 0, UndeathSensePolicy.MAX_DURATION);
    }

    public static void tick(ServerPlayer player) {
        Map<UUID, Cast> casts = CASTS.get(player.server);
        Cast cast = casts == null ? null : casts.get(player.getUUID());
        if (cast == null) return;
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        // Ends the cast and sends the stop packet when the player died, spectates, lacks undeath
        // alignment, ran out of time or is in a spirit dream.
        if (!player.isAlive() || player.isSpectator() || alignment == null || alignment.godType() != GodType.UNDEATH
                || remaining(player) == 0 || SpiritDreamInvitations.active(player)) {
            casts.remove(player.getUUID());
            sendStop(player);
            return;
        }

        long now = player.server.overworld().getGameTime();
        ResourceLocation dimension = player.level().dimension().location();
        // Drops the view if the minion can no longer be seen or the last heartbeat is over 40
        // ticks old; resetting sent forces a snapshot this tick.
        if (cast.viewed != null && (viewedMob(player) == null || now - cast.acknowledged > UndeathSensePolicy.STALE_TICKS)) {
            cast.viewed = null;
            cast.sent = Long.MIN_VALUE;
        }
        // Throttles snapshots to one per UPDATE_TICKS, e.g. sent at 100 means nothing goes out
        // before 110, unless the player changed dimension.
        if (cast.sent != Long.MIN_VALUE
                && now - cast.sent < UndeathSensePolicy.UPDATE_TICKS && dimension.equals(cast.dimension)) return;
        cast.sent = now;
        cast.dimension = dimension;
        CyriVanNetwork.sendToPlayer(player, snapshot(player, remaining(player)));
    }

    public static UndeathSensePacket snapshot(ServerPlayer player, int remaining) {
        // Entries are ordered by party rank and cut to MAX_ENTRIES with no range check, so
        // out-of-range minions still appear; a viewed id of -1 means no remote view.
        UndeathPartyLayouts.Party party = CyriVanSavedData.get(player.serverLevel()).getUndeathParties(player.getUUID()).current();
        List<UndeathSensePacket.Entry> entries = UndeathMinionRegistry.loadedMinions(player.server, player.getUUID()).stream()
                .sorted(Comparator.comparingInt(mob -> party.rank(mob.getUUID()))).limit(UndeathSensePolicy.MAX_ENTRIES).map(mob -> capture(player, mob)).toList();
        Mob viewed = viewedMob(player);
        return new UndeathSensePacket(player.level().dimension().location(), remaining, viewed == null ? -1 : viewed.getId(), entries);
    }

    private static UndeathSensePacket.Entry capture(ServerPlayer owner, Mob mob) {
        LivingEntity target = mob.getTarget();
        // Falls back to the brain's attack-target memory for mobs whose target is held only there.
        if (target == null && mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_PRESENT)) target = mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        // An attacker is reported only if the mob was hurt within the last STALE_TICKS of its own
        // tick count.
        UndeathSensePacket.Threat attacker = UndeathSensePolicy.recentAttack(mob.tickCount, mob.getLastHurtByMobTimestamp())
                ? threat(owner, mob, mob.getLastHurtByMob()) : null;
        return new UndeathSensePacket.Entry(mob.getUUID(), mob.getId(), mob.getDisplayName().getString(), mob.level().dimension().location(),
                mob.position(), mob.getHealth(), mob.getMaxHealth(), attacker != null, threat(owner, mob, target), attacker);
    }

    private static UndeathSensePacket.Threat threat(ServerPlayer owner, Mob mob, LivingEntity target) {
        // Null means no threat: a missing, dead or self target, one in another level, one friendly
        // to the owner, or a creative or spectator player.
        return target == null || !target.isAlive() || target == mob || target.level() != mob.level()
                || UndeathSummonAllegiance.friendly(owner.getUUID(), target)
                || target instanceof Player player && (player.isCreative() || player.isSpectator()) ? null
                : new UndeathSensePacket.Threat(target.getUUID(), target.getDisplayName().getString(), target.getHealth(), target.getMaxHealth());
    }

    private static void sendStop(ServerPlayer player) {
        // Zero remaining, view id -1 and no entries tell the client the sense ended.
        CyriVanNetwork.sendToPlayer(player, new UndeathSensePacket(player.level().dimension().location(), 0, -1, List.of()));
    }

    public static void clear(UUID player) {
        // Searches every server's casts because only the UUID is known; the stop packet goes out
        // only if a cast existed and the player is online there.
        CASTS.forEach((server, casts) -> {
            ServerPlayer owner = server.getPlayerList().getPlayer(player);
            if (casts.remove(player) != null && owner != null) sendStop(owner);
        });
    }

    public static boolean canView(ServerPlayer player, Mob mob) {
        if (mob.level() != player.level() || !mob.isAlive() || mob.isRemoved()) return false;
        // Range is capped by the viewer's effective view distance and the mob's tracking range.
        int chunks = Math.min(player.requestedViewDistance(), player.server.getPlayerList().getViewDistance());
        // Example: 10 chunks and a tracking range of 8 give min(136, 120) = 120 blocks; the result
        // never drops below 8 blocks.
        double range = Math.max(8, Math.min(chunks * 16 - 24, mob.getType().clientTrackingRange() * 16 - 8));
        // Compares squared distances, avoiding a square root.
        return player.distanceToSqr(mob) <= range * range;
    }

    private static List<Mob> availableViews(ServerPlayer player) {
        UndeathPartyLayouts.Party party = CyriVanSavedData.get(player.serverLevel()).getUndeathParties(player.getUUID()).current();
        // Only minions within canView range qualify, ordered by party rank and capped at
        // MAX_ENTRIES, so index 0 is the preferred first view.
        return UndeathMinionRegistry.loadedMinions(player.server, player.getUUID()).stream().filter(mob -> canView(player, mob))
                .sorted(Comparator.comparingInt(mob -> party.rank(mob.getUUID())))
                .limit(UndeathSensePolicy.MAX_ENTRIES).toList();
    }

    public static boolean canStart(ServerPlayer player) { return player.isAlive() && !player.isSpectator() && !GodUndeathLogic.hasActivePossession(player) && !availableViews(player).isEmpty(); }
    public static Mob viewedMob(ServerPlayer player) {
        Map<UUID, Cast> casts = CASTS.get(player.server);
        Cast cast = casts == null ? null : casts.get(player.getUUID());
        // Range is re-checked on each call, so a minion that walks out of range reads as not
        // viewed before tick clears cast.viewed.
        if (cast == null || cast.viewed == null || remaining(player) == 0) return null;
        return UndeathMinionRegistry.loadedMinions(player.server, player.getUUID()).stream()
                .filter(mob -> cast.viewed.equals(mob.getUUID()) && canView(player, mob)).findFirst().orElse(null);
    }
    public static boolean viewing(ServerPlayer player) { return viewedMob(player) != null; }
    public static void stopViewing(ServerPlayer player) {
        Map<UUID, Cast> casts = CASTS.get(player.server);
        Cast cast = casts == null ? null : casts.get(player.getUUID());
        // Resetting sent makes tick send a fresh snapshot without the view at once.
        if (cast != null && cast.viewed != null) {
            cast.viewed = null;
            cast.sent = Long.MIN_VALUE;
            tick(player);
        }
    }

    public static void control(ServerPlayer player, UndeathSenseViewPacket packet) {
        Map<UUID, Cast> casts = CASTS.get(player.server);
        Cast cast = casts == null ? null : casts.get(player.getUUID());
        // Ignores packets unless a living, non-spectating undeath player has an unexpired cast; a
        // missing alignment counts as not undeath.
        if (cast == null || remaining(player) == 0 || !player.isAlive() || player.isSpectator()
                || CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID())
                        .map(alignment -> alignment.godType() != GodType.UNDEATH).orElse(true)) return;
        // RETURN is handled before the possession check, so it still works while possessing.
        if (packet.action() == UndeathSenseViewPacket.Action.RETURN) {
            stopViewing(player);
            return;
        }
        if (GodUndeathLogic.hasActivePossession(player)) return;
        long now = player.server.overworld().getGameTime();
        if (packet.action() == UndeathSenseViewPacket.Action.HEARTBEAT) {
            // A heartbeat refreshes the timer only if it names the minion the server holds as
            // viewed and that minion is still in range; heartbeats for an earlier view are
            // ignored.
            if (cast.viewed != null && cast.viewed.equals(packet.viewed()) && viewedMob(player) != null) cast.acknowledged = now;
            return;
        }
        if (packet.action() == UndeathSenseViewPacket.Action.POSSESS) {
            // Possession is requested only for the minion currently viewed and in range.
            if (cast.viewed != null && cast.viewed.equals(packet.viewed()) && viewedMob(player) != null) GodAbilityLogic.activateAbility(player, "undead_possession");
            return;
        }
        // Every remaining action switches views; switches less than 4 ticks apart are ignored.
        if (cast.controlled != Long.MIN_VALUE && now - cast.controlled < 4) return;
        cast.controlled = now;
        List<Mob> views = availableViews(player);
        if (views.isEmpty()) {
            stopViewing(player);
            return;
        }
        int index = -1;
        // Leaves -1 when nothing is viewed or the viewed minion dropped out of the list.
        for (int i = 0; i < views.size(); i++) if (views.get(i).getUUID().equals(cast.viewed)) index = i;
        int step = packet.action() == UndeathSenseViewPacket.Action.PREVIOUS ? -1 : 1;
        // An unknown position jumps to the first view; otherwise the index wraps, e.g. index 0
        // with PREVIOUS among 3 views gives floorMod(-1, 3) = 2; any action other than PREVIOUS
        // moves forward.
        cast.viewed = views.get(index < 0 ? 0 : Math.floorMod(index + step, views.size())).getUUID();
        // A fresh heartbeat window and a reset sent give the new view time to confirm and an
        // immediate snapshot.
        cast.acknowledged = now;
        cast.sent = Long.MIN_VALUE;
        tick(player);
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        // Positive damage to the player ends the remote view but keeps the cast running.
        if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > 0.0F) stopViewing(player);
    }
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // While a view is active, this and the handlers below cancel the player's own attacks,
        // block breaking and interactions.
        if (event.getEntity() instanceof ServerPlayer player && viewing(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && viewing(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && viewing(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && viewing(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && viewing(player)) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void useEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player && viewing(player)) event.setCanceled(true);
    }
}
