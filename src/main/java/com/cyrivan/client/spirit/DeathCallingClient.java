/*
 * Keeps the client's copy of the server's death-calling state and draws its effects. accept takes
 * each state packet: phase 0 clears everything, and other phases are kept only for the current
 * dimension. A new token or level rebuilds the watching souls as frozen mobs. Phases 1 to 3 draw
 * the souls and the flame, with the light at the wisp in phase 1; phase 2 adds the jump prompt,
 * and phase 3 adds chains, fog and a soul-heart row. Phase 4 is bodyless and hands off to the
 * spirit-dream visit client. Timing comes from the packet's age plus game ticks since it was
 * received.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.CyriVan;
import com.cyrivan.client.GodClientInputHandler;
import com.cyrivan.network.DeathCallingStatePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

public final class DeathCallingClient {
    /**
     * The anchor is the watcher position from the packet. Distance checks and translation use it,
     * not the mob's own position.
     */
    private record Soul(LivingEntity entity, Vec3 anchor) {
    }

    private static ClientLevel world;
    private static DeathCallingStatePacket state;
    private static List<Soul> souls = List.of();
    /**
     * Entity types whose renderer threw are listed here and skipped on later frames until the next
     * state reset.
     */
    private static final Set<EntityType<?>> UNSUPPORTED = new HashSet<>();
    /**
     * This is the game time at which the latest packet arrived; age() adds the ticks elapsed since
     * then.
     */
    private static double received;
    /**
     * The player's max health, captured on entering phase 3, sizes the soul-heart row. It stays 20
     * until a capture happens.
     */
    private static float originalHealth = 20.0f;
    private static final ResourceLocation CHAIN = ResourceLocation.withDefaultNamespace("textures/block/chain.png");
    /**
     * Returned for model parts whose render type cannot be converted, so those parts are dropped
     * instead of drawn with their normal material.
     */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    };

    private DeathCallingClient() {
    }

    public static boolean bodyless() {
        return active() && state.phase() == 4;
    }

    public static boolean burning() {
        return active() && state.phase() == 3;
    }

    /**
     * Active state needs a nonzero phase, the same level the state arrived in, and a player.
     * state() returns null otherwise, so callers never see state left over from another level.
     */
    public static boolean active() {
        Minecraft minecraft = Minecraft.getInstance();
        return state != null
                && state.phase() > 0
                && world == minecraft.level
                && minecraft.player != null;
    }

    public static DeathCallingStatePacket state() {
        return active() ? state : null;
    }

    /**
     * The age is the server-reported age plus the ticks since receipt. For example, age 10
     * received at tick 100 and read at tick 103 with partial 0.5 gives 13.5. Math.max keeps the
     * added part from going negative.
     */
    private static double age(float partialTick) {
        return state.age() + Math.max(0.0, (double) world.getGameTime() + partialTick - received);
    }

    public static void accept(DeathCallingStatePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Phase 0 ends the calling. The spirit dream is reset only if the client was bodyless;
        // world is kept, but a null state makes active() false.
        if (packet.phase() == 0) {
            if (bodyless()) SpiritDreamClient.reset();
            state = null;
            souls = List.of();
            DeathSoulMaterial.clear();
            UNSUPPORTED.clear();
            return;
        }
        // A packet for another dimension, or one that arrives with no level or player, is ignored,
        // and the previous state stays.
        if (minecraft.level == null || minecraft.player == null
                || !minecraft.level.dimension().location().equals(packet.dimension())) return;
        // Souls are rebuilt only for a new level, a first state or a changed token. A packet with
        // the same token just updates the state and timing.
        boolean rebuild = world != minecraft.level || state == null || !state.token().equals(packet.token());
        // This is computed before state is replaced, so bodyless() still reflects the previous
        // packet and the switch fires once.
        boolean enteredBodyless = packet.phase() == 4 && !bodyless();
        // Max health is captured only on the transition into phase 3, so repeated phase 3 packets
        // do not overwrite it.
        if (packet.phase() == 3
                && (state == null || state.phase() != 3)) {
            originalHealth = minecraft.player.getMaxHealth();
        }
        world = minecraft.level;
        state = packet;
        received = world.getGameTime();
        if (rebuild) {
            DeathSoulMaterial.clear();
            UNSUPPORTED.clear();
            ArrayList<Soul> list = new ArrayList<>();
            for (DeathCallingStatePacket.Watcher watcher : packet.watchers()) {
                // An unknown id gives a null type, a creation failure is logged, and non-Mob
                // entities are skipped, so souls can be fewer than watchers.
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(watcher.type()).orElse(null);
                Entity entity = null;
                try {
                    entity = type == null ? null : type.create(world);
                } catch (RuntimeException exception) {
                    CyriVan.LOGGER.warn("Could not create a watching soul for {}", watcher.type(), exception);
                }
                if (!(entity instanceof Mob mob)) continue;
                // The mobs are never ticked here; they are only positioned and rendered, so AI,
                // gravity, sound and motion are switched off.
                mob.setNoAi(true);
                mob.setNoGravity(true);
                mob.setSilent(true);
                mob.setDeltaMovement(Vec3.ZERO);
                mob.moveTo(watcher.position());
                list.add(new Soul(mob, watcher.position()));
            }
            souls = List.copyOf(list);
        }
        // Entering bodyless closes any open screen, starts the bodyless visit at the fire, and
        // tells the player the spirit-settings key.
        if (enteredBodyless) {
            minecraft.setScreen(null);
            SpiritDreamVisitClient.startBodyless(packet.fire());
            minecraft.player.displayClientMessage(
                    Component.translatable("cyrivan.death_calling.bodyless", GodClientInputHandler.spiritSettingsKeyName()),
                    false);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // When the level changes or the player is gone, all state, soul entities and caches are
        // dropped.
        if (world != null && (minecraft.level != world || minecraft.player == null)) {
            state = null;
            souls = List.of();
            world = null;
            DeathSoulMaterial.clear();
            UNSUPPORTED.clear();
        }
        // A bodyless spectator whose visit client is not bodyless gets the visit restarted at the
        // fire position.
        if (bodyless() && !SpiritDreamVisitClient.bodyless() && minecraft.player.isSpectator()) {
            SpiritDreamVisitClient.startBodyless(state.fire());
        }
    }

    /**
     * The light is 0.30 above the wisp in phase 1 when that entity is loaded, and otherwise 0.85
     * above the fire.
     */
    private static Vec3 light(float partialTick) {
        if (state.phase() == 1) {
            Entity wisp = world.getEntity(state.wisp());
            if (wisp != null) return wisp.getPosition(partialTick).add(0.0, 0.30, 0.0);
        }
        return state.fire().add(0.0, 0.85, 0.0);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing runs only in phases 1 to 3, once the shader has loaded, and only at the
        // after-entities stage.
        if (!active() || bodyless() || DeathSoulMaterial.shader == null) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Starting from the model-view matrix lets camera-relative positions end up in view space.
        PoseStack pose = new PoseStack();
        pose.mulPose(event.getModelViewMatrix());
        Vec3 lightPosition = light(partial);
        Vec3 local = lightPosition.subtract(camera);
        Vector3f viewSpace = new Vector3f((float) local.x, (float) local.y, (float) local.z);
        // SoulLight is set from the light position after the same model-view transform, so it sits
        // in the same view space as the drawn vertices.
        pose.last().pose().transformPosition(viewSpace);
        ShaderInstance shader = DeathSoulMaterial.shader;
        shader.safeGetUniform("SoulLight").set(viewSpace.x, viewSpace.y, viewSpace.z);
        // In phase 1 the radius flickers 7.35 ± 0.12. Otherwise it is 10.5 plus a sharp pulse of
        // up to 2 every 24 ticks: 12.5 at age 0 and 24, and 10.5 from age 6 to 18, where the
        // cosine is 0 or clamped.
        shader.safeGetUniform("SoulRadius").set(
                state.phase() == 1
                        ? 7.35f + (float) Math.sin(((double) world.getGameTime() + partial) * 0.31) * 0.12f
                        : 10.5f + (float) Math.pow(Math.max(0.0, Math.cos(age(partial) * Math.PI / 12.0)), 10.0) * 2f);
        shader.safeGetUniform("SoulFlame").set(0f);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        HashSet<RenderType> used = new HashSet<>();
        // Each requested render type is swapped for the soul material, and the swapped types are
        // recorded so they can be flushed after the loop.
        MultiBufferSource ghosts = source -> {
            RenderType converted = DeathSoulMaterial.convert(source);
            if (converted == null) return DISCARD;
            used.add(converted);
            return buffers.getBuffer(converted);
        };
        for (Soul entry : souls) {
            // Souls more than 16 blocks from the light or 32 from the camera are skipped; 256 and
            // 1024 are the squared distances.
            if (entry.anchor().distanceToSqr(lightPosition) > 256.0
                    || entry.anchor().distanceToSqr(camera) > 1024.0) continue;
            LivingEntity soul = entry.entity();
            // Face the observer.
            Vec3 toEye = minecraft.player.getEyePosition().subtract(entry.anchor());
            if (UNSUPPORTED.contains(soul.getType())) continue;
            // The yaw turns the soul toward the player's eye. An eye straight along +z from the
            // anchor gives 0°, and along +x gives -90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-toEye.x, toEye.z));
            soul.setYRot(yaw);
            // Previous and current rotations are set alike so interpolation does not blend. Zeroed
            // attack animation and tick count hold the pose still.
            soul.yRotO = yaw;
            soul.yBodyRotO = yaw;
            soul.yBodyRot = yaw;
            soul.yHeadRotO = yaw;
            soul.yHeadRot = yaw;
            soul.setXRot(0f);
            soul.xRotO = 0f;
            soul.oAttackAnim = 0f;
            soul.attackAnim = 0f;
            soul.tickCount = 0;
            Vec3 offset = entry.anchor().subtract(camera);
            pose.pushPose();
            pose.translate(offset.x, offset.y, offset.z);
            // Tall mobs shrink to 3.5 blocks and are never enlarged: a height of 7 gives 0.5 and a
            // height of 1.8 gives 1. The 0.1 floor avoids dividing by zero.
            float scale = Math.min(1.0f, 3.5f / Math.max(0.1f, soul.getBbHeight()));
            pose.scale(scale, scale, scale);
            try {
                minecraft.getEntityRenderDispatcher().getRenderer(soul)
                        .render(soul, yaw, 0.0f, pose, ghosts, LightTexture.FULL_BRIGHT);
            } catch (RuntimeException exception) {
                UNSUPPORTED.add(soul.getType());
                CyriVan.LOGGER.warn("Skipping unsupported watching-soul renderer for {}",
                        BuiltInRegistries.ENTITY_TYPE.getKey(soul.getType()), exception);
            } finally {
                pose.popPose();
            }
        }
        // The soul batches are drawn here, while SoulFlame is still 0, before flame switches it to
        // 1.
        for (RenderType type : used) buffers.endBatch(type);
        flame(pose, camera, buffers);
        if (state.phase() == 3) {
            chains(pose, camera, buffers, partial);
        }
    }

    private static void flame(PoseStack pose, Vec3 camera, MultiBufferSource.BufferSource buffers) {
        // texture returns null when the 32-type cache is full, and then no flame is drawn.
        RenderType type = DeathSoulMaterial.texture(TextureAtlas.LOCATION_BLOCKS);
        if (type == null) return;
        // SoulFlame is 1 only for the flame batch and is set back to 0 after it is drawn.
        DeathSoulMaterial.shader.safeGetUniform("SoulFlame").set(1f);
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(ResourceLocation.withDefaultNamespace("block/soul_fire_0"));
        Vec3 p = state.fire().subtract(camera);
        VertexConsumer v = buffers.getBuffer(type);
        // Two crossed quads, 1.3 wide and 1.65 tall, one along x and one along z, are centred on
        // the fire. A colour of -1 is opaque white.
        for (int i = 0; i < 2; i++) {
            double xx = i == 0 ? 0.65 : 0, zz = i == 1 ? 0.65 : 0;
            Vec3 a = p.add(-xx, 0, -zz), b = p.add(xx, 0, zz);
            Vec3 c = b.add(0, 1.65, 0), d = a.add(0, 1.65, 0);
            vertex(v, pose, a, sprite.getU0(), sprite.getV1(), -1);
            vertex(v, pose, b, sprite.getU1(), sprite.getV1(), -1);
            vertex(v, pose, c, sprite.getU1(), sprite.getV0(), -1);
            vertex(v, pose, d, sprite.getU0(), sprite.getV0(), -1);
        }
        buffers.endBatch(type);
        DeathSoulMaterial.shader.safeGetUniform("SoulFlame").set(0f);
    }

    private static void chains(PoseStack pose, Vec3 camera, MultiBufferSource.BufferSource buffers, float partial) {
        RenderType type = RenderType.entityTranslucentEmissive(CHAIN);
        VertexConsumer v = buffers.getBuffer(type);
        Vec3 player = Minecraft.getInstance().player.getPosition(partial).add(0, 0.8, 0);
        // Chains start 0.65 from the fire at 60° steps. Chain i begins extending at age 9i and
        // reaches the player 12 ticks later; chain 2, for example, extends from age 18 to age 30.
        for (int i = 0; i < state.chains(); i++) {
            double angle = i * Math.PI * 2 / 6.0;
            Vec3 start = state.fire().add(Math.cos(angle) * 0.65, 0.15, Math.sin(angle) * 0.65);
            double progress = Math.clamp((age(partial) - i * 9) / 12.0, 0.0, 1.0);
            Vec3 end = start.lerp(player, progress);
            Vec3 delta = end.subtract(start);
            // Side is horizontal and perpendicular to the chain. A zero-length or vertical chain
            // normalises to zero, so the x axis is used instead.
            Vec3 side = delta.cross(new Vec3(0, 1, 0)).normalize();
            if (side.lengthSqr() < 0.1) side = new Vec3(1, 0, 0);
            // Each of the 18 links fills 0.72 of its slot, leaving a gap, and sags up to 0.2
            // mid-chain. The links alternate between side-facing and up-facing, each 0.16 wide.
            for (int link = 0; link < 18; link++) {
                double t = link / 18.0;
                Vec3 a = start.lerp(end, t).add(0, -Math.sin(t * Math.PI) * 0.2, 0).subtract(camera);
                Vec3 next = start.lerp(end, (link + 0.72) / 18.0).add(0, -Math.sin(t * Math.PI) * 0.2, 0).subtract(camera);
                Vec3 width = (link % 2 == 0 ? side : new Vec3(0, 1, 0)).scale(0.08);
                quad(v, pose, a.subtract(width), a.add(width), next.add(width), next.subtract(width), 0xdb84718f);
            }
        }
        buffers.endBatch(type);
    }

    /**
     * The corners take the full 0..1 UV range of the texture.
     */
    private static void quad(VertexConsumer v, PoseStack p, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        vertex(v, p, a, 0, 0, color);
        vertex(v, p, b, 1, 0, color);
        vertex(v, p, c, 1, 1, color);
        vertex(v, p, d, 0, 1, color);
    }

    /**
     * Every vertex is full-bright, has no overlay and an upward normal.
     */
    private static void vertex(VertexConsumer v, PoseStack p, Vec3 a, float u, float w, int color) {
        v.addVertex(p.last(), (float) a.x, (float) a.y, (float) a.z)
                .setColor(color)
                .setUv(u, w)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(p.last(), 0, 1, 0);
    }

    /**
     * Phase 3 fog runs from 0.8 to 8.5 ± 1, oscillating with age. Cancelling the event makes
     * NeoForge apply these distances.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fog(ViewportEvent.RenderFog event) {
        if (!active() || state.phase() != 3) return;
        event.setNearPlaneDistance(0.8f);
        event.setFarPlaneDistance(8.5f + (float) Math.sin(age(0f) * 0.08));
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fogColour(ViewportEvent.ComputeFogColor event) {
        // Phase 3 fog is a near-black purple.
        if (!active() || state.phase() != 3) return;
        event.setRed(0.018f);
        event.setGreen(0.007f);
        event.setBlue(0.028f);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        if (!active() || bodyless()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth(), height = graphics.guiHeight();
        double elapsed = age(0f);
        // For the first 65 ticks of phase 2, the jump prompt is drawn at double size at 38% of the
        // screen height, shaking on a sine path.
        if (state.phase() == 2 && elapsed < 65.0) {
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(width * 0.5 + Math.sin(elapsed * 1.7) * 1.4,
                    height * 0.38 + Math.cos(elapsed * 1.3), 0);
            pose.scale(2f, 2f, 1f);
            graphics.drawCenteredString(minecraft.font,
                    Component.translatable("cyrivan.death_calling.jump"), 0, 0, 0xffff303d);
            pose.popPose();
        }
        if (state.phase() == 3) {
            // Containers are half the captured max health rounded up, capped at 40; 20 health
            // gives 10. They fill from the last one backwards over 240 ticks. With 10 containers
            // at progress 0.5, filled is 5 and indices 4 to 9 show; at progress 0, only index 9
            // shows.
            int containers = Math.min(40, (int) Math.ceil(originalHealth / 2.0f));
            double progress = Math.clamp(elapsed / 240.0, 0.0, 1.0);
            double filled = progress * containers;
            ResourceLocation soulHeart = ResourceLocation.withDefaultNamespace("textures/block/soul_fire_0.png");
            for (int i = 0; i < containers; i++) {
                if (i < containers - filled - 1) continue;
                // Rows of 10 hearts sit 8 pixels apart above the hotbar, with each row 10 pixels
                // higher.
                int x = width / 2 - 91 + (i % 10) * 8;
                int y = height - 39 - (i / 10) * 10;
                graphics.blitSprite(ResourceLocation.withDefaultNamespace("hud/heart/container"), x, y, 9, 9);
                graphics.setColor(0.80f, 0.25f, 1f, 1f);
                // The texture is a 16×512 strip of 32 frames of 16 pixels each, and the frame
                // advances every 2 ticks.
                graphics.blit(soulHeart, x, y - 3, 9, 12,
                        0, (int) (elapsed / 2.0 % 32) * 16, 16, 16, 16, 512);
                // The tint is reset so later GUI drawing is not coloured.
                graphics.setColor(1f, 1f, 1f, 1f);
            }
        }
    }
}
