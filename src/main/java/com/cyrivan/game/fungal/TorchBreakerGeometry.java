/*
 * Loads a JSON model resource once, when the class initializes, and flattens its outliner tree
 * into a list of nodes that record their parent index. It then poses that list at 129 evenly
 * spaced crouch amounts from 0 to 1. Each pose builds node matrices from the parent matrix plus
 * fold adjustments from TorchBreakerFoldPose, then derives per-region boxes, overall size, eye
 * point, shoulder roots, body pieces and two arm descriptions, all relative to a ground-level
 * origin and scaled by MODEL_SCALE. Frames go into FRAMES, while body parts and arms are filled
 * into two static maps by pose itself as a side effect. Lookups round a crouch to the nearest
 * sample; origin and eye interpolate between the two neighbouring samples.
 */
package com.cyrivan.game.fungal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TorchBreakerGeometry {
    /**
     * Converts model units to output units: 16 model units become 1.0.
     */
    public static final float MODEL_SCALE = 0.0625F;
    /**
     * Number of intervals, not frames: indices 0 to 128 give 129 baked poses.
     */
    public static final int SAMPLES = 128;

    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Bounds move(double dx, double dy, double dz) {
            return new Bounds(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
        }

        public Bounds union(Bounds other) {
            return new Bounds(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                    Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
        }

        /**
         * Strict comparisons, so two boxes that only share a face do not count as intersecting.
         */
        public boolean intersects(Bounds other) {
            return maxX > other.minX && minX < other.maxX && maxY > other.minY && minY < other.maxY && maxZ > other.minZ && minZ < other.maxZ;
        }
    }

    public record Point(double x, double y, double z) {
    }

    /**
     * Parts are padded per-region boxes. Width, height and depth are the scaled overall extent.
     * Radius is the largest horizontal distance from the origin to any part corner.
     */
    public record Frame(List<Bounds> parts, float originX, float originY, float originZ, float width, float height, float depth, float eyeHeight, float radius, List<Point> shoulders, Point eye) {
    }

    /**
     * Offset is relative to the parent's origin, and rotation is in radians. From and to are
     * relative to the node's own origin and are null for groups. Region is the nearest joint or
     * spine region the node falls under.
     */
    private record Node(String name, int parent, String region, Vector3f offset, Vector3f rotation, Vector3f foldOffset, Quaternionf fold, Vector3f from, Vector3f to, boolean eye, boolean shoulder) {
    }

    /**
     * For body pieces, part is the region index. For arm pieces, it is 0 for shoulder, 1 for elbow
     * and 2 for anything else in the arm. Half holds half extents already scaled.
     */
    public record ReachPiece(int part, Point center, Point half, Quaternionf rotation) {
    }

    public record ReachArm(Point shoulder, Point elbow, Point wrist, Point normal, List<Point> tips, List<Point> knuckles, List<Point> handVertices, List<ReachPiece> pieces) {
    }

    public record BodyPart(Bounds bounds, List<ReachPiece> pieces) {
    }

    /**
     * Keyed by sample index 0 to 128 and filled by pose during bake; declared before FRAMES so the
     * map already exists when FRAMES' initializer runs.
     */
    private static final Map<Integer, List<BodyPart>> BODY_PARTS = new HashMap<>();

    private static final Map<Integer, List<ReachArm>> REACH_ARMS = new HashMap<>();

    /**
     * Must stay below the two maps: static fields initialize in source order, and bake writes into
     * them.
     */
    private static final Frame[] FRAMES = bake();

    private TorchBreakerGeometry() {
    }

    public static Frame frame(float crouch) {
        // Nearest sample, clamped: crouch 0.3 gives round(38.4) = 38, and anything above 1 gives
        // 128.
        return FRAMES[Math.max(0, Math.min(SAMPLES, Math.round(crouch * SAMPLES)))];
    }

    public static List<ReachArm> reachArms(float crouch) {
        // Every key from 0 to 128 is present, because pose stores under round(sample / 128 * 128),
        // which is exact for a power-of-two divisor.
        return REACH_ARMS.get(Math.max(0, Math.min(SAMPLES, Math.round(crouch * SAMPLES))));
    }

    public static List<BodyPart> bodyParts(float crouch) {
        return BODY_PARTS.get(Math.max(0, Math.min(SAMPLES, Math.round(crouch * SAMPLES))));
    }

    /**
     * Snaps a crouch to the sample grid: 0.3 becomes 38 / 128 = 0.296875.
     */
    public static float quantize(float crouch) {
        return Math.max(0, Math.min(SAMPLES, Math.round(crouch * SAMPLES))) / (float) SAMPLES;
    }

    public static Point origin(float crouch) {
        // Linear blend instead of rounding: crouch 0.3 gives sample 38.4, so the result is frame
        // 38 moved 0.4 of the way toward frame 39. At crouch 1.0, low and high are both 128 and
        // the blend is 0.
        float sample = Math.clamp(crouch, 0.0F, 1.0F) * SAMPLES;
        int low = (int) sample;
        int high = Math.min(SAMPLES, low + 1);
        float blend = sample - low;
        Frame lowFrame = FRAMES[low];
        Frame highFrame = FRAMES[high];
        return new Point(
                lowFrame.originX + (highFrame.originX - lowFrame.originX) * blend,
                lowFrame.originY + (highFrame.originY - lowFrame.originY) * blend,
                lowFrame.originZ + (highFrame.originZ - lowFrame.originZ) * blend);
    }

    public static Point eye(float crouch) {
        float sample = Math.clamp(crouch, 0.0F, 1.0F) * SAMPLES;
        int low = (int) sample;
        int high = Math.min(SAMPLES, low + 1);
        float blend = sample - low;
        // Same interpolation as origin, applied to the baked eye points.
        Point lowEye = FRAMES[low].eye;
        Point highEye = FRAMES[high].eye;
        return new Point(
                lowEye.x + (highEye.x - lowEye.x) * blend,
                lowEye.y + (highEye.y - lowEye.y) * blend,
                lowEye.z + (highEye.z - lowEye.z) * blend);
    }

    /**
     * Returns null when the resource is absent; bake turns that into an exception.
     */
    public static InputStream openModel() {
        return TorchBreakerGeometry.class.getResourceAsStream(
                "/assets/cyrivan/models/entity/torch_breaker.json");
    }

    /**
     * Groups and elements share one uuid map, and an element with a group's uuid replaces it.
     * Every top-level outliner item starts in region "pelvis". Any failure, including the
     * missing-stream exception, is rethrown wrapped, which makes class initialization fail.
     */
    private static Frame[] bake() {
        try (InputStream stream = openModel()) {
            if (stream == null)
                throw new IllegalStateException("Missing Torch Breaker geometry");
            JsonObject model = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, JsonObject> entries = new LinkedHashMap<>();
            for (JsonElement element : model.getAsJsonArray("groups")) {
                entries.put(element.getAsJsonObject().get("uuid").getAsString(), element.getAsJsonObject());
            }
            for (JsonElement element : model.getAsJsonArray("elements")) {
                entries.put(element.getAsJsonObject().get("uuid").getAsString(), element.getAsJsonObject());
            }
            List<Node> nodes = new ArrayList<>();
            for (JsonElement item : model.getAsJsonArray("outliner")) {
                read(item, -1, new Vector3f(), "pelvis", entries, nodes);
            }
            Frame[] samples = new Frame[SAMPLES + 1];
            for (int sample = 0; sample <= SAMPLES; sample++) {
                samples[sample] = pose(nodes, sample / (float) SAMPLES);
            }
            return samples;
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to bake Torch Breaker postures", exception);
        }
    }

    /**
     * An absent field yields a zero vector, so unset origins, rotations and fold offsets add
     * nothing.
     */
    private static Vector3f vector(JsonObject object, String field) {
        if (!object.has(field))
            return new Vector3f();
        JsonArray value = object.getAsJsonArray(field);
        return new Vector3f(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat());
    }

    /**
     * Depth-first, parent before children, so every node's parent index is lower than its own;
     * pose relies on this to find parent matrices already built. Group items are objects with a
     * uuid and children, while element items are bare uuid strings. An unknown uuid or visibility
     * false drops the node together with its whole subtree.
     */
    private static void read(
            JsonElement item,
            int parent,
            Vector3f parentOrigin,
            String inherited,
            Map<String, JsonObject> entries,
            List<Node> nodes) {
        boolean group = item.isJsonObject();
        JsonObject object = entries.get(group ? item.getAsJsonObject().get("uuid").getAsString() : item.getAsString());
        if (object == null || (object.has("visibility") && !object.get("visibility").getAsBoolean()))
            return;

        String name = object.get("name").getAsString();
        String region = inherited;
        // A spine or joint name starts a new region that its descendants inherit; FoldNeck and its
        // subtree become "head".
        if (name.startsWith("FoldSpine")) {
            region = name;
        } else if (name.equals("FoldNeck")) {
            region = "head";
        } else if (name.endsWith("_Shoulder") || name.endsWith("_Elbow") || name.endsWith("_Wrist") ||
                name.endsWith("_Hip") || name.endsWith("_Knee") || name.endsWith("_Ankle")) {
            region = name;
        }

        Vector3f origin = vector(object, "origin");
        Quaternionf fold = new Quaternionf();
        if (object.has("foldQuaternion")) {
            JsonArray value = object.getAsJsonArray("foldQuaternion");
            fold.set(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat(), value.get(3).getAsFloat())
                    .normalize();
        }
        // Position this node will occupy, passed to its children as their parent index.
        int index = nodes.size();
        // Children receive the absolute origin, so each offset here is the difference between two
        // absolute origins.
        nodes.add(new Node(name, parent, region,
                new Vector3f(origin).sub(parentOrigin),
                vector(object, "rotation").mul((float) (Math.PI / 180.0)),
                vector(object, "foldOffset"), fold,
                group ? null : vector(object, "from").sub(origin),
                group ? null : vector(object, "to").sub(origin),
                name.equalsIgnoreCase("Eye"), name.endsWith("_Shoulder")));
        if (group) {
            for (JsonElement child : item.getAsJsonObject().getAsJsonArray("children")) {
                read(child, index, origin, region, entries, nodes);
            }
        }
    }

    /**
     * Nodes are visited in list order, so matrices[node.parent] is always filled before it is
     * used.
     */
    private static Frame pose(List<Node> nodes, float amount) {
        Matrix4f[] matrices = new Matrix4f[nodes.size()];
        Map<String, Bounds> regions = new LinkedHashMap<>();
        List<Vector3f> shoulders = new ArrayList<>();
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        Vector3f eye = new Vector3f();

        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            Matrix4f matrix = new Matrix4f();
            if (node.parent >= 0)
                matrix.set(matrices[node.parent]);
            // Translation is the authored offset moved by amount times foldOffset and then passed
            // through tuck. After that come the Euler rotation in Z, Y, X order and the fold
            // rotation.
            matrix.translate(TorchBreakerFoldPose.tuck(
                    node.name,
                    node.parent >= 0 ? nodes.get(node.parent).name : "",
                    node.from, node.to, amount,
                    new Vector3f(node.offset).fma(amount, node.foldOffset)))
                    .rotateZYX(node.rotation.z, node.rotation.y, node.rotation.x)
                    .rotate(TorchBreakerFoldPose.rotation(
                            node.name, node.parent >= 0 ? nodes.get(node.parent).name : "",
                            node.fold, amount, new Quaternionf()));
            // The same matrix object is stored before the following calls, so any change they make
            // to it is also inherited by children.
            matrices[i] = matrix;
            TorchBreakerFoldPose.bendMoss(matrix, node.name,
                    node.parent >= 0 ? nodes.get(node.parent).name : "", amount);
            TorchBreakerFoldPose.foldFingers(matrix, node.name, amount);
            TorchBreakerFoldPose.foldRibs(matrix, node.from, node.to, amount);
            if (node.shoulder)
                shoulders.add(matrix.getTranslation(new Vector3f()));

            if (node.from == null)
                continue;
            Vector3f partMin = new Vector3f(Float.POSITIVE_INFINITY);
            Vector3f partMax = new Vector3f(Float.NEGATIVE_INFINITY);
            // Each bit of corner picks from or to on one axis: corner 5 (binary 101) is (to.x,
            // from.y, to.z).
            for (int corner = 0; corner < 8; corner++) {
                Vector3f point = matrix.transformPosition(new Vector3f(
                        (corner & 1) == 0 ? node.from.x : node.to.x,
                        (corner & 2) == 0 ? node.from.y : node.to.y,
                        (corner & 4) == 0 ? node.from.z : node.to.z));
                min.min(point);
                max.max(point);
                partMin.min(point);
                partMax.max(point);
            }
            // Eye is the center of the element named Eye, the last one if there are several.
            // Without one, eye stays at the model-space zero point.
            if (node.eye)
                matrix.transformPosition(new Vector3f(node.from).add(node.to).mul(0.5F), eye);
            Bounds bounds = new Bounds(partMin.x, partMin.y, partMin.z, partMax.x, partMax.y, partMax.z);
            // LinkedHashMap keeps regions in first-seen order, so index i in parts matches index i
            // in names below.
            regions.merge(node.region, bounds, Bounds::union);
        }

        // The origin is centered in X and Z and sits on the lowest point in Y, so all part minY
        // values are at least 0.
        float x = (min.x + max.x) * 0.5F;
        float y = min.y;
        // Example: with min.z = -10 and max.z = 10, z starts at 0; at amount 0.5 it becomes 0 +
        // (-6 - 0) * 0.5 = -3.
        float z = (min.z + max.z) * 0.5F;
        // The deeper the crouch, the closer the origin's z moves to min.z + 4.
        z += (min.z + 4.0F - z) * amount;
        List<Bounds> parts = new ArrayList<>();
        float radius = 0.0F;
        for (Bounds regionBounds : regions.values()) {
            Bounds part = new Bounds(
                    (regionBounds.minX - x) * MODEL_SCALE, (regionBounds.minY - y) * MODEL_SCALE, (regionBounds.minZ - z) * MODEL_SCALE,
                    (regionBounds.maxX - x) * MODEL_SCALE, (regionBounds.maxY - y) * MODEL_SCALE, (regionBounds.maxZ - z) * MODEL_SCALE);
            // Padding shrinks from 0.16 when standing to 0 at full crouch. minY is held at 0 so
            // the padding never reaches below the ground point.
            float padding = 0.16F * (1.0F - amount);
            Bounds envelope = new Bounds(
                    part.minX - padding, Math.max(0.0, part.minY - padding), part.minZ - padding,
                    part.maxX + padding, part.maxY + padding, part.maxZ + padding);
            parts.add(envelope);
            // Checks the four horizontal corners of each envelope: a corner at (0.6, 0.8) gives
            // radius 1.0.
            for (double px : new double[] { envelope.minX, envelope.maxX }) {
                for (double pz : new double[] { envelope.minZ, envelope.maxZ }) {
                    radius = Math.max(radius, (float) Math.hypot(px, pz));
                }
            }
        }
        // One root for each node whose name ends in _Shoulder, groups included, in list order.
        List<Point> armRoots = new ArrayList<>();
        for (Vector3f p : shoulders) {
            armRoots.add(new Point((p.x - x) * MODEL_SCALE, (p.y - y) * MODEL_SCALE, (p.z - z) * MODEL_SCALE));
        }

        java.util.ArrayList<String> names = new java.util.ArrayList<>(regions.keySet());
        List<BodyPart> body = new ArrayList<>();
        for (int region = 0; region < names.size(); region++) {
            List<ReachPiece> pieces = new ArrayList<>();
            // Collects only elements whose region is this region. Half extents are made absolute
            // because to may lie below from on an axis.
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                if (node.from == null || !node.region.equals(names.get(region)))
                    continue;
                Matrix4f matrix = matrices[i];
                Vector3f center = matrix.transformPosition(new Vector3f(node.from).add(node.to).mul(0.5F));
                Vector3f half = new Vector3f(node.to).sub(node.from).mul(MODEL_SCALE * 0.5F).absolute();
                pieces.add(new ReachPiece(region,
                        relative(center, x, y, z),
                        new Point(half.x, half.y, half.z),
                        matrix.getUnnormalizedRotation(new Quaternionf()).normalize()));
            }
            body.add(new BodyPart(parts.get(region), List.copyOf(pieces)));
        }
        // Same key that reachArms and bodyParts compute for this sample.
        BODY_PARTS.put(Math.round(amount * SAMPLES), List.copyOf(body));

        List<ReachArm> arms = new ArrayList<>();
        // Two arms, one for each prefix. The prefixes do not overlap, since "Arm3_" does not start
        // with "Arm_".
        for (String prefix : new String[] { "Arm_", "Arm3_" }) {
            Point shoulder = null;
            Point elbow = null;
            Point wrist = null;
            Point normal = null;
            List<Point> tips = new ArrayList<>();
            List<Point> knuckles = new ArrayList<>();
            List<Point> handVertices = new ArrayList<>();
            List<ReachPiece> pieces = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                Matrix4f matrix = matrices[i];
                if (node.name.equals(prefix + "Shoulder"))
                    shoulder = relative(matrix.getTranslation(new Vector3f()), x, y, z);
                if (node.name.equals(prefix + "Elbow"))
                    elbow = relative(matrix.getTranslation(new Vector3f()), x, y, z);
                // Normal is the wrist's local +Z axis in model space. Joints whose node is absent
                // stay null in the resulting arm.
                if (node.name.equals(prefix + "Wrist")) {
                    wrist = relative(matrix.getTranslation(new Vector3f()), x, y, z);
                    Vector3f direction = matrix.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F)).normalize();
                    normal = new Point(direction.x, direction.y, direction.z);
                }
                if (node.from == null || !node.region.startsWith(prefix))
                    continue;
                int part = node.region.endsWith("Shoulder") ? 0 : node.region.endsWith("Elbow") ? 1 : 2;
                Vector3f center = matrix.transformPosition(new Vector3f(node.from).add(node.to).mul(0.5F));
                Vector3f half = new Vector3f(node.to).sub(node.from).mul(MODEL_SCALE * 0.5F).absolute();
                pieces.add(new ReachPiece(part, relative(center, x, y, z),
                        new Point(half.x, half.y, half.z),
                        matrix.getUnnormalizedRotation(new Quaternionf()).normalize()));
                // All eight corners of every hand-region element are kept for the wrist lift
                // computed elsewhere.
                if (part == 2) {
                    for (int corner = 0; corner < 8; corner++) {
                        handVertices.add(relative(matrix.transformPosition(new Vector3f(
                                (corner & 1) == 0 ? node.from.x : node.to.x,
                                (corner & 2) == 0 ? node.from.y : node.to.y,
                                (corner & 4) == 0 ? node.from.z : node.to.z)), x, y, z));
                    }
                }
                // Only elements hanging directly under a node whose name contains _Finger_ give a
                // tip, and its knuckle is that parent's translation.
                if (node.parent < 0 || !nodes.get(node.parent).name.contains("_Finger_"))
                    continue;
                Vector3f knuckle = matrices[node.parent].getTranslation(new Vector3f());
                Vector3f mid = new Vector3f(node.from).add(node.to).mul(0.5F);
                Vector3f extent = new Vector3f(node.to).sub(node.from);
                // Picks the axis with the largest to-minus-from component, ties going to the later
                // axis. The two face centers along that axis are candidates, and the one farther
                // from the knuckle is the tip.
                int axis = extent.x > extent.y && extent.x > extent.z ? 0 : (extent.y > extent.z ? 1 : 2);
                Vector3f first = matrix.transformPosition(new Vector3f(mid).setComponent(axis, node.from.get(axis)));
                Vector3f last = matrix.transformPosition(new Vector3f(mid).setComponent(axis, node.to.get(axis)));
                tips.add(relative(first.distanceSquared(knuckle) > last.distanceSquared(knuckle) ? first : last, x, y, z));
                // Tips and knuckles are added together, so equal indices refer to the same finger.
                knuckles.add(relative(knuckle, x, y, z));
            }
            arms.add(new ReachArm(shoulder, elbow, wrist, normal,
                    List.copyOf(tips), List.copyOf(knuckles), List.copyOf(handVertices), List.copyOf(pieces)));
        }
        REACH_ARMS.put(Math.round(amount * SAMPLES), List.copyOf(arms));

        // eyeHeight is the same value as the eye point's y.
        return new Frame(List.copyOf(parts), x, y, z,
                (max.x - min.x) * MODEL_SCALE, (max.y - min.y) * MODEL_SCALE, (max.z - min.z) * MODEL_SCALE,
                (eye.y - y) * MODEL_SCALE, radius, List.copyOf(armRoots),
                new Point((eye.x - x) * MODEL_SCALE, (eye.y - y) * MODEL_SCALE, (eye.z - z) * MODEL_SCALE));
    }

    /**
     * Shifts a model-space point to the frame origin and scales it, as every stored point is.
     */
    private static Point relative(Vector3f point, float x, float y, float z) {
        return new Point((point.x - x) * MODEL_SCALE, (point.y - y) * MODEL_SCALE, (point.z - z) * MODEL_SCALE);
    }
}
