package com.cyrivan.client.renderer.undeath;

import com.cyrivan.CyriVan;
import com.cyrivan.mixin.client.UndeathRenderStateAccessor;
import com.cyrivan.mixin.client.UndeathRenderTypeAccessor;
import com.cyrivan.mixin.client.UndeathTextureStateAccessor;
import com.cyrivan.world.entity.undeath.DeathSoulGuardianEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public final class DeathSoulGuardianRenderer extends EntityRenderer<DeathSoulGuardianEntity> {
    private final Map<UUID, Mob> models = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Types that failed to create or draw; once it holds 64 entries every request is switched to a
     * zombie.
     */
    private final HashSet<EntityType<?>> unsupported = new HashSet<>();
    private ClientLevel world;

    private static final ResourceLocation FALLBACK =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    public DeathSoulGuardianRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(DeathSoulGuardianEntity entity) {
        return FALLBACK;
    }

    /**
     * Returns the cached or a new inert mob, or null when the type does not create a Mob. A type
     * that throws during creation is marked unsupported and the call retries once with a zombie; a
     * failing zombie returns null.
     */
    private Mob model(DeathSoulGuardianEntity soul, EntityType<?> type) {
        if (this.unsupported.contains(type) || this.unsupported.size() >= 64) {
            type = EntityType.ZOMBIE;
        }
        Mob cached = this.models.get(soul.getUUID());
        // A cached mob of another type is replaced, e.g. after its type was marked unsupported.
        if (cached != null && cached.getType() == type) {
            return cached;
        }
        try {
            if (!(type.create(this.world) instanceof Mob mob)) {
                return null;
            }
            // The mob only poses; all its state is written by render().
            mob.setNoAi(true);
            mob.setSilent(true);
            mob.setNoGravity(true);
            if (this.models.size() >= 32) {
                this.models.remove(this.models.keySet().iterator().next());
            }
            this.models.put(soul.getUUID(), mob);
            return mob;
        } catch (RuntimeException failure) {
            this.unsupported.add(type);
            return type == EntityType.ZOMBIE ? null : model(soul, EntityType.ZOMBIE);
        }
    }

    @Override
    public void render(DeathSoulGuardianEntity soul, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        Minecraft mc = Minecraft.getInstance();
        // Cached mobs belong to the previous level, so any level switch, including to null, clears
        // both caches.
        if (this.world != mc.level) {
            this.models.clear();
            this.unsupported.clear();
            this.world = mc.level;
        }
        if (this.world == null) {
            return;
        }

        Mob mob = model(soul, soul.soulType());
        if (mob == null) {
            mob = model(soul, EntityType.ZOMBIE);
        }
        if (mob == null) {
            return;
        }

        // Current and previous-tick values are both copied so the mob's renderer interpolates with
        // partial exactly as the soul moves.
        mob.moveTo(soul.getX(), soul.getY(), soul.getZ(), soul.getYRot(), soul.getXRot());
        mob.xo = soul.xo; mob.yo = soul.yo; mob.zo = soul.zo;
        mob.yBodyRot = soul.yBodyRot;
        mob.yBodyRotO = soul.yBodyRotO;
        mob.yHeadRot = soul.yHeadRot;
        mob.yHeadRotO = soul.yHeadRotO;
        mob.xRotO = soul.xRotO;
        mob.yRotO = soul.yRotO;
        // Render runs every frame, but the walk animation should advance once per game tick;
        // differing tick counts mark a new tick.
        if (mob.tickCount != soul.tickCount) {
            mob.walkAnimation.update(soul.walkAnimation.speed(), 1.0F);
        }
        mob.tickCount = soul.tickCount;
        mob.attackAnim = soul.attackAnim;
        mob.oAttackAnim = soul.oAttackAnim;
        mob.setAggressive(soul.isAggressive());
        mob.setPose(soul.getPose());
        mob.hurtTime = soul.hurtTime;
        mob.hurtDuration = soul.hurtDuration;
        mob.deathTime = soul.deathTime;
        mob.setDeltaMovement(soul.getDeltaMovement());
        mob.setOnGround(soul.onGround());

        float scale = DeathSoulGuardianEntity.modelScale(soul.soulType());
        if (mob.getType() != soul.soulType()) {
            scale = soul.getBbHeight() / Math.max(0.1F, mob.getBbHeight());
        }
        // A fresh stack seeded with the caller's top matrices, so the bob, scale and the mob
        // renderer's pushes never touch the caller's stack.
        PoseStack isolatedPose = new PoseStack();
        isolatedPose.last().pose().set(pose.last().pose());
        isolatedPose.last().normal().set(pose.last().normal());
        // Bob of 0.035 blocks each way, one cycle about every 126 ticks (2π / 0.05).
        isolatedPose.translate(0.0, Math.sin((soul.tickCount + partial) * 0.05) * 0.035, 0.0);
        isolatedPose.scale(scale, scale, scale);
        try (SoulGeometry geometry = new SoulGeometry()) {
            renderModel(mob, yaw, partial, isolatedPose, geometry);
            geometry.replay(buffers);
            // No captured vertex means every layer was discarded or empty, so the type is marked
            // unsupported; the zombie is exempt so it stays the last fallback.
            if (geometry.vertices[0] == 0 && mob.getType() != EntityType.ZOMBIE) {
                this.unsupported.add(mob.getType());
                this.models.remove(soul.getUUID());
            }
        } catch (RuntimeException failure) {
            // add() is true only the first time, so each failing type is logged once until the
            // level changes.
            if (this.unsupported.add(mob.getType())) {
                CyriVan.LOGGER.warn(
                        "Unsupported soul guardian appearance {}. Using a fallback next frame.",
                        BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()),
                        failure);
            }
            this.models.remove(soul.getUUID());
        }
        super.render(soul, yaw, partial, pose, buffers, light);
    }

    private static void renderModel(Mob mob, float yaw, float partial, PoseStack pose, MultiBufferSource buffers) {
        EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mob);
        // Drawn at full brightness regardless of the light passed to render().
        renderer.render(mob, yaw, partial, pose, buffers, 0xF000F0);
    }

    /**
     * Returns a translucent soul render type, or null to discard the layer. Only quad layers in
     * the standard entity format qualify, and only when the first composite state is a texture
     * state with a texture.
     */
    private static RenderType translucent(RenderType original) {
        if (original.format() != DefaultVertexFormat.NEW_ENTITY
                || original.mode() != VertexFormat.Mode.QUADS
                || !(original instanceof UndeathRenderTypeAccessor type)) {
            return null;
        }
        UndeathRenderStateAccessor state = (UndeathRenderStateAccessor) (Object) type.cyrivan$state();
        if (state.cyrivan$states().isEmpty()
                || !(state.cyrivan$states().getFirst() instanceof UndeathTextureStateAccessor texture)) {
            return null;
        }
        return texture.cyrivan$texture()
                .map(UndeathAscendedTextures::soulTexture)
                .map(RenderType::entityTranslucent)
                .orElse(null);
    }

    record SoulVertices(VertexConsumer target, int[] vertices) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // The counter is one slot shared by all layers of a capture, so the 65536 budget
            // covers the whole soul; exceeding it throws, which render() treats as unsupported.
            if (++vertices[0] > 65536) {
                throw new IllegalStateException("Soul appearance exceeds its geometry budget");
            }
            target.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Averages to grey, then halves the distance to 198,177,238: white becomes
            // 226,216,246, black 99,88,119; opaque alpha 255 becomes 150.
            int gray = (r + g + b) / 3;
            target.setColor((gray + 198) / 2, (gray + 177) / 2, (gray + 238) / 2, a * 150 / 255);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) { target.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { target.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { target.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { target.setNormal(x, y, z); return this; }
    }

    static final class SoulGeometry implements MultiBufferSource, AutoCloseable {
        private record Layer(
                ByteBufferBuilder storage,
                BufferBuilder builder,
                VertexConsumer consumer
        ) {}

        private final Map<RenderType, Layer> layers = new LinkedHashMap<>();

        /**
         * Shared vertex counter; render() reads it to detect a capture that drew nothing.
         */
        final int[] vertices = {0};

        @Override
        public VertexConsumer getBuffer(RenderType original) {
            RenderType ghost = translucent(original);
            return ghost == null ? DISCARD : capture(ghost);
        }

        VertexConsumer capture(RenderType ghost) {
            Layer layer = this.layers.get(ghost);
            if (layer == null) {
                // More than 64 distinct translucent types in one capture throws.
                if (this.layers.size() >= 64) {
                    throw new IllegalStateException("Soul appearance exceeds its material budget");
                }
                ByteBufferBuilder storage = new ByteBufferBuilder(4096);
                // Always the standard entity format, matching translucent(), so replay reads the
                // layout it expects.
                BufferBuilder builder = new BufferBuilder(storage, ghost.mode(), DefaultVertexFormat.NEW_ENTITY);
                layer = new Layer(storage, builder, new SoulVertices(builder, this.vertices));
                this.layers.put(ghost, layer);
            }
            return layer.consumer();
        }

        void replay(MultiBufferSource target) {
            LinkedHashMap<RenderType, MeshData> meshes = new LinkedHashMap<>();
            try {
                for (var entry : this.layers.entrySet()) {
                    MeshData mesh = entry.getValue().builder().build();
                    if (mesh == null) {
                        continue;
                    }
                    // Stored before the quad check so the finally block still closes it if the
                    // check throws.
                    meshes.put(entry.getKey(), mesh);
                    // A partial quad would misalign every later quad in the layer.
                    if (mesh.drawState().vertexCount() % 4 != 0) {
                        throw new IllegalStateException("Incomplete soul quad");
                    }
                }
                for (var entry : meshes.entrySet()) {
                    ByteBuffer bytes = entry.getValue().vertexBuffer();
                    VertexConsumer out = target.getBuffer(entry.getKey());
                    VertexFormat format = entry.getValue().drawState().format();
                    int stride = format.getVertexSize();
                    int position = format.getOffset(VertexFormatElement.POSITION);
                    int color = format.getOffset(VertexFormatElement.COLOR);
                    int uv = format.getOffset(VertexFormatElement.UV0);
                    int overlay = format.getOffset(VertexFormatElement.UV1);
                    int light = format.getOffset(VertexFormatElement.UV2);
                    int normal = format.getOffset(VertexFormatElement.NORMAL);
                    if (position < 0 || color < 0 || uv < 0 || overlay < 0 || light < 0 || normal < 0) {
                        throw new IllegalStateException("Unsupported soul vertex layout");
                    }
                    // Each field is read at v * stride + offset: position and UV as floats, colour
                    // as unsigned bytes, overlay and light as unsigned shorts, the normal as
                    // signed bytes divided by 127 back to -1..1.
                    for (int v = 0; v < entry.getValue().drawState().vertexCount(); v++) {
                        int p = v * stride;
                        out.addVertex(bytes.getFloat(p + position), bytes.getFloat(p + position + 4), bytes.getFloat(p + position + 8))
                                .setColor(bytes.get(p + color) & 255, bytes.get(p + color + 1) & 255, bytes.get(p + color + 2) & 255, bytes.get(p + color + 3) & 255)
                                .setUv(bytes.getFloat(p + uv), bytes.getFloat(p + uv + 4))
                                .setUv1(bytes.getShort(p + overlay) & 65535, bytes.getShort(p + overlay + 2) & 65535)
                                .setUv2(bytes.getShort(p + light) & 65535, bytes.getShort(p + light + 2) & 65535)
                                .setNormal(bytes.get(p + normal) / 127.0F, bytes.get(p + normal + 1) / 127.0F, bytes.get(p + normal + 2) / 127.0F);
                    }
                }
            } finally {
                meshes.values().forEach(MeshData::close);
            }
        }

        @Override
        public void close() {
            // Frees every layer's native storage.
            this.layers.values().forEach(layer -> layer.storage().close());
        }
    }

    /**
     * Sink for layers translucent() rejects; their vertices vanish and are not counted.
     */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };
}
