/*
 * Hooks game events to MoralityPolicy and stores each player's State as a compound tag under KEY
 * in the player's persistent data. score reads the tag, ages it and writes it back. award calls
 * score first so the tag exists and is aged, then applies the action, saves it and resyncs when
 * the score moved. The event handlers map harvests, breeding, kills and villager cures to Actions,
 * and set boolean markers on entities so that one victim or one cure counts only once. clone
 * carries the tag over to the new player object.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Converts concrete survival outcomes into the hidden god-alignment score. */
public final class PlayerMorality {
    /**
     * KEY lives on players; CURED and DEATH_COUNTED are markers written to entity persistent data.
     */
    private static final String KEY = "cyrivan_morality";
    private static final String CURED = "cyrivan_morality_cured_once";
    private static final String DEATH_COUNTED = "cyrivan_morality_death_counted";

    private PlayerMorality() {
    }

    public static int score(ServerPlayer player) {
        long now = player.getServer().overworld().getGameTime();
        CompoundTag data = player.getPersistentData();
        // When the key is missing, getCompound yields an empty tag, and the player starts neutral
        // at the current time.
        boolean stored = data.contains(KEY);
        var tag = data.getCompound(KEY);
        MoralityPolicy.State original = stored
                ? new MoralityPolicy.State(tag.getInt("score"), tag.getLong("updated"),
                        tag.getLong("huntingDay"), tag.getInt("huntingSpent"), tag.getInt("careEarned"))
                : MoralityPolicy.neutral(now);
        var current = MoralityPolicy.age(original, now);
        // Writes only when the tag is new or aging changed it, so plain reads do not rewrite the
        // tag each call.
        if (!stored || !current.equals(original)) {
            save(player, current);
        }
        return current.score();
    }

    /**
     * Players in creative or spectator mode never earn or lose morality.
     */
    static void award(ServerPlayer player, MoralityPolicy.Action action) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        // Run for its side effect: it guarantees the tag exists and is aged before it is reread
        // below.
        score(player);
        CompoundTag tag = player.getPersistentData().getCompound(KEY);
        var original = new MoralityPolicy.State(tag.getInt("score"), tag.getLong("updated"),
                tag.getLong("huntingDay"), tag.getInt("huntingSpent"), tag.getInt("careEarned"));
        var updated = MoralityPolicy.apply(original, action, player.getServer().overworld().getGameTime());
        // An unchanged result, such as a capped hunt, skips both the save and the sync.
        if (updated.equals(original)) {
            return;
        }
        save(player, updated);
        // Counter-only changes are saved without a client sync; for example, a harvest at the care
        // cap changes 0 points.
        if (updated.score() != original.score()) {
            SpiritCultivation.sync(player, false);
        }
    }

    private static void save(ServerPlayer player, MoralityPolicy.State state) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("score", state.score());
        tag.putLong("updated", state.updated());
        tag.putLong("huntingDay", state.huntingDay());
        tag.putInt("huntingSpent", state.huntingSpent());
        tag.putInt("careEarned", state.careEarned());
        player.getPersistentData().put(KEY, tag);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void harvest(BlockEvent.BreakEvent event) {
        // Only crops at maximum age count, so breaking unripe crops earns nothing.
        if (event.getPlayer() instanceof ServerPlayer player
                && event.getState().getBlock() instanceof CropBlock crop
                && crop.isMaxAge(event.getState())) {
            award(player, MoralityPolicy.Action.HARVEST_CROP);
            FloraWispEncounters.noticeCare(player, 1);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void plant(BlockEvent.EntityPlaceEvent event) {
        // Planting leaves the score alone and only notifies the wisp encounters; canceled
        // placements are ignored.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            FloraWispEncounters.noticePlanting(
                    player, event.getPos(), event.getBlockSnapshot().getState(), event.getPlacedBlock());
            FungalWispEncounters.noticePlanting(player, event);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breed(BabyEntitySpawnEvent event) {
        // Both parents must be Animals and the cause must be a server player.
        if (event.getChild() != null
                && event.getCausedByPlayer() instanceof ServerPlayer player
                && event.getParentA() instanceof Animal
                && event.getParentB() instanceof Animal) {
            award(player, MoralityPolicy.Action.BREED_ANIMAL);
            FloraWispEncounters.noticeCare(player, 2);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        // The killer is the source's entity, so kills through projectiles count when the source
        // reports the player.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Canceled deaths still count when the victim is an undeath corpse.
        if (event.isCanceled() && !GodUndeathLogic.isUndeathCorpse(victim)) {
            return;
        }
        // The marker stops a second death event for the same entity from charging the player
        // again.
        if (victim.getPersistentData().getBoolean(DEATH_COUNTED)) {
            return;
        }
        // Undeath minions never affect their killer's morality.
        if (victim instanceof Mob mob && GodCombatLogic.isUndeathMinion(mob)) {
            return;
        }
        // Combat with hostile or angered creatures is self-defense, not alignment action.
        if (victim instanceof Enemy || victim instanceof NeutralMob mob && mob.isAngryAt(player)) {
            return;
        }
        // Villagers and wandering traders count as civilians, and Animal or WaterAnimal victims as
        // hunting. Anything else maps to null, earns nothing and is not marked.
        MoralityPolicy.Action action = victim instanceof Villager || victim instanceof WanderingTrader
                ? MoralityPolicy.Action.KILL_CIVILIAN
                : victim instanceof Animal || victim instanceof WaterAnimal
                ? MoralityPolicy.Action.HUNT_ANIMAL : null;
        if (action != null) {
            // The marker is set before award, so it is set even when award ignores a creative
            // killer.
            victim.getPersistentData().putBoolean(DEATH_COUNTED, true);
            award(player, action);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void converted(LivingConversionEvent.Post event) {
        if (event.getEntity().level().isClientSide) return;
        LivingEntity old = event.getEntity();
        LivingEntity result = event.getOutcome();
        // CURED is copied to every conversion result. A cured villager that turns back into a
        // zombie and is cured again therefore earns nothing the second time.
        boolean cured = old.getPersistentData().getBoolean(CURED);
        if (cured) {
            result.getPersistentData().putBoolean(CURED, true);
        }
        if (!(old instanceof ZombieVillager zombie) || !(result instanceof Villager) || cured) {
            return;
        }
        // Both entities are marked before the player lookup, so a cure counts at most once even
        // when no player is found.
        old.getPersistentData().putBoolean(CURED, true);
        result.getPersistentData().putBoolean(CURED, true);
        // The converting player's UUID is read from the zombie's saved NBT under ConversionPlayer;
        // if it is absent, no award is made.
        CompoundTag data = zombie.saveWithoutId(new CompoundTag());
        if (!data.hasUUID("ConversionPlayer")) {
            return;
        }
        ServerPlayer player = zombie.getServer().getPlayerList()
                .getPlayer(data.getUUID("ConversionPlayer"));
        // getPlayer returns null for an offline curer, and then nothing is awarded.
        if (player != null) {
            award(player, MoralityPolicy.Action.CURE_VILLAGER);
            LightWispEncounters.noticeCure(player);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        FloraWispEncounters.copyProgress(
                event.getOriginal().getPersistentData(), event.getEntity().getPersistentData());
        // The tag is copied so that later edits on the new player do not reach the original's
        // data.
        if (event.getOriginal().getPersistentData().contains(KEY)) {
            event.getEntity().getPersistentData().put(KEY,
                    event.getOriginal().getPersistentData().getCompound(KEY).copy());
        }
    }
}
