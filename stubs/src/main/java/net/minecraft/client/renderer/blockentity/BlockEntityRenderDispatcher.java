// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.HitResult;

/** Holds a renderer per block entity type and renders block entities through them. */
public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final Font font;
    private final EntityModelSet entityModelSet;
    private final Supplier<BlockRenderDispatcher> blockRenderDispatcher;
    private final Supplier<ItemRenderer> itemRenderer;
    private final Supplier<EntityRenderDispatcher> entityRenderer;
    public Level level;
    public Camera camera;
    public HitResult cameraHitResult;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModelSet, Supplier<BlockRenderDispatcher> blockRenderDispatcher,
            Supplier<ItemRenderer> itemRenderer, Supplier<EntityRenderDispatcher> entityRenderer) {
        this.font = font;
        this.entityModelSet = entityModelSet;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemRenderer = itemRenderer;
        this.entityRenderer = entityRenderer;
    }

    public BlockEntityRendererProvider.Context context() {
        return new BlockEntityRendererProvider.Context(this, blockRenderDispatcher.get(), itemRenderer.get(), entityRenderer.get(), entityModelSet, font);
    }

    /** Builds the renderers from providers (the mods' registrations). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void createRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers) {
        BlockEntityRendererProvider.Context context = context();
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> built = new HashMap<>();
        providers.forEach((type, provider) -> built.put(type, ((BlockEntityRendererProvider) provider).create(context)));
        this.renderers = built;
    }

    public Map<BlockEntityType<?>, BlockEntityRenderer<?>> getRenderers() { return renderers; }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) { return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType()); }

    public void prepare(Level level, Camera camera, HitResult cameraHitResult) {
        if (this.level != level) this.level = level;
        this.camera = camera;
        this.cameraHitResult = cameraHitResult;
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        // Unlike the host, there is no view-distance check through shouldRender and no check that
        // the type fits the block state.
        if (renderer == null || !blockEntity.hasLevel()) return;
        int light = LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos());
        renderer.render(blockEntity, partialTick, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
    }
}
