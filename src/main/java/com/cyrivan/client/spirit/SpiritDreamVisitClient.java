/*
 * Holds the static client state of one dream visit. A visit is either bodyless (a spectating
 * player keeps the camera) or driven by an invisible armor stand that flies as the camera while
 * the player's body is pinned at the anchor. accept (from a server packet) or startPreview
 * (creative, local) sets the visit up. tick then checks the lease, the anchor, open screens and
 * the return keys, and moves the camera one axis at a time through moveAxis, which enforces reach,
 * the body window, loaded chunks, occupancy and the mirror rules. requestReturn tells the server
 * once, and resetCamera clears every field. The event handlers swallow drop, movement and
 * interaction input while a visit is active.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritDreamDrift;
import com.cyrivan.game.spirit.SpiritInvitationPolicy;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritDreamReturnPacket;
import com.cyrivan.network.SpiritDreamVisitPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/** Client side of a spirit dream visit: drives the detached camera and its tether to the anchor. */
public final class SpiritDreamVisitClient {
    private SpiritDreamVisitClient() {}

    /**
     * active() turns false as soon as the client's level is no longer this one.
     */
    private static ClientLevel world;
    private static ArmorStand camera;
    private static Vec3 anchor;
    /**
     * Game-time deadline: each active packet, or renewPreview for a preview, pushes it 60 ticks
     * ahead, and tick ends the visit once it passes.
     */
    private static long leaseUntil;
    /**
     * Counts consecutive ticks with sneak and use held; reaching 30 requests a return.
     */
    private static int returnHeld;
    /**
     * Latch so that the return packet is sent only once per visit.
     */
    private static boolean returning;
    private static boolean preview;
    private static boolean bodyless;
    /**
     * Gives hysteresis: set at radius-2 and cleared below radius-5, so with radius 16 the warning
     * shows at 14 and re-arms below 11.
     */
    private static boolean tetherWarned;
    /**
     * Carried between ticks into SpiritDreamDrift.velocity and zeroed whenever movement is
     * suppressed.
     */
    private static Vec3 velocity = Vec3.ZERO;

    public static boolean active() {
        // A bodyless visit stays active only while the player is still spectating in the same
        // level.
        if (bodyless) return world == Minecraft.getInstance().level && Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.isSpectator();
        return camera != null && world == Minecraft.getInstance().level && Minecraft.getInstance().player != null;
    }

    public static boolean ownsCamera(Entity entity) { return camera != null && entity == camera; }
    public static boolean cultivable() { return active() && !preview; }
    public static boolean bodyless() { return bodyless && active(); }

    /** Starts a bodyless visit for a spectating player. */
    static void startBodyless(Vec3 origin) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !mc.player.isSpectator()) return;
        SpiritDreamClient.reset();
        world = mc.level;
        anchor = origin;
        bodyless = true;
        mc.setCameraEntity(mc.player);
        SpiritDreamClient.enableInvitedView(origin);
    }

    /**
     * Null for bodyless or inactive visits.
     */
    static Vec3 tetherAnchor() { return active() && !bodyless ? anchor : null; }

    /** Creative-only local preview of the dream camera. */
    static boolean startPreview() {
        Minecraft mc = Minecraft.getInstance();
        // Refused when another entity already holds the camera, for example during an existing
        // visit.
        if (mc.level == null || mc.player == null || !mc.player.isCreative()
                || mc.getCameraEntity() != null && mc.getCameraEntity() != mc.player) return false;
        world = mc.level;
        anchor = mc.player.position();
        preview = true;
        camera = new ArmorStand(world, anchor.x, anchor.y, anchor.z);
        camera.setInvisible(true);
        camera.setNoGravity(true);
        camera.moveTo(anchor.x, anchor.y, anchor.z, mc.player.getYRot(), mc.player.getXRot());
        mc.setCameraEntity(camera);
        // Sets the first lease; active() holds at this point because camera and world are now set.
        renewPreview();
        SpiritBodyWindow.begin(anchor, mc.player.getYRot());
        return true;
    }

    static void renewPreview() {
        if (preview && active()) leaseUntil = world.getGameTime() + 60L;
    }

    /**
     * An inactive packet ends only camera visits. A packet for another dimension is ignored, and a
     * server visit replaces a running preview.
     */
    public static void accept(SpiritDreamVisitPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (!packet.active()) {
            if (camera != null) SpiritDreamClient.reset();
            return;
        }
        if (mc.level == null || mc.player == null || !mc.level.dimension().location().equals(packet.dimension())) {
            return;
        }
        if (active() && preview) SpiritDreamClient.reset();
        if (!active()) {
            // When another entity holds the camera, the client declines the visit by asking the
            // server to return.
            if (mc.getCameraEntity() != null && mc.getCameraEntity() != mc.player) {
                CyriVanNetwork.sendToServer(new SpiritDreamReturnPacket());
                return;
            }
            SpiritDreamClient.reset();
            world = mc.level;
            anchor = packet.anchor();
            camera = new ArmorStand(world, anchor.x, anchor.y, anchor.z);
            camera.setInvisible(true);
            camera.setNoGravity(true);
            camera.moveTo(anchor.x, anchor.y, anchor.z, mc.player.getYRot(), mc.player.getXRot());
            mc.setCameraEntity(camera);
            SpiritBodyWindow.begin(anchor, mc.player.getYRot());
            if (mc.screen instanceof InBedChatScreen) mc.setScreen(null);
            SpiritDreamClient.enableInvitedView(anchor);
            // The hint names the sneak and use keys, matching the hold-to-return check in tick.
            mc.player.displayClientMessage(Component.translatable("cyrivan.spirit.return_hint",
                    mc.options.keyShift.getTranslatedKeyMessage(), mc.options.keyUse.getTranslatedKeyMessage()), false);
        }
        // Renewed on every active packet, including when the visit is already running.
        leaseUntil = world.getGameTime() + 60L;
    }

    static void resetCamera() {
        SoulSpaceClient.reset();
        SpiritCultivationClient.endVisit();
        Minecraft mc = Minecraft.getInstance();
        // The camera is handed back only if the stand still holds it; the pose is reset because
        // tick keeps the body crouched.
        if (camera != null && mc.getCameraEntity() == camera) {
            mc.setCameraEntity(mc.player);
            if (mc.player != null) mc.player.setPose(Pose.STANDING);
        }
        camera = null;
        world = null;
        anchor = null;
        returnHeld = 0;
        returning = false;
        leaseUntil = 0;
        preview = false;
        bodyless = false;
        tetherWarned = false;
        velocity = Vec3.ZERO;
    }

    static void tick() {
        if (bodyless) {
            if (!active()) {
                SpiritDreamClient.reset();
            } else {
                SpiritCultivationClient.tick();
            }
            return;
        }
        if (camera == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (!active()) {
            SpiritDreamClient.reset();
            return;
        }
        // A preview ends if the player leaves creative.
        if (preview && !mc.player.isCreative()) {
            requestReturn();
            SpiritDreamClient.reset();
            return;
        }
        if (world.getGameTime() > leaseUntil || mc.getCameraEntity() != camera) {
            requestReturn();
            SpiritDreamClient.reset();
            return;
        }
        // Ends the visit if the body has drifted more than 1 block from the anchor (squared
        // distance above 1).
        if (mc.player.position().distanceToSqr(anchor) > 1) {
            requestReturn();
            SpiritDreamClient.reset();
            return;
        }
        // While paused, the body is neither pinned nor moved.
        if (mc.isPaused()) return;

        SpiritBodyWindow.observe(camera.getEyePosition());
        SpiritCultivationClient.tick();
        // Previous positions are set to current so that interpolation starts from this tick's
        // position.
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        // The camera copies the player's look into both current and previous rotations, so no turn
        // is interpolated.
        float lookYaw = mc.player.getYRot(), lookPitch = mc.player.getXRot();
        camera.setYRot(lookYaw);
        camera.yRotO = lookYaw;
        camera.setYHeadRot(lookYaw);
        camera.yHeadRotO = lookYaw;
        camera.setXRot(lookPitch);
        camera.xRotO = lookPitch;
        // The body is pinned at the anchor every tick, with its motion and fall distance cleared.
        mc.player.setPos(anchor);
        mc.player.setDeltaMovement(Vec3.ZERO);
        mc.player.fallDistance = 0;
        if (!preview) mc.player.setPose(Pose.CROUCHING);

        if (mc.screen instanceof AbstractContainerScreen) {
            // Movement falls through; the returning check below then stops it.
            requestReturn();
        }

        double routedDistance = SpiritDreamClient.tetherDistance(
                anchor.add(0.0, 1.0, 0.0), camera.getEyePosition());
        // Parsed as (screen open and within range) or returning. With a screen open and out of
        // range, the camera is still pulled back before the screen check further down stops
        // movement.
        if (mc.screen != null && routedDistance <= SpiritCultivationClient.range() + 0.05 || returning) {
            velocity = Vec3.ZERO;
            return;
        }
        if (mc.options.keyShift.isDown() && mc.options.keyUse.isDown()) {
            velocity = Vec3.ZERO;
            if (++returnHeld >= 30) requestReturn();
            return;
        }
        returnHeld = 0;

        // Inside the mirror, the routed tether distance is used instead of the straight-line
        // distance.
        double distance = SpiritDreamClient.mirrorInside()
                ? SpiritDreamClient.tetherDistance(anchor.add(0.0, 1.0, 0.0), camera.getEyePosition())
                : camera.position().distanceTo(anchor);
        double radius = SpiritCultivationClient.range();
        if (distance >= radius - 2.0 && !tetherWarned) {
            tetherWarned = true;
            mc.player.displayClientMessage(Component.translatable("cyrivan.spirit.tether_taut"), true);
        } else if (distance < radius - 5.0) {
            tetherWarned = false;
        }
        // Beyond range, cultivation stops and the camera is pulled, at most 0.12 per tick, toward
        // the mirror entrance if it is farther than 0.08 away (0.0064=0.08²), otherwise toward eye
        // height above the anchor.
        if (distance > radius + 0.05) {
            SpiritCultivationClient.stop();
            Vec3 gate = SpiritDreamClient.mirrorEntrance();
            Vec3 target = gate != null && gate.distanceToSqr(camera.getEyePosition()) > 0.0064
                    ? gate : anchor.add(0.0, camera.getEyeHeight(), 0.0);
            Vec3 pull = target.subtract(camera.getEyePosition());
            if (pull.lengthSqr() > 1.0E-8) moveAxis(pull.normalize().scale(Math.min(0.12, pull.length())));
            velocity = Vec3.ZERO;
            return;
        }
        if (SoulSpaceClient.active()) {
            velocity = Vec3.ZERO;
            return;
        }
        if (mc.screen != null) {
            velocity = Vec3.ZERO;
            return;
        }

        // Each axis is -1, 0 or 1; holding both opposing keys gives 0.
        double forward = (mc.options.keyUp.isDown() ? 1 : 0) - (mc.options.keyDown.isDown() ? 1 : 0);
        double strafe = (mc.options.keyRight.isDown() ? 1 : 0) - (mc.options.keyLeft.isDown() ? 1 : 0);
        double vertical = (mc.options.keyJump.isDown() ? 1 : 0) - (mc.options.keyShift.isDown() ? 1 : 0);
        double yaw = Math.toRadians(camera.getYRot());
        Vec3 move = SpiritDreamDrift.input(camera.getLookAngle(), yaw, forward, strafe, vertical);
        velocity = SpiritDreamDrift.velocity(velocity, move, SpiritDreamClient.current(camera.position()));
        // Moving each axis separately zeroes only a blocked axis, so the camera slides along
        // obstacles.
        double vx = moveAxis(new Vec3(velocity.x, 0, 0)) ? velocity.x : 0;
        double vy = moveAxis(new Vec3(0, velocity.y, 0)) ? velocity.y : 0;
        double vz = moveAxis(new Vec3(0, 0, velocity.z)) ? velocity.z : 0;
        velocity = new Vec3(vx, vy, vz);
    }

    private static boolean moveAxis(Vec3 move) {
        // A zero move counts as success, so that axis keeps its velocity.
        if (move.lengthSqr() == 0) return true;
        Vec3 next = camera.position().add(move);
        // Rejected only when the target is out of reach and not closer, which lets a camera
        // outside the range move back in.
        if (!SpiritInvitationPolicy.withinReach(next.distanceToSqr(anchor), SpiritCultivationClient.range())
                && next.distanceToSqr(anchor) >= camera.position().distanceToSqr(anchor)) return false;
        // Crossing the body window outside the mirror ends the visit.
        Vec3 nextEye = camera.getEyePosition().add(move);
        if (!SpiritDreamClient.mirrorInside()
                && SpiritBodyWindow.crosses(camera.getEyePosition(), nextEye)) {
            requestReturn();
            return false;
        }
        if (!SpiritDreamClient.mirrorWithinReach(anchor.add(0.0, 1.0, 0.0), nextEye)) return false;
        // Body box 0.4 wide and 1.6 tall, starting at the feet.
        AABB body = new AABB(next.x - 0.2, next.y, next.z - 0.2, next.x + 0.2, next.y + 1.6, next.z + 0.2);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
            // Every block under the box must be in a loaded chunk.
            if (!world.hasChunkAt(pos)) return false;
        }
        // Occupancy is checked only outside the mirror.
        if (!SpiritDreamClient.mirrorInside() && !SpiritDreamClient.canOccupy(body)) return false;
        if (!SpiritDreamClient.moveMirror(camera.getEyePosition(), nextEye,
                anchor.add(0.0, 1.0, 0.0), nextEye)) return false;
        // The position changes only after every check has passed.
        camera.setPos(next);
        return true;
    }

    private static void requestReturn() {
        if (returning) return;
        returning = true;
        SpiritBodyWindow.returning();
        CyriVanNetwork.sendToServer(new SpiritDreamReturnPacket());
    }

    @SubscribeEvent
    public static void preventAccidentalDrops(ClientTickEvent.Pre event) {
        if (!active()) return;
        Options options = Minecraft.getInstance().options;
        // Drains queued clicks so that drop and swap-offhand do nothing during a visit.
        while (options.keyDrop.consumeClick()) { }
        while (options.keySwapOffhand.consumeClick()) { }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        if (!active() || bodyless) return;
        Input input = event.getInput();
        input.leftImpulse = 0;
        input.forwardImpulse = 0;
        input.shiftKeyDown = false;
        input.jumping = false;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        // Interaction keys do nothing during a visit or while the death calling burn is active.
        if (active() || DeathCallingClient.burning()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }
}
