/*
 * Runs the server-side gameplay for players aligned with the Wind god and for guardians on
 * Wind-consecrated ground. Client input (flight axes, flutter and lunge-carry holds, chicken
 * jumps) is stored in static concurrent maps and sets keyed by UUID. tickWindState reads them on
 * each player tick to drive the lunge, steering, lunge carry, flutter, holy air swim, chicken
 * riding and elytra flight velocities, and clearWindActiveState wipes them. Server-wide ticks
 * steer tracked arrows, guardian debris volleys and swirls held in further maps. Wing designs are
 * clamped, saved in CyriVanSavedData and resent to players, and carried blocks live in a
 * per-player record until they are placed or put back.
 */
package com.cyrivan.game.wind;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.water.form.WaterLeviathanBiteLogic;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodEntityPresenceIndex;
import com.cyrivan.game.world.GodTerritoryMilitaryManager;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.wind.OpenWindWingEditorPacket;
import com.cyrivan.network.wind.SaveWindWingSlotsPacket;
import com.cyrivan.network.wind.SaveWindWingTexturePacket;
import com.cyrivan.network.wind.WindCarrySyncPacket;
import com.cyrivan.network.wind.WindElytraStatePacket;
import com.cyrivan.network.wind.WindHolySwimControlPacket;
import com.cyrivan.network.wind.WindSwirlVisualPacket;
import com.cyrivan.network.wind.WindWingTextureSyncPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.entity.wind.WindCloudBlockEntity;
import com.cyrivan.world.block.entity.wind.WindGuardianDormantBlockEntity;
import com.cyrivan.world.entity.wind.WindGuardianEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.windcharge.WindCharge;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * Contains the gameplay logic specific to the WIND god: lunge, holy swim, elytra
 * flight, block carry, guided arrows, chicken mount, wing designs and the
 * consecrated Wind guardians.
 */
public final class GodWindLogic {
    /**
     * Item tags in the cyrivan namespace. A stack in any of them counts as loose guardian debris,
     * and windDebrisWeight picks its weight from the tag: heavy is checked before light, and
     * anything else is medium.
     */
    private static final TagKey<Item> WIND_GUARDIAN_LIGHT_DEBRIS = itemTag("wind_guardian_light_debris");
    private static final TagKey<Item> WIND_GUARDIAN_MEDIUM_DEBRIS = itemTag("wind_guardian_medium_debris");
    private static final TagKey<Item> WIND_GUARDIAN_HEAVY_DEBRIS = itemTag("wind_guardian_heavy_debris");
    // Clamp ranges for the wing transform values (normal and flight poses).
    private static final float WIND_WING_OFFSET_RANGE = 1.25F;
    /**
     * Used for every rotation, yaw and bend field, in degrees, so each of them ends up in [-90,
     * 90]. Offsets use the 1.25 range above instead.
     */
    private static final float WIND_WING_ANGLE_RANGE = 90.0F;
    /**
     * shouldDislodgeCarriedWindBlock compares with >=, so a 4.0 hit drops the carried block while
     * a 3.9 hit leaves it carried.
     */
    private static final float WIND_CARRY_DAMAGE_DISLODGE_THRESHOLD = 4.0F;
    /**
     * Only followers pay this per accepted wingbeat. Gods beat for free, because
     * tickWindElytraFlight checks the GOD role before calling consumeFaith.
     */
    private static final int WIND_ELYTRA_WINGBEAT_FAITH_COST = 1;
    /**
     * Minimum gap between accepted wingbeats. tickWindElytraFlight removes the request flag
     * whether or not the beat is accepted, so a press inside the cooldown is dropped, not queued.
     */
    private static final int WIND_ELYTRA_WINGBEAT_COOLDOWN_TICKS = 7;
    /**
     * A coasting follower regains faith only when at least this many ticks have passed since their
     * last wingbeat.
     */
    private static final int WIND_ELYTRA_FAITH_REGEN_DELAY_TICKS = 30;
    /**
     * Regeneration is checked only on ticks where tickCount is a multiple of this, so a follower
     * gains at most one faith per 20 ticks.
     */
    private static final int WIND_ELYTRA_FAITH_REGEN_INTERVAL_TICKS = 20;
    /**
     * Holy air swim speed cap is (0.62 + strength * 0.28) * flightPower, clamped to [0.62, 1.35].
     * The vertical cap is 0.62 of that and the acceleration is 0.075 * sqrt(flightPower).
     */
    private static final double WIND_FAIRY_FLIGHT_MIN_SPEED = 0.62d;
    private static final double WIND_FAIRY_FLIGHT_SPEED_SCALE = 0.28d;
    private static final double WIND_FAIRY_FLIGHT_MAX_SPEED = 1.35d;
    private static final double WIND_FAIRY_FLIGHT_VERTICAL_RATIO = 0.62d;
    private static final double WIND_FAIRY_FLIGHT_BASE_ACCELERATION = 0.075d;
    /**
     * Lunge speed is (1.05 + strength * 0.26) times the role, dominance and energy multipliers,
     * clamped between 1.05 * energy and 1.40. For example, strength 0.55 for a god without
     * dominance gives (1.05 + 0.143) * 1.12, about 1.336.
     */
    private static final double WIND_LUNGE_MIN_SPEED = 1.05d;
    private static final double WIND_LUNGE_SPEED_SCALE = 0.26d;
    private static final double WIND_LUNGE_MAX_SPEED = 1.40d;
    /**
     * Launch angle is 52 + look.y * 24 degrees, clamped to [40, 75]. Looking straight up (y = 1)
     * gives 76, which clamps to 75. Looking straight down gives 28, which becomes 40. A level look
     * gives 52.
     */
    private static final double WIND_LUNGE_BASE_ANGLE_DEGREES = 52.0d;
    private static final double WIND_LUNGE_PITCH_ANGLE_INFLUENCE = 24.0d;
    private static final double WIND_LUNGE_MIN_ANGLE_DEGREES = 40.0d;
    private static final double WIND_LUNGE_MAX_ANGLE_DEGREES = 75.0d;
    /**
     * Steering limit passed to WindLungeMovementLogic.steer, stored as radians.
     */
    private static final double WIND_LUNGE_STEERING_RADIANS = Math.toRadians(18.0d);
    /**
     * Upper bound on ticks the held lunge carry may run in one lunge. It is counted in
     * WIND_LUNGE_CARRY_USED_TICKS, which each new lunge resets to 0.
     */
    private static final int WIND_LUNGE_CARRY_MAX_TICKS = 30;
    /**
     * Players who have spent their one air lunge. add() returning false stops a second lunge. The
     * entry is removed only on landing, entering water, climbing or a full clear.
     */
    private static final java.util.Set<java.util.UUID> USED_WIND_DOUBLE_JUMPS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Players whose lunge velocity is in force. Removing an entry through endWindLunge also turns
     * friction back on.
     */
    private static final java.util.Set<java.util.UUID> ACTIVE_WIND_LUNGES = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Players holding the lunge carry. setWindDoubleJumpSlowFallHeld adds them only while a lunge
     * is active and airborne.
     */
    private static final java.util.Set<java.util.UUID> ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Player tick of the last held flutter packet. The client refreshes a held flutter every few
     * ticks, so a hold not refreshed within WIND_FLUTTER_HOLD_GRACE_TICKS has lapsed.
     */
    private static final java.util.Map<java.util.UUID, Integer> WIND_FOLLOWER_FLUTTER_HELD = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * With a hold stamped at tick 100, the flutter still applies at tick 110 and lapses at tick
     * 111.
     */
    private static final int WIND_FLUTTER_HOLD_GRACE_TICKS = 10;
    /** A fluttering follower sinks no faster than this many blocks per tick. */
    private static final double WIND_FLUTTER_MAX_FALL_SPEED = 0.08d;
    /**
     * Carry ticks used in the current lunge, compared against WIND_LUNGE_CARRY_MAX_TICKS.
     */
    private static final java.util.Map<java.util.UUID, Integer> WIND_LUNGE_CARRY_USED_TICKS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Horizontal speed at launch. It is passed to the carry step, and it raises the steering speed
     * cap to max(0.85, speed * 1.15).
     */
    private static final java.util.Map<java.util.UUID, Double> WIND_LUNGE_LAUNCH_HORIZONTAL_SPEED = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Membership means the player is in holy air swim and has gravity switched off.
     * forceEndWindHolySwim turns gravity back on when it removes the entry.
     */
    private static final java.util.Set<java.util.UUID> ACTIVE_WIND_HOLY_SWIMMERS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Last sanitized flight input per player, stamped with the player's tickCount. Readers treat
     * an entry more than 5 ticks old as no input.
     */
    private static final java.util.Map<java.util.UUID, WindFlightControlState> WIND_FLIGHT_INPUTS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * This set and the next two detect edges. add() returning true marks a fresh press, and the
     * entry is removed once the button is released.
     */
    private static final java.util.Set<java.util.UUID> WIND_HOLY_SWIM_CROUCH_HELD = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<java.util.UUID> WIND_ELYTRA_STAND_COMBO_HELD = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<java.util.UUID> WIND_ELYTRA_JUMP_HELD = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Set by a fresh jump press while gliding and consumed by tickWindElytraFlight on its next
     * run.
     */
    private static final java.util.Set<java.util.UUID> WIND_ELYTRA_WINGBEAT_REQUESTED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Stall state last seen. tickWindElytraFlight compares it with the new result to send an
     * update as soon as the stall state changes.
     */
    private static final java.util.Set<java.util.UUID> WIND_ELYTRA_STALLED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Pressure fed back into WindElytraFlightLogic on the next tick, starting at 0.0 for a new
     * flight.
     */
    private static final java.util.Map<java.util.UUID, Double> WIND_ELYTRA_PRESSURE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Tick of the last accepted wingbeat, used for both the cooldown and the regeneration delay.
     */
    private static final java.util.Map<java.util.UUID, Integer> WIND_ELYTRA_LAST_WINGBEAT_TICK = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Snapshot of the chest stack and its damage from the previous tick, used to undo durability
     * loss while a Wind player glides.
     */
    private static final java.util.Map<java.util.UUID, WindElytraDurabilityState> WIND_ELYTRA_DURABILITY = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Tick of the last fresh crouch press, read for the double-tap that ends holy swim.
     */
    private static final java.util.Map<java.util.UUID, Integer> WIND_HOLY_SWIM_LAST_CROUCH_TAP = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last tick of the mount grace window, which is the mount tick plus 12.
     */
    private static final java.util.Map<java.util.UUID, Integer> WIND_CHICKEN_MOUNT_GRACE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Tick of the last held chicken-jump packet. A hold counts as live for 5 ticks after it.
     */
    private static final java.util.Map<java.util.UUID, Integer> WIND_CHICKEN_JUMP_HELD = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by arrow UUID. An arrow is tracked only while a target was found when it was fired.
     */
    private static final java.util.Map<java.util.UUID, WindGuidedArrow> ACTIVE_WIND_ARROWS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by carrier UUID, so each player carries at most one block.
     */
    private static final java.util.Map<java.util.UUID, WindCarriedBlock> ACTIVE_WIND_CARRIED_BLOCKS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by the debris item entity's UUID. Each entry is removed when its item lands, hits,
     * expires or loses its guardian, target or node.
     */
    private static final java.util.Map<java.util.UUID, WindGuardianJunk> ACTIVE_WIND_GUARDIAN_JUNK = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by the captured target's UUID, so a target is held by at most one swirl.
     * beginWindJunkSwirl refuses new swirls once 64 are active.
     */
    private static final java.util.Map<java.util.UUID, WindJunkSwirl> ACTIVE_WIND_JUNK_SWIRLS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * forward and strafe are already clamped to [-1, 1]. updatedTick is the player's tickCount
     * when the packet arrived.
     */
    private record WindFlightControlState(float forward, float strafe, boolean crouching, boolean jumping, int updatedTick) {
    }

    /**
     * protectWindElytraDurability compares stack by reference, so equipping a different stack
     * object resets the snapshot.
     */
    private record WindElytraDurabilityState(ItemStack stack, int damage) {
    }

    /**
     * targetEntityId is null when a block was aimed at. targetPos is then the fixed aim point, and
     * it is also the fallback once a target entity dies. untilTick is a server tick.
     */
    private record WindGuidedArrow(ResourceKey<Level> dimension, java.util.UUID arrowId, java.util.UUID targetEntityId, Vec3 targetPos, int untilTick) {
    }

    /**
     * Tracks one debris item from its orbit around the guardian to its impact. Every field but
     * launched is fixed when the volley starts.
     */
    private static final class WindGuardianJunk {
        private final ResourceKey<Level> dimension;
        private final java.util.UUID itemId;
        private final java.util.UUID guardianId;
        private final java.util.UUID targetId;
        private final java.util.UUID nodeId;
        private final WindDebrisWeight weight;
        private final double phase;
        private final int launchTick;
        private final int untilTick;
        /**
         * False while the item orbits. Set to true on the tick the launch velocity is applied, so
         * the launch happens only once.
         */
        private boolean launched;

        private WindGuardianJunk(
                ResourceKey<Level> dimension,
                java.util.UUID itemId,
                java.util.UUID guardianId,
                java.util.UUID targetId,
                java.util.UUID nodeId,
                WindDebrisWeight weight,
                double phase,
                int launchTick,
                int untilTick
        ) {
            this.dimension = dimension;
            this.itemId = itemId;
            this.guardianId = guardianId;
            this.targetId = targetId;
            this.nodeId = nodeId;
            this.weight = weight;
            this.phase = phase;
            this.launchTick = launchTick;
            this.untilTick = untilTick;
        }
    }

    /**
     * Per-weight launch speed, hit damage, horizontal knockback and aim spread. Heavier debris is
     * slower, hits harder and strays less. The ordinal also sets the orbit radius, 0.75 + ordinal
     * * 0.14 (LIGHT 0.75, MEDIUM 0.89, HEAVY 1.03), so the constant order matters.
     */
    private enum WindDebrisWeight {
        LIGHT(1.22d, 0.65f, 0.14d, 0.075d),
        MEDIUM(1.02d, 1.0f, 0.24d, 0.045d),
        HEAVY(0.82d, 1.8f, 0.42d, 0.025d);

        private final double speed;
        private final float damage;
        private final double knockback;
        private final double inaccuracy;

        WindDebrisWeight(double speed, float damage, double knockback, double inaccuracy) {
            this.speed = speed;
            this.damage = damage;
            this.knockback = knockback;
            this.inaccuracy = inaccuracy;
        }
    }

    /**
     * casterId is null for guardian swirls. duration is the full length, used to turn the
     * remaining ticks into progress. escape counts the captive's shift presses.
     */
    private record WindJunkSwirl(ServerLevel level, java.util.UUID targetId, java.util.UUID casterId, int untilTick, int duration, double phase, WindSwirlPolicy escape) {
    }

    /**
     * originDimension and originPos record where the block was lifted, for restoring it. state is
     * what gets placed. blockEntityTag is null when there is nothing to restore. tintColor stays
     * -1 unless a tinted wind cloud replaced a waterlogged block.
     */
    private record WindCarriedBlock(
            ResourceKey<Level> originDimension,
            BlockPos originPos,
            BlockState state,
            CompoundTag blockEntityTag,
            int tintColor
    ) {
    }

    /**
     * Static holder. Every method and every piece of state is static.
     */
    private GodWindLogic() {
    }

    /**
     * Builds a tag key for items in the cyrivan namespace.
     */
    private static TagKey<Item> itemTag(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cyrivan", path));
    }

    // Clears the hidden Slow Falling self-effect.
    public static void applyWindPassive(ServerPlayer player) {
        // Runs for Wind players; the 1200 is passed straight to GodSharedLogic.
        GodSharedLogic.removeHiddenSelfEffect(player, MobEffects.SLOW_FALLING, 1200);
    }

    // Wind strength scales from the tuned minimum to the tuned maximum with altitude.
    public static double getWindStrength(ServerPlayer player) {
        // At half the build height, progress is 0.5 and the result lies midway between the tuned
        // minimum and maximum.
        double progress = getWindAltitudeProgress(player);
        return GodTuning.windStrengthMin()
                + (GodTuning.windStrengthMax() - GodTuning.windStrengthMin()) * progress;
    }

    public static double getWindFlightStrength(ServerPlayer player) {
        // Floors the strength at 0.55, so flight and lunge still get that much even at the bottom
        // of the world where windStrengthMin applies.
        return Math.max(0.55d, getWindStrength(player));
    }

    // Stores the client's flight input and handles the elytra stand combo, wingbeat requests
    // and the crouch double-tap that ends holy swim.
    public static void updateWindHolySwimControl(ServerPlayer player, WindHolySwimControlPacket packet) {
        // While a leviathan bite carries the player, the packet is dropped whole and the
        // previously stored input stays.
        if (WaterLeviathanBiteLogic.isCarried(player)) {
            return;
        }
        java.util.UUID playerId = player.getUUID();
        // Non-finite axes become 0 through sanitizeMovementAxis. The stamp lets readers ignore
        // input older than 5 ticks.
        WIND_FLIGHT_INPUTS.put(playerId, new WindFlightControlState(
                sanitizeMovementAxis(packet.forward()),
                sanitizeMovementAxis(packet.strafe()),
                packet.crouching(),
                packet.jumping(),
                player.tickCount
        ));
        // Crouch and jump together stop elytra flight only on the first tick of the combo. Holding
        // it does nothing more until one key is released.
        boolean standCombo = packet.crouching() && packet.jumping();
        if (standCombo) {
            if (WIND_ELYTRA_STAND_COMBO_HELD.add(playerId) && player.isFallFlying()) {
                player.stopFallFlying();
            }
        } else {
            WIND_ELYTRA_STAND_COMBO_HELD.remove(playerId);
        }
        // A fresh jump press without crouch, made while gliding, queues a wingbeat. The elytra
        // launch in tryWindFollowerDoubleJump pre-marks jump as held, so the press that opened the
        // wings does not also beat them.
        if (packet.jumping() && !packet.crouching()) {
            if (WIND_ELYTRA_JUMP_HELD.add(playerId) && player.isFallFlying()) {
                WIND_ELYTRA_WINGBEAT_REQUESTED.add(playerId);
            }
        } else {
            WIND_ELYTRA_JUMP_HELD.remove(playerId);
        }
        // A second fresh crouch press within 12 ticks of the last one ends holy swim with a drop.
        // For example, presses at ticks 100 and 110 give 10 <= 12. The default of
        // Integer.MIN_VALUE / 4 keeps the subtraction from overflowing and makes the first tap
        // never count.
        if (packet.crouching()) {
            if (WIND_HOLY_SWIM_CROUCH_HELD.add(playerId)) {
                int lastTap = WIND_HOLY_SWIM_LAST_CROUCH_TAP.getOrDefault(playerId, Integer.MIN_VALUE / 4);
                if (ACTIVE_WIND_HOLY_SWIMMERS.contains(playerId) && player.tickCount - lastTap <= 12) {
                    forceEndWindHolySwim(player, true);
                }
                WIND_HOLY_SWIM_LAST_CROUCH_TAP.put(playerId, player.tickCount);
            }
        } else {
            WIND_HOLY_SWIM_CROUCH_HELD.remove(playerId);
        }
    }

    /**
     * NaN or infinite input becomes 0. Anything else is clamped, so 3.5 becomes 1.0.
     */
    private static float sanitizeMovementAxis(float value) {
        return Float.isFinite(value) ? Mth.clamp(value, -1.0f, 1.0f) : 0.0f;
    }

    // Wind follower mobility is a cheap movement option with faith cost, not a replacement for resource progression.
    // Wind follower double-jump launch with low faith causes a weaker lunge (exhausted), not a ban on using it.
    public static void tryWindFollowerDoubleJump(ServerPlayer player) {
        // The air action runs only while the player is alive, airborne, not riding, not in
        // creative flight and not carried by a leviathan.
        if (!player.isAlive()
                || player.onGround()
                || player.isPassenger()
                || player.getAbilities().flying
                || WaterLeviathanBiteLogic.isCarried(player)) {
            return;
        }

        // Reads the alignment once. Every branch below requires the Wind god.
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.WIND) {
            return;
        }

        // With a usable elytra while not gliding, the jump opens the wings. The same call then
        // goes on to the lunge below, so it also spends the air lunge. tickWindState ends the
        // lunge state while the player is fall flying.
        boolean elytraLaunch = !player.isFallFlying() && hasUsableWindElytra(player);
        if (elytraLaunch) {
            WIND_ELYTRA_JUMP_HELD.add(player.getUUID());
            player.startFallFlying();
        }

        // Over allied Wind-consecrated ground, a jump without an elytra launch starts holy air
        // swim instead, and leaves the air lunge unspent.
        if (!elytraLaunch && isWindConsecratedAirSwimEligible(player, alignment)) {
            beginWindHolySwim(player);
            return;
        }

        // Only one lunge per airtime. The set is cleared on the ground, in water and on
        // climbables.
        if (!USED_WIND_DOUBLE_JUMPS.add(player.getUUID())) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        double energyMultiplier = 1.0d;
        // Followers pay min(cost, faith). With a cost of 3 and 1 faith they pay 1 and lunge at the
        // tuned exhausted power. With 0 faith nothing is consumed and the lunge is still
        // exhausted. Gods never pay.
        if (alignment.role() == DivineRole.FOLLOWER) {
            int cost = Math.min(GodTuning.windLungeFaithCost(), data.getFaith(player.getUUID()));
            if (cost > 0 && data.consumeFaith(player.getUUID(), cost)) {
                GodPlayerStateLogic.syncHud(player, data);
            }
            if (cost < GodTuning.windLungeFaithCost()) {
                energyMultiplier = GodTuning.windLungeExhaustedPower();
            }
        }

        // The strength is floored at 0.55 and feeds the speed formula below.
        double windStrength = getWindFlightStrength(player);
        Vec3 look = player.getLookAngle();
        // facing is the yaw-only horizontal direction (pitch 0), while look keeps the pitch.
        Vec3 facing = Vec3.directionFromRotation(0.0f, player.getYRot());
        double launchAngle = Mth.clamp(WIND_LUNGE_BASE_ANGLE_DEGREES + look.y * WIND_LUNGE_PITCH_ANGLE_INFLUENCE,
                WIND_LUNGE_MIN_ANGLE_DEGREES, WIND_LUNGE_MAX_ANGLE_DEGREES);
        // Gods lunge 12% faster, and Wind being the dominant faith adds 25%.
        double roleMultiplier = alignment.role() == DivineRole.GOD ? 1.12d : 1.0d;
        double dominanceMultiplier = GodChurchLogic.isDominantFaith(player.serverLevel(), GodType.WIND)
                ? 1.25d
                : 1.0d;
        // The lower bound is scaled by energy, so an exhausted lunge can fall below 1.05, while
        // the upper bound stays 1.40. For example, strength 1.0 for a dominant follower gives
        // (1.05 + 0.26) * 1.25 = 1.6375, which clamps to 1.40.
        double lungeSpeed = Mth.clamp((WIND_LUNGE_MIN_SPEED + windStrength * WIND_LUNGE_SPEED_SCALE)
                        * roleMultiplier
                        * dominanceMultiplier
                        * energyMultiplier,
                WIND_LUNGE_MIN_SPEED * energyMultiplier, WIND_LUNGE_MAX_SPEED);
        Vec3 lungeVelocity = WindLungeMovementLogic.launch(look, facing, launchAngle, lungeSpeed);
        // Lunge state is registered before the velocity is applied. The carry counter restarts at
        // 0 and the launch horizontal speed is kept for carry and steering.
        ACTIVE_WIND_LUNGES.add(player.getUUID());
        WIND_LUNGE_CARRY_USED_TICKS.put(player.getUUID(), 0);
        WIND_LUNGE_LAUNCH_HORIZONTAL_SPEED.put(player.getUUID(), lungeVelocity.horizontalDistance());
        // Friction is discarded so the launch keeps its momentum until endWindLunge turns it back
        // on. hurtMarked makes the server send the new velocity to the client.
        player.setDiscardFriction(true);
        player.setDeltaMovement(lungeVelocity);
        player.hasImpulse = true;
        player.hurtMarked = true;
        // Clearing fallDistance means falls measured before the lunge deal no damage on landing.
        player.fallDistance = 0.0f;
        if (player.level() instanceof ServerLevel level) {
            // The cloud burst sits 0.45 blocks behind the travel direction, at 45% of the player's
            // height.
            Vec3 burst = player.position().subtract(lungeVelocity.normalize().scale(0.45d)).add(0.0d, player.getBbHeight() * 0.45d, 0.0d);
            GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, burst.x, burst.y, burst.z, 7, 0.16d, 0.12d, 0.16d, 0.025d);
            level.playSound(null, player.blockPosition(), SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.85f, 0.92f + level.random.nextFloat() * 0.16f);
        }
    }

    // While the awakened Wind god rides a chicken, jump makes the chicken hop instead of
    // launching a player lunge; the held state is read by tickWindChickenMount.
    public static void updateWindChickenJump(ServerPlayer player, boolean held) {
        // Only alive players are handled. A null or dead player leaves the stored jump state
        // untouched.
        if (player == null || !player.isAlive()) {
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        // The chicken jump belongs to the Wind god riding a chicken. Anyone else has their held
        // state cleared.
        if (alignment == null || alignment.godType() != GodType.WIND || alignment.role() != DivineRole.GOD || !(player.getVehicle() instanceof Chicken chicken)) {
            WIND_CHICKEN_JUMP_HELD.remove(player.getUUID());
            return;
        }
        if (!held) {
            WIND_CHICKEN_JUMP_HELD.remove(player.getUUID());
            return;
        }
        // Stamps the hold for tickWindChickenMount, which treats it as live for 5 ticks. The hop
        // itself happens only on the ground, setting vertical speed to max(0.52, y + 0.52).
        WIND_CHICKEN_JUMP_HELD.put(player.getUUID(), player.tickCount);
        if (chicken.onGround()) {
            Vec3 current = chicken.getDeltaMovement();
            chicken.setDeltaMovement(current.x, Math.max(0.52d, current.y + 0.52d), current.z);
            chicken.hasImpulse = true;
            chicken.hurtMarked = true;
            chicken.fallDistance = 0.0f;
            if (player.level() instanceof ServerLevel level) {
                level.playSound(null, chicken.blockPosition(), SoundEvents.CHICKEN_HURT, SoundSource.PLAYERS, 0.5f, 1.35f);
                GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, chicken.getX(), chicken.getY() + 0.2d, chicken.getZ(), 4, 0.12d, 0.04d, 0.12d, 0.0d);
            }
        }
    }

    // The lunge carry hold is only accepted while the follower double-jump lunge is
    // active and airborne; tickWindDoubleJumpSlowFall applies it.
    public static void setWindDoubleJumpSlowFallHeld(ServerPlayer player, boolean held) {
        // Dead or null players are ignored. The checks below clear the hold whenever it may not
        // apply.
        if (player == null || !player.isAlive()) {
            return;
        }
        if (WaterLeviathanBiteLogic.isCarried(player)) {
            ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(player.getUUID());
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.WIND) {
            ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(player.getUUID());
            return;
        }
        // The hold is accepted only during an active, airborne lunge that is not gliding, flying,
        // swimming or climbing. Otherwise it is cleared, so a stale hold cannot carry over to a
        // later lunge.
        if (!USED_WIND_DOUBLE_JUMPS.contains(player.getUUID())
                || !ACTIVE_WIND_LUNGES.contains(player.getUUID())
                || player.onGround()
                || player.isPassenger()
                || player.getAbilities().flying
                || player.isFallFlying()
                || player.isInWaterOrBubble()
                || player.onClimbable()) {
            ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(player.getUUID());
            return;
        }
        if (held) {
            ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.add(player.getUUID());
        } else {
            ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(player.getUUID());
        }
    }

    // Wind followers have no wings; holding jump in the air makes them flutter instead, so their
    // fall slows to a gentle sink. Gods, and anyone not of Wind, are never accepted.
    public static void setWindFollowerFlutterHeld(ServerPlayer player, boolean held) {
        // Null or dead players are ignored without touching stored state.
        if (player == null || !player.isAlive()) {
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        // Releasing, or not being a Wind follower, drops the hold at once. Gods and other gods'
        // followers are never stored.
        if (!held || alignment == null || alignment.godType() != GodType.WIND || alignment.role() != DivineRole.FOLLOWER) {
            WIND_FOLLOWER_FLUTTER_HELD.remove(player.getUUID());
            return;
        }
        // Stamps the hold with the player's tick. The client refreshes it, and
        // tickWindFollowerFlutter drops it once it is older than the grace period.
        WIND_FOLLOWER_FLUTTER_HELD.put(player.getUUID(), player.tickCount);
    }

    /**
     * Runs on each player tick from tickWindState, turning a live flutter hold into a capped fall
     * speed.
     */
    private static void tickWindFollowerFlutter(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        java.util.UUID playerId = player.getUUID();
        Integer heldAt = WIND_FOLLOWER_FLUTTER_HELD.get(playerId);
        if (heldAt == null) {
            return;
        }
        // A stamp greater than the current tickCount counts as lapsed too. The hold also ends on
        // landing, riding, flying, gliding, in water or on a climbable.
        if (alignment == null
                || alignment.godType() != GodType.WIND
                || alignment.role() != DivineRole.FOLLOWER
                || player.tickCount < heldAt
                || player.tickCount - heldAt > WIND_FLUTTER_HOLD_GRACE_TICKS
                || player.onGround()
                || player.isPassenger()
                || player.getAbilities().flying
                || player.isFallFlying()
                || player.isInWaterOrBubble()
                || player.onClimbable()) {
            WIND_FOLLOWER_FLUTTER_HELD.remove(playerId);
            return;
        }
        // Only a fall faster than 0.08 is clamped. A velocity of -0.5 becomes -0.08, while rising
        // or slower movement is left alone.
        Vec3 velocity = player.getDeltaMovement();
        if (velocity.y < -WIND_FLUTTER_MAX_FALL_SPEED) {
            player.setDeltaMovement(velocity.x, -WIND_FLUTTER_MAX_FALL_SPEED, velocity.z);
            player.hurtMarked = true;
        }
        // Reset on every fluttering tick, so the fall so far never turns into fall damage.
        player.fallDistance = 0.0f;
    }

    // Ticks the Wind movement state: lunge and holy swim cleanup, chicken mount grace,
    // lunge steering and carry, elytra durability and elytra flight.
    public static void tickWindState(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        java.util.UUID playerId = player.getUUID();
        // A leviathan carry cancels every Wind movement state. Durability protection still runs so
        // its snapshot follows the gliding state.
        if (WaterLeviathanBiteLogic.isCarried(player)) {
            endWindLunge(player);
            forceEndWindHolySwim(player, false);
            WIND_FLIGHT_INPUTS.remove(playerId);
            clearWindElytraState(playerId);
            protectWindElytraDurability(player, alignment);
            return;
        }

        // Losing Wind alignment ends holy swim. The lunge and other state are handled by the
        // checks below.
        if (alignment == null || alignment.godType() != GodType.WIND) {
            forceEndWindHolySwim(player, false);
        }

        // Creative flight cancels the lunge, the lunge carry and holy swim.
        if (player.getAbilities().flying) {
            endWindLunge(player);
            forceEndWindHolySwim(player, false);
            ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(playerId);
            GodSharedLogic.removeHiddenSelfEffect(player, MobEffects.SLOW_FALLING, 300);
        }
        // Touching ground, water or a climbable makes the air lunge available again and ends any
        // lunge and swim.
        if (player.onGround() || player.isInWaterOrBubble() || player.onClimbable()) {
            USED_WIND_DOUBLE_JUMPS.remove(playerId);
            endWindLunge(player);
            ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(playerId);
            forceEndWindHolySwim(player, false);
        }
        // The lunge also ends on death, a wall hit, mounting, creative flight, gliding or starting
        // holy swim.
        if (ACTIVE_WIND_LUNGES.contains(playerId)
                && (!player.isAlive()
                || player.horizontalCollision
                || player.isPassenger()
                || player.getAbilities().flying
                || player.isFallFlying()
                || ACTIVE_WIND_HOLY_SWIMMERS.contains(playerId))) {
            endWindLunge(player);
        }
        // Clears the grace once its last tick has passed or the player is off the chicken.
        Integer chickenMountGraceUntil = WIND_CHICKEN_MOUNT_GRACE.get(playerId);
        if (chickenMountGraceUntil != null) {
            if (player.tickCount <= chickenMountGraceUntil) {
                // Keep sneak released while the mount grace window lasts.
                if (player.getVehicle() instanceof Chicken && player.isShiftKeyDown()) {
                    player.setShiftKeyDown(false);
                }
            }
            if (player.tickCount > chickenMountGraceUntil || !(player.getVehicle() instanceof Chicken)) {
                WIND_CHICKEN_MOUNT_GRACE.remove(playerId);
            }
        }

        // Order matters. The chicken is driven first, and holy swim sets or clears gravity.
        // Gravity is then restored for Wind players outside swim. Steering runs before the lunge
        // carry, so the carry sees the steered velocity. Elytra flight runs last and sets its own
        // velocity.
        tickWindChickenMount(player, alignment);
        tickWindConsecratedAirSwim(player, alignment);
        // Any Wind player left without gravity while not swimming or creative flying gets gravity
        // back.
        if (alignment != null && alignment.godType() == GodType.WIND
                && !ACTIVE_WIND_HOLY_SWIMMERS.contains(playerId)
                && !player.getAbilities().flying
                && player.isNoGravity()) {
            player.setNoGravity(false);
        }
        tickWindLungeSteering(player, alignment);
        tickWindDoubleJumpSlowFall(player, alignment);
        tickWindFollowerFlutter(player, alignment);
        protectWindElytraDurability(player, alignment);
        tickWindElytraFlight(player, alignment);
    }

    // Clears all Wind state held for the player.
    public static void clearWindActiveState(ServerPlayer player) {
        // Also sends a 0 remaining time for every swirl the player owns, so nearby clients stop
        // drawing it.
        java.util.UUID playerId = player.getUUID();
        // Removes swirls in which the player is either the captive (the key) or the caster.
        ACTIVE_WIND_JUNK_SWIRLS.entrySet().removeIf(entry -> {
            boolean owned = playerId.equals(entry.getKey()) || playerId.equals(entry.getValue().casterId());
            if (owned) {
                syncWindSwirlVisual(entry.getValue().level(), entry.getKey(), 0);
            }
            return owned;
        });
        // The client is told the elytra state is off only if pressure or a stall was being
        // tracked.
        if (WIND_ELYTRA_PRESSURE.containsKey(playerId) || WIND_ELYTRA_STALLED.contains(playerId)) {
            CyriVanNetwork.sendToPlayer(player, new WindElytraStatePacket(false, 0.0f, false));
        }
        USED_WIND_DOUBLE_JUMPS.remove(playerId);
        endWindLunge(player);
        // Friction is restored unconditionally as well, since endWindLunge restores it only when a
        // lunge was active.
        player.setDiscardFriction(false);
        ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(playerId);
        WIND_FOLLOWER_FLUTTER_HELD.remove(playerId);
        forceEndWindHolySwim(player, false);
        WIND_FLIGHT_INPUTS.remove(playerId);
        WIND_HOLY_SWIM_CROUCH_HELD.remove(playerId);
        WIND_ELYTRA_STAND_COMBO_HELD.remove(playerId);
        WIND_ELYTRA_DURABILITY.remove(playerId);
        clearWindElytraState(playerId);
        WIND_HOLY_SWIM_LAST_CROUCH_TAP.remove(playerId);
        WIND_CHICKEN_MOUNT_GRACE.remove(playerId);
        WIND_CHICKEN_JUMP_HELD.remove(playerId);
        // Puts any carried block back into the world at its origin or near the player. With no
        // free spot it stays carried.
        clearCarriedWindBlock(player, true);
    }

    // On trigger/use actions, resends the player's own carried block state.
    public static void handleSpecialInteraction(ServerPlayer player, String actionId) {
        if (player == null || actionId == null) {
            return;
        }
        // Only the trigger and use actions resend, and only to the player themselves. With nothing
        // carried they send an empty block id and tint -1.
        if ("trigger".equals(actionId) || "use".equals(actionId)) {
            WindCarriedBlock carriedBlock = ACTIVE_WIND_CARRIED_BLOCKS.get(player.getUUID());
            ResourceLocation blockId = carriedBlock == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(carriedBlock.state().getBlock());
            CyriVanNetwork.sendToPlayer(player, new WindCarrySyncPacket(
                    player.getUUID(),
                    carriedBlock != null,
                    blockId == null ? "" : blockId.toString(),
                    carriedBlock == null ? -1 : carriedBlock.tintColor()
            ));
        }
    }

    public static boolean hasCarriedWindBlock(ServerPlayer player) {
        return player != null && ACTIVE_WIND_CARRIED_BLOCKS.containsKey(player.getUUID());
    }

    /**
     * clearCarriedWindBlock puts the block back at its origin or a nearby free spot. The sound and
     * particles play even when no spot was free and the block stays carried.
     */
    public static void dislodgeCarriedWindBlock(ServerPlayer player) {
        if (player == null || !hasCarriedWindBlock(player)) {
            return;
        }
        clearCarriedWindBlock(player, true);
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.blockPosition(), SoundEvents.BREEZE_IDLE_AIR, SoundSource.PLAYERS, 0.7f, 0.8f);
            GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, player.getX(), player.getY() + 0.8d, player.getZ(), 10, 0.28d, 0.32d, 0.28d, 0.01d);
        }
    }

    /**
     * Needs an actual carried block and damage of at least the 4.0 threshold.
     */
    public static boolean shouldDislodgeCarriedWindBlock(ServerPlayer player, float damageAmount) {
        return player != null && hasCarriedWindBlock(player) && damageAmount >= WIND_CARRY_DAMAGE_DISLODGE_THRESHOLD;
    }

    /**
     * Forces the mount. On success the grace window runs through tick + 12 and sneak is released.
     */
    public static boolean tryStartWindChickenRide(ServerPlayer player, Chicken chicken) {
        if (!player.startRiding(chicken, true)) {
            return false;
        }
        // Give the vanilla rider/server dismount path a short, deterministic window
        // to settle before normal Shift/dismount handling resumes.
        WIND_CHICKEN_MOUNT_GRACE.put(player.getUUID(), player.tickCount + 12);
        player.setShiftKeyDown(false);
        return true;
    }

    /**
     * Blocks dismount only for the Wind god within the grace window. Mounted at tick 200, dismount
     * is blocked through tick 212 and allowed from 213.
     */
    public static boolean shouldBlockWindChickenDismount(ServerPlayer player) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        Integer graceUntil = WIND_CHICKEN_MOUNT_GRACE.get(player.getUUID());
        return alignment != null
                && alignment.godType() == GodType.WIND
                && alignment.role() == DivineRole.GOD
                && graceUntil != null
                && player.tickCount <= graceUntil;
    }

    /**
     * Refuses if a block is already carried. It then raycasts 12 blocks, checks the block can be
     * carried and that the player may break it, records it and tells nearby clients.
     */
    private static void tryPickupWindBlock(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || hasCarriedWindBlock(player)) {
            return;
        }
        BlockHitResult hit = raycastFromPlayer(player);
        if (hit.getType() != HitResult.Type.BLOCK) {
            showWindCarryMessage(player, "cyrivan.wind_carry.no_block");
            return;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!canCarryWindBlock(level, pos, state) || !mayWindLiftBlock(player, level, pos, state)) {
            showWindCarryMessage(player, "cyrivan.wind_carry.cannot_pickup");
            return;
        }

        // The block entity tag is captured before WindBlockTransfer.pickup changes the world, so
        // its contents are still present.
        CompoundTag blockEntityTag = captureBlockEntityTag(level, pos);
        BlockState carriedState = state;
        int tintColor = -1;
        // Where water is present, a wind cloud block tinted with the biome water colour is carried
        // instead, and the block entity tag is dropped.
        boolean waterLogged = level.getFluidState(pos).is(FluidTags.WATER);
        if (waterLogged) {
            carriedState = GodBlocks.WIND_CLOUD.get().defaultBlockState();
            // OR-ing in 0xFF000000 sets the top byte of the colour, so the tint is fully opaque.
            tintColor = level.getBiome(pos).value().getWaterColor() | 0xFF000000;
            blockEntityTag = null;
        }
        // A null pickup means nothing was lifted, and the player carries nothing.
        WindBlockTransfer.Pickup pickup = WindBlockTransfer.pickup(level, pos, state);
        if (pickup == null) {
            showWindCarryMessage(player, "cyrivan.wind_carry.cannot_pickup");
            return;
        }
        // Outside water, the state returned by pickup is carried, not the state read before
        // pickup.
        if (!waterLogged) carriedState = pickup.state();
        // pos.immutable() stores a position that later changes to a mutable BlockPos cannot alter.
        WindCarriedBlock carriedBlock = new WindCarriedBlock(level.dimension(), pos.immutable(), carriedState, blockEntityTag, tintColor);
        ACTIVE_WIND_CARRIED_BLOCKS.put(player.getUUID(), carriedBlock);
        syncCarriedWindBlock(player, carriedBlock);
        level.playSound(null, pos, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.55f, 1.2f);
        GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, pos.getX() + 0.5d, pos.getY() + 0.5d, pos.getZ() + 0.5d, 8, 0.22d, 0.22d, 0.22d, 0.01d);
    }

    private static void tryPlaceCarriedWindBlock(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        WindCarriedBlock carriedBlock = ACTIVE_WIND_CARRIED_BLOCKS.get(player.getUUID());
        if (carriedBlock == null) {
            return;
        }
        // Placement uses the aimed spot, and the carried state must be able to survive there.
        BlockPos placePos = findWindCarryPlacementPos(player);
        if (placePos == null || !canPlaceCarriedWindBlock(level, placePos, carriedBlock.state())) {
            showWindCarryMessage(player, "cyrivan.wind_carry.no_space");
            return;
        }

        // If setBlock fails, the block stays carried and the player is told there is no space.
        if (!level.setBlock(placePos, carriedBlock.state(), Block.UPDATE_ALL)) {
            showWindCarryMessage(player, "cyrivan.wind_carry.no_space");
            return;
        }

        // The block entity is restored only after the block exists, then the carried entry is
        // removed and nearby clients are told.
        restoreBlockEntity(level, placePos, carriedBlock);
        ACTIVE_WIND_CARRIED_BLOCKS.remove(player.getUUID());
        syncCarriedWindBlock(player, null);
        // The placement sound comes from the carried state's own sound type.
        SoundEvent placeSound = carriedBlock.state().getSoundType().getPlaceSound();
        level.playSound(null, placePos, placeSound, SoundSource.BLOCKS, 0.9f, 1.0f);
        GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, placePos.getX() + 0.5d, placePos.getY() + 0.65d, placePos.getZ() + 0.5d, 6, 0.18d, 0.18d, 0.18d, 0.0d);
    }

    /**
     * The carried entry is always removed and viewers are told it is gone. With restoreToWorld the
     * block is then put back, first at its origin.
     */
    private static void clearCarriedWindBlock(ServerPlayer player, boolean restoreToWorld) {
        if (player == null) {
            return;
        }
        WindCarriedBlock carriedBlock = ACTIVE_WIND_CARRIED_BLOCKS.remove(player.getUUID());
        syncCarriedWindBlock(player, null);
        if (carriedBlock == null || !restoreToWorld) {
            return;
        }
        // The origin may be in another dimension. If that level cannot be found, the fallback
        // spots around the player are tried.
        ServerLevel originalLevel = player.serverLevel().getServer().getLevel(carriedBlock.originDimension());
        if (originalLevel != null && canPlaceCarriedWindBlock(originalLevel, carriedBlock.originPos(), carriedBlock.state())) {
            originalLevel.setBlock(carriedBlock.originPos(), carriedBlock.state(), Block.UPDATE_ALL);
            restoreBlockEntity(originalLevel, carriedBlock.originPos(), carriedBlock);
            return;
        }

        // If the original space is no longer valid, try a few spots around the player.
        List<BlockPos> fallbackPositions = List.of(
                player.blockPosition().above(),
                player.blockPosition(),
                player.blockPosition().above(2),
                player.blockPosition().relative(net.minecraft.core.Direction.NORTH),
                player.blockPosition().relative(net.minecraft.core.Direction.SOUTH),
                player.blockPosition().relative(net.minecraft.core.Direction.EAST),
                player.blockPosition().relative(net.minecraft.core.Direction.WEST)
        );
        // Spots are tried in list order and the first placeable one wins.
        for (BlockPos fallbackPos : fallbackPositions) {
            if (!canPlaceCarriedWindBlock(player.serverLevel(), fallbackPos, carriedBlock.state())) {
                continue;
            }
            player.serverLevel().setBlock(fallbackPos, carriedBlock.state(), Block.UPDATE_ALL);
            restoreBlockEntity(player.serverLevel(), fallbackPos, carriedBlock);
            return;
        }
        // With no free spot the block stays carried, so it and its saved contents are kept.
        ACTIVE_WIND_CARRIED_BLOCKS.put(player.getUUID(), carriedBlock);
        syncCarriedWindBlock(player, carriedBlock);
    }

    // Wind lock-on arrows are steered on the server toward the target aimed at when fired.
    public static void trackWindArrow(ServerLevel level, ServerPlayer player, AbstractArrow arrow) {
        // createWindGuidedArrow returns null when nothing is aimed at, and the arrow then flies
        // unguided.
        WindGuidedArrow guidedArrow = createWindGuidedArrow(level, player, arrow);
        if (guidedArrow != null) {
            ACTIVE_WIND_ARROWS.put(arrow.getUUID(), guidedArrow);
        }
    }

    /**
     * Runs once per server tick over a snapshot of the tracked arrows, removing entries as they
     * finish.
     */
    public static void tickWindGuidedArrows(MinecraftServer server) {
        int currentTick = server.getTickCount();
        for (Map.Entry<UUID, WindGuidedArrow> entry : new ArrayList<>(ACTIVE_WIND_ARROWS.entrySet())) {
            WindGuidedArrow guidedArrow = entry.getValue();
            // Guidance ends at untilTick.
            if (guidedArrow == null || guidedArrow.untilTick() <= currentTick) {
                ACTIVE_WIND_ARROWS.remove(entry.getKey());
                continue;
            }

            ServerLevel level = server.getLevel(guidedArrow.dimension());
            if (level == null) {
                ACTIVE_WIND_ARROWS.remove(entry.getKey());
                continue;
            }

            // The arrow must still exist, be alive and not be resting on the ground.
            Entity rawArrow = level.getEntity(guidedArrow.arrowId());
            if (!(rawArrow instanceof AbstractArrow arrow) || !arrow.isAlive() || arrow.onGround()) {
                ACTIVE_WIND_ARROWS.remove(entry.getKey());
                continue;
            }

            // A living target is followed at 45% of its height. If it has died, the stored aim
            // point is used.
            Vec3 targetPos = guidedArrow.targetPos();
            if (guidedArrow.targetEntityId() != null) {
                Entity target = level.getEntity(guidedArrow.targetEntityId());
                if (target != null && target.isAlive()) {
                    targetPos = target.position().add(0.0d, target.getBbHeight() * 0.45d, 0.0d);
                }
            }

            Vec3 delta = targetPos.subtract(arrow.position());
            // Within 0.5 blocks (0.25 squared) guidance stops, so the arrow does not circle the
            // target.
            if (delta.lengthSqr() < 0.25d) {
                // Let impact handlers finish the job instead of endlessly chasing.
                ACTIVE_WIND_ARROWS.remove(entry.getKey());
                continue;
            }

            // The new velocity is v * (1 - s) + d * s, where d points at the target with speed
            // max(minSpeed, |v|). For example, s = 0.2, v = (1, 0, 0) and d = (0, 0, 1) give (0.8,
            // 0, 0.2).
            Vec3 currentVelocity = arrow.getDeltaMovement();
            double speed = Math.max(GodTuning.windArrowGuidanceMinSpeed(), currentVelocity.length());
            Vec3 desiredVelocity = delta.normalize().scale(speed);
            Vec3 adjustedVelocity = currentVelocity
                    .scale(1.0d - GodTuning.windArrowGuidanceStrength())
                    .add(desiredVelocity.scale(GodTuning.windArrowGuidanceStrength()));
            arrow.setDeltaMovement(adjustedVelocity);
            arrow.hurtMarked = true;
        }
    }

    /**
     * Removes the player's arrows, along with null entries and entries whose level is gone.
     * Entries whose arrow is not found in its level stay.
     */
    public static void clearTrackedWindArrowsForPlayer(ServerPlayer player) {
        ACTIVE_WIND_ARROWS.entrySet().removeIf(entry -> {
            WindGuidedArrow guidedArrow = entry.getValue();
            if (guidedArrow == null) {
                return true;
            }
            ServerLevel level = player.serverLevel().getServer().getLevel(guidedArrow.dimension());
            if (level == null) {
                return true;
            }
            Entity entity = level.getEntity(guidedArrow.arrowId());
            if (entity instanceof AbstractArrow arrow) {
                Entity arrowOwner = arrow.getOwner();
                if (arrowOwner instanceof ServerPlayer owner && player.getUUID().equals(owner.getUUID())) {
                    return true;
                }
            }
            return false;
        });
    }

    // Re-seats the awakened Wind god on their chicken at the rider's position.
    public static void refreshWindChickenMount(ServerPlayer player) {
        // Only the Wind god on a chicken is re-seated.
        if (!(player.getVehicle() instanceof Chicken chicken)) {
            return;
        }

        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.WIND || alignment.role() != DivineRole.GOD) {
            return;
        }

        // The chicken is moved to the rider, then the rider dismounts and remounts with force so
        // the seat position is set again.
        chicken.teleportTo(player.getX(), player.getY(), player.getZ());
        chicken.hasImpulse = true;
        chicken.hurtMarked = true;
        player.stopRiding();
        player.startRiding(chicken, true);
    }

    // Sends the carrier's block state to players in the same level within 96 blocks.
    private static void syncCarriedWindBlock(ServerPlayer player, WindCarriedBlock carriedBlock) {
        // The packet carries an empty id and tint -1 when nothing is carried.
        ResourceLocation blockId = carriedBlock == null ? null : BuiltInRegistries.BLOCK.getKey(carriedBlock.state().getBlock());
        WindCarrySyncPacket packet = new WindCarrySyncPacket(
                player.getUUID(),
                carriedBlock != null,
                blockId == null ? "" : blockId.toString(),
                carriedBlock == null ? -1 : carriedBlock.tintColor()
        );
        // The carrier is one of the level's players, at distance 0, so they receive their own
        // state too.
        for (ServerPlayer viewer : player.serverLevel().players()) {
            // Only viewers in the same level and within 96 blocks (distance squared 9216) are
            // told.
            if (viewer.level() != player.level() || viewer.distanceToSqr(player) > 96.0d * 96.0d) {
                continue;
            }
            CyriVanNetwork.sendToPlayer(viewer, packet);
        }
    }

    /**
     * Sends the viewer every carrier currently in range, for a viewer whose view has just changed.
     */
    public static void syncCarriedWindBlocksForViewer(ServerPlayer viewer) {
        if (viewer == null) {
            return;
        }
        for (Map.Entry<UUID, WindCarriedBlock> entry : ACTIVE_WIND_CARRIED_BLOCKS.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // The carrier is looked up by UUID in the viewer's level, so carriers in other levels
            // are not found.
            Entity entity = viewer.serverLevel().getEntity(entry.getKey());
            if (entity instanceof ServerPlayer carrier
                    && carrier.level() == viewer.level()
                    && !(viewer.distanceToSqr(carrier) > 96.0d * 96.0d)) {
                ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(entry.getValue().state().getBlock());
                CyriVanNetwork.sendToPlayer(viewer, new WindCarrySyncPacket(
                        carrier.getUUID(),
                        true,
                        blockId == null ? "" : blockId.toString(),
                        entry.getValue().tintColor()
                ));
            }
        }
    }

    /**
     * Wind-aligned players only. Pixel arrays are forced to fixed sizes, each transform is clamped
     * (non-finite values become 0, flap speed falls back to 1.0), and then the wings of all
     * players are resent.
     */
    public static void saveWindWingTexture(ServerPlayer player, int[] pixels, int[] particlePixels, float centerOffset, float rotationDegrees, float verticalOffset, float depthOffset, float yawOffsetDegrees, float bendDegrees, float flightCenterOffset, float flightRotationDegrees, float flightVerticalOffset, float flightDepthOffset, float flightYawOffsetDegrees, float flightBendDegrees, float flapSpeed, boolean visible, List<SaveWindWingTexturePacket.SlotEntry> slots) {
        if (player == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.WIND) {
            return;
        }
        // The wing texture becomes 256 entries and the particle texture 64 entries, padded with
        // zeros or truncated.
        int[] sanitized = sanitizeWindWingPixels(pixels);
        int[] sanitizedParticlePixels = sanitizeWindWingParticlePixels(particlePixels);
        data.setWindWingTexture(
                player.getUUID(),
                sanitized,
                sanitizedParticlePixels,
                clampFinite(centerOffset, -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(rotationDegrees, -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(verticalOffset, -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(depthOffset, -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(yawOffsetDegrees, -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(bendDegrees, -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(flightCenterOffset, -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(flightRotationDegrees, -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(flightVerticalOffset, -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(flightDepthOffset, -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(flightYawOffsetDegrees, -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(flightBendDegrees, -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(flapSpeed, 0.1f, 3.0f, 1.0f),
                visible
        );
        // The preset slots are saved with the design, always three of them.
        data.setWindWingPresetSlots(player.getUUID(), sanitizeWindWingPresetSlots(slots));
        syncWindWingTexturesForAll(player.serverLevel().getServer());
    }

    /**
     * Saved values are clamped again as they are read. When no particle pixel has a nonzero top
     * byte, the particle texture is a downsample of the wing.
     */
    public static OpenWindWingEditorPacket createOpenWindWingEditorPacket(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        OpenWindWingEditorPacket.ActiveDesign activeDesign = new OpenWindWingEditorPacket.ActiveDesign(
                sanitizeWindWingPixels(data.getWindWingTexture(player.getUUID())),
                sanitizeWindWingParticlePixels(defaultWindWingParticlePixels(data, player.getUUID())),
                clampFinite(data.getWindWingCenterOffset(player.getUUID()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(data.getWindWingRotationDegrees(player.getUUID()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(data.getWindWingVerticalOffset(player.getUUID()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(data.getWindWingDepthOffset(player.getUUID()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(data.getWindWingYawOffset(player.getUUID()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(data.getWindWingBendDegrees(player.getUUID()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(data.getWindWingFlightCenterOffset(player.getUUID()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(data.getWindWingFlightRotationDegrees(player.getUUID()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(data.getWindWingFlightVerticalOffset(player.getUUID()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(data.getWindWingFlightDepthOffset(player.getUUID()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                clampFinite(data.getWindWingFlightYawOffset(player.getUUID()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(data.getWindWingFlightBendDegrees(player.getUUID()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                clampFinite(data.getWindWingFlapSpeed(player.getUUID()), 0.1f, 3.0f, 1.0f),
                data.isWindWingVisible(player.getUUID())
        );
        // One entry per stored preset, clamped to the same ranges as the active design.
        List<OpenWindWingEditorPacket.SlotEntry> slots = new ArrayList<>();
        for (CyriVanSavedData.WindWingPreset preset : data.getWindWingPresetSlots(player.getUUID())) {
            slots.add(new OpenWindWingEditorPacket.SlotEntry(
                    sanitizeWindWingPixels(preset.pixels()),
                    Mth.clamp(preset.centerOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE),
                    Mth.clamp(preset.rotationDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE),
                    Mth.clamp(preset.verticalOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE),
                    Mth.clamp(preset.depthOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE),
                    Mth.clamp(preset.yawOffsetDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE),
                    Mth.clamp(preset.bendDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE),
                    Mth.clamp(preset.flightCenterOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE),
                    Mth.clamp(preset.flightRotationDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE),
                    Mth.clamp(preset.flightVerticalOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE),
                    Mth.clamp(preset.flightDepthOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE),
                    Mth.clamp(preset.flightYawOffsetDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE),
                    Mth.clamp(preset.flightBendDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE),
                    Mth.clamp(preset.flapSpeed(), 0.1f, 3.0f)
            ));
        }
        return new OpenWindWingEditorPacket(activeDesign, slots);
    }

    /**
     * Saves only the presets and resends nothing to other players.
     */
    public static void saveWindWingSlots(ServerPlayer player, List<SaveWindWingSlotsPacket.SlotEntry> slots) {
        if (player == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.WIND) {
            return;
        }
        data.setWindWingPresetSlots(player.getUUID(), sanitizeWindWingPresetSlotsFromSavedSlots(slots));
    }

    public static void syncWindWingTexturesForViewer(ServerPlayer viewer) {
        if (viewer == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(viewer.serverLevel());
        List<WindWingTextureSyncPacket.Entry> entries = new ArrayList<>();
        // Only wings of players in the viewer's level are sent.
        for (Map.Entry<UUID, int[]> entry : data.windWingTexturesView().entrySet()) {
            if (viewer.serverLevel().getPlayerByUUID(entry.getKey()) == null) {
                continue;
            }
            // Each entry also says whether the Wind biological feature is active for its owner.
            entries.add(new WindWingTextureSyncPacket.Entry(
                    entry.getKey(),
                    sanitizeWindWingPixels(entry.getValue()),
                    sanitizeWindWingParticlePixels(defaultWindWingParticlePixels(data, entry.getKey())),
                    clampFinite(data.getWindWingCenterOffset(entry.getKey()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(data.getWindWingRotationDegrees(entry.getKey()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(data.getWindWingVerticalOffset(entry.getKey()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(data.getWindWingDepthOffset(entry.getKey()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(data.getWindWingYawOffset(entry.getKey()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(data.getWindWingBendDegrees(entry.getKey()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(data.getWindWingFlightCenterOffset(entry.getKey()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(data.getWindWingFlightRotationDegrees(entry.getKey()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(data.getWindWingFlightVerticalOffset(entry.getKey()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(data.getWindWingFlightDepthOffset(entry.getKey()), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(data.getWindWingFlightYawOffset(entry.getKey()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(data.getWindWingFlightBendDegrees(entry.getKey()), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(data.getWindWingFlapSpeed(entry.getKey()), 0.1f, 3.0f, 1.0f),
                    data.isWindWingVisible(entry.getKey()),
                    GodSharedLogic.isBiologicalFeatureActive(data, entry.getKey(), GodType.WIND)
            ));
        }
        CyriVanNetwork.sendToPlayer(viewer, new WindWingTextureSyncPacket(entries));
    }

    /**
     * Each online player gets a packet built for their own level.
     */
    public static void syncWindWingTexturesForAll(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncWindWingTexturesForViewer(player);
        }
    }

    /**
     * Always returns a new 256-entry array. Short input is padded with zeros, long input is cut
     * off and null gives all zeros.
     */
    private static int[] sanitizeWindWingPixels(int[] pixels) {
        int max = 16 * 16;
        int[] sanitized = new int[max];
        if (pixels == null) {
            return sanitized;
        }
        int length = Math.min(max, pixels.length);
        System.arraycopy(pixels, 0, sanitized, 0, length);
        return sanitized;
    }

    /**
     * Same rule as the wing texture, with 64 entries.
     */
    private static int[] sanitizeWindWingParticlePixels(int[] pixels) {
        int max = 8 * 8;
        int[] sanitized = new int[max];
        if (pixels == null) {
            return sanitized;
        }
        int length = Math.min(max, pixels.length);
        System.arraycopy(pixels, 0, sanitized, 0, length);
        return sanitized;
    }

    /**
     * Uses the saved particle texture when any pixel has a nonzero top byte. Otherwise it samples
     * every second wing pixel into an 8x8 grid. Particle (3, 5) reads wing (6, 10), index 6 + 10 *
     * 16 = 166.
     */
    private static int[] defaultWindWingParticlePixels(CyriVanSavedData data, UUID playerId) {
        int[] particlePixels = sanitizeWindWingParticlePixels(data.getWindWingParticleTexture(playerId));
        boolean empty = true;
        for (int pixel : particlePixels) {
            if ((pixel >>> 24) != 0) {
                empty = false;
                break;
            }
        }
        if (!empty) {
            return particlePixels;
        }

        int[] wingPixels = sanitizeWindWingPixels(data.getWindWingTexture(playerId));
        int particleSize = 8;
        int wingSize = 16;
        int[] downsampled = new int[particleSize * particleSize];
        for (int y = 0; y < particleSize; y++) {
            for (int x = 0; x < particleSize; x++) {
                int sampleX = Math.min(wingSize - 1, x * wingSize / particleSize);
                int sampleY = Math.min(wingSize - 1, y * wingSize / particleSize);
                downsampled[x + y * particleSize] = wingPixels[sampleX + sampleY * wingSize];
            }
        }
        return downsampled;
    }

    /**
     * True only when the wings are set visible and at least one pixel has a nonzero top byte.
     */
    private static boolean hasVisibleWindWings(CyriVanSavedData data, UUID playerId) {
        if (!data.isWindWingVisible(playerId)) {
            return false;
        }
        int[] pixels = data.getWindWingTexture(playerId);
        for (int pixel : pixels) {
            if ((pixel >>> 24) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns three presets. Missing or null slots become a blank preset with an empty
     * pixel array and flap speed 1.0, and slots past the third are ignored.
     */
    private static CyriVanSavedData.WindWingPreset[] sanitizeWindWingPresetSlots(List<SaveWindWingTexturePacket.SlotEntry> slots) {
        CyriVanSavedData.WindWingPreset[] presets = new CyriVanSavedData.WindWingPreset[3];
        for (int i = 0; i < presets.length; i++) {
            SaveWindWingTexturePacket.SlotEntry slot = slots != null && i < slots.size() ? slots.get(i) : null;
            presets[i] = slot == null
                    ? new CyriVanSavedData.WindWingPreset(new int[0], 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f)
                    : new CyriVanSavedData.WindWingPreset(sanitizeWindWingPixels(slot.pixels()),
                    clampFinite(slot.centerOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.rotationDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.verticalOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.depthOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.yawOffsetDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.bendDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.flightCenterOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.flightRotationDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.flightVerticalOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.flightDepthOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.flightYawOffsetDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.flightBendDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.flapSpeed(), 0.1f, 3.0f, 1.0f));
        }
        return presets;
    }

    /**
     * Same three-slot rule for the slots-only packet.
     */
    private static CyriVanSavedData.WindWingPreset[] sanitizeWindWingPresetSlotsFromSavedSlots(List<SaveWindWingSlotsPacket.SlotEntry> slots) {
        CyriVanSavedData.WindWingPreset[] presets = new CyriVanSavedData.WindWingPreset[3];
        for (int i = 0; i < presets.length; i++) {
            SaveWindWingSlotsPacket.SlotEntry slot = slots != null && i < slots.size() ? slots.get(i) : null;
            presets[i] = slot == null
                    ? new CyriVanSavedData.WindWingPreset(new int[0], 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f)
                    : new CyriVanSavedData.WindWingPreset(sanitizeWindWingPixels(slot.pixels()),
                    clampFinite(slot.centerOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.rotationDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.verticalOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.depthOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.yawOffsetDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.bendDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.flightCenterOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.flightRotationDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.flightVerticalOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.flightDepthOffset(), -WIND_WING_OFFSET_RANGE, WIND_WING_OFFSET_RANGE, 0.0f),
                    clampFinite(slot.flightYawOffsetDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.flightBendDegrees(), -WIND_WING_ANGLE_RANGE, WIND_WING_ANGLE_RANGE, 0.0f),
                    clampFinite(slot.flapSpeed(), 0.1f, 3.0f, 1.0f));
        }
        return presets;
    }

    /**
     * Non-finite values return the fallback, anything else is clamped. clampFinite(5.0, 0.1, 3.0,
     * 1.0) gives 3.0, and NaN gives 1.0.
     */
    static float clampFinite(float value, float minimum, float maximum, float fallback) {
        if (!Float.isFinite(value)) {
            return fallback;
        }
        return Mth.clamp(value, minimum, maximum);
    }

    /**
     * Tells every player in the given dimension that this player carries nothing, for that
     * dimension's view.
     */
    public static void clearCarriedWindBlocksForDimensionView(ServerPlayer player, ResourceKey<Level> dimension) {
        if (player == null || dimension == null) {
            return;
        }
        ServerLevel oldLevel = player.serverLevel().getServer().getLevel(dimension);
        if (oldLevel == null) {
            return;
        }
        WindCarrySyncPacket packet = new WindCarrySyncPacket(player.getUUID(), false, "", -1);
        for (ServerPlayer viewer : oldLevel.players()) {
            CyriVanNetwork.sendToPlayer(viewer, packet);
        }
    }

    /**
     * Air and positions outside the world cannot be carried.
     */
    private static boolean canCarryWindBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || !level.isInWorldBounds(pos)) {
            return false;
        }
        // The only fluid allowed at the position is water, so lava and other fluids block the
        // lift.
        if (!level.getFluidState(pos).isEmpty() && !level.getFluidState(pos).is(FluidTags.WATER)) {
            return false;
        }
        // Blocks with negative destroy speed are refused, as are blocks the harvest policy
        // rejects, moving pistons and the three portal blocks.
        return !(state.getDestroySpeed(level, pos) < 0.0f && !state.isAir())
                && WindCarryHarvestPolicy.canHarvest(state)
                && !state.is(Blocks.MOVING_PISTON)
                && !state.is(Blocks.END_PORTAL)
                && !state.is(Blocks.END_GATEWAY)
                && !state.is(Blocks.NETHER_PORTAL);
    }

    /**
     * The player must be allowed to interact at the spot, and a NeoForge block-break event is
     * fired. A cancelled event refuses the lift.
     */
    private static boolean mayWindLiftBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.mayInteract(player, pos)) {
            return false;
        }
        return !CommonHooks.fireBlockBreak(level, player.gameMode.getGameModeForPlayer(), player, pos, state).isCanceled();
    }

    /**
     * The spot must be in bounds and replaceable, and the carried state must be able to survive
     * there.
     */
    private static boolean canPlaceCarriedWindBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.isInWorldBounds(pos)) {
            return false;
        }
        BlockState existing = level.getBlockState(pos);
        return existing.canBeReplaced() && state.canSurvive(level, pos);
    }

    private static void showWindCarryMessage(ServerPlayer player, String messageKey) {
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(messageKey));
    }

    /**
     * saveWithFullMetadata keeps the block entity's id and position, so loadStatic can rebuild it
     * later.
     */
    private static CompoundTag captureBlockEntityTag(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
    }

    /**
     * Wind clouds only get their tint back. Other blocks rebuild their block entity from the
     * stored tag.
     */
    private static void restoreBlockEntity(ServerLevel level, BlockPos pos, WindCarriedBlock carriedBlock) {
        if (carriedBlock.state().is(GodBlocks.WIND_CLOUD.get())) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof WindCloudBlockEntity cloudBlockEntity) {
                cloudBlockEntity.setTintColor(carriedBlock.tintColor());
            }
            return;
        }
        if (carriedBlock.blockEntityTag() == null) {
            return;
        }
        // Works on a copy with the coordinates rewritten, so the stored tag is unchanged and the
        // entity loads at the new position.
        CompoundTag blockEntityTag = carriedBlock.blockEntityTag().copy();
        blockEntityTag.putInt("x", pos.getX());
        blockEntityTag.putInt("y", pos.getY());
        blockEntityTag.putInt("z", pos.getZ());
        BlockEntity restored = BlockEntity.loadStatic(pos, carriedBlock.state(), blockEntityTag, level.registryAccess());
        if (restored != null) {
            level.setBlockEntity(restored);
            restored.setChanged();
        }
    }

    /**
     * Casts 12 blocks from the eyes against outline shapes. Fluids of any kind also stop the ray.
     */
    private static BlockHitResult raycastFromPlayer(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(12.0d));
        return player.level().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
    }

    // Uses the aimed block if it can be replaced, otherwise the block against the hit face;
    // with no block hit, a spot four blocks ahead of the eyes.
    private static BlockPos findWindCarryPlacementPos(ServerPlayer player) {
        BlockHitResult hit = raycastFromPlayer(player);
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos hitPos = hit.getBlockPos();
            // A replaceable aimed block is used directly. Otherwise the neighbour on the hit face
            // is used.
            if (player.level().getBlockState(hitPos).canBeReplaced()) {
                return hitPos;
            }
            return hitPos.relative(hit.getDirection());
        }
        // With no block hit, the spot is the block containing the point 4 blocks ahead of the
        // eyes.
        Vec3 place = player.getEyePosition().add(player.getLookAngle().scale(4.0d));
        return BlockPos.containing(place);
    }

    /**
     * Creative and spectator players are skipped. Clearing mayfly also clears flying, and
     * onUpdateAbilities sends the change to the client.
     */
    public static void clearLegacyWindGodMayfly(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        // Removes mayfly left on a survival Wind god.
        if (alignment == null || alignment.godType() != GodType.WIND || alignment.role() != DivineRole.GOD) {
            return;
        }
        if (player.isCreative() || player.isSpectator() || !player.getAbilities().mayfly) {
            return;
        }
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
    }

    /**
     * Returns 1 on success and 0 otherwise. During a leviathan carry only wind_jump and wind_dash
     * are refused, and unknown ids return 0.
     */
    public static int activateWindAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, String abilityId) {
        if (WaterLeviathanBiteLogic.isCarried(player) && (abilityId.equals("wind_jump") || abilityId.equals("wind_dash"))) {
            return 0;
        }
        return switch (abilityId) {
            case "wind_blast" -> activateWindBlast(player, alignment);
            case "wind_jump" -> activateWindJump(player, alignment);
            case "wind_dash" -> activateWindDash(player, alignment);
            case "wind_carry" -> activateWindCarry(player, alignment);
            case "wind_swirl" -> activateWindSwirl(player);
            case "forge_wind_essence" -> activateForgeWindEssence(player, alignment);
            default -> 0;
        };
    }

    /**
     * Looks up to 12 blocks for a valid target not already swirled, then starts a 100-tick swirl
     * owned by the caster.
     */
    private static int activateWindSwirl(ServerPlayer player) {
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(player, 12.0d,
                living -> canSwirlTarget(player, living) && !ACTIVE_WIND_JUNK_SWIRLS.containsKey(living.getUUID()));
        if (target == null) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wind_swirl.no_target"));
            return 0;
        }
        if (!beginWindJunkSwirl(player.serverLevel(), target, 100, player.getUUID())) return 0;
        return 1;
    }

    /**
     * Excludes the caster, the dead, other levels, invulnerable or riding targets, allies,
     * anything the player cannot attack or cannot see, and tamed pets or horses.
     */
    private static boolean canSwirlTarget(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.isAlive() || target.level() != player.level()
                || target.isInvulnerable() || target.isPassenger()
                || player.isAlliedTo(target) || !player.canAttack(target)
                || !player.hasLineOfSight(target)) return false;
        if (target instanceof net.minecraft.world.entity.TamableAnimal pet && pet.isTame()) return false;
        if (target instanceof net.minecraft.world.entity.animal.horse.AbstractHorse horse && horse.isTamed()) return false;
        if (target instanceof Player other) {
            // Players must not be creative or spectator, PvP must allow the hit, and they must not
            // be aligned to the Wind god.
            return !other.isCreative()
                    && !other.isSpectator()
                    && player.canHarmPlayer(other)
                    && CyriVanSavedData.get(player.serverLevel()).getGod(other.getUUID()).orElse(null) != GodType.WIND;
        }
        return true;
    }

    /**
     * Acts as a toggle. With a block carried it tries to place it and reports 1 only if the block
     * is gone. Otherwise both hands must be empty to pick one up.
     */
    private static int activateWindCarry(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.WIND) {
            return 0;
        }
        if (hasCarriedWindBlock(player)) {
            tryPlaceCarriedWindBlock(player);
            return hasCarriedWindBlock(player) ? 0 : 1;
        }
        if (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            tryPickupWindBlock(player);
            return hasCarriedWindBlock(player) ? 1 : 0;
        }
        showWindCarryMessage(player, "cyrivan.wind_carry.empty_hands");
        return 0;
    }

    /**
     * Needs a non-empty chest item that reports it can elytra-fly for this player.
     */
    private static boolean hasUsableWindElytra(ServerPlayer player) {
        ItemStack chestStack = player.getItemBySlot(EquipmentSlot.CHEST);
        return !chestStack.isEmpty() && chestStack.canElytraFly(player);
    }

    /**
     * While a Wind player glides, damage added since last tick to the same stack object is undone.
     * A snapshot of 10 with the stack now at 11 sets it back to 10. Other states drop the
     * snapshot.
     */
    private static void protectWindElytraDurability(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        java.util.UUID playerId = player.getUUID();
        ItemStack chestStack = player.getItemBySlot(EquipmentSlot.CHEST);
        if (alignment == null
                || alignment.godType() != GodType.WIND
                || !player.isFallFlying()
                || chestStack.isEmpty()
                || !chestStack.isDamageableItem()) {
            WIND_ELYTRA_DURABILITY.remove(playerId);
            return;
        }

        WindElytraDurabilityState previous = WIND_ELYTRA_DURABILITY.get(playerId);
        if (previous != null && previous.stack() == chestStack && chestStack.getDamageValue() > previous.damage()) {
            chestStack.setDamageValue(previous.damage());
            player.getInventory().setChanged();
        }
        WIND_ELYTRA_DURABILITY.put(playerId, new WindElytraDurabilityState(chestStack, chestStack.getDamageValue()));
    }

    /**
     * Scans down from just under the feet for up to 3 blocks and returns true when a collision top
     * lies within 3 blocks of the feet.
     */
    private static boolean isWithinWindSlowFallGroundRange(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }

        AABB box = player.getBoundingBox();
        double feetY = box.minY;
        // The floor of feetY - 3 is the lowest block the scan reaches, so a collision top exactly
        // 3 blocks down still counts.
        int minBlockY = Mth.floor(feetY - 3.0d);
        int startBlockY = Mth.floor(feetY - 0.01d);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(Mth.floor(player.getX()), startBlockY, Mth.floor(player.getZ()));
        for (int y = startBlockY; y >= minBlockY; y--) {
            cursor.setY(y);
            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor);
            if (shape.isEmpty()) {
                continue;
            }

            double supportTop = y + shape.bounds().maxY;
            if (feetY - supportTop <= 3.0d) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps Y to [0, 1] across the build range. With build heights -64 to 320 the range is -64 to
     * 319, so y = 127.5 gives 191.5 / 383 = 0.5.
     */
    private static double getWindAltitudeProgress(ServerPlayer player) {
        double minY = player.level().getMinBuildHeight();
        double maxY = player.level().getMaxBuildHeight() - 1.0d;
        // A range of zero or less returns 0.5, which avoids dividing by zero.
        if (maxY <= minY) {
            return 0.5d;
        }
        return Mth.clamp((player.getY() - minY) / (maxY - minY), 0.0d, 1.0d);
    }

    public static boolean isHighAltitudeFaithZone(ServerPlayer player) {
        // True in the top 20% of the range. With -64 to 319 that is y >= 242.4.
        return player != null && getWindAltitudeProgress(player) >= 0.80d;
    }

    /**
     * Fires a wind charge 0.85 blocks ahead of the eyes along the look direction, at 1.35 times
     * the wind strength.
     */
    private static int activateWindBlast(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.WIND) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.WIND.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }

        double windStrength = getWindStrength(player);
        Vec3 look = player.getLookAngle().normalize();
        Vec3 spawn = player.getEyePosition().add(look.scale(0.85d));
        if (!spawnWindCharge(level, player, spawn, look, (float) (1.35f * windStrength))) {
            return 0;
        }

        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wind_blast"));
        return 1;
    }

    /**
     * Fires a wind charge straight down from 0.25 above the feet at 1.10 times the strength, and
     * clears fall distance.
     */
    private static int activateWindJump(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.WIND) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.WIND.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }

        double windStrength = getWindStrength(player);
        if (!spawnWindCharge(level, player, new Vec3(player.getX(), player.getY() + 0.25d, player.getZ()), new Vec3(0.0d, -1.0d, 0.0d), (float) (1.10f * windStrength))) {
            return 0;
        }

        player.fallDistance = 0.0f;
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wind_jump"));
        return 1;
    }

    /**
     * Places a wind charge behind the player and explodes it at once, pushing the player along the
     * horizontal look direction.
     */
    private static int activateWindDash(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.WIND) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.WIND.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }

        double windStrength = getWindStrength(player);
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0d, look.z);
        // Looking straight up or down leaves no horizontal component, so +Z is used.
        if (horizontal.lengthSqr() < 0.000001d) {
            horizontal = new Vec3(0.0d, 0.0d, 1.0d);
        } else {
            horizontal = horizontal.normalize();
        }

        // The charge sits 0.9 blocks behind and 0.35 up, aimed backward and slightly down.
        Vec3 blastPos = player.position().subtract(horizontal.scale(0.90d)).add(0.0d, 0.35d, 0.0d);
        Vec3 blastDirection = new Vec3(-horizontal.x, -0.15d, -horizontal.z).normalize();
        DashWindCharge charge = createDashWindCharge(level, player, blastPos, blastDirection, (float) (1.05f * windStrength));
        if (charge == null || !level.addFreshEntity(charge)) {
            return 0;
        }

        // Explodes through the subclass right away, then discards the charge if the explosion did
        // not remove it.
        charge.detonate(blastPos);
        if (!charge.isRemoved()) {
            charge.discard();
        }

        player.fallDistance = 0.0f;
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wind_dash"));
        return 1;
    }

    /**
     * Only the Wind god may forge. Followers get the wrong-god message.
     */
    private static int activateForgeWindEssence(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.WIND || alignment.role() != DivineRole.GOD) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.WIND.displayName()));
            return 0;
        }
        GodSupportLogic.giveEssenceToPlayer(player, new ItemStack(GodItems.WIND_ESSENCE.get()), "cyrivan.ability.forge_wind_essence");
        return 1;
    }

    /**
     * Reports failure when the charge could not be added to the level.
     */
    private static boolean spawnWindCharge(ServerLevel level, ServerPlayer owner, Vec3 spawn, Vec3 direction, float speed) {
        WindCharge charge = createWindCharge(level, owner, spawn, direction, speed);
        return charge != null && level.addFreshEntity(charge);
    }

    private static DashWindCharge createDashWindCharge(ServerLevel level, ServerPlayer owner, Vec3 spawn, Vec3 direction, float speed) {
        // A near-zero direction falls back to +Z so normalize never divides by zero.
        Vec3 normalized = direction.lengthSqr() < 0.000001d ? new Vec3(0.0d, 0.0d, 1.0d) : direction.normalize();
        DashWindCharge charge = new DashWindCharge(owner, level, normalized.x, normalized.y, normalized.z);
        charge.setPos(spawn.x, spawn.y, spawn.z);
        charge.shoot(normalized.x, normalized.y, normalized.z, speed, 0.0f);
        return charge;
    }

    private static WindCharge createWindCharge(ServerLevel level, ServerPlayer owner, Vec3 spawn, Vec3 direction, float speed) {
        Vec3 normalized = direction.lengthSqr() < 0.000001d ? new Vec3(0.0d, 0.0d, 1.0d) : direction.normalize();
        WindCharge charge = new WindCharge(owner, level, normalized.x, normalized.y, normalized.z);
        charge.setPos(spawn.x, spawn.y, spawn.z);
        charge.shoot(normalized.x, normalized.y, normalized.z, speed, 0.0f);
        return charge;
    }

    /**
     * Subclass that only exposes WindCharge's protected explode for the dash.
     */
    private static final class DashWindCharge extends WindCharge {
        private DashWindCharge(net.minecraft.world.entity.player.Player owner, net.minecraft.world.level.Level level, double xPower, double yPower, double zPower) {
            super(owner, level, xPower, yPower, zPower);
        }

        private void detonate(Vec3 pos) {
            super.explode(pos);
        }
    }

    // While the lunge carry is held, extends the double-jump lunge for at most
    // WIND_LUNGE_CARRY_MAX_TICKS ticks.
    private static void tickWindDoubleJumpSlowFall(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        // Runs only for players holding the carry, and rechecks the lunge conditions on each tick.
        java.util.UUID playerId = player.getUUID();
        if (!ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.contains(playerId)) {
            return;
        }
        if (alignment == null
                || alignment.godType() != GodType.WIND
                || !USED_WIND_DOUBLE_JUMPS.contains(playerId)
                || !ACTIVE_WIND_LUNGES.contains(playerId)
                || player.onGround()
                || player.isPassenger()
                || player.getAbilities().flying
                || player.isFallFlying()
                || player.isInWaterOrBubble()
                || player.onClimbable()) {
            ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(playerId);
            return;
        }

        // After 30 carry ticks the hold stays stored but has no further effect until the next
        // lunge resets the counter.
        int usedTicks = WIND_LUNGE_CARRY_USED_TICKS.getOrDefault(playerId, 0);
        if (usedTicks >= WIND_LUNGE_CARRY_MAX_TICKS) {
            return;
        }

        // WindLungeCarryLogic.step computes the velocity from the yaw direction, the launch speed
        // and the tick index. The counter is incremented after it.
        Vec3 carriedVelocity = WindLungeCarryLogic.step(
                player.getDeltaMovement(),
                Vec3.directionFromRotation(0.0f, player.getYRot()),
                WIND_LUNGE_LAUNCH_HORIZONTAL_SPEED.getOrDefault(playerId, 0.0d),
                usedTicks,
                WIND_LUNGE_CARRY_MAX_TICKS
        );
        WIND_LUNGE_CARRY_USED_TICKS.put(playerId, usedTicks + 1);
        player.setDeltaMovement(carriedVelocity);
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0f;
    }

    /**
     * Runs only during an active airborne lunge that is not gliding, flying, riding, swimming or
     * climbing.
     */
    private static void tickWindLungeSteering(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        java.util.UUID playerId = player.getUUID();
        if (alignment == null
                || alignment.godType() != GodType.WIND
                || !ACTIVE_WIND_LUNGES.contains(playerId)
                || player.onGround()
                || player.isPassenger()
                || player.getAbilities().flying
                || player.isFallFlying()
                || player.isInWaterOrBubble()
                || player.onClimbable()) {
            return;
        }

        WindFlightControlState control = WIND_FLIGHT_INPUTS.get(playerId);
        // Input older than 5 ticks counts as none, so steering stops when packets stop.
        boolean freshControl = control != null && player.tickCount - control.updatedTick() <= 5;
        float forward = freshControl ? control.forward() : 0.0f;
        float strafe = freshControl ? control.strafe() : 0.0f;
        // The speed cap is max(0.85, launch speed * 1.15). A launch of 1.0 allows 1.15, and a
        // launch of 0.5 allows 0.85.
        Vec3 steeredVelocity = WindLungeMovementLogic.steer(
                player.getDeltaMovement(),
                Vec3.directionFromRotation(0.0f, player.getYRot()),
                forward,
                strafe,
                WIND_LUNGE_STEERING_RADIANS,
                Math.max(0.85d, WIND_LUNGE_LAUNCH_HORIZONTAL_SPEED.getOrDefault(playerId, 0.0d) * 1.15d)
        );
        // Velocity is written and marked only when steering changed it.
        if (!steeredVelocity.equals(player.getDeltaMovement())) {
            player.setDeltaMovement(steeredVelocity);
            player.hasImpulse = true;
            player.hurtMarked = true;
        }
    }

    // Wind elytra flight: WindElytraFlightLogic drives velocity and pressure from look,
    // input and wingbeats (jump while gliding). Wingbeats have a cooldown and cost
    // followers faith; followers regain faith while coasting.
    private static void tickWindElytraFlight(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        java.util.UUID playerId = player.getUUID();
        if (alignment == null
                || alignment.godType() != GodType.WIND
                || !player.isFallFlying()
                || !hasUsableWindElytra(player)
                || player.isPassenger()
                || player.getAbilities().flying
                || player.isInWaterOrBubble()) {
            // When the only failed check is the elytra, a Wind player still gliding without a
            // usable elytra keeps their pressure and stall state. Every other failure clears them
            // and tells the client once.
            if (!player.isFallFlying()
                    || alignment == null
                    || alignment.godType() != GodType.WIND
                    || player.isPassenger()
                    || player.getAbilities().flying
                    || player.isInWaterOrBubble()) {
                if (WIND_ELYTRA_PRESSURE.containsKey(playerId) || WIND_ELYTRA_STALLED.contains(playerId)) {
                    CyriVanNetwork.sendToPlayer(player, new WindElytraStatePacket(false, 0.0f, false));
                }
                clearWindElytraState(playerId);
            }
            return;
        }

        WindFlightControlState control = WIND_FLIGHT_INPUTS.get(playerId);
        // Stale input becomes neutral axes, with sneak read from the player's shift state.
        if (control == null || player.tickCount - control.updatedTick() > 5) {
            control = new WindFlightControlState(0.0f, 0.0f, player.isShiftKeyDown(), false, player.tickCount);
        }
        boolean wingbeat = false;
        // The request is consumed here. With the last beat at tick 100, a request at 106 is
        // dropped (6 < 7) and one at 107 is accepted. Followers must also pay one faith.
        if (WIND_ELYTRA_WINGBEAT_REQUESTED.remove(playerId)) {
            int lastWingbeat = WIND_ELYTRA_LAST_WINGBEAT_TICK.getOrDefault(playerId, Integer.MIN_VALUE / 4);
            if (player.tickCount - lastWingbeat >= WIND_ELYTRA_WINGBEAT_COOLDOWN_TICKS) {
                CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
                if (alignment.role() == DivineRole.GOD || data.consumeFaith(playerId, WIND_ELYTRA_WINGBEAT_FAITH_COST)) {
                    wingbeat = true;
                    WIND_ELYTRA_LAST_WINGBEAT_TICK.put(playerId, player.tickCount);
                    if (alignment.role() == DivineRole.FOLLOWER) {
                        GodPlayerStateLogic.syncHud(player, data);
                    }
                }
            }
        }
        // Regeneration is checked before the physics step, using this tick's wingbeat result.
        regenerateWindElytraFaithWhileCoasting(player, alignment, wingbeat);

        // Power is the flight strength, times 1.18 when Wind is the dominant faith and 1.16 for
        // the god.
        double windStrength = getWindFlightStrength(player);
        double dominanceMultiplier = GodChurchLogic.isDominantFaith(player.serverLevel(), GodType.WIND) ? 1.18d : 1.0d;
        double roleMultiplier = alignment.role() == DivineRole.GOD ? 1.16d : 1.0d;
        double power = windStrength * dominanceMultiplier * roleMultiplier;
        // WindElytraFlightLogic.step computes the new velocity, pressure and stall state. The
        // crouch flag is passed only when jump is not held.
        WindElytraFlightLogic.Result result = WindElytraFlightLogic.step(new WindElytraFlightLogic.Input(
                player.getDeltaMovement(),
                player.getLookAngle(),
                control.forward(),
                control.strafe(),
                control.jumping(),
                control.crouching() && !control.jumping(),
                wingbeat,
                WIND_ELYTRA_PRESSURE.getOrDefault(playerId, 0.0d),
                power
        ));
        // The pressure is stored for the next tick, and the velocity is applied with fall distance
        // cleared.
        WIND_ELYTRA_PRESSURE.put(playerId, result.pressure());
        player.setDeltaMovement(result.velocity());
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0f;

        // The old stall flag is read before it is updated, so a change can be detected below.
        boolean wasStalled = WIND_ELYTRA_STALLED.contains(playerId);
        if (result.stalled()) {
            WIND_ELYTRA_STALLED.add(playerId);
        } else {
            WIND_ELYTRA_STALLED.remove(playerId);
        }
        // Wingbeats get a puff behind the player and a breeze sound.
        if (wingbeat && player.level() instanceof ServerLevel level) {
            Vec3 wake = player.position().subtract(player.getLookAngle().scale(0.45d)).add(0.0d, player.getBbHeight() * 0.5d, 0.0d);
            GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, wake.x, wake.y, wake.z, 4, 0.18d, 0.10d, 0.18d, 0.018d);
            level.playSound(null, player.blockPosition(), SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.45f, 1.25f);
        }
        if (wingbeat || wasStalled != result.stalled() || player.tickCount % 4 == 0) {
            // Sync the elytra state on wingbeats and stall changes, and every few ticks otherwise.
            CyriVanNetwork.sendToPlayer(player, new WindElytraStatePacket(true, (float) result.pressure(), result.stalled()));
        }
    }

    /**
     * Followers only, on ticks divisible by 20 and never on a wingbeat tick. With a beat at tick
     * 100, tick 120 is skipped (20 < 30) and tick 140 adds one faith, up to 100.
     */
    private static void regenerateWindElytraFaithWhileCoasting(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, boolean wingbeat) {
        if (alignment.role() != DivineRole.FOLLOWER || wingbeat || player.tickCount % WIND_ELYTRA_FAITH_REGEN_INTERVAL_TICKS != 0) {
            return;
        }
        int lastWingbeat = WIND_ELYTRA_LAST_WINGBEAT_TICK.getOrDefault(player.getUUID(), Integer.MIN_VALUE / 4);
        if (player.tickCount - lastWingbeat < WIND_ELYTRA_FAITH_REGEN_DELAY_TICKS) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        int faith = data.getFaith(player.getUUID());
        if (faith >= 100) {
            return;
        }
        data.setFaith(player.getUUID(), faith + 1);
        GodPlayerStateLogic.syncHud(player, data);
    }

    /**
     * Clears the flight state. The durability snapshot lives in a separate map.
     */
    private static void clearWindElytraState(java.util.UUID playerId) {
        WIND_ELYTRA_JUMP_HELD.remove(playerId);
        WIND_ELYTRA_WINGBEAT_REQUESTED.remove(playerId);
        WIND_ELYTRA_STALLED.remove(playerId);
        WIND_ELYTRA_PRESSURE.remove(playerId);
        WIND_ELYTRA_LAST_WINGBEAT_TICK.remove(playerId);
    }

    /**
     * Looks up the alignment and reports whether holy swim is both active and still allowed.
     */
    public static boolean hasActiveWindConsecratedAirSwim(ServerPlayer player) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        return canWindConsecratedAirSwim(player, alignment);
    }

    /**
     * Requires the player to already be a holy swimmer. Only beginWindHolySwim starts a swim.
     */
    private static boolean canWindConsecratedAirSwim(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        return isWindConsecratedAirSwimEligible(player, alignment) && ACTIVE_WIND_HOLY_SWIMMERS.contains(player.getUUID());
    }

    /**
     * Wind-aligned, on allied Wind-consecrated ground, airborne, and not riding, swimming,
     * climbing, gliding or flying.
     */
    private static boolean isWindConsecratedAirSwimEligible(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        return alignment != null && alignment.godType() == GodType.WIND && GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.WIND)
                && !player.onGround() && !player.isPassenger()
                && !player.isInWaterOrBubble() && !player.onClimbable()
                && !player.isFallFlying() && !player.getAbilities().flying;
    }

    /**
     * Ends any lunge first. add() returning false means the player was already swimming, and
     * nothing more happens.
     */
    private static void beginWindHolySwim(ServerPlayer player) {
        endWindLunge(player);
        if (!ACTIVE_WIND_HOLY_SWIMMERS.add(player.getUUID())) {
            return;
        }
        player.setNoGravity(true);
        if (!player.isInWaterOrBubble()) {
            player.setSwimming(false);
        }
        // Entering the swim keeps 40% of the current velocity.
        player.setDeltaMovement(player.getDeltaMovement().scale(0.40d));
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0f;
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        // The cloud burst and sound play only when the player has no visible wings.
        if (player.level() instanceof ServerLevel level && !hasVisibleWindWings(data, player.getUUID())) {
            GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, player.getX(), player.getY() + 0.25d, player.getZ(), 8, 0.18d, 0.12d, 0.18d, 0.0d);
            level.playSound(null, player.blockPosition(), SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 0.55f, 1.35f);
        }
    }

    private static void endWindLunge(ServerPlayer player) {
        java.util.UUID playerId = player.getUUID();
        // Friction is restored only if a lunge was actually active. The carry state is cleared
        // either way.
        if (ACTIVE_WIND_LUNGES.remove(playerId)) {
            player.setDiscardFriction(false);
        }
        ACTIVE_WIND_DOUBLE_JUMP_SLOW_FALL_HOLD.remove(playerId);
        WIND_LUNGE_CARRY_USED_TICKS.remove(playerId);
        WIND_LUNGE_LAUNCH_HORIZONTAL_SPEED.remove(playerId);
    }

    /**
     * Does nothing unless the player was swimming. Gravity returns, and the swimming pose is
     * cleared outside water.
     */
    private static void forceEndWindHolySwim(ServerPlayer player, boolean drop) {
        java.util.UUID playerId = player.getUUID();
        boolean wasSwimming = ACTIVE_WIND_HOLY_SWIMMERS.remove(playerId);
        if (!wasSwimming) {
            return;
        }
        player.setNoGravity(false);
        if (!player.isInWaterOrBubble()) {
            player.setSwimming(false);
        }
        // A drop keeps 92% of the horizontal speed and leaves the vertical speed as it is.
        if (drop) {
            Vec3 current = player.getDeltaMovement();
            player.setDeltaMovement(current.x * 0.92d, current.y, current.z * 0.92d);
            player.hasImpulse = true;
            player.hurtMarked = true;
        }
    }

    /**
     * Ends the swim with a drop once it is not allowed. Otherwise it keeps gravity off and steers
     * toward the input.
     */
    private static void tickWindConsecratedAirSwim(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (!canWindConsecratedAirSwim(player, alignment)) {
            forceEndWindHolySwim(player, true);
            return;
        }

        ACTIVE_WIND_HOLY_SWIMMERS.add(player.getUUID());
        player.setNoGravity(true);
        if (!player.isInWaterOrBubble() && player.isSwimming()) {
            player.setSwimming(false);
        }
        WindFlightControlState control = WIND_FLIGHT_INPUTS.get(player.getUUID());
        if (control == null || player.tickCount - control.updatedTick() > 5) {
            control = new WindFlightControlState(0.0f, 0.0f, player.isShiftKeyDown(), false, player.tickCount);
        }
        // With strength 0.8 for a dominant god, flightPower is 2.24, the cap (0.62 + 0.224) * 2.24
        // = 1.89 clamps to 1.35, the vertical cap is 0.837 and the acceleration is about 0.112.
        double windStrength = Math.max(0.8d, getWindFlightStrength(player));
        double dominanceMultiplier = GodChurchLogic.isDominantFaith(player.serverLevel(), GodType.WIND)
                ? 2.0d
                : 1.0d;
        double roleMultiplier = alignment.role() == DivineRole.GOD ? 1.12d : 1.0d;
        double flightPower = dominanceMultiplier * roleMultiplier;
        double maxSpeed = Mth.clamp((WIND_FAIRY_FLIGHT_MIN_SPEED + windStrength * WIND_FAIRY_FLIGHT_SPEED_SCALE) * flightPower,
                WIND_FAIRY_FLIGHT_MIN_SPEED, WIND_FAIRY_FLIGHT_MAX_SPEED);
        double acceleration = WIND_FAIRY_FLIGHT_BASE_ACCELERATION * Math.sqrt(flightPower);
        Vec3 appliedVelocity = WindFlightMovementLogic.step(
                player.getDeltaMovement(),
                player.getLookAngle(),
                control.forward(),
                control.strafe(),
                control.jumping(),
                control.crouching(),
                maxSpeed,
                maxSpeed * WIND_FAIRY_FLIGHT_VERTICAL_RATIO,
                acceleration
        );
        player.setDeltaMovement(appliedVelocity);
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0f;
        // A small cloud every 8 ticks, shown only without visible wings.
        if (player.level() instanceof ServerLevel level && player.tickCount % 8 == 0
                && !hasVisibleWindWings(CyriVanSavedData.get(player.serverLevel()), player.getUUID())) {
            GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, player.getX(), player.getY() + 0.20d, player.getZ(), 2, 0.12d, 0.08d, 0.12d, 0.0d);
        }
    }

    /**
     * Drives the chicken only while the Wind god rides it. Anyone else has their chicken-jump hold
     * cleared.
     */
    private static void tickWindChickenMount(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null
                || alignment.godType() != GodType.WIND
                || alignment.role() != DivineRole.GOD
                || !(player.getVehicle() instanceof Chicken chicken)) {
            WIND_CHICKEN_JUMP_HELD.remove(player.getUUID());
            return;
        }

        Vec3 velocity = chicken.getDeltaMovement();
        // Navigation is stopped on each tick, so the chicken moves only through the travel call
        // below.
        chicken.getNavigation().stop();

        // Keep the chicken pointed the same way as its Wind rider.
        float riderYaw = player.getYRot();
        chicken.setYRot(riderYaw);
        chicken.setYBodyRot(riderYaw);
        chicken.setYHeadRot(riderYaw);
        chicken.yRotO = riderYaw;
        chicken.yBodyRotO = riderYaw;
        chicken.yHeadRotO = riderYaw;

        // Reverse input runs at 35% and strafing at half.
        float forward = player.zza;
        float strafe = player.xxa * 0.5f;
        if (forward < 0.0f) {
            forward *= 0.35f;
        }

        // The chicken moves at 1.5 times the rider's movement speed. A rider at 0.1 gives 0.15.
        double mountedSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.5d;
        chicken.setSpeed((float) mountedSpeed);
        chicken.travel(new Vec3(strafe, velocity.y, forward));

        // Moving forward into a wall, or looking up past 0.30, makes a grounded chicken hop to at
        // least 0.48.
        boolean wantsChickenHop = forward > 0.0f && (chicken.horizontalCollision || player.getLookAngle().y > 0.30d);
        if (chicken.onGround() && wantsChickenHop) {
            velocity = chicken.getDeltaMovement();
            chicken.setDeltaMovement(velocity.x, Math.max(0.48d, velocity.y + 0.48d), velocity.z);
        }

        Integer jumpHeldTick = WIND_CHICKEN_JUMP_HELD.get(player.getUUID());
        // A hold stamped within 5 ticks is live. An older stamp is removed.
        boolean holdingJump = jumpHeldTick != null && player.tickCount - jumpHeldTick <= 5;
        if (!holdingJump && jumpHeldTick != null && player.tickCount - jumpHeldTick > 5) {
            WIND_CHICKEN_JUMP_HELD.remove(player.getUUID());
        }
        if (holdingJump && !chicken.onGround()) {
            // Holding jump while riding slows the chicken's fall.
            velocity = chicken.getDeltaMovement();
            // A falling chicken keeps 60% of its fall speed but never falls faster than 0.08. -0.5
            // becomes -0.08, and -0.1 becomes -0.06.
            if (velocity.y < 0.0d) {
                chicken.setDeltaMovement(velocity.x, Math.max(-0.08d, velocity.y * 0.60d), velocity.z);
            }
        }

        chicken.hasImpulse = true;
        chicken.hurtMarked = true;
        chicken.fallDistance = 0.0f;
    }

    /**
     * Length of the horizontal part of the player's velocity.
     */
    private static double currentHorizontalSpeed(ServerPlayer player) {
        Vec3 motion = player.getDeltaMovement();
        return Math.sqrt(motion.x * motion.x + motion.z * motion.z);
    }

    // Spawns a dormant Wind guardian on the consecrated node, within the defender cap.
    public static void spawnWindConsecratedDefenders(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        // Picks a clear spot in the node column, then spawns a guardian there through the capped
        // spawner, dormant from the start.
        BlockPos spawnPos = findWindDefenderSpawnPosition(level, node);
        GodConsecrationLogic.spawnCappedConsecratedDefender(level, node, WindGuardianEntity.class,
                () -> GodEntities.WIND_GUARDIAN.get().create(level),
                breeze -> breeze.moveTo(spawnPos.getX() + 0.5d, spawnPos.getY(), spawnPos.getZ() + 0.5d, level.random.nextFloat() * 360.0f, 0.0f),
                breeze -> {
                    setWindGuardianDormant(breeze, true);
                    level.playSound(null, spawnPos, SoundEvents.BREEZE_IDLE_AIR, SoundSource.HOSTILE, 0.8f, 1.15f);
                    GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, breeze.getX(), breeze.getY() + 0.8d, breeze.getZ(), 12, 0.35d, 0.2d, 0.35d, 0.015d);
                });
    }

    // Drives an awake Wind guardian: target selection, altar pressure and debris volleys.
    public static void driveWindConsecratedDefender(Breeze breeze) {
        // A guardian carrying a rider is not driven.
        if (breeze.isVehicle()) {
            return;
        }
        if (!(breeze.level() instanceof ServerLevel level) || !GodConsecrationLogic.hasConsecratedGod(breeze, GodType.WIND)) {
            return;
        }

        if (isDormantWindGuardian(breeze)) {
            return;
        }

        CyriVanWorldData.ConsecratedGroundNode node = GodConsecrationLogic.getConsecratedNodeForDefender(level, breeze);
        if (node == null) {
            return;
        }

        // A target is kept only while it is still an enemy. The search for a new one is staggered
        // by entity id to run once every 10 ticks.
        LivingEntity target = breeze.getTarget();
        if (target == null || !isWindConsecratedDefenderEnemy(level, node, target)) {
            breeze.setTarget(null);
            if (Math.floorMod(breeze.tickCount + breeze.getId(), 10) != 0) {
                return;
            }
            target = findWindDefenderTarget(level, node, breeze);
            breeze.setTarget(target);
        }

        if (target == null) {
            return;
        }

        // A target farther than 14 blocks is dropped.
        double rangeSq = 14.0d * 14.0d;
        if (breeze.distanceToSqr(target) > rangeSq) {
            breeze.setTarget(null);
            return;
        }

        // Altar pressure is applied every 30 ticks. A volley starts every 70 ticks if none of this
        // guardian's debris is still tracked.
        applyWindGuardianAltarPressure(level, breeze, node, target);
        if (Math.floorMod(breeze.tickCount + breeze.getId(), 70) == 0 && !hasActiveWindGuardianJunk(breeze.getUUID())) {
            beginWindGuardianVolley(level, breeze, node, target);
        }
    }

    /**
     * WindGuardianEntity keeps its own dormant flag. Other breezes use a persistent tag or the
     * no-AI flag.
     */
    public static boolean isDormantWindGuardian(Breeze breeze) {
        if (!GodConsecrationLogic.hasConsecratedGod(breeze, GodType.WIND)) {
            return false;
        }
        if (breeze instanceof WindGuardianEntity guardian) {
            return guardian.isDormant();
        }
        return breeze.getPersistentData().getBoolean("cyrivan_wind_guardian_dormant") || breeze.isNoAi();
    }

    /**
     * Wakes the guardian, clears its idle timer and targets the attacker when the attacker is an
     * enemy of its node.
     */
    public static void wakeWindConsecratedDefender(Breeze breeze, Entity attacker) {
        if (!(breeze.level() instanceof ServerLevel level) || !GodConsecrationLogic.hasConsecratedGod(breeze, GodType.WIND)) {
            return;
        }
        setWindGuardianDormant(breeze, false);
        breeze.getPersistentData().remove("cyrivan_wind_guardian_idle_since");
        CyriVanWorldData.ConsecratedGroundNode node = GodConsecrationLogic.getConsecratedNodeForDefender(level, breeze);
        if (node != null && attacker instanceof LivingEntity living && isWindConsecratedDefenderEnemy(level, node, living)) {
            breeze.setTarget(living);
        }
    }

    /**
     * With threats in range, dormant blocks are woken and every guardian is sent to the nearest
     * threat. With none, idle guardians at home rest.
     */
    public static void alertWindConsecratedDefenders(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        if (node.godType() != GodType.WIND) {
            return;
        }
        List<Breeze> guardians = new ArrayList<>(GodTerritoryMilitaryManager.loadedDefenders(level, node).stream()
                .filter(Breeze.class::isInstance)
                .map(Breeze.class::cast)
                .toList());
        // Threats are looked for within 14 blocks horizontally and 8 vertically of the node
        // centre.
        AABB area = new AABB(node.center()).inflate(14.0d, 8.0d, 14.0d);
        List<LivingEntity> threats = GodEntityPresenceIndex.queryLivingEntities(level, area,
                entity -> isWindConsecratedDefenderEnemy(level, node, entity));

        long gameTime = level.getGameTime();
        if (threats.isEmpty()) {
            Vec3 home = Vec3.atCenterOf(node.center()).add(0.0d, 0.5d, 0.0d);
            for (Breeze guardian : guardians) {
                guardian.setTarget(null);
                // A guardian farther than 3 blocks from home (distance squared 9) counts as away.
                if (guardian.isVehicle() || hasActiveWindGuardianJunk(guardian.getUUID()) || guardian.distanceToSqr(home) > 9.0d) {
                    // Ridden, busy or away from home: reset the idle timer and stay awake.
                    guardian.getPersistentData().remove("cyrivan_wind_guardian_idle_since");
                    setWindGuardianDormant(guardian, false);
                    continue;
                }
                // getLong returns 0 for a missing key, which starts the timer. Idle since tick
                // 1000, the guardian tries to rest at tick 1080. Without a free rest spot it
                // becomes a dormant entity.
                long idleSince = guardian.getPersistentData().getLong("cyrivan_wind_guardian_idle_since");
                if (idleSince <= 0L) {
                    guardian.getPersistentData().putLong("cyrivan_wind_guardian_idle_since", gameTime);
                } else if (gameTime - idleSince >= 80L && !storeDormantWindGuardian(level, node, guardian)) {
                    setWindGuardianDormant(guardian, true);
                }
            }
            return;
        }

        // Every dormant block of the node is turned back into an entity and joins the defence.
        for (WindGuardianDormantBlockEntity dormant : findDormantWindGuardians(level, node)) {
            WindGuardianEntity awakened = awakenWindGuardian(level, node, dormant);
            if (awakened != null) {
                guardians.add(awakened);
            }
        }

        // Guardians that are returning are skipped. Each other guardian targets the nearest threat
        // it may pursue, which may be none.
        for (Breeze guardian : guardians) {
            if (GodConsecrationLogic.isDefenderReturning(guardian)) {
                continue;
            }
            LivingEntity target = threats.stream()
                    .filter(entity -> GodConsecrationLogic.canConsecratedDefenderPursue(guardian, entity))
                    .min(Comparator.comparingDouble(guardian::distanceToSqr))
                    .orElse(null);
            setWindGuardianDormant(guardian, false);
            guardian.getPersistentData().remove("cyrivan_wind_guardian_idle_since");
            guardian.setTarget(target);
        }
    }

    /**
     * Counts dormant blocks of the node at loaded rest spots and stops early once stopAt is
     * reached.
     */
    public static int countDormantWindGuardians(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node, int stopAt) {
        if (node.godType() != GodType.WIND || stopAt <= 0) {
            return 0;
        }
        int count = 0;
        for (BlockPos pos : windGuardianRestPositions(node.center())) {
            if (!level.isLoaded(pos)) continue;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof WindGuardianDormantBlockEntity dormant && dormant.belongsTo(node.id()) && ++count >= stopAt) {
                return count;
            }
        }
        return count;
    }

    /**
     * Collects the node's dormant blocks at loaded rest spots, in rest-position order.
     */
    private static List<WindGuardianDormantBlockEntity> findDormantWindGuardians(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        List<WindGuardianDormantBlockEntity> dormantGuardians = new ArrayList<>();
        for (BlockPos pos : windGuardianRestPositions(node.center())) {
            if (!level.isLoaded(pos)) continue;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof WindGuardianDormantBlockEntity dormant && dormant.belongsTo(node.id())) {
                dormantGuardians.add(dormant);
            }
        }
        return dormantGuardians;
    }

    /**
     * A ridden guardian never rests.
     */
    private static boolean storeDormantWindGuardian(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node, Breeze guardian) {
        if (guardian.isVehicle()) return false;
        // Only rest at a currently free rest spot; otherwise the guardian stays an entity.
        BlockPos restPos = findAvailableWindGuardianRestPosition(level, node, guardian.position());
        if (restPos == null) return false;
        // If the dormant block cannot be set, the guardian stays an entity.
        if (!level.setBlock(restPos, GodBlocks.WIND_GUARDIAN_DORMANT.get().defaultBlockState(), Block.UPDATE_ALL)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(restPos);
        // The block keeps the node, health, yaw and name, and the guardian is then detached and
        // discarded.
        if (blockEntity instanceof WindGuardianDormantBlockEntity dormant) {
            dormant.initialize(node.id(), guardian.getHealth(), guardian.getYRot(), guardian.getCustomName());
            GodConsecrationLogic.detachConsecratedDefender(level.getServer(), guardian);
            guardian.discard();
            GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, restPos.getX() + 0.5d, restPos.getY() + 0.8d, restPos.getZ() + 0.5d, 8, 0.25d, 0.25d, 0.25d, 0.01d);
            return true;
        }
        // With no block entity the block is removed again and the guardian stays.
        level.removeBlock(restPos, false);
        return false;
    }

    /**
     * Rebuilds a guardian from a dormant block's stored node, health, yaw and name.
     */
    private static WindGuardianEntity awakenWindGuardian(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node, WindGuardianDormantBlockEntity dormant) {
        BlockPos pos = dormant.getBlockPos();
        float storedHealth = dormant.health();
        float storedYaw = dormant.yaw();
        Component storedName = dormant.customName();

        WindGuardianEntity guardian = GodEntities.WIND_GUARDIAN.get().create(level);
        if (guardian == null) {
            return null;
        }

        // Build the replacement before removing the block; if it cannot be added,
        // the dormant block is put back.
        guardian.moveTo(pos.getX() + 0.5d, pos.getY(), pos.getZ() + 0.5d, storedYaw, 0.0f);
        // The stored health is capped at the new entity's maximum health.
        guardian.setHealth(Math.min(storedHealth, guardian.getMaxHealth()));
        guardian.setCustomName(storedName);
        if (storedName != null) {
            guardian.setPersistenceRequired();
        }
        GodConsecrationLogic.prepareConsecratedDefender(guardian, node);

        // The block is removed before the entity is added. If adding fails, the block and its data
        // are put back and null is returned.
        level.removeBlock(pos, false);
        if (!level.addFreshEntity(guardian)) {
            GodConsecrationLogic.detachConsecratedDefender(level.getServer(), guardian);
            if (level.setBlock(pos, GodBlocks.WIND_GUARDIAN_DORMANT.get().defaultBlockState(), Block.UPDATE_ALL)
                    && level.getBlockEntity(pos) instanceof WindGuardianDormantBlockEntity restored) {
                restored.initialize(node.id(), storedHealth, storedYaw, storedName);
            }
            return null;
        }
        setWindGuardianDormant(guardian, false);
        return guardian;
    }

    // Wakes a dormant guardian and mounts the player on it, if the player counts as a Wind rider.
    public static boolean rideDormantWindGuardian(ServerLevel level, WindGuardianDormantBlockEntity dormant, ServerPlayer player) {
        // The player must not be riding or sneaking, and must count as a Wind rider.
        if (player.isPassenger() || player.isShiftKeyDown() || !WindGuardianEntity.isWindRider(player)) {
            return false;
        }
        // The block's node must exist, belong to the Wind god and lie in this dimension.
        CyriVanWorldData.ConsecratedGroundNode node = CyriVanWorldData.get(level).consecratedGroundById(dormant.nodeId()).orElse(null);
        if (node == null || node.godType() != GodType.WIND || !node.dimension().equals(level.dimension())) {
            return false;
        }
        WindGuardianEntity guardian = awakenWindGuardian(level, node, dormant);
        return guardian != null && guardian.tryMount(player);
    }

    // Closest free rest position with sturdy ground below, or null.
    private static BlockPos findAvailableWindGuardianRestPosition(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node, Vec3 origin) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : windGuardianRestPositions(node.center())) {
            if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir() || !level.getFluidState(pos).isEmpty()
                    || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) continue;
            double distance = Vec3.atCenterOf(pos).distanceToSqr(origin);
            if (distance < bestDistance) { best = pos; bestDistance = distance; }
        }
        return best;
    }

    private static List<BlockPos> windGuardianRestPositions(BlockPos center) {
        // Four cardinal and four diagonal rest positions on five vertical layers.
        int[][] offsets = {{-3, 0}, {3, 0}, {0, -3}, {0, 3}, {-2, -2}, {2, -2}, {-2, 2}, {2, 2}};
        // Eight offsets on each of the layers dy = -1 to 3 give 40 positions, listed layer by
        // layer from the lowest.
        List<BlockPos> positions = new ArrayList<>(40);
        for (int dy = -1; dy <= 3; dy++) {
            for (int[] offset : offsets) {
                positions.add(center.offset(offset[0], dy, offset[1]));
            }
        }
        return positions;
    }

    /**
     * changed is computed before the flag is written, so wake effects play only on a real change
     * from dormant to awake.
     */
    private static void setWindGuardianDormant(Breeze breeze, boolean dormant) {
        boolean changed = isDormantWindGuardian(breeze) != dormant;
        breeze.getPersistentData().putBoolean("cyrivan_wind_guardian_dormant", dormant);
        if (breeze instanceof WindGuardianEntity guardian) {
            guardian.setDormant(dormant);
        } else {
            breeze.setNoAi(dormant);
            if (dormant) {
                breeze.setTarget(null);
                breeze.getNavigation().stop();
                breeze.setDeltaMovement(Vec3.ZERO);
            }
        }
        if (changed && !dormant && breeze.level() instanceof ServerLevel level) {
            level.playSound(null, breeze.blockPosition(), SoundEvents.BREEZE_CHARGE, SoundSource.HOSTILE, 0.7f, 0.9f + level.random.nextFloat() * 0.2f);
            GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, breeze.getX(), breeze.getY() + breeze.getBbHeight() * 0.55d, breeze.getZ(), 10, 0.35d, 0.3d, 0.35d, 0.02d);
        }
    }

    /**
     * Advances every volley and swirl once per server tick. Entries whose tick returns true are
     * removed.
     */
    public static void tickWindGuardianJunk(MinecraftServer server) {
        int tick = server.getTickCount();
        ACTIVE_WIND_GUARDIAN_JUNK.entrySet().removeIf(entry -> tickWindGuardianJunkProjectile(server, tick, entry.getValue()));
        ACTIVE_WIND_JUNK_SWIRLS.entrySet().removeIf(entry -> {
            boolean finished = tickWindJunkSwirl(server, tick, entry.getValue());
            // An ended swirl tells nearby clients 0 remaining so they stop drawing it.
            if (finished && entry.getValue().level().getServer() == server) {
                syncWindSwirlVisual(entry.getValue().level(), entry.getKey(), 0);
            }
            return finished;
        });
    }

    /**
     * Twelve random tries within a radius clamped to 2–10, 1 to 4 blocks above the centre. If none
     * is clear, the centre plus 2 is returned without a check.
     */
    private static BlockPos findWindDefenderSpawnPosition(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        for (int attempts = 0; attempts < 12; attempts++) {
            int radius = Math.max(2, Math.min(node.radius(), 10));
            int dx = level.random.nextInt(radius * 2 + 1) - radius;
            int dz = level.random.nextInt(radius * 2 + 1) - radius;
            int dy = 1 + level.random.nextInt(4);
            BlockPos candidate = node.center().offset(dx, dy, dz);
            if (GodConsecrationLogic.isInsideConsecratedNodeColumn(node, candidate)) {
                if (!isWindDefenderSpawnClear(level, candidate)) continue;
                return candidate;
            }
        }
        return node.center().above(2);
    }

    /**
     * Checks a 0.6 by 1.8 box at the candidate for collisions.
     */
    private static boolean isWindDefenderSpawnClear(
            ServerLevel level,
            BlockPos candidate
    ) {
        AABB spawnBox = new AABB(
                candidate.getX() + 0.2, candidate.getY(), candidate.getZ() + 0.2,
                candidate.getX() + 0.8, candidate.getY() + 1.8, candidate.getZ() + 0.8
        );
        return level.noCollision(spawnBox);
    }

    /**
     * Score is 3 times the squared distance to the altar plus the squared distance to the
     * guardian. A target 2 blocks from the altar and 10 from the guardian scores 112, while one 5
     * from the altar and 2 from the guardian scores 79 and wins.
     */
    private static LivingEntity findWindDefenderTarget(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node, Breeze breeze) {
        AABB area = new AABB(node.center()).inflate(14.0d, 8.0d, 14.0d);
        Vec3 altarCenter = Vec3.atCenterOf(node.center());
        return GodEntityPresenceIndex.queryLivingEntities(level, area,
                        entity -> isWindConsecratedDefenderEnemy(level, node, entity)
                                && GodConsecrationLogic.canConsecratedDefenderPursue(breeze, entity)).stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(altarCenter) * 3.0d + breeze.distanceToSqr(entity)))
                .orElse(null);
    }

    /**
     * Excludes Wind-consecrated entities, entities in other levels and breezes.
     */
    private static boolean isWindConsecratedDefenderEnemy(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node, LivingEntity entity) {
        if (entity == null || !entity.isAlive() || GodConsecrationLogic.hasConsecratedGod(entity, GodType.WIND)) {
            return false;
        }
        if (entity.level() != level) {
            return false;
        }
        if (entity instanceof Breeze) {
            return false;
        }
        // Players count only when aligned to another god and standing inside the node column.
        // Unaligned players, creative players and spectators never count. Other non-players count
        // only if they are monsters.
        if (entity instanceof ServerPlayer player) {
            if (player.isCreative() || player.isSpectator()) {
                return false;
            }
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
            return alignment != null
                    && alignment.godType() != GodType.WIND
                    && GodConsecrationLogic.isInsideConsecratedNodeColumn(node, player.blockPosition());
        }
        return entity instanceof Monster;
    }

    /**
     * Volley debris floats in the guardian's wind and cannot be picked up. An item like that which
     * no running volley tracks, as after a reload, is a leftover that must not persist.
     */
    public static boolean isTemporaryGuardianDebris(Entity entity) {
        return entity instanceof ItemEntity item
                && (ACTIVE_WIND_GUARDIAN_JUNK.containsKey(item.getUUID()) || item.isNoGravity() && item.hasPickUpDelay());
    }

    /**
     * Ends every volley of this server and removes its debris, as the server stops.
     */
    public static void clearGuardianAttacks(MinecraftServer server) {
        // Discards the debris items and drops their entries. Entries whose level cannot be found
        // are kept.
        ACTIVE_WIND_GUARDIAN_JUNK.values().removeIf(junk -> {
            ServerLevel level = server.getLevel(junk.dimension);
            if (level == null) {
                return false;
            }
            Entity item = level.getEntity(junk.itemId);
            if (item != null) {
                item.discard();
            }
            return true;
        });
    }

    /**
     * Linear scan over every active debris entry.
     */
    private static boolean hasActiveWindGuardianJunk(java.util.UUID guardianId) {
        return ACTIVE_WIND_GUARDIAN_JUNK.values().stream().anyMatch(junk -> junk.guardianId.equals(guardianId));
    }

    /**
     * Three pieces fly when the target is within 6 blocks of the altar or the guardian is at half
     * health or below, otherwise two. Launches fall 22, 27 and 32 ticks out, and each piece
     * expires 70 ticks after its launch.
     */
    private static void beginWindGuardianVolley(ServerLevel level, Breeze breeze, CyriVanWorldData.ConsecratedGroundNode node, LivingEntity target) {
        double altarDistanceSq = target.distanceToSqr(Vec3.atCenterOf(node.center()));
        boolean pressured = altarDistanceSq <= 36.0d || breeze.getHealth() <= breeze.getMaxHealth() * 0.5f;
        int count = pressured ? 3 : 2;
        int now = level.getServer().getTickCount();
        Vec3 start = breeze.position().add(0.0d, breeze.getBbHeight() * 0.72d, 0.0d);

        for (int index = 0; index < count; index++) {
            ItemStack junk = gatherWindGuardianJunk(level, breeze);
            WindDebrisWeight weight = windDebrisWeight(junk);
            ItemEntity item = new ItemEntity(level, start.x, start.y, start.z, junk);
            // The pickup delay of 132 ticks outlasts the latest expiry, 32 + 70 = 102 ticks, so
            // volley debris cannot be collected in flight.
            item.setPickUpDelay(132);
            item.setNoGravity(true);
            item.setDeltaMovement(Vec3.ZERO);
            int launchTick = now + 22 + index * 5;
            int untilTick = launchTick + 70;
            if (level.addFreshEntity(item)) {
                ACTIVE_WIND_GUARDIAN_JUNK.put(item.getUUID(), new WindGuardianJunk(
                        level.dimension(), item.getUUID(), breeze.getUUID(), target.getUUID(), node.id(), weight,
                        level.random.nextDouble() * Math.PI * 2.0d, launchTick, untilTick
                ));
            }
        }

        level.playSound(null, breeze.blockPosition(), SoundEvents.BREEZE_WHIRL, SoundSource.HOSTILE, 0.7f, 0.8f + level.random.nextFloat() * 0.2f);
        GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, start.x, start.y, start.z, 10, 0.45d, 0.3d, 0.45d, 0.015d);
    }

    /**
     * Within 6 blocks, loose debris is reused 65% of the time as a one-item copy, which leaves the
     * original item in place.
     */
    private static ItemStack gatherWindGuardianJunk(ServerLevel level, Breeze breeze) {
        List<ItemEntity> looseDebris = level.getEntitiesOfClass(ItemEntity.class,
                breeze.getBoundingBox().inflate(6.0d),
                item -> item.isAlive() && isWindGuardianDebris(item.getItem()));
        if (!looseDebris.isEmpty() && level.random.nextFloat() < 0.65f) {
            return looseDebris.get(level.random.nextInt(looseDebris.size())).getItem().copyWithCount(1);
        }

        // Otherwise rolls 0–5: 0 or 1 picks light, 5 picks heavy and the rest pick medium. An
        // empty tag falls back to a fixed item.
        TagKey<Item> selectedTag = switch (level.random.nextInt(6)) {
            case 0, 1 -> WIND_GUARDIAN_LIGHT_DEBRIS;
            case 5 -> WIND_GUARDIAN_HEAVY_DEBRIS;
            default -> WIND_GUARDIAN_MEDIUM_DEBRIS;
        };
        ItemStack tagged = BuiltInRegistries.ITEM.getTag(selectedTag)
                .flatMap(items -> items.getRandomElement(level.random))
                .map(holder -> new ItemStack(holder.value()))
                .orElse(ItemStack.EMPTY);
        return tagged.isEmpty() ? fallbackWindGuardianJunk(level) : tagged;
    }

    private static boolean isWindGuardianDebris(ItemStack stack) {
        return stack.is(WIND_GUARDIAN_LIGHT_DEBRIS)
                || stack.is(WIND_GUARDIAN_MEDIUM_DEBRIS)
                || stack.is(WIND_GUARDIAN_HEAVY_DEBRIS);
    }

    private static WindDebrisWeight windDebrisWeight(ItemStack stack) {
        if (stack.is(WIND_GUARDIAN_HEAVY_DEBRIS)) return WindDebrisWeight.HEAVY;
        if (stack.is(WIND_GUARDIAN_LIGHT_DEBRIS)) return WindDebrisWeight.LIGHT;
        return WindDebrisWeight.MEDIUM;
    }

    /**
     * Picks one of eight vanilla items. windDebrisWeight rates items outside the debris tags as
     * medium.
     */
    private static ItemStack fallbackWindGuardianJunk(ServerLevel level) {
        return switch (level.random.nextInt(8)) {
            case 0 -> new ItemStack(Items.STICK);
            case 1 -> new ItemStack(Items.DIRT);
            case 2 -> new ItemStack(Items.COARSE_DIRT);
            case 3 -> new ItemStack(Items.GRAVEL);
            case 4 -> new ItemStack(Items.COBBLESTONE);
            case 5 -> new ItemStack(Items.FEATHER);
            case 6 -> new ItemStack(Items.WHEAT_SEEDS);
            default -> new ItemStack(Items.DEAD_BUSH);
        };
    }

    /**
     * Returns true when the entry is done. Missing levels, items, guardians or targets, expiry, a
     * changed node or a target that is no longer an enemy all end it and discard the item.
     */
    private static boolean tickWindGuardianJunkProjectile(MinecraftServer server, int tick, WindGuardianJunk projectile) {
        ServerLevel level = server.getLevel(projectile.dimension);
        if (level == null) return true;
        Entity entity = level.getEntity(projectile.itemId);
        if (!(entity instanceof ItemEntity item) || !item.isAlive()) return true;
        if (tick > projectile.untilTick) {
            item.discard();
            return true;
        }

        Entity guardianEntity = level.getEntity(projectile.guardianId);
        Entity targetEntity = level.getEntity(projectile.targetId);
        if (!(guardianEntity instanceof Breeze guardian) || !guardian.isAlive() || !(targetEntity instanceof LivingEntity targetLiving) || !targetLiving.isAlive()) {
            item.discard();
            return true;
        }

        CyriVanWorldData.ConsecratedGroundNode node = GodConsecrationLogic.getConsecratedNodeForDefender(level, guardian);
        if (node == null || !node.id().equals(projectile.nodeId) || !isWindConsecratedDefenderEnemy(level, node, targetLiving)) {
            item.discard();
            return true;
        }

        // Before launchTick the item orbits. On the first tick at or after it, the item is
        // launched once.
        if (!projectile.launched) {
            if (tick < projectile.launchTick) {
                orbitWindGuardianJunk(item, guardian, projectile, tick);
                return false;
            }
            launchWindGuardianJunk(level, item, guardian, targetLiving, projectile);
            projectile.launched = true;
            return false;
        }

        // Debris that reaches the ground is removed.
        if (item.onGround()) {
            item.discard();
            return true;
        }

        // The first enemy inside the item's box grown by 0.35 is hit.
        AABB hitBox = item.getBoundingBox().inflate(0.35d);
        LivingEntity hitTarget = level.getEntitiesOfClass(LivingEntity.class, hitBox,
                candidate -> isWindConsecratedDefenderEnemy(level, node, candidate)).stream().findFirst().orElse(null);
        if (hitTarget == null) {
            if (tick % 3 == 0) {
                GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, item.getX(), item.getY() + 0.05d, item.getZ(), 1, 0.03d, 0.03d, 0.03d, 0.0d);
            }
            return false;
        }

        // Magic damage by weight. Knockback follows the horizontal flight direction with a lift of
        // 0.12 for heavy and 0.07 otherwise.
        hitTarget.hurt(level.damageSources().magic(), projectile.weight.damage);
        Vec3 impact = item.getDeltaMovement();
        Vec3 horizontal = new Vec3(impact.x, 0.0d, impact.z);
        if (horizontal.lengthSqr() > 0.0001d) {
            Vec3 push = horizontal.normalize().scale(projectile.weight.knockback);
            hitTarget.push(push.x, projectile.weight == WindDebrisWeight.HEAVY ? 0.12d : 0.07d, push.z);
            hitTarget.hurtMarked = true;
        }
        // Medium and heavy hits also start a guardian swirl on the target.
        if (projectile.weight != WindDebrisWeight.LIGHT) {
            beginWindJunkSwirl(level, hitTarget);
        }
        item.discard();
        return true;
    }

    private static void orbitWindGuardianJunk(ItemEntity item, Breeze guardian, WindGuardianJunk projectile, int tick) {
        // Progress rises over the 22 ticks before launch. With launchTick 122, tick 111 gives 1 -
        // 11/22 = 0.5, and the angle has turned 3.5π at launch.
        double progress = Math.max(0.0d, Math.min(1.0d, 1.0d - (projectile.launchTick - tick) / 22.0d));
        double angle = projectile.phase + progress * Math.PI * 3.5d;
        double radius = 0.75d + projectile.weight.ordinal() * 0.14d;
        double height = guardian.getBbHeight() * 0.72d + Math.sin(angle * 1.7d) * 0.18d;
        item.setPos(guardian.getX() + Math.cos(angle) * radius, guardian.getY() + height, guardian.getZ() + Math.sin(angle) * radius);
        item.setDeltaMovement(Vec3.ZERO);
        item.setNoGravity(true);
    }

    /**
     * Aims at 55% of the target's height. A zero-length direction falls back to the guardian's
     * look.
     */
    private static void launchWindGuardianJunk(ServerLevel level, ItemEntity item, Breeze guardian, LivingEntity target, WindGuardianJunk projectile) {
        Vec3 start = item.position();
        Vec3 end = target.position().add(0.0d, target.getBbHeight() * 0.55d, 0.0d);
        Vec3 direction = end.subtract(start);
        if (direction.lengthSqr() < 0.0001d) direction = guardian.getLookAngle();
        Vec3 spread = new Vec3(
                level.random.nextGaussian() * projectile.weight.inaccuracy,
                level.random.nextGaussian() * projectile.weight.inaccuracy * 0.5d,
                level.random.nextGaussian() * projectile.weight.inaccuracy
        );
        item.setNoGravity(false);
        // Gaussian spread (halved vertically) is added, the direction is renormalized and scaled
        // to the weight's speed, and a 0.08 lift is added. Gravity is switched back on.
        item.setDeltaMovement(direction.normalize().add(spread).normalize().scale(projectile.weight.speed).add(0.0d, 0.08d, 0.0d));
        level.playSound(null, guardian.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.HOSTILE, 0.65f, 0.8f + level.random.nextFloat() * 0.3f);
        GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, start.x, start.y, start.z, 4, 0.08d, 0.08d, 0.08d, 0.01d);
    }

    /**
     * Every 30 ticks, a target within 6 blocks of the altar horizontally is pushed outward by 0.58
     * and up by 0.18.
     */
    private static void applyWindGuardianAltarPressure(ServerLevel level, Breeze guardian, CyriVanWorldData.ConsecratedGroundNode node, LivingEntity target) {
        if (Math.floorMod(guardian.tickCount + guardian.getId(), 30) != 0) {
            return;
        }
        Vec3 altarCenter = Vec3.atCenterOf(node.center());
        Vec3 offset = target.position().subtract(altarCenter);
        Vec3 horizontal = new Vec3(offset.x, 0.0d, offset.z);
        double rangeSq = 36.0d;
        if (horizontal.lengthSqr() < 0.0001d || horizontal.lengthSqr() > rangeSq) {
            return;
        }
        Vec3 push = horizontal.normalize().scale(0.58d);
        target.push(push.x, 0.18d, push.z);
        target.hurtMarked = true;
        level.playSound(null, target.blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.HOSTILE, 0.7f, 0.95f + level.random.nextFloat() * 0.15f);
        GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, target.getX(), target.getY() + target.getBbHeight() * 0.45d, target.getZ(), 10, 0.35d, 0.3d, 0.35d, 0.035d);
    }

    /**
     * Guardian swirls last 34 ticks and have no caster.
     */
    private static void beginWindJunkSwirl(ServerLevel level, LivingEntity target) {
        beginWindJunkSwirl(level, target, 34, null);
    }

    private static boolean beginWindJunkSwirl(
            ServerLevel level,
            LivingEntity target,
            int duration,
            java.util.UUID casterId
    ) {
        // Refuses a target that is already swirled, or any new swirl once 64 are active.
        if (ACTIVE_WIND_JUNK_SWIRLS.containsKey(target.getUUID()) || ACTIVE_WIND_JUNK_SWIRLS.size() >= 64) return false;
        int untilTick = level.getServer().getTickCount() + duration;
        double phase = level.random.nextDouble() * Math.PI * 2.0d;
        // The escape policy starts from the captive's current shift state, so a shift already held
        // at capture is not counted as a new press.
        WindSwirlPolicy escape = new WindSwirlPolicy(target instanceof Player player && player.isShiftKeyDown());
        ACTIVE_WIND_JUNK_SWIRLS.put(target.getUUID(), new WindJunkSwirl(level, target.getUUID(), casterId, untilTick, duration, phase, escape));
        syncWindSwirlVisual(level, target.getUUID(), duration);
        // Only guardian swirls add hidden slow falling, lasting 20 ticks past the swirl.
        if (casterId == null) {
            target.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.SLOW_FALLING, duration + 20, 0), target);
        }
        level.playSound(null, target.blockPosition(), SoundEvents.BREEZE_WHIRL, SoundSource.HOSTILE, 0.75f, 1.1f);
        GodEvents.broadcastServerParticles(level, ParticleTypes.CLOUD, target.getX(), target.getY() + target.getBbHeight() * 0.5d, target.getZ(), 12, 0.25d, 0.35d, 0.25d, 0.02d);
        if (target instanceof ServerPlayer captive) {
            captive.displayClientMessage(Component.translatable("cyrivan.wind_swirl.struggle", 0, 3), true);
        }
        return true;
    }

    /**
     * Returns true once the swirl ends: on expiry, another server, an invalid target, a failed
     * caster check or an escape.
     */
    private static boolean tickWindJunkSwirl(MinecraftServer server, int tick, WindJunkSwirl swirl) {
        ServerLevel level = swirl.level();
        if (level.getServer() != server || tick >= swirl.untilTick()) return true;
        Entity entity = level.getEntity(swirl.targetId());
        if (!(entity instanceof LivingEntity target) || !target.isAlive() || target.isInvulnerable()
                || target.isPassenger() || target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return true;
        }
        // A caster's swirl ends as soon as the caster is offline, dead, spectating, in another
        // level, no longer Wind, or may no longer harm the target.
        if (swirl.casterId() != null) {
            ServerPlayer caster = server.getPlayerList().getPlayer(swirl.casterId());
            if (caster == null
                    || !caster.isAlive()
                    || caster.isSpectator()
                    || caster.serverLevel() != level
                    || CyriVanSavedData.get(level).getGod(caster.getUUID()).orElse(null) != GodType.WIND
                    || caster.isAlliedTo(target)
                    || !caster.canAttack(target)
                    || target instanceof Player other && (
                            !caster.canHarmPlayer(other)
                                    || CyriVanSavedData.get(level).getGod(other.getUUID()).orElse(null) == GodType.WIND
                    )) return true;
        }
        if (target instanceof ServerPlayer captive) {
            // When update reports enough presses the captive escapes. Otherwise a changed press
            // count refreshes the struggle message.
            int before = swirl.escape().presses();
            if (swirl.escape().update(captive.isShiftKeyDown())) {
                captive.hurtMarked = true;
                captive.displayClientMessage(Component.translatable("cyrivan.wind_swirl.escaped"), true);
                return true;
            }
            if (before != swirl.escape().presses()) {
                captive.displayClientMessage(Component.translatable(
                        "cyrivan.wind_swirl.struggle",
                        swirl.escape().presses(),
                        3
                ), true);
            }
        }
        // Progress runs from 0 to 1. With duration 100 and 25 ticks remaining it is 0.75.
        int remaining = swirl.untilTick() - tick;
        double progress = 1.0d - (double) remaining / swirl.duration();
        target.setDeltaMovement(WindSwirlPolicy.movement(
                target.getDeltaMovement(), swirl.phase(), progress, 0.17d, 0.155d
        ));
        target.fallDistance = 0.0f;
        target.hurtMarked = true;
        // Visuals are resent every 10 ticks, staggered by entity id.
        if (Math.floorMod(tick + target.getId(), 10) == 0) {
            syncWindSwirlVisual(level, target.getUUID(), remaining);
        }
        return false;
    }

    /**
     * Sends the remaining time to players within 48 blocks of the target. A remaining time of 0
     * clears the visual.
     */
    private static void syncWindSwirlVisual(ServerLevel level, java.util.UUID targetId, int remaining) {
        Entity target = level.getEntity(targetId);
        if (target == null) return;
        WindSwirlVisualPacket packet = new WindSwirlVisualPacket(targetId, target.getId(), level.dimension().location(), remaining);
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(target) <= 48.0d * 48.0d) {
                CyriVanNetwork.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Casts the guidance range from the eyes. It takes a direct entity hit, else a soft lock, and
     * the nearer of the entity and block hits wins.
     */
    private static WindGuidedArrow createWindGuidedArrow(ServerLevel level, ServerPlayer player, AbstractArrow arrow) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(GodTuning.windArrowGuidanceRange()));
        BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                player,
                start,
                end,
                new AABB(start, end).inflate(1.0d),
                entity -> isWindArrowTargetable(player, entity),
                GodTuning.windArrowGuidanceRange() * GodTuning.windArrowGuidanceRange()
        );
        if (entityHit == null) {
            entityHit = findWindArrowSoftLockTarget(level, player, start, end, look);
        }

        // A missing hit counts as infinitely far, so with no block hit any entity hit wins.
        double blockDistance = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation().distanceToSqr(start) : Double.MAX_VALUE;
        double entityDistance = entityHit != null ? entityHit.getLocation().distanceToSqr(start) : Double.MAX_VALUE;
        java.util.UUID targetEntityId = null;
        Vec3 targetPos = null;
        if (entityHit != null && entityDistance < blockDistance) {
            targetEntityId = entityHit.getEntity().getUUID();
            targetPos = entityHit.getEntity().position().add(0.0d, entityHit.getEntity().getBbHeight() * 0.45d, 0.0d);
        } else if (blockHit.getType() == HitResult.Type.BLOCK) {
            targetPos = blockHit.getLocation();
        }
        if (targetPos == null) {
            return null;
        }
        // A target entity's point is fixed here at 45% of its height. Guidance lasts the tuned
        // number of ticks from now.
        return new WindGuidedArrow(level.dimension(), arrow.getUUID(), targetEntityId, targetPos, level.getServer().getTickCount() + GodTuning.windArrowGuidanceTicks());
    }

    /**
     * Scores candidates as offRay * 4 plus the squared distance along the ray. An entity 1 block
     * off the ray and 5 away scores 4 + 25 = 29.
     */
    private static EntityHitResult findWindArrowSoftLockTarget(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, Vec3 look) {
        Entity bestEntity = null;
        Vec3 bestPoint = null;
        double bestScore = Double.MAX_VALUE;
        AABB searchBox = new AABB(start, end).inflate(GodTuning.windArrowLockRadius());
        for (Entity entity : level.getEntities(player, searchBox, candidate -> isWindArrowTargetable(player, candidate))) {
            AABB bounds = entity.getBoundingBox().inflate(0.35d);
            Vec3 center = bounds.getCenter();
            Vec3 toTarget = center.subtract(start);
            double distance = toTarget.length();
            if (distance <= 0.0001d) {
                continue;
            }
            // Candidates outside the tuned cone (dot below windArrowLockMinDot) are skipped.
            double alignment = look.dot(toTarget.normalize());
            if (alignment < GodTuning.windArrowLockMinDot()) {
                continue;
            }
            // The entry point into the box grown by 0.35 is used, or its centre when the segment
            // misses the box.
            java.util.Optional<Vec3> clip = bounds.clip(start, end);
            Vec3 hitPoint = clip.orElse(center);
            double offRay = hitPoint.distanceTo(getClosestPointOnSegment(start, end, hitPoint));
            if (offRay > GodTuning.windArrowLockRadius()) {
                continue;
            }
            double score = offRay * 4.0d + hitPoint.distanceToSqr(start);
            if (score < bestScore) {
                bestScore = score;
                bestEntity = entity;
                bestPoint = hitPoint;
            }
        }
        return bestEntity != null && bestPoint != null ? new EntityHitResult(bestEntity, bestPoint) : null;
    }

    /**
     * Projects the point onto the segment and clamps t to [0, 1]. A degenerate segment returns
     * start.
     */
    private static Vec3 getClosestPointOnSegment(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.subtract(start);
        double lengthSq = segment.lengthSqr();
        if (lengthSq <= 0.0001d) {
            return start;
        }
        double t = point.subtract(start).dot(segment) / lengthSq;
        t = Math.max(0.0d, Math.min(1.0d, t));
        return start.add(segment.scale(t));
    }

    /**
     * Excludes null, non-pickable entities, the shooter and Wind-aligned players.
     */
    private static boolean isWindArrowTargetable(ServerPlayer shooter, Entity entity) {
        if (entity == null || !entity.isPickable() || entity == shooter) {
            return false;
        }
        return !(entity instanceof ServerPlayer targetPlayer) || !GodCombatLogic.isWindAligned(targetPlayer);
    }
}
