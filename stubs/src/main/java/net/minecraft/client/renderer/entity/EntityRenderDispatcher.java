// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/**
 * Holds a renderer per entity type (and one per player skin model) and renders entities through
 * them. {@link #createRenderers} builds them from the providers registered by the mods.
 */
public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();
    public final TextureManager textureManager;
    public final Options options;
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final Font font;
    private final EntityModelSet entityModels;
    private final Minecraft minecraft;
    private Level level;
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    public Entity crosshairPickEntity;
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher(Minecraft minecraft, TextureManager textureManager, ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher,
            Font font, Options options, EntityModelSet entityModels) {
        this.minecraft = minecraft;
        this.textureManager = textureManager;
        this.itemRenderer = itemRenderer;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.font = font;
        this.options = options;
        this.entityModels = entityModels;
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, itemRenderer, blockRenderDispatcher, minecraft.getResourceManager(), entityModels, font);
    }

    /** Builds the renderers from providers (the mods' registrations); players get the two skin renderers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context context = context();
        Map<EntityType<?>, EntityRenderer<?>> built = new HashMap<>();
        providers.forEach((type, provider) -> built.put(type, ((EntityRendererProvider) provider).create(context)));
        // The game's own entities: a plain renderer that draws nothing, with the texture of the type's name.
        for (EntityType<?> type : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id.getNamespace().equals("minecraft")) built.putIfAbsent(type, new EntityRenderer<Entity>(context) {
                @Override public ResourceLocation getTextureLocation(Entity entity) { return id.withPath("textures/entity/" + id.getPath() + ".png"); }
            });
        }
        this.renderers = built;
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> players = new HashMap<>();
        players.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        players.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        this.playerRenderers = players;
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() { return renderers; }
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.getSkin().model());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void prepare(Level level, Camera camera, Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        // A type with no renderer gets full-bright light here, unlike the host, which fails on the
        // missing renderer.
        return renderer == null ? net.minecraft.client.renderer.LightTexture.FULL_BRIGHT : renderer.getPackedLightCoords(entity, partialTick);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(x + offset.x(), y + offset.y(), z + offset.z());
        // Unlike the host, no fire overlay or shadow is drawn around the renderer's own output.
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        if (renderHitBoxes && !entity.isInvisible()) renderHitbox(poseStack, buffer.getBuffer(net.minecraft.client.renderer.RenderType.lines()), entity, partialTick, 1.0F, 1.0F, 1.0F);
        poseStack.popPose();
    }

    /**
     * Draws nothing in this stub, unlike the host, which outlines the entity's box and view
     * direction.
     */
    private static void renderHitbox(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, Entity entity, float partialTick,
            float red, float green, float blue) {}

    /**
     * With no camera prepared this gives 0.0, unlike the host, which fails on the missing camera.
     */
    public double distanceToSqr(Entity entity) { return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position()); }
    public double distanceToSqr(double x, double y, double z) { return camera == null ? 0.0 : camera.getPosition().distanceToSqr(x, y, z); }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public Level level() { return level; }
}
