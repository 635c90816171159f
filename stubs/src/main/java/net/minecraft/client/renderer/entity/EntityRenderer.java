// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws an entity (the stand-in draws nothing; subclasses' drawing runs against recording buffers). */
public abstract class EntityRenderer<T extends Entity> {
    protected static final float NAMETAG_SCALE = 0.025F;
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = BlockPos.containing(entity.getEyePosition(partialTick));
        return net.minecraft.client.renderer.LightTexture.pack(getBlockLightLevel(entity, pos), getSkyLightLevel(entity, pos));
    }
    protected int getSkyLightLevel(T entity, BlockPos pos) { return entity.level().getBrightness(LightLayer.SKY, pos); }
    protected int getBlockLightLevel(T entity, BlockPos pos) { return entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos); }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        if (entity.noCulling) return true;
        AABB box = entity.getBoundingBoxForCulling().inflate(0.5);
        // A null frustum counts as visible here, unlike the host, which tests the frustum with no
        // null check.
        return frustum == null || frustum.isVisible(box);
    }

    public Vec3 getRenderOffset(T entity, float partialTick) { return Vec3.ZERO; }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (shouldShowName(entity)) renderNameTag(entity, entity.getDisplayName(), poseStack, buffer, packedLight, partialTick);
    }

    protected boolean shouldShowName(T entity) { return entity.isCustomNameVisible() && entity.hasCustomName(); }

    /**
     * Draws nothing in this stub, unlike the host, which draws the name above the entity.
     */
    protected void renderNameTag(T entity, Component displayName, PoseStack poseStack, MultiBufferSource buffer, int packedLight, float partialTick) {}

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() { return font; }
    public EntityRenderDispatcher getDispatcher() { return entityRenderDispatcher; }
}
