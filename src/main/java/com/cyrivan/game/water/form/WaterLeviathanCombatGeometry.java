/*
 * Loads the Leviathan model JSON once at class load and keeps, for each of segments 1 to 14, the
 * group pivot, the group rotation and the eight rest-pose corners of its largest exported cube, in
 * block units. jointTransforms chains per-segment matrices from a root, adding procedural bends at
 * each pivot. segmentTransforms builds that root from heading angles, while attachedTransforms
 * builds it from a surface normal. bounds turns a segment's corners into an axis-aligned box, and
 * the saddle helpers read segment 2.
 */
package com.cyrivan.game.water.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Raw Blockbench joints, scaled and posed on CPU for combat and cling collision. */
public final class WaterLeviathanCombatGeometry {
    /**
     * Root matrices scale by length / SOURCE_LENGTH, so a length of 33.8125 leaves the model at
     * its source size. ANCHOR_Y and ANCHOR_Z are in model pixels and are multiplied by 1/16 before
     * translating.
     */
    public static final float SOURCE_LENGTH = 33.8125f;
    public static final float ANCHOR_Y = 23.0f;
    public static final float ANCHOR_Z = 88.0f;
    public static final int SADDLE_SEGMENT = 2;

    private record Joint(Vector3f origin, Vector3f rotation, Vector3f[] corners) {}

    /**
     * Index 0 stays null and only 1 to 14 are used. A missing or unreadable model throws during
     * class initialization.
     */
    private static final Joint[] JOINTS = loadJoints();
    /**
     * A single shared pose for every attached body, so attached shapes differ only by normal,
     * length and time.
     */
    private static final WaterLeviathanProceduralPose ATTACHED_POSE = new WaterLeviathanProceduralPose();

    private WaterLeviathanCombatGeometry() {}

    /**
     * Elements and outliner nodes are indexed by uuid. A group named "segment N" fills slot N and
     * "tail" fills slot 14, while other names and out-of-range numbers are skipped. Every slot 1
     * to 14 must end up filled or loading throws.
     */
    private static Joint[] loadJoints() {
        try (InputStream stream = WaterLeviathanCombatGeometry.class.getResourceAsStream("/assets/cyrivan/water/water_leviathan_form.json")) {
            if (stream == null) throw new IllegalStateException("Missing leviathan model");
            JsonObject model = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, JsonObject> elements = new HashMap<>();
            for (JsonElement entry : model.getAsJsonArray("elements")) {
                JsonObject element = entry.getAsJsonObject();
                elements.put(element.get("uuid").getAsString(), element);
            }
            Map<String, JsonObject> nodes = new HashMap<>();
            indexNodes(model.getAsJsonArray("outliner"), nodes);
            Joint[] joints = new Joint[15];
            for (JsonElement entry : model.getAsJsonArray("groups")) {
                JsonObject group = entry.getAsJsonObject();
                String name = group.get("name").getAsString().toLowerCase(Locale.ROOT);
                // "Segment 3" lowercases to "segment 3" and substring(8) gives "3". A non-numeric
                // suffix throws NumberFormatException, which is not caught here.
                int segment = "tail".equals(name) ? 14 : name.startsWith("segment ")
                        ? Integer.parseInt(name.substring(8).trim()) : -1;
                if (segment <= 0 || segment >= joints.length) continue;
                JsonObject node = nodes.get(group.get("uuid").getAsString());
                joints[segment] = new Joint(vector(group, "origin"), vector(group, "rotation"),
                        bodyCorners(node, elements));
            }
            for (int i = 1; i < joints.length; i++) {
                if (joints[i] == null) throw new IllegalStateException("Missing leviathan segment " + i);
            }
            return joints;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read leviathan model", exception);
        }
    }

    private static void indexNodes(JsonArray children, Map<String, JsonObject> nodes) {
        for (JsonElement child : children) {
            if (!child.isJsonObject()) continue;
            JsonObject node = child.getAsJsonObject();
            nodes.put(node.get("uuid").getAsString(), node);
            indexNodes(node.getAsJsonArray("children"), nodes);
        }
    }

    /**
     * Only direct string children that reference a cube count, and cubes with export false are
     * skipped. Volume uses the absolute value, so reversed from/to still compare.
     */
    private static Vector3f[] bodyCorners(JsonObject node, Map<String, JsonObject> elements) {
        JsonObject body = null;
        float largest = 0.0f;
        for (JsonElement child : node.getAsJsonArray("children")) {
            if (!child.isJsonPrimitive()) continue;
            JsonObject element = elements.get(child.getAsString());
            if (element == null || !"cube".equals(element.get("type").getAsString())
                    || element.has("export") && !element.get("export").getAsBoolean()) continue;
            Vector3f extent = vector(element, "to").sub(vector(element, "from"));
            float volume = Math.abs(extent.x * extent.y * extent.z);
            if (volume > largest) {
                largest = volume;
                body = element;
            }
        }
        if (body == null) throw new IllegalStateException("Missing solid leviathan body geometry");
        Vector3f from = vector(body, "from").div(16.0f);
        Vector3f to = vector(body, "to").div(16.0f);
        // With no origin the cube rotates about its own centre. A missing rotation reads as zero
        // via vector.
        Vector3f pivot = body.has("origin")
                ? vector(body, "origin").div(16.0f) : new Vector3f(from).add(to).mul(0.5f);
        Vector3f rotation = vector(body, "rotation");
        Matrix4f rest = new Matrix4f().translate(pivot)
                .rotateZ((float) Math.toRadians(rotation.z))
                .rotateY((float) Math.toRadians(rotation.y))
                .rotateX((float) Math.toRadians(rotation.x))
                .translate(-pivot.x, -pivot.y, -pivot.z);
        Vector3f[] corners = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 picks x, bit 1 picks y and bit 2 picks z. Index 5 (binary 101) is (to.x,
            // from.y, to.z).
            corners[i] = rest.transformPosition(new Vector3f((i & 1) == 0 ? from.x : to.x,
                    (i & 2) == 0 ? from.y : to.y, (i & 4) == 0 ? from.z : to.z));
        }
        return corners;
    }

    /**
     * A missing key yields a zero vector rather than an error.
     */
    private static Vector3f vector(JsonObject group, String key) {
        JsonArray values = group.getAsJsonArray(key);
        return values == null ? new Vector3f() : new Vector3f(values.get(0).getAsFloat(),
                values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }

    public static Matrix4f[] segmentTransforms(WaterLeviathanProceduralPose pose, float length,
            float time, float partial) {
        float unit = 0.0625f;
        // Turns by 180 - yaw, then pitch, then roll, then scales and moves the anchor to the
        // origin.
        Matrix4f root = new Matrix4f().rotateY((float) Math.toRadians(180.0f - pose.headingYaw(partial)))
                .rotateX((float) Math.toRadians(-pose.headingPitch(partial)))
                .rotateZ((float) Math.toRadians(pose.headingRoll(partial)))
                .scale(length / SOURCE_LENGTH)
                .translate(0.0f, -ANCHOR_Y * unit, -ANCHOR_Z * unit);
        return jointTransforms(root, pose, length, time, partial);
    }

    /**
     * Rotates model +Z onto the normal, then half a turn about Z.
     */
    public static Matrix4f attachedOrientation(Vec3 normal) {
        return new Matrix4f().rotation(new Quaternionf().rotationTo(new Vector3f(0.0f, 0.0f, 1.0f),
                new Vector3f((float) normal.x, (float) normal.y, (float) normal.z).normalize()))
                .rotateZ((float) Math.PI);
    }

    public static Matrix4f[] attachedTransforms(Vec3 normal, float length, float time) {
        Matrix4f root = attachedOrientation(normal).scale(length / SOURCE_LENGTH)
                .translate(0.0f, -1.3125f, 1.0625f);
        // partial is the fractional part of time, so 41.3 gives 0.3.
        return jointTransforms(root, ATTACHED_POSE, length, time, time - Mth.floor(time));
    }

    private static Matrix4f[] jointTransforms(Matrix4f root, WaterLeviathanProceduralPose pose,
            float length, float time, float partial) {
        float unit = 0.0625f;
        // Each of the 14 segments gets an equal share of the length for the pose's bend
        // calculation.
        float spacing = length / 14.0f;
        Matrix4f[] matrices = new Matrix4f[JOINTS.length];
        matrices[0] = root;
        for (int segment = 1; segment < matrices.length; segment++) {
            Joint joint = JOINTS[segment];
            Vector3f pivot = new Vector3f(joint.origin()).mul(unit);
            WaterLeviathanProceduralPose.SegmentBend bend = pose.jointRotation(segment, spacing, time, partial);
            // Each matrix copies its parent, so bends add up down the chain. The rest rotation is
            // applied Z, Y, X, then the bend Y, X, Z, both about the pivot in block units.
            matrices[segment] = new Matrix4f(matrices[segment - 1]).translate(pivot)
                    .rotateZ((float) Math.toRadians(joint.rotation().z))
                    .rotateY((float) Math.toRadians(joint.rotation().y))
                    .rotateX((float) Math.toRadians(joint.rotation().x))
                    .rotateY((float) Math.toRadians(bend.yaw()))
                    .rotateX((float) Math.toRadians(bend.pitch()))
                    .rotateZ((float) Math.toRadians(bend.roll()))
                    .translate(-pivot.x, -pivot.y, -pivot.z);
        }
        return matrices;
    }

    public static Vec3 center(WaterLeviathanMultipartLayout.PartSpec spec, Matrix4f[] matrices) {
        return bounds(spec, matrices).getCenter();
    }

    /**
     * Uses unposed segment 2 corners and returns the centre in x and z, 0.08 above the top face.
     */
    public static Vector3f saddleAnchor() {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (Vector3f corner : JOINTS[SADDLE_SEGMENT].corners()) {
            min.min(corner);
            max.max(corner);
        }
        return new Vector3f((min.x + max.x) * 0.5f, max.y + 0.08f, (min.z + max.z) * 0.5f);
    }

    public static Vec3 saddleOffset(Matrix4f[] matrices) {
        // The anchor is lifted by an eighth of saddleScale and then posed by segment 2's matrix,
        // giving a point in root space.
        Vector3f anchor = matrices[SADDLE_SEGMENT].transformPosition(saddleAnchor().add(
                0.0f, saddleScale() * 0.125f, 0.0f));
        return new Vec3(anchor.x, anchor.y, anchor.z);
    }

    public static float saddleScale() {
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        for (Vector3f corner : JOINTS[SADDLE_SEGMENT].corners()) {
            minX = Math.min(minX, corner.x);
            maxX = Math.max(maxX, corner.x);
        }
        // Segment 2's x width times 0.9 / 0.625, so a width of 0.625 gives 0.9.
        return (maxX - minX) * 0.9f / 0.625f;
    }

    /**
     * Boxes are relative to the root origin, and callers such as occupiedBounds move them into the
     * world. Rotated corners enlarge the axis-aligned box.
     */
    public static AABB bounds(WaterLeviathanMultipartLayout.PartSpec spec, Matrix4f[] matrices) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        Vector3f point = new Vector3f();
        for (Vector3f corner : JOINTS[spec.segment()].corners()) {
            matrices[spec.segment()].transformPosition(corner, point);
            min.min(point);
            max.max(point);
        }
        return new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
    }
}
