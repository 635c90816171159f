/*
 * Lets a fungal caster steer a host that FungalAssimilationLogic already controls, for up to 400
 * ticks, using control packets from the caster's client. activate is a toggle: an active link is
 * released, and the host bursts through FungalRuptureLogic if rupture was asked for and the link
 * is still valid. Otherwise activate targets a visible eligible entity within 12 blocks and calls
 * begin. Each Link is stored under both the caster's and the host's UUID. tickCaster freezes the
 * caster's horizontal motion, while maintainHost validates the link, renews the infection and
 * moves the host from the latest input; release removes the link from both maps and syncs the
 * caster.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.ServerPlayerInputSanitizer;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.UndeathPossessionControlPacket;
import com.cyrivan.network.undeath.UndeathPossessionSyncPacket;
import com.cyrivan.registry.GodEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Cordyceps: a fungal caster drives an infected host body and may burst it on release. */
public final class FungalCordycepsLogic {
    /**
     * LEASH_SQUARED is 1024, a 32-block leash between host and caster, checked both in valid and
     * before every driven move.
     */
    private static final double CAST_RANGE = 12.0, LEASH_SQUARED = 32.0 * 32.0;
    static final int DURATION_TICKS = 400;
    private static final Map<UUID, Link> CASTERS = new HashMap<>();
    private static final Map<UUID, Link> HOSTS = new HashMap<>();

    /**
     * One Link object is shared by both maps; lookups also compare entity identity so a UUID now
     * bound to another entity object is ignored.
     */
    private static final class Link {
        final ServerPlayer caster; final LivingEntity host; final ServerLevel level; final long until;
        long lastAttack; long lastInput; UndeathPossessionControlPacket input;
        /**
         * lastAttack starts 12 ticks in the past so the first attack input can strike at once,
         * since strike needs a 12-tick gap.
         */
        Link(ServerPlayer caster, LivingEntity host) { this.caster = caster; this.host = host; level = caster.serverLevel(); until = level.getGameTime() + DURATION_TICKS; lastAttack = level.getGameTime() - 12L; }
    }

    private FungalCordycepsLogic() {}
    public static boolean driving(ServerPlayer player) { Link link = CASTERS.get(player.getUUID()); return link != null && link.caster == player; }
    public static boolean locksBody(LivingEntity living) { return FungalAssimilationLogic.controlled(living) || living instanceof ServerPlayer player && driving(player); }
    static boolean hosting(LivingEntity living) { Link link = HOSTS.get(living.getUUID()); return link != null && link.host == living; }

    /**
     * Returns 2 when an existing link is ended, 1 when a new link forms and 0 when no host could
     * be taken.
     */
    static int activate(ServerPlayer caster, boolean rupture) {
        Link active = CASTERS.get(caster.getUUID());
        if (active != null && active.caster == caster) {
            // validity is read before release so the burst happens only if the link was still
            // intact when the caster let go.
            boolean valid = rupture && valid(active); release(active);
            if (valid) FungalRuptureLogic.burst(caster, active.host); else message(caster, "release");
            return 2;
        }
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(caster, CAST_RANGE, host -> eligibleHost(caster, host));
        if (target == null || !FungalAssimilationLogic.visible(caster.serverLevel(), caster, target) || !begin(caster, target)) { message(caster, "no_host"); return 0; }
        GodSupportLogic.showTransientPlayerMessage(caster, Component.translatable("cyrivan.ability.cordyceps.linked", target.getDisplayName()));
        if (target instanceof ServerPlayer player) message(player, "taken");
        return 1;
    }

    static boolean begin(ServerPlayer caster, LivingEntity host) {
        // Either side already being linked blocks a new link, and 144 is 12 squared, matching
        // CAST_RANGE.
        if (CASTERS.containsKey(caster.getUUID()) || HOSTS.containsKey(host.getUUID()) || !validCaster(caster) || !eligibleHost(caster, host)
            || caster.distanceToSqr(host) > 12.0 * 12.0) return false;
        Link link = new Link(caster, host); CASTERS.put(caster.getUUID(), link); HOSTS.put(host.getUUID(), link);
        // Clearing the mob's target and path stops its own AI from fighting the driven movement.
        caster.stopUsingItem(); host.stopUsingItem(); if (host instanceof Mob mob) { mob.setTarget(null); mob.getNavigation().stop(); }
        renewInfection(host); sync(caster, host); return true;
    }

    /**
     * Axes and angles are sanitized while the button flags pass through; the timestamp lets drive
     * ignore input more than 8 ticks old.
     */
    public static boolean receiveInput(ServerPlayer player, UndeathPossessionControlPacket received) {
        Link link = CASTERS.get(player.getUUID()); if (link == null || link.caster != player) return false;
        link.input = new UndeathPossessionControlPacket(ServerPlayerInputSanitizer.axis(received.forward()), ServerPlayerInputSanitizer.axis(received.strafe()),
            ServerPlayerInputSanitizer.yaw(received.yaw()), ServerPlayerInputSanitizer.pitch(received.pitch()), received.crouching(), received.jumping(), received.sprinting(), received.attacking());
        link.lastInput = link.level.getGameTime(); return true;
    }

    /**
     * Releases when the link fails or the caster is hurt; otherwise it zeroes horizontal velocity
     * but keeps vertical, so the caster stands still yet can still fall.
     */
    static void tickCaster(ServerPlayer player) { Link link = CASTERS.get(player.getUUID()); if (link == null || link.caster != player) return; if (!valid(link) || player.hurtTime > 0) { release(link); return; } player.setSprinting(false); player.setShiftKeyDown(false); Vec3 velocity = player.getDeltaMovement(); player.setDeltaMovement(0, velocity.y, 0); }

    /**
     * Returns true only while this entity is being driven by a valid link.
     */
    static boolean maintainHost(LivingEntity host) {
        Link link = HOSTS.get(host.getUUID()); if (link == null || link.host != host) return false;
        if (!valid(link)) { release(link); return false; } renewInfection(host); drive(link); return true;
    }

    /**
     * Handles the entity as host, caster or both, releasing each link it owns.
     */
    public static void unbind(LivingEntity entity) { Link host = HOSTS.get(entity.getUUID()); if (host != null && host.host == entity) release(host); Link caster = CASTERS.get(entity.getUUID()); if (caster != null && caster.caster == entity) release(caster); }
    /**
     * Drops links for a stopping server without the release sync.
     */
    static void clear(MinecraftServer server) { HOSTS.entrySet().removeIf(entry -> entry.getValue().level.getServer() == server); CASTERS.entrySet().removeIf(entry -> entry.getValue().level.getServer() == server); }

    private static void release(Link link) {
        // The two-argument remove deletes only when the key still maps to this exact Link. If the
        // caster entry was already gone, the method stops, so cleanup and the sync run once.
        HOSTS.remove(link.host.getUUID(), link); if (!CASTERS.remove(link.caster.getUUID(), link)) return;
        link.host.setSprinting(false); link.host.setShiftKeyDown(false); sync(link.caster, null);
    }
    private static void sync(ServerPlayer player, LivingEntity host) { if (!player.isRemoved()) CyriVanNetwork.sendToPlayer(player, new UndeathPossessionSyncPacket(host != null, host == null ? -1 : host.getId())); }
    /**
     * The link holds only while the caster stays in the original level, time is before until, the
     * caster is unhurt and valid, the host stays eligible and within the leash.
     */
    private static boolean valid(Link link) { return link.caster.serverLevel() == link.level && link.level.getGameTime() < link.until && validCaster(link.caster)
        && link.caster.hurtTime == 0 && eligibleHost(link.caster, link.host) && link.host.distanceToSqr(link.caster) <= LEASH_SQUARED; }
    private static boolean validCaster(ServerPlayer caster) { return caster.isAlive() && !caster.isSpectator() && !caster.isRemoved() && !caster.isPassenger() && !caster.isVehicle()
        && !SpiritDreamInvitations.active(caster) && CyriVanSavedData.get(caster.serverLevel()).getGod(caster.getUUID()).orElse(null) == GodType.FUNGAL; }
    /**
     * The host must already be controlled by assimilation and attackable. Player hosts also need
     * harm permission and must not be possessing, dreaming or driving; mob hosts need AI and must
     * not be tame or undeath minions.
     */
    private static boolean eligibleHost(ServerPlayer caster, LivingEntity host) {
        if (host == caster || host.level() != caster.level() || !host.isAlive() || host.isRemoved() || host.isInvulnerable() || !caster.canAttack(host)
            || caster.isAlliedTo(host) || host.isPassenger() || host.isVehicle() || FungalInfectionGrowthLogic.protectedFromExposure(host)
            || !FungalAssimilationLogic.controlled(host) || GodUndeathLogic.isUndeathCorpse(host)) return false;
        if (host instanceof ServerPlayer player) return mayHarm(caster, player) && !SpiritDreamInvitations.active(player)
            && !GodUndeathLogic.hasActivePossession(player) && !driving(player);
        return host instanceof Mob mob && !mob.isNoAi() && !GodCombatLogic.isUndeathMinion(mob) && (!(mob instanceof TamableAnimal tame) || !tame.isTame());
    }
    /**
     * Players are harmable only outside creative mode, with PvP enabled on the server, and when
     * canHarmPlayer allows it.
     */
    static boolean mayHarm(ServerPlayer caster, LivingEntity target) {
        return target != caster && target.isAlive() && !target.isInvulnerable() && !target.isSpectator() && !caster.isAlliedTo(target)
            && (!(target instanceof Player player) || !player.isCreative() && caster.serverLevel().getServer().isPvpAllowed() && caster.canHarmPlayer(player));
    }
    /**
     * Only an existing finite infection with under 40 ticks left is topped up to 400, keeping its
     * amplifier and display flags; a host without the effect gets none.
     */
    private static void renewInfection(LivingEntity host) { MobEffectInstance effect = host.getEffect(GodEffects.FUNGAL_INFECTION); if (effect != null && !effect.isInfiniteDuration() && effect.getDuration() < 40)
        host.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, DURATION_TICKS, effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon())); }

    private static void drive(Link link) {
        LivingEntity host = link.host; UndeathPossessionControlPacket input = link.input;
        // With no input, or input older than 8 ticks, the host stops being steered but its link
        // still holds.
        if (input == null || link.level.getGameTime() - link.lastInput > 8) return;
        host.setYRot(input.yaw()); host.setXRot(input.pitch()); host.setYHeadRot(input.yaw()); host.setYBodyRot(input.yaw());
        host.setShiftKeyDown(input.crouching()); host.setSprinting(input.sprinting() && !input.crouching() && input.forward() > 0);
        // The look vector uses pitch 0 so movement stays horizontal, and strafe runs along the
        // perpendicular (-z, x). Forward 1 with strafe 1 gives length √2, which is then normalized
        // to 1.
        Vec3 look = Vec3.directionFromRotation(0, input.yaw()); Vec3 movement = look.scale(input.forward()).add(-look.z * input.strafe(), 0, look.x * input.strafe());
        if (movement.lengthSqr() > 1) movement = movement.normalize();
        // A speed attribute of 0.1 stays inside [0.08, 0.35] and gives 0.085 when walking, or
        // 0.102 when sprinting.
        double speed = 0.85 * attribute(host, Attributes.MOVEMENT_SPEED, 0.2, 0.08, 0.35) * (host.isSprinting() ? 1.2 : 1.0) * (input.crouching() ? 0.4 : 1.0) * (host.isInWater() ? 0.55 : 1.0);
        boolean playerHost = host instanceof ServerPlayer; boolean jump = input.jumping() && host.onGround();
        // Player hosts get hand-applied gravity, (vy − 0.08) × 0.98 capped at −0.65, while mob
        // hosts keep their own physics.
        double vertical = playerHost ? (host.onGround() ? 0.0 : Math.max(-0.65, (host.getDeltaMovement().y - 0.08) * 0.98)) : 0.0;
        if (playerHost) { if (jump) vertical = 0.42; if (host.isInWater()) vertical = input.jumping() ? 0.1 : -0.03; }
        Vec3 delta = movement.scale(speed).add(0, vertical, 0);
        // The move happens only if every chunk around the swept path is loaded and the destination
        // stays within the leash.
        AABB path = host.getBoundingBox().expandTowards(delta).inflate(0.5);
        if (link.level.hasChunksAt(BlockPos.containing(path.minX, path.minY, path.minZ), BlockPos.containing(path.maxX, path.maxY, path.maxZ))
            && host.position().add(delta).distanceToSqr(link.caster.position()) <= LEASH_SQUARED) {
            host.move(MoverType.SELF, delta);
            // The player host keeps only the computed vertical speed, zeroed on a vertical
            // collision, which next tick's gravity step reads back.
            if (playerHost) host.setDeltaMovement(0, host.verticalCollision ? 0 : vertical, 0);
            else if (jump) { Vec3 motion = host.getDeltaMovement(); host.setDeltaMovement(motion.x, 0.42, motion.z); host.hasImpulse = true; }
        }
        // Every fourth tick the player host's client is teleported to the server position and the
        // driven view angles.
        if (host instanceof ServerPlayer player && host.tickCount % 4 == 0) player.connection.teleport(player.getX(), player.getY(), player.getZ(), input.yaw(), input.pitch());
        if (input.attacking() && link.level.getGameTime() - link.lastAttack >= 12) strike(link);
    }
    private static void strike(Link link) {
        // A host 0.6 wide gets reach 2.8; wide hosts are capped at 4.5.
        LivingEntity host = link.host; double reach = Math.min(4.5, 2.5 + host.getBbWidth() * 0.5);
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(host, host, reach, candidate -> mayHarm(link.caster, candidate) && !GodFungalLogic.isFungalAlly(link.level, candidate));
        if (target == null || !FungalAssimilationLogic.visible(link.level, host, target)) return;
        link.lastAttack = link.level.getGameTime(); host.swing(InteractionHand.MAIN_HAND);
        // Damage is credited to the caster and equals the host's attack damage clamped to 2–12, or
        // 2 when the attribute is missing.
        target.hurt(link.caster.damageSources().playerAttack(link.caster), (float) attribute(host, Attributes.ATTACK_DAMAGE, 2.0, 2.0, 12.0));
    }
    /**
     * A missing attribute or non-finite value yields the fallback; otherwise the value is clamped
     * to [min, max].
     */
    private static double attribute(LivingEntity host, Holder<Attribute> key, double fallback, double min, double max) { AttributeInstance instance = host.getAttribute(key); double value = instance == null ? fallback : instance.getValue(); return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback; }
    private static void message(ServerPlayer player, String suffix) { GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.cordyceps." + suffix)); }
}
