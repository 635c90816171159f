/*
 * Draws a spirit wisp from translucent, full-bright geometry: a wake of glow sprites behind it, a
 * shaded body mesh with a smaller inner core, wings and a halo or horns and a tail depending on
 * its form, and camera-facing glows. Each frame, render interpolates position and yaw, builds a
 * time-based flow and motion, and rewrites the cached per-vertex shade objects before any vertex
 * is emitted, so prepareBody and the motion field must be set before core, body or adornment run.
 * While fading, the body's alpha drops to zero over 20 ticks. Past that point, unless the entity
 * is death-calling, only ground ripples are drawn.
 */
package com.cyrivan.client.renderer.plant;

import com.cyrivan.client.model.spirit.SpiritWispAdornments;
import com.cyrivan.client.model.spirit.SpiritWispAppearance;
import com.cyrivan.client.model.spirit.SpiritWispGeometry;
import com.cyrivan.client.model.spirit.SpiritWispMotion;
import com.cyrivan.client.model.spirit.SpiritWispWake;
import com.cyrivan.game.spirit.SpiritWispForm;
import com.cyrivan.game.spirit.SpiritWispStyle;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class FloraWispRenderer extends EntityRenderer<FloraWispEntity> {

    private static final ResourceLocation GLOW =
        ResourceLocation.withDefaultNamespace("textures/particle/glow.png");
    private static final ResourceLocation WHITE =
        ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    /**
     * One mutable shade per distinct vertex of the neutral body mesh, keyed by its source point.
     * prepareBody overwrites every entry each frame, so this renderer instance carries per-frame
     * state.
     */
    private final Map<Vec3, BodyShade> bodyShades = bodyShades();

    public FloraWispRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.0f;
    }

    @Override
    public void render(FloraWispEntity entity, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        float time = (float) SpiritWispAppearance.time(entity.tickCount, partialTicks, entity.getId());
        // A death-calling wisp skips the ripples and keeps drawing its body, whose alpha by then
        // clamps to zero.
        if (!entity.deathCalling() && entity.fadingTicks() > 20) {
            reflection(entity, time, partialTicks, pose, buffer);
            return;
        }
        // Example: fadingTicks 10 at partial tick 0.5 gives 1 - 10.5 / 20 = 0.475.
        float alpha = entity.fadingTicks() == 0
            ? 1.0f
            : Math.max(0.0f, 1.0f - (entity.fadingTicks() + partialTicks) / 20.0f);
        double hover = SpiritWispAppearance.hover(time);
        SpiritWispForm form = entity.form();
        int body = SpiritWispStyle.bodyColor(entity.faith());
        // The body colour is packed as 0xRRGGBB and split into 0–255 channels.
        int red = (body >> 16) & 0xFF;
        int green = (body >> 8) & 0xFF;
        int blue = body & 0xFF;
        // The wake is placed relative to the interpolated position, so it is drawn before any pose
        // change.
        wake(entity, partialTicks, pose, buffer, alpha);

        float bodyYaw = Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot());
        Vec3 bodyPosition = new Vec3(
            Mth.lerp(partialTicks, entity.xo, entity.getX()),
            Mth.lerp(partialTicks, entity.yo, entity.getY()),
            Mth.lerp(partialTicks, entity.zo, entity.getZ())
        );
        // Rotating by +bodyYaw undoes the -bodyYaw pose rotation applied below. Facing tests can
        // then use the mesh's own unrotated normals.
        Vec3 viewer = entityRenderDispatcher.camera.getPosition()
            .subtract(bodyPosition.add(0.0, hover, 0.0))
            .normalize().yRot(bodyYaw * Mth.DEG_TO_RAD);
        // Velocity is the whole last tick's displacement, not the partial-tick one, turned into
        // the same body frame as the viewer.
        Vec3 velocity = new Vec3(
            entity.getX() - entity.xo,
            entity.getY() - entity.yo,
            entity.getZ() - entity.zo
        ).yRot(bodyYaw * Mth.DEG_TO_RAD);
        SpiritWispAppearance.Flow flow = SpiritWispAppearance.Flow.at(time, velocity);
        // Fills every body shade (position, colour, alpha, core alpha) for this frame; core and
        // body only read them.
        prepareBody(flow, viewer, red, green, blue, alpha);
        motion = SpiritWispMotion.Flow.at(time);
        VertexConsumer surfaces = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        pose.pushPose();
        pose.translate(0.0, hover, 0.0);
        pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        pose.pushPose();
        pose.translate(flow.coreX(), flow.coreY(), flow.coreZ());
        // The core reuses the body mesh and the body's displaced shade positions, shrunk to 0.42
        // and shifted by the flow, so it sits inside the body.
        pose.scale(0.42f, 0.42f, 0.42f);
        core(pose.last(), surfaces,
            flow.coreColor(red), flow.coreColor(green), flow.coreColor(blue));
        pose.popPose();
        body(pose.last(), surfaces);

        // The body and core are drawn for every form; only WINGED and HORNED add adornments.
        if (form == SpiritWispForm.WINGED) {
            VertexConsumer soft = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
            // side is -1 for the left wing and +1 for the right, which mirrors the x offset to
            // ±0.045.
            for (int side = -1; side <= 1; side += 2) {
                float yawTarget = motion.wingYaw(side);
                float roll = motion.wingRoll(side);
                pose.pushPose();
                pose.translate(
                    side * 0.045,
                    0.025 + 0.008 * flow.flicker(),
                    0.015
                );
                pose.mulPose(Axis.YP.rotation(yawTarget));
                pose.mulPose(Axis.ZP.rotation(roll));
                // The viewer is counter-rotated by the wing's yaw and roll, so facing is measured
                // in the wing's own frame.
                adornment(pose.last(), soft,
                    side < 0 ? SpiritWispAdornments.Part.LEFT_WING : SpiritWispAdornments.Part.RIGHT_WING,
                    viewer.yRot(-yawTarget).zRot(roll), flow, red, green, blue, alpha);
                pose.popPose();
            }
            pose.pushPose();
            // The halo bobs by at most 0.006 on its own slow sine, separate from the flicker.
            pose.translate(0.0, Math.sin(time * 0.08) * 0.006, 0.0);
            adornment(pose.last(), soft, SpiritWispAdornments.Part.HALO,
                viewer, flow, red, green, blue, alpha);
            pose.popPose();
        } else if (form == SpiritWispForm.HORNED) {
            VertexConsumer soft = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
            pose.pushPose();
            pose.translate(0.0, 0.01 * flow.flicker(), 0.0);
            adornment(pose.last(), soft, SpiritWispAdornments.Part.LEFT_HORN,
                viewer, flow, red, green, blue, alpha);
            adornment(pose.last(), soft, SpiritWispAdornments.Part.RIGHT_HORN,
                viewer, flow, red, green, blue, alpha);
            pose.popPose();
            // The tail swings about Y by the motion's bend, and its viewer is counter-rotated by
            // the same angle.
            float bend = motion.tailYaw();
            pose.pushPose();
            pose.translate(0.0, -0.09 + 0.004 * flow.flicker(),
                0.03);
            pose.mulPose(Axis.YP.rotation(bend));
            adornment(pose.last(), soft, SpiritWispAdornments.Part.TAIL,
                viewer.yRot(-bend), flow, red, green, blue, alpha);
            pose.popPose();
        }
        pose.popPose();

        pose.pushPose();
        pose.translate(0.0, hover, 0.0);
        // Turning the pose by the camera orientation keeps the glow quads facing the viewer.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        VertexConsumer sprites = buffer.getBuffer(RenderType.entityTranslucentEmissive(GLOW));
        float spread = flow.glowScale();
        float blaze = flow.glowStrength();
        // Alphas are on the 0–255 scale: at full alpha and strength 1, the inner glow gets 28 and
        // the outer, fixed 0.84 glow gets 7.
        glow(pose.last(), sprites, 0.0f, 0.0f,
            0.6f * spread, 0.6f * spread,
            red, green, blue, 28.0f * alpha * blaze);
        glow(pose.last(), sprites, 0.0f, 0.0f, 0.84f, 0.84f,
            red, green, blue, 7.0f * alpha * blaze);
        pose.popPose();

        // The base renderer still draws its own additions, such as a name tag.
        super.render(entity, yaw, partialTicks, pose, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(FloraWispEntity entity) {
        // Each render type above names its own texture; this reports the plain white one.
        return WHITE;
    }

    // After the fade-out, the wisp leaves expanding ripples on the ground instead of its body.
    private static void reflection(FloraWispEntity entity, float time, float partialTicks,
                                   PoseStack pose, MultiBufferSource buffer) {
        // age is 0 at the moment the ripples take over from the body.
        float age = entity.fadingTicks() + partialTicks - 20.0f;
        // Ripples fade in over 20 ticks and fade out over the last 40 before age 2400. Example: at
        // age 2380, vanish is 0.5.
        float appear = Math.min(1.0f, age / 20.0f);
        float vanish = Math.min(1.0f, (2400.0f - age) / 40.0f);
        float intensity = appear * vanish;
        VertexConsumer ripples = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        PoseStack.Pose last = pose.last();
        int color = SpiritWispStyle.sparkleColor(entity.faith(), false);
        for (int next = 0; next < 3; next++) {
            // The three rings are offset by a third of a cycle, so one is always near each stage
            // of its expansion.
            float expand = (time * 0.008f
                + (float) next / 3.0f) % 1.0f;
            // The radius grows from 0.06 to 0.44 as expand goes from 0 to 1, and alpha falls to
            // zero at the same time.
            float radius = 0.06f + expand * 0.38f;
            // A thin band 0.006 wide, lifted 0.008 above the entity's origin.
            ring(last, ripples, radius - 0.003f,
                radius + 0.003f, 0.008f,
                (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                100.0f * intensity * (1.0f - expand));
        }
    }

    /**
     * Builds a flat annulus at height y from 48 quads, each spanning π/24 radians, with vertices
     * ordered inner, outer, outer, inner.
     */
    private static void ring(PoseStack.Pose pose, VertexConsumer buffer, float inner, float outer, float y,
                             int red, int green, int blue, float alpha) {
        for (int next = 0; next < 48; next++) {
            double first = next * Math.PI / 24.0;
            double second = (next + 1) * Math.PI / 24.0;
            surfacePoint(pose, buffer, (float) Math.cos(first) * inner, y, (float) Math.sin(first) * inner,
                red, green, blue, alpha);
            surfacePoint(pose, buffer, (float) Math.cos(first) * outer, y, (float) Math.sin(first) * outer,
                red, green, blue, alpha);
            surfacePoint(pose, buffer, (float) Math.cos(second) * outer, y, (float) Math.sin(second) * outer,
                red, green, blue, alpha);
            surfacePoint(pose, buffer, (float) Math.cos(second) * inner, y, (float) Math.sin(second) * inner,
                red, green, blue, alpha);
        }
    }

    /**
     * A negative alpha, such as after age passes 2400 in reflection, is clamped to 0 before the
     * cast.
     */
    private static void surfacePoint(PoseStack.Pose pose, VertexConsumer vertices, float x, float y, float z,
                                     int red, int green, int blue, float alpha) {
        vertices.addVertex(pose.pose(), x, y, z)
            .setColor(red, green, blue, (int) Math.max(0.0f, alpha)).setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    // Each triangle is emitted as a quad with its last corner repeated.
    private void body(PoseStack.Pose pose, VertexConsumer vertices) {
        // The neutral mesh is used whatever the form, matching the mesh bodyShades was built from.
        for (SpiritWispGeometry.Triangle triangle : SpiritWispGeometry.body(SpiritWispForm.NEUTRAL).triangles()) {
            point(pose, vertices, triangle.a());
            point(pose, vertices, triangle.b());
            point(pose, vertices, triangle.c());
            point(pose, vertices, triangle.c());
        }
    }

    private void point(PoseStack.Pose pose, VertexConsumer vertices, Vec3 source) {
        // Every corner of that mesh has an entry, because bodyShades() walks the same triangles;
        // Vec3 keys match by value.
        BodyShade shade = bodyShades.get(source);
        Vec3 normal = shade.vertex.normal();
        vertices.addVertex(pose.pose(), shade.x, shade.y, shade.z)
            .setColor(shade.r, shade.g, shade.b, shade.alpha).setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * For each adornment part, one mutable shade per mesh vertex, rewritten by adornment on every
     * call.
     */
    private final Map<SpiritWispAdornments.Part, Map<Vec3, AdornmentShade>> adornments = adornments();
    /**
     * Set in render before any adornment call; adornment reads it to animate vertices.
     */
    private SpiritWispMotion.Flow motion;

    private static Map<SpiritWispAdornments.Part, Map<Vec3, AdornmentShade>> adornments() {
        EnumMap<SpiritWispAdornments.Part, Map<Vec3, AdornmentShade>> result =
            new EnumMap<>(SpiritWispAdornments.Part.class);
        for (SpiritWispAdornments.Part part : SpiritWispAdornments.Part.values()) {
            HashMap<Vec3, AdornmentShade> vertices = new HashMap<>();
            // Each vertex source point becomes a key, which lets part.mesh() triangles later look
            // up their corners.
            SpiritWispAdornments.vertices(part)
                .forEach((source, vertex) -> vertices.put(source, new AdornmentShade(part, vertex)));
            result.put(part, Map.copyOf(vertices));
        }
        return Map.copyOf(result);
    }

    /**
     * Two passes: every shade is updated first, so vertices shared by several triangles are
     * animated and coloured once and then reused.
     */
    private void adornment(PoseStack.Pose pose, VertexConsumer vertices, SpiritWispAdornments.Part part,
                           Vec3 viewer, SpiritWispAppearance.Flow flow, int red, int green, int blue, float alpha) {
        Map<Vec3, AdornmentShade> shades = adornments.get(part);
        for (AdornmentShade shade : shades.values()) {
            SpiritWispAdornments.Vertex vertex = shade.vertex;
            // Writes the animated position and normal into the shade's reusable sample.
            motion.apply(part, shade.motionVertex, shade.sample);
            shade.r = vertex.channel(red);
            shade.g = vertex.channel(green);
            shade.b = vertex.channel(blue);
            // facing is the dot product of the animated normal with the viewer direction, both in
            // the part's local frame.
            double facing = shade.sample.nx * viewer.x + shade.sample.ny * viewer.y + shade.sample.nz * viewer.z;
            shade.alpha = (int) (255.0f * alpha * vertex.alpha(facing, flow.flicker()));
        }
        // As with the body, each triangle is sent as a quad with its last corner repeated.
        for (SpiritWispGeometry.Triangle triangle : part.mesh().triangles()) {
            adornmentPoint(pose, vertices, shades.get(triangle.a()));
            adornmentPoint(pose, vertices, shades.get(triangle.b()));
            adornmentPoint(pose, vertices, shades.get(triangle.c()));
            adornmentPoint(pose, vertices, shades.get(triangle.c()));
        }
    }

    private void adornmentPoint(PoseStack.Pose pose, VertexConsumer vertices, AdornmentShade shade) {
        SpiritWispMotion.Sample sample = shade.sample;
        // The setters called on vertices continue the vertex that addVertex just began.
        vertices.addVertex(pose.pose(), sample.x, sample.y, sample.z)
            .setColor(shade.r, shade.g, shade.b, shade.alpha);
        vertices.setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT);
        vertices.setNormal(pose, sample.nx, sample.ny, sample.nz);
    }

    private static final class AdornmentShade {
        final SpiritWispAdornments.Vertex vertex;
        final SpiritWispMotion.Vertex motionVertex;
        /**
         * A scratch sample overwritten on each animation step, so no new objects are made per
         * frame.
         */
        final SpiritWispMotion.Sample sample = new SpiritWispMotion.Sample();
        int r, g, b, alpha;

        AdornmentShade(SpiritWispAdornments.Part part, SpiritWispAdornments.Vertex vertex) {
            this.vertex = vertex;
            this.motionVertex = SpiritWispMotion.Vertex.at(part, vertex.point(), vertex.normal());
        }
    }

    private static Map<Vec3, BodyShade> bodyShades() {
        HashMap<Vec3, BodyShade> result = new HashMap<>();
        for (SpiritWispGeometry.Triangle triangle : SpiritWispGeometry.body(SpiritWispForm.NEUTRAL).triangles()) {
            for (Vec3 source : List.of(triangle.a(), triangle.b(), triangle.c())) {
                // computeIfAbsent keeps one shade per distinct point even when triangles share
                // corners.
                result.computeIfAbsent(source, BodyShade::new);
            }
        }
        return Map.copyOf(result);
    }

    private void prepareBody(SpiritWispAppearance.Flow flow, Vec3 viewer,
                             int red, int green, int blue, float alpha) {
        for (BodyShade shade : bodyShades.values()) {
            SpiritWispAppearance.Vertex vertex = shade.vertex;
            shade.x = (float) flow.x(vertex);
            shade.y = (float) flow.y(vertex);
            shade.z = (float) flow.z(vertex);
            double pearl = flow.pearl(vertex);
            // pearl blends each channel toward white, then light scales it. Example: red 100,
            // pearl 0.5 and light 0.8 give (100 + 155 * 0.5) * 0.8 = 142.
            shade.r = (int) ((red + (255 - red) * pearl) * vertex.light());
            shade.g = (int) ((green + (255 - green) * pearl) * vertex.light());
            shade.b = (int) ((blue + (255 - blue) * pearl) * vertex.light());
            // Body alpha depends on how directly the vertex normal faces the viewer.
            shade.alpha = (int) (255.0f * alpha * flow.opacity(vertex, vertex.normal().dot(viewer)));
            // The core alpha uses its own opacity, softened at edges turned away from the viewer.
            shade.coreAlpha = (int) (255.0f * alpha * flow.coreOpacity(vertex)
                * SpiritWispAppearance.softEdge(vertex.normal().dot(viewer)));
        }
    }

    /**
     * Uses the positions prepareBody computed but a single flat colour from the flow, with the
     * per-vertex core alpha.
     */
    private void core(PoseStack.Pose pose, VertexConsumer vertices, int red, int green, int blue) {
        for (SpiritWispGeometry.Triangle triangle : SpiritWispGeometry.body(SpiritWispForm.NEUTRAL).triangles()) {
            corePoint(pose, vertices, triangle.a(), red, green, blue);
            corePoint(pose, vertices, triangle.b(), red, green, blue);
            corePoint(pose, vertices, triangle.c(), red, green, blue);
            corePoint(pose, vertices, triangle.c(), red, green, blue);
        }
    }

    private void corePoint(PoseStack.Pose pose, VertexConsumer vertices, Vec3 source,
                           int red, int green, int blue) {
        BodyShade shade = bodyShades.get(source);
        Vec3 normal = shade.vertex.normal();
        vertices.addVertex(pose.pose(), shade.x, shade.y, shade.z)
            .setColor(red, green, blue, shade.coreAlpha).setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Static lighting data from the source point and its body normal, plus fields rewritten each
     * frame.
     */
    private static final class BodyShade {
        final SpiritWispAppearance.Vertex vertex;
        float x, y, z;
        int r, g, b, alpha, coreAlpha;

        BodyShade(Vec3 source) {
            this.vertex = SpiritWispAppearance.Vertex.at(source, SpiritWispGeometry.bodyNormal(source));
        }
    }

    private void wake(FloraWispEntity entity, float partialTicks,
                      PoseStack pose, MultiBufferSource buffer, float alpha) {
        Minecraft minecraft = Minecraft.getInstance();
        // The wake is skipped when particles are set to minimal or the wisp is more than 18 blocks
        // away (324 squared).
        if (minecraft.options.particles().get() == ParticleStatus.MINIMAL
            || entityRenderDispatcher.distanceToSqr(entity)
                > 324.0) return;
        Collection<SpiritWispWake.Sample> trail = FloraWispSparkles.wake(entity);
        if (trail.isEmpty()) return;
        VertexConsumer sprites = buffer.getBuffer(RenderType.entityTranslucentEmissive(GLOW));
        double x = Mth.lerp(partialTicks, entity.xo, entity.getX());
        double y = Mth.lerp(partialTicks, entity.yo, entity.getY());
        double z = Mth.lerp(partialTicks, entity.zo, entity.getZ());
        int color = SpiritWispStyle.sparkleColor(entity.faith(), false);
        int index = 0;
        boolean reduced = minecraft.options.particles().get() == ParticleStatus.DECREASED;
        for (SpiritWispWake.Sample sample : trail) {
            // On decreased particles, every other sample is dropped; index advances only in that
            // mode.
            if (reduced && (index++ & 1) != 0) continue;
            // age is in ticks since the sample was recorded; samples that SpiritWispWake.alpha has
            // faded to zero or below are skipped.
            double age = entity.tickCount + partialTicks - sample.tick();
            double fade = SpiritWispWake.alpha(age);
            if (fade <= 0.0) continue;
            // Each sprite uses the hover height from the sample's own tick, so the trail keeps the
            // bob it was laid down with.
            double time = SpiritWispAppearance.time(sample.tick(), 0.0f, entity.getId());
            float grow = (float) (age / 12.0);
            pose.pushPose();
            // The pose origin is the interpolated entity position, so sample offsets are taken
            // from it. Sprites also rise 0.002 per tick of age.
            pose.translate(sample.position().x - x,
                sample.position().y - y + SpiritWispAppearance.hover(time) + age * 0.002,
                sample.position().z - z);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            // Sprites grow with age. Example: at age 12, grow is 1 and the quad is 0.29 wide by
            // 0.38 tall.
            glow(pose.last(), sprites, 0, 0, 0.21f + grow * 0.08f,
                0.3f + grow * 0.08f,
                (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (float) fade * alpha);
            pose.popPose();
        }
    }

    /**
     * A quad centred on (x, y) in the pose's XY plane that covers the whole texture.
     */
    private static void glow(PoseStack.Pose pose, VertexConsumer vertices, float x, float y,
                             float width, float height, int red, int green, int blue, float alpha) {
        float left = x - width / 2.0f;
        float right = x + width / 2.0f;
        float bottom = y - height / 2.0f;
        float top = y + height / 2.0f;
        // v is 1 at the bottom and 0 at the top, so the texture appears upright.
        vertex(pose, vertices, left, bottom, 0, 1, red, green, blue, alpha);
        vertex(pose, vertices, right, bottom, 1, 1, red, green, blue, alpha);
        vertex(pose, vertices, right, top, 1, 0, red, green, blue, alpha);
        vertex(pose, vertices, left, top, 0, 0, red, green, blue, alpha);
    }

    /**
     * Flat on z = 0 with a +Z normal; alpha is truncated to an int on the 0–255 scale.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vertices,
                               float x, float y, float u, float v,
                               int red, int green, int blue, float alpha) {
        vertices.addVertex(pose.pose(), x, y, 0)
            .setColor(red, green, blue, (int) alpha).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, 0, 0, 1);
    }
}
