/*
 * Draws a player as a creature model loaded from a JSON model resource instead of the standard
 * player model, in three passes: faces using the model's own texture, faces remapped onto the
 * player's skin, then the skin's outer layer slightly enlarged. renderAsEntity works out the
 * frame's yaw, pitch, breathing, sway and ground speed, while getModel builds the model once per
 * skin type (wide or slim) and caches it. While loading, each cube face's region of the model
 * texture is sampled, and faces that are mostly purple are pointed at a region of the 64x64 player
 * skin chosen from the cube's name, group path and size. At draw time each cube applies its group
 * chain's rest rotations and blended walk keyframes, and the walk phase for each player is kept in
 * a static map until resetSessionState clears it.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.CyriVan;
import com.cyrivan.client.ui.fungal.FungalMantleClientState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * All state here is static and shared by every rendered player: the two cached models and the
 * failure flag are set at most once per run, while walk phases are keyed by player UUID.
 */
public final class FungalScourgeFormRenderer {
    /**
     * The JSON is read for "textures" or "resolution", "elements", "outliner", "groups" and
     * "animations"; an exception anywhere during loading leaves an empty cached model.
     */
    private static final ResourceLocation MODEL_LOCATION = ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal/fungal_scourge_form.json");
    private static final ResourceLocation TEXTURE_LOCATION = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/fungal_scourge_form.png");
    /**
     * Converts model units to blocks, so 16 model units equal one block.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;
    private static final float MODEL_SOURCE_HEIGHT = 2.2908893F;
    /**
     * Once set, even to the empty model stored after a load failure, a cached model is returned
     * without reloading, so a broken resource is not retried every frame.
     */
    private static ScourgeModel cachedWideModel;
    private static ScourgeModel cachedSlimModel;
    /**
     * Limits the render-failure warning to the first RuntimeException seen, so a failure repeated
     * every frame does not flood the log.
     */
    private static boolean renderFailureLogged;
    /**
     * Each value is a two-element array: index 0 holds the animation time (ticks plus partial
     * tick) last seen, index 1 holds the walk phase in seconds, already wrapped into the animation
     * length.
     */
    private static final Map<UUID, float[]> WALK_PHASES = new HashMap<>();

    private FungalScourgeFormRenderer() {
    }

    /**
     * Returns true only after all three passes are queued; returns false when the player is not an
     * AbstractClientPlayer, when the model has no cubes, or when a RuntimeException is thrown
     * while drawing.
     */
    public static boolean renderAsEntity(RenderLivingEvent.Pre<?, ?> event, Player player, FungalMantleClientState.MantleView mantle) {
        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            return false;
        }

        PoseStack poseStack = event.getPoseStack();
        // Records whether this method pushed the pose, so the catch block pops exactly once and
        // the event's PoseStack is left balanced even when an exception is thrown part way
        // through.
        boolean pushed = false;
        try {
            // Slim and wide skins get separate cached models because arm UVs are 3 or 4 texels
            // wide and are fixed when the model is built.
            boolean slim = clientPlayer.getSkin().model() == PlayerSkin.Model.SLIM;
            ScourgeModel model = getModel(slim);
            // An empty model means loading failed earlier; returning false here repeats every
            // frame without another load attempt.
            if (model == null || model.cubes().isEmpty()) {
                return false;
            }

            ResourceLocation skinTexture = clientPlayer.getSkin().texture();
            float partialTick = event.getPartialTick();
            float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
            float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
            // wrapDegrees keeps the difference between -180 and 180 before the clamp, so body 170
            // and head -170 give a difference of -340, which wraps to 20 degrees rather than
            // clamping to -72.
            float relativeHeadYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -72.0F, 72.0F);
            float headPitch = Mth.clamp(Mth.lerp(partialTick, player.xRotO, player.getXRot()), -55.0F, 55.0F);
            // Without mantle data a mass of 24 is assumed, and the seed comes from the low 64 bits
            // of the player's UUID, so each player's motion still differs.
            int mass = mantle == null ? 24 : mantle.mass();
            long seed = mantle == null ? player.getUUID().getLeastSignificantBits() : mantle.seed();
            float animationTime = (float) player.tickCount + partialTick;
            // Square root of mass divided by 20, clamped; mass 24 gives sqrt 4.899 / 20 = 0.245,
            // mass 1 clamps up to 0.18, and mass 369 or more clamps at 0.96.
            float massScale = Mth.clamp((float) Math.sqrt(Math.max(1, mass)) / 20.0F, 0.18F, 0.96F);
            float locomotion = getLocomotionAmount(player);
            boolean charging = mantle != null && mantle.charging();
            // The sine is offset by the seed's low five bits (0 to 31 radians), and its amplitude
            // grows from 0.012 with massScale; at mass 24 the amplitude is 0.012 + 0.245 * 0.018 =
            // 0.0164.
            float breath = Mth.sin(animationTime * 0.082F + (seed & 31L)) * (0.012F + massScale * 0.018F);
            float scale = 1.3333334F;

            poseStack.pushPose();
            pushed = true;
            // The root turns to face the interpolated body yaw, so head cubes only need to add the
            // head's yaw relative to the body.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
            // Breathing widens X and Z by the breath factor while shrinking Y by a third of it;
            // breath 0.0164 scales X and Z by 1.0164 and Y by about 0.9948.
            poseStack.scale(scale * (1.0F + breath), scale * (1.0F - breath * 0.32F), scale * (1.0F + breath));
            applyRootAnimation(poseStack, animationTime, locomotion, massScale, charging);
            // Passes run fungal, then base skin, then outer layer; each pass asks the buffer
            // source for its own buffer keyed by its texture, and the outer pass depends on the
            // base skin drawn under it.
            renderDirectModel(model, poseStack, event.getMultiBufferSource(), event.getPackedLight(), TEXTURE_LOCATION, SkinPass.FUNGAL, clientPlayer, animationTime, seed, massScale, relativeHeadYaw, headPitch, locomotion, charging);
            renderDirectModel(model, poseStack, event.getMultiBufferSource(), event.getPackedLight(), skinTexture, SkinPass.BASE, clientPlayer, animationTime, seed, massScale, relativeHeadYaw, headPitch, locomotion, charging);
            renderDirectModel(model, poseStack, event.getMultiBufferSource(), event.getPackedLight(), skinTexture, SkinPass.OUTER, clientPlayer, animationTime, seed, massScale, relativeHeadYaw, headPitch, locomotion, charging);
            poseStack.popPose();
            pushed = false;
            return true;
        } catch (RuntimeException exception) {
            if (pushed) {
                poseStack.popPose();
            }

            if (!renderFailureLogged) {
                renderFailureLogged = true;
                CyriVan.LOGGER.warn("Unable to render fungal scourge form; falling back to player renderer", exception);
            }
            return false;
        }
    }

    /**
     * Ground speed from the horizontal distance moved since the previous tick, multiplied by 14
     * and clamped to 0..1; moving dx 0.03 and dz 0.04 gives 0.05 * 14 = 0.7, and 1/14 (about
     * 0.071) blocks per tick or more gives 1.
     */
    private static float getLocomotionAmount(Player player) {
        double dx = player.getX() - player.xOld;
        double dz = player.getZ() - player.zOld;
        return Mth.clamp((float) (Math.sqrt(dx * dx + dz * dz) * 14.0D), 0.0F, 1.0F);
    }

    /** Walk phases are kept per player until the connection ends. */
    public static void resetSessionState() {
        // Without this call an entry stays in the map for every player ever drawn, and a player
        // seen again keeps their old phase and timestamp.
        WALK_PHASES.clear();
    }

    /**
     * Advances a per-player walk phase in seconds by the time elapsed since the last frame at the
     * current speed, wrapped into the authored length.
     */
    private static float advanceWalkPhase(UUID playerId, float animationTime, float speed, float length) {
        // A new entry starts its phase from the absolute time so that separate players begin out
        // of step; time 200 ticks, speed 0.9 and length 2 give 200 / 20 * 0.9 = 9, which wraps to
        // phase 1.
        float[] state = WALK_PHASES.computeIfAbsent(playerId, id -> new float[]{animationTime, (animationTime / 20.0F * speed) % length});
        float delta = animationTime - state[0];
        // Only positive elapsed time advances the phase; if animation time goes backwards the
        // phase holds while the stored timestamp still resets.
        if (delta > 0.0F) {
            // Ticks are divided by 20 to get seconds; half a tick at speed 1.55 adds 0.5 / 20 *
            // 1.55 = 0.03875 seconds of phase.
            state[1] = (state[1] + delta / 20.0F * speed) % length;
        }
        // The three passes each call this in the same frame; the first call advances the phase,
        // and the later two see zero elapsed time and get the same value back, so every pass poses
        // the cubes alike.
        state[0] = animationTime;
        return state[1];
    }

    /**
     * Rolls the whole model about Z by an idle sway plus a gait sway in degrees, bobs it twice per
     * step, and when charging lowers it by 0.025 blocks and tilts it about X by 2.5 to 3.96
     * degrees, depending on massScale.
     */
    private static void applyRootAnimation(PoseStack poseStack, float animationTime, float locomotion, float massScale, boolean charging) {
        // Step frequency rises from 0.34 to 0.82 radians per tick as locomotion goes from 0 to 1.
        float step = animationTime * (0.34F + locomotion * 0.48F);
        float idleSway = Mth.sin(animationTime * 0.075F) * (0.25F + massScale * 0.45F);
        float gaitSway = Mth.sin(step) * locomotion * (0.9F + massScale * 0.7F);
        poseStack.translate(0.0F, Mth.sin(step * 2.0F) * locomotion * 0.018F - (charging ? 0.025F : 0.0F), 0.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(idleSway + gaitSway));
        if (charging) {
            poseStack.mulPose(Axis.XP.rotationDegrees(-2.5F - massScale * 1.5F));
        }
    }

    /**
     * Builds the model the first time each skin type is asked for; both cached models are separate
     * objects, even though only the skin UV choices differ between them.
     */
    private static ScourgeModel getModel(boolean slim) {
        ScourgeModel cached = slim ? cachedSlimModel : cachedWideModel;
        if (cached != null) {
            return cached;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ScourgeModel model;
        try {
            JsonObject root;
            try (InputStream input = minecraft.getResourceManager().open(MODEL_LOCATION);
                 InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }

            // UV space defaults to 64x64; the first "textures" entry overrides it, and
            // "resolution" is read only when there is no "textures" key at all.
            float uvWidth = 64.0F;
            float uvHeight = 64.0F;
            if (root.has("textures")) {
                JsonArray textures = root.getAsJsonArray("textures");
                if (!textures.isEmpty() && textures.get(0).isJsonObject()) {
                    JsonObject texture = textures.get(0).getAsJsonObject();
                    uvWidth = getFloat(texture, "uv_width", uvWidth);
                    uvHeight = getFloat(texture, "uv_height", uvHeight);
                }
            } else if (root.has("resolution")) {
                JsonObject resolution = root.getAsJsonObject("resolution");
                uvWidth = getFloat(resolution, "width", uvWidth);
                uvHeight = getFloat(resolution, "height", uvHeight);
            }

            // Animations and group transforms are read first because the outliner walk attaches
            // them to each cube as it goes.
            AnimationSet animationSet = readAnimations(root);
            Map<String, GroupTransform> groupTransforms = readGroupTransforms(root);
            Map<String, JsonObject> cubeRoots = new HashMap<>();
            List<Cube> cubes = new ArrayList<>();
            Set<String> addedCubes = new HashSet<>();

            // The texture is opened only to classify faces as fungal or player skin;
            // try-with-resources closes it once all cubes are built.
            try (InputStream textureStream = minecraft.getResourceManager().open(TEXTURE_LOCATION);
                 NativeImage image = NativeImage.read(textureStream)) {
                JsonArray elements = root.getAsJsonArray("elements");
                for (JsonElement element : elements) {
                    if (!element.isJsonObject()) {
                        continue;
                    }

                    JsonObject cube = element.getAsJsonObject();
                    // An element with no "type" counts as a cube; elements without faces or a uuid
                    // are skipped, and a later element with the same uuid replaces an earlier one.
                    if (!"cube".equals(cube.has("type") ? cube.get("type").getAsString() : "cube") || !cube.has("faces") || !cube.has("uuid")) {
                        continue;
                    }

                    cubeRoots.put(cube.get("uuid").getAsString(), cube);
                }

                // The outliner tree decides the order of cubes, and so their draw order, along
                // with each cube's group path and chain of group transforms.
                if (root.has("outliner")) {
                    JsonArray outliner = root.getAsJsonArray("outliner");
                    for (JsonElement child : outliner) {
                        collectOutlinerCubes(
                                child,
                                cubeRoots,
                                groupTransforms,
                                animationSet,
                                null,
                                List.of(),
                                List.of(),
                                image,
                                uvWidth,
                                uvHeight,
                                slim,
                                addedCubes,
                                cubes
                        );
                    }
                }

                // Cubes that the outliner never reached are still drawn, but with no group
                // transforms and a role taken from their own name only; HashMap iteration does not
                // fix their order.
                for (Map.Entry<String, JsonObject> entry : cubeRoots.entrySet()) {
                    if (!addedCubes.contains(entry.getKey())) {
                        cubes.add(readCube(entry.getValue(), null, List.of(), List.of(), image, uvWidth, uvHeight, slim));
                    }
                }
            }

            // The stored walk length is 0 when no usable animation was found, and that turns off
            // authored walking in ScourgeModel.renderDirect.
            model = new ScourgeModel(cubes, animationSet.length());
        } catch (Exception exception) {
            CyriVan.LOGGER.warn("Unable to load fungal scourge form model", exception);
            model = new ScourgeModel(List.of(), 0.0F);
        }

        if (slim) {
            cachedSlimModel = model;
        } else {
            cachedWideModel = model;
        }

        return model;
    }

    private static void renderDirectModel(
            ScourgeModel model,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            ResourceLocation texture,
            SkinPass skinPass,
            AbstractClientPlayer player,
            float animationTime,
            long seed,
            float massScale,
            float relativeHeadYaw,
            float headPitch,
            float locomotion,
            boolean charging
    ) {
        // Each call fetches the buffer for its texture with cutout and no culling, so faces are
        // visible from both sides.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(texture));
        // The 1.006 scale is about the current pose origin (the model root), not each cube, so the
        // outer layer is the whole model enlarged by 0.6% and sits just outside the base skin
        // faces.
        if (skinPass == SkinPass.OUTER) {
            poseStack.pushPose();
            poseStack.scale(1.006F, 1.006F, 1.006F);
        }

        model.renderDirect(poseStack, consumer, packedLight, skinPass, player, animationTime, seed, massScale, relativeHeadYaw, headPitch, locomotion, charging);
        if (skinPass == SkinPass.OUTER) {
            poseStack.popPose();
        }
    }

    /**
     * Picks one animation with an "animators" object, preferring the first whose lower-cased name
     * contains "walk"; for [idle, walk_cycle] it picks walk_cycle, and for [idle, run] it falls
     * back to idle.
     */
    private static AnimationSet readAnimations(JsonObject root) {
        if (!root.has("animations") || !root.get("animations").isJsonArray()) {
            return AnimationSet.EMPTY;
        }

        JsonObject chosen = null;
        for (JsonElement element : root.getAsJsonArray("animations")) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject animation = element.getAsJsonObject();
            if (!animation.has("animators") || !animation.get("animators").isJsonObject()) {
                continue;
            }

            if (chosen == null) {
                chosen = animation;
            }

            String name = animation.has("name") ? animation.get("name").getAsString().toLowerCase(Locale.ROOT) : "";
            if (name.contains("walk")) {
                chosen = animation;
                break;
            }
        }

        if (chosen == null) {
            return AnimationSet.EMPTY;
        }

        // Length is in seconds and defaults to 2.0; it is clamped to at least 0.05 below so the
        // phase modulo never divides by zero.
        float length = getFloat(chosen, "length", 2.0F);
        Map<String, AnimationTrack> tracks = new HashMap<>();
        JsonObject animators = chosen.getAsJsonObject("animators");
        // Animator keys are group uuids; collectOutlinerCubes later looks tracks up by the group's
        // uuid.
        for (Map.Entry<String, JsonElement> entry : animators.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }

            JsonObject animator = entry.getValue().getAsJsonObject();
            if (!animator.has("keyframes") || !animator.get("keyframes").isJsonArray()) {
                continue;
            }

            List<Keyframe> position = new ArrayList<>();
            List<Keyframe> rotation = new ArrayList<>();
            List<Keyframe> scale = new ArrayList<>();
            for (JsonElement keyframeElement : animator.getAsJsonArray("keyframes")) {
                if (!keyframeElement.isJsonObject()) {
                    continue;
                }

                JsonObject keyframe = keyframeElement.getAsJsonObject();
                if (!keyframe.has("channel") || !keyframe.has("data_points")) {
                    continue;
                }

                JsonArray points = keyframe.getAsJsonArray("data_points");
                if (points.isEmpty() || !points.get(0).isJsonObject()) {
                    continue;
                }

                // Only the first data point of each keyframe is used, and its components go
                // through getFlexibleFloat, so string numbers parse and anything unparsable
                // becomes 0.
                JsonObject point = points.get(0).getAsJsonObject();
                Keyframe frame = new Keyframe(
                        getFloat(keyframe, "time", 0.0F),
                        getFlexibleFloat(point, "x", 0.0F),
                        getFlexibleFloat(point, "y", 0.0F),
                        getFlexibleFloat(point, "z", 0.0F)
                );
                // Keyframes of any other channel are dropped.
                switch (keyframe.get("channel").getAsString()) {
                    case "position" -> position.add(frame);
                    case "rotation" -> rotation.add(frame);
                    case "scale" -> scale.add(frame);
                    default -> {
                    }
                }
            }

            // ChannelCurve.of sorts each channel by time, so keyframes may appear in any order in
            // the file.
            AnimationTrack track = new AnimationTrack(ChannelCurve.of(position), ChannelCurve.of(rotation), ChannelCurve.of(scale));
            if (!track.isEmpty()) {
                tracks.put(entry.getKey(), track);
            }
        }

        // With no non-empty track the whole set is EMPTY with length 0, so a named walk animation
        // whose keyframes all fail the checks turns authored walking off.
        return tracks.isEmpty() ? AnimationSet.EMPTY : new AnimationSet(Math.max(0.05F, length), tracks);
    }

    /**
     * Maps each group uuid to its pivot origin and rest rotation in degrees, with zeros for
     * missing fields; an origin or rotation array shorter than three entries throws and fails the
     * whole load.
     */
    private static Map<String, GroupTransform> readGroupTransforms(JsonObject root) {
        if (!root.has("groups") || !root.get("groups").isJsonArray()) {
            return Map.of();
        }

        Map<String, GroupTransform> transforms = new HashMap<>();
        for (JsonElement element : root.getAsJsonArray("groups")) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject group = element.getAsJsonObject();
            if (!group.has("uuid")) {
                continue;
            }

            float[] origin = group.has("origin") ? readVec3(group.getAsJsonArray("origin")) : new float[]{0.0F, 0.0F, 0.0F};
            float[] rotation = group.has("rotation") ? readVec3(group.getAsJsonArray("rotation")) : new float[]{0.0F, 0.0F, 0.0F};
            transforms.put(group.get("uuid").getAsString(), new GroupTransform(origin, rotation));
        }
        return transforms;
    }

    /**
     * Recursive walk of the outliner: string entries are cube uuids to emit, objects are groups
     * whose children inherit a longer path and transform chain.
     */
    private static void collectOutlinerCubes(
            JsonElement child,
            Map<String, JsonObject> cubeRoots,
            Map<String, GroupTransform> groupTransforms,
            AnimationSet animationSet,
            AnimationTrack inheritedAnimation,
            List<GroupTransform> inheritedTransforms,
            List<String> inheritedPath,
            NativeImage image,
            float uvWidth,
            float uvHeight,
            boolean slim,
            Set<String> addedCubes,
            List<Cube> cubes
    ) {
        if (child.isJsonPrimitive()) {
            String cubeId = child.getAsString();
            JsonObject cube = cubeRoots.get(cubeId);
            // Set.add returns false for a uuid already placed, so a cube listed twice keeps only
            // its first position and group chain.
            if (cube != null && addedCubes.add(cubeId)) {
                cubes.add(readCube(cube, inheritedAnimation, inheritedTransforms, inheritedPath, image, uvWidth, uvHeight, slim));
            }
            return;
        }

        if (!child.isJsonObject()) {
            return;
        }

        JsonObject groupNode = child.getAsJsonObject();
        // A group with no "children" array is skipped along with anything below it.
        if (!groupNode.has("children")) {
            return;
        }

        // The animation argument passes down unchanged; each group's walk track travels inside its
        // entry in the transform list instead.
        AnimationTrack animation = inheritedAnimation;
        List<GroupTransform> transforms = inheritedTransforms;
        List<String> path = inheritedPath;
        if (groupNode.has("uuid")) {
            String uuid = groupNode.get("uuid").getAsString();
            // Only named groups lengthen the path, in lower case; copying before the add keeps
            // sibling branches from sharing one list.
            if (groupNode.has("name")) {
                List<String> copiedPath = new ArrayList<>(inheritedPath);
                copiedPath.add(groupNode.get("name").getAsString().toLowerCase(Locale.ROOT));
                path = List.copyOf(copiedPath);
            }

            AnimationTrack groupAnimation = animationSet.track(uuid);
            GroupTransform groupTransform = groupTransforms.get(uuid);
            // A group adds a chain entry only when it has a transform or an animation, so the
            // chain can be shorter than the group depth.
            if (groupTransform != null || groupAnimation != null) {
                List<GroupTransform> copiedTransforms = new ArrayList<>(inheritedTransforms);
                // A group with keyframes but no entry in "groups" pivots about the origin with no
                // rest rotation.
                copiedTransforms.add((groupTransform == null ? GroupTransform.IDENTITY : groupTransform).withAnimation(groupAnimation));
                transforms = List.copyOf(copiedTransforms);
            }
        }

        JsonArray children = groupNode.getAsJsonArray("children");
        for (JsonElement nested : children) {
            collectOutlinerCubes(nested, cubeRoots, groupTransforms, animationSet, animation, transforms, path, image, uvWidth, uvHeight, slim, addedCubes, cubes);
        }
    }

    /**
     * Builds one cube: pivot defaults to the box centre, so from (-4,0,-2) to (4,12,2) gives
     * origin (0,6,0); role and skin part are chosen once, then each present face gets either
     * fungal or player-skin UVs.
     */
    private static Cube readCube(JsonObject cube, AnimationTrack animation, List<GroupTransform> groupTransforms, List<String> groupPath, NativeImage image, float uvWidth, float uvHeight, boolean slim) {
        float[] from = readVec3(cube.getAsJsonArray("from"));
        float[] to = readVec3(cube.getAsJsonArray("to"));
        float[] origin = cube.has("origin")
                ? readVec3(cube.getAsJsonArray("origin"))
                : new float[]{(from[0] + to[0]) * 0.5F, (from[1] + to[1]) * 0.5F, (from[2] + to[2]) * 0.5F};
        float[] rotation = cube.has("rotation") ? readVec3(cube.getAsJsonArray("rotation")) : new float[]{0.0F, 0.0F, 0.0F};
        ModelRole role = chooseRole(cube, groupPath);
        SkinPart skinPart = chooseSkinPart(cube, groupPath, from, to, role);

        List<Face> faces = new ArrayList<>();
        JsonObject faceRoot = cube.getAsJsonObject("faces");
        // Faces are always visited in this fixed order, so face order does not depend on key order
        // in the JSON.
        for (String name : List.of("north", "south", "east", "west", "up", "down")) {
            if (!faceRoot.has(name)) {
                continue;
            }

            JsonObject face = faceRoot.getAsJsonObject(name);
            float[] uv = readVec4(face.getAsJsonArray("uv"));
            // A face whose texture region is at least 20% purple is drawn with the player skin
            // instead of the model texture.
            boolean usePlayerSkin = isPurpleMask(image, uv, uvWidth, uvHeight);
            // Arm cubes lying along X read their skin from a remapped face, so the long sides show
            // the arm's side strips.
            String skinFaceName = usePlayerSkin ? projectedSkinFace(skinPart, name, from, to) : name;
            float[] faceUv = usePlayerSkin
                    ? skinUv(skinPart, skinFaceName, from, to, slim)
                    : new float[]{uv[0] / uvWidth, uv[1] / uvHeight, uv[2] / uvWidth, uv[3] / uvHeight};
            boolean rotateSkinUv = usePlayerSkin && shouldRotateSkinUv(skinPart, name, from, to);
            boolean flipRotatedSkinV = rotateSkinUv && shouldFlipRotatedSkinV(skinPart, name, from, to);
            // For fungal faces the outer UVs equal the base UVs, since the outer pass never draws
            // them.
            float[] outerUv = usePlayerSkin ? outerSkinUv(skinPart, skinFaceName, from, to, slim) : faceUv;
            faces.add(new Face(name, faceUv[0], faceUv[1], faceUv[2], faceUv[3], outerUv[0], outerUv[1], outerUv[2], outerUv[3], skinPart, usePlayerSkin, rotateSkinUv, flipRotatedSkinV));
        }

        return new Cube(from, to, origin, rotation, role, roleSeed(cube), animation, groupTransforms, faces);
    }

    /**
     * Matches substrings of the cube name followed by its group names from root to leaf, checked
     * in priority order; "tip/left_leg/toe" is a DIGIT because toe is tested first, and
     * "palm/arm_2" is HAND_FOOT before the "arm" test is reached.
     */
    private static ModelRole chooseRole(JsonObject cube, List<String> groupPath) {
        StringBuilder path = new StringBuilder(cube.has("name") ? cube.get("name").getAsString() : "");
        for (String groupName : groupPath) {
            path.append('/').append(groupName);
        }
        String key = path.toString().toLowerCase(Locale.ROOT);

        if (key.contains("thumb") || key.contains("index") || key.contains("middle") || key.contains("pointer") || key.contains("pinky") || key.contains("toe")) {
            return ModelRole.DIGIT;
        }
        if (key.contains("hand") || key.contains("palm") || key.contains("foot")) {
            return ModelRole.HAND_FOOT;
        }
        if (key.contains("arm") || key.contains("brachium")) {
            return ModelRole.ARM;
        }
        if (key.contains("leg") || key.contains("thigh") || key.contains("ankle")) {
            return ModelRole.LEG;
        }
        if (key.contains("head")) {
            return ModelRole.HEAD;
        }
        if (key.contains("rib") || key.contains("spine") || key.contains("vertebrae")) {
            return ModelRole.BONE;
        }
        if (key.contains("chest") || key.contains("hip") || key.contains("torso") || key.contains("midriff")) {
            return ModelRole.BODY;
        }
        // Names with none of the listed words, such as "shoulder", also become BODY.
        return ModelRole.BODY;
    }

    /**
     * The uuid's hashCode, or the hash of the whole JSON text when there is none, gives each head
     * cube its own motion phase.
     */
    private static int roleSeed(JsonObject cube) {
        String id = cube.has("uuid") ? cube.get("uuid").getAsString() : cube.toString();
        return id.hashCode();
    }

    /**
     * Role checks come first, so HEAD, BODY and BONE return at once; the name checks after them
     * only re-route limb roles, such as a "foot" cube (HAND_FOOT role) getting leg skin.
     */
    private static SkinPart chooseSkinPart(JsonObject cube, List<String> groupPath, float[] from, float[] to, ModelRole role) {
        StringBuilder path = new StringBuilder(cube.has("name") ? cube.get("name").getAsString() : "");
        for (String groupName : groupPath) {
            path.append('/').append(groupName);
        }
        String key = path.toString().toLowerCase(Locale.ROOT);
        float centerX = (from[0] + to[0]) * 0.5F;

        if (role == ModelRole.HEAD) {
            return SkinPart.HEAD;
        }
        if (role == ModelRole.BODY || role == ModelRole.BONE) {
            return SkinPart.BODY;
        }
        if (role == ModelRole.LEG || key.contains("foot") || key.contains("toe")) {
            // Legs split by the sign of the cube's X centre: below 0 gives the left leg and 0 or
            // more the right.
            return centerX < 0.0F ? SkinPart.LEFT_LEG : SkinPart.RIGHT_LEG;
        }
        if (role == ModelRole.DIGIT || key.contains("thumb") || key.contains("finger") || key.contains("index") || key.contains("middle") || key.contains("pointer") || key.contains("pinky") || key.contains("nail")) {
            boolean rightArm = chooseRightArm(groupPath, centerX);
            return rightArm ? SkinPart.RIGHT_DIGIT : SkinPart.LEFT_DIGIT;
        }
        if (role == ModelRole.HAND_FOOT || key.contains("hand") || key.contains("palm") || key.contains("wrist")) {
            boolean rightArm = chooseRightArm(groupPath, centerX);
            return rightArm ? SkinPart.RIGHT_HAND : SkinPart.LEFT_HAND;
        }
        if (role == ModelRole.ARM || key.contains("brachium")) {
            boolean rightArm = chooseRightArm(groupPath, centerX);
            // "antebrachium" cubes get the lower half of the arm texture and all other arm cubes
            // the upper half.
            boolean lowerArm = key.contains("antebrachium");
            if (rightArm) {
                return lowerArm ? SkinPart.RIGHT_LOWER_ARM : SkinPart.RIGHT_UPPER_ARM;
            }
            return lowerArm ? SkinPart.LEFT_LOWER_ARM : SkinPart.LEFT_UPPER_ARM;
        }
        return SkinPart.BODY;
    }

    /**
     * The first "arm_1" or "arm_2" group on the root-to-leaf path decides the side; otherwise an X
     * centre of 0 or more counts as the right arm.
     */
    private static boolean chooseRightArm(List<String> groupPath, float fallbackCenterX) {
        for (String groupName : groupPath) {
            if ("arm_1".equals(groupName)) {
                return true;
            }
            if ("arm_2".equals(groupName)) {
                return false;
            }
        }
        return fallbackCenterX >= 0.0F;
    }

    /**
     * Returns 0..1 UVs in the standard 64x64 skin layout: head from the 8x8x8 box at (0,8), body
     * rows scaled by height, arm halves, hand and digit slices from the arm's lower rows, and leg
     * rows scaled by height.
     */
    private static float[] skinUv(SkinPart part, String faceName, float[] from, float[] to, boolean slim) {
        return switch (part) {
            case HEAD -> vanillaSkinFaceUv(faceName, 0.0F, 8.0F, 8.0F, 8.0F, 8.0F);
            case BODY -> bodySkinUv(faceName, from, to);
            case LEFT_UPPER_ARM -> armSkinUv(faceName, false, slim, false);
            case LEFT_LOWER_ARM -> armSkinUv(faceName, false, slim, true);
            case RIGHT_UPPER_ARM -> armSkinUv(faceName, true, slim, false);
            case RIGHT_LOWER_ARM -> armSkinUv(faceName, true, slim, true);
            case LEFT_HAND -> handSkinUv(faceName, false, slim);
            case RIGHT_HAND -> handSkinUv(faceName, true, slim);
            case LEFT_DIGIT -> digitSkinUv(faceName, false, slim);
            case RIGHT_DIGIT -> digitSkinUv(faceName, true, slim);
            case LEFT_LEG -> limbSkinUv(faceName, from, to, false, false);
            case RIGHT_LEG -> limbSkinUv(faceName, from, to, false, true);
        };
    }

    /**
     * Moves the base UVs to the matching second-layer region: head right by 32 texels, body, right
     * arm and right leg down by 16, left arm right by 16, left leg left by 16; the head north face
     * at u 8..16 becomes 40..48.
     */
    private static float[] outerSkinUv(SkinPart part, String faceName, float[] from, float[] to, boolean slim) {
        float[] base = skinUv(part, faceName, from, to, slim);
        float shiftU = 0.0F;
        float shiftV = 0.0F;
        switch (part) {
            case HEAD -> shiftU = 32.0F / 64.0F;
            case BODY -> shiftV = 16.0F / 64.0F;
            case LEFT_UPPER_ARM, LEFT_LOWER_ARM, LEFT_HAND, LEFT_DIGIT -> shiftU = 16.0F / 64.0F;
            case RIGHT_UPPER_ARM, RIGHT_LOWER_ARM, RIGHT_HAND, RIGHT_DIGIT -> shiftV = 16.0F / 64.0F;
            case LEFT_LEG -> shiftU = -16.0F / 64.0F;
            case RIGHT_LEG -> shiftV = 16.0F / 64.0F;
            default -> {
            }
        }

        return new float[]{base[0] + shiftU, base[1] + shiftV, base[2] + shiftU, base[3] + shiftV};
    }

    /**
     * Picks a horizontal band of the torso rows 20..32 from the cube's height; a cube spanning y
     * 18..26 has centre 22, so vertical = 7.4 / 20.5 = 0.361 and span = 8 / 20.5 = 0.390, giving
     * rows 22.64 to 27.32.
     */
    private static float[] bodySkinUv(String faceName, float[] from, float[] to) {
        float centerY = (from[1] + to[1]) * 0.5F;
        float vertical = Mth.clamp((29.4F - centerY) / 20.5F, 0.0F, 1.0F);
        float span = Mth.clamp((to[1] - from[1]) / 20.5F, 0.12F, 0.55F);
        // Higher cubes land nearer row 20, the top of the torso region, and v1 never passes row
        // 32.
        float v0 = 20.0F + vertical * (12.0F - span * 12.0F);
        float v1 = Math.min(32.0F, v0 + span * 12.0F);
        return switch (faceName) {
            case "north" -> uv(20.0F, v0, 28.0F, v1);
            case "south" -> uv(32.0F, v0, 40.0F, v1);
            case "east" -> uv(28.0F, v0, 32.0F, v1);
            case "west" -> uv(16.0F, v0, 20.0F, v1);
            case "up" -> uv(20.0F, 16.0F, 28.0F, 20.0F);
            case "down" -> uv(28.0F, 16.0F, 36.0F, 20.0F);
            default -> uv(20.0F, v0, 28.0F, v1);
        };
    }

    /**
     * Legs are the same for both skin types, so slim is passed as false.
     */
    private static float[] limbSkinUv(String faceName, float[] from, float[] to, boolean arm, boolean rightSide) {
        return limbSkinUv(faceName, from, to, arm, rightSide, false);
    }

    /**
     * For legs, progress runs from 0 at y 11.2 down to 1 at y 0; a cube spanning y 4..8 gives
     * progress 0.464 and span 0.357, so a right leg reads rows 23.58 to 27.87.
     */
    private static float[] limbSkinUv(String faceName, float[] from, float[] to, boolean arm, boolean rightSide, boolean slim) {
        float centerX = (from[0] + to[0]) * 0.5F;
        float centerY = (from[1] + to[1]) * 0.5F;
        float progress;
        if (arm) {
            float distanceFromCenter = Math.abs(centerX);
            progress = Mth.clamp((distanceFromCenter - 4.5F) / 16.5F, 0.0F, 1.0F);
        } else {
            progress = Mth.clamp((11.2F - centerY) / 11.2F, 0.0F, 1.0F);
        }

        float heightSpan = arm ? 12.0F : 12.0F;
        float cubeSpan = Mth.clamp((arm ? Math.abs(to[0] - from[0]) : Math.abs(to[1] - from[1])) / (arm ? 16.5F : 11.2F), 0.12F, 0.45F);
        // Right limbs use the upper skin half (rows from 20) and left limbs the lower half (rows
        // from 52); leg columns start at 0 on the right and 16 on the left.
        float vBase = rightSide ? 20.0F : 52.0F;
        float v0 = vBase + progress * (heightSpan - cubeSpan * heightSpan);
        float v1 = Math.min(vBase + heightSpan, v0 + cubeSpan * heightSpan);
        if (arm) {
            float uBase = rightSide ? 40.0F : 32.0F;
            float armWidth = slim ? 3.0F : 4.0F;
            return switch (faceName) {
                case "north" -> uv(uBase + 4.0F, v0, uBase + 4.0F + armWidth, v1);
                case "south" -> uv(uBase + 8.0F + armWidth, v0, uBase + 8.0F + armWidth + armWidth, v1);
                case "east" -> uv(uBase + 4.0F + armWidth, v0, uBase + 8.0F + armWidth, v1);
                case "west" -> uv(uBase, v0, uBase + 4.0F, v1);
                case "up" -> uv(uBase + 4.0F, vBase - 4.0F, uBase + 4.0F + armWidth, vBase);
                case "down" -> uv(uBase + 4.0F + armWidth, vBase - 4.0F, uBase + 4.0F + armWidth + armWidth, vBase);
                default -> uv(uBase + 4.0F, v0, uBase + 4.0F + armWidth, v1);
            };
        } else {
            float uBase = rightSide ? 0.0F : 16.0F;
            return switch (faceName) {
                case "north" -> uv(uBase + 4.0F, v0, uBase + 8.0F, v1);
                case "south" -> uv(uBase + 12.0F, v0, uBase + 16.0F, v1);
                case "east" -> uv(uBase + 8.0F, v0, uBase + 12.0F, v1);
                case "west" -> uv(uBase, v0, uBase + 4.0F, v1);
                case "up" -> uv(uBase + 4.0F, vBase - 4.0F, uBase + 8.0F, vBase);
                case "down" -> uv(uBase + 8.0F, vBase - 4.0F, uBase + 12.0F, vBase);
                default -> uv(uBase + 4.0F, v0, uBase + 8.0F, v1);
            };
        }
    }

    /**
     * Splits the 12-row arm into 6-row halves; for a wide right arm, the lower half's north face
     * reads u 44..48 and v 26..32.
     */
    private static float[] armSkinUv(String faceName, boolean rightSide, boolean slim, boolean lowerHalf) {
        float halfHeight = 6.0F;
        float vBase = rightSide ? 20.0F : 52.0F;
        float vStart = vBase + (lowerHalf ? halfHeight : 0.0F);
        float vEnd = vStart + halfHeight;
        float uBase = rightSide ? 40.0F : 32.0F;
        float armWidth = slim ? 3.0F : 4.0F;
        return switch (faceName) {
            case "north" -> uv(uBase + 4.0F, vStart, uBase + 4.0F + armWidth, vEnd);
            case "south" -> uv(uBase + 8.0F + armWidth, vStart, uBase + 8.0F + armWidth + armWidth, vEnd);
            case "east" -> uv(uBase + 4.0F + armWidth, vStart, uBase + 8.0F + armWidth, vEnd);
            case "west" -> uv(uBase, vStart, uBase + 4.0F, vEnd);
            // Cap faces at the cut read a one-texel row next to the cut; the lower half's down
            // face uses the arm's full bottom cap.
            case "up" -> lowerHalf
                    ? uv(uBase + 4.0F, vBase + halfHeight, uBase + 4.0F + armWidth, vBase + halfHeight + 1.0F)
                    : uv(uBase + 4.0F, vBase - 4.0F, uBase + 4.0F + armWidth, vBase);
            case "down" -> lowerHalf
                    ? uv(uBase + 4.0F + armWidth, vBase - 4.0F, uBase + 4.0F + armWidth + armWidth, vBase)
                    : uv(uBase + 4.0F, vBase + halfHeight - 1.0F, uBase + 4.0F + armWidth, vBase + halfHeight);
            default -> uv(uBase + 4.0F, vStart, uBase + 4.0F + armWidth, vEnd);
        };
    }

    /**
     * Hands take the arm's bottom four rows (vBase+8 to +12), and their up face reads the one row
     * where the hand begins.
     */
    private static float[] handSkinUv(String faceName, boolean rightSide, boolean slim) {
        float vBase = rightSide ? 20.0F : 52.0F;
        float uBase = rightSide ? 40.0F : 32.0F;
        float armWidth = slim ? 3.0F : 4.0F;
        float v0 = vBase + 8.0F;
        float v1 = vBase + 12.0F;
        return switch (faceName) {
            case "north" -> uv(uBase + 4.0F, v0, uBase + 4.0F + armWidth, v1);
            case "south" -> uv(uBase + 8.0F + armWidth, v0, uBase + 8.0F + armWidth + armWidth, v1);
            case "east" -> uv(uBase + 4.0F + armWidth, v0, uBase + 8.0F + armWidth, v1);
            case "west" -> uv(uBase, v0, uBase + 4.0F, v1);
            case "up" -> uv(uBase + 4.0F, vBase + 8.0F, uBase + 4.0F + armWidth, vBase + 9.0F);
            case "down" -> uv(uBase + 4.0F + armWidth, vBase - 4.0F, uBase + 4.0F + armWidth + armWidth, vBase);
            default -> uv(uBase + 4.0F, v0, uBase + 4.0F + armWidth, v1);
        };
    }

    /**
     * Digits take the arm's bottom two rows, and both caps read one-texel rows from that strip.
     */
    private static float[] digitSkinUv(String faceName, boolean rightSide, boolean slim) {
        float vBase = rightSide ? 20.0F : 52.0F;
        float uBase = rightSide ? 40.0F : 32.0F;
        float armWidth = slim ? 3.0F : 4.0F;
        float v0 = vBase + 10.0F;
        float v1 = vBase + 12.0F;
        return switch (faceName) {
            case "north" -> uv(uBase + 4.0F, v0, uBase + 4.0F + armWidth, v1);
            case "south" -> uv(uBase + 8.0F + armWidth, v0, uBase + 8.0F + armWidth + armWidth, v1);
            case "east" -> uv(uBase + 4.0F + armWidth, v0, uBase + 8.0F + armWidth, v1);
            case "west" -> uv(uBase, v0, uBase + 4.0F, v1);
            case "up" -> uv(uBase + 4.0F, vBase + 10.0F, uBase + 4.0F + armWidth, vBase + 11.0F);
            case "down" -> uv(uBase + 4.0F, vBase + 11.0F, uBase + 4.0F + armWidth, vBase + 12.0F);
            default -> uv(uBase + 4.0F, v0, uBase + 4.0F + armWidth, v1);
        };
    }

    /**
     * Only arm parts whose X size is strictly greater than Y and at least Z are remapped; for the
     * right arm up becomes west, down east, east down and west up, while the left arm mirrors this
     * and north and south stay as they are.
     */
    private static String projectedSkinFace(SkinPart part, String faceName, float[] from, float[] to) {
        if (!isArmAppendage(part)) {
            return faceName;
        }

        float sizeX = Math.abs(to[0] - from[0]);
        float sizeY = Math.abs(to[1] - from[1]);
        float sizeZ = Math.abs(to[2] - from[2]);
        if (sizeX <= sizeY || sizeX < sizeZ) {
            return faceName;
        }

        // Arm-appendage cubes whose longest axis is X get their faces remapped
        // onto the side faces of the player arm texture.
        boolean extendsRight = isRightArmAppendage(part);
        return switch (faceName) {
            case "north", "south" -> faceName;
            case "up" -> extendsRight ? "west" : "east";
            case "down" -> extendsRight ? "east" : "west";
            case "east" -> extendsRight ? "down" : "up";
            case "west" -> extendsRight ? "up" : "down";
            default -> faceName;
        };
    }

    /**
     * X-long arm cubes rotate UVs on all faces except east and west, and Z-long ones on all except
     * north and south; Z must beat both other sizes strictly, and a cube whose Y is longest, or
     * whose X equals Y, is never rotated.
     */
    private static boolean shouldRotateSkinUv(SkinPart part, String faceName, float[] from, float[] to) {
        if (!isArmAppendage(part)) {
            return false;
        }

        float sizeX = Math.abs(to[0] - from[0]);
        float sizeY = Math.abs(to[1] - from[1]);
        float sizeZ = Math.abs(to[2] - from[2]);
        if (sizeX > sizeY && sizeX >= sizeZ) {
            // Cube extends along X: every face except ±X gets rotated UVs.
            return !"east".equals(faceName) && !"west".equals(faceName);
        }
        if (sizeZ > sizeY && sizeZ > sizeX) {
            // Cube extends along Z: every face except ±Z gets rotated UVs.
            return !"north".equals(faceName) && !"south".equals(faceName);
        }
        return false;
    }

    private static boolean shouldFlipRotatedSkinV(SkinPart part, String faceName, float[] from, float[] to) {
        float sizeX = Math.abs(to[0] - from[0]);
        float sizeY = Math.abs(to[1] - from[1]);
        float sizeZ = Math.abs(to[2] - from[2]);
        // This test is the same X-long check as in projectedSkinFace; Z-long cubes are never
        // flipped.
        if (!(sizeX <= sizeY) && !(sizeX < sizeZ)) {
            // Flip V so the shoulder end of the arm texture matches the side the arm extends from.
            boolean minXStartsAtShoulder = isRightArmAppendage(part);
            boolean currentMinXStartsAtV0 = "north".equals(faceName);
            // Right-arm cubes flip every rotated face except north, and left-arm cubes flip only
            // north; with rotation, up and down are never flipped on a Z-long cube and are flipped
            // only for X-long cubes as above.
            return minXStartsAtShoulder != currentMinXStartsAtV0;
        }
        return false;
    }

    private static boolean isArmAppendage(SkinPart part) {
        return part == SkinPart.LEFT_UPPER_ARM || part == SkinPart.LEFT_LOWER_ARM
                || part == SkinPart.RIGHT_UPPER_ARM || part == SkinPart.RIGHT_LOWER_ARM
                || part == SkinPart.LEFT_HAND || part == SkinPart.RIGHT_HAND
                || part == SkinPart.LEFT_DIGIT || part == SkinPart.RIGHT_DIGIT;
    }

    private static boolean isRightArmAppendage(SkinPart part) {
        return part == SkinPart.RIGHT_UPPER_ARM || part == SkinPart.RIGHT_LOWER_ARM
                || part == SkinPart.RIGHT_HAND || part == SkinPart.RIGHT_DIGIT;
    }

    /**
     * Standard box unwrap for a box at (uBase, vBase): west, north, east and south strips side by
     * side, with up and down in the depth-tall row above; the head (0,8,8,8,8) gives north u 8..16
     * v 8..16, up u 8..16 v 0..8 and down u 16..24 v 0..8.
     */
    private static float[] vanillaSkinFaceUv(String faceName, float uBase, float vBase, float width, float height, float depth) {
        return switch (faceName) {
            case "north" -> uv(uBase + depth, vBase, uBase + depth + width, vBase + height);
            case "south" -> uv(uBase + depth + width + depth, vBase, uBase + depth + width + depth + width, vBase + height);
            case "east" -> uv(uBase + depth + width, vBase, uBase + depth + width + depth, vBase + height);
            case "west" -> uv(uBase, vBase, uBase + depth, vBase + height);
            case "up" -> uv(uBase + depth, vBase - depth, uBase + depth + width, vBase);
            case "down" -> uv(uBase + depth + width, vBase - depth, uBase + depth + width + width, vBase);
            default -> uv(uBase + depth, vBase, uBase + depth + width, vBase + height);
        };
    }

    private static float[] uv(float u0, float v0, float u1, float v1) {
        // Divides by 64 in both directions, so every skin UV assumes the 64x64 skin layout.
        return new float[]{u0 / 64.0F, v0 / 64.0F, u1 / 64.0F, v1 / 64.0F};
    }

    /**
     * Converts the face's UV rectangle from model UV space to image pixels; uv [16,0,24,8] in 64
     * space on a 128-wide image covers x 32..48, and at least one pixel is sampled even for a
     * zero-size face.
     */
    private static boolean isPurpleMask(NativeImage image, float[] uv, float uvWidth, float uvHeight) {
        int x0 = Mth.clamp(Mth.floor(Math.min(uv[0], uv[2]) / uvWidth * image.getWidth()), 0, image.getWidth() - 1);
        int x1 = Mth.clamp(Mth.ceil(Math.max(uv[0], uv[2]) / uvWidth * image.getWidth()), 0, image.getWidth());
        int y0 = Mth.clamp(Mth.floor(Math.min(uv[1], uv[3]) / uvHeight * image.getHeight()), 0, image.getHeight() - 1);
        int y1 = Mth.clamp(Mth.ceil(Math.max(uv[1], uv[3]) / uvHeight * image.getHeight()), 0, image.getHeight());
        int purplePixels = 0;
        int sampledPixels = 0;
        for (int y = y0; y < Math.max(y0 + 1, y1); y++) {
            for (int x = x0; x < Math.max(x0 + 1, x1); x++) {
                sampledPixels++;
                if (isPurplePixel(image.getPixelRGBA(Mth.clamp(x, 0, image.getWidth() - 1), Mth.clamp(y, 0, image.getHeight() - 1)))) {
                    purplePixels++;
                }
            }
        }

        // At least one fifth of the sampled pixels, using integer division, must be purple; 64
        // sampled pixels need 12, and 4 or fewer need just 1.
        return purplePixels > 0 && purplePixels >= Math.max(1, sampledPixels / 5);
    }

    /**
     * Reads the low byte as red, the third byte as blue and the top byte as alpha; R 160, G 40, B
     * 200, A 255 passes because red + blue = 360 exceeds 3 * 40 = 120.
     */
    private static boolean isPurplePixel(int pixel) {
        int redLike = pixel & 255;
        int greenLike = (pixel >>> 8) & 255;
        int blueLike = (pixel >>> 16) & 255;
        int alpha = (pixel >>> 24) & 255;
        return alpha > 32 && redLike > 95 && blueLike > 80 && greenLike < 125 && redLike + blueLike > greenLike * 3;
    }

    /**
     * Throws when the array is missing or shorter than needed, and getModel turns that into an
     * empty model.
     */
    private static float[] readVec3(JsonArray array) {
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    private static float[] readVec4(JsonArray array) {
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat(), array.get(3).getAsFloat()};
    }

    /**
     * Throws when the value is not numeric; getFlexibleFloat is the lenient form.
     */
    private static float getFloat(JsonObject object, String key, float fallback) {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    private static float getFlexibleFloat(JsonObject object, String key, float fallback) {
        if (!object.has(key)) {
            return fallback;
        }

        JsonElement element = object.get(key);
        // Numeric strings such as "12.5" parse; text that does not parse, booleans, arrays and
        // objects all give the fallback.
        if (element.isJsonPrimitive()) {
            try {
                return element.getAsFloat();
            } catch (NumberFormatException ignored) {
            }
        }

        return fallback;
    }

    /**
     * Chooses the skin part for player-skin faces; only HEAD also changes motion, by adding head
     * look and twitch.
     */
    private enum ModelRole {
        BODY,
        BONE,
        HEAD,
        ARM,
        LEG,
        HAND_FOOT,
        DIGIT
    }

    /**
     * Declared in the order renderAsEntity draws the passes; each face is drawn in FUNGAL or in
     * BASE, and skin faces again in OUTER when the matching layer is enabled.
     */
    private enum SkinPass {
        FUNGAL,
        BASE,
        OUTER
    }

    private enum SkinPart {
        HEAD,
        BODY,
        LEFT_UPPER_ARM,
        LEFT_LOWER_ARM,
        RIGHT_UPPER_ARM,
        RIGHT_LOWER_ARM,
        LEFT_HAND,
        RIGHT_HAND,
        LEFT_DIGIT,
        RIGHT_DIGIT,
        LEFT_LEG,
        RIGHT_LEG
    }

    /**
     * A walk length above 0 means authored keyframes exist; renderDirect runs once for each pass.
     */
    private record ScourgeModel(List<Cube> cubes, float walkAnimationLength) {
        void renderDirect(PoseStack poseStack, VertexConsumer consumer, int packedLight, SkinPass skinPass, AbstractClientPlayer player, float animationTime, long seed, float massScale, float relativeHeadYaw, float headPitch, float locomotion, boolean charging) {
            boolean hasAuthoredWalk = this.walkAnimationLength > 0.0F;
            // Phase speed grows from 0.9 to 1.55 seconds of animation per second as locomotion
            // goes from 0 to 1.
            float walkTime = hasAuthoredWalk
                    ? advanceWalkPhase(player.getUUID(), animationTime, 0.9F + locomotion * 0.65F, this.walkAnimationLength)
                    : 0.0F;
            // Keyframes are weighted by locomotion, and procedural locomotion drops to 22% of it
            // when authored walking exists; at locomotion 1 that is blend 1 and procedural 0.22.
            float authoredBlend = hasAuthoredWalk ? locomotion : 0.0F;
            float proceduralLocomotion = hasAuthoredWalk ? locomotion * 0.22F : locomotion;
            for (Cube cube : this.cubes) {
                cube.renderDirect(poseStack, consumer, packedLight, skinPass, player, animationTime, seed, massScale, relativeHeadYaw, headPitch, proceduralLocomotion, charging, walkTime, this.walkAnimationLength, authoredBlend);
            }
        }
    }

    /**
     * A group pivot and rest rotation in model units and degrees, plus the group's walk track,
     * which is null when it has none.
     */
    private record GroupTransform(float[] origin, float[] rotation, AnimationTrack animation) {
        private static final GroupTransform IDENTITY = new GroupTransform(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F}, null);

        GroupTransform(float[] origin, float[] rotation) {
            this(origin, rotation, null);
        }

        /**
         * Returns the same instance when there is no track, so a group with no keyframes stays as
         * it was.
         */
        GroupTransform withAnimation(AnimationTrack animation) {
            if (animation == null) {
                return this;
            }
            return new GroupTransform(this.origin, this.rotation, animation);
        }
    }

    /**
     * Everything needed to draw one box: its extent, pivot and rest rotation, role and hash for
     * head motion, the group chain from root to leaf, and its faces in fixed order.
     */
    private record Cube(float[] from, float[] to, float[] origin, float[] rotation, ModelRole role, int roleSeed, AnimationTrack animation, List<GroupTransform> groupTransforms, List<Face> faces) {
        void renderDirect(PoseStack poseStack, VertexConsumer consumer, int packedLight, SkinPass skinPass, AbstractClientPlayer player, float animationTime, long seed, float massScale, float relativeHeadYaw, float headPitch, float locomotion, boolean charging, float walkTime, float walkLength, float authoredBlend) {
            poseStack.pushPose();
            // The finally pops even when a face throws, keeping the stack balanced for the next
            // cube and for renderAsEntity's catch.
            try {
                applyGroupTransforms(poseStack, this.groupTransforms, walkTime, walkLength, authoredBlend);
                // The group chain is applied first, then the cube's own pivot, then head look and
                // the rest rotation, so every rotation turns about that pivot.
                poseStack.translate(this.origin[0] * MODEL_UNIT, this.origin[1] * MODEL_UNIT, this.origin[2] * MODEL_UNIT);
                if (this.role == ModelRole.HEAD) {
                    applyHeadLookMotion(poseStack, this.roleSeed, animationTime, seed, massScale, relativeHeadYaw, headPitch, locomotion, charging);
                }
                applyRotation(poseStack, this.rotation);

                // Corners relative to the pivot in blocks; from y 0 with origin y 6 gives minY =
                // -6 / 16 = -0.375.
                float minX = (this.from[0] - this.origin[0]) * MODEL_UNIT;
                float minY = (this.from[1] - this.origin[1]) * MODEL_UNIT;
                float minZ = (this.from[2] - this.origin[2]) * MODEL_UNIT;
                float maxX = (this.to[0] - this.origin[0]) * MODEL_UNIT;
                float maxY = (this.to[1] - this.origin[1]) * MODEL_UNIT;
                float maxZ = (this.to[2] - this.origin[2]) * MODEL_UNIT;
                for (Face face : this.faces) {
                    boolean render = switch (skinPass) {
                        case FUNGAL -> !face.usePlayerSkin();
                        case BASE -> face.usePlayerSkin();
                        case OUTER -> face.usePlayerSkin() && showOuterSkinLayer(player, face.skinPart());
                    };
                    if (render) {
                        face.renderDirect(poseStack.last(), consumer, packedLight, minX, minY, minZ, maxX, maxY, maxZ, skinPass == SkinPass.OUTER);
                    }
                }
            } finally {
                poseStack.popPose();
            }
        }
    }

    /**
     * Each skin part follows the player's own setting for its outer layer, so a hidden sleeve also
     * hides that arm's hand and digit layer.
     */
    private static boolean showOuterSkinLayer(AbstractClientPlayer player, SkinPart part) {
        return switch (part) {
            case HEAD -> player.isModelPartShown(PlayerModelPart.HAT);
            case BODY -> player.isModelPartShown(PlayerModelPart.JACKET);
            case LEFT_UPPER_ARM, LEFT_LOWER_ARM, LEFT_HAND, LEFT_DIGIT -> player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
            case RIGHT_UPPER_ARM, RIGHT_LOWER_ARM, RIGHT_HAND, RIGHT_DIGIT -> player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
            case LEFT_LEG -> player.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
            case RIGHT_LEG -> player.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
        };
    }

    /**
     * Applies groups from root to leaf; each adds its blended position offset, then turns about
     * its pivot by the rest rotation and the blended keyframe rotation in Z, Y, X order, then
     * scales about the same pivot.
     */
    private static void applyGroupTransforms(PoseStack poseStack, List<GroupTransform> groupTransforms, float walkTime, float walkLength, float authoredBlend) {
        for (GroupTransform transform : groupTransforms) {
            // A blend of 0.001 or less skips sampling, leaving the group at its rest pose.
            boolean animated = transform.animation() != null && !(authoredBlend <= 0.001F);
            Keyframe position = animated ? transform.animation().position().sample(walkTime, walkLength, Keyframe.ZERO) : Keyframe.ZERO;
            Keyframe rotation = animated ? transform.animation().rotation().sample(walkTime, walkLength, Keyframe.ZERO) : Keyframe.ZERO;
            Keyframe scale = animated ? transform.animation().scale().sample(walkTime, walkLength, Keyframe.ONE) : Keyframe.ONE;
            float[] origin = transform.origin();

            poseStack.translate(position.x() * MODEL_UNIT * authoredBlend, position.y() * MODEL_UNIT * authoredBlend, position.z() * MODEL_UNIT * authoredBlend);
            poseStack.translate(origin[0] * MODEL_UNIT, origin[1] * MODEL_UNIT, origin[2] * MODEL_UNIT);
            applyRotation(poseStack, transform.rotation());
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotation.z() * authoredBlend));
            poseStack.mulPose(Axis.YP.rotationDegrees(rotation.y() * authoredBlend));
            poseStack.mulPose(Axis.XP.rotationDegrees(rotation.x() * authoredBlend));
            // The blend also eases the scale: a keyframe scale of 1.2 at blend 0.5 gives 1.1, just
            // as a 30 degree keyframe rotation gives 15.
            poseStack.scale(Mth.lerp(authoredBlend, 1.0F, scale.x()), Mth.lerp(authoredBlend, 1.0F, scale.y()), Mth.lerp(authoredBlend, 1.0F, scale.z()));
            poseStack.translate(-origin[0] * MODEL_UNIT, -origin[1] * MODEL_UNIT, -origin[2] * MODEL_UNIT);
        }
    }

    /**
     * The phase mixes the cube's hash (low 10 bits times 0.017, up to about 17.4) with the seed's
     * low 6 bits, so each head cube twitches on its own.
     */
    private static void applyHeadLookMotion(PoseStack poseStack, int roleSeed, float animationTime, long seed, float massScale, float relativeHeadYaw, float headPitch, float locomotion, boolean charging) {
        float phase = (roleSeed & 1023) * 0.017F + (seed & 63L);
        float twitch = Mth.sin(animationTime * 0.11F + phase);
        float crawl = Mth.sin(animationTime * 0.047F + phase * 0.7F);
        float tension = charging ? 1.0F : 0.0F;
        // The bob amplitude of 0.006 blocks drops to 65% at full locomotion.
        poseStack.translate(0.0F, Mth.sin(animationTime * 0.12F + phase) * 0.006F * (1.0F - locomotion * 0.35F), 0.0F);
        // The root already faces the body yaw, so the head yaw relative to the body is applied
        // here with a small crawl wobble added.
        poseStack.mulPose(Axis.YP.rotationDegrees(-relativeHeadYaw + crawl * (0.18F + massScale * 0.18F)));
        // Charging pitches the head a further 8 degrees; the twitch adds up to 0.18 + 0.24 *
        // massScale degrees.
        poseStack.mulPose(Axis.XP.rotationDegrees(-headPitch - tension * 8.0F + twitch * (0.18F + massScale * 0.24F)));
    }

    /**
     * Rotates Z first, then Y, then X, skipping zero angles; keyframe rotations in
     * applyGroupTransforms use the same order.
     */
    private static void applyRotation(PoseStack poseStack, float[] rotation) {
        if (rotation[2] != 0.0F) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotation[2]));
        }
        if (rotation[1] != 0.0F) {
            poseStack.mulPose(Axis.YP.rotationDegrees(rotation[1]));
        }
        if (rotation[0] != 0.0F) {
            poseStack.mulPose(Axis.XP.rotationDegrees(rotation[0]));
        }
    }

    /**
     * Tracks keyed by group uuid; track returns null for groups with no keyframes.
     */
    private record AnimationSet(float length, Map<String, AnimationTrack> tracks) {
        private static final AnimationSet EMPTY = new AnimationSet(0.0F, Map.of());

        AnimationTrack track(String uuid) {
            return this.tracks.get(uuid);
        }
    }

    /**
     * A track counts as empty only when all three channels are empty; readAnimations keeps only
     * tracks that are not empty.
     */
    private record AnimationTrack(ChannelCurve position, ChannelCurve rotation, ChannelCurve scale) {
        boolean isEmpty() {
            return this.position.isEmpty() && this.rotation.isEmpty() && this.scale.isEmpty();
        }
    }

    private record ChannelCurve(List<Keyframe> keyframes) {
        private static final ChannelCurve EMPTY = new ChannelCurve(List.of());

        /**
         * Sorts a copy by time and stores it as an immutable list; every empty input shares EMPTY.
         */
        static ChannelCurve of(List<Keyframe> frames) {
            if (frames.isEmpty()) {
                return EMPTY;
            }

            List<Keyframe> ordered = new ArrayList<>(frames);
            ordered.sort(Comparator.comparingDouble(Keyframe::time));
            return new ChannelCurve(List.copyOf(ordered));
        }

        boolean isEmpty() {
            return this.keyframes.isEmpty();
        }

        /**
         * Looping linear interpolation: with keys x 0 at t 0 and x 10 at t 1 over length 2, time
         * 1.5 finds previous t 1 and next t 0, shifts next to t 2, and returns x = 5, blending
         * from the last key back to the first.
         */
        Keyframe sample(float time, float length, Keyframe fallback) {
            if (this.keyframes.isEmpty()) {
                return fallback;
            }
            // A single key, or a length of 0 or less, returns that first key as a constant value.
            if (this.keyframes.size() == 1 || length <= 0.0F) {
                return this.keyframes.get(0);
            }

            float loopedTime = time % length;
            // Java's % keeps the sign of the time, so negative times are moved up into 0..length.
            if (loopedTime < 0.0F) {
                loopedTime += length;
            }

            Keyframe previous = this.keyframes.get(this.keyframes.size() - 1);
            Keyframe next = this.keyframes.get(0);
            for (Keyframe frame : this.keyframes) {
                if (frame.time() <= loopedTime) {
                    previous = frame;
                }
                if (frame.time() >= loopedTime) {
                    next = frame;
                    break;
                }
            }

            float previousTime = previous.time();
            float nextTime = next.time();
            float adjustedTime = loopedTime;
            if (nextTime < previousTime) {
                nextTime += length;
            }
            if (adjustedTime < previousTime) {
                adjustedTime += length;
            }

            float span = nextTime - previousTime;
            // When the time falls exactly on a key, previous and next are that same key and the
            // span is 0, so it is returned directly.
            if (span <= 0.0001F) {
                return next;
            }

            float amount = Mth.clamp((adjustedTime - previousTime) / span, 0.0F, 1.0F);
            // The returned frame's time is the sample time rather than a key's time.
            return new Keyframe(
                    loopedTime,
                    Mth.lerp(amount, previous.x(), next.x()),
                    Mth.lerp(amount, previous.y(), next.y()),
                    Mth.lerp(amount, previous.z(), next.z())
            );
        }
    }

    private record Keyframe(float time, float x, float y, float z) {
        /**
         * ZERO is the default for position and rotation and ONE for scale, so a missing channel
         * adds no offset, no rotation and no scaling.
         */
        private static final Keyframe ZERO = new Keyframe(0.0F, 0.0F, 0.0F, 0.0F);
        private static final Keyframe ONE = new Keyframe(0.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * UVs are 0..1; the outer fields matter only for player-skin faces, and the flags control how
     * quad lays the UV rectangle across the corners.
     */
    private record Face(String name, float u0, float v0, float u1, float v1, float outerU0, float outerV0, float outerU1, float outerV1, SkinPart skinPart, boolean usePlayerSkin, boolean rotateSkinUv, boolean flipRotatedSkinV) {
        void renderDirect(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, boolean outerSkin) {
            // Names are compared in lower case; any name other than the six known ones draws
            // nothing.
            switch (this.name.toLowerCase(Locale.ROOT)) {
                case "north" -> quad(pose, consumer, packedLight, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, 0.0F, 0.0F, -1.0F, outerSkin);
                case "south" -> quad(pose, consumer, packedLight, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, 0.0F, 0.0F, 1.0F, outerSkin);
                case "east" -> quad(pose, consumer, packedLight, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, 1.0F, 0.0F, 0.0F, outerSkin);
                case "west" -> quad(pose, consumer, packedLight, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, -1.0F, 0.0F, 0.0F, outerSkin);
                case "up" -> quad(pose, consumer, packedLight, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, 0.0F, 1.0F, 0.0F, outerSkin);
                case "down" -> quad(pose, consumer, packedLight, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, 0.0F, -1.0F, 0.0F, outerSkin);
                default -> {
                }
            }
        }

        /**
         * The first two corners lie at one edge of the face (minY for side faces) and take v1, so
         * for side faces the larger V is drawn at the bottom of the box.
         */
        private void quad(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float normalX, float normalY, float normalZ, boolean outerSkin) {
            float activeU0 = outerSkin ? this.outerU0 : this.u0;
            float activeV0 = outerSkin ? this.outerV0 : this.v0;
            float activeU1 = outerSkin ? this.outerU1 : this.u1;
            float activeV1 = outerSkin ? this.outerV1 : this.v1;

            // Rotated faces spread V along the edge from the first corner to the second and U
            // across the other edge, which puts the arm texture's length along the cube's long
            // side; the flip swaps which end gets V0.
            if (this.rotateSkinUv) {
                float longitudinalStart = this.flipRotatedSkinV ? activeV1 : activeV0;
                float longitudinalEnd = this.flipRotatedSkinV ? activeV0 : activeV1;
                vertex(pose, consumer, packedLight, x0, y0, z0, activeU1, longitudinalEnd, normalX, normalY, normalZ);
                vertex(pose, consumer, packedLight, x1, y1, z1, activeU1, longitudinalStart, normalX, normalY, normalZ);
                vertex(pose, consumer, packedLight, x2, y2, z2, activeU0, longitudinalStart, normalX, normalY, normalZ);
                vertex(pose, consumer, packedLight, x3, y3, z3, activeU0, longitudinalEnd, normalX, normalY, normalZ);
                return;
            }

            vertex(pose, consumer, packedLight, x0, y0, z0, activeU1, activeV1, normalX, normalY, normalZ);
            vertex(pose, consumer, packedLight, x1, y1, z1, activeU0, activeV1, normalX, normalY, normalZ);
            vertex(pose, consumer, packedLight, x2, y2, z2, activeU0, activeV0, normalX, normalY, normalZ);
            vertex(pose, consumer, packedLight, x3, y3, z3, activeU1, activeV0, normalX, normalY, normalZ);
        }

        /**
         * Vertices are plain white with no overlay, use the event's packed light, and have normals
         * transformed by the current pose.
         */
        private void vertex(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
            consumer.addVertex(pose.pose(), x, y, z)
                    .setUv(u, v)
                    .setColor(255, 255, 255, 255)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight)
                    .setNormal(pose, normalX, normalY, normalZ);
        }
    }
}
