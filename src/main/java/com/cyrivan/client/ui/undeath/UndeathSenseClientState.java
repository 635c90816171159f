/*
 * Keeps the client's copy of the latest undeath sense snapshot: which entities get coloured
 * outlines, how long the sense lasts, and which listed entity the camera looks through. accept
 * stores each packet and rebuilds the outline colours. Every query first calls prepare, which
 * drops the snapshot when the level changes, the player dies or becomes a spectator, or no refresh
 * arrives in time. While an entry is viewed, tick moves the camera onto that entity and sends
 * heartbeats, and movement turns key presses into previous, next and return requests while
 * blocking the player's own movement.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.UndeathSensePacket;
import com.cyrivan.network.undeath.UndeathSenseViewPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

public final class UndeathSenseClientState {
    private static ClientLevel level;
    private static UndeathSensePacket snapshot;
    /**
     * Maps entity UUIDs to RGB outline colours for the current snapshot, rebuilt from scratch on
     * every accepted packet.
     */
    private static final Map<UUID, Integer> OUTLINES = new HashMap<>();
    private static long received;
    /**
     * Entity the camera was moved onto, or null while the player's own view is in use;
     * oldPerspective holds the perspective to restore.
     */
    private static Entity camera;
    private static CameraType oldPerspective;
    /**
     * Key states from the previous movement update, so a request fires only on the update where a
     * key goes down.
     */
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean returnHeld;
    /**
     * Game tick of the last heartbeat; Long.MIN_VALUE means none was sent for the current view, so
     * tick sends one at once.
     */
    private static long heartbeat = Long.MIN_VALUE;
    /**
     * Entity id the client already asked to leave; viewed ignores it until the server names a
     * different viewed entity, and -1 means none.
     */
    private static int rejectedView = -1;

    private UndeathSenseClientState() {
    }

    public static void reset() { restoreCamera(); level = null; snapshot = null; OUTLINES.clear(); rejectedView = -1; heartbeat = Long.MIN_VALUE; }

    private static void prepare() {
        Minecraft mc = Minecraft.getInstance(); if (mc.level != level) { reset(); level = mc.level; }
        // A snapshot lives for its own remaining ticks, but at most 40 ticks without a newer
        // packet; received at tick 100 with 200 remaining, it is dropped at tick 140 unless
        // refreshed.
        if (snapshot != null && (level == null || mc.player == null || !mc.player.isAlive() || mc.player.isSpectator()
                || level.getGameTime() - received >= Math.min(snapshot.remaining(), 40))) { restoreCamera(); snapshot = null; OUTLINES.clear(); }
    }

    public static void accept(UndeathSensePacket packet) {
        prepare(); if (level == null || !packet.dimension().equals(level.dimension().location())) return;
        // Zero remaining ends the sense; reset nulls the level, so it is set again at once to keep
        // later packets for this level from being rejected.
        if (packet.remaining() == 0) { reset(); level = Minecraft.getInstance().level; return; }
        int old = snapshot == null ? -1 : snapshot.viewedEntity(); snapshot = packet; received = level.getGameTime(); OUTLINES.clear();
        // Listed entities get their own colour through put, urgent or not, while targets and
        // attackers only fill free slots through putIfAbsent, so an entity that is both keeps its
        // entry colour whatever the order.
        for (UndeathSensePacket.Entry entry : packet.entries()) if (entry.dimension().equals(packet.dimension())) {
            OUTLINES.put(entry.id(), entry.urgent() ? 0xF0958B : 0xC6ADDF);
            if (entry.target() != null) OUTLINES.putIfAbsent(entry.target().id(), 0xE4A080); if (entry.attacker() != null) OUTLINES.putIfAbsent(entry.attacker().id(), 0xE4A080);
        }
        // When the viewed entity changes, keys already down are recorded as held, so a key still
        // pressed from before fires no request, and the heartbeat restarts.
        if (old != packet.viewedEntity()) { rejectedView = -1; Minecraft mc = Minecraft.getInstance(); leftHeld = mc.options.keyLeft.isDown(); rightHeld = mc.options.keyRight.isDown(); returnHeld = mc.options.keyShift.isDown(); heartbeat = Long.MIN_VALUE; }
        if (packet.viewedEntity() < 0) restoreCamera();
    }

    public static UndeathSensePacket current() { prepare(); return snapshot; }
    /**
     * Elapsed ticks are subtracted from the sent count, floored at zero; 30 remaining received 12
     * ticks ago gives 18. level is set here because prepare drops the snapshot when it is null.
     */
    public static int remaining() { prepare(); return snapshot == null ? 0 : Math.max(0, snapshot.remaining() - (int) (level.getGameTime() - received)); }
    public static Integer outline(Entity entity) { prepare(); return snapshot == null || entity.level() != level ? null : OUTLINES.get(entity.getUUID()); }

    public static UndeathSensePacket.Entry viewed() {
        prepare(); if (snapshot == null || snapshot.viewedEntity() < 0 || snapshot.viewedEntity() == rejectedView || UndeathPossessionClientState.active()) return null;
        // Matches by network id and dimension only; tick also checks the UUID, since the id may
        // now belong to another entity.
        for (UndeathSensePacket.Entry entry : snapshot.entries()) if (entry.entityId() == snapshot.viewedEntity() && entry.dimension().equals(snapshot.dimension())) return entry;
        return null;
    }

    public static boolean viewing() { return viewed() != null; }

    public static boolean tick() {
        Minecraft mc = Minecraft.getInstance(); UndeathSensePacket.Entry entry = viewed();
        if (entry == null) { restoreCamera(); return false; }
        Entity host = level.getEntity(entry.entityId());
        // If the host is gone, dead, not living or its id now carries another UUID, the client
        // leaves the view itself and tells the server.
        if (!(host instanceof LivingEntity living) || !living.isAlive() || !host.getUUID().equals(entry.id()) || host.isRemoved()) {
            rejectedView = entry.entityId(); send(UndeathSenseViewPacket.Action.RETURN, entry.id()); restoreCamera(); return false;
        }
        // The perspective is saved only when no camera was taken yet, so moving from one host to
        // the next keeps the player's original perspective.
        if (camera == null) oldPerspective = mc.options.getCameraType(); camera = host; mc.options.setCameraType(CameraType.FIRST_PERSON);
        if (mc.getCameraEntity() != host) mc.setCameraEntity(host);
        if (mc.screen != null && mc.screen.isPauseScreen()) { returnToBody(); return false; }
        // Heartbeats go out at most every 10 game ticks while the view lasts.
        long now = level.getGameTime(); if (heartbeat == Long.MIN_VALUE || now - heartbeat >= 10L) { heartbeat = now; send(UndeathSenseViewPacket.Action.HEARTBEAT, entry.id()); }
        return true;
    }

    public static void movement(MovementInputUpdateEvent event) {
        if (!viewing()) return; Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null) {
            boolean left = mc.options.keyLeft.isDown(), right = mc.options.keyRight.isDown(), back = mc.options.keyShift.isDown();
            // At most one request per update, with return before previous before next; held states
            // update only while no screen is open.
            if (back && !returnHeld) returnToBody(); else if (left && !leftHeld) send(UndeathSenseViewPacket.Action.PREVIOUS, null); else if (right && !rightHeld) send(UndeathSenseViewPacket.Action.NEXT, null);
            leftHeld = left; rightHeld = right; returnHeld = back;
        }
        Input input = event.getInput();
        // Movement and jump input are zeroed while viewing so the player's own body stays still.
        input.leftImpulse = 0; input.forwardImpulse = 0; input.up = false; input.down = false; input.left = false; input.right = false; input.jumping = false; input.shiftKeyDown = false;
    }

    public static boolean activate(String ability) {
        if (current() == null) return false;
        // sense_minions cycles forward whenever a snapshot exists; undead_possession needs a
        // viewed entry; other abilities return false.
        if (ability.equals("sense_minions")) { send(UndeathSenseViewPacket.Action.NEXT, null); return true; }
        UndeathSensePacket.Entry entry = viewed();
        if (entry == null || !ability.equals("undead_possession")) return false;
        send(UndeathSenseViewPacket.Action.POSSESS, entry.id());
        return true;
    }

    public static void returnToBody() {
        // Marking the entry rejected makes viewed return null at once, before the server answers.
        UndeathSensePacket.Entry entry = viewed(); if (entry != null) { rejectedView = entry.entityId(); send(UndeathSenseViewPacket.Action.RETURN, entry.id()); }
        restoreCamera();
    }

    private static void send(UndeathSenseViewPacket.Action action, UUID viewed) { CyriVanNetwork.sendToServer(new UndeathSenseViewPacket(action, viewed)); }
    private static void restoreCamera() {
        Minecraft mc = Minecraft.getInstance();
        // While possession is active the camera is left alone, and the camera entity is reset only
        // if it is still the one this class set.
        if (camera != null && !UndeathPossessionClientState.active() && mc.player != null && mc.getCameraEntity() == camera) mc.setCameraEntity(mc.player);
        if (camera != null && oldPerspective != null && !UndeathPossessionClientState.active()) mc.options.setCameraType(oldPerspective);
        camera = null; oldPerspective = null;
    }
}
