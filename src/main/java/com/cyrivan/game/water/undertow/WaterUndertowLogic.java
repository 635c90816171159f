/*
 * Drags living entities that are in deep water down toward the bottom for a Water-aligned caster.
 * activate checks the caster's god and power access, then registers every nearby living entity
 * with enough water below it and gives each an opening downward push. Targets are tracked in two
 * shared concurrent collections: a set of target ids and a map from target id to caster id. tick
 * reads them on every tick to keep pulling a target until it dies, leaves the water or lands on
 * solid ground. Each velocity change is sent to player clients, and viewers within range get
 * visual update or clear packets.
 */
package com.cyrivan.game.water.undertow;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.water.WaterBloodSeaLogic;
import com.cyrivan.game.water.WaterPowerAccessLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.water.WaterUndertowVisualPacket;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WaterUndertowLogic {
    /**
     * Kept squared so sendVisual can compare it directly with distanceToSqr; viewers more than 96
     * blocks away get no packets.
     */
    private static final double VISUAL_RANGE_SQUARED = 96.0 * 96.0;
    /**
     * An entity is pulled only while its id is in this set; tick returns at once for any other
     * entity.
     */
    private static final Set<UUID> ACTIVE_TARGETS = ConcurrentHashMap.newKeySet();
    /**
     * Maps each target id to its caster's id, for blood sea contact and for the owner field of
     * visual packets; entries are added and removed together with ACTIVE_TARGETS.
     */
    private static final Map<UUID, UUID> CASTERS = new ConcurrentHashMap<>();

    private WaterUndertowLogic() {
    }

    /**
     * Returns 1 when at least one entity was caught and 0 otherwise. In the wrong-god and no-power
     * cases the caster only gets a message, and the sound and success message play only when
     * something was affected.
     */
    public static int activate(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.WATER) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.WATER.displayName()));
            return 0;
        }
        if (!WaterPowerAccessLogic.canUsePowers(player)) {
            GodSupportLogic.showTransientPlayerMessage(
                    player, Component.translatable("cyrivan.ability.undertow.needs_water"));
            return 0;
        }
        ServerLevel level = player.serverLevel();
        // The box is centred on the caster's block, widened by the tuned range horizontally and by
        // a fixed 6 blocks vertically.
        AABB area = new AABB(player.blockPosition()).inflate(GodTuning.waterUndertowRange(), 6.0, GodTuning.waterUndertowRange());
        int affected = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, entity -> entity.isAlive() && entity != player)) {
            // The depth check starts at the target's own block, so the entity must be in water
            // with at least the tuned minimum depth of water counted from there downward.
            if (target.isInWaterOrBubble() && hasWaterDepthBelow(
                    level, target.blockPosition(), GodTuning.waterUndertowMinDepth())) {
                apply(target, player);
                affected++;
            }
        }
        if (affected == 0) {
            return 0;
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, SoundSource.PLAYERS, 1.2F, 0.85F);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.undertow"));
        return 1;
    }

    /**
     * Meant to run every tick for each living entity; the set lookup makes untracked entities
     * return cheaply.
     */
    public static void tick(LivingEntity target) {
        if (!ACTIVE_TARGETS.contains(target.getUUID())) {
            return;
        }
        boolean alive = target.isAlive();
        boolean inWater = target.isInWaterOrBubble();
        // The floor test runs only for a live entity in water, because termination ignores it in
        // every other case.
        Termination termination = termination(alive, inWater, alive && inWater && hasReachedFloor(target));
        if (termination == Termination.INVALID) {
            clear(target);
            return;
        }
        // Tracking is removed first, and then downward speed is cancelled so the target stops
        // pressing into the floor.
        if (termination == Termination.FLOOR) {
            clear(target);
            applyFloorStop(target);
            return;
        }
        Motion next = continuingMotion(
                target.getDeltaMovement(), target instanceof Player, GodTuning.waterUndertowVerticalPull());
        applyMotion(target, next);
        // Each tick of pulling counts as another ability contact, with the caster looked up by id
        // from the server's player list.
        if (target.level() instanceof ServerLevel level) {
            UUID owner = CASTERS.get(target.getUUID());
            if (owner != null) {
                WaterBloodSeaLogic.abilityContact(level.getServer().getPlayerList().getPlayer(owner), target);
            }
        }
        // Visual refreshes go out only on even tickCount values, which is every second tick.
        if (target.level() instanceof ServerLevel visualLevel && (target.tickCount & 1) == 0) {
            sendVisual(visualLevel, target, WaterUndertowVisualPacket.update(
                    CASTERS.getOrDefault(target.getUUID(), WaterUndertowVisualPacket.NO_OWNER),
                    target.getUUID(), target.getId(), target.tickCount));
        }
    }

    /**
     * Drops tracking by id without sending a visual clear packet, unlike clear(LivingEntity); a
     * null id is ignored.
     */
    public static void clear(UUID targetId) {
        if (targetId != null) {
            ACTIVE_TARGETS.remove(targetId);
            CASTERS.remove(targetId);
        }
    }

    /**
     * Forgets all targets at once without sending any packets.
     */
    public static void clearAll() {
        ACTIVE_TARGETS.clear();
        CASTERS.clear();
    }

    /**
     * For a player at rest, y = min(0 - 0.65, -0.8) = -0.8 and x and z are scaled by 0.72. For a
     * non-player, y = min(-0.35, -0.35) = -0.35. A target already sinking faster than these floors
     * is pushed faster still by the impulse.
     */
    static Motion openingMotion(Vec3 current, boolean playerTarget) {
        double openingSink = playerTarget ? -0.8D : -0.35D;
        double verticalImpulse = playerTarget ? 0.65D : 0.35D;
        double horizontalDrag = playerTarget ? 0.72D : 0.85D;
        return new Motion(current.x * horizontalDrag, Math.min(current.y - verticalImpulse, openingSink),
                current.z * horizontalDrag);
    }

    /**
     * This keeps y between the terminal and the minimum sink speed. Example for a player with a
     * pull of 0.1: the pull becomes 0.24. From y -0.5 the result is min(-0.74, -0.7) = -0.74, and
     * max(-0.74, -1.35) leaves it at -0.74. From y -1.3 the raw -1.54 is clamped to -1.35.
     */
    static Motion continuingMotion(Vec3 current, boolean playerTarget, double configuredPull) {
        double verticalPull = configuredPull * (playerTarget ? 2.4D : 1.0D);
        double minimumSinkSpeed = playerTarget ? -0.7D : -0.35D;
        double terminalSinkSpeed = playerTarget ? -1.35D : -0.9D;
        double horizontalDrag = playerTarget ? 0.78D : 0.92D;
        double pulledY = Math.max(Math.min(current.y - verticalPull, minimumSinkSpeed), terminalSinkSpeed);
        return new Motion(current.x * horizontalDrag, pulledY, current.z * horizontalDrag);
    }

    /**
     * Death or leaving the water takes priority over reaching the floor, so FLOOR is returned only
     * for a live target still in water.
     */
    static Termination termination(boolean alive, boolean inWater, boolean reachedFloor) {
        if (!alive || !inWater) {
            return Termination.INVALID;
        }
        return reachedFloor ? Termination.FLOOR : Termination.NONE;
    }

    /**
     * The target is registered before the first push so the next tick continues the pull.
     * Activating again on a target that is already tracked replaces its caster.
     */
    private static void apply(LivingEntity target, ServerPlayer owner) {
        ACTIVE_TARGETS.add(target.getUUID());
        CASTERS.put(target.getUUID(), owner.getUUID());
        WaterBloodSeaLogic.abilityContact(owner, target);
        applyMotion(target, openingMotion(target.getDeltaMovement(), target instanceof Player));
        if (target.level() instanceof ServerLevel level) {
            sendVisual(level, target, WaterUndertowVisualPacket.update(
                    owner.getUUID(), target.getUUID(), target.getId(), target.tickCount));
        }
    }

    /**
     * hasImpulse and hurtMarked make the server send the new velocity. Resetting fallDistance
     * keeps the fast descent from adding up to fall damage, and swimming is turned off for
     * players.
     */
    private static void applyMotion(LivingEntity target, Motion motion) {
        target.setDeltaMovement(motion.x(), motion.y(), motion.z());
        if (target instanceof Player) {
            target.setSwimming(false);
        }
        target.hasImpulse = true;
        target.hurtMarked = true;
        target.fallDistance = 0;
        syncPlayerMotion(target);
    }

    private static void applyFloorStop(LivingEntity target) {
        Vec3 current = target.getDeltaMovement();
        // Keeps any upward motion, removes downward motion and damps horizontal speed by 0.82.
        target.setDeltaMovement(current.x * 0.82D, Math.max(0.0D, current.y), current.z * 0.82D);
        target.hasImpulse = true;
        target.hurtMarked = true;
        target.fallDistance = 0;
        syncPlayerMotion(target);
    }

    /**
     * Only ServerPlayer targets get an explicit motion packet sent over their own connection.
     */
    private static void syncPlayerMotion(LivingEntity target) {
        if (target instanceof ServerPlayer serverPlayer) {
            serverPlayer.connection.send(new ClientboundSetEntityMotionPacket(serverPlayer));
        }
    }

    /**
     * A visual clear packet is sent only when the target was actually tracked, since remove
     * returns false otherwise.
     */
    public static void clear(LivingEntity target) {
        if (target != null && ACTIVE_TARGETS.remove(target.getUUID())) {
            CASTERS.remove(target.getUUID());
            if (target.level() instanceof ServerLevel level) {
                sendVisual(level, target, WaterUndertowVisualPacket.clear(target.getUUID(), target.getId()));
            }
        }
    }

    /**
     * The target counts as on the floor if it is on the ground. Otherwise the block 0.12 below the
     * bottom of its bounding box must be non-air, not water, and have a collision shape.
     */
    private static boolean hasReachedFloor(LivingEntity target) {
        if (!target.isInWaterOrBubble()) {
            return false;
        }
        if (target.onGround()) {
            return true;
        }
        BlockPos floorPos = BlockPos.containing(target.getX(), target.getBoundingBox().minY - 0.12D, target.getZ());
        BlockState floorState = target.level().getBlockState(floorPos);
        return !floorState.isAir()
                && !target.level().getFluidState(floorPos).is(FluidTags.WATER)
                && !floorState.getCollisionShape(target.level(), floorPos).isEmpty();
    }

    /**
     * Checks requiredDepth blocks from origin downward, origin included; for example, a depth of 3
     * at y 60 checks y 60, 59 and 58. A depth of zero or less returns true even with a null level,
     * and a null level or origin with a positive depth returns false.
     */
    static boolean hasWaterDepthBelow(Level level, BlockPos origin, int requiredDepth) {
        if (level == null || origin == null || requiredDepth <= 0) {
            return requiredDepth <= 0;
        }
        BlockPos.MutableBlockPos cursor = origin.mutable();
        for (int i = 0; i < requiredDepth; i++) {
            if (!level.getFluidState(cursor).is(FluidTags.WATER)) {
                return false;
            }
            cursor.move(0, -1, 0);
        }
        return true;
    }

    /**
     * Range is measured from the target's position, not the caster's.
     */
    private static void sendVisual(ServerLevel level, LivingEntity target, WaterUndertowVisualPacket packet) {
        Vec3 origin = target.position();
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(origin) <= VISUAL_RANGE_SQUARED) {
                CyriVanNetwork.sendToPlayer(viewer, packet);
            }
        }
    }

    enum Termination {
        NONE,
        INVALID,
        FLOOR
    }

    record Motion(double x, double y, double z) {
    }
}
