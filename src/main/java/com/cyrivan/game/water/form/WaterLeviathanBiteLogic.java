/*
 * Runs a leviathan-form player's bite on the server. Attack input comes in through updateControl
 * and opens a bite hold. A search then finds and damages a target, or hits several at once while
 * WaterGoliathLogic reports the player active, and a successful first hit makes that entity the
 * held target. On each later tick tick() does one of three things: it pulls the held target toward
 * the mouth, hands it to WaterLeviathanClingLogic so the leviathan clings to it, or tugs both
 * bodies when the target is another leviathan player. Each player's BiteState sits in the shared
 * STATES map, and other players' bites read that map to limit bite chains and shared targets.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.game.player.GodCombatLogic;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

public final class WaterLeviathanBiteLogic {
    private static final int INPUT_TIMEOUT_TICKS = 6;
    private static final int TARGET_SEARCH_INTERVAL_TICKS = 4;
    private static final double FOLLOWER_BITE_REACH = 5.0;
    private static final double GOD_BITE_REACH = 6.75;
    private static final int PLAYER_STRUGGLE_PRESSES = 10;
    /**
     * Keyed by the biting player's UUID. Entries are created only by updateControl and removed
     * only by clear, releaseInvolving and clearAll.
     */
    private static final Map<UUID, BiteState> STATES = new ConcurrentHashMap<>();

    private WaterLeviathanBiteLogic() {
    }

    /**
     * True for a player whose captured-player mixin holds a carrier UUID, which markCarriedPlayer
     * sets while a non-clinging bite carries them.
     */
    public static boolean isCarried(Entity entity) {
        return entity instanceof LeviathanCapturedPlayer captured && captured.cyrivan$leviathanCarrier() != null;
    }

    /**
     * Repeats the gate checks of tick() without changing any state. It returns null once the input
     * is more than INPUT_TIMEOUT_TICKS old, even before tick() has released the hold.
     */
    public static LivingEntity getHeldTarget(ServerPlayer player) {
        if (player == null || !player.isAlive() || !WaterFormLogic.isLeviathan(player) || !WaterFormLogic.canLeviathanBite(player)) {
            return null;
        }
        BiteState state = STATES.get(player.getUUID());
        if (state == null || state.targetId == null || !state.attacking || player.tickCount - state.updatedTick > INPUT_TIMEOUT_TICKS) {
            return null;
        }
        Entity entity = player.serverLevel().getEntity(state.targetId);
        return entity instanceof LivingEntity target && isValidHeldTarget(player, target) ? target : null;
    }

    /**
     * Call this with each attack-input update. It refreshes the input timestamp that tick() and
     * getHeldTarget measure staleness against.
     */
    public static void updateControl(ServerPlayer player, boolean attacking) {
        if (player == null || !player.isAlive() || !WaterFormLogic.isLeviathan(player)) {
            return;
        }
        BiteState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new BiteState());
        // Pressing attack while the form cannot bite counts as a release, so the hold is dropped
        // just as if the key had been let go.
        attacking = attacking && WaterFormLogic.canLeviathanBite(player);
        // updateControl returns true only on a new press, or a press after the input went stale,
        // so the arm swings once per bite rather than every update.
        if (state.updateControl(attacking, player.tickCount)) {
            player.swing(InteractionHand.MAIN_HAND, true);
        }
        // A cling with no held target has nothing to stay attached to, so it is released along
        // with any cling left after the input stops.
        if (!attacking || (state.targetId == null && WaterLeviathanClingLogic.isClinging(player.getUUID()))) {
            WaterLeviathanClingLogic.release(player.getUUID());
        }
        // Runs the search straight away instead of waiting for the next server tick, so a fresh
        // press can bite at once.
        if (state.shouldSearch(player.tickCount)) {
            tick(player);
        }
    }

    public static void tick(ServerPlayer player) {
        if (player == null || !player.isAlive() || !WaterFormLogic.isLeviathan(player)) {
            clear(player == null ? null : player.getUUID());
            return;
        }
        BiteState state = STATES.get(player.getUUID());
        if (state == null) {
            return;
        }
        // Stale input (no update for more than six ticks) is treated as a release. This ends the
        // hold and resets the search so the next press starts over.
        if (player.tickCount - state.updatedTick > INPUT_TIMEOUT_TICKS
                || !state.attacking || !WaterFormLogic.canLeviathanBite(player)) {
            state.releaseControl();
            WaterLeviathanClingLogic.release(player.getUUID());
            return;
        }
        // Once a search finds a candidate, shouldSearch stays false until the input is released. A
        // target that blocks the hit is therefore not tried again during the same press.
        if (state.shouldSearch(player.tickCount)) {
            if (WaterGoliathLogic.active(player)) {
                sweepBite(player, state);
            } else {
                LivingEntity target = findBiteTarget(player);
                state.recordSearch(player.tickCount, target != null);
                if (target != null && performInitialBite(player, target, 1.0F)) {
                    beginHolding(player, state, target);
                }
            }
        }
        if (state.targetId == null) {
            return;
        }
        // The target is looked up by UUID on every tick, so a target that despawns or changes
        // dimension drops out here.
        Entity entity = player.serverLevel().getEntity(state.targetId);
        if (!(entity instanceof LivingEntity target) || !isValidHeldTarget(player, target)) {
            state.clearTarget();
            WaterLeviathanClingLogic.release(player.getUUID());
            return;
        }
        // The captive's escape is checked before tugging or clinging, so ten crouch presses free a
        // captured player whichever way they are being held.
        if (target instanceof ServerPlayer captive && updatePlayerStruggle(state, captive)) {
            releaseStrugglingTarget(player, captive, state);
            return;
        }
        if (target instanceof ServerPlayer other && WaterFormLogic.isLeviathan(other)) {
            state.clearCarriedPlayer();
            WaterLeviathanClingLogic.release(player.getUUID());
            tugLeviathans(player, other, state);
            return;
        }
        // Once clinging, the leviathan stays clinging even if its moisture or size would now let
        // it carry the target.
        boolean cling = WaterLeviathanClingLogic.isClinging(player.getUUID()) || shouldClingToTarget(player, target);
        if (cling && !WaterLeviathanClingLogic.isClinging(player.getUUID())) {
            WaterLeviathanClingLogic.begin(player, target);
        }
        if (cling) {
            state.clearCarriedPlayer();
            // When the cling tick fails, the target is dropped but the attack input stays live. A
            // new search is still blocked until release, because attemptedThisHold is unchanged.
            if (!WaterLeviathanClingLogic.tick(player, target)) {
                state.clearTarget();
            }
        } else {
            state.markCarriedPlayer(player, target);
            holdAtMouth(player, target);
        }
    }

    /**
     * Counts rising edges of the captive's sneak key. For example, a captive who taps sneak three
     * times sees 3/10 after the third tap, and the tenth tap returns true.
     */
    private static boolean updatePlayerStruggle(BiteState state, ServerPlayer captive) {
        boolean crouching = captive.isShiftKeyDown();
        state.struggleCount = countStrugglePress(state.struggleCount, state.targetCrouching, crouching);
        boolean pressed = crouching && !state.targetCrouching;
        state.targetCrouching = crouching;
        if (pressed) {
            captive.displayClientMessage(
                    Component.translatable(
                            "cyrivan.water.leviathan_bite.struggle",
                            state.struggleCount,
                            PLAYER_STRUGGLE_PRESSES),
                    true);
        }
        return state.struggleCount >= PLAYER_STRUGGLE_PRESSES;
    }

    /**
     * Separates the pair along the line between them. The captive is thrown clear, or, if the
     * leviathan was clinging to the captive, the leviathan is pushed back the other way instead.
     */
    private static void releaseStrugglingTarget(ServerPlayer leviathan, ServerPlayer captive, BiteState state) {
        Vec3 away = captive.position().subtract(leviathan.position());
        // When the two positions almost coincide there is no direction to use, so the leviathan's
        // look direction stands in.
        if (away.lengthSqr() < 1.0E-5) {
            away = leviathan.getLookAngle();
        }
        away = away.normalize();
        LivingEntity released = WaterLeviathanClingLogic.isClinging(leviathan.getUUID()) ? leviathan : captive;
        if (released == leviathan) {
            away = away.scale(-1.0);
        }
        // Horizontal speed is 0.72 along the direction, with a lift of at least 0.2. For example,
        // away=(1,0,0) gives (0.72, 0.2, 0), and straight up (0,1,0) gives a lift of 0.52.
        released.setDeltaMovement(away.x * 0.72, Math.max(0.2, away.y * 0.32 + 0.2), away.z * 0.72);
        released.hasImpulse = true;
        released.hurtMarked = true;
        captive.displayClientMessage(Component.translatable("cyrivan.water.leviathan_bite.escaped"), true);
        leviathan.displayClientMessage(Component.translatable("cyrivan.water.leviathan_bite.target_escaped"), true);
        leviathan.serverLevel().playSound(
                null, captive.getX(), captive.getY(), captive.getZ(),
                SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 1.0F, 1.25F);
        state.clearTarget();
        WaterLeviathanClingLogic.release(leviathan.getUUID());
    }

    private static LivingEntity findBiteTarget(ServerPlayer player) {
        return GodCombatLogic.findTargetedLivingEntity(
                player,
                biteReach(player),
                target -> isValidBiteTarget(player, target));
    }

    /**
     * A god-tier leviathan bites from 6.75 blocks away and a follower from 5.0.
     */
    private static double biteReach(ServerPlayer player) {
        return WaterFormLogic.isLeviathanGod(player) ? GOD_BITE_REACH : FOLLOWER_BITE_REACH;
    }

    /**
     * Bites a primary target at full damage and holds it. The other visible targets take half
     * damage, with at most five bites in all counting the primary. A sweep particle is then drawn
     * at the mouth.
     */
    private static void sweepBite(ServerPlayer player, BiteState state) {
        List<LivingEntity> targets = WaterGoliathSweep.visibleTargets(
                player,
                biteReach(player),
                target -> canSweepTarget(player, target));
        LivingEntity primary = targets.stream()
                .filter(target -> isValidBiteTarget(player, target))
                .findFirst()
                .orElse(null);
        // If no visible sweep target is also a valid bite target, the aimed-at entity is used
        // instead, but only with line of sight.
        if (primary == null) {
            primary = GodCombatLogic.findTargetedLivingEntity(
                    player,
                    biteReach(player),
                    target -> canSweepTarget(player, target)
                            && isValidBiteTarget(player, target)
                            && player.hasLineOfSight(target));
        }
        // Any bitable candidate, even one that cannot be held, uses up this press's search.
        state.recordSearch(player.tickCount, primary != null || !targets.isEmpty());
        if (primary == null && targets.isEmpty()) {
            return;
        }
        int attempts = 0;
        if (primary != null) {
            attempts++;
            // Only a primary that was actually hurt and survived the hit becomes the held target.
            // A kill or a blocked hit leaves the leviathan free.
            if (performInitialBite(player, primary, 1.0F) && primary.isAlive()) {
                beginHolding(player, state, primary);
            }
        }
        for (LivingEntity target : targets) {
            // Stops early if the leviathan dies partway through the series of hits.
            if (!player.isAlive() || attempts >= 5) {
                break;
            }
            if (target != primary) {
                performInitialBite(player, target, 0.5F);
                attempts++;
            }
        }
        Vec3 mouth = player.getEyePosition().add(player.getLookAngle().scale(mouthOffset(biteWidth(player))));
        player.serverLevel().sendParticles(ParticleTypes.SWEEP_ATTACK,
                mouth.x, mouth.y, mouth.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * A sweep target must also be hittable now, not on the leviathan's team, not riding the same
     * vehicle and not a pet the leviathan owns.
     */
    private static boolean canSweepTarget(ServerPlayer player, LivingEntity target) {
        return isValidHeldTarget(player, target)
                && !target.isInvulnerable()
                && !player.isAlliedTo(target)
                && biteWindowReady(target.invulnerableTime)
                && !target.isPassengerOfSameVehicle(player)
                && (!(target instanceof OwnableEntity pet)
                || !player.getUUID().equals(pet.getOwnerUUID()));
    }

    /**
     * Decides at the moment of the bite whether to cling. Later ticks then keep whichever mode was
     * chosen, because a cling persists once started.
     */
    private static void beginHolding(ServerPlayer player, BiteState state, LivingEntity target) {
        state.beginHolding(target);
        if (shouldClingToTarget(player, target)) {
            WaterLeviathanClingLogic.begin(player, target);
        }
    }

    /**
     * Besides the basic checks, this walks the chain of who holds whom so that bite loops cannot
     * form.
     */
    private static boolean isValidBiteTarget(ServerPlayer player, LivingEntity target) {
        boolean cling = shouldClingToTarget(player, target);
        if (!isValidHeldTarget(player, target)
                || !biteWindowReady(target.invulnerableTime)
                || !canShareHeldTarget(target.getUUID(), cling)
        ) {
            return false;
        }
        // Follows the targetId links outward from the target. If A checks B while B holds A, the
        // cursor reaches A at depth 1, which is allowed only for a mutual leviathan-to-leviathan
        // bite. A at depth 2 (B holds C, C holds A) is refused.
        UUID cursor = target.getUUID();
        // The chain can be no longer than STATES.size() links, so running past that bound means
        // the loop closed without reaching this player, and the bite is refused.
        for (int depth = 0; depth <= STATES.size(); depth++) {
            if (player.getUUID().equals(cursor)) {
                return canCloseBiteCycle(
                        depth,
                        target instanceof ServerPlayer other && WaterFormLogic.isLeviathan(other));
            }
            BiteState next = STATES.get(cursor);
            if (next == null || next.targetId == null) {
                return true;
            }
            cursor = next.targetId;
        }
        return false;
    }

    /**
     * Player targets also need PvP enabled on the server and must be in survival or adventure, not
     * invulnerable, and harmable by the biter. Other entities must be attackable and not allied.
     */
    private static boolean isValidHeldTarget(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.isAlive()
                && !target.isRemoved()
                && target.level() == player.level()
                && (target instanceof Player captive
                ? player.server.isPvpAllowed()
                        && !captive.isCreative()
                        && !captive.isSpectator()
                        && !captive.isInvulnerable()
                        && player.canHarmPlayer(captive)
                : player.canAttack(target) && !player.isAlliedTo(target));
    }

    /**
     * Skips targets still more than 10 ticks into their post-hit invulnerability.
     */
    static boolean biteWindowReady(int invulnerabilityTicks) {
        return invulnerabilityTicks <= 10;
    }

    static boolean canCloseBiteCycle(int depth, boolean leviathanTarget) {
        return depth == 1 && leviathanTarget;
    }

    /**
     * Another leviathan player is never clung to; it is tugged instead. Any other target is clung
     * to when the leviathan's moisture rules out carrying or when the target is too big for the
     * mouth.
     */
    private static boolean shouldClingToTarget(ServerPlayer player, LivingEntity target) {
        return (!(target instanceof ServerPlayer other) || !WaterFormLogic.isLeviathan(other))
                && shouldCling(
                        WaterFormLogic.getLeviathanMoisture(player),
                        biteWidth(player),
                        target.getBbWidth(),
                        target.getBbHeight());
    }

    /**
     * Applies a shared pull to two leviathans at most once per game tick. When both hold each
     * other, the partner's state is stamped too, so the partner's own tick skips the pull.
     */
    private static void tugLeviathans(ServerPlayer first, ServerPlayer second, BiteState state) {
        long tick = first.serverLevel().getGameTime();
        if (state.lastTugTick == tick) {
            return;
        }
        double distance = first.distanceTo(second);
        // The first tug records the starting distance, with a minimum of 0.5, as the rest length
        // of the tether.
        if (state.tugRestLength < 0.0) {
            state.tugRestLength = Math.max(0.5, distance);
        }
        BiteState reciprocal = STATES.get(second.getUUID());
        // In a mutual bite both sides use the shorter of their two rest lengths, so the pull is
        // the same from either end.
        if (reciprocal != null && first.getUUID().equals(reciprocal.targetId)) {
            if (reciprocal.tugRestLength >= 0.0) {
                state.tugRestLength = Math.min(state.tugRestLength, reciprocal.tugRestLength);
            }
            reciprocal.tugRestLength = state.tugRestLength;
            reciprocal.lastTugTick = tick;
        }
        state.lastTugTick = tick;
        // If the pair drifts more than 12 blocks beyond the rest length, the bite is dropped.
        if (distance > state.tugRestLength + 12.0) {
            state.clearTarget();
            return;
        }
        double firstLength = WaterLeviathanMultipartLayout.bodyLength(WaterFormLogic.isLeviathanGod(first))
                * WaterFormLogic.getLeviathanScale(first);
        double secondLength = WaterLeviathanMultipartLayout.bodyLength(WaterFormLogic.isLeviathanGod(second))
                * WaterFormLogic.getLeviathanScale(second);
        WaterLeviathanTug.Motion motion = WaterLeviathanTug.pull(
                first.position(), second.position(),
                first.getDeltaMovement(), second.getDeltaMovement(),
                firstLength, secondLength, state.tugRestLength);
        first.setDeltaMovement(motion.first());
        second.setDeltaMovement(motion.second());
        // Setting hurtMarked makes the server send the new velocity to clients, so the players'
        // own movement does not override it.
        second.hasImpulse = true;
        first.hasImpulse = true;
        second.hurtMarked = true;
        first.hurtMarked = true;
    }

    /**
     * Fires the platform attack event first, and a cancelled event means no damage. The method
     * returns whether hurt() accepted the hit.
     */
    private static boolean performInitialBite(
            ServerPlayer player,
            LivingEntity target,
            float multiplier) {
        if (!CommonHooks.onPlayerAttackTarget(player, target)) {
            return false;
        }
        // Attack damage is raised to at least 1 before scaling. For example, a value of 4 deals 4
        // to the primary and 2 to each secondary sweep target.
        float damage = (float) Math.max(1.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE)) * multiplier;
        return target.hurt(player.damageSources().playerAttack(player), damage);
    }

    private static void holdAtMouth(ServerPlayer player, LivingEntity target) {
        Vec3 look = player.getLookAngle();
        if (look.lengthSqr() < 1.0E-5) {
            return;
        }
        double offset = mouthOffset(biteWidth(player));
        Vec3 mouthCenter = player.getEyePosition().add(look.normalize().scale(offset));
        // Entity position is at the feet, so lowering the destination by half the target's height
        // puts the target's middle at the mouth.
        Vec3 destination = mouthCenter.add(0.0, -target.getBbHeight() * 0.5, 0.0);
        // Upward compensation equal to gravity, reduced to a quarter in water, is added so that a
        // carried target does not sag.
        double gravity = target.getAttributeValue(Attributes.GRAVITY)
                * (target.isInWaterOrBubble() ? 0.25 : 1.0);
        target.setDeltaMovement(carryVelocity(target.getDeltaMovement(),
                target.position(), destination, gravity));
        target.hasImpulse = true;
        target.hurtMarked = true;
        // Resetting fall distance every tick means a carried target takes no fall damage when
        // dropped.
        target.fallDistance = 0.0F;
    }

    /**
     * Takes a pull of 0.6 times the gap, capped at length 1.5, and blends it 20/80 with the
     * current velocity, capping the result again before adding gravity. For example, current=0, a
     * gap of (5,0,0) and gravity 0.08: pull 3 is capped to 1.5, the blend gives (1.2,0,0), and the
     * result is (1.2,0.08,0).
     */
    static Vec3 carryVelocity(Vec3 current, Vec3 position, Vec3 destination, double gravity) {
        Vec3 pull = destination.subtract(position).scale(0.6);
        if (pull.lengthSqr() > 2.25) {
            pull = pull.normalize().scale(1.5);
        }
        Vec3 motion = current.scale(0.20).add(pull.scale(0.80));
        if (motion.lengthSqr() > 2.25) {
            motion = motion.normalize().scale(1.5);
        }
        return motion.add(0.0, Math.max(0.0, gravity), 0.0);
    }


    /**
     * A target already held by any state can be shared only when both the new bite and every
     * existing holder are clinging.
     */
    private static boolean canShareHeldTarget(UUID targetId, boolean incomingCling) {
        for (Map.Entry<UUID, BiteState> entry : STATES.entrySet()) {
            if (targetId.equals(entry.getValue().targetId)
                    && !canShareAttachment(incomingCling, WaterLeviathanClingLogic.isClinging(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    static boolean canShareAttachment(boolean incomingCling, boolean existingCling) {
        return incomingCling && existingCling;
    }

    /**
     * Scales the current hitbox width by the ratio of body width to full form width. For example,
     * a hitbox of 2.0 with body 1.2 over form 3.0 gives 0.8.
     */
    private static double biteWidth(ServerPlayer player) {
        return player.getBbWidth()
                * WaterFormLogic.getLeviathanBodyDimensions(player).width()
                / WaterFormLogic.getLeviathanDimensions(player).width();
    }

    /**
     * With width 1.0, a 0.6×1.8 player fits (limits 1.5 and 2.6). With width 0.6 the height limit
     * is 1.56, so the same player does not fit.
     */
    static boolean targetFitsMouth(double leviathanWidth, double targetWidth, double targetHeight) {
        double safeWidth = Math.max(0.1, leviathanWidth);
        return targetWidth <= safeWidth * 1.5 && targetHeight <= safeWidth * 2.6;
    }

    static boolean shouldCling(float moisture, double width, double targetWidth, double targetHeight) {
        return !WaterLeviathanMoistureProfile.canCarry(moisture)
                || !targetFitsMouth(width, targetWidth, targetHeight);
    }

    /**
     * For example, width 1.0 puts the mouth 1.44 blocks in front of the eyes. Widths under 0.1 are
     * treated as 0.1.
     */
    static double mouthOffset(double leviathanWidth) {
        return 0.72 + Math.max(0.1, leviathanWidth) * 0.72;
    }

    /**
     * Only a press (not held last tick, held now) counts, and the count stops at
     * PLAYER_STRUGGLE_PRESSES.
     */
    static int countStrugglePress(int currentCount, boolean wasCrouching, boolean crouching) {
        return crouching && !wasCrouching ? Math.min(PLAYER_STRUGGLE_PRESSES, currentCount + 1) : currentCount;
    }

    /**
     * Clearing the target also drops the captured-player mark before the state is discarded.
     */
    public static void clear(UUID playerId) {
        if (playerId != null) {
            BiteState removed = STATES.remove(playerId);
            if (removed != null) {
                removed.clearTarget();
            }
            WaterLeviathanClingLogic.release(playerId);
        }
    }

    /**
     * Frees this player both as a biter and as a target: every state holding it is cleared, and
     * any clings hosted on it are released. ConcurrentHashMap allows these removals during
     * iteration.
     */
    public static void releaseInvolving(UUID playerId) {
        if (playerId == null) {
            return;
        }
        clear(playerId);
        for (Map.Entry<UUID, BiteState> entry : STATES.entrySet()) {
            if (playerId.equals(entry.getValue().targetId)) {
                clear(entry.getKey());
            }
        }
        WaterLeviathanClingLogic.releaseHost(playerId);
    }

    public static void clearAll() {
        STATES.values().forEach(BiteState::clearTarget);
        STATES.clear();
        WaterLeviathanClingLogic.clearAll();
    }

    /**
     * Per-biter state. attacking/updatedTick track input, attemptedThisHold and nextSearchTick
     * limit searches, and the rest describes the current hold.
     */
    static final class BiteState {
        private boolean attacking;
        /**
         * True once a search in the current press found a candidate. It blocks further searches
         * until the input is released.
         */
        private boolean attemptedThisHold;
        private UUID targetId;
        private boolean targetCrouching;
        private int struggleCount;
        /**
         * Starts at Integer.MIN_VALUE, so the first input always counts as stale and starts a
         * bite.
         */
        private int updatedTick = Integer.MIN_VALUE;
        private int nextSearchTick;
        /**
         * A negative value means no tether length has been set yet. tugLeviathans fills it in on
         * the first tug.
         */
        private double tugRestLength = -1.0;
        private long lastTugTick = Long.MIN_VALUE;
        /**
         * A weak reference, so this state does not keep a disconnected captive in memory.
         */
        private WeakReference<ServerPlayer> carriedPlayer;
        private UUID carrierId;

        private void markCarriedPlayer(ServerPlayer carrier, LivingEntity target) {
            if (!(target instanceof ServerPlayer captive) || !(target instanceof LeviathanCapturedPlayer captured)) {
                return;
            }
            // A new captive first frees the previous one and stops its elytra flight. The carrier
            // UUID is written again on every tick.
            if (carriedPlayer == null || carriedPlayer.get() != captive) {
                clearCarriedPlayer();
                carriedPlayer = new WeakReference<>(captive);
                carrierId = carrier.getUUID();
                captive.stopFallFlying();
            }
            captured.cyrivan$setLeviathanCarrier(carrierId);
        }

        private void clearCarriedPlayer() {
            ServerPlayer captive = carriedPlayer == null ? null : carriedPlayer.get();
            // The mark is cleared only if it still names this carrier, so another leviathan's
            // later claim on the same player survives.
            if (captive instanceof LeviathanCapturedPlayer captured
                    && carrierId != null && carrierId.equals(captured.cyrivan$leviathanCarrier())) {
                captured.cyrivan$setLeviathanCarrier(null);
            }
            carriedPlayer = null;
            carrierId = null;
        }

        boolean updateControl(boolean attacking, int tick) {
            // The cast to long keeps tick minus Integer.MIN_VALUE from overflowing. For example,
            // tick 100 gives 2147483748, which is above 6.
            boolean startsBite = attacking
                    && (!this.attacking || (long) tick - updatedTick > INPUT_TIMEOUT_TICKS);
            // Releasing before storing the new flag means a press after stale input starts from a
            // reset target and search state.
            if (!attacking || (long) tick - updatedTick > INPUT_TIMEOUT_TICKS) {
                releaseControl();
            }
            this.attacking = attacking;
            updatedTick = tick;
            return startsBite;
        }

        boolean shouldSearch(int tick) {
            return attacking
                    && targetId == null
                    && !attemptedThisHold
                    && tick >= nextSearchTick;
        }

        void recordSearch(int tick, boolean foundCandidate) {
            nextSearchTick = tick + TARGET_SEARCH_INTERVAL_TICKS;
            attemptedThisHold = foundCandidate;
        }

        private void releaseControl() {
            attacking = false;
            clearTarget();
            attemptedThisHold = false;
            nextSearchTick = 0;
        }

        private void beginHolding(LivingEntity target) {
            targetId = target.getUUID();
            // Records whether the captive is already sneaking at capture, so a key held down from
            // before does not count as the first struggle press.
            targetCrouching = target instanceof ServerPlayer player && player.isShiftKeyDown();
            struggleCount = 0;
        }

        private void clearTarget() {
            clearCarriedPlayer();
            targetId = null;
            targetCrouching = false;
            struggleCount = 0;
            tugRestLength = -1.0;
            lastTugTick = Long.MIN_VALUE;
        }
    }
}
