/*
 * Runs a server-side sequence that leads an unaligned player, guided by a wisp, to a fire, burns
 * them there, and leaves them as a bodyless spectator until they accept a faith or the calling is
 * ended. All progress lives in one compound under KEY in the player's persistent data, and its
 * "phase" value (0 to 4) selects what tick does each tick. search places the wisp, fire and
 * watchers; ignite moves phase 1 to 2, commit moves 2 to 3, and tick moves 3 to 4. accept or
 * finish ends the sequence. A static map holds one chunk ticket per bodyless player, and the event
 * handlers carry the state across respawn, login, logout and server stop.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.guide.GodGuideBookLogic;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.network.DeathCallingStatePacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class DeathCalling {
    public static final String KEY = "cyrivan_death_calling";
    /**
     * Persistent key holding the overworld game time before which tick will not start a new check.
     */
    private static final String COOLDOWN = "cyrivan_death_calling_after";
    private static final ResourceLocation BURN = ResourceLocation.fromNamespaceAndPath("cyrivan", "calling_soul_burn");
    /**
     * Region tickets keyed by player UUID keep a bodyless player's chunk loaded; lease and release
     * add and remove them with radius 2.
     */
    private static final TicketType<UUID> SOUL_TICKET = TicketType.create("cyrivan_bodyless", UUID::compareTo, 100);
    private record Lease(ServerLevel level, ChunkPos chunk) {}
    /**
     * Chunk currently held for each bodyless player, by UUID. It is kept only in memory, so login
     * calls lease again.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();
    /**
     * An entity type the player has killed, weighted by the square root of the kill count.
     */
    private record Victim(ResourceLocation type, int weight) {}

    private DeathCalling() {}

    // 0 = none, 1 = wisp leads to the fire, 2 = fire lit, 3 = burning, 4 = bodyless
    public static int phase(ServerPlayer player) {
        var root = player.getPersistentData();
        return root.contains(KEY, Tag.TAG_COMPOUND) ? root.getCompound(KEY).getInt("phase") : 0;
    }

    public static boolean bodyless(ServerPlayer player) {
        return phase(player) == 4;
    }

    /**
     * Any faith is allowed unless the player is bodyless, in which case DeathCallingPolicy
     * decides.
     */
    public static boolean accepts(ServerPlayer player, GodType faith) {
        return !bodyless(player) || DeathCallingPolicy.accepts(faith);
    }

    /**
     * Without a stored compound, the nested reads yield an empty tag and so the point (0, 0, 0).
     */
    public static Vec3 origin(ServerPlayer player) {
        return point(player.getPersistentData().getCompound(KEY), "fire");
    }

    private static boolean unaffiliated(ServerPlayer p) {
        return CyriVanSavedData.get(p.serverLevel()).getAlignment(p.getUUID()).isEmpty();
    }

    private static boolean available(ServerPlayer p) {
        return p.isAlive() && !p.isCreative() && !p.isSpectator() && !p.isPassenger() && !p.isVehicle()
                && !SpiritDreamInvitations.active(p) && unaffiliated(p);
    }

    /**
     * Test mode skips the policy eligibility check and the cooldown write, and falls back to
     * default victims. The result is the enqueue outcome, not whether a fire site was found.
     */
    public static boolean test(ServerPlayer player) { return available(player) && phase(player) == 0 && search(player, true); }

    private static boolean search(ServerPlayer player, boolean testing) {
        ServerLevel level = player.serverLevel();
        BlockPos home = player.blockPosition();
        // A one-element array so the scheduled lambda can keep advancing the direction index
        // across its runs.
        int[] cursor = {0};
        // Tries two of the eight directions per scheduled run until a reachable fire site is found
        return GodServerWorkScheduler.enqueueUnique(player.getServer(), "death-calling:" + player.getUUID(), "spirit-wisp", server -> {
            // Gives up if the player has reconnected as a new object, changed level, become
            // unavailable, already holds a phase, or moved more than 4 blocks (distSqr 16) from
            // the starting block.
            if (server.getPlayerList().getPlayer(player.getUUID()) != player || player.level() != level
                    || !available(player) || phase(player) != 0 || player.blockPosition().distSqr(home) > 16.0) return true;
            if (!testing && !DeathCallingPolicy.eligible(true, true, PlayerMorality.score(player),
                    level.getBiome(home).is(Biomes.SOUL_SAND_VALLEY))) return true;
            for (int attempt = 0; attempt < 2 && cursor[0] < 8; attempt++) {
                // Direction k gives angle πk/4. For k = 2 the start offset is (0, 0, 4) and the
                // fire offset is (0, 0, 16). For k = 1, cos·4 ≈ 2.83 rounds to 3, so the start is
                // (3, 0, 3).
                double angle = Math.PI * cursor[0]++ / 4.0;
                BlockPos start = stand(level, home.offset((int) Math.round(Math.cos(angle) * 4.0), 0,
                        (int) Math.round(Math.sin(angle) * 4.0)));
                BlockPos fire = stand(level, home.offset((int) Math.round(Math.cos(angle) * 16.0), 0,
                        (int) Math.round(Math.sin(angle) * 16.0)));
                if (start == null || fire == null) continue;
                // The wisp is created only to plan a path from the start block. It joins the world
                // only after the path and watcher checks pass.
                FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
                if (wisp == null) return true;
                wisp.moveTo(Vec3.atBottomCenterOf(start));
                wisp.setOnGround(true);
                Path path = wisp.getNavigation().createPath(fire, 0);
                if (path == null || !path.canReach()) continue;
                var victims = victims(player, testing);
                // With no recorded kills outside test mode the list is empty, so the whole search
                // stops rather than trying other directions.
                if (victims.isEmpty()) return true;
                var watchers = watchers(level, start, fire, victims, player.getRandom());
                // A direction where fewer than four of the twelve watcher spots can be stood on is
                // skipped.
                if (watchers.size() < 4) continue;
                wisp.configureDeath(player.getUUID(), fire);
                if (!level.addFreshEntity(wisp)) return true;
                CompoundTag tag = new CompoundTag();
                tag.putUUID("token", UUID.randomUUID());
                tag.putInt("phase", 1);
                tag.putString("dimension", level.dimension().location().toString());
                put(tag, "fire", Vec3.atBottomCenterOf(fire));
                put(tag, "home", player.position());
                // Game mode and health are recorded so finish can restore them.
                tag.putInt("mode", player.gameMode.getGameModeForPlayer().getId());
                tag.putFloat("health", player.getHealth());
                tag.putInt("wisp", wisp.getId());
                tag.putUUID("wispUUID", wisp.getUUID());
                ListTag souls = new ListTag();
                for (var watcher : watchers) {
                    CompoundTag soul = new CompoundTag();
                    soul.putString("type", watcher.type().toString());
                    put(soul, "position", watcher.position());
                    souls.add(soul);
                }
                tag.put("watchers", souls);
                player.getPersistentData().put(KEY, tag);
                // A real calling blocks the next check for 24000 ticks of overworld time.
                if (!testing) player.getPersistentData().putLong(COOLDOWN, server.overworld().getGameTime() + 24000L);
                send(player);
                return true;
            }
            return cursor[0] >= 8;
        });
    }

    /**
     * Tries the given height first, then +1, -1, +2 and -2, and returns the first safe spot inside
     * the world border, or null.
     */
    private static BlockPos stand(ServerLevel level, BlockPos pos) {
        for (int dy : new int[]{0, 1, -1, 2, -2}) {
            BlockPos feet = pos.above(dy);
            if (FloraWispEntity.safeStand(level, feet) && level.getWorldBorder().isWithinBounds(feet)) return feet;
        }
        return null;
    }

    /**
     * Weight is sqrt(min(kills, 1,000,000)) with a floor of 1: 1 kill gives 1, 100 kills give 10,
     * and any count above a million gives 1000. Players and armor stands are excluded, at most
     * 4096 stats are read, and only the eight heaviest are kept.
     */
    private static List<Victim> victims(ServerPlayer player, boolean testing) {
        var result = new ArrayList<Victim>();
        int inspected = 0;
        for (var stat : Stats.ENTITY_KILLED) {
            if (++inspected > 4096) break;
            int count = player.getStats().getValue(stat);
            if (count > 0 && stat.getValue() != EntityType.PLAYER && stat.getValue() != EntityType.ARMOR_STAND)
                result.add(new Victim(BuiltInRegistries.ENTITY_TYPE.getKey(stat.getValue()),
                        (int) Math.max(1, Math.sqrt(Math.min(count, 1_000_000)))));
        }
        // List.sort is stable, so equal weights keep the order of the stat iteration.
        result.sort(Comparator.comparingInt(Victim::weight).reversed());
        if (result.size() > 8) result.subList(8, result.size()).clear();
        // Only test mode gets the zombie, skeleton and villager fallback, each with weight 1.
        if (result.isEmpty() && testing) for (String id : List.of("zombie", "skeleton", "villager"))
            result.add(new Victim(ResourceLocation.withDefaultNamespace(id), 1));
        return result;
    }

    private static List<DeathCallingStatePacket.Watcher> watchers(ServerLevel level, BlockPos start, BlockPos fire,
                                                                  List<Victim> victims, RandomSource random) {
        var result = new ArrayList<DeathCallingStatePacket.Watcher>();
        Vec3 a = Vec3.atBottomCenterOf(start), b = Vec3.atBottomCenterOf(fire);
        // A horizontal unit vector perpendicular to the start-to-fire line, used to offset
        // watchers to either side of the path.
        Vec3 side = new Vec3(b.z - a.z, 0, a.x - b.x).normalize();
        int total = victims.stream().mapToInt(Victim::weight).sum();
        // Six watchers line the path in pairs, six more ring the fire
        for (int i = 0; i < 12; i++) {
            // Integer division pairs the path watchers: i = 0 and 1 sit a quarter of the way
            // along, 2 and 3 at half, and 4 and 5 at three quarters, each 2.1 blocks to alternate
            // sides. Watchers 6 to 11 sit every 60° on a 4.5-block circle around the fire.
            Vec3 p = i < 6 ? a.lerp(b, (i / 2 + 1) / 4.0).add(side.scale(i % 2 == 0 ? 2.1 : -2.1))
                    : b.add(Math.cos((i - 6) * Math.PI / 3.0) * 4.5, 0, Math.sin((i - 6) * Math.PI / 3.0) * 4.5);
            BlockPos feet = stand(level, BlockPos.containing(p));
            if (feet == null) continue;
            // Weighted pick, where total is positive because the caller passes a non-empty list of
            // weights of at least 1. With weights 10, 3, 1 (total 14) and a roll of 11: 11 - 10 =
            // 1, then 1 - 3 < 0, so the second victim is chosen.
            int roll = random.nextInt(total);
            Victim chosen = victims.getFirst();
            for (Victim victim : victims) if ((roll -= victim.weight()) < 0) {
                chosen = victim;
                break;
            }
            result.add(new DeathCallingStatePacket.Watcher(chosen.type(), Vec3.atBottomCenterOf(feet)));
        }
        return List.copyOf(result);
    }

    /**
     * A wisp is only matched while the player is in phase 1, by the UUID stored in search.
     */
    public static boolean ownsWisp(ServerPlayer player, FloraWispEntity wisp) {
        var tag = player.getPersistentData().getCompound(KEY);
        return phase(player) == 1 && tag.hasUUID("wispUUID") && tag.getUUID("wispUUID").equals(wisp.getUUID());
    }

    public static void ignite(ServerPlayer player, FloraWispEntity wisp) {
        if (!ownsWisp(player, wisp)) return;
        var tag = player.getPersistentData().getCompound(KEY);
        // Resetting age restarts the 3600-tick limit for phase 2.
        tag.putInt("phase", 2);
        tag.putInt("age", 0);
        send(player);
        player.playNotifySound(SoundEvents.SOUL_ESCAPE.value(), SoundSource.AMBIENT, 0.8f, 0.65f);
    }

    public static boolean commit(ServerPlayer player) {
        // tick calls this every phase 2 tick, so it succeeds on the first tick the player stands
        // in the fire while still available. Otherwise the phase stays at 2.
        if (phase(player) != 2 || !available(player) || !DeathCallingPolicy.inFire(player.position(), origin(player))) return false;
        var tag = player.getPersistentData().getCompound(KEY);
        tag.putInt("phase", 3);
        tag.putInt("age", 0);
        player.closeContainer();
        // The max health captured here, before any burn modifier, is the baseline that the burn
        // shrinks from.
        tag.putDouble("maximum", player.getMaxHealth());
        tag.putFloat("health", player.getHealth());
        // "last" seeds the per-tick movement comparison used to build resistance.
        put(tag, "last", player.position());
        send(player);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int phase = phase(player);
        if (phase == 0) {
            // Each player is checked once every 200 ticks at an offset drawn from their UUID hash,
            // which spreads the checks across ticks. floorMod keeps the offset in 0–199 even for
            // negative hashes.
            if (player.tickCount % 200 == Math.floorMod(player.getUUID().hashCode(), 200) && available(player)
                    && player.getServer().overworld().getGameTime() >= player.getPersistentData().getLong(COOLDOWN)
                    && DeathCallingPolicy.eligible(true, true, PlayerMorality.score(player),
                    player.serverLevel().getBiome(player.blockPosition()).is(Biomes.SOUL_SAND_VALLEY))) {
                // A 1200-tick cooldown follows every check, with a 30% chance to search. A search
                // that succeeds overwrites it with 24000.
                player.getPersistentData().putLong(COOLDOWN, player.getServer().overworld().getGameTime() + 1200L);
                if (player.getRandom().nextFloat() < 0.3f) search(player, false);
            }
            return;
        }
        var tag = player.getPersistentData().getCompound(KEY);
        if (!valid(tag) || !player.isAlive()) { abort(player); return; }
        // Gaining an alignment by any route ends the calling without the token check that accept
        // makes.
        if (!unaffiliated(player)) { finish(player); return; }
        if (phase == 4) {
            if (player.isCreative()) { finish(player); return; }
            if (!player.isSpectator()) player.setGameMode(GameType.SPECTATOR);
            // Once a second, the ticket is moved to the chunk the spectator is now in, and the
            // state is resent.
            if (player.tickCount % 20 == 0) { lease(player); send(player); }
            return;
        }
        if (player.isCreative() || player.isSpectator()
                || !player.level().dimension().location().toString().equals(tag.getString("dimension"))) {
            abort(player); return;
        }
        // The stored age is clamped before the increment, so a corrupted value cannot overflow. In
        // phase 3 age reaches at most 241.
        int age = Math.clamp(tag.getInt("age"), 0, phase == 3 ? 240 : 3600) + 1;
        tag.putInt("age", age);
        if (phase <= 2) {
            // 2304 is 48 squared, so wandering more than 48 blocks from the fire, or lasting past
            // 3600 ticks, aborts phases 1 and 2.
            if (age > 3600 || player.position().distanceToSqr(origin(player)) > 2304.0) { abort(player); return; }
            // A missing wisp is checked only once a second, since it is an entity lookup by UUID.
            if (phase == 1 && player.tickCount % 20 == 0 && player.serverLevel().getEntity(tag.getUUID("wispUUID")) == null) {
                abort(player); return;
            }
            if (phase == 2) commit(player);
        } else {
            if (!player.level().dimension().location().toString().equals(tag.getString("dimension"))) { abort(player); return; }
            // Max health shrinks over the burn; moving away from the fire builds resistance and a stronger pull back
            double maximum = Math.max(1, tag.getDouble("maximum"));
            var health = player.getAttribute(Attributes.MAX_HEALTH);
            // Removing the modifier first means getMaxHealth is the unmodified value, so the new
            // amount is recomputed from scratch each tick. For example, a max of 20 with 12
            // remaining gives -8. The max(0, …) keeps the modifier from ever adding health.
            removeBurn(player);
            if (health != null) health.addTransientModifier(new AttributeModifier(BURN,
                    -Math.max(0, player.getMaxHealth() - DeathCallingPolicy.remainingHealth(maximum, age)),
                    AttributeModifier.Operation.ADD_VALUE));
            player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
            Vec3 fire = origin(player), last = point(tag, "last"), move = player.position().subtract(last),
                    away = player.position().subtract(fire);
            // Resistance grows by 1 per tick, up to 120, when the player is over 1 block from the
            // fire and this tick's movement points outward (a positive dot product with the offset
            // from the fire).
            if (away.lengthSqr() > 1.0 && move.dot(away) > 0.005d)
                tag.putInt("resistance", Math.min(120, tag.getInt("resistance") + 1));
            put(tag, "last", player.position());
            if (away.lengthSqr() > 1.2) {
                int chains = DeathCallingPolicy.chains(age, tag.getInt("resistance"));
                // Pull strength is 0.06 plus 0.025 per chain, capped at 0.22. Six chains give
                // 0.21; seven or more hit the cap. Existing velocity is halved before the pull is
                // added.
                Vec3 pull = away.scale(-1).normalize().scale(Math.min(0.22, 0.06 + chains * 0.025));
                player.setDeltaMovement(player.getDeltaMovement().scale(0.5).add(pull));
                // Marks the velocity change so the server sends it to the client, which controls
                // player movement.
                player.hurtMarked = true;
            }
            // Clearing fall distance every tick stops the pull and the shrinking health from
            // adding fall damage.
            player.fallDistance = 0f;
            // After 240 burn ticks the player becomes bodyless. The modifier goes, health is
            // refilled, spectator mode is set, the chunk is leased, and soul viewing is turned on.
            if (age >= 240) {
                removeBurn(player);
                tag.putInt("phase", 4); tag.putInt("age", 0); player.setHealth(player.getMaxHealth());
                player.setGameMode(GameType.SPECTATOR); lease(player); SpiritCultivation.clear(player);
                SpiritSoulSync.setViewing(player, true); send(player); return;
            }
        }
        // Phases 1 to 3 resend the state every 10 ticks.
        if (player.tickCount % 10 == 0) send(player);
    }

    /**
     * The old ticket is dropped only when the level or chunk changed. The new one is added on
     * every call, including a repeat for the same chunk.
     */
    private static void lease(ServerPlayer player) {
        Lease next = new Lease(player.serverLevel(), player.chunkPosition()), old = LEASES.put(player.getUUID(), next);
        if (old != null && (!old.level().equals(next.level()) || !old.chunk().equals(next.chunk())))
            old.level().getChunkSource().removeRegionTicket(SOUL_TICKET, old.chunk(), 2, player.getUUID());
        next.level().getChunkSource().addRegionTicket(SOUL_TICKET, next.chunk(), 2, player.getUUID());
    }

    private static void release(ServerPlayer player) {
        Lease old = LEASES.remove(player.getUUID());
        if (old != null) old.level().getChunkSource().removeRegionTicket(SOUL_TICKET, old.chunk(), 2, player.getUUID());
    }

    /**
     * The token must match the one stored at search, so a request carrying another calling's token
     * does nothing.
     */
    public static void accept(ServerPlayer player, UUID token, GodType faith) {
        var tag = player.getPersistentData().getCompound(KEY);
        if (!bodyless(player) || !valid(tag) || !tag.getUUID("token").equals(token)
                || !DeathCallingPolicy.accepts(faith) || !unaffiliated(player)) return;
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        // The faith is recorded before finish runs, so finish still teleports the spirit home and
        // restores its game mode.
        data.setFollower(player.getUUID(), faith); data.setFaith(player.getUUID(), 0);
        SpiritCultivation.recognizeCalling(player, faith); CyriVanWorldData.get(player.serverLevel()).setPantheonMortal(player.getUUID(), false);
        finish(player); GodPlayerStateLogic.refreshPlayerState(player); player.setHealth(player.getMaxHealth());
        GodGuideBookLogic.syncGuideBook(player, data.getAlignment(player.getUUID()).orElseThrow());
    }

    public static void abort(ServerPlayer player) { finish(player); }

    private static void finish(ServerPlayer player) {
        // Even with no stored compound, the burn modifier and chunk ticket are still cleared.
        if (!player.getPersistentData().contains(KEY)) { removeBurn(player); release(player); return; }
        var tag = player.getPersistentData().getCompound(KEY);
        // Whether to teleport is decided before KEY is removed, because bodyless reads that
        // compound.
        boolean ghost = bodyless(player) || player.isSpectator();
        removeBurn(player); release(player); player.getPersistentData().remove(KEY);
        if (ghost) {
            // Return the spirit to where it started, or to world spawn if that spot is unusable
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("dimension"));
            ServerLevel level = dimension == null ? null
                    : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
            Vec3 home = point(tag, "home");
            // A non-finite or out-of-range home discards the level, so the player is sent to the
            // overworld spawn.
            if (!finite(home)) level = null;
            // The home chunk is loaded first so the stand search reads real blocks.
            if (level != null && level.getWorldBorder().isWithinBounds(BlockPos.containing(home))
                    && !level.isOutsideBuildHeight(BlockPos.containing(home)))
                level.getChunkAt(BlockPos.containing(home));
            BlockPos safe = level == null ? null : stand(level, BlockPos.containing(home));
            if (safe == null) { level = player.getServer().overworld(); safe = level.getSharedSpawnPos(); }
            player.teleportTo(level, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
            // Only a stored adventure mode is restored. Any other stored mode, including creative
            // or spectator, becomes survival.
            if (player.isSpectator()) player.setGameMode(GameType.byId(tag.getInt("mode"))
                    == GameType.ADVENTURE ? GameType.ADVENTURE : GameType.SURVIVAL);
        }
        // Health is restored from the last stored value, clamped between 1 and the current max. A
        // missing or non-finite value falls back to the current health or full health.
        float health = tag.contains("health") ? tag.getFloat("health") : player.getHealth();
        player.setHealth(Float.isFinite(health) ? Math.max(1f, Math.min(player.getMaxHealth(), health))
                : player.getMaxHealth());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0f;
        SpiritSoulSync.setViewing(player, false);
        SpiritCultivation.clear(player);
        // The final packet carries phase 0, wisp id -1 and no watchers, replacing the client's
        // previous state.
        CyriVanNetwork.sendToPlayer(player, new DeathCallingStatePacket(new UUID(0, 0),
                player.level().dimension().location(), 0, Vec3.ZERO, -1, 0, 0, List.of()));
    }

    private static void removeBurn(ServerPlayer player) {
        var instance = player.getAttribute(Attributes.MAX_HEALTH);
        if (instance != null) instance.removeModifier(BURN);
    }

    /**
     * Tag type 10 is a compound. All checks must pass or tick, login and send treat the state as
     * unusable.
     */
    private static boolean valid(CompoundTag tag) {
        return tag.hasUUID("token") && tag.hasUUID("wispUUID") && tag.contains("fire", 10)
                && tag.contains("home", 10) && tag.getInt("phase") >= 1 && tag.getInt("phase") <= 4
                && ResourceLocation.tryParse(tag.getString("dimension")) != null
                && finite(point(tag, "fire")) && finite(point(tag, "home"));
    }

    /**
     * Limits are ±30,000,000 horizontally and ±20,000,000 vertically.
     */
    private static boolean finite(Vec3 p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z)
                && Math.abs(p.x) <= 30_000_000d && Math.abs(p.z) <= 30_000_000d && Math.abs(p.y) <= 20_000_000d;
    }
    private static Vec3 point(CompoundTag t, String key) { var n = t.getCompound(key); return new Vec3(n.getDouble("x"), n.getDouble("y"), n.getDouble("z")); }
    private static void put(CompoundTag t, String key, Vec3 p) { var n = new CompoundTag(); n.putDouble("x", p.x); n.putDouble("y", p.y); n.putDouble("z", p.z); t.put(key, n); }
    /**
     * Sends nothing if the state is invalid. At most 12 watchers are sent, skipping any with an
     * unparseable type or a bad position. Age is clamped to 0–3600, and chains are computed only
     * in phase 3.
     */
    private static void send(ServerPlayer p) {
        var t = p.getPersistentData().getCompound(KEY); if (!valid(t)) return;
        var watchers = new ArrayList<DeathCallingStatePacket.Watcher>(); var list = t.getList("watchers", 10);
        for (int i = 0; i < Math.min(list.size(), 12); i++) { var n = list.getCompound(i); var type = ResourceLocation.tryParse(n.getString("type")); var pos = point(n, "position"); if (type != null && finite(pos)) watchers.add(new DeathCallingStatePacket.Watcher(type, pos)); }
        CyriVanNetwork.sendToPlayer(p, new DeathCallingStatePacket(t.getUUID("token"), p.level().dimension().location(),
                phase(p), origin(p), t.getInt("wisp"), Math.clamp(t.getInt("age"), 0, 3600), phase(p) == 3 ? DeathCallingPolicy.chains(t.getInt("age"), t.getInt("resistance")) : 0, watchers));
    }

    /**
     * In phases 3 and 4 death is cancelled and the player keeps at least 1 health.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && phase(p) >= 3) { event.setCanceled(true); p.setHealth(Math.max(1f, p.getHealth())); }
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // The compound is copied so the new player entity does not share a tag with the old one.
        var old = event.getOriginal().getPersistentData(); if (old.contains(KEY)) event.getEntity().getPersistentData().put(KEY, old.getCompound(KEY).copy());
        if (old.contains(COOLDOWN)) event.getEntity().getPersistentData().putLong(COOLDOWN, old.getLong(COOLDOWN));
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A burn modifier left over from before is removed. Invalid stored state is aborted, and a
        // bodyless player is put back into spectator mode and given a new lease, since the lease
        // map is not saved.
        if (!(event.getEntity() instanceof ServerPlayer p)) return; removeBurn(p);
        if (p.getPersistentData().contains(KEY)) { if (!valid(p.getPersistentData().getCompound(KEY))) abort(p);
            else { if (bodyless(p)) { p.setGameMode(GameType.SPECTATOR); lease(p); } send(p); } }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Phases 1 and 2 are abandoned on logout. Phases 3 and 4 stay stored and resume when the
        // player logs back in.
        if (!(event.getEntity() instanceof ServerPlayer p)) return; release(p); removeBurn(p); if (phase(p) > 0 && phase(p) < 3) abort(p);
    }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        // Handles every online player the same way as logout, then empties the lease map.
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) { release(p); removeBurn(p); if (phase(p) > 0 && phase(p) < 3) abort(p); }
        LEASES.clear();
    }
}
