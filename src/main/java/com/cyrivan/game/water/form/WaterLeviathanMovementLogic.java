/*
 * Steers a player in leviathan form through water on the server. updateControl stores each
 * player's cleaned-up input, and tick applies that input as velocity once per game tick. When a
 * fresh rise press follows the previous one within the double-tap window, updateControl tries to
 * start a dash. A dash sets velocity at once, records a DashState and writes a cooldown tick into
 * the player's persistent data. tick then either decays the active dash or blends the current
 * velocity toward the input direction, and treats input more than six ticks old as idle. Both
 * entry points do nothing while the player is clinging.
 */
package com.cyrivan.game.water.form;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class WaterLeviathanMovementLogic {
    /**
     * Target swim speeds in blocks per tick that calculateVelocity steers toward; the god form
     * uses the larger value.
     */
    private static final double FOLLOWER_SWIM_SPEED = 0.46D;
    private static final double GOD_SWIM_SPEED = 0.58D;
    private static final double STRAFE_SCALE = 0.62D;
    private static final double VERTICAL_CONTROL_SCALE = 0.72D;
    private static final double SPRINT_SPEED_MULTIPLIER = 1.28D;
    /**
     * Dash speeds that tryStartDash applies at once; calculateDashVelocity then lets them fall to
     * 58% over the dash.
     */
    private static final double FOLLOWER_DASH_SPEED = 1.30D;
    private static final double GOD_DASH_SPEED = 1.52D;
    private static final int DASH_DURATION_TICKS = 12;
    private static final int DASH_COOLDOWN_TICKS = 50;
    private static final int DASH_DOUBLE_TAP_WINDOW_TICKS = 8;
    /**
     * Input older than this many ticks is treated as idle by tick, and a rise held across a longer
     * gap counts as a new press.
     */
    private static final int INPUT_TIMEOUT_TICKS = 6;
    /**
     * Holds the absolute game time when the next dash is allowed; a missing key reads as 0, so the
     * first dash is never blocked by it.
     */
    private static final String DASH_READY_AT_TAG = "cyrivan_leviathan_dash_ready_at";
    /**
     * Per-player state keyed by UUID; clear and clearAll empty all three maps.
     */
    private static final Map<UUID, ControlState> CONTROLS = new ConcurrentHashMap<>();
    private static final Map<UUID, DashState> DASHES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LAST_JUMP_PRESS = new ConcurrentHashMap<>();

    private WaterLeviathanMovementLogic() {
    }

    public static void updateControl(
            ServerPlayer player,
            float forward,
            float strafe,
            boolean rising,
            boolean diving,
            boolean sprinting
    ) {
        // The clinging check comes before the null check so that a clinging player's input is
        // dropped without being stored.
        if (player != null && WaterLeviathanClingLogic.isClinging(player.getUUID())) {
            return;
        }
        if (player == null || !player.isAlive() || !WaterFormLogic.isLeviathan(player)) {
            return;
        }
        ControlState previous = CONTROLS.get(player.getUUID());
        // Only the change from not rising to rising counts as a press: with a previous rise at
        // tick 100, a rise at 103 is not a press, while a rise at 107 (gap 7 > 6) is.
        boolean jumpPressed = isJumpPress(
                rising,
                previous != null && previous.rising(),
                previous == null ? Integer.MIN_VALUE : previous.updatedTick(),
                player.tickCount
        );
        // The axes are clamped before storage, but the boolean flags are stored as received.
        CONTROLS.put(player.getUUID(), new ControlState(
                sanitizeAxis(forward),
                sanitizeAxis(strafe),
                rising,
                diving,
                sprinting,
                player.tickCount
        ));
        if (jumpPressed) {
            // put returns the previous press tick, so one write both records this press and yields
            // the press to pair with; presses at ticks 100 and 106 (gap 6 ≤ 8) attempt a dash.
            Integer lastPressTick = LAST_JUMP_PRESS.put(player.getUUID(), player.tickCount);
            if (isDoubleTap(lastPressTick, player.tickCount, DASH_DOUBLE_TAP_WINDOW_TICKS)
                    && tryStartDash(player, sanitizeAxis(forward), sanitizeAxis(strafe), rising, diving)) {
                // The recorded press is removed only after a dash starts, so a third quick tap
                // cannot pair with it; after a failed attempt the press stays and can pair with
                // the next tap.
                LAST_JUMP_PRESS.remove(player.getUUID());
            }
        }
    }

    public static void tick(ServerPlayer player) {
        if (player != null && WaterLeviathanClingLogic.isClinging(player.getUUID())) {
            return;
        }
        // Outside water or out of the form, only the control input is dropped, so stale input is
        // not replayed on return.
        if (player == null || !WaterFormLogic.isLeviathan(player) || !player.isInWaterOrBubble()) {
            if (player != null) {
                CONTROLS.remove(player.getUUID());
            }
            return;
        }

        ControlState control = CONTROLS.get(player.getUUID());
        if (control == null || player.tickCount - control.updatedTick() > INPUT_TIMEOUT_TICKS) {
            control = ControlState.IDLE;
        }

        Vec3 current = player.getDeltaMovement();
        DashState dash = DASHES.get(player.getUUID());
        Vec3 steered;
        // An active dash replaces input steering entirely for that tick.
        if (dash != null && dash.remainingTicks > 0) {
            steered = calculateDashVelocity(
                    current,
                    dash.direction,
                    dash.remainingTicks,
                    WaterFormLogic.isLeviathanGod(player)
            );
            // The decrement comes after the velocity is computed, so the first dash tick uses 12
            // ticks of life and the last uses 1.
            dash.remainingTicks--;
            if (dash.remainingTicks <= 0) {
                DASHES.remove(player.getUUID());
            }
        } else {
            DASHES.remove(player.getUUID());
            steered = calculateVelocity(
                    current,
                    player.getLookAngle(),
                    player.getYRot(),
                    control.forward(),
                    control.strafe(),
                    control.rising(),
                    control.diving(),
                    control.sprinting(),
                    WaterFormLogic.isLeviathanGod(player)
            );
        }
        // calculateVelocity returns the same instance when there is no input, so an unchanged
        // velocity skips the write and the client sync.
        if (steered.equals(current)) {
            return;
        }

        player.setDeltaMovement(steered);
        // Flags the velocity change so the server sends it to the client, and resets fall
        // distance.
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0F;
    }

    /**
     * Returns true only if a dash started. The checks run in order: in water, cooldown elapsed,
     * usable direction.
     */
    private static boolean tryStartDash(ServerPlayer player, float forward, float strafe, boolean rising, boolean diving) {
        if (!player.isInWaterOrBubble()) {
            return false;
        }
        long now = player.serverLevel().getGameTime();
        if (now < player.getPersistentData().getLong(DASH_READY_AT_TAG)) {
            return false;
        }
        Vec3 direction = calculateDashDirection(player.getLookAngle(), player.getYRot(), forward, strafe, rising, diving);
        if (direction.lengthSqr() < 1.0E-5D) {
            return false;
        }
        double speed = WaterFormLogic.isLeviathanGod(player) ? GOD_DASH_SPEED : FOLLOWER_DASH_SPEED;
        // The velocity is set here at full dash speed, so the dash takes effect before the next
        // tick begins to decay it.
        DASHES.put(player.getUUID(), new DashState(direction, DASH_DURATION_TICKS));
        // The cooldown runs from the start of the dash: a dash at game time 1000 allows the next
        // dash at 1050.
        player.getPersistentData().putLong(DASH_READY_AT_TAG, now + DASH_COOLDOWN_TICKS);
        player.setDeltaMovement(direction.scale(speed));
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0F;
        player.serverLevel().sendParticles(
                ParticleTypes.BUBBLE,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.45D,
                player.getZ(),
                28,
                player.getBbWidth() * 0.45D,
                player.getBbHeight() * 0.28D,
                player.getBbWidth() * 0.45D,
                0.12D
        );
        player.serverLevel().sendParticles(
                ParticleTypes.SPLASH,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.45D,
                player.getZ(),
                16,
                player.getBbWidth() * 0.35D,
                player.getBbHeight() * 0.20D,
                player.getBbWidth() * 0.35D,
                0.18D
        );
        player.serverLevel().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.GENERIC_SPLASH,
                SoundSource.PLAYERS,
                1.45F,
                0.72F
        );
        return true;
    }

    /**
     * Counts only strictly later ticks within the window, with the window clamped to at least 1:
     * last 100, current 108 gives true; 109 and 100 give false.
     */
    static boolean isDoubleTap(Integer lastPressTick, int currentTick, int windowTicks) {
        return lastPressTick != null
                && currentTick > lastPressTick
                && currentTick - lastPressTick <= Math.max(1, windowTicks);
    }

    static boolean isJumpPress(boolean rising, boolean previouslyRising, int previousTick, int tick) {
        // The long cast keeps tick minus Integer.MIN_VALUE from overflowing when there is no
        // previous state.
        return rising && (!previouslyRising || (long) tick - previousTick > INPUT_TIMEOUT_TICKS);
    }

    /**
     * Builds a unit dash direction from look, strafe and vertical input. With no forward or strafe
     * input the dash follows the look vector, and a near-zero look falls back to level facing
     * along the yaw. Example: look (0, 0, 1) with only rising gives (0, 0.72, 1), normalized to
     * about (0, 0.58, 0.81).
     */
    static Vec3 calculateDashDirection(
            Vec3 look,
            float yawDegrees,
            float forwardInput,
            float strafeInput,
            boolean rising,
            boolean diving
    ) {
        Vec3 normalizedLook = look.lengthSqr() < 1.0E-5D
                ? Vec3.directionFromRotation(0.0F, yawDegrees)
                : look.normalize();
        float effectiveForward = Math.abs(forwardInput) < 0.05F && Math.abs(strafeInput) < 0.05F
                ? 1.0F
                : forwardInput;
        double yawRadians = Math.toRadians(yawDegrees);
        Vec3 strafe = new Vec3(-Math.cos(yawRadians), 0.0D, -Math.sin(yawRadians)).scale(strafeInput * STRAFE_SCALE);
        double verticalInput = (rising ? 1.0D : 0.0D) - (diving ? 1.0D : 0.0D);
        Vec3 desired = normalizedLook.scale(effectiveForward)
                .add(strafe)
                .add(0.0D, verticalInput * VERTICAL_CONTROL_SCALE, 0.0D);
        // If the inputs cancel to nearly nothing, the dash goes along the look.
        return desired.lengthSqr() < 1.0E-5D ? normalizedLook : desired.normalize();
    }

    /**
     * Over the dash, the target speed falls linearly from full to 58% and the blend weight falls
     * from 0.42 toward 0.24. For the god form at 6 ticks left, life is 0.5, so the target speed is
     * 1.52 × 0.79 ≈ 1.20 and the weight is 0.33.
     */
    static Vec3 calculateDashVelocity(Vec3 current, Vec3 direction, int remainingTicks, boolean godForm) {
        if (direction == null || direction.lengthSqr() < 1.0E-5D || remainingTicks <= 0) {
            return current;
        }
        double initialSpeed = godForm ? GOD_DASH_SPEED : FOLLOWER_DASH_SPEED;
        double life = Mth.clamp(remainingTicks / (double) DASH_DURATION_TICKS, 0.0D, 1.0D);
        double speed = initialSpeed * Mth.lerp(life, 0.58D, 1.0D);
        Vec3 target = direction.normalize().scale(speed);
        double response = 0.24D + (life * 0.18D);
        return new Vec3(
                Mth.lerp(response, current.x, target.x),
                Mth.lerp(response, current.y, target.y),
                Mth.lerp(response, current.z, target.z)
        );
    }

    /**
     * Variant without vertical or sprint input.
     */
    static Vec3 calculateVelocity(Vec3 current, Vec3 look, float yawDegrees, float forwardInput, float strafeInput, boolean godForm) {
        return calculateVelocity(current, look, yawDegrees, forwardInput, strafeInput, false, false, false, godForm);
    }

    static Vec3 calculateVelocity(
            Vec3 current,
            Vec3 look,
            float yawDegrees,
            float forwardInput,
            float strafeInput,
            boolean rising,
            boolean diving,
            boolean sprinting,
            boolean godForm
    ) {
        double verticalInput = (rising ? 1.0D : 0.0D) - (diving ? 1.0D : 0.0D);
        // With no input on any axis, the current velocity is returned unchanged, so momentum
        // carries on.
        if (Math.abs(forwardInput) < 0.05F && Math.abs(strafeInput) < 0.05F && Math.abs(verticalInput) < 0.05D) {
            return current;
        }

        Vec3 forward = new Vec3(look.x, look.y, look.z);
        // A near-zero look is left unscaled, so forward input then adds almost nothing.
        if (forward.lengthSqr() > 1.0E-5D) {
            forward = forward.normalize().scale(forwardInput);
        }
        double yawRadians = Math.toRadians(yawDegrees);
        Vec3 strafe = new Vec3(-Math.cos(yawRadians), 0.0D, -Math.sin(yawRadians)).scale(strafeInput * STRAFE_SCALE);
        Vec3 desired = forward.add(strafe).add(0.0D, verticalInput * VERTICAL_CONTROL_SCALE, 0.0D);
        if (desired.lengthSqr() < 1.0E-5D) {
            return current;
        }

        // The speeds stack: a follower sprinting backward targets 0.46 × 1.28 × 0.72 ≈ 0.424.
        double speed = godForm ? GOD_SWIM_SPEED : FOLLOWER_SWIM_SPEED;
        if (sprinting) {
            speed *= SPRINT_SPEED_MULTIPLIER;
        }
        if (forwardInput < -0.05F) {
            speed *= 0.72D;
        }
        desired = desired.normalize().scale(speed);

        // Each tick closes this fraction of the gap to the target, which is 0.125 for a follower
        // not sprinting, and the vertical axis uses 90% of it (0.1125), so rising and sinking
        // react a little more slowly.
        double steerResponse = godForm ? 0.145D : 0.125D;
        if (sprinting) {
            steerResponse += 0.025D;
        }
        return new Vec3(
                Mth.lerp(steerResponse, current.x, desired.x),
                Mth.lerp(steerResponse * 0.9D, current.y, desired.y),
                Mth.lerp(steerResponse, current.z, desired.z)
        );
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            CONTROLS.remove(playerId);
            DASHES.remove(playerId);
            LAST_JUMP_PRESS.remove(playerId);
        }
    }

    public static void clearAll() {
        CONTROLS.clear();
        DASHES.clear();
        LAST_JUMP_PRESS.clear();
    }

    private static float sanitizeAxis(float value) {
        // NaN or infinite axes become 0, and other values are clamped to [-1, 1].
        return Float.isFinite(value) ? Mth.clamp(value, -1.0F, 1.0F) : 0.0F;
    }

    /**
     * Mutable dash record whose remaining ticks tick counts down; the entry is removed when the
     * count reaches 0.
     */
    private static final class DashState {
        private final Vec3 direction;
        private int remainingTicks;

        private DashState(Vec3 direction, int remainingTicks) {
            this.direction = direction;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * IDLE carries Integer.MIN_VALUE as its tick and is used only as a fallback, never stored in
     * the map.
     */
    private record ControlState(float forward, float strafe, boolean rising, boolean diving, boolean sprinting, int updatedTick) {
        private static final ControlState IDLE = new ControlState(0.0F, 0.0F, false, false, false, Integer.MIN_VALUE);
    }
}
