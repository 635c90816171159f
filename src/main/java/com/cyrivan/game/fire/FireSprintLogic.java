/*
 * Runs a held fire sprint: a press starts it through the ability system, then each server tick
 * keeps it alive while the key's heartbeat stays fresh, ramps a movement-speed modifier, charges
 * faith each second and brands enemies brushed along the way. All per-player state lives in one
 * map of Sprint records. activate adds a record. finish is the normal way out and decides whether
 * a burst fires, while clearOwner and server stop drop records without it. control must keep being
 * called with held true, or tick ends the sprint once the heartbeat times out.
 */
package com.cyrivan.game.fire;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.ability.GodAbilityLogic;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.FungalAssimilationLogic;
import com.cyrivan.game.fungal.FungalPlayerInfectionChoices;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.support.GodSupportLogic;

import java.util.ArrayList;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class FireSprintLogic {
    /**
     * Fixed id of the speed modifier, so each tick can find and replace it and every exit path can
     * remove it.
     */
    public static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("cyrivan", "fire_sprint_speed");

    /**
     * Per-player sprint record: held is the last heartbeat tick, paidUntil the tick the next faith
     * payment falls due, lastMoved the last tick with horizontal movement, previous the position
     * seen on the last tick, and hitEnemy sticks once any enemy has been touched.
     */
    private static final class Sprint {
        final ResourceKey<Level> dimension;
        final long started;
        long held;
        long paidUntil;
        long lastMoved;
        Vec3 previous;
        boolean moved;
        boolean hitEnemy;

        Sprint(ServerPlayer player) {
            dimension = player.level().dimension();
            started = player.level().getGameTime();
            held = started;
            lastMoved = started;
            // activate pays for the first second, so the next payment falls due twenty ticks
            // later.
            paidUntil = started + 20L;
            previous = player.position();
        }
    }

    private static final WeakHashMap<ServerPlayer, Sprint> ACTIVE = new WeakHashMap<>();

    private FireSprintLogic() {
    }

    /** Rounded progress used by the HUD: zero means no sprint, otherwise 1..161. */
    public static int progress(ServerPlayer player) {
        Sprint sprint = ACTIVE.get(player);
        return sprint == null ? 0 : 1 + Math.clamp(player.level().getGameTime() - sprint.started, 0, 160);
    }

    public static int control(ServerPlayer player, boolean held, boolean starting) {
        Sprint sprint = ACTIVE.get(player);
        // Releasing ends a running sprint with a possible burst; a release with no sprint does
        // nothing.
        if (!held) {
            if (sprint != null) {
                finish(player, sprint, true);
            }
            return 0;
        }
        if (sprint != null) {
            // While a sprint runs, a held key only refreshes the heartbeat; it never restarts or
            // stacks a sprint.
            sprint.held = player.level().getGameTime();
            return 0;
        }
        // Only the initial press may open a sprint; the ability call's result is passed back
        // unchanged.
        return starting ? GodAbilityLogic.activateAbility(player, "fire_dash") : 0;
    }

    public static int activate(ServerPlayer player) {
        // Caps the number of simultaneous sprints server-wide.
        if (ACTIVE.containsKey(player) || ACTIVE.size() >= FireSprintPolicy.MAX_ACTIVE || !eligible(player)) return 0;
        // Charges the first second at the lowest rate before any state is created, so a failed
        // payment leaves nothing to clean up.
        if (!pay(player, 1)) return 0;
        Sprint sprint = new Sprint(player);
        ACTIVE.put(player, sprint);
        // Applies the opening bonus of 0.25 at once instead of waiting for the first tick.
        speed(player, 0L);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.65F, 1.05F);
        return 2;
    }

    /**
     * Checked on start, every tick and again in finish, so losing any condition mid-sprint ends it
     * with no cooldown or burst.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && !player.getAbilities().flying
                && !player.isPassenger()
                && !player.isSleeping()
                && !player.isFallFlying()
                && CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) == GodType.FIRE
                && SpiritCultivation.allowed(player, GodAbility.FIRE_DASH)
                && !FungalAssimilationLogic.controlled(player)
                && !FungalPlayerInfectionChoices.surrendered(player);
    }

    private static boolean pay(ServerPlayer player, int rate) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        // Gods sprint free; followers pay a configured cost derived from the rate and, on a
        // shortfall, are shown that cost while the sprint is refused or ended.
        if (data.isGod(player.getUUID())) return true;
        int cost = GodConfig.followerFaithCost(rate);
        if (data.consumeFaith(player.getUUID(), cost)) return true;
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.faith_low", cost));
        return false;
    }

    private static void speed(ServerPlayer player, long ticks) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) return;
        // Quantize to five-tick steps so the modifier is only replaced when the bonus changes.
        double amount = FireSprintPolicy.speedBonus((ticks / 5L) * 5L);
        // Example: age 13 rounds to 10, charge 10/160 = 0.0625, bonus 0.25 + 1.25 * 0.0625 =
        // 0.328125; from 160 ticks on it stays 1.5, so this check returns early.
        AttributeModifier old = attribute.getModifier(SPEED);
        if (old != null && old.amount() == amount) return;
        attribute.removeModifier(SPEED);
        // ADD_MULTIPLIED_TOTAL scales the final speed by one plus the amount, so full charge gives
        // 2.5 times normal speed.
        attribute.addTransientModifier(new AttributeModifier(SPEED, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because ticking can call finish, which removes entries from the map.
        for (ServerPlayer player : new ArrayList<>(ACTIVE.keySet())) tick(player);
    }

    public static void tick(ServerPlayer player) {
        Sprint sprint = ACTIVE.get(player);
        if (sprint == null) return;
        long now = player.level().getGameTime();
        long age = now - sprint.started;
        // These exits skip the burst: lost eligibility, a dimension change, a clock that ran
        // backwards, no heartbeat for over 20 ticks, or a jump of more than 8 blocks (64 squared)
        // in one tick.
        if (!eligible(player)
                || sprint.dimension != player.level().dimension()
                || age < 0L
                || now - sprint.held > FireSprintPolicy.HEARTBEAT_TIMEOUT
                || player.position().distanceToSqr(sprint.previous) > 64.0) {
            finish(player, sprint, false);
            return;
        }

        Vec3 delta = player.position().subtract(sprint.previous);
        sprint.previous = player.position();
        // A move counts only above 0.01 blocks horizontally (1.0E-4 squared); purely vertical
        // motion never counts.
        if (delta.horizontalDistanceSqr() > 1.0E-4) {
            sprint.moved = true;
            sprint.lastMoved = now;
        }
        // Until the first hit, contact is tested on every moving tick; after it, only on every
        // tenth tick, when the wider branding search runs.
        if (delta.horizontalDistanceSqr() > 1.0E-4 && (!sprint.hitEnemy || age % 10L == 0L)) {
            // Every tenth tick also brands nearby enemies.
            sprint.hitEnemy |= brandContacts(player, age % 10L == 0L);
        }
        // A sprint that has moved ends after 12 still ticks; one that never moved gets the 20-tick
        // window counted from its start. Both ends allow a burst.
        if (now - sprint.lastMoved >= (sprint.moved ? FireSprintPolicy.IDLE_TICKS : FireSprintPolicy.HEARTBEAT_TIMEOUT)) {
            finish(player, sprint, true);
            return;
        }
        if (now >= sprint.paidUntil) {
            // The rate grows with age: the payment at age 40 uses rate 3, and from age 140 on it
            // uses rate 8.
            if (!pay(player, FireSprintPolicy.faithPerSecond(age))) {
                finish(player, sprint, true);
                return;
            }
            sprint.paidUntil = now + 20L;
        }
        speed(player, age);
        // Flames show every fifth tick only once the player has moved; overdrive swaps in soul
        // fire.
        if (age % 5L == 0L && sprint.moved) {
            player.serverLevel().sendParticles(GodFireLogic.isFireOverdrive(player) ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, player.getX(), player.getY() + 0.3, player.getZ(), 4, 0.18, 0.25, 0.18, 0.015);
        }
        if (age % 10L == 0L) GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
    }

    /**
     * Collects up to eight enemies in the box and keeps those in line of sight from the player's
     * eyes. Only a target overlapping the tight 0.05-inflated box counts as a hit, while in
     * branding mode every visible target found, touching or not, gets a brand of 1.
     */
    private static boolean brandContacts(ServerPlayer player, boolean brand) {
        ArrayList<LivingEntity> targets = new ArrayList<>();
        AABB contact = player.getBoundingBox().inflate(0.05);
        // Branding searches a wider box; only targets touching the contact box count as hits.
        player.serverLevel().getEntities(EntityTypeTest.forClass(LivingEntity.class), brand ? player.getBoundingBox().inflate(0.35, 0.15, 0.35) : contact,
                entity -> FireDetonateLogic.enemy(player, entity), targets, 8);
        boolean hitEnemy = false;
        for (LivingEntity target : targets) {
            if (FireDetonateLogic.visible(player, player.getEyePosition(), target.getEyePosition())) {
                hitEnemy |= contact.intersects(target.getBoundingBox());
                if (brand) FireBrandLogic.apply(player, target, 1);
            }
        }
        return hitEnemy;
    }

    private static void finish(ServerPlayer player, Sprint sprint, boolean explode) {
        // The two-argument remove turns a second finish, or one for a sprint already replaced,
        // into a no-op.
        if (!ACTIVE.remove(player, sprint)) return;
        removeSpeed(player);
        // Same checks tick uses to abort; if any fails, the sprint just vanishes with no cooldown,
        // burst or HUD update.
        boolean valid = eligible(player) && player.level().dimension() == sprint.dimension && player.position().distanceToSqr(sprint.previous) <= 64.0;
        if (valid) {
            GodSupportLogic.startCooldown(player, GodAbility.FIRE_DASH);
            // Counts a final move that tick has not seen yet, so a release right after moving
            // still qualifies.
            boolean moved = sprint.moved || player.position().subtract(sprint.previous).horizontalDistanceSqr() > 1.0E-4;
            long now = player.level().getGameTime();
            // A burst needs a release or idle end, some movement, a clock not behind the start and
            // a fresh heartbeat; otherwise only the cooldown and HUD update happen.
            if (explode && moved && now >= sprint.started && now - sprint.held <= FireSprintPolicy.HEARTBEAT_TIMEOUT) {
                // A last contact sweep catches a hit made on the release tick, before any later
                // tick could see it.
                if (!sprint.hitEnemy && player.position().subtract(sprint.previous).horizontalDistanceSqr() > 1.0E-4) {
                    sprint.hitEnemy = brandContacts(player, true);
                }
                if (sprint.hitEnemy) FireDetonateLogic.sprintBurst(player, now - sprint.started);
            }
            GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
        }
    }

    private static void removeSpeed(ServerPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) attribute.removeModifier(SPEED);
    }

    /**
     * Drops every sprint of that UUID with no cooldown or burst, stripping the modifier so no
     * extra speed is left behind.
     */
    public static void clearOwner(UUID owner) {
        for (ServerPlayer player : new ArrayList<>(ACTIVE.keySet())) {
            if (player.getUUID().equals(owner)) {
                ACTIVE.remove(player);
                removeSpeed(player);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Strips the modifiers before clearing, since afterwards no record would point at the
        // players still holding the bonus.
        for (ServerPlayer player : new ArrayList<>(ACTIVE.keySet())) removeSpeed(player);
        ACTIVE.clear();
    }
}
