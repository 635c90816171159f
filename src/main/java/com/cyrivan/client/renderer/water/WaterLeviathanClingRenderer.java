/*
 * Client-side state and rendering for players in leviathan form that cling to another living
 * entity. Server packets enter through accept and are kept per clinging player in ATTACHMENTS.
 * onClientTick expires stale entries, resolves each host entity and pins each clinging player to
 * its frame. captureBase must store a host's base matrix before renderHost runs for that host,
 * otherwise renderHost returns early. renderHost walks the host model's parts to refine each cling
 * onto its named bone, and to record the cube under the local crosshair that sendPick later sends.
 * renderAttached draws a clinging player at its frame.
 */
package com.cyrivan.client.renderer.water;

import com.cyrivan.client.ui.water.WaterDolphinFormClientState;
import com.cyrivan.game.water.form.WaterLeviathanClingCollision;
import com.cyrivan.game.water.form.WaterLeviathanClingGeometry;
import com.cyrivan.game.water.form.WaterLeviathanClingLogic;
import com.cyrivan.game.water.form.WaterLeviathanCombatGeometry;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.water.WaterLeviathanClingPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WaterLeviathanClingRenderer {
    /**
     * Cling state keyed by the clinging player's UUID; the packet's target is the host.
     */
    private static final Map<UUID, Attachment> ATTACHMENTS = new HashMap<>();
    /**
     * Copies of each relevant host's base render matrix, keyed by host UUID; renderHost inverts
     * them to express part poses relative to the entity.
     */
    private static final Map<UUID, Matrix4f> BASES = new HashMap<>();
    /**
     * Root parts per model instance, found once by reflection and cached by identity; only reset
     * clears it.
     */
    private static final Map<EntityModel<?>, List<Root>> ROOTS = new IdentityHashMap<>();
    /**
     * Best cube hit from the latest aimed render; aimedTick is the local tickCount when it was
     * captured and aimedDistance is its squared distance from the eye.
     */
    private static WaterLeviathanClingPacket aimedPick;
    private static int aimedTick;
    private static double aimedDistance;

    private WaterLeviathanClingRenderer() {
    }

    /**
     * Also clears the collision and pose state held by the logic classes, so no cling from earlier
     * survives.
     */
    public static void reset() {
        WaterLeviathanClingCollision.clear(true);
        WaterLeviathanClingLogic.clearClientPoses();
        ATTACHMENTS.clear();
        BASES.clear();
        ROOTS.clear();
        aimedPick = null;
    }

    /**
     * Collision is updated first; a null target is a release.
     */
    public static void accept(WaterLeviathanClingPacket packet) {
        WaterLeviathanClingCollision.update(packet.leviathan(), packet.target(), true);
        if (packet.target() == null) {
            ATTACHMENTS.remove(packet.leviathan());
        } else {
            Attachment current = ATTACHMENTS.get(packet.leviathan());
            // Same target and same part keeps the existing Attachment, so its host, cached bone
            // normal and send throttle survive and only the packets and receive time are
            // refreshed; anything else starts a fresh Attachment.
            if (current != null && current.packet.target().equals(packet.target())
                    && current.packet.part().equals(packet.part())) {
                current.packet = packet;
                current.confirmed = packet;
                current.receivedTick = Minecraft.getInstance().level == null
                        ? 0L
                        : Minecraft.getInstance().level.getGameTime();
            } else {
                ATTACHMENTS.put(packet.leviathan(), new Attachment(packet));
            }
        }
        Attachment attachment = ATTACHMENTS.get(packet.leviathan());
        // A freshly created attachment has no host yet, so the pose is set with null until a tick
        // or render resolves one.
        WaterLeviathanClingLogic.clientPose(packet, attachment == null ? null : attachment.host);
    }

    /**
     * Returns false without touching the pose stack when the logic gives no frame for this player.
     */
    public static boolean renderAttached(RenderLivingEvent.Pre event, Player player) {
        WaterLeviathanClingGeometry.Frame frame =
                WaterLeviathanClingLogic.frame(player, event.getPartialTick());
        if (frame == null) {
            return false;
        }
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        try {
            // The pose stack sits at the player's interpolated position, so translating by the
            // difference moves drawing to the frame point.
            Vec3 delta = frame.point().subtract(player.getPosition(event.getPartialTick()));
            pose.translate(delta.x, delta.y, delta.z);
            pose.mulPose(WaterLeviathanCombatGeometry.attachedOrientation(frame.normal()));
            WaterLeviathanFormRenderer.renderAttached(
                    pose,
                    event.getMultiBufferSource(),
                    event.getPackedLight(),
                    player,
                    event.getPartialTick());
        } finally {
            pose.popPose();
        }
        return true;
    }

    /**
     * Sends only a pick captured within the last 2 ticks whose target is still under the
     * crosshair; e.g. aimedTick 100 and tickCount 103 gives 3 > 2, so nothing is sent.
     */
    public static void sendPick() {
        Minecraft mc = Minecraft.getInstance();
        if (aimedPick != null && mc.player != null && mc.player.tickCount - aimedTick <= 2
                && mc.hitResult instanceof EntityHitResult hit
                && hit.getEntity().getUUID().equals(aimedPick.target())) {
            CyriVanNetwork.sendToServer(aimedPick);
        }
    }

    public static boolean isClinging(UUID player) {
        return ATTACHMENTS.containsKey(player);
    }

    /** True once a cling has resolved to a bone of a host that is being drawn. */
    public static boolean isBoneAttached(UUID player) {
        Attachment attachment = ATTACHMENTS.get(player);
        return attachment != null && !attachment.packet.part().isEmpty() && attachment.host != null;
    }

    /**
     * Zeroes forward, strafe and jump input while the entity is clinging, so only the cling logic
     * moves it.
     */
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!isClinging(event.getEntity().getUUID())) {
            return;
        }
        event.getInput().forwardImpulse = 0.0F;
        event.getInput().leftImpulse = 0.0F;
        event.getInput().jumping = false;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        ATTACHMENTS.entrySet().removeIf(entry -> {
            // An entry not refreshed for more than 60 game ticks is dropped; received at 1000, it
            // is removed at 1061, after its collision is cleared and a released pose is applied.
            boolean expired = mc.level.getGameTime() - entry.getValue().receivedTick > 60L;
            if (expired) {
                WaterLeviathanClingCollision.update(entry.getKey(), null, true);
                WaterLeviathanClingLogic.clientPose(WaterLeviathanClingPacket.released(entry.getKey()), null);
            }
            return expired;
        });
        Attachment local = ATTACHMENTS.get(mc.player.getUUID());
        // A local cling with no bone part yet retries the pick every other tick.
        if (local != null && local.packet.part().isEmpty() && mc.player.tickCount % 2 == 0) {
            sendPick();
        }
        for (Map.Entry<UUID, Attachment> entry : ATTACHMENTS.entrySet()) {
            Attachment attachment = entry.getValue();
            // Re-resolve the host when missing, removed or in another level; players are looked up
            // first.
            if (attachment.host == null || attachment.host.isRemoved()
                    || attachment.host.level() != mc.level) {
                attachment.host = mc.level.getPlayerByUUID(attachment.packet.target());
                // Non-player hosts are searched every 20 ticks, among living entities within the
                // clinging player's box inflated by 8 blocks, taking at most one match.
                if (attachment.host == null && mc.player.tickCount % 20 == 0) {
                    Player actor = mc.level.getPlayerByUUID(entry.getKey());
                    if (actor != null) {
                        ArrayList<LivingEntity> found = new ArrayList<>();
                        mc.level.getEntities(
                                EntityTypeTest.forClass(LivingEntity.class),
                                actor.getBoundingBox().inflate(8.0),
                                e -> e.getUUID().equals(attachment.packet.target()),
                                found,
                                1);
                        if (!found.isEmpty()) {
                            attachment.host = found.getFirst();
                        }
                    }
                }
            }
            // The pose is refreshed every tick, with a null host when none was found.
            WaterLeviathanClingLogic.clientPose(attachment.packet, attachment.host);
            Player actor = mc.level.getPlayerByUUID(entry.getKey());
            if (actor == null) {
                continue;
            }
            WaterLeviathanClingGeometry.Frame frame =
                    WaterLeviathanClingLogic.frame(actor, 1.0F);
            if (frame == null) {
                continue;
            }
            actor.setPos(WaterLeviathanClingGeometry.bodyPosition(
                    frame, actor.getBbWidth(), actor.getEyeHeight()));
            actor.setDeltaMovement(Vec3.ZERO);
            actor.fallDistance = 0.0F;
        }
    }

    /**
     * Stores a copy of the matrix only for an entity the local leviathan aims at or that some
     * attachment targets.
     */
    public static void captureBase(LivingEntity entity, Matrix4f matrix) {
        Minecraft mc = Minecraft.getInstance();
        boolean aiming = mc.player != null
                && WaterDolphinFormClientState.isLeviathan(mc.player.getUUID())
                && mc.hitResult instanceof EntityHitResult hit
                && hit.getEntity() == entity;
        if (aiming || ATTACHMENTS.values().stream().anyMatch(a -> a.packet.target().equals(entity.getUUID()))) {
            // When the map holds more than 64 entries it is emptied before adding, which bounds
            // its size.
            if (BASES.size() > 64) {
                BASES.clear();
            }
            BASES.put(entity.getUUID(), new Matrix4f(matrix));
        }
    }

    /**
     * Does nothing unless the local leviathan aims at this target or some attachment targets it,
     * and a base matrix was captured.
     */
    static void renderHost(LivingEntity target, EntityModel<?> model, PoseStack pose,
                           MultiBufferSource buffer, int light, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        boolean aiming = WaterDolphinFormClientState.isLeviathan(mc.player.getUUID())
                && mc.hitResult instanceof EntityHitResult hit
                && hit.getEntity() == target;
        if (!aiming && ATTACHMENTS.isEmpty()) {
            return;
        }
        List<Attachment> attached = ATTACHMENTS.values().stream()
                .filter(a -> a.packet.target().equals(target.getUUID()))
                .toList();
        if (!aiming && attached.isEmpty()) {
            return;
        }
        Matrix4f base = BASES.get(target.getUUID());
        if (base == null) {
            return;
        }
        // Multiplying by the inverted base turns each part pose into a transform from part space
        // to entity-relative space.
        Matrix4f toEntity = new Matrix4f(base).invert();
        // Aiming clears the previous pick, and pick keeps only the nearest hit across all cubes
        // this frame.
        if (aiming) {
            aimedPick = null;
            aimedTick = mc.player.tickCount;
            aimedDistance = Double.POSITIVE_INFINITY;
        }
        // Ensures each clinging player is refined at most once per frame, even if several cubes
        // share the bone key.
        Set<UUID> sampled = new HashSet<>();
        for (Root root : ROOTS.computeIfAbsent(model, WaterLeviathanClingRenderer::roots)) {
            if (!root.part.visible) {
                continue;
            }
            root.part.visit(pose, (partPose, path, index, cube) -> {
                if (!visible(root.part, path)) {
                    return;
                }
                // The root field name plus the visit path forms the part string carried in
                // packets.
                String key = root.name + path;
                Matrix4f partToEntity = new Matrix4f(toEntity).mul(partPose.pose());
                if (aiming) {
                    pick(target, key, cube, partToEntity, partialTick);
                }
                for (Attachment attachment : attached) {
                    // The rendered target becomes the host of every attachment on it.
                    attachment.host = target;
                    if (!key.equals(attachment.packet.part())
                            || !sampled.add(attachment.packet.leviathan())) {
                        continue;
                    }
                    Player leviathan = mc.level.getPlayerByUUID(attachment.packet.leviathan());
                    if (leviathan == null || !leviathan.isAlive()
                            || !WaterDolphinFormClientState.isLeviathan(leviathan.getUUID())) {
                        continue;
                    }
                    Vec3 point = attachment.packet.point();
                    float bodyYaw = Mth.rotLerp(
                            partialTick, target.yBodyRotO, target.yBodyRot);
                    // The packet point is in part space; it is carried to entity-relative space,
                    // then rotated by the interpolated body yaw.
                    Vec3 offset = WaterLeviathanClingGeometry.toLocal(
                            transform(partToEntity, point), bodyYaw);
                    // The bone normal is computed once per attachment by taking the packet normal
                    // to world space and then into part space; later frames carry it back out
                    // through the current part pose, so the normal follows the bone's animation.
                    if (attachment.boneNormal == null) {
                        Vec3 worldNormal = WaterLeviathanClingGeometry.toWorld(
                                attachment.packet.normal(), bodyYaw);
                        Vector3f localNormal = new Matrix4f(partToEntity).invert()
                                .transformDirection(new Vector3f(
                                        (float) worldNormal.x, (float) worldNormal.y,
                                        (float) worldNormal.z))
                                .normalize();
                        attachment.boneNormal = new Vec3(
                                localNormal.x, localNormal.y, localNormal.z);
                    }
                    Vector3f direction = partToEntity.transformDirection(new Vector3f(
                            (float) attachment.boneNormal.x, (float) attachment.boneNormal.y,
                            (float) attachment.boneNormal.z)).normalize();
                    Vec3 normal = WaterLeviathanClingGeometry.toLocal(new Vec3(
                            direction.x, direction.y, direction.z), bodyYaw);
                    // Rejects out-of-bounds offsets and normals that are not finite or have
                    // squared length below 0.5, which a normalized vector should not.
                    if (!WaterLeviathanClingGeometry.validOffset(
                            offset, target.getBbWidth(), target.getBbHeight())
                            || !WaterLeviathanClingGeometry.finite(normal) || normal.lengthSqr() < 0.5) {
                        continue;
                    }
                    WaterLeviathanClingPacket hint = new WaterLeviathanClingPacket(
                            leviathan.getUUID(),
                            target.getUUID(),
                            key,
                            point,
                            normal,
                            offset);
                    // The local hint replaces the shown packet only while it stays within 0.05
                    // blocks (0.0025 squared) of the confirmed offset and within about 11.5
                    // degrees (dot above 0.98) of the confirmed normal.
                    if (offset.distanceToSqr(attachment.confirmed.offset()) < 0.0025
                            && normal.dot(attachment.confirmed.normal()) > 0.98) {
                        attachment.packet = hint;
                        WaterLeviathanClingLogic.clientPose(hint, target);
                    }
                    // The local player resends its refined hint at most every 2 ticks; the large
                    // negative initial sentTick makes the first send immediate.
                    if (leviathan == mc.player && leviathan.tickCount - attachment.sentTick >= 2) {
                        CyriVanNetwork.sendToServer(hint);
                        attachment.sentTick = leviathan.tickCount;
                    }
                }
            });
        }
    }

    /**
     * Keys longer than 256 characters are ignored.
     */
    private static void pick(LivingEntity target, String key, ModelPart.Cube cube, Matrix4f partToEntity,
                             float partialTick) {
        if (key.length() > 256) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // The ray runs 6.75 blocks along the view from the eye, expressed relative to the target's
        // position to match the entity-relative part transforms.
        Vec3 ray = player.getEyePosition(partialTick).subtract(target.getPosition(partialTick));
        Vec3 end = ray.add(player.getViewVector(partialTick).scale(6.75));
        Matrix4f inverse = new Matrix4f(partToEntity).invert();
        Vec3 startLocal = transform(inverse, ray);
        Vec3 endLocal = transform(inverse, end);
        // Cube bounds are in model pixels, divided by 16 to get blocks in part space.
        AABB bounds = new AABB(
                cube.minX / 16.0,
                cube.minY / 16.0,
                cube.minZ / 16.0,
                cube.maxX / 16.0,
                cube.maxY / 16.0,
                cube.maxZ / 16.0);
        Optional<Vec3> intersection = bounds.clip(startLocal, endLocal);
        if (intersection.isEmpty()) {
            return;
        }
        Vec3 point = intersection.get();
        Vec3 worldRelative = transform(partToEntity, point);
        // Squared distance from the eye decides the nearest hit; a hit at equal distance does not
        // replace the earlier one.
        double distance = ray.distanceToSqr(worldRelative);
        if (distance >= aimedDistance) {
            return;
        }
        aimedDistance = distance;
        Vec3 localNormal = faceNormal(bounds, point);
        Vector3f direction = partToEntity.transformDirection(new Vector3f(
                (float) localNormal.x, (float) localNormal.y, (float) localNormal.z)).normalize();
        float bodyYaw = Mth.rotLerp(partialTick, target.yBodyRotO, target.yBodyRot);
        Vec3 normal = WaterLeviathanClingGeometry.toLocal(
                new Vec3(direction.x, direction.y, direction.z), bodyYaw);
        // The point is stored in part space and the offset and normal in yaw-local entity space,
        // matching what renderHost produces.
        aimedPick = new WaterLeviathanClingPacket(
                player.getUUID(),
                target.getUUID(),
                key,
                point,
                normal,
                WaterLeviathanClingGeometry.toLocal(worldRelative, bodyYaw));
    }

    /**
     * Picks the face nearest to the point; ties go to the earlier face in the list. For bounds
     * 0..1 and point (0.5, 1.0, 0.3) the distances are 0.5, 0.5, 0.5, 0.0, 0.3, 0.7, giving (0, 1,
     * 0).
     */
    static Vec3 faceNormal(AABB bounds, Vec3 point) {
        double[] distances = {
            Math.abs(point.x - bounds.minX), Math.abs(point.x - bounds.maxX),
            Math.abs(point.y - bounds.minY), Math.abs(point.y - bounds.maxY),
            Math.abs(point.z - bounds.minZ), Math.abs(point.z - bounds.maxZ)
        };
        Vec3[] normals = {
            new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, -1, 0),
            new Vec3(0, 1, 0), new Vec3(0, 0, -1), new Vec3(0, 0, 1)
        };
        int closest = 0;
        for (int i = 1; i < distances.length; i++) {
            if (distances[i] < distances[closest]) {
                closest = i;
            }
        }
        return normals[closest];
    }

    private static Vec3 transform(Matrix4f matrix, Vec3 point) {
        Vector3f result = matrix.transformPosition(new Vector3f(
                (float) point.x, (float) point.y, (float) point.z));
        return new Vec3(result.x, result.y, result.z);
    }

    /**
     * Empty segments from the split, such as a leading slash, are skipped; a missing or hidden
     * step hides the part, as does skipDraw on the last one.
     */
    private static boolean visible(ModelPart root, String path) {
        ModelPart part = root;
        for (String child : path.split("/")) {
            if (child.isEmpty()) {
                continue;
            }
            if (!part.hasChild(child)) {
                return false;
            }
            part = part.getChild(child);
            if (!part.visible) {
                return false;
            }
        }
        return !part.skipDraw;
    }

    /**
     * Collects every non-null instance ModelPart field up the class hierarchy, silently skipping
     * fields that cannot be read.
     */
    private static List<Root> roots(EntityModel<?> model) {
        List<Root> candidates = new ArrayList<>();
        for (Class<?> type = model.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != ModelPart.class || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    ModelPart part = (ModelPart) field.get(model);
                    if (part != null) {
                        candidates.add(new Root(field.getName(), part));
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        // Largest subtrees come first, ties broken by name, and a part already inside a kept
        // subtree is dropped; if "body" contains "head", only "body" is kept, so each cube is
        // visited under one root key.
        candidates.sort(Comparator.comparingLong((Root first) -> first.part.getAllParts().count())
                .reversed().thenComparing(Root::name));
        Set<ModelPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Root> result = new ArrayList<>();
        for (Root root : candidates) {
            if (seen.contains(root.part)) {
                continue;
            }
            result.add(root);
            root.part.getAllParts().forEach(seen::add);
        }
        return result;
    }

    private record Root(String name, ModelPart part) {
    }

    /**
     * packet is the pose in use and may be a local hint; confirmed is the last server packet that
     * hints are checked against; host and boneNormal are filled in lazily by tick and render.
     */
    private static final class Attachment {
        WaterLeviathanClingPacket packet;
        WaterLeviathanClingPacket confirmed;
        int sentTick = -1073741824;
        long receivedTick;
        net.minecraft.world.entity.LivingEntity host;
        Vec3 boneNormal;

        Attachment(WaterLeviathanClingPacket packet) {
            this.packet = packet;
            this.confirmed = packet;
            ClientLevel level = Minecraft.getInstance().level;
            this.receivedTick = level == null ? 0L : level.getGameTime();
        }
    }
}
