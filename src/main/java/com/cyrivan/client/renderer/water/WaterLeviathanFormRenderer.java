/*
 * Draws a player as a leviathan whose model is read from a JSON resource of elements, groups and
 * an outliner tree, with its body segments bent by a per-player procedural trail. Both render
 * entry points get the model from getModel, which parses once and caches. LeviathanModel walks its
 * ModelNode trees, where each group applies its pivot, rest rotation and animation before its
 * cubes are drawn. Each segment group's matrix is stored so the fin quads can be skinned
 * afterwards by blending between neighbouring segments. While editor capture is on between
 * beginEditorSurfaceCapture and endEditorSurfaceCapture, every drawn quad is recorded so
 * pickEditorSurface can turn a mouse position into a texture pixel. The static angle helpers
 * clamp, wrap and ease heading and tail values.
 */
package com.cyrivan.client.renderer.water;

import com.cyrivan.CyriVan;
import com.cyrivan.client.CyriVanClient;
import com.cyrivan.client.ui.water.WaterDolphinFormClientState;
import com.cyrivan.game.water.form.LeviathanMultipartPlayer;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.form.WaterLeviathanBeachedAnimation;
import com.cyrivan.game.water.form.WaterLeviathanMultipartLayout;
import com.cyrivan.game.water.form.WaterLeviathanPoseLogic;
import com.cyrivan.game.water.form.WaterLeviathanProceduralPose;
import com.cyrivan.mixin.client.EntityRendererNameTagInvoker;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WaterLeviathanFormRenderer
{
    private static final ResourceLocation MODEL_LOCATION = ResourceLocation.fromNamespaceAndPath("cyrivan", "water/water_leviathan_form.json");
    private static final ResourceLocation BLUE_TEXTURE = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/water/leviathan_blue.png");
    private static final ResourceLocation ABYSS_TEXTURE = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/water/leviathan_abyss.png");
    private static final ResourceLocation PALE_TEXTURE = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/water/leviathan_pale.png");
    /**
     * Converts model units to blocks; every JSON coordinate is multiplied by this before it
     * reaches a pose, so 16 units make one block.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;
    /**
     * renderAsEntity and renderAttached divide the wanted body length by this to get the uniform
     * model scale.
     */
    private static final float SOURCE_LENGTH = 33.8125F;
    /**
     * After scaling, the model is shifted by minus this point (y and z, in model units), so that
     * point sits on the pivot of the body yaw, pitch and roll rotations.
     */
    private static final float ANCHOR_Y = 23.0F;
    private static final float ANCHOR_Z = 88.0F;
    private static final int MAX_TRAIL_SAMPLES = 220;
    private static final int MAX_TRAIL_STATES = 48;
    /**
     * Sets how many trailing segments there are: segmentSpacing is the body length divided by
     * this, the "tail" group takes this index, and the per-segment arrays hold this plus one
     * entries, with index 0 unused.
     */
    private static final int TRAILING_SEGMENT_COUNT = 14;
    private static final float TICKS_PER_TAIL_SEGMENT = 1.5F;
    /**
     * Cubes inside a segment whose z extent is at least this many model units are cut at later
     * segment boundaries so they bend; shorter ones stay rigid.
     */
    private static final float FLEXIBLE_APPENDAGE_MIN_LENGTH = 45.0F;
    /**
     * The east and west spine-fin panels sit this far either side of the membrane plane, and each
     * further panel in the z-sorted order is moved by the panel offset. For example, panel 3 east
     * is at from x + 0.02 + 0.012.
     */
    private static final float SPINE_FIN_SIDE_OFFSET = 0.02F;
    private static final float SPINE_FIN_PANEL_OFFSET = 0.004F;
    /**
     * Cubes with either of these uuids are named as ventral fin parts by cubeName, whatever name
     * the JSON gives them.
     */
    private static final String VENTRAL_FIN_ID = "078e7b37-5952-e255-a605-d8b84addbda3";
    private static final String VENTRAL_FIN_BONE_ID = "8f39cf67-7936-527d-c1e2-347d9faba35a";
    /**
     * Only TRAIL_IDLE_RESET_TICKS is read here, through shouldClearTrailSamples.
     */
    private static final int TRAIL_ABSENCE_RESET_TICKS = 5;
    private static final int TRAIL_IDLE_RESET_TICKS = 12;
    private static final double TRAIL_TELEPORT_DISTANCE_SQR = 256.0D;
    /**
     * Null until the first getModel call or after resetSessionState. A load failure caches an
     * empty model, so renderAsEntity then returns false without trying to load again.
     */
    private static LeviathanModel cachedModel;
    /**
     * Makes a render failure log its warning once until the next session reset.
     */
    private static boolean renderFailureLogged;

    /**
     * Trail state for each player that does not carry its own pose, keyed by UUID. Entries are
     * added lazily and pruned in trailFor.
     */
    private static final Map<UUID, WaterLeviathanProceduralPose> TRAILS = new HashMap<>();
    /**
     * One pose shared by every renderAttached call; nothing in this class updates it.
     */
    private static final WaterLeviathanProceduralPose ATTACHED_TRAIL = new WaterLeviathanProceduralPose();

    /**
     * Quads recorded during editor capture, in draw order. Read by pickEditorSurface, and kept
     * after capture ends until the next begin or reset.
     */
    private static final List<EditorSurface> EDITOR_SURFACES = new ArrayList<>();
    private static boolean capturingEditorSurfaces;

    private WaterLeviathanFormRenderer()
    {
    }

    /**
     * Drops all per-session state, so the next render reloads the model from resources and the
     * failure warning can be logged again.
     */
    public static void resetSessionState()
    {
        TRAILS.clear();
        EDITOR_SURFACES.clear();
        capturingEditorSurfaces = false;
        WaterLeviathanTextureManager.reset();
        cachedModel = null;
        renderFailureLogged = false;
    }

    public static void retainCustomTextures(Set<UUID> activeCustomPlayers)
    {
        WaterLeviathanTextureManager.retainCustomTextures(activeCustomPlayers);
    }

    /**
     * Clears earlier surfaces first, so a pick only sees quads drawn after this call.
     */
    public static void beginEditorSurfaceCapture()
    {
        EDITOR_SURFACES.clear();
        capturingEditorSurfaces = true;
    }

    /**
     * Leaves the captured surfaces in place so they can still be picked after rendering.
     */
    public static void endEditorSurfaceCapture()
    {
        capturingEditorSurfaces = false;
    }

    /**
     * Splits each captured quad into triangles 0-1-2 and 0-2-3 and hit-tests the mouse against
     * both. The hit with the larger interpolated depth wins, both within a quad and across quads.
     * Its u and v are scaled to texel indices and clamped to the texture. Returns null when no
     * surface contains the point.
     */
    public static EditorPick pickEditorSurface(float mouseX, float mouseY, int textureSize)
    {
        SurfaceHit closest = null;
        EditorSurface closestSurface = null;
        for (EditorSurface surface : EDITOR_SURFACES)
        {
            SurfaceHit first = hitTriangle(mouseX, mouseY, surface, 0, 1, 2);
            SurfaceHit second = hitTriangle(mouseX, mouseY, surface, 0, 2, 3);
            // Uses second when first misses, first when second misses, and otherwise whichever has
            // the greater depth.
            SurfaceHit hit = first == null ? second : second != null && first.depth() < second.depth() ? second : first;
            if (hit != null && (closest == null || hit.depth() > closest.depth()))
            {
                closest = hit;
                closestSurface = surface;
            }
        }
        if (closest == null || closestSurface == null) return null;
        // Example: u 0.5 with textureSize 64 gives column 32, and u 1.0 gives 64, which is clamped
        // to 63.
        int textureX = Mth.clamp(Mth.floor(closest.u() * textureSize), 0, textureSize - 1);
        int textureY = Mth.clamp(Mth.floor(closest.v() * textureSize), 0, textureSize - 1);
        return new EditorPick(closestSurface, textureX, textureY);
    }

    /**
     * Computes barycentric weights of the mouse point in the x,y plane and returns the depth and
     * uv blended by those weights, or null when the point is outside. For example, a mouse exactly
     * on vertex a gives weights 1, 0 and 0, so the result is a's depth and uv.
     */
    private static SurfaceHit hitTriangle(float mouseX, float mouseY, EditorSurface surface, int first, int second, int third)
    {
        ScreenVertex a = surface.vertices().get(first);
        ScreenVertex b = surface.vertices().get(second);
        ScreenVertex c = surface.vertices().get(third);
        float denominator = (b.y() - c.y()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.y() - c.y());
        // A near-zero denominator means the three points are collinear in x,y, which would make
        // the weights divide by nearly zero.
        if (Math.abs(denominator) < 0.00001F) return null;
        float weightA = ((b.y() - c.y()) * (mouseX - c.x()) + (c.x() - b.x()) * (mouseY - c.y())) / denominator;
        float weightB = ((c.y() - a.y()) * (mouseX - c.x()) + (a.x() - c.x()) * (mouseY - c.y())) / denominator;
        float weightC = 1.0F - weightA - weightB;
        // The small negative tolerance lets points lying exactly on a shared edge count as hits.
        if (weightA < -0.0001F || weightB < -0.0001F || weightC < -0.0001F) return null;
        return new SurfaceHit(weightA * a.depth() + weightB * b.depth() + weightC * c.depth(),
                weightA * a.u() + weightB * b.u() + weightC * c.u(),
                weightA * a.v() + weightB * b.v() + weightC * c.v());
    }

    /**
     * Does nothing unless capture is on. The corner uv pairs follow the order Face.quad uses for
     * the same corners (u1 v1, u0 v1, u0 v0, u1 v0), so each recorded vertex carries the uv it was
     * drawn with.
     */
    private static void captureEditorSurface(PoseStack.Pose pose,
            float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
            float u0, float v0, float u1, float v1)
    {
        if (!capturingEditorSurfaces) return;
        EDITOR_SURFACES.add(new EditorSurface(List.of(
                screenVertex(pose, x0, y0, z0, u1, v1), screenVertex(pose, x1, y1, z1, u0, v1),
                screenVertex(pose, x2, y2, z2, u0, v0), screenVertex(pose, x3, y3, z3, u1, v0)), u0, v0, u1, v1));
    }

    /**
     * Applies only the pose matrix to the point. The resulting x and y are compared against the
     * mouse position, and z is kept as the depth.
     */
    private static ScreenVertex screenVertex(PoseStack.Pose pose, float x, float y, float z, float u, float v)
    {
        Vector3f point = pose.pose().transformPosition(new Vector3f(x, y, z));
        return new ScreenVertex(point.x(), point.y(), point.z(), u, v);
    }

    /**
     * Corner of a texel outline, produced by EditorSurface.pixelCorners.
     */
    public record ScreenPoint(float x, float y)
    {
    }

    /**
     * One corner of a recorded quad, holding its transformed position and its texture coordinates.
     */
    public record ScreenVertex(float x, float y, float depth, float u, float v)
    {
    }

    /**
     * The four transformed corners of a drawn quad in emit order, plus the face's uv rectangle.
     * Vertex 2 carries (u0, v0), vertex 3 carries (u1, v0) and vertex 1 carries (u0, v1).
     */
    public record EditorSurface(List<ScreenVertex> vertices, float u0, float v0, float u1, float v1)
    {
        /**
         * Turns the texel's uv square into four points on the surface. For example, textureX 3
         * with size 16 spans u 0.1875 to 0.25.
         */
        public List<ScreenPoint> pixelCorners(int textureX, int textureY, int textureSize)
        {
            float left = (float) textureX / textureSize;
            float top = (float) textureY / textureSize;
            float right = (float) (textureX + 1) / textureSize;
            float bottom = (float) (textureY + 1) / textureSize;
            return List.of(
                    project(left, top),
                    project(right, top),
                    project(right, bottom),
                    project(left, bottom));
        }

        /**
         * Maps a uv to a position by affine interpolation from vertex 2, stepping toward vertex 3
         * as u goes from u0 to u1 and toward vertex 1 as v goes from v0 to v1. For example, (u0,
         * v0) lands exactly on vertex 2, and (u1, v1) lands on vertex 3 plus the edge from 2 to 1.
         */
        private ScreenPoint project(float u, float v)
        {
            float horizontal = (u - u0) / (u1 - u0);
            float vertical = (v - v0) / (v1 - v0);
            ScreenVertex bottomLeft = vertices.get(2);
            ScreenVertex bottomRight = vertices.get(3);
            ScreenVertex topLeft = vertices.get(1);
            float x = bottomLeft.x() + horizontal * (bottomRight.x() - bottomLeft.x()) + vertical * (topLeft.x() - bottomLeft.x());
            float y = bottomLeft.y() + horizontal * (bottomRight.y() - bottomLeft.y()) + vertical * (topLeft.y() - bottomLeft.y());
            return new ScreenPoint(x, y);
        }
    }

    /**
     * Result of a pick: the surface hit and the texel column and row under the mouse.
     */
    public record EditorPick(EditorSurface surface, int textureX, int textureY)
    {
    }

    /**
     * Blended depth and uv at the picked point inside one triangle.
     */
    private record SurfaceHit(float depth, float u, float v)
    {
    }

    /**
     * Draws the player as the leviathan inside the event's pose stack. It returns true when drawn,
     * and false when the model is empty or a runtime exception was thrown, so the caller knows the
     * leviathan was not drawn. The trail must be updated before its locomotion, water blend and
     * heading values are read, because those reads interpolate state that update sets.
     */
    public static boolean renderAsEntity(RenderLivingEvent.Pre<?, ?> event, Player player)
    {
        PoseStack poseStack = event.getPoseStack();
        // Tracks whether the push below still needs a pop, so the catch block leaves the stack
        // balanced without popping twice.
        boolean pushed = false;
        try
        {
            LeviathanModel model = getModel();
            // An empty model, as cached after a load failure, is reported as not drawn.
            if (model.cubeCount() <= 0) return false;
            float partialTick = event.getPartialTick();
            float viewYaw = Mth.rotLerp(partialTick, player.yRotO, player.getYRot());
            float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
            // View pitch is clamped to ±55 degrees before it feeds both the body pitch target and
            // the head pitch.
            float viewPitch = Mth.clamp(Mth.lerp(partialTick, player.xRotO, player.getXRot()), -55.0F, 55.0F);
            float animationTime = player.tickCount + partialTick;
            float rawLocomotion = locomotionAmount(player);
            boolean inWater = player.isInWaterOrBubble();
            WaterLeviathanProceduralPose trail = trailFor(player);
            Vec3 motion = player.getDeltaMovement();
            float targetBodyYaw = WaterLeviathanPoseLogic.bodyYaw(viewYaw, motion);
            float targetBodyPitch = WaterLeviathanPoseLogic.bodyPitch(viewPitch, motion, inWater);
            // Body length comes from the god-form flag times the current render scale. Dividing it
            // into 14 gives the spacing the trail keeps between joints; for example, a length of 7
            // gives 0.5 per segment.
            float desiredLength = WaterLeviathanMultipartLayout.bodyLength(CyriVanClient.isClientWaterLeviathanGodForm(player))
                    * WaterFormLogic.getLeviathanRenderScale(player, partialTick);
            float segmentSpacing = desiredLength / (float) TRAILING_SEGMENT_COUNT;
            // Interpolated between last and current tick so the trail head follows the drawn
            // entity rather than jumping once per tick.
            Vec3 renderPosition = new Vec3(Mth.lerp(partialTick, player.xOld, player.getX()),
                    Mth.lerp(partialTick, player.yOld, player.getY()), Mth.lerp(partialTick, player.zOld, player.getZ()));
            trail.update(player.tickCount, partialTick, renderPosition, player.position(), targetBodyYaw, targetBodyPitch, inWater, segmentSpacing, rawLocomotion, player.swinging);
            float locomotion = trail.locomotion(partialTick);
            float waterBlend = trail.waterBlend(partialTick);
            float bodyYaw = trail.headingYaw(partialTick);
            float bodyPitch = trail.headingPitch(partialTick);
            // Head yaw is taken relative to the smoothed body heading, wrapped, and clamped to ±52
            // degrees. For example, head 170 and body -170 give wrapDegrees(340) = -20.
            float relativeHeadYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -52.0F, 52.0F);
            float relativeHeadPitch = Mth.clamp(viewPitch - bodyPitch, -38.0F, 38.0F);
            float modelScale = desiredLength / SOURCE_LENGTH;

            // The pose calls post-multiply, so vertices are first shifted by the anchor, then
            // scaled, then rolled, pitched and yawed. All three rotations therefore pivot on the
            // anchor point.
            poseStack.pushPose();
            pushed = true;
            // Yaw is turned by 180 minus the body heading, and the pitch sign is flipped through
            // toModelBodyPitch.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(toModelBodyPitch(bodyPitch)));
            poseStack.mulPose(Axis.ZP.rotationDegrees(trail.headingRoll(partialTick)));
            poseStack.scale(modelScale, modelScale, modelScale);
            poseStack.translate(0.0F, -ANCHOR_Y * MODEL_UNIT, -ANCHOR_Z * MODEL_UNIT);
            // Chosen per player from that player's appearance, with the three built-in textures
            // passed in as options.
            ResourceLocation texture = WaterLeviathanTextureManager.textureFor(player.getUUID(), WaterDolphinFormClientState.leviathanAppearance(player.getUUID()), BLUE_TEXTURE, ABYSS_TEXTURE, PALE_TEXTURE);
            VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(texture));
            model.render(poseStack, consumer, event.getPackedLight(), animationTime, locomotion, waterBlend,
                    relativeHeadYaw, relativeHeadPitch, trail, segmentSpacing);
            // Popped before the saddle is drawn, so the saddle gets the entity's unrotated,
            // unscaled pose and applies its own placement from the trail.
            poseStack.popPose();
            pushed = false;
            WaterLeviathanSaddleRenderer.render(poseStack, event.getMultiBufferSource(), event.getPackedLight(),
                    player, trail, desiredLength, animationTime, partialTick);

            // The label shows the appearance name, and only when that name is non-empty, the
            // player is not an editor preview, the renderer implements the name-tag invoker, and
            // that renderer says the name should show.
            String formName = WaterDolphinFormClientState.leviathanAppearance(player.getUUID()).name();
            if (!formName.isEmpty()
                    && !WaterDolphinFormClientState.isEditorPreview(player.getUUID())
                    && event.getRenderer() instanceof EntityRendererNameTagInvoker labels
                    && labels.cyrivan$shouldShowName(player))
            {
                labels.cyrivan$renderNameTag(player, Component.literal(formName), poseStack,
                        event.getMultiBufferSource(), event.getPackedLight(), partialTick);
            }
            return true;
        }
        catch (RuntimeException exception)
        {
            // Undoes the body push if the exception was thrown between push and pop, then logs
            // once and reports not drawn.
            if (pushed) poseStack.popPose();
            if (!renderFailureLogged)
            {
                renderFailureLogged = true;
                CyriVan.LOGGER.warn("Unable to render water leviathan form; falling back to player renderer", exception);
            }
            return false;
        }
    }

    /**
     * Draws the model on the caller's current pose with no heading: locomotion 0, water blend 1,
     * head angles 0, and the shared ATTACHED_TRAIL. The scale and translate are applied to the
     * caller's current pose entry, which stays changed after this returns.
     */
    static void renderAttached(PoseStack pose, MultiBufferSource buffer, int light, Player player, float partialTick)
    {
        float length = WaterLeviathanMultipartLayout.bodyLength(CyriVanClient.isClientWaterLeviathanGodForm(player))
                * WaterFormLogic.getLeviathanRenderScale(player, partialTick);
        float scale = length / SOURCE_LENGTH;
        pose.scale(scale, scale, scale);
        pose.translate(0.0F, -1.3125F, 1.0625F);
        ResourceLocation texture = WaterLeviathanTextureManager.textureFor(player.getUUID(), WaterDolphinFormClientState.leviathanAppearance(player.getUUID()), BLUE_TEXTURE, ABYSS_TEXTURE, PALE_TEXTURE);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
        getModel().render(pose, consumer, light, player.tickCount + partialTick, 0.0F, 1.0F, 0.0F, 0.0F, ATTACHED_TRAIL, length / TRAILING_SEGMENT_COUNT);
    }

    /**
     * Distance moved since the last tick times 7, clamped to 0..1. For example, 0.1 blocks per
     * tick gives 0.7, and anything from about 0.143 blocks upward gives 1.
     */
    private static float locomotionAmount(Player player)
    {
        double dx = player.getX() - player.xOld;
        double dy = player.getY() - player.yOld;
        double dz = player.getZ() - player.zOld;
        return Mth.clamp((float) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 7.0D), 0.0F, 1.0F);
    }

    /**
     * Prefers the pose a multipart player carries; otherwise uses or creates the map entry for the
     * UUID. Once the map holds more than 48 entries, entries whose lastSeenTick is more than 100
     * ticks behind this player's tickCount are removed before the lookup.
     */
    private static WaterLeviathanProceduralPose trailFor(Player player)
    {
        if (player instanceof LeviathanMultipartPlayer multipart && multipart.cyrivan$leviathanPose() != null)
        {
            return multipart.cyrivan$leviathanPose();
        }
        if (TRAILS.size() > MAX_TRAIL_STATES)
        {
            TRAILS.entrySet().removeIf(entry -> entry.getValue().lastSeenTick() < player.tickCount - 100);
        }
        return TRAILS.computeIfAbsent(player.getUUID(), ignored -> new WaterLeviathanProceduralPose());
    }

    /**
     * Parses the model JSON once and caches the result. Elements lacking uuid, from, to or faces
     * are ignored, and a repeated uuid keeps the later element. The outliner builds the node
     * trees, with `added` making sure each cube is placed at most once. Any exception caches an
     * empty model instead.
     */
    private static LeviathanModel getModel()
    {
        if (cachedModel != null) return cachedModel;
        try
        {
            JsonObject root;
            try (InputStream stream = Minecraft.getInstance().getResourceManager().open(MODEL_LOCATION);
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8))
            {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // Face uvs in the JSON are in texture pixels. They are divided by this resolution,
            // which defaults to 1024 square when the file gives none.
            float uvWidth = 1024.0F;
            float uvHeight = 1024.0F;
            if (root.has("resolution"))
            {
                JsonObject resolution = root.getAsJsonObject("resolution");
                uvWidth = getFloat(resolution, "width", uvWidth);
                uvHeight = getFloat(resolution, "height", uvHeight);
            }
            Map<String, GroupInfo> groups = readGroups(root);
            Map<String, JsonObject> elements = new HashMap<>();
            for (JsonElement element : root.getAsJsonArray("elements"))
            {
                if (!element.isJsonObject()) continue;
                JsonObject cube = element.getAsJsonObject();
                if (!cube.has("uuid") || !cube.has("from") || !cube.has("to") || !cube.has("faces")) continue;
                elements.put(cube.get("uuid").getAsString(), cube);
            }
            List<ModelNode> roots = new ArrayList<>();
            Set<String> added = new HashSet<>();
            for (JsonElement node : root.getAsJsonArray("outliner"))
            {
                ModelNode modelNode = readModelNode(node, elements, groups, added, uvWidth, uvHeight);
                if (modelNode != null) roots.add(modelNode);
            }
            List<Cube> looseCubes = new ArrayList<>();
            for (Map.Entry<String, JsonObject> entry : elements.entrySet())
            {
                // Cubes the outliner never placed are collected here, because add returns true
                // only for uuids not placed yet.
                if (added.add(entry.getKey())) looseCubes.add(readCube(entry.getValue(), uvWidth, uvHeight));
            }
            // Loose cubes go into one groupless root node, so they render with no group transform
            // and no segment, which makes them rigid.
            if (!looseCubes.isEmpty()) roots.add(new ModelNode(null, List.copyOf(looseCubes), List.of()));
            // Maps segment index to group. If two groups share an index, the one met last in the
            // HashMap iteration wins.
            Map<Integer, GroupInfo> trailingGroups = new HashMap<>();
            for (GroupInfo group : groups.values())
            {
                int segment = group.segmentIndex();
                if (segment >= 0) trailingGroups.put(segment, group);
            }

            // Fin cubes are pulled out of the flat element map, whatever their place in the
            // outliner, because they are drawn as skinned quads and ModelNode skips them.
            List<Cube> spineFinCubes = new ArrayList<>();
            List<Cube> ventralFinCubes = new ArrayList<>();
            for (JsonObject element : elements.values())
            {
                String name = cubeName(element);
                if ("spine fin".equalsIgnoreCase(name)) spineFinCubes.add(readCube(element, uvWidth, uvHeight));
                else if ("ventral fin".equalsIgnoreCase(name) || "ventral fin bone".equalsIgnoreCase(name))
                {
                    ventralFinCubes.add(readCube(element, uvWidth, uvHeight));
                }
            }
            // Sorting by front z gives each spine panel its index, so the x nudge of
            // SPINE_FIN_PANEL_OFFSET grows from front to back.
            spineFinCubes.sort((first, second) -> Float.compare(first.from()[2], second.from()[2]));
            List<FinQuad> spineFinQuads = new ArrayList<>();
            for (int index = 0; index < spineFinCubes.size(); index++)
            {
                spineFinQuads.addAll(spineFinCubes.get(index).spineFinQuads(index));
            }
            for (Cube cube : ventralFinCubes)
            {
                spineFinQuads.addAll(cube.ventralFinQuads());
            }
            // cubeCount is the number of parsed elements, not the number drawn; renderAsEntity
            // only checks it against zero.
            cachedModel = new LeviathanModel(List.copyOf(roots), elements.size(),
                    Map.copyOf(trailingGroups), List.copyOf(spineFinQuads));
        }
        catch (Exception exception)
        {
            CyriVan.LOGGER.warn("Unable to load water leviathan model", exception);
            cachedModel = new LeviathanModel(List.of(), 0, Map.of(), List.of());
        }
        return cachedModel;
    }

    /**
     * Returns an empty map when there is no "groups" array. A group without a name gets "", which
     * segmentIndex maps to -1, and a missing origin or rotation becomes zeros.
     */
    private static Map<String, GroupInfo> readGroups(JsonObject root)
    {
        if (!root.has("groups")) return Map.of();
        Map<String, GroupInfo> groups = new HashMap<>();
        for (JsonElement element : root.getAsJsonArray("groups"))
        {
            if (!element.isJsonObject()) continue;
            JsonObject group = element.getAsJsonObject();
            if (!group.has("uuid")) continue;
            String name = group.has("name") ? group.get("name").getAsString() : "";
            float[] origin = group.has("origin") ? readVec3(group.getAsJsonArray("origin")) : new float[] {0.0F, 0.0F, 0.0F};
            float[] rotation = group.has("rotation") ? readVec3(group.getAsJsonArray("rotation")) : new float[] {0.0F, 0.0F, 0.0F};
            groups.put(group.get("uuid").getAsString(), new GroupInfo(name, origin, rotation));
        }
        return groups;
    }

    /**
     * Turns one outliner entry into a node, recursing through children. A bare uuid becomes a
     * single-cube node, or null when the uuid is unknown or already placed. An object without
     * "children" yields null and its group is dropped. The group may be null when its uuid is
     * missing or unknown; the node then draws with no transform.
     */
    private static ModelNode readModelNode(JsonElement node, Map<String, JsonObject> elements, Map<String, GroupInfo> groups,
            Set<String> added, float uvWidth, float uvHeight)
    {
        if (node.isJsonPrimitive())
        {
            String id = node.getAsString();
            JsonObject cube = elements.get(id);
            if (cube == null || !added.add(id)) return null;
            return new ModelNode(null, List.of(readCube(cube, uvWidth, uvHeight)), List.of());
        }
        if (!node.isJsonObject()) return null;
        JsonObject groupNode = node.getAsJsonObject();
        GroupInfo group = null;
        if (groupNode.has("uuid")) group = groups.get(groupNode.get("uuid").getAsString());
        if (!groupNode.has("children")) return null;
        List<Cube> directCubes = new ArrayList<>();
        List<ModelNode> childNodes = new ArrayList<>();
        for (JsonElement child : groupNode.getAsJsonArray("children"))
        {
            if (child.isJsonPrimitive())
            {
                String id = child.getAsString();
                JsonObject cube = elements.get(id);
                if (cube != null && added.add(id)) directCubes.add(readCube(cube, uvWidth, uvHeight));
                continue;
            }
            ModelNode childNode = readModelNode(child, elements, groups, added, uvWidth, uvHeight);
            if (childNode != null) childNodes.add(childNode);
        }
        return new ModelNode(group, List.copyOf(directCubes), List.copyOf(childNodes));
    }

    /**
     * The origin defaults to the box centre when absent. Faces are read in a fixed direction
     * order, and a face without a "uv" array is skipped. For example, uv 512 with width 1024
     * becomes 0.5.
     */
    private static Cube readCube(JsonObject cube, float uvWidth, float uvHeight)
    {
        float[] from = readVec3(cube.getAsJsonArray("from"));
        float[] to = readVec3(cube.getAsJsonArray("to"));
        float[] origin = cube.has("origin") ? readVec3(cube.getAsJsonArray("origin")) : new float[] {(from[0] + to[0]) * 0.5F, (from[1] + to[1]) * 0.5F, (from[2] + to[2]) * 0.5F};
        float[] rotation = cube.has("rotation") ? readVec3(cube.getAsJsonArray("rotation")) : new float[] {0.0F, 0.0F, 0.0F};
        List<Face> faces = new ArrayList<>();
        JsonObject faceRoot = cube.getAsJsonObject("faces");
        for (String direction : List.of("north", "south", "east", "west", "up", "down"))
        {
            if (!faceRoot.has(direction)) continue;
            JsonObject face = faceRoot.getAsJsonObject(direction);
            if (!face.has("uv")) continue;
            float[] uv = readVec4(face.getAsJsonArray("uv"));
            faces.add(new Face(direction, uv[0] / uvWidth, uv[1] / uvHeight, uv[2] / uvWidth, uv[3] / uvHeight));
        }
        String name = cubeName(cube);
        return new Cube(name, from, to, origin, rotation, List.copyOf(faces));
    }

    /**
     * A matching uuid takes priority over the JSON name, so renaming those fin cubes in the file
     * does not change how they are treated.
     */
    private static String cubeName(JsonObject cube)
    {
        if (cube.has("uuid"))
        {
            String id = cube.get("uuid").getAsString();
            if (VENTRAL_FIN_ID.equals(id)) return "ventral fin";
            if (VENTRAL_FIN_BONE_ID.equals(id)) return "ventral fin bone";
        }
        return cube.has("name") ? cube.get("name").getAsString() : "";
    }

    /**
     * Reads exactly the first three entries; a shorter array throws, which getModel catches and
     * turns into the empty model.
     */
    private static float[] readVec3(JsonArray array)
    {
        return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    private static float[] readVec4(JsonArray array)
    {
        return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat(), array.get(3).getAsFloat()};
    }

    private static float getFloat(JsonObject object, String key, float fallback)
    {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    /**
     * Pose calls post-multiply, so the X rotation acts on vertices first, then Y, then Z; zero
     * angles are skipped. Cube.restPose composes in the same order so the fins match the cubes.
     */
    private static void applyRotation(PoseStack poseStack, float[] rotation)
    {
        if (rotation[2] != 0.0F) poseStack.mulPose(Axis.ZP.rotationDegrees(rotation[2]));
        if (rotation[1] != 0.0F) poseStack.mulPose(Axis.YP.rotationDegrees(rotation[1]));
        if (rotation[0] != 0.0F) poseStack.mulPose(Axis.XP.rotationDegrees(rotation[0]));
    }

    private record LeviathanModel(List<ModelNode> roots, int cubeCount, Map<Integer, GroupInfo> trailingGroups,
            List<FinQuad> spineFinQuads)
    {
        /**
         * Walks every root, which fills segmentPoses with each segment group's matrix after its
         * bend. The fins are then skinned from those matrices, which needs every segment 1 to 14
         * to have both a group and a recorded pose; if any is missing, no fins are drawn.
         */
        void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, float animationTime,
                float locomotion, float waterBlend, float headYaw, float headPitch, WaterLeviathanProceduralPose trail,
                float segmentSpacing)
        {
            Matrix4f[] segmentPoses = new Matrix4f[TRAILING_SEGMENT_COUNT + 1];
            for (ModelNode root : roots)
            {
                root.render(poseStack, consumer, packedLight, animationTime, locomotion, waterBlend, headYaw, headPitch, trail, segmentSpacing, trailingGroups, segmentPoses, -1);
            }
            if (spineFinQuads.isEmpty()) return;
            float[] segmentPivots = new float[TRAILING_SEGMENT_COUNT + 1];
            for (int segment = 1; segment <= TRAILING_SEGMENT_COUNT; segment++)
            {
                GroupInfo group = trailingGroups.get(segment);
                if (group == null || segmentPoses[segment] == null) return;
                // Pivots are the segment groups' origin z values converted to blocks, so they
                // share the scale of the fin vertex positions.
                segmentPivots[segment] = group.origin()[2] * MODEL_UNIT;
            }
            for (FinQuad quad : spineFinQuads)
            {
                quad.render(consumer, packedLight, segmentPoses, segmentPivots);
            }
        }
    }

    private record ModelNode(GroupInfo group, List<Cube> cubes, List<ModelNode> children)
    {
        /**
         * Push and pop wrap the whole node in try/finally, so the stack stays balanced even when a
         * child throws. A node inherits its parent's segment unless its own group names one.
         */
        void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, float animationTime,
                float locomotion, float waterBlend, float headYaw, float headPitch, WaterLeviathanProceduralPose trail,
                float segmentSpacing, Map<Integer, GroupInfo> trailingGroups, Matrix4f[] segmentPoses, int parentSegment)
        {
            poseStack.pushPose();
            try
            {
                int segment = parentSegment;
                if (group != null)
                {
                    applyGroupTransform(poseStack, group, animationTime, locomotion, waterBlend, headYaw, headPitch, trail, segmentSpacing);
                    int groupSegment = group.segmentIndex();
                    if (groupSegment >= 0)
                    {
                        segment = groupSegment;
                        // Copied after the group transform so the stored matrix includes this
                        // segment's bend and every parent transform; the fins reuse it later.
                        segmentPoses[segment] = new Matrix4f(poseStack.last().pose());
                    }
                }
                for (Cube cube : cubes)
                {
                    // Fin cubes are drawn through the skinned fin quads instead, so drawing them
                    // here would duplicate them.
                    if ("spine fin".equalsIgnoreCase(cube.name()) || "ventral fin".equalsIgnoreCase(cube.name()) || "ventral fin bone".equalsIgnoreCase(cube.name())) continue;
                    cube.render(poseStack, consumer, packedLight, segment, trailingGroups, animationTime, locomotion, waterBlend, headYaw, headPitch, trail, segmentSpacing);
                }
                for (ModelNode child : children)
                {
                    child.render(poseStack, consumer, packedLight, animationTime, locomotion, waterBlend, headYaw, headPitch, trail, segmentSpacing, trailingGroups, segmentPoses, segment);
                }
            }
            finally
            {
                poseStack.popPose();
            }
        }
    }

    private record GroupInfo(String name, float[] origin, float[] rotation)
    {
        /**
         * Lower-cases the name and reads it. "tail" gives 14, "Segment 3" gives 3, and "segment x"
         * or any other name gives -1, which marks a non-segment group.
         */
        int segmentIndex()
        {
            String normalized = name.toLowerCase(Locale.ROOT);
            if ("tail".equals(normalized)) return TRAILING_SEGMENT_COUNT;
            if (!normalized.startsWith("segment ")) return -1;
            try
            {
                return Integer.parseInt(normalized.substring("segment ".length()).trim());
            }
            catch (NumberFormatException ignored)
            {
                return -1;
            }
        }
    }

    private record Cube(String name, float[] from, float[] to, float[] origin, float[] rotation, List<Face> faces)
    {
        /**
         * Moves each face's corners by the rest pose into block units, using the same corner order
         * as Face.render. It then splits the face into a grid with about half a block per cell
         * along z, 1 to 24 cells each way. Each vertex is skinned on its own, so more cells let
         * the fin follow the bend. For example, an edge covering 2.3 blocks of z gets ceil(4.6) =
         * 5 cells.
         */
        List<FinQuad> ventralFinQuads()
        {
            Matrix4f restPose = restPose();
            List<FinQuad> quads = new ArrayList<>();
            for (Face face : faces)
            {
                float[][] corners = switch (face.direction())
                {
                    case "north" -> new float[][] {{to[0], from[1], from[2]}, {from[0], from[1], from[2]}, {from[0], to[1], from[2]}, {to[0], to[1], from[2]}};
                    case "south" -> new float[][] {{from[0], from[1], to[2]}, {to[0], from[1], to[2]}, {to[0], to[1], to[2]}, {from[0], to[1], to[2]}};
                    case "east" -> new float[][] {{to[0], from[1], to[2]}, {to[0], from[1], from[2]}, {to[0], to[1], from[2]}, {to[0], to[1], to[2]}};
                    case "west" -> new float[][] {{from[0], from[1], from[2]}, {from[0], from[1], to[2]}, {from[0], to[1], to[2]}, {from[0], to[1], from[2]}};
                    case "up" -> new float[][] {{from[0], to[1], to[2]}, {to[0], to[1], to[2]}, {to[0], to[1], from[2]}, {from[0], to[1], from[2]}};
                    case "down" -> new float[][] {{from[0], from[1], from[2]}, {to[0], from[1], from[2]}, {to[0], from[1], to[2]}, {from[0], from[1], to[2]}};
                    default -> null;
                };
                if (corners == null) continue;
                Vector3f[] positions = new Vector3f[4];
                for (int index = 0; index < 4; index++)
                {
                    positions[index] = restPose.transformPosition(new Vector3f(corners[index][0] * MODEL_UNIT, corners[index][1] * MODEL_UNIT, corners[index][2] * MODEL_UNIT));
                }
                // The u direction runs from corner 0 to corner 1, and v from corner 0 to corner 3.
                int alongU = Mth.clamp(Mth.ceil(Math.abs(positions[1].z() - positions[0].z()) / 0.5F), 1, 24);
                int alongV = Mth.clamp(Mth.ceil(Math.abs(positions[3].z() - positions[0].z()) / 0.5F), 1, 24);
                for (int v = 0; v < alongV; v++)
                {
                    for (int u = 0; u < alongU; u++)
                    {
                        float u0 = (float) u / alongU;
                        float u1 = (float) (u + 1) / alongU;
                        float v0 = (float) v / alongV;
                        float v1 = (float) (v + 1) / alongV;
                        quads.add(new FinQuad(
                                ventralVertex(positions, face, u0, v0),
                                ventralVertex(positions, face, u1, v0),
                                ventralVertex(positions, face, u1, v1),
                                ventralVertex(positions, face, u0, v1), false));
                    }
                }
            }
            return quads;
        }

        /**
         * Blends the four corners bilinearly. The uv runs from (u1, v1) at corner 0 to (u0, v0) at
         * corner 2, matching the uvs Face.quad gives the same corners.
         */
        private static FinVertex ventralVertex(Vector3f[] corners, Face face, float u, float v)
        {
            Vector3f bottom = new Vector3f(corners[0]).lerp(corners[1], u);
            Vector3f top = new Vector3f(corners[3]).lerp(corners[2], u);
            Vector3f position = bottom.lerp(top, v);
            return new FinVertex(position.x(), position.y(), position.z(),
                    Mth.lerp(u, face.u1(), face.u0()), Mth.lerp(v, face.v1(), face.v0()));
        }

        /**
         * Rotates about the cube origin: translate to it, rotate Z, Y, then X, and translate back.
         * Positions come out in blocks.
         */
        private Matrix4f restPose()
        {
            return new Matrix4f()
                    .translate(origin[0] * MODEL_UNIT, origin[1] * MODEL_UNIT, origin[2] * MODEL_UNIT)
                    .rotateZ((float) Math.toRadians(rotation[2])).rotateY((float) Math.toRadians(rotation[1])).rotateX((float) Math.toRadians(rotation[0]))
                    .translate(-origin[0] * MODEL_UNIT, -origin[1] * MODEL_UNIT, -origin[2] * MODEL_UNIT);
        }

        /**
         * Only a cube with zero x thickness gives panels; any other returns an empty list. Its
         * east and west faces are cut into z strips, ceil(length / 8) of them clamped to 1..12;
         * for example, a 30-unit fin gives 4 strips. u follows z from u0 at the front.
         */
        List<FinQuad> spineFinQuads(int panelIndex)
        {
            if (Math.abs(to[0] - from[0]) > 0.00001F) return List.of();
            Matrix4f restPose = restPose();
            int slices = Mth.clamp(Mth.ceil((to[2] - from[2]) / 8.0F), 1, 12);
            List<FinQuad> quads = new ArrayList<>();
            for (Face face : faces)
            {
                if (!"east".equals(face.direction()) && !"west".equals(face.direction())) continue;
                float side = "east".equals(face.direction()) ? 1.0F : -1.0F;
                // East sits on +x and west on -x, and each later panel moves further toward +x.
                float x = from[0] + side * SPINE_FIN_SIDE_OFFSET + panelIndex * SPINE_FIN_PANEL_OFFSET;
                for (int slice = 0; slice < slices; slice++)
                {
                    float start = (float) slice / slices;
                    float end = (float) (slice + 1) / slices;
                    float startZ = Mth.lerp(start, from[2], to[2]);
                    float endZ = Mth.lerp(end, from[2], to[2]);
                    float startU = Mth.lerp(start, face.u0(), face.u1());
                    float endU = Mth.lerp(end, face.u0(), face.u1());
                    // Both sides use the same corner order, so their cross-product normals match;
                    // west is flagged to flip its normal.
                    quads.add(new FinQuad(
                            finVertex(restPose, x, from[1], endZ, endU, face.v1()),
                            finVertex(restPose, x, from[1], startZ, startU, face.v1()),
                            finVertex(restPose, x, to[1], startZ, startU, face.v0()),
                            finVertex(restPose, x, to[1], endZ, endU, face.v0()), "west".equals(face.direction())));
                }
            }
            return quads;
        }

        private static FinVertex finVertex(Matrix4f restPose, float x, float y, float z, float u, float v)
        {
            Vector3f point = restPose.transformPosition(new Vector3f(x * MODEL_UNIT, y * MODEL_UNIT, z * MODEL_UNIT));
            return new FinVertex(point.x(), point.y(), point.z(), u, v);
        }

        /**
         * Draws the cube whole when it is outside any segment or shorter than
         * FLEXIBLE_APPENDAGE_MIN_LENGTH. Otherwise it cuts it at every later segment origin z
         * lying strictly inside the remaining range. For example, a cube at z 10..70 in segment
         * 12, with segment 13 at z 30 and tail at 55, gives slices 10-30, 30-55 and 55-70. Only
         * the first slice gets the front cap, and only the last gets the back cap.
         */
        void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int ownerSegment,
                Map<Integer, GroupInfo> trailingGroups, float animationTime, float locomotion, float waterBlend,
                float headYaw, float headPitch, WaterLeviathanProceduralPose trail, float segmentSpacing)
        {
            if (ownerSegment < 0 || to[2] - from[2] < FLEXIBLE_APPENDAGE_MIN_LENGTH)
            {
                renderRange(poseStack, consumer, packedLight, from[2], to[2], 0.0F, 1.0F, true, true);
                return;
            }
            float sliceStart = from[2];
            int sliceSegment = ownerSegment;
            for (int segment = ownerSegment + 1; segment <= TRAILING_SEGMENT_COUNT; segment++)
            {
                GroupInfo nextGroup = trailingGroups.get(segment);
                if (nextGroup == null) continue;
                float boundary = nextGroup.origin()[2];
                // A boundary at or before the current slice start is skipped, so the cuts advance
                // only forward along z.
                if (boundary <= sliceStart || boundary >= to[2]) continue;
                renderTailSlice(poseStack, consumer, packedLight, sliceStart, boundary, sliceSegment, ownerSegment, trailingGroups, animationTime, locomotion, waterBlend, headYaw, headPitch, trail, segmentSpacing, sliceStart == from[2], false);
                sliceStart = boundary;
                sliceSegment = segment;
            }
            renderTailSlice(poseStack, consumer, packedLight, sliceStart, to[2], sliceSegment, ownerSegment, trailingGroups, animationTime, locomotion, waterBlend, headYaw, headPitch, trail, segmentSpacing, sliceStart == from[2], true);
        }

        /**
         * Stacks the transforms of segments after the owner up to the slice's segment on top of
         * the owner's pose, which the enclosing node has already applied. The slice therefore
         * bends with each joint it crosses. For the example above, slice 30-55 of a 60-long cube
         * gets uv fractions 0.333 to 0.75.
         */
        private void renderTailSlice(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                float sliceStart, float sliceEnd, int sliceSegment, int ownerSegment, Map<Integer, GroupInfo> trailingGroups,
                float animationTime, float locomotion, float waterBlend, float headYaw, float headPitch, WaterLeviathanProceduralPose trail,
                float segmentSpacing, boolean includeFront, boolean includeBack)
        {
            poseStack.pushPose();
            try
            {
                for (int segment = ownerSegment + 1; segment <= sliceSegment; segment++)
                {
                    GroupInfo segmentGroup = trailingGroups.get(segment);
                    if (segmentGroup != null)
                    {
                        applyGroupTransform(poseStack, segmentGroup, animationTime, locomotion, waterBlend, headYaw, headPitch, trail, segmentSpacing);
                    }
                }
                float length = to[2] - from[2];
                float startFraction = (sliceStart - from[2]) / length;
                float endFraction = (sliceEnd - from[2]) / length;
                renderRange(poseStack, consumer, packedLight, sliceStart, sliceEnd, startFraction, endFraction, includeFront, includeBack);
            }
            finally
            {
                poseStack.popPose();
            }
        }

        /**
         * Places the cube by its origin and rest rotation, then draws its faces as a box limited
         * to the given z range, relative to that origin. A cube with zero x width is treated as a
         * membrane, which changes how its west face is drawn and sliced.
         */
        private void renderRange(PoseStack poseStack, VertexConsumer consumer, int packedLight, float rangeStartZ,
                float rangeEndZ, float startFraction, float endFraction, boolean includeFront, boolean includeBack)
        {
            poseStack.pushPose();
            try
            {
                poseStack.translate(origin[0] * MODEL_UNIT, origin[1] * MODEL_UNIT, origin[2] * MODEL_UNIT);
                applyRotation(poseStack, rotation);
                float minX = (from[0] - origin[0]) * MODEL_UNIT;
                float minY = (from[1] - origin[1]) * MODEL_UNIT;
                float minZ = (rangeStartZ - origin[2]) * MODEL_UNIT;
                float maxX = (to[0] - origin[0]) * MODEL_UNIT;
                float maxY = (to[1] - origin[1]) * MODEL_UNIT;
                float maxZ = (rangeEndZ - origin[2]) * MODEL_UNIT;
                boolean xMembrane = Math.abs(maxX - minX) < 0.00001F;
                for (Face face : faces)
                {
                    // Leaves out the north cap when the slice does not start the cube and the
                    // south cap when it does not end it, so inner cut faces are not drawn.
                    if (("north".equals(face.direction()) && !includeFront) || ("south".equals(face.direction()) && !includeBack)) continue;
                    face.sliceZ(startFraction, endFraction, xMembrane)
                            .render(poseStack.last(), consumer, packedLight, minX, minY, minZ, maxX, maxY, maxZ, xMembrane);
                }
            }
            finally
            {
                poseStack.popPose();
            }
        }
    }

    private record FinVertex(float x, float y, float z, float u, float v)
    {
        /**
         * Rest-pose position in blocks; a new vector on each call, so skinning can change it
         * freely.
         */
        Vector3f position()
        {
            return new Vector3f(x, y, z);
        }
    }

    private record FinQuad(FinVertex first, FinVertex second, FinVertex third, FinVertex fourth, boolean reverseNormal)
    {
        /**
         * Skins each corner between the recorded segment poses and derives one flat normal from
         * two edges. A quad whose normal is nearly zero is skipped. The editor record uses the
         * skinned positions directly, and its uv rectangle is read from the corners so it matches
         * the (u1 v1, u0 v1, u0 v0, u1 v0) order that EditorSurface.project expects.
         */
        void render(VertexConsumer consumer, int packedLight, Matrix4f[] segmentPoses, float[] segmentPivots)
        {
            Vector3f p0 = skinFinVertex(first.position(), segmentPoses, segmentPivots);
            Vector3f p1 = skinFinVertex(second.position(), segmentPoses, segmentPivots);
            Vector3f p2 = skinFinVertex(third.position(), segmentPoses, segmentPivots);
            Vector3f p3 = skinFinVertex(fourth.position(), segmentPoses, segmentPivots);
            Vector3f normal = new Vector3f(p1).sub(p0).cross(new Vector3f(p2).sub(p0));
            if (normal.lengthSquared() < 0.0000000001F) return;
            normal.normalize();
            if (reverseNormal) normal.negate();
            if (capturingEditorSurfaces)
            {
                EDITOR_SURFACES.add(new EditorSurface(List.of(
                        new ScreenVertex(p0.x(), p0.y(), p0.z(), first.u(), first.v()),
                        new ScreenVertex(p1.x(), p1.y(), p1.z(), second.u(), second.v()),
                        new ScreenVertex(p2.x(), p2.y(), p2.z(), third.u(), third.v()),
                        new ScreenVertex(p3.x(), p3.y(), p3.z(), fourth.u(), fourth.v())),
                        second.u(), third.v(), first.u(), first.v()));
            }
            finVertex(consumer, packedLight, p0, first, normal);
            finVertex(consumer, packedLight, p1, second, normal);
            finVertex(consumer, packedLight, p2, third, normal);
            finVertex(consumer, packedLight, p3, fourth, normal);
        }

        /**
         * Positions are already in the segment matrices' space, so the vertex is added without a
         * pose and the normal is passed as computed.
         */
        private static void finVertex(VertexConsumer consumer, int packedLight, Vector3f position, FinVertex uv, Vector3f normal)
        {
            consumer.addVertex(position.x(), position.y(), position.z()).setUv(uv.u(), uv.v())
                    .setColor(255, 255, 255, 255).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(packedLight).setNormal(normal.x(), normal.y(), normal.z());
        }
    }

    /**
     * Vertices at or before segment 1's pivot follow segment 1, and those past the last pivot
     * follow the tail. Between pivots k and k+1, the position is transformed by both poses and
     * blended by its fraction of the span. For example, pivots 1.0 and 2.0 with z 1.25 blend 25%
     * toward k+1. A non-positive span uses the rear pose. Segment poses 1 to 14 must not be null.
     */
    static Vector3f skinFinVertex(Vector3f position, Matrix4f[] segmentPoses, float[] segmentPivots)
    {
        if (position.z() <= segmentPivots[1]) return segmentPoses[1].transformPosition(position, new Vector3f());
        for (int segment = 1; segment < TRAILING_SEGMENT_COUNT; segment++)
        {
            if (position.z() <= segmentPivots[segment + 1])
            {
                float span = segmentPivots[segment + 1] - segmentPivots[segment];
                float blend = span <= 0.0F ? 1.0F : Mth.clamp((position.z() - segmentPivots[segment]) / span, 0.0F, 1.0F);
                Vector3f front = segmentPoses[segment].transformPosition(position, new Vector3f());
                Vector3f rear = segmentPoses[segment + 1].transformPosition(position, new Vector3f());
                return front.lerp(rear, blend);
            }
        }
        return segmentPoses[TRAILING_SEGMENT_COUNT].transformPosition(position, new Vector3f());
    }

    /**
     * Pivots the group about its origin: translate to it, apply the rest rotation and then one
     * animation, and translate back. Only the first matching case runs, so segment groups never
     * get head or arm motion. The fractional part of animationTime is passed as the partial tick
     * for the trail queries.
     */
    private static void applyGroupTransform(PoseStack poseStack, GroupInfo group, float animationTime,
            float locomotion, float waterBlend, float headYaw, float headPitch, WaterLeviathanProceduralPose trail, float segmentSpacing)
    {
        float[] origin = group.origin();
        poseStack.translate(origin[0] * MODEL_UNIT, origin[1] * MODEL_UNIT, origin[2] * MODEL_UNIT);
        applyRotation(poseStack, group.rotation());
        String name = group.name().toLowerCase(Locale.ROOT);
        int segment = group.segmentIndex();
        if (segment >= 0)
        {
            WaterLeviathanProceduralPose.SegmentBend bend = trail.jointRotation(segment, segmentSpacing, animationTime, animationTime - Mth.floor(animationTime));
            poseStack.mulPose(Axis.YP.rotationDegrees(bend.yaw()));
            poseStack.mulPose(Axis.XP.rotationDegrees(bend.pitch()));
            poseStack.mulPose(Axis.ZP.rotationDegrees(bend.roll()));
        }
        else if ("head".equals(name))
        {
            poseStack.mulPose(Axis.YP.rotationDegrees(-headYaw));
            // The sign of the body-relative head pitch is flipped, then the beached head lift is
            // added.
            poseStack.mulPose(Axis.XP.rotationDegrees(toModelHeadPitch(headPitch) + WaterLeviathanBeachedAnimation.headLift(animationTime, waterBlend)));
        }
        else if ("lower jaw".equals(name))
        {
            float attackBlend = trail.attackBlend(animationTime - Mth.floor(animationTime));
            // The jaw opens by up to 24 degrees with the attack blend, plus the beached breathing
            // term.
            poseStack.mulPose(Axis.XP.rotationDegrees(-attackBlend * 24.0F - WaterLeviathanBeachedAnimation.breathingJaw(animationTime, waterBlend, attackBlend)));
        }
        else if ("arm".equals(name) || "arm2".equals(name))
        {
            // "arm" and "arm2" swing in mirror with opposite phase offsets. Stroke strength runs
            // from 0.15 at rest to 1 when moving; for example, locomotion 0 gives 0.15. Both
            // stroke terms are scaled by how submerged the body is.
            float side = "arm".equals(name) ? 1.0F : -1.0F;
            float stroke = Mth.sin(animationTime * 0.18F + side * 1.4F);
            float strokeStrength = 0.15F + tailMovementBlend(locomotion) * 0.85F;
            float submerged = WaterLeviathanBeachedAnimation.submerged(waterBlend);
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * (WaterLeviathanBeachedAnimation.finFold(waterBlend) + stroke * 10.0F * submerged * strokeStrength)));
            poseStack.mulPose(Axis.XP.rotationDegrees(stroke * 7.0F * submerged * strokeStrength));
        }
        poseStack.translate(-origin[0] * MODEL_UNIT, -origin[1] * MODEL_UNIT, -origin[2] * MODEL_UNIT);
    }

    /**
     * Wrapped heading difference, clamped to ±22 degrees. For example, forward 10 and rear 350
     * give wrapDegrees(-340) = 20.
     */
    static float calculateTrailingYaw(float rearYaw, float forwardYaw)
    {
        return Mth.clamp(Mth.wrapDegrees(forwardYaw - rearYaw), -22.0F, 22.0F);
    }

    /**
     * Projects the front-to-rear offset onto (cos yaw, sin yaw) and takes the angle of that offset
     * against the segment spacing. The angle is scaled by 0.14 and clamped to ±8 degrees. For
     * example, an offset equal to the spacing gives 45 × 0.14 = 6.3. A spacing of zero or less
     * returns 0.
     */
    static float calculateLateralTrailYaw(Vec3 front, Vec3 rear, float forwardYaw, float segmentSpacing)
    {
        if (segmentSpacing <= 0.0F) return 0.0F;
        float radians = forwardYaw * Mth.DEG_TO_RAD;
        double lateral = (front.x - rear.x) * Mth.cos(radians) + (front.z - rear.z) * Mth.sin(radians);
        return Mth.clamp((float) Math.toDegrees(Math.atan2(lateral, segmentSpacing)) * 0.14F, -8.0F, 8.0F);
    }

    /**
     * The difference is amplified by 1.35 and clamped to ±14 degrees; for example, a 12-degree
     * difference gives 16.2, which is cut to 14.
     */
    static float calculateTrailingPitch(float rearPitch, float forwardPitch)
    {
        return Mth.clamp((forwardPitch - rearPitch) * 1.35F, -14.0F, 14.0F);
    }

    /**
     * Flips the sign, because Minecraft's player pitch is positive when looking down.
     */
    static float toModelHeadPitch(float playerPitch)
    {
        return -playerPitch;
    }

    static float toModelBodyPitch(float playerPitch)
    {
        return -playerPitch;
    }

    /**
     * Clamps partialTick to 0..1, then interpolates the shortest way around the circle.
     */
    static float interpolateHeadingYaw(float previousYaw, float currentYaw, float partialTick)
    {
        return Mth.rotLerp(Mth.clamp(partialTick, 0.0F, 1.0F), previousYaw, currentYaw);
    }

    /**
     * Wraps first, then clamps to ±24 degrees. For example, a delta of 350 becomes -10.
     */
    static float limitHeadingDelta(float yawDelta)
    {
        return Mth.clamp(Mth.wrapDegrees(yawDelta), -24.0F, 24.0F);
    }

    static float limitPitchDelta(float pitchDelta)
    {
        return Mth.clamp(pitchDelta, -12.0F, 12.0F);
    }

    static float interpolateTailAngle(float previous, float current, float partialTick)
    {
        return Mth.rotLerp(Mth.clamp(partialTick, 0.0F, 1.0F), previous, current);
    }

    /**
     * Snaps to the target when within 0.15 degrees; otherwise moves a fraction of the wrapped gap,
     * capped at maxStep. For example, current 0, target 40, response 0.3 and maxStep 5 give a step
     * of 12, which is capped to 5.
     */
    static float stabilizeTailAngle(float current, float target, float response, float maxStep)
    {
        float delta = Mth.wrapDegrees(target - current);
        if (Math.abs(delta) < 0.15F) return target;
        float step = Mth.clamp(delta * response, -maxStep, maxStep);
        return Mth.wrapDegrees(current + step);
    }

    /**
     * Smoothstep from locomotion 0.04 up to 0.36. For example, 0.2 is halfway and gives 0.5, and
     * 0.04 or less gives 0.
     */
    static float tailMovementBlend(float locomotion)
    {
        float movement = Mth.clamp((locomotion - 0.04F) / 0.32F, 0.0F, 1.0F);
        return movement * movement * (3.0F - 2.0F * movement);
    }

    static boolean shouldClearTrailSamples(int idleTicks)
    {
        return idleTicks >= TRAIL_IDLE_RESET_TICKS;
    }

    /**
     * Clamps the target and response to 0..1, then eases toward the target and snaps once within
     * 0.001. For example, current 0, target 2 and response 0.25 give 0.25 toward a clamped target
     * of 1.
     */
    static float approachAnimationValue(float current, float target, float response)
    {
        float clampedTarget = Mth.clamp(target, 0.0F, 1.0F);
        float next = Mth.lerp(Mth.clamp(response, 0.0F, 1.0F), current, clampedTarget);
        return Math.abs(clampedTarget - next) < 0.001F ? clampedTarget : next;
    }

    /**
     * Stores uvs already divided by the texture resolution, so they are 0..1 fractions.
     */
    private record Face(String direction, float u0, float v0, float u1, float v1)
    {
        Face sliceZ(float startFraction, float endFraction, boolean xMembrane)
        {
            // Faces whose u or v axis runs along z are cut to the slice fraction. East runs u0 to
            // u1 with z and west the other way; up runs v0 to v1 with z and down the other way.
            // North and south do not vary along z and are returned unchanged.
            if ("east".equals(direction) || ("west".equals(direction) && xMembrane))
            {
                // A membrane's west face is drawn with its corners in the same z order as east, so
                // it is sliced the same way. For example, u0 0.2, u1 0.6 and fractions 0.25..0.5
                // give 0.3..0.4.
                return new Face(direction, Mth.lerp(startFraction, u0, u1), v0, Mth.lerp(endFraction, u0, u1), v1);
            }
            if ("west".equals(direction))
            {
                return new Face(direction, Mth.lerp(endFraction, u1, u0), v0, Mth.lerp(startFraction, u1, u0), v1);
            }
            if ("up".equals(direction))
            {
                return new Face(direction, u0, Mth.lerp(startFraction, v0, v1), u1, Mth.lerp(endFraction, v0, v1));
            }
            if ("down".equals(direction))
            {
                return new Face(direction, u0, Mth.lerp(endFraction, v1, v0), u1, Mth.lerp(startFraction, v1, v0));
            }
            return this;
        }

        /**
         * Picks the four box corners for the face's direction and a model-space normal along that
         * axis. An unknown direction draws nothing.
         */
        void render(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, boolean xMembrane)
        {
            switch (direction)
            {
                case "north" -> quad(pose, consumer, packedLight, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, 0.0F, 0.0F, -1.0F);
                case "south" -> quad(pose, consumer, packedLight, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, 0.0F, 0.0F, 1.0F);
                case "east" -> quad(pose, consumer, packedLight, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, 1.0F, 0.0F, 0.0F);
                case "west" -> {
                    // For a membrane the west corners follow the east order, so both sides of the
                    // sheet show the texture the same way round.
                    if (xMembrane) quad(pose, consumer, packedLight, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, -1.0F, 0.0F, 0.0F);
                    else quad(pose, consumer, packedLight, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, -1.0F, 0.0F, 0.0F);
                }
                case "up" -> quad(pose, consumer, packedLight, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, 0.0F, 1.0F, 0.0F);
                case "down" -> quad(pose, consumer, packedLight, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, 0.0F, -1.0F, 0.0F);
                default -> {
                }
            }
        }

        /**
         * Records the quad for the editor before emitting it. The uvs go to the corners in the
         * order (u1, v1), (u0, v1), (u0, v0), (u1, v0).
         */
        private void quad(PoseStack.Pose pose, VertexConsumer consumer, int packedLight,
                float x0, float y0, float z0, float x1, float y1, float z1,
                float x2, float y2, float z2, float x3, float y3, float z3,
                float normalX, float normalY, float normalZ)
        {
            captureEditorSurface(pose, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, u0, v0, u1, v1);
            vertex(pose, consumer, packedLight, x0, y0, z0, u1, v1, normalX, normalY, normalZ);
            vertex(pose, consumer, packedLight, x1, y1, z1, u0, v1, normalX, normalY, normalZ);
            vertex(pose, consumer, packedLight, x2, y2, z2, u0, v0, normalX, normalY, normalZ);
            vertex(pose, consumer, packedLight, x3, y3, z3, u1, v0, normalX, normalY, normalZ);
        }

        /**
         * Emits a full-white vertex with no overlay, transforming the position by the pose matrix
         * and the normal by the pose's normal matrix.
         */
        private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, int packedLight,
                float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ)
        {
            consumer.addVertex(pose.pose(), x, y, z).setUv(u, v).setColor(255, 255, 255, 255)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight)
                    .setNormal(pose, normalX, normalY, normalZ);
        }
    }
}
