/*
 * Tracks and applies punishments for players with no alignment who kill aligned players. A
 * highest-priority death listener records the victim's faith and rank, keyed by the event object.
 * A lowest-priority listener, which also sees canceled events, consumes that record and, when the
 * death stands and the killer is exposed, adds points for that faith to the killer's persistent
 * data. A faith whose points reach 3 becomes an active curse bit, and the other listeners check
 * those bits to punish plant breaking, fire, pearl or chorus teleports, swimming and darkness.
 * Per-player runtime state in a weak map remembers the last mask sent to the client, so the tick
 * handler resends only when the mask changes.
 */
package com.cyrivan.game.curse;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.HeathenCursePacket;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Curses earned by unaligned players for killing aligned ones; the active set is
 * tracked on the server and synced to the affected player.
 */
public final class HeathenCurses {
    /**
     * Key of the compound in the player's persistent data holding "recent" (victim id to game
     * tick), "points" (god id to count) and "lastVictim".
     */
    static final String KEY = "cyrivan_heathen_curses";
    /**
     * Fixed id of the transient swim-speed modifier, so the same modifier can be found, replaced
     * and removed later.
     */
    static final ResourceLocation WATER_WEIGHT =
        ResourceLocation.fromNamespaceAndPath("cyrivan", "curse_water_weight");
    /**
     * Carries victim info from captureDeath to finishDeath for the same event object; weak keys
     * let an entry disappear if finishDeath never runs for that event.
     */
    private static final Map<LivingDeathEvent, Slain> DEATHS = new WeakHashMap<>();
    /**
     * Transient per-player state, weakly keyed, dropped on logout, dimension change, clone and
     * server stop, and rebuilt lazily when next needed.
     */
    private static final Map<ServerPlayer, Runtime> RUNTIME = new WeakHashMap<>();

    private HeathenCurses() {}

    /**
     * Both earning and every curse effect depend on this, so joining a faith or entering creative
     * or spectator mode silences curses without erasing stored points.
     */
    static boolean exposed(ServerPlayer player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
            && CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).isEmpty();
    }

    /**
     * Sets the policy bit of each faith with at least 3 stored points; a player who is not exposed
     * gets 0. Example: points WATER=3 and FIRE=2 give only the WATER bit.
     */
    public static int activeMask(ServerPlayer player) {
        if (!exposed(player)) return 0;
        int mask = 0;
        // Missing compounds read as empty, so a player with no data has 0 points for every god.
        CompoundTag points = player.getPersistentData().getCompound(KEY).getCompound("points");
        for (var god : GodType.values()) {
            if (points.getInt(god.id()) >= 3) {
                mask |= HeathenCursePolicy.bit(god);
            }
        }
        return mask;
    }

    static boolean active(ServerPlayer player, GodType god) {
        return (activeMask(player) & HeathenCursePolicy.bit(god)) != 0;
    }

    /**
     * Runs first so the victim's alignment is read before later listeners act; only aligned
     * players outside creative and spectator mode are recorded.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim) || victim.isCreative() || victim.isSpectator()) {
            return;
        }
        CyriVanSavedData.get(victim.serverLevel()).getAlignment(victim.getUUID()).ifPresent(alignment ->
            DEATHS.put(event, new Slain(alignment.godType(), alignment.role() == DivineRole.GOD)));
    }

    /**
     * receiveCanceled makes this run even for canceled deaths, so the DEATHS entry is still
     * removed; the cancel check then blocks earning, as do self-kills and faiths whose policy bit
     * is 0.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void finishDeath(LivingDeathEvent event) {
        Slain slain = DEATHS.remove(event);
        if (slain != null && !event.isCanceled() && event.getSource().getEntity() instanceof ServerPlayer player
                && player != event.getEntity() && exposed(player)
                && HeathenCursePolicy.bit(slain.faith()) != 0) {
            earn(player, event.getEntity().getUUID(), slain.faith(), slain.god());
        }
    }

    /**
     * Faith of the slain player and whether that player held the GOD role, which the policy uses
     * to size the reward.
     */
    private record Slain(GodType faith, boolean god) {}

    /**
     * Repeat kills of the same victim are ignored until the policy allows them again, judged by
     * overworld game time so the window survives dimension changes. The notice and sync fire only
     * when points cross 3; with 2 points before and 3 after, the curse turns on, while 3 then 4
     * sends nothing.
     */
    static void earn(ServerPlayer player, UUID victim, GodType faith, boolean god) {
        if (!exposed(player) || HeathenCursePolicy.bit(faith) == 0) return;
        String id = victim.toString();
        long tick = player.getServer().overworld().getGameTime();
        CompoundTag root = player.getPersistentData().getCompound(KEY);
        CompoundTag recent = root.getCompound("recent");
        if (recent.contains(id) && !HeathenCursePolicy.repeatAllowed(recent.getLong(id), tick)) return;
        // Expired entries are pruned before the size check so they do not count toward the cap of
        // 32.
        recent.getAllKeys().removeIf(k -> HeathenCursePolicy.repeatAllowed(recent.getLong(k), tick));
        if (recent.size() >= 32) {
            // Evicts the entry with the smallest tick, the earliest kill still inside its window.
            String oldest = recent.getAllKeys().stream().min(Comparator.comparingLong(recent::getLong)).orElseThrow();
            recent.remove(oldest);
        }
        recent.putLong(id, tick);
        root.put("recent", recent);
        // Kept so a later haunting can show this victim instead of a mob.
        root.putUUID("lastVictim", victim);
        CompoundTag points = root.getCompound("points");
        int before = points.getInt(faith.id());
        int after = HeathenCursePolicy.earn(before, god);
        points.putInt(faith.id(), after);
        root.put("points", points);
        // Written back because getCompound returns a new empty tag when the key is absent, and
        // changes to such a tag would otherwise be lost.
        player.getPersistentData().put(KEY, root);
        if (before < 3 && after >= 3) {
            player.sendSystemMessage(Component.translatable("cyrivan.curse." + faith.id()));
            // A null soul with a zero position makes this a mask-only update.
            sync(player, activeMask(player), null, Vec3.ZERO);
        }
    }

    public static boolean prickingPlant(BlockState state) {
        return state.getBlock() instanceof BushBlock || state.getBlock() instanceof GrowingPlantBlock
            || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)
            || state.is(BlockTags.CROPS) || state.is(BlockTags.LEAVES)
            || state.is(BlockTags.LOGS) || state.is(Blocks.SUGAR_CANE)
            || state.is(Blocks.BAMBOO) || state.is(Blocks.CACTUS);
    }

    /**
     * Lowest priority so a break canceled by another listener does not hurt; each qualifying plant
     * broken costs 1 point of sweet berry bush damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakPlant(BlockEvent.BreakEvent event) {
        if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayer player
                && prickingPlant(event.getState()) && active(player, GodType.PLANT)) {
            player.hurt(player.damageSources().sweetBerryBush(), 1.0f);
        }
    }

    /**
     * Lowest priority so the multiplier applies after other listeners adjust the amount; 4 fire
     * damage becomes 6.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fireDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getSource().is(DamageTypeTags.IS_FIRE)
                && active(player, GodType.FIRE)) {
            event.setNewDamage(event.getNewDamage() * 1.5f);
        }
    }

    /**
     * Nothing is applied here: origin, target and tick are stored, and tick later confirms the
     * move actually happened before adding nausea.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void teleport(EntityTeleportEvent event) {
        if (!(event instanceof EntityTeleportEvent.EnderPearl)
                && !(event instanceof EntityTeleportEvent.ChorusFruit)) return;
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !active(player, GodType.END)) return;
        Runtime runtime = RUNTIME.computeIfAbsent(player, ignored -> new Runtime());
        runtime.teleportFrom = player.position();
        runtime.teleportTarget = event.getTarget();
        runtime.teleportTick = player.tickCount;
    }

    public static boolean exhaustedInWater(Player player) {
        return player.isEyeInFluid(FluidTags.WATER) && player.getAirSupply() <= 0 && !player.isPassenger()
            && !player.hasEffect(MobEffects.WATER_BREATHING) && !player.hasEffect(MobEffects.CONDUIT_POWER);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Runtime runtime = RUNTIME.get(player);
        // Without saved curse data, clear any leftover runtime state and stop.
        if (!player.getPersistentData().contains(KEY)) {
            if (runtime != null) {
                // sentMask starts at -1, so a runtime that never synced skips this; a positive
                // value means the client may still show curses and is told 0.
                if (runtime.sentMask > 0) sync(player, 0, null, Vec3.ZERO);
                applyWaterWeight(player, 0);
                RUNTIME.remove(player);
            }
            return;
        }
        if (runtime == null && !player.getPersistentData().contains(KEY)) return;
        if (runtime == null) {
            runtime = new Runtime();
            RUNTIME.put(player, runtime);
        }
        int mask = activeMask(player);
        // The initial -1 forces the first send; after that a packet goes out only when the mask
        // changes.
        if (runtime.sentMask != mask) sync(player, mask, null, Vec3.ZERO);
        boolean submerged = (mask & HeathenCursePolicy.bit(GodType.WATER)) != 0 && exhaustedInWater(player);
        // The policy derives the new weight from the previous one and whether the player is
        // drowning this tick, so the penalty can build up and fade over several ticks.
        runtime.waterWeight = HeathenCursePolicy.waterWeight(runtime.waterWeight, submerged);
        applyWaterWeight(player, runtime.waterWeight);
        if (runtime.teleportFrom != null) {
            // The teleport counts only within 2 ticks of the event, once the player has moved over
            // 0.5 blocks (squared 0.25) from the origin and stands within 0.01 of the target's x
            // and z; it then gives 80 ticks of hidden nausea. If 2 ticks pass or the END curse
            // lapses, the record is dropped unused.
            long elapsed = player.tickCount - runtime.teleportTick;
            if (elapsed > 2 || (mask & HeathenCursePolicy.bit(GodType.END)) == 0) {
                runtime.teleportFrom = null;
            } else if (player.position().distanceToSqr(runtime.teleportFrom) > 0.25
                    && Math.abs(player.getX() - runtime.teleportTarget.x) < 0.01
                    && Math.abs(player.getZ() - runtime.teleportTarget.z) < 0.01) {
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0, false, false, false));
                runtime.teleportFrom = null;
            }
        }
        // Checked once a second. The first haunt is due 600 to 1199 ticks ahead and each later one
        // 1200 to 2399 ticks after the last due time; the schedule advances even when light above
        // 4 stops the haunt.
        if ((mask & HeathenCursePolicy.bit(GodType.UNDEATH)) != 0 && player.tickCount % 20 == 0) {
            long tick = player.getServer().overworld().getGameTime();
            // Zero means unscheduled; runtime is recreated on login and dimension change, so the
            // schedule restarts then.
            if (runtime.nextHaunt == 0) runtime.nextHaunt = tick + 600 + player.getRandom().nextInt(600);
            if (tick >= runtime.nextHaunt) {
                runtime.nextHaunt = tick + 1200 + player.getRandom().nextInt(1200);
                if (player.serverLevel().getMaxLocalRawBrightness(player.blockPosition()) <= 4) {
                    haunt(player, mask);
                }
            }
        }
    }

    /**
     * The modifier is removed when the weight is 0 or its amount is stale, and added when the
     * weight is positive and no matching one exists. A positive weight also reshapes motion
     * through the policy, clears the swimming pose and, every 5th tick, sets hurtMarked so the
     * altered velocity reaches the client.
     */
    static void applyWaterWeight(ServerPlayer player, int weight) {
        AttributeInstance swim = player.getAttribute(NeoForgeMod.SWIM_SPEED);
        if (swim != null) {
            var existing = swim.getModifier(WATER_WEIGHT);
            double value = HeathenCursePolicy.swimPenalty(weight);
            if (existing != null && (weight == 0 || existing.amount() != value)) {
                swim.removeModifier(WATER_WEIGHT);
            }
            if (weight > 0 && (existing == null || existing.amount() != value)) {
                swim.addTransientModifier(new AttributeModifier(
                    WATER_WEIGHT, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        if (weight > 0) {
            player.setDeltaMovement(HeathenCursePolicy.weightedSwimming(player.getDeltaMovement(), weight));
            player.setSwimming(false);
            if (player.tickCount % 5 == 0) player.hurtMarked = true;
        }
    }

    static boolean haunt(ServerPlayer player, int mask) {
        EntityType<?> species = null;
        int seen = 0;
        int inspected = 0;
        // Reservoir sampling over killed types with a positive count: the n-th eligible type
        // replaces the choice with chance 1/n, so each has equal odds, e.g. the third is kept with
        // chance 1/3.
        for (var stat : Stats.ENTITY_KILLED) {
            if (++inspected > 4096) break; // cap the number of kill stats scanned
            EntityType<?> type = stat.getValue();
            if (type == EntityType.PLAYER || type == EntityType.ARMOR_STAND
                    || player.getStats().getValue(stat) <= 0) continue;
            if (player.getRandom().nextInt(++seen) == 0) species = type;
        }
        CompoundTag root = player.getPersistentData().getCompound(KEY);
        // The last victim is used when no mob species was found, or otherwise one time in four,
        // and then replaces the species with PLAYER.
        UUID lastVictim = root.hasUUID("lastVictim") && (species == null || player.getRandom().nextInt(4) == 0)
            ? root.getUUID("lastVictim") : null;
        if (lastVictim != null) species = EntityType.PLAYER;
        if (species == null) return false;
        // The spot lies 6 blocks from the player, 52 degrees to the left or right of where they
        // face; -sin and cos follow the game's yaw direction.
        double angle = Math.toRadians(player.getYRot() + (player.getRandom().nextBoolean() ? 52 : -52));
        Vec3 base = player.position().add(-Math.sin(angle) * 6.0, 0, Math.cos(angle) * 6.0);
        ServerLevel level = player.serverLevel();
        // Heights are tried nearest first; a spot is skipped if any chunk between player and spot
        // is unloaded, it lies outside the world border, the block below has no collision, or the
        // 0.8 by 2.5 box is blocked.
        for (int dy : new int[] {0, -1, 1, -2, 2}) {
            Vec3 center = base.add(0, dy, 0);
            BlockPos feet = BlockPos.containing(center);
            AABB spectral0 = new AABB(
                center.x - 0.4, center.y, center.z - 0.4,
                center.x + 0.4, center.y + 2.5, center.z + 0.4);
            BlockPos min = BlockPos.containing(Math.min(player.getX(), center.x - 0.4),
                Math.min(player.getY(), center.y - 1), Math.min(player.getZ(), center.z - 0.4));
            BlockPos max = BlockPos.containing(Math.max(player.getX(), center.x + 0.4),
                Math.max(player.getEyeY(), center.y + 3), Math.max(player.getZ(), center.z + 0.4));
            if (!level.hasChunksAt(min, max) || !level.getWorldBorder().isWithinBounds(feet)
                    || level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                    || !level.noCollision(spectral0)) {
                continue;
            }
            // Requires a clear line from the player's eyes to one block above the spot's feet,
            // ignoring fluids.
            if (level.clip(new ClipContext(player.getEyePosition(), center.add(0, 1, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) {
                continue;
            }
            // Recording the mask counts as a sync, so tick will not resend the same mask.
            RUNTIME.computeIfAbsent(player, ignored -> new Runtime()).sentMask = mask;
            CyriVanNetwork.sendToPlayer(player, new HeathenCursePacket(
                mask, player.level().dimension().location(), BuiltInRegistries.ENTITY_TYPE.getKey(species),
                center, lastVictim));
            return true;
        }
        return false;
    }

    /**
     * Also stores the sent mask, which tick compares against to avoid resending it.
     */
    private static void sync(ServerPlayer player, int mask, ResourceLocation soul, Vec3 position) {
        RUNTIME.computeIfAbsent(player, ignored -> new Runtime()).sentMask = mask;
        CyriVanNetwork.sendToPlayer(player, new HeathenCursePacket(
            mask, player.level().dimension().location(), soul, position));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dropping runtime resets sentMask and all timers before the fresh full sync.
            RUNTIME.remove(player);
            sync(player, activeMask(player), null, Vec3.ZERO);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The modifier is removed before the runtime holding its weight is discarded, and the
            // mask is resent with the new dimension id.
            applyWaterWeight(player, 0);
            RUNTIME.remove(player);
            sync(player, activeMask(player), null, Vec3.ZERO);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            applyWaterWeight(player, 0);
            RUNTIME.remove(player);
        }
    }

    /**
     * Copies curse data to the new player entity so points, recent kills and the last victim
     * survive respawn; the old entity's modifier and runtime are cleared.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(KEY)) {
            event.getEntity().getPersistentData().put(KEY,
                event.getOriginal().getPersistentData().getCompound(KEY).copy());
        }
        if (event.getOriginal() instanceof ServerPlayer old) {
            applyWaterWeight(old, 0);
            RUNTIME.remove(old);
        }
    }

    /**
     * Clears both maps so no state carries into another server started in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        RUNTIME.clear();
        DEATHS.clear();
    }

    /**
     * sentMask -1 means nothing sent yet; nextHaunt is in overworld game ticks with 0 meaning
     * unscheduled; teleportTick is in player tickCount.
     */
    private static final class Runtime {
        int sentMask = -1;
        int waterWeight;
        long nextHaunt;
        Vec3 teleportFrom;
        Vec3 teleportTarget;
        int teleportTick;
    }
}
