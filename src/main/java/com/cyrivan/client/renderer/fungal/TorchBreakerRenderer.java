/*
 * Builds an animated entity mesh from a JSON model that the constructor reads once into a flat
 * tree of nodes (each with a parent index and a transform) and a list of textured quads. On each
 * frame, render picks the pose inputs and calls pose to rebuild the node matrices and the world
 * corners of every quad. It may then bisect a head and spine weight so that head and torso stay
 * clear of blocks. After that it recenters and scales the corners into blocks, bends legs and arms
 * by two-bone IK toward ground and reach contacts, and writes the quads to a cutout buffer. The
 * node matrices and quad corners are shared scratch state, rewritten by every pose call, so pose
 * must run before any clearance check, placement or particle step reads them. State that lasts
 * between frames is kept per entity id in scoped caches: locomotion, held inputs, foot and hand
 * contacts, frozen meshes and particle ticks.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.game.fungal.TorchBreakerAnimation;
import com.cyrivan.game.fungal.TorchBreakerArmIK;
import com.cyrivan.game.fungal.TorchBreakerFoldPose;
import com.cyrivan.game.fungal.TorchBreakerGeometry;
import com.cyrivan.game.fungal.TorchBreakerHandPose;
import com.cyrivan.game.fungal.TorchBreakerLimbClearance;
import com.cyrivan.game.fungal.TorchBreakerPolicy;
import com.cyrivan.game.fungal.TorchBreakerReachPose;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders the Torch Breaker from its Blockbench model, posing the mesh every frame. */
public final class TorchBreakerRenderer extends EntityRenderer<TorchBreakerEntity> {
    /**
     * One texture serves both the cutout render type used in render and getTextureLocation.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "cyrivan", "textures/entity/torch_breaker.png");

    /**
     * Nodes are stored depth-first, and bake adds a node before its children, so a parent's index
     * is always smaller than its child's; pose relies on this when it copies the parent matrix
     * within a single forward pass.
     */
    private final List<Node> nodes = new ArrayList<>();
    /**
     * Every textured, non-degenerate face, in bake order; a quad's position in this list is the
     * index used by FrozenMesh arrays and by smoke sampling.
     */
    private final List<Quad> quads = new ArrayList<>();
    /**
     * Bounds of the posed corners in model pixels, reset and refilled at the end of each pose
     * call.
     */
    private final Vector3f minimum = new Vector3f(), maximum = new Vector3f();
    /**
     * Shoulder, elbow and wrist node indexes for arm sides 0 and 1, filled by bindArms.
     */
    private final ArmRig[] arms = new ArmRig[2];
    /**
     * Legs reuse ArmRig: shoulder holds the hip, elbow the knee and wrist the ankle.
     */
    private final ArmRig[] legs = new ArmRig[2];
    /**
     * Caches are looked up by level and entity id; each compute call receives the stored state (or
     * null) and the value it returns is stored.
     */
    private final ScopedRenderCache<Integer, TorchBreakerFootPlacement> feet = new ScopedRenderCache<>(128);
    private final ScopedRenderCache<Integer, TorchBreakerHandPlacement> contacts = new ScopedRenderCache<>(128);
    /**
     * Last pose inputs, returned unchanged while the entity is in behavior 1.
     */
    private final ScopedRenderCache<Integer, PoseInputs> heldPoses = new ScopedRenderCache<>(128);
    private final ScopedRenderCache<Integer, TorchBreakerLocomotion> locomotion = new ScopedRenderCache<>(128);
    /**
     * The last tick for which smoke was emitted, so that several frames drawn within one tick emit
     * only once.
     */
    private final ScopedRenderCache<Integer, Integer> smokeTicks = new ScopedRenderCache<>(128);
    /**
     * The last full-body mesh captured outside behaviors 2 and 3, replayed for the non-head quads
     * while the entity is in behavior 1.
     */
    private final ScopedRenderCache<Integer, FrozenMesh> frozenMeshes = new ScopedRenderCache<>(32);
    /**
     * The last tick for which dig debris was emitted, used the same way as smokeTicks.
     */
    private final ScopedRenderCache<Integer, Integer> digTicks = new ScopedRenderCache<>(128);

    /**
     * Animation inputs for one frame: crouch amount, gait phase, motion speed, age in ticks
     * including the partial tick, reach amount, body yaw in degrees and lean.
     */
    private record PoseInputs(float crouch, float gait, float motion, float age, float reach,
            float yaw, float lean) {}

    /** A reusable finished mesh for one complete body sample. */
    private static final class FrozenMesh {
        /**
         * Four corners for each quad, allocated up front so that capture only copies values into
         * existing vectors.
         */
        final Vector3f[][] positions;
        final Vector3f[] normals;
        /**
         * The scale and recentering point in use when the mesh was captured; render reuses them in
         * held frames so the live head quads line up with the replayed body.
         */
        final Vector3f fit = new Vector3f(), center = new Vector3f();
        /**
         * Highest corner y of the captured mesh, clamped so it is never below zero.
         */
        float height;

        /**
         * The quad count must equal quads.size() at capture time, since capture fills the arrays
         * by list index.
         */
        FrozenMesh(int quads) {
            positions = new Vector3f[quads][4];
            normals = new Vector3f[quads];
            for (int i = 0; i < quads; i++) {
                normals[i] = new Vector3f();
                for (int j = 0; j < 4; j++) positions[i][j] = new Vector3f();
            }
        }

        /**
         * Copies the finished world corners and normals; for example, if every captured corner has
         * a negative y, height ends up at 0.
         */
        void capture(List<Quad> quads, Vector3f fit, Vector3f center) {
            this.fit.set(fit);
            this.center.set(center);
            float top = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < quads.size(); i++) {
                normals[i].set(quads.get(i).worldNormal);
                for (int j = 0; j < 4; j++) {
                    positions[i][j].set(quads.get(i).world[j]);
                    top = Math.max(top, positions[i][j].y);
                }
            }
            height = Math.max(0.0f, top);
        }
    }

    /**
     * One outliner group or cube element with its local transform, fold data and its role in the
     * limb, head and torso rigs.
     */
    private static final class Node {
        final String name;
        /**
         * Index of the parent in nodes, or -1 for an outliner root.
         */
        final int parent;
        /**
         * offset is this node's origin minus the parent's origin, in model pixels; rotation is in
         * radians and is applied by pose in Z, Y, X order.
         */
        final Vector3f offset, rotation;
        final Matrix4f matrix = new Matrix4f();
        /**
         * foldOffset and fold come from the optional JSON keys foldOffset and foldQuaternion; they
         * stay zero and identity when absent and are passed to the fold-pose helpers together with
         * crouch.
         */
        final Vector3f foldOffset = new Vector3f();
        final Quaternionf fold = new Quaternionf();
        /**
         * arm and leg are the side (0 or 1) inherited from the nearest Arm/Arm3 or
         * Leg_Hip/Leg2_Hip ancestor, or -1 outside a limb; armPart and legPart mark the segment,
         * where 0 is upper, 1 is lower and 2 is hand or foot.
         */
        int arm = -1, armPart, leg = -1, legPart;
        /**
         * True for the FoldHeadRoll node and every node below it.
         */
        boolean head;
        /**
         * The first quad baked for an element; clearLimbVolume anchors its box center on this
         * quad's first corner.
         */
        Quad reference;
        /**
         * Cube corners relative to the element's own origin; both stay null for groups.
         */
        Vector3f from, to;

        Node(String name, int parent, Vector3f offset, Vector3f rotation) {
            this.name = name;
            this.parent = parent;
            this.offset = offset;
            this.rotation = rotation;
        }
    }

    /**
     * local holds corners relative to the node, world the corners rewritten by every pose, uv four
     * u,v pairs in corner order, normal the local face normal, and worldNormal its posed copy.
     */
    private record Quad(int node, Vector3f[] local, Vector3f[] world, float[] uv,
            Vector3f normal, Vector3f worldNormal, boolean eye) {}

    /**
     * Three node indexes for a two-bone chain, used for both arms and legs.
     */
    private record ArmRig(int shoulder, int elbow, int wrist) {}

    /**
     * Builds the whole mesh and rig up front; any failure in parsing or rig binding is rethrown as
     * IllegalStateException, so the renderer cannot be created with a partial model.
     */
    public TorchBreakerRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.5f;
        try (InputStream stream = TorchBreakerGeometry.openModel();
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
            // The outliner refers to elements by uuid string and to groups by an object carrying a
            // uuid, so both sections are indexed by uuid into one map.
            Map<String, JsonObject> entries = new HashMap<>();
            model.getAsJsonArray("groups").forEach(e -> entries.put(
                    e.getAsJsonObject().get("uuid").getAsString(), e.getAsJsonObject()));
            model.getAsJsonArray("elements").forEach(e -> entries.put(
                    e.getAsJsonObject().get("uuid").getAsString(), e.getAsJsonObject()));
            // Texture size in pixels, used to turn pixel UVs into 0..1; for example, u = 16 on a
            // 64-wide texture becomes 0.25.
            float width = model.getAsJsonObject("resolution").get("width").getAsFloat();
            float height = model.getAsJsonObject("resolution").get("height").getAsFloat();
            // Roots are baked with parent -1 and a zero parent origin, so their offset equals
            // their own origin.
            for (JsonElement entry : model.getAsJsonArray("outliner"))
                bake(entry, -1, new Vector3f(), entries, width, height);
            // Runs after the whole tree exists, because limb joints are found by scanning all
            // nodes.
            bindArms();
        } catch (Exception error) {
            throw new IllegalStateException("Unable to load Torch Breaker model", error);
        }
    }

    /**
     * A missing key yields the zero vector, so an absent origin, rotation, from, to or foldOffset
     * counts as zero.
     */
    private static Vector3f vector(JsonObject entry, String key) {
        if (!entry.has(key)) return new Vector3f();
        JsonArray array = entry.getAsJsonArray(key);
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /**
     * Recursively adds one outliner item as a node; a group recurses into its children, and an
     * element turns each of its textured faces into a quad.
     */
    private void bake(JsonElement item, int parent, Vector3f parentOrigin,
            Map<String, JsonObject> entries, float width, float height) {
        boolean group = item.isJsonObject();
        String id = group ? item.getAsJsonObject().get("uuid").getAsString() : item.getAsString();
        JsonObject entry = entries.get(id);
        // An unknown id or a hidden entry returns before recursing, so its whole subtree is
        // dropped as well.
        if (entry == null || entry.has("visibility") && !entry.get("visibility").getAsBoolean()) return;
        Vector3f origin = vector(entry, "origin");
        // Rotation is converted from degrees to radians; for example, 90 becomes about 1.571.
        Vector3f rotation = vector(entry, "rotation").mul((float) (Math.PI / 180.0));
        int index = nodes.size();
        // The offset is relative to the parent origin: an origin (4, 10, 0) under a parent origin
        // (0, 8, 0) gives (4, 2, 0).
        nodes.add(new Node(entry.get("name").getAsString(), parent,
                new Vector3f(origin).sub(parentOrigin), rotation));
        Node node = nodes.get(index);
        node.foldOffset.set(vector(entry, "foldOffset"));
        // The quaternion is read as x, y, z, w and normalized; without it, fold stays identity.
        if (entry.has("foldQuaternion")) {
            JsonArray q = entry.getAsJsonArray("foldQuaternion");
            node.fold.set(q.get(0).getAsFloat(), q.get(1).getAsFloat(),
                    q.get(2).getAsFloat(), q.get(3).getAsFloat()).normalize();
        }
        // Only the nodes named Arm and Arm3 start a side; every other node copies its parent's
        // side, and roots get -1.
        node.arm = node.name.equals("Arm") ? 0 : node.name.equals("Arm3") ? 1 : parent >= 0 ? nodes.get(parent).arm : -1;
        node.armPart = TorchBreakerAnimation.armPart(node.name, parent >= 0 ? nodes.get(parent).armPart : 0);
        // Leg side works like arm side, and legPart comes from the _Hip, _Knee or _Ankle suffix,
        // or else from the parent.
        node.leg = node.name.equals("Leg_Hip") ? 0 : node.name.equals("Leg2_Hip") ? 1 : parent >= 0 ? nodes.get(parent).leg : -1;
        node.legPart = node.name.endsWith("_Hip") ? 0 : node.name.endsWith("_Knee") ? 1 : node.name.endsWith("_Ankle") ? 2 : parent >= 0 ? nodes.get(parent).legPart : 0;
        node.head = node.name.equals("FoldHeadRoll") || (parent >= 0 && nodes.get(parent).head);
        // A group passes its own origin down as the parent origin, so each child's offset stays
        // relative to this group.
        if (group) {
            for (JsonElement child : item.getAsJsonObject().getAsJsonArray("children"))
                bake(child, index, origin, entries, width, height);
            return;
        }
        // Corners are made relative to the element's origin, because pose translates the element's
        // matrix to that origin.
        Vector3f from = vector(entry, "from").sub(origin), to = vector(entry, "to").sub(origin);
        node.from = from;
        node.to = to;
        for (Map.Entry<String, JsonElement> face : entry.getAsJsonObject("faces").entrySet()) {
            JsonObject definition = face.getValue().getAsJsonObject();
            // Faces without a texture are skipped, and so are faces whose UV rectangle has zero
            // width or height, such as uv [3, 3, 3, 7].
            if (!definition.has("texture") || definition.get("texture").isJsonNull()) continue;
            JsonArray uvArray = definition.getAsJsonArray("uv");
            float u0 = uvArray.get(0).getAsFloat() / width, v0 = uvArray.get(1).getAsFloat() / height;
            float u1 = uvArray.get(2).getAsFloat() / width, v1 = uvArray.get(3).getAsFloat() / height;
            if (u0 == u1 || v0 == v1) continue;
            Vector3f[] points = points(face.getKey(), from, to);
            // The normal is the cross product of the first two edges, so the corner order in
            // points decides which way it faces.
            Vector3f normal = new Vector3f(points[1]).sub(points[0]).cross(new Vector3f(points[2]).sub(points[0])).normalize();
            Vector3f[] world = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
            // The UV pairs match the corners: 0 gets (u0, v1), 1 gets (u1, v1), 2 gets (u1, v0)
            // and 3 gets (u0, v0), so the first two corners take v1.
            Quad quad = new Quad(index, points, world,
                    new float[]{u0, v1, u1, v1, u1, v0, u0, v0}, normal, new Vector3f(),
                    entry.get("name").getAsString().equalsIgnoreCase("Eye"));
            quads.add(quad);
            // The first textured face becomes the element's reference quad.
            if (node.reference == null) node.reference = quad;
        }
    }

    /**
     * Returns four corners of one face of the box a..b; any face name not listed, including
     * "down", falls to the default face on the a.y plane.
     */
    private static Vector3f[] points(String face, Vector3f a, Vector3f b) {
        return switch (face) {
            case "north" -> new Vector3f[]{new Vector3f(b.x, a.y, a.z), new Vector3f(a.x, a.y, a.z), new Vector3f(a.x, b.y, a.z), new Vector3f(b.x, b.y, a.z)};
            case "south" -> new Vector3f[]{new Vector3f(a.x, a.y, b.z), new Vector3f(b.x, a.y, b.z), new Vector3f(b.x, b.y, b.z), new Vector3f(a.x, b.y, b.z)};
            case "east" -> new Vector3f[]{new Vector3f(b.x, a.y, b.z), new Vector3f(b.x, a.y, a.z), new Vector3f(b.x, b.y, a.z), new Vector3f(b.x, b.y, b.z)};
            case "west" -> new Vector3f[]{new Vector3f(a.x, a.y, a.z), new Vector3f(a.x, a.y, b.z), new Vector3f(a.x, b.y, b.z), new Vector3f(a.x, b.y, a.z)};
            case "up" -> new Vector3f[]{new Vector3f(a.x, b.y, b.z), new Vector3f(b.x, b.y, b.z), new Vector3f(b.x, b.y, a.z), new Vector3f(a.x, b.y, a.z)};
            default -> new Vector3f[]{new Vector3f(a.x, a.y, a.z), new Vector3f(b.x, a.y, a.z), new Vector3f(b.x, a.y, b.z), new Vector3f(a.x, a.y, b.z)};
        };
    }

    /**
     * Runs once per frame for each entity; the order of steps matters because pose, placement and
     * capture all rewrite the shared quad corners.
     */
    @Override
    public void render(TorchBreakerEntity entity, float yaw, float partial, PoseStack stack,
            MultiBufferSource buffers, int light) {
        // Invisible entities skip the mesh, particles and super.render.
        if (entity.isInvisible()) return;
        // Interpolated position of the entity for this frame.
        Vec3 body = new Vec3(Mth.lerp(partial, entity.xo, entity.getX()),
                Mth.lerp(partial, entity.yo, entity.getY()),
                Mth.lerp(partial, entity.zo, entity.getZ()));
        // Locomotion is sampled every frame, even in held mode, and is told whether the entity is
        // in behavior 1.
        TorchBreakerLocomotion.Motion movement = locomotion.compute(entity.level(), entity.getId(),
                (key, state) -> state == null ? new TorchBreakerLocomotion() : state)
                .sample(body, entity.tickCount + partial, entity.bodyYaw(partial),
                        entity.behavior() == 1);
        // Held mode keeps its previous animation inputs.
        PoseInputs inputs = heldPoses.compute(entity.level(), entity.getId(), (key, state) -> entity.behavior() == 1 && state != null
                ? state : new PoseInputs(entity.reachTarget().equals(BlockPos.ZERO)
                ? entity.crouchAmount(partial)
                : TorchBreakerPolicy.fraction(entity.crouchStep()),
                movement.phase(), movement.speed(), entity.tickCount + partial,
                entity.reachAmount(partial) * entity.reachProgress(partial), entity.bodyYaw(partial),
                movement.lean()));
        // The first pose uses the full head weight; headClear and torsoClear read the quad corners
        // it produces, before they are recentered.
        pose(entity, partial, inputs, 1.0f);
        // A compute that returns its input unchanged only reads the stored frozen mesh.
        FrozenMesh suppliedFrozen = frozenMeshes.compute(entity.level(), entity.getId(), (key, state) -> state);
        // The head and torso checks are skipped in behaviors 2 and 3.
        if (entity.behavior() != 2
                && entity.behavior() != 3
                && (!headClear(entity, partial, inputs.yaw, inputs.crouch)
                || !torsoClear(entity, partial, inputs))) {
            // weight is the largest weight that passed and heavy the smallest that failed; five
            // halvings narrow the gap to 1/32, and weight stays 0 if no test passes.
            float weight = 0.0f;
            float heavy = 1.0f;
            // Bisect for the largest head and spine weight that keeps head and torso clear of blocks.
            for (int i = 0; i < 5; i++) {
                float test = (weight + heavy) * 0.5f;
                pose(entity, partial, inputs, test);
                if (headClear(entity, partial, inputs.yaw, inputs.crouch)
                        && torsoClear(entity, partial, inputs)) weight = test;
                else heavy = test;
            }
            // The last test may have been a failing pose, so the mesh is posed again with the
            // weight that passed.
            pose(entity, partial, inputs, weight);
        }
        stack.pushPose();
        // Turns the model frame to the body yaw; placeHands and placeFeet build the same rotation
        // as a quaternion so their world math agrees with the drawn mesh.
        stack.mulPose(Axis.YP.rotationDegrees(180.0f - inputs.yaw));
        // 1/16 turns model pixels into blocks.
        Vector3f scale = new Vector3f(0.0625f);
        // The crouch-dependent anchor point, in model pixels, that becomes the render origin.
        var anchor = TorchBreakerGeometry.origin(inputs.crouch);
        Vector3f fittingCenter = new Vector3f((float) anchor.x(), (float) anchor.y(), (float) anchor.z());
        // In held frames, the captured fit and center replace the live ones so the live head quads
        // match the replayed body.
        if (entity.behavior() == 1 && suppliedFrozen != null) {
            scale.set(suppliedFrozen.fit);
            fittingCenter.set(suppliedFrozen.center);
        }
        // A dig depth of d blocks raises the center by d/0.0625 pixels; after subtraction and
        // scaling, this moves the mesh by -d on y.
        if (entity.behavior() == 2)
            fittingCenter.y += TorchBreakerAnimation.digDepth(
                    entity.behaviorAge(partial), entity.digHeight()) / 0.0625f;
        if (entity.behavior() == 3)
            fittingCenter.y += TorchBreakerAnimation.emergeDepth(
                    entity.behaviorAge(partial), entity.digHeight()) / 0.0625f;
        // Corners go from pixels to blocks relative to the anchor; normals are divided by the
        // scale, which is the inverse scaling that normals need, and then renormalized.
        for (Quad quad : quads) {
            for (Vector3f point : quad.world) point.sub(fittingCenter).mul(scale);
            quad.worldNormal.div(scale).normalize();
        }
        FrozenMesh frozen = suppliedFrozen;
        // Head quads keep their live pose so the head still tracks, while every other quad is
        // overwritten from the snapshot; feet and hands are not placed and no new capture is
        // taken.
        if (entity.behavior() == 1 && frozen != null) {
            for (int i = 0; i < quads.size(); i++) {
                Quad quad = quads.get(i);
                if (nodes.get(quad.node).head) continue;
                quad.worldNormal.set(frozen.normals[i]);
                for (int j = 0; j < 4; j++) quad.world[j].set(frozen.positions[i][j]);
            }
        } else {
            // Feet are placed before hands; both rewrite the fitted corners of their limb quads.
            placeFeet(entity, partial, scale, fittingCenter, inputs);
            placeHands(entity, partial, scale, fittingCenter, inputs);
            // The capture runs after IK, so the snapshot includes the placed limbs; behaviors 2
            // and 3 never overwrite it.
            if (entity.behavior() != 2
                    && entity.behavior() != 3)
                frozenMeshes.compute(entity.level(), entity.getId(), (key, state) -> {
                    // A new snapshot is sized to the current quad count.
                    FrozenMesh snapshot = state == null ? new FrozenMesh(quads.size()) : state;
                    snapshot.capture(quads, scale, fittingCenter);
                    return snapshot;
                });
        }
        // Smoke samples the finished world corners, so it must run after posing and placement.
        emitLitSmoke(entity, inputs.yaw);
        emitDigDebris(entity);
        // The cutout, no-cull render type draws both sides of each face.
        var consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Four vertices per quad, in corner order, each paired with its UV pair.
        for (Quad quad : quads) for (int i = 0; i < 4; i++) {
            Vector3f point = quad.world[i];
            consumer.addVertex(stack.last(), point.x, point.y, point.z)
                    .setColor(255, 255, 255, 255).setUv(quad.uv[i * 2], quad.uv[i * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    // The eye renders at full brightness.
                    .setLight(quad.eye ? 0x00F000F0 : light)
                    .setNormal(stack.last(), quad.worldNormal.x, quad.worldNormal.y, quad.worldNormal.z);
        }
        // The pose is popped before super.render, so super.render receives the stack as it was on
        // entry.
        stack.popPose();
        super.render(entity, yaw, partial, stack, buffers, light);
    }

    /** Finds the arm and leg joints of both sides by node name. */
    private void bindArms() {
        // Arm joints are matched by name suffix among the nodes of each side; if a suffix occurs
        // more than once, the last match wins, and a missing joint throws.
        for (int armSide = 0; armSide < 2; armSide++) {
            int shoulder = -1, elbow = -1, wrist = -1;
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                if (node.arm != armSide) continue;
                if (node.name.endsWith("_Shoulder")) shoulder = i;
                else if (node.name.endsWith("_Elbow")) elbow = i;
                else if (node.name.endsWith("_Wrist")) wrist = i;
            }
            if (shoulder < 0 || elbow < 0 || wrist < 0)
                throw new IllegalStateException("Torch Breaker arm anatomy changed");
            arms[armSide] = new ArmRig(shoulder, elbow, wrist);
        }
        // Leg joints are matched by exact names with the Leg_ and Leg2_ prefixes, independent of
        // the leg field.
        for (int p = 0; p < 2; p++) {
            String root = p == 0 ? "Leg_" : "Leg2_";
            int hip = -1, knee = -1, ankle = -1;
            for (int i = 0; i < nodes.size(); i++) {
                String name = nodes.get(i).name;
                if (name.equals(root + "Hip")) hip = i;
                else if (name.equals(root + "Knee")) knee = i;
                else if (name.equals(root + "Ankle")) ankle = i;
            }
            if (hip < 0 || knee < 0 || ankle < 0) throw new IllegalStateException("Missing Torch Breaker leg joints");
            legs[p] = new ArmRig(hip, knee, ankle);
        }
    }

    /**
     * Transforms a node-local point by the posed node matrix and then applies the same recenter
     * and scale render applies to quads, so the result lies in the frame of the fitted quad
     * corners, in blocks and not yet turned by yaw.
     */
    private Vector3f fitted(int node, Vector3f local, Vector3f fit, Vector3f center) {
        return nodes.get(node).matrix.transformPosition(new Vector3f(local)).sub(center).mul(fit);
    }

    private static Vec3 vec(Vector3f vector) { return new Vec3(vector.x, vector.y, vector.z); }
    private static Vector3f vector(Vec3 vector) { return new Vector3f((float) vector.x, (float) vector.y, (float) vector.z); }

    private void placeHands(TorchBreakerEntity entity, float partial, Vector3f fit,
            Vector3f center, PoseInputs inputs) {
        // yaw turns body-local offsets into world orientation and inverse turns world offsets
        // back; both match the stack rotation used in render.
        float rotation = (180.0f - inputs.yaw) * (float) (Math.PI / 180.0);
        Quaternionf yaw = new Quaternionf().rotateY(rotation);
        Quaternionf inverse = new Quaternionf(yaw).conjugate();
        Vec3 body = new Vec3(Mth.lerp(partial, entity.xo, entity.getX()),
                Mth.lerp(partial, entity.yo, entity.getY()),
                Mth.lerp(partial, entity.zo, entity.getZ()));
        // Joint positions are taken at each node's origin (local zero), in the fitted frame.
        Vector3f[] shoulders = new Vector3f[2], elbows = new Vector3f[2], palms = new Vector3f[2];
        Vec3[] shoulderWorld = new Vec3[2];
        double[] reaches = new double[2];
        for (int side = 0; side < 2; side++) {
            ArmRig arm = arms[side];
            shoulders[side] = fitted(arm.shoulder, new Vector3f(), fit, center);
            elbows[side] = fitted(arm.elbow, new Vector3f(), fit, center);
            palms[side] = fitted(arm.wrist, new Vector3f(), fit, center);
            shoulderWorld[side] = vec(yaw.transform(new Vector3f(shoulders[side]))).add(body);
            // Available reach is the sum of the two bone lengths, such as 0.6 + 0.5 = 1.1 blocks.
            reaches[side] = shoulders[side].distance(elbows[side]) + elbows[side].distance(palms[side]);
        }
        TorchBreakerHandPlacement contactPlacement = contacts.compute(entity.level(), entity.getId(),
                (key, state) -> state == null ? new TorchBreakerHandPlacement() : state);
        // Contact state is updated every frame before the dig cut-off below, so it keeps advancing
        // even when the hands are not moved.
        contactPlacement.updateReach(entity.reachTarget(), shoulderWorld, inputs.reach,
                entity.reachSide(), entity.reachPoint());
        contactPlacement.update(entity, body, shoulderWorld, reaches);
        // From dig age 24 on, the arms keep their posed shape and no hand IK runs.
        if (entity.behavior() == 2 && entity.behaviorAge(partial) >= 24.0f) return;
        for (int side = 0; side < 2; side++) {
            Vec3 wristRest = vec(yaw.transform(new Vector3f(palms[side]))).add(body);
            // A null candidate leaves that arm exactly as posed.
            var candidate = contactPlacement.reachContact(side, wristRest, shoulderWorld[side],
                    inputs.reach, inputs.age);
            if (candidate == null) continue;
            // The retained contact is read before approachContact and acceptContact can change it,
            // so the fallback attempt uses the last accepted value.
            var lastContact = contactPlacement.retainedContact(side);
            // A planned contact exists only when there is a reach target and this side is the one
            // reaching.
            boolean plannedContact = !entity.reachTarget().equals(BlockPos.ZERO)
                    && entity.reachSide() == side;
            TorchBreakerReachPose.Pose plannedPose = null;
            if (plannedContact) {
                // The reach point is moved into the body-local frame before the planned reach pose
                // is computed.
                Vec3 localPoint = entity.reachPoint().subtract(body);
                Vec3 local = vec(inverse.transform(vector(localPoint)));
                plannedPose = TorchBreakerReachPose.pose(TorchBreakerGeometry.reachArms(
                        inputs.crouch).get(side), local, inputs.yaw, entity.reachProgress(partial),
                        entity.reachArc());
            }
            // Lift computed with identity rotation, used to hold the rest and blend targets off
            // the surface along the contact normal.
            float prospectiveLift = handLift(side, palms[side], new Quaternionf(),
                    inverse.transform(vector(candidate.normal())));
            // A hand returning to rest aims at its rest point, offset by the lift, and is later
            // given the identity rotation.
            boolean returning = contactPlacement.returningToRest(side, inputs.age);
            if (returning) candidate = new TorchBreakerHandPlacement.Contact(
                    wristRest.subtract(candidate.normal().scale(prospectiveLift)), candidate.normal(), 1.0f);
            // While emerging, the release value blends from the contact toward the lifted rest
            // point.
            if (entity.behavior() == 3) {
                float release = TorchBreakerAnimation.emergeRelease(entity.behaviorAge(partial));
                // While emerging, blend the hand from its contact back toward the rest pose.
                candidate = new TorchBreakerHandPlacement.Contact(candidate.position().lerp(
                        wristRest.subtract(candidate.normal().scale(prospectiveLift)),
                        release), candidate.normal(), 1.0f);
            }
            // approachContact eases the candidate toward the target each frame, using the age for
            // timing.
            candidate = contactPlacement.approachContact(side, candidate,
                    wristRest.subtract(candidate.normal().scale(prospectiveLift)), inputs.age);
            // The second attempt falls back to the last accepted contact and hand rotation.
            for (int attempt = 0; attempt < (plannedContact ? 1 : 2); attempt++) {
                // The second attempt replaces the candidate with the retained contact; a planned
                // reach gets only one attempt.
                if (attempt == 1) { if (lastContact == null) break; candidate = lastContact; }
                Vec3 shoulder = vec(shoulders[side]), elbow = vec(elbows[side]), authoredWrist = vec(palms[side]);
                Vector3f localContactNormal = inverse.transform(vector(candidate.normal()));
                // For a surface whose normal has |y| below 0.7, such as a wall with normal (1, 0,
                // 0), world up is the plane's forward; steeper floors and ceilings use the facing
                // direction.
                Vec3 forward = Math.abs(candidate.normal().y) < 0.7
                        ? new Vec3(0, 1, 0)
                        : Vec3.directionFromRotation(0.0f, inputs.yaw);
                // Returning hands stay unrotated, and other hands are aimed from the finger
                // geometry.
                Quaternionf handRotation = returning ? new Quaternionf() : handOrientation(side, fit,
                        center, palms[side], localContactNormal, inverse.transform(vector(forward)));
                // The first attempt eases toward the new rotation, and the fallback reuses the
                // last accepted rotation.
                if (attempt == 0) handRotation = contactPlacement.approachRotation(side, handRotation, inputs.age);
                else handRotation = contactPlacement.retainedRotation(side);
                // Lift is recomputed with the actual hand rotation so the hand sits on the
                // surface.
                float lift = handLift(side, palms[side], handRotation, localContactNormal);
                // The wrist target is the contact pushed out along the normal by the lift,
                // expressed in the body-local frame.
                Vec3 wrist = vec(inverse.transform(vector(
                        candidate.position().add(candidate.normal().scale(lift)).subtract(body))));
                // Bone lengths come from the authored pose, so the solver keeps each segment's
                // length.
                TorchBreakerArmIK.Pose pose = TorchBreakerArmIK.solveTransported(shoulder, wrist, elbow,
                        authoredWrist, shoulder.distanceTo(elbow), elbow.distanceTo(authoredWrist));
                // upper and lower are the rotations from the authored bone directions to the
                // solved ones.
                Quaternionf upper = new Quaternionf().rotationTo(vector(elbow.subtract(shoulder)).normalize(),
                        vector(pose.elbow().subtract(shoulder)).normalize());
                Quaternionf lower = new Quaternionf().rotationTo(vector(authoredWrist.subtract(elbow)).normalize(),
                        vector(pose.wrist().subtract(pose.elbow())).normalize());
                // A planned reach uses the precomputed reach pose instead of the IK solution.
                if (plannedContact) {
                    // A null planned pose ends this side's single attempt, leaving the arm as
                    // posed.
                    if (plannedPose == null) continue;
                    pose = new TorchBreakerArmIK.Pose(plannedPose.elbow(), plannedPose.wrist());
                    upper = plannedPose.upper();
                    lower = plannedPose.lower();
                    handRotation = plannedPose.hand();
                    lift = handLift(side, palms[side], handRotation, localContactNormal);
                    // The planned wrist is moved back to world space and offset by the lift to
                    // give the contact that gets accepted.
                    Vec3 transportedWrist = vec(yaw.transform(vector(plannedPose.wrist()))).add(body);
                    candidate = new TorchBreakerHandPlacement.Contact(
                            transportedWrist.subtract(candidate.normal().scale(lift)),
                            candidate.normal(), 1.0f);
                }

                // Unplanned contacts must pass sameSide with the outward direction for both the
                // contact and the solved elbow, and every contact must pass clearArmVolume.
                Vec3 outward = Vec3.directionFromRotation(0.0f, inputs.yaw + 90.0f);
                if ((plannedContact || TorchBreakerHandPlacement.sameSide(shoulderWorld,
                        side, candidate.position(), outward))
                        && (plannedContact || TorchBreakerHandPlacement.sameSide(shoulderWorld,
                        side, vec(yaw.transform(vector(pose.elbow()))).add(body), outward))
                        && clearArmVolume(entity, side, shoulders[side], elbows[side], palms[side],
                        vector(pose.elbow()), vector(pose.wrist()), upper, lower, handRotation, yaw, body)) {
                    // Accepting stores the contact and rotation that later frames ease from and
                    // fall back to.
                    contactPlacement.acceptContact(side, candidate, inputs.age);
                    contactPlacement.acceptRotation(side, handRotation);
                    // Each segment is turned about its own pivot: the upper arm about the fixed
                    // shoulder, the forearm moved from the old elbow to the solved elbow, and hand
                    // parts moved from the old wrist to the solved wrist with the hand rotation.
                    for (Quad quad : quads) {
                        Node node = nodes.get(quad.node);
                        if (node.arm != side) continue;
                        boolean upperPart = node.armPart == 0, lowerPart = node.armPart == 1;
                        Vector3f oldPivot = upperPart ? shoulders[side]
                                : lowerPart ? elbows[side] : palms[side];
                        Vector3f newPivot = upperPart ? shoulders[side]
                                : lowerPart ? vector(pose.elbow()) : vector(pose.wrist());
                        Quaternionf correction = upperPart ? upper : lowerPart ? lower : handRotation;
                        for (Vector3f point : quad.world) correction.transform(point.sub(oldPivot)).add(newPivot);
                        correction.transform(quad.worldNormal).normalize();
                    }
                    // Success ends the attempts; a failed check goes on to the fallback attempt,
                    // if there is one.
                    break;
                }
            }
        }
    }

    /** Orients the hand from the posed finger tips and knuckles toward the contact normal. */
    private Quaternionf handOrientation(int side, Vector3f fit, Vector3f center,
            Vector3f wrist, Vector3f contact, Vector3f planeForward) {
        // Each finger element (an element whose parent's name contains _Finger_) gives a joint at
        // the parent's origin and a tip at the end of its longest axis that lies farther from that
        // joint.
        List<Vector3f> tips = new ArrayList<>(), joints = new ArrayList<>();
        for (int node = 0; node < nodes.size(); node++) {
            Node element = nodes.get(node);
            if (element.arm != side || element.from == null || element.parent < 0
                    || !nodes.get(element.parent).name.contains("_Finger_")) continue;
            Vector3f joint = fitted(element.parent, new Vector3f(), fit, center);
            Vector3f mid = new Vector3f(element.from).add(element.to).mul(0.5f);
            Vector3f size = new Vector3f(element.to).sub(element.from);
            // x is chosen only if it is strictly the largest; otherwise ties go to z, so a size of
            // (1, 3, 3) gives axis 2.
            int axis = size.x > size.y && size.x > size.z ? 0 : size.y > size.z ? 1 : 2;
            Vector3f tipA = new Vector3f(mid).setComponent(axis, element.from.get(axis));
            Vector3f tipB = new Vector3f(mid).setComponent(axis, element.to.get(axis));
            tipA = fitted(node, tipA, fit, center);
            tipB = fitted(node, tipB, fit, center);
            tips.add(tipA.distanceSquared(joint) > tipB.distanceSquared(joint) ? tipA : tipB);
            joints.add(joint);
        }
        // The palm direction is the wrist node's local +Z, turned by its posed matrix.
        Vector3f palm = nodes.get(arms[side].wrist).matrix.transformDirection(
                new Vector3f(0, 0, 1)).normalize();
        return TorchBreakerHandPose.orientation(wrist, tips, joints, palm, contact, planeForward);
    }

    /**
     * Gathers the fitted corners of every hand-part quad on this side and lets
     * TorchBreakerHandPose work out how far the wrist must lift off the contact plane.
     */
    private float handLift(int side, Vector3f wrist, Quaternionf hand, Vector3f contact) {
        List<Vector3f> points = new ArrayList<>();
        for (Quad quad : quads) {
            if (nodes.get(quad.node).arm != side || nodes.get(quad.node).armPart != 2) continue;
            for (Vector3f point : quad.world) points.add(point);
        }
        return TorchBreakerHandPose.wristLift(wrist, points, hand, contact);
    }

    /** Plants both feet on the ground with two-bone IK. */
    private void placeFeet(TorchBreakerEntity entity, float partial, Vector3f fit,
            Vector3f center, PoseInputs inputs) {
        // Feet are left as posed while digging or emerging.
        if (entity.behavior() == 2
                || entity.behavior() == 3) return;
        float rotation = (180.0f - inputs.yaw) * (float) (Math.PI / 180.0);
        Quaternionf yaw = new Quaternionf().rotateY(rotation);
        Quaternionf inverse = new Quaternionf(yaw).conjugate();
        Vec3 body = new Vec3(Mth.lerp(partial, entity.xo, entity.getX()),
                Mth.lerp(partial, entity.yo, entity.getY()), Mth.lerp(partial, entity.zo, entity.getZ()));
        Vector3f[] hips = new Vector3f[2], knees = new Vector3f[2], ankles = new Vector3f[2];
        Vec3[] rest = new Vec3[2];
        double[] clearance = new double[2];
        for (int g = 0; g < 2; g++) {
            ArmRig leg = legs[g];
            hips[g] = fitted(leg.shoulder, new Vector3f(), fit, center);
            knees[g] = fitted(leg.elbow, new Vector3f(), fit, center);
            ankles[g] = fitted(leg.wrist, new Vector3f(), fit, center);
            rest[g] = vec(yaw.transform(new Vector3f(ankles[g]))).add(body);
            // Clearance is the ankle's height above the lowest foot corner, at least 0.02; an
            // ankle at y 0.3 over a sole at 0.22 gives 0.08.
            float low = ankles[g].y;
            for (Quad quad : quads) if (nodes.get(quad.node).leg == g && nodes.get(quad.node).legPart == 2)
                for (Vector3f point : quad.world) low = Math.min(low, point.y);
            clearance[g] = Math.max(0.02, ankles[g].y - low);
        }

        // The foot state is given a floor probe per leg, which returns null when no floor top is
        // found.
        TorchBreakerFootPlacement contacts = feet.compute(entity.level(), entity.getId(), (key, state) ->
                state == null ? new TorchBreakerFootPlacement() : state);
        contacts.update(entity.tickCount, body, Vec3.directionFromRotation(0.0f, inputs.yaw),
                inputs.crouch, rest, (g, target) -> floorAnkle(entity, target, clearance[g]));
        for (int g = 0; g < 2; g++) {
            // A null contact leaves that leg as posed.
            Vec3 contact = contacts.contact(g, inputs.age);
            if (contact == null) continue;
            var lastContact = contacts.retainedContact(g);
            contact = contacts.approachContact(g, contact, rest[g], inputs.age);
            // Same two-attempt scheme as the hands: the fresh contact first, then the retained
            // one.
            for (int attempt = 0; attempt < 2; attempt++) {
                if (attempt == 1) { if (lastContact == null) break; contact = lastContact; }
                Vec3 hip = vec(hips[g]), knee = vec(knees[g]), ankle = vec(ankles[g]);
                Vec3 target = vec(inverse.transform(vector(contact.subtract(body))));
                TorchBreakerArmIK.Pose pose = TorchBreakerArmIK.solveTransported(hip, target, knee, ankle,
                        hip.distanceTo(knee), knee.distanceTo(ankle));
                Quaternionf upper = new Quaternionf().rotationTo(vector(knee.subtract(hip)).normalize(),
                        vector(pose.elbow().subtract(hip)).normalize());
                Quaternionf lower = new Quaternionf().rotationTo(vector(ankle.subtract(knee)).normalize(),
                        vector(pose.wrist().subtract(pose.elbow())).normalize());
                // The foot keeps its orientation and only moves with the solved ankle.
                Quaternionf foot = new Quaternionf();
                // A blocked limb volume skips acceptance and tries the fallback.
                if (!clearLimbVolume(entity, g, true, hips[g], knees[g], ankles[g], vector(pose.elbow()),
                        vector(pose.wrist()), upper, lower, foot, yaw, body)) continue;
                contacts.acceptContact(g, contact, inputs.age);
                // Each leg segment is moved from its old pivot to the solved one, as with the
                // arms.
                for (Quad quad : quads) {
                    Node node = nodes.get(quad.node);
                    if (node.leg != g) continue;
                    Vector3f oldPivot = node.legPart == 0 ? hips[g]
                            : node.legPart == 1 ? knees[g] : ankles[g];
                    Vector3f newPivot = node.legPart == 0 ? hips[g]
                            : node.legPart == 1 ? vector(pose.elbow()) : vector(pose.wrist());
                    Quaternionf correction = node.legPart == 0 ? upper : node.legPart == 1 ? lower : foot;
                    for (Vector3f point : quad.world) correction.transform(point.sub(oldPivot)).add(newPivot);
                    correction.transform(quad.worldNormal).normalize();
                }
                break;
            }
        }
    }

    /**
     * Casts down from 1 block above to 1.5 blocks below the ankle, both lowered by the clearance,
     * and accepts only the top face of a block; for an ankle at 64.3 with clearance 0.08, a hit at
     * 64.0 returns 64.105.
     */
    private Vec3 floorAnkle(TorchBreakerEntity entity, Vec3 authoredAnkle, double clearance) {
        Vec3 high = authoredAnkle.add(0.0, 1.0 - clearance, 0.0);
        Vec3 low = authoredAnkle.add(0.0, -1.5 - clearance, 0.0);
        // Unloaded chunks give null rather than a contact.
        if (!entity.level().hasChunksAt(BlockPos.containing(low), BlockPos.containing(high))) return null;
        BlockHitResult hit = entity.level().clip(new ClipContext(high, low,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return null;
        return hit.getLocation().add(0.0, clearance + 0.025, 0.0);
    }

    /**
     * Arm form of clearLimbVolume, with the leg flag set to false.
     */
    private boolean clearArmVolume(TorchBreakerEntity entity, int side, Vector3f oldShoulder,
            Vector3f oldElbow, Vector3f oldWrist, Vector3f crispElbow, Vector3f crispWrist,
            Quaternionf upper, Quaternionf lower, Quaternionf hand, Quaternionf yaw, Vec3 body) {
        return clearLimbVolume(entity, side, false, oldShoulder, oldElbow, oldWrist,
                crispElbow, crispWrist, upper, lower, hand, yaw, body);
    }

    /** Checks the re-posed boxes of one limb against the block collisions around them. */
    private boolean clearLimbVolume(TorchBreakerEntity entity, int side, boolean leg,
            Vector3f oldShoulder, Vector3f oldElbow, Vector3f oldWrist,
            Vector3f crispElbow, Vector3f crispWrist, Quaternionf upper, Quaternionf lower,
            Quaternionf hand, Quaternionf yaw, Vec3 body) {
        // Builds one oriented box per element of the limb, in blocks, relative to the body
        // position, posed the same way the quads are re-posed.
        List<TorchBreakerLimbClearance.Box> boxes = new ArrayList<>();
        AABB[] zoneBounds = new AABB[3];
        List<Integer> zones = new ArrayList<>();
        for (Node node : nodes) {
            // Groups and elements without a textured face have no reference quad and add no box.
            if (node.reference == null || (leg ? node.leg : node.arm) != side) continue;
            int part = leg ? node.legPart : node.armPart;
            Vector3f oldPivot = part == 0 ? oldShoulder : part == 1 ? oldElbow : oldWrist;
            Vector3f newPivot = part == 0 ? oldShoulder : part == 1 ? crispElbow : crispWrist;
            Quaternionf correction = part == 0 ? upper : part == 1 ? lower : hand;
            // The box center is taken as an offset from the reference quad's first corner, turned
            // by transformDirection, which ignores translation, and added to that fitted corner,
            // so translation and recentering are not recomputed.
            Vector3f center = new Vector3f(node.from).add(node.to).mul(0.5f)
                    .sub(node.reference.local[0]);
            node.matrix.transformDirection(center).mul(0.0625f).add(node.reference.world[0]);
            // Applies the same segment correction as the placement step, then the body yaw.
            correction.transform(center.sub(oldPivot)).add(newPivot);
            yaw.transform(center);
            Quaternionf orientation = new Quaternionf(yaw).mul(correction)
                    .mul(node.matrix.getUnnormalizedRotation(new Quaternionf()).normalize());
            // Half extents in blocks: size × 1/32 is half of size/16, so a 4-pixel edge gives
            // 0.125.
            Vector3f half = new Vector3f(node.to).sub(node.from).mul(0.03125f).absolute();
            TorchBreakerLimbClearance.Box box = new TorchBreakerLimbClearance.Box(center, half, orientation);
            boxes.add(box);
            zones.add(part);
            // Each segment's boxes are merged into one AABB used to query nearby blocks.
            zoneBounds[part] = zoneBounds[part] == null ? box.bounds() : zoneBounds[part].minmax(box.bounds());
        }
        // Unloaded chunks count as blocked; the query box is shrunk by 0.001 so blocks that only
        // touch it are left out, and obstacles are moved into the body-relative frame of the
        // boxes.
        for (int part = 0; part < 3; part++) {
            if (zoneBounds[part] == null) continue;
            AABB bounds = zoneBounds[part].move(body);
            if (!entity.level().hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                    BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) return false;
            for (VoxelShape shape : entity.level().getBlockCollisions(entity, bounds.deflate(0.001))) {
                for (AABB obstacle : shape.toAabbs()) {
                    AABB local = obstacle.move(-body.x, -body.y, -body.z);
                    for (int i = 0; i < boxes.size(); i++) if (zones.get(i) == part
                            && boxes.get(i).intersects(local)) return false;
                }
            }
        }
        return true;
    }

    /** Checks the bounding box of the posed head against block collisions. */
    private boolean headClear(TorchBreakerEntity entity, float partial, float yawDegrees, float crouch) {
        // Works on unfitted pixel corners, so it must run right after pose and before render's fit
        // loop, and applies the recenter, scale and yaw itself.
        Quaternionf yaw = new Quaternionf().rotateY((180.0f - yawDegrees) * (float) (Math.PI / 180.0));
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max = new Vector3f(Float.NEGATIVE_INFINITY);
        var anchor = TorchBreakerGeometry.origin(crouch);
        Vector3f anchorPoint = new Vector3f((float) anchor.x(), (float) anchor.y(), (float) anchor.z());
        for (Quad quad : quads) if (nodes.get(quad.node).head) for (Vector3f point : quad.world) {
            Vector3f local = new Vector3f(point).sub(anchorPoint).mul(0.0625f);
            yaw.transform(local);
            min.min(local);
            max.max(local);
        }
        Vec3 body = new Vec3(Mth.lerp(partial, entity.xo, entity.getX()),
                Mth.lerp(partial, entity.yo, entity.getY()), Mth.lerp(partial, entity.zo, entity.getZ()));
        AABB bounds = new AABB(min.x, min.y, min.z, max.x, max.y, max.z).move(body);
        if (!entity.level().hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) return false;
        // Any non-empty block collision inside the head box fails, and unloaded chunks fail too.
        for (VoxelShape shape : entity.level().getBlockCollisions(entity, bounds.deflate(0.001))) {
            if (!shape.isEmpty()) return false;
        }
        return true;
    }

    /** Checks the quads hanging off the spine against block collisions while standing upright. */
    private boolean torsoClear(TorchBreakerEntity entity, float partial, PoseInputs inputs) {
        // Checks only upright frames (crouch below 0.5) in behaviors 0 and 4; all other cases
        // pass.
        if (inputs.crouch >= 0.5f || entity.behavior() != 0
                && entity.behavior() != 4) return true;
        Quaternionf yaw = new Quaternionf().rotateY((180.0f - inputs.yaw) * (float) (Math.PI / 180.0));
        var anchor = TorchBreakerGeometry.origin(inputs.crouch);
        Vector3f anchorPoint = new Vector3f((float) anchor.x(), (float) anchor.y(), (float) anchor.z());
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (Quad quad : quads) {
            Node node = nodes.get(quad.node);
            // Only quads whose node's parent name starts with FoldSpine are checked.
            if (node.parent < 0 || !nodes.get(node.parent).name.startsWith("FoldSpine")) continue;
            for (Vector3f point : quad.world) {
                Vector3f local = yaw.transform(new Vector3f(point).sub(anchorPoint).mul(0.0625f));
                min.min(local);
                max.max(local);
            }
        }
        // With no matching quads the bounds stay infinite and the check passes.
        if (!Float.isFinite(min.x)) return true;
        Vec3 body = new Vec3(Mth.lerp(partial, entity.xo, entity.getX()),
                Mth.lerp(partial, entity.yo, entity.getY()), Mth.lerp(partial, entity.zo, entity.getZ()));
        AABB bounds = new AABB(min.x, min.y, min.z, max.x, max.y, max.z).move(body).deflate(0.001);
        if (!entity.level().hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) return false;
        for (VoxelShape shape : entity.level().getBlockCollisions(entity, bounds)) {
            if (!shape.isEmpty()) return false;
        }
        return true;
    }

    private void pose(TorchBreakerEntity entity, float partial, PoseInputs inputs, float headWeight) {
        // Stride drops to zero while a reach target is set.
        float crouch = inputs.crouch, gait = inputs.gait,
                stride = entity.reachTarget().equals(BlockPos.ZERO) ? inputs.motion : 0.0f,
                time = inputs.age;
        // Dig progress eases from 0 to 1 over 64 ticks of behavior age.
        float dig = entity.behavior() == 2 ? TorchBreakerPolicy.smooth(
                entity.behaviorAge(partial) / 64.0f) : 0.0f;
        for (Node node : nodes) {
            // Legs get no joint pitch, and the reaching arm gets no finger curl while a target is
            // set; a node outside the arms has arm -1.
            float pitch = (node.leg >= 0 ? 0.0f
                    : TorchBreakerAnimation.jointPitch(node.name, gait, stride, crouch, inputs.reach))
                    + (node.arm == entity.reachSide() && !entity.reachTarget().equals(BlockPos.ZERO) ? 0.0f
                    : TorchBreakerAnimation.fingerCurl(node.name, crouch, inputs.reach));
            float roll = 0.0f, waveRoll = 0.0f;
            switch (node.name) {
                // Living sway is applied only with no reach target in behaviors 0 and 4, scaled by
                // the head weight.
                case "FoldSpine3" -> {
                    if (entity.reachTarget().equals(BlockPos.ZERO)
                            && (entity.behavior() == 0
                            || entity.behavior() == 4)) {
                        pitch += TorchBreakerAnimation.livingPitch(time, entity.getId(), gait,
                                stride, crouch, inputs.reach) * headWeight;
                        waveRoll += TorchBreakerAnimation.livingRoll(gait, stride, inputs.lean,
                                crouch, inputs.reach) * headWeight;
                    }
                }
                // A head turned 30 degrees right of the body gives wrapDegrees(30) × -π/180 ≈
                // -0.52 rad roll, within the ±0.85 clamp; while digging, neckRelease fades this
                // tracking over 12 ticks and bends the head down by up to 0.8 rad.
                case "FoldHeadRoll" -> {
                    float neckRelease = entity.behavior() == 2
                            ? TorchBreakerPolicy.smooth(entity.behaviorAge(partial) / 12.0f) : 0.0f;
                    roll = Mth.clamp(Mth.wrapDegrees(Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot)
                            - inputs.yaw) * (float) (-Math.PI / 180.0), -0.85f, 0.85f) * (1 - neckRelease);
                    pitch = Mth.clamp(-Mth.lerp(partial, entity.xRotO, entity.getXRot()) * (float) (Math.PI / 180.0),
                            -0.6f, 0.6f) * (1 - neckRelease) - neckRelease * 0.8f;
                    pitch *= headWeight;
                    roll *= headWeight;
                }
            }
            // While digging, the shoulders sway in opposite phase, 0.12 rad at most, easing in
            // over 8 ticks and out between ticks 24 and 36, and reduced by crouch.
            if (dig > 0.0f && (node.name.equals("Arm_Shoulder") || node.name.equals("Arm3_Shoulder"))) {
                float brace = TorchBreakerPolicy.smooth(entity.behaviorAge(partial) / 8.0f)
                        * (1.0f - TorchBreakerPolicy.smooth((entity.behaviorAge(partial) - 24.0f) / 12.0f));
                pitch += Mth.sin(time * 0.45f + (node.name.equals("Arm_Shoulder") ? 0.0f : (float) Math.PI))
                        * 0.12f * brace * (1.0f - crouch);
            }
            // The parent matrix is already final because parents come first in nodes.
            node.matrix.identity();
            if (node.parent >= 0) node.matrix.set(nodes.get(node.parent).matrix);
            // The translation is the tucked offset plus compact(crouch) × foldOffset; Euler
            // rotation then fold rotation follow, then the moss, finger and rib fold helpers
            // change the matrix.
            node.matrix.translate(TorchBreakerFoldPose.tuck(node.name,
                            node.parent >= 0 ? nodes.get(node.parent).name : "",
                            node.from, node.to, crouch,
                            new Vector3f(node.offset).fma(TorchBreakerFoldPose.compact(crouch), node.foldOffset)))
                    .rotateZYX(node.rotation.z + waveRoll, node.rotation.y + roll, node.rotation.x + pitch)
                    .rotate(TorchBreakerFoldPose.rotation(node.name,
                            node.parent >= 0 ? nodes.get(node.parent).name : "", node.fold,
                            crouch, new Quaternionf()));
            TorchBreakerFoldPose.bendMoss(node.matrix, node.name,
                    node.parent >= 0 ? nodes.get(node.parent).name : "", crouch);
            TorchBreakerFoldPose.foldFingers(node.matrix, node.name, crouch);
            TorchBreakerFoldPose.foldRibs(node.matrix, node.from, node.to, crouch);
        }
        // Bounds are reset before the corners are rebuilt.
        minimum.set(Float.POSITIVE_INFINITY);
        maximum.set(Float.NEGATIVE_INFINITY);
        for (Quad quad : quads) {
            Matrix4f matrix = nodes.get(quad.node).matrix;
            // Every quad's world normal and corners are rewritten from its node matrix, in model
            // pixels.
            matrix.transformDirection(quad.normal, quad.worldNormal);
            for (int i = 0; i < 4; i++) {
                matrix.transformPosition(quad.local[i], quad.world[i]);
                minimum.min(quad.world[i]);
                maximum.max(quad.world[i]);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(TorchBreakerEntity entity) {
        return TEXTURE;
    }

    /** Throws block particles from the ground beneath while digging or emerging. */
    private void emitDigDebris(TorchBreakerEntity entity) {
        boolean breach = entity.behavior() == 3;
        // Runs only in behaviors 2 and 3, up to age 40 or 68, on every fourth tick, and not with
        // minimal particles.
        if (!breach && entity.behavior() != 2
                || entity.behaviorAge(0.0f) > (breach ? 68 : 40) || entity.tickCount % 4 != 0
                || Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL) return;
        // The array lets the compute lambda report whether this tick is new.
        boolean[] fresh = {false};
        digTicks.compute(entity.level(), entity.getId(), (key, previous) -> {
            fresh[0] = previous == null || previous != entity.tickCount;
            return entity.tickCount;
        });
        if (!fresh[0]) return;
        // Debris uses the block state under the entity and is skipped for air or unloaded
        // positions.
        BlockPos below = entity.blockPosition().below();
        if (!entity.level().isLoaded(below)) return;
        BlockState state = entity.level().getBlockState(below);
        if (state.isAir()) return;
        BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, state);
        // Two bursts at ±0.8 rad around the collision yaw, 0.35 blocks out, drifting outward and
        // up.
        for (int side = -1; side <= 1; side += 2) {
            double radians = Math.toRadians(entity.collisionYaw()) + side * 0.8;
            entity.level().addParticle(particle, entity.getX() + Math.cos(radians) * 0.35,
                    entity.getY() + 0.08, entity.getZ() + Math.sin(radians) * 0.35,
                    Math.cos(radians) * 0.025, 0.025, Math.sin(radians) * 0.025);
        }
    }

    /** Emits smoke from at most two mesh points that stand in enough light. */
    private void emitLitSmoke(TorchBreakerEntity entity, float yaw) {
        // Smoke is skipped while digging or emerging, off every fourth tick and with minimal
        // particles.
        if (entity.behavior() == 2
                || entity.behavior() == 3 || entity.tickCount % 4 != 0
                || Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL) return;
        boolean[] fresh = {false};
        smokeTicks.compute(entity.level(), entity.getId(), (key, previous) -> {
            fresh[0] = previous == null || previous != entity.tickCount;
            return entity.tickCount;
        });
        if (!fresh[0]) return;
        Quaternionf body = new Quaternionf().rotateY((180.0f - yaw) * (float) (Math.PI / 180.0));
        int emitted = 0;
        // Up to six samples, stopping after two emissions.
        for (int sample = 0; sample < 6 && emitted < 2; sample++) {
            // Samples are spread a sixth of the list apart; with 60 quads, id 2 and tick 100,
            // sample 0 is 134 mod 60 = 14 and sample 1 is 144 mod 60 = 24; floorMod keeps negative
            // sums in range.
            int index = Math.floorMod(entity.getId() * 17 + entity.tickCount
                    + sample * quads.size() / 6, quads.size());
            Quad quad = quads.get(index);
            Vector3f point = new Vector3f();
            for (Vector3f vertex : quad.world) point.add(vertex);
            point.mul(0.25f);
            // A quad's center is turned by the body yaw and placed at the entity's current,
            // uninterpolated position.
            body.transform(point);
            Vec3 world = vec(point).add(entity.position());
            BlockPos position = BlockPos.containing(world);
            // Smoke needs a loaded block with raw brightness above 7.
            if (!entity.level().isLoaded(position) || entity.level().getMaxLocalRawBrightness(position) <= 7) continue;
            entity.level().addParticle(ParticleTypes.SMOKE, world.x, world.y, world.z, 0.0, 0.012, 0.0);
            emitted++;
        }
    }

    @Override
    public boolean shouldRender(TorchBreakerEntity entity, Frustum frustum, double x, double y, double z) {
        // The bounding box is inflated by the larger of 7.5 and the crouch frame radius so that
        // limbs reaching out stay inside the frustum test.
        return entity.shouldRender(x, y, z) && frustum.isVisible(
                entity.getBoundingBox().inflate(Math.max(7.5f,
                        TorchBreakerGeometry.frame(entity.crouchAmount(1.0f)).radius())));
    }
}
