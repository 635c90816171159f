/*
 * Draws a decomposing creature on a fungal biomass block entity, and a pulsing nether-wart blob on
 * colony cores. A mob of the stored type is posed flat, drawn with a mycelium-blended copy of its
 * texture, and has model parts split off and scattered around the block as digestion rises.
 * Mushroom-block chunks, tiny mushrooms and faint line veils then grow over the remains. Model
 * parts are found by reflection, measured in their rest pose as axis-aligned boxes, and ranked to
 * pick a body core and a detach order. Each placement comes from randomUnit keyed by the block
 * entity's fragment seed, so the layout is the same every frame, and changed model poses and part
 * flags are restored in finally blocks.
 */
package com.cyrivan.client.renderer.blockentity.fungal;

import com.cyrivan.client.renderer.fungal.FungalRenderResources;
import com.cyrivan.client.renderer.fungal.FungalTextureBudget;
import com.cyrivan.client.renderer.fungal.ScopedRenderCache;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

public final class FungalBiomassBlockEntityRenderer implements BlockEntityRenderer<FungalBiomassBlockEntity> {
    /**
     * Used only for the main-corpse chunk count: max(5, 11 - 4) = 7 chunks.
     */
    private static final int CHUNK_COUNT = 11;
    /**
     * Progress is bucketed into stages 1 to 8, so at most eight generated variants exist per
     * source texture.
     */
    private static final int FUNGAL_TEXTURE_STAGES = 8;
    /**
     * Supplies the fungus colour that is tiled over the entity texture's pixels.
     */
    private static final net.minecraft.resources.ResourceLocation MYCELIUM_TEXTURE =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/mycelium_top.png");

    private final BlockRenderDispatcher blockRenderer;
    /**
     * Source entities are keyed by "typeId#baby" and scoped to a client level through
     * compute(level, ...).
     */
    private final ScopedRenderCache<String, Entity> sourceEntityCache = new ScopedRenderCache<>(128);
    /**
     * Reflective ModelPart fields for each model class, filled lazily by findModelPartFields.
     */
    private final Map<Class<?>, List<Field>> modelPartFields = new HashMap<>();
    /**
     * Maps "originalTexture#stage" to a generated texture id; getFungalizedTexture stops adding
     * new keys once it holds 128.
     */
    private final Map<String, net.minecraft.resources.ResourceLocation> fungalTextureCache = FungalRenderResources.newCache();
    /**
     * Reflective handle to ModelPart's children map; it is resolved on first use and reused after
     * that.
     */
    private Field modelPartChildrenField;
    /**
     * Reflective handle to ModelPart's cube list, resolved and cached the same way.
     */
    private Field modelPartCubesField;

    public FungalBiomassBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.blockRenderer = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(FungalBiomassBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight, int packedOverlay) {
        // The core pulse is drawn whatever the body state is, so a core with no corpse still
        // throbs.
        if (blockEntity.getBlockState().is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
            renderColonyCorePulse(blockEntity, partialTick, poseStack, buffer, packedLight);
        }
        // Nothing else is drawn unless a body is decomposing or only digested remains are left.
        if (!blockEntity.isDecomposingBody()
                && !blockEntity.isDigestedRemains()) {
            return;
        }

        // Everything below shares the attachment rotation, which is popped at the end.
        poseStack.pushPose();
        applyAttachmentPose(poseStack, blockEntity.getBodyAttachment());
        // Both sizes are floored at 0.1 so a zero size cannot divide by zero in baseScale.
        float sourceWidth = Math.max(0.1F, blockEntity.getBodySourceWidth());
        float sourceHeight = Math.max(0.1F, blockEntity.getBodySourceHeight());
        // Example: width 0.6 and height 1.8 give max(0.6, 0.99) = 0.99, already inside the clamp
        // range of 0.55 to 6.
        float footprint = Mth.clamp(Math.max(sourceWidth, sourceHeight * 0.55F), 0.55F, 6.0F);
        float largestDimension = Math.max(sourceWidth, sourceHeight);
        // Bodies larger than 8 blocks shrink: a largest dimension of 16 gives 0.92 * 0.5 = 0.46,
        // and anything up to 8 keeps 0.92.
        float baseScale = 0.92F * Math.min(1.0F, 8.0F / largestDimension);
        long seed = blockEntity.getBodyFragmentSeed();
        // The source is null when there is no type id, no level, an excluded type, or creation is
        // refused. In that case only the chunks are drawn.
        Entity source = blockEntity.hasBodySource() ? getSourceEntity(blockEntity) : null;
        if (source != null && blockEntity.shouldRenderBodyShell()) {
            renderProgressiveBody(blockEntity, source, seed, footprint, baseScale, poseStack, buffer, packedLight, partialTick);
        }
        float digestion = blockEntity.getDigestionProgress();
        // The mat grows with digestion: 0.35 gives 1 + floor(3.5) = 4 chunks, and full digestion
        // gives 11.
        int growingMatCount = 1 + Mth.floor(Mth.clamp(digestion, 0.0F, 1.0F) * 10.0F);
        // Without a shell, the main corpse gets 7 chunks and any other remains get 3.
        int chunkCount = blockEntity.shouldRenderBodyShell()
                ? growingMatCount
                : blockEntity.isMainCorpseBody()
                ? Math.max(5, CHUNK_COUNT - 4)
                : 3;
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            renderCorpseChunk(seed, chunk, footprint, baseScale, poseStack, buffer, packedLight, digestion);
        }
        poseStack.popPose();
    }

    /**
     * Rotates about the block centre so the remains lie against the face they are attached to.
     * Null and DOWN leave the floor orientation untouched. The translate, rotate and
     * translate-back sequence keeps the pivot at the block centre.
     */
    private static void applyAttachmentPose(PoseStack poseStack, Direction attachment) {
        if (attachment == null || attachment == Direction.DOWN) {
            return;
        }
        poseStack.translate(0.5D, 0.5D, 0.5D);
        switch (attachment) {
            case UP -> poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
            case NORTH -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
            case SOUTH -> poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            case WEST -> poseStack.mulPose(Axis.ZP.rotationDegrees(-90.0F));
            case EAST -> poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
            default -> {
            }
        }
        poseStack.translate(-0.5D, -0.5D, -0.5D);
    }

    public int getViewDistance() {
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(FungalBiomassBlockEntity blockEntity) {
        // The box grows with body size: the larger dimension is clamped to 1..8 and one block of
        // margin is added. A height of 1.95 reaches 2.95 blocks each way, which covers scattered
        // parts and chunks.
        double extent = Mth.clamp(Math.max(blockEntity.getBodySourceWidth(), blockEntity.getBodySourceHeight()), 1.0F, 8.0F) + 1.0D;
        return new AABB(blockEntity.getBlockPos()).inflate(extent);
    }

    private void renderColonyCorePulse(FungalBiomassBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                       MultiBufferSource buffer, int packedLight) {
        // A missing or non-client level gives a game time of 0, so the pulse holds one phase.
        ClientLevel level = blockEntity.getLevel() instanceof ClientLevel clientLevel ? clientLevel : null;
        long gameTime = level == null ? 0L : level.getGameTime();
        // pulse runs 0 to 1 with a period of about 2π / 0.16 ≈ 39 ticks; partialTick smooths it
        // between ticks.
        float pulse = (Mth.sin((gameTime + partialTick) * 0.16F) + 1.0F) * 0.5F;
        // throb ranges from 0.94 to 1.06.
        float throb = 0.94F + pulse * 0.12F;
        poseStack.pushPose();
        // The blob is lifted 0.55 plus a bob of at most 0.012, scaled, and then shifted by -0.5 in
        // scaled units so the unit cube stays centred in X and Z.
        poseStack.translate(0.5D, 0.55D + pulse * 0.012D, 0.5D);
        poseStack.scale(0.14F * throb, 0.16F * (0.95F + pulse * 0.16F), 0.22F * throb);
        poseStack.translate(-0.5D, 0.0D, -0.5D);
        renderSingleBlock(Blocks.NETHER_WART_BLOCK.defaultBlockState(), poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    private void renderProgressiveBody(FungalBiomassBlockEntity blockEntity, Entity source, long seed, float footprint,
                                       float baseScale, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                       float partialTick) {
        // The cached entity can be shared by several block entities, so its position, rotation and
        // animation are reset before each use.
        prepareSourceEntity(blockEntity, source);
        var renderer = (net.minecraft.client.renderer.entity.EntityRenderer<? super Entity>)
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(source);
        // Parts are measured in their rest pose. The captured poses go back in the finally block,
        // so the shared model keeps whatever pose it had, even if measuring throws.
        Map<ModelPart, PartPose> modelPose = captureModelPoseAndReset(renderer);
        List<ModelPartHandle> parts;
        try {
            parts = modelParts(renderer);
        } finally {
            restoreModelPose(modelPose);
        }
        List<ModelPartHandle> detachableParts = detachableModelParts(parts);
        float progress = blockEntity.getDigestionProgress();
        // Example: progress 0.5 with 10 detachable parts gives floor(0.517 * 10) = 5. Every part
        // is detached by progress 0.92.
        int detachedCount = detachableParts.isEmpty()
                ? 0
                : Math.min(detachableParts.size(), Mth.floor(Mth.clamp((progress - 0.05F) / 0.87F, 0.0F, 1.0F) * detachableParts.size()));
        // Just past 0.10 the formula still rounds to zero (0.12 with 10 parts gives 0.8, floored
        // to 0), so one part is forced off.
        if (!detachableParts.isEmpty() && detachedCount == 0 && progress > 0.10F) {
            detachedCount = 1;
        }
        // The sort order depends only on the seed and the parts, and a larger count takes a longer
        // prefix of it. A part once detached therefore stays detached as progress rises.
        List<ModelPartHandle> detached = chooseDetachedParts(detachableParts, seed, detachedCount);
        // The flags are captured before hiding, and the finally block puts them back even if the
        // entity render throws.
        Map<ModelPart, PartRenderState> visibility = captureRenderState(parts);
        try {
            hideDetachedParts(parts, detached);
            renderBodyShell(source, seed, blockEntity.getBodySourceYaw(), footprint, baseScale, progress,
                    poseStack, buffer, packedLight, partialTick);
        } finally {
            restoreRenderState(visibility);
        }
        // Drawn after the shell with flags already restored; renderDetachedBodyParts takes and
        // restores its own snapshot.
        renderDetachedBodyParts(source, renderer, parts, detached, seed, footprint, baseScale, progress,
                poseStack, buffer, packedLight, partialTick);
    }

    private void renderBodyShell(Entity source, long seed, float bodyYaw, float footprint, float baseScale, float progress,
                                 PoseStack poseStack, MultiBufferSource buffer, int packedLight, float partialTick) {
        // A fully digested body has no shell; detached parts and chunks can still be drawn.
        if (progress >= 1.0F) {
            return;
        }
        // The offset is picked in a disc of radius footprint * 0.12. The sqrt spreads positions
        // evenly over the disc's area instead of bunching them at the centre.
        double angle = randomUnit(seed, 0, 0) * Math.PI * 2.0D;
        double distance = Math.sqrt(randomUnit(seed, 0, 1)) * footprint * 0.12D;
        float yaw = bodyYaw;
        // Tips the model 62 to 98 degrees about X, with a roll of up to ±24 degrees.
        float pitch = (float) Mth.lerp(randomUnit(seed, 0, 3), 62.0D, 98.0D);
        float roll = (float) Mth.lerp(randomUnit(seed, 0, 4), -24.0D, 24.0D);
        float decay = Mth.clamp(progress, 0.0F, 1.0F);
        float bodyScale = baseScale * 0.84F;
        // Example: footprint 0.99 gives 0.18 + 0.079 = 0.259, so at progress 0.5 the body drops
        // about 0.13 blocks.
        double sink = decay * (0.18D + Math.min(0.18D, footprint * 0.08D));
        poseStack.pushPose();
        poseStack.translate(0.5D + Math.cos(angle) * distance, 0.09D - sink, 0.5D + Math.sin(angle) * distance);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        // The body is flattened to 82% height and 94% depth.
        poseStack.scale(bodyScale, bodyScale * 0.82F, bodyScale * 0.94F);
        var renderer = (net.minecraft.client.renderer.entity.EntityRenderer<? super Entity>)
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(source);
        net.minecraft.resources.ResourceLocation originalTexture = getEntityTexture(renderer, source);
        net.minecraft.resources.ResourceLocation fungalTexture = getFungalizedTexture(originalTexture, progress);
        // The texture-swapping wrapper is used only when a distinct generated texture exists.
        MultiBufferSource bodyBuffer = fungalTexture == null || fungalTexture.equals(originalTexture)
                ? buffer
                : new TextureReplacingBufferSource(buffer, originalTexture, fungalTexture);
        // The entity is drawn at the pose origin with yaw 0, because the pose stack already
        // carries its orientation.
        Minecraft.getInstance().getEntityRenderDispatcher().render(source, 0.0D, 0.0D, 0.0D,
                0.0F, partialTick, poseStack, bodyBuffer, packedLight);
        // The veil and mushrooms use fragment 0 and a radius of 0.42 in body-scaled units;
        // fragment 0 also gets the larger mushroom count.
        renderFungalVeil(seed, 0, poseStack, buffer);
        renderMushroomGrowth(seed, 0, poseStack, buffer, packedLight, progress, 0.42F);
        poseStack.popPose();
    }

    private void renderDetachedBodyParts(Entity source, net.minecraft.client.renderer.entity.EntityRenderer<? super Entity> renderer,
                                         List<ModelPartHandle> allParts, List<ModelPartHandle> detachedParts, long seed, float footprint,
                                         float baseScale, float progress, PoseStack poseStack, MultiBufferSource buffer,
                                         int packedLight, float partialTick) {
        if (detachedParts.isEmpty() || allParts.isEmpty()) {
            return;
        }
        // The flags are captured first because the loop below rewrites visible and skipDraw on
        // every part.
        Map<ModelPart, PartRenderState> visibility = captureRenderState(allParts);
        net.minecraft.resources.ResourceLocation originalTexture = getEntityTexture(renderer, source);
        net.minecraft.resources.ResourceLocation fungalTexture = getFungalizedTexture(originalTexture, progress);
        MultiBufferSource bodyBuffer = fungalTexture == null || fungalTexture.equals(originalTexture)
                ? buffer
                : new TextureReplacingBufferSource(buffer, originalTexture, fungalTexture);
        int index = 0;
        try {
            // For each selected part, all parts stay visible so their children are still walked.
            // Every part except the selected one gets skipDraw, so a full entity render draws only
            // that part's cubes, at their place in the model.
            for (ModelPartHandle selected : detachedParts) {
                for (ModelPartHandle part : allParts) {
                    boolean renderedPart = shouldRenderDetachedPart(part, selected);
                    part.part().visible = true;
                    part.part().skipDraw = !renderedPart;
                }
                // Salts 150 to 155, combined with the fragment index, give each fragment its own
                // layout apart from the shell's salts.
                double angle = randomUnit(seed, index, 150) * Math.PI * 2.0D;
                // The scatter radius widens with progress, from 0.18 to 0.58 times the footprint.
                double distance = Math.sqrt(randomUnit(seed, index, 151)) * footprint * Mth.lerp(progress, 0.18F, 0.58F);
                float yaw = (float) (randomUnit(seed, index, 152) * 360.0D);
                float pitch = (float) Mth.lerp(randomUnit(seed, index, 153), 76.0D, 112.0D);
                float roll = (float) Mth.lerp(randomUnit(seed, index, 154), -34.0D, 34.0D);
                float partScale = baseScale * 0.50F;
                float burial = Mth.clamp(progress, 0.0F, 1.0F);
                // Each fragment sinks by a seeded 0.16 to 0.32 blocks, scaled by burial.
                double sink = burial * Mth.lerp(randomUnit(seed, index, 155), 0.16D, 0.32D);
                poseStack.pushPose();
                poseStack.translate(0.5D + Math.cos(angle) * distance, 0.055D - sink, 0.5D + Math.sin(angle) * distance);
                poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
                poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
                poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
                poseStack.scale(partScale, partScale * 0.70F, partScale);
                Minecraft.getInstance().getEntityRenderDispatcher().render(
                        source, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, bodyBuffer, packedLight);
                // Fragment ids start at 50 so these veils and mushrooms don't reuse the shell's
                // (0) or the chunks' (1 to 11) values.
                renderFungalVeil(seed, 50 + index, poseStack, buffer);
                renderMushroomGrowth(seed, 50 + index, poseStack, buffer, packedLight, progress, 0.22F);
                poseStack.popPose();
                index++;
            }
        } finally {
            restoreRenderState(visibility);
        }
    }

    private net.minecraft.resources.ResourceLocation getFungalizedTexture(net.minecraft.resources.ResourceLocation originalTexture,
                                                                          float progress) {
        if (originalTexture == null) {
            return null;
        }
        // growth reaches 1 at progress 0.55. The stage is ceil(growth * 8), at least 1: progress
        // 0.3 gives 4.36, which rounds up to stage 5.
        float growth = Mth.clamp(progress / 0.55F, 0.0F, 1.0F);
        if (growth <= 0.0F) {
            return originalTexture;
        }
        int stage = Math.max(1, Mth.ceil(growth * FUNGAL_TEXTURE_STAGES));
        String key = originalTexture + "#" + stage;
        net.minecraft.resources.ResourceLocation cached = fungalTextureCache.get(key);
        if (cached != null) {
            return cached;
        }
        // Once 128 keys are stored, or generation is refused, new stages fall back to the original
        // texture. Keys already cached still resolve.
        if (fungalTextureCache.size() >= 128 || !FungalRenderResources.canGenerate()) {
            return originalTexture;
        }
        // computeIfAbsent stores any non-null result, including the original-texture fallback from
        // a failed creation, so a failing key is not tried again.
        return fungalTextureCache.computeIfAbsent(key,
                ignored -> createFungalizedTexture(originalTexture, stage));
    }

    private static net.minecraft.resources.ResourceLocation createFungalizedTexture(
            net.minecraft.resources.ResourceLocation originalTexture, int stage) {
        Minecraft minecraft = Minecraft.getInstance();
        // Both source images are closed by try-with-resources. The generated image is handed to
        // DynamicTexture and is not closed here.
        try (NativeImage original = readTexture(originalTexture)) {
            try (NativeImage mycelium = readTexture(MYCELIUM_TEXTURE)) {
                if (original == null || mycelium == null) {
                    return originalTexture;
                }
                int width = original.getWidth();
                int height = original.getHeight();
                // Images that FungalTextureBudget rejects keep the original texture.
                if (!FungalTextureBudget.allowsImage(width, height)) {
                    return originalTexture;
                }
                NativeImage generated = new NativeImage(width, height, false);
                // Example: stage 5 gives a strength of 0.625.
                float strength = Mth.clamp(stage / (float) FUNGAL_TEXTURE_STAGES, 0.0F, 1.0F);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int base = original.getPixelRGBA(x, y);
                        int alpha = alpha(base);
                        // Near-transparent pixels are copied unchanged, so cut-out edges of the
                        // texture keep their shape.
                        if (alpha <= 4) {
                            generated.setPixelRGBA(x, y, base);
                            continue;
                        }
                        // The mycelium image is tiled by modulo, so a larger texture repeats it.
                        int fungus = mycelium.getPixelRGBA(x % mycelium.getWidth(), y % mycelium.getHeight());
                        // Both noise fields are seeded by the texture id's hashCode. Each texture
                        // gets its own pattern, and that pattern is the same at every stage.
                        double web = fungalWebNoise(x, y, originalTexture.hashCode());
                        // Erosion stays zero until strength passes 0.42: stage 4 (0.5) gives
                        // 0.138. At stage 8 erosion is 1, which lowers the cutoff from 0.92 to
                        // 0.58.
                        float erosion = Mth.clamp((strength - 0.42F) / 0.58F, 0.0F, 1.0F);
                        double erosionNoise = fungalErosionNoise(x, y, originalTexture.hashCode());
                        // Eroded pixels become fully transparent
                        if (erosionNoise > 0.92D - erosion * 0.34D) {
                            generated.setPixelRGBA(x, y, color(0, red(base), green(base), blue(base)));
                            continue;
                        }
                        // Web noise adds up to 0.24 * strength, and the cap of 0.97 keeps a trace
                        // of the original colour. Example: strength 1 with web 0.5 gives 0.98,
                        // capped to 0.97.
                        float localStrength = Mth.clamp(strength * 0.86F + (float) web * strength * 0.24F, 0.0F, 0.97F);
                        // The fungus colour is brightened slightly before blending, most in green
                        // (+18), then red (+12) and blue (+6).
                        int red = blend(red(base), Mth.clamp(red(fungus) + 12, 0, 255), localStrength);
                        int green = blend(green(base), Mth.clamp(green(fungus) + 18, 0, 255), localStrength);
                        int blue = blend(blue(base), Mth.clamp(blue(fungus) + 6, 0, 255), localStrength);
                        // Veins appear only where web exceeds 0.72 and strength exceeds 0.35,
                        // which is stage 3 (0.375) and up. Each vein is blended at most 45% toward
                        // a pale colour.
                        if (web > 0.72D && strength > 0.35F) {
                            float veinStrength = Mth.clamp((float) ((web - 0.72D) / 0.28D) * strength, 0.0F, 1.0F);
                            red = blend(red, 206, veinStrength * 0.45F);
                            green = blend(green, 218, veinStrength * 0.45F);
                            blue = blend(blue, 188, veinStrength * 0.45F);
                        }
                        generated.setPixelRGBA(x, y, color(alpha, red, green, blue));
                    }
                }
                // The stage is part of the path, so each stage of the same texture gets its own
                // id.
                net.minecraft.resources.ResourceLocation generatedId =
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "cyrivan",
                                "generated/fungal_body/" + stage + "/" + sanitizeTexturePath(originalTexture));
                // The texture is registered under the new id, then handed to
                // FungalRenderResources.track.
                minecraft.getTextureManager().register(generatedId, new DynamicTexture(generated));
                FungalRenderResources.track(generatedId);
                return generatedId;
            }
        } catch (FungalTextureBudget.OversizedTexture ignored) {
            // Oversized, I/O and runtime failures all fall back to the original texture, which the
            // caller then caches under the key.
            return originalTexture;
        } catch (IOException | RuntimeException ignored) {
            return originalTexture;
        }
    }

    private static NativeImage readTexture(net.minecraft.resources.ResourceLocation texture) throws IOException {
        return FungalTextureBudget.readBounded(texture);
    }

    /**
     * Flattens namespace and path into one lowercase path segment. The hex hash of the full id is
     * appended, so ids that flatten to the same text usually stay distinct. Characters outside
     * a-z, 0-9, '/', '.', '_' and '-' become '_', and then '/' does too. Example:
     * minecraft:textures/entity/cow/cow.png becomes minecraft_textures_entity_cow_cow.png_
     * followed by the hash.
     */
    private static String sanitizeTexturePath(net.minecraft.resources.ResourceLocation texture) {
        String raw = texture.getNamespace() + "_" + texture.getPath() + "_"
                + Integer.toHexString(texture.toString().hashCode());
        return raw.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_").replace('/', '_');
    }

    /**
     * Averages three sine waves and takes the absolute value, giving a result in [0, 1]. Values
     * near 1 fall where the waves line up, which traces thin vein lines. The seed only shifts each
     * wave's phase.
     */
    private static double fungalWebNoise(int x, int y, int seed) {
        double a = Math.sin(x * 0.37D + y * 0.11D + seed * 0.00013D);
        double b = Math.sin(x * -0.17D + y * 0.41D + seed * 0.00029D);
        double c = Math.sin((x + y) * 0.23D + seed * 0.00007D);
        return Math.abs((a + b + c) / 3.0D);
    }

    /**
     * The three sines sum to a value in [-3, 3]; dividing by 6 and adding 0.5 maps it into [0, 1]
     * as broad, low-frequency blotches.
     */
    private static double fungalErosionNoise(int x, int y, int seed) {
        double broad = Math.sin(x * 0.21D + seed * 0.00019D)
                + Math.sin(y * 0.19D - seed * 0.00011D)
                + Math.sin((x + y) * 0.09D + seed * 0.00007D);
        return broad / 6.0D + 0.5D;
    }

    // NativeImage pixels are packed as ABGR
    private static int alpha(int color) {
        return (color >>> 24) & 0xFF;
    }

    private static int red(int color) {
        return color & 0xFF;
    }

    private static int green(int color) {
        return (color >>> 8) & 0xFF;
    }

    private static int blue(int color) {
        return (color >>> 16) & 0xFF;
    }

    /**
     * The inverse of the channel accessors above. The arguments are not masked, so each must
     * already be in 0..255.
     */
    private static int color(int alpha, int red, int green, int blue) {
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    /**
     * Interpolates, rounds and clamps to a byte. Example: base 100, overlay 200 and strength 0.25
     * give 125.
     */
    private static int blend(int base, int overlay, float strength) {
        return Mth.clamp(Math.round(Mth.lerp(strength, base, overlay)), 0, 255);
    }

    @SuppressWarnings("unchecked")
    private static net.minecraft.resources.ResourceLocation getEntityTexture(
            net.minecraft.client.renderer.entity.EntityRenderer<? super Entity> renderer, Entity source) {
        return renderer.getTextureLocation(source);
    }

    /**
     * Redirects buffer requests whose render type names the original texture to an entity render
     * type bound to the replacement texture. All other requests go straight to the delegate.
     */
    private record TextureReplacingBufferSource(
            MultiBufferSource delegate,
            net.minecraft.resources.ResourceLocation originalTexture,
            net.minecraft.resources.ResourceLocation replacementTexture
    ) implements MultiBufferSource {
        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer getBuffer(RenderType renderType) {
            if (!shouldReplace(renderType)) {
                return delegate.getBuffer(renderType);
            }
            return delegate.getBuffer(replacementRenderType(renderType));
        }

        private boolean shouldReplace(RenderType renderType) {
            // The match is textual: it checks whether the render type's toString contains the
            // texture id.
            return renderType != null && renderType.toString().contains(originalTexture.toString());
        }

        /**
         * Keeps the blend mode by name: translucent, no-cull cutout (caught by the "no_cull"
         * test), or plain cutout. Any other name becomes translucent.
         */
        private RenderType replacementRenderType(RenderType renderType) {
            String name = renderType.toString().toLowerCase(java.util.Locale.ROOT);
            if (name.contains("translucent")) {
                return RenderType.entityTranslucent(replacementTexture);
            }
            if (name.contains("cutout_no_cull") || name.contains("no_cull")) {
                return RenderType.entityCutoutNoCull(replacementTexture);
            }
            if (name.contains("cutout")) {
                return RenderType.entityCutout(replacementTexture);
            }
            return RenderType.entityTranslucent(replacementTexture);
        }
    }

    private void renderCorpseChunk(long seed, int chunk, float footprint, float baseScale, PoseStack poseStack,
                                   MultiBufferSource buffer, int packedLight, float progress) {
        // Chunks sit in a disc of radius footprint * 0.42, spread evenly over its area by the
        // sqrt.
        double angle = randomUnit(seed, chunk, 30) * Math.PI * 2.0D;
        double distance = Math.sqrt(randomUnit(seed, chunk, 31)) * footprint * 0.42D;
        // Block odds: stem 42%, brown mushroom about 0.58 * 0.55 ≈ 32%, packed mud about 26%.
        BlockState chunkState = randomUnit(seed, chunk, 32) < 0.42D
                ? Blocks.MUSHROOM_STEM.defaultBlockState()
                : randomUnit(seed, chunk, 33) < 0.55D
                ? Blocks.BROWN_MUSHROOM_BLOCK.defaultBlockState()
                : Blocks.PACKED_MUD.defaultBlockState();
        // The first two chunks are larger (0.42 to 0.72 instead of 0.20 to 0.44), and all chunks
        // grow with progress from 0.72x to 1.15x.
        float scale = baseScale * (float) Mth.lerp(randomUnit(seed, chunk, 34), chunk < 2 ? 0.42D : 0.20D,
                chunk < 2 ? 0.72D : 0.44D) * Mth.lerp(progress, 0.72F, 1.15F);
        float stretchX = (float) Mth.lerp(randomUnit(seed, chunk, 35), 0.45D, 1.15D);
        // The Y stretch of 0.12 to 0.36 keeps each chunk a flat slab.
        float stretchY = (float) Mth.lerp(randomUnit(seed, chunk, 36), 0.12D, 0.36D);
        float stretchZ = (float) Mth.lerp(randomUnit(seed, chunk, 37), 0.42D, 1.08D);
        poseStack.pushPose();
        // Each later chunk sits 0.002 higher than the one before, and all of them sink up to 0.10
        // at full progress.
        poseStack.translate(0.5D + Math.cos(angle) * distance, 0.025D + chunk * 0.002D - progress * 0.10D,
                0.5D + Math.sin(angle) * distance);
        poseStack.mulPose(Axis.YP.rotationDegrees((float) (randomUnit(seed, chunk, 38) * 360.0D)));
        poseStack.mulPose(Axis.XP.rotationDegrees((float) Mth.lerp(randomUnit(seed, chunk, 39), -16.0D, 16.0D)));
        poseStack.mulPose(Axis.ZP.rotationDegrees((float) Mth.lerp(randomUnit(seed, chunk, 40), -18.0D, 18.0D)));
        poseStack.scale(scale * stretchX, scale * stretchY, scale * stretchZ);
        // The unit block spans 0 to 1, so it is shifted to centre it in X and Z. Shifting back
        // afterwards centres the veil and mushrooms on the chunk in its scaled space.
        poseStack.translate(-0.5D, 0.0D, -0.5D);
        renderSingleBlock(chunkState, poseStack, buffer, packedLight);
        poseStack.translate(0.5D, 0.0D, 0.5D);
        renderFungalVeil(seed, chunk + 1, poseStack, buffer);
        renderMushroomGrowth(seed, chunk + 1, poseStack, buffer, packedLight, progress, 0.30F);
        poseStack.popPose();
    }

    /**
     * The same entity instance serves every block with the same type and baby flag, so it is moved
     * onto this block each call. Copying the current values into the old rotation and position
     * fields leaves nothing for partialTick to interpolate. Health becomes 25% of max, kept
     * between 1 and max: max 20 gives 5, and max 2 gives 1. The walk animation is zeroed so the
     * limbs don't swing.
     */
    private static void prepareSourceEntity(FungalBiomassBlockEntity blockEntity, Entity source) {
        source.tickCount = 0;
        source.setPos(blockEntity.getBlockPos().getX() + 0.5D, blockEntity.getBlockPos().getY(), blockEntity.getBlockPos().getZ() + 0.5D);
        source.setYRot(0.0F);
        source.setXRot(0.0F);
        source.yRotO = source.getYRot();
        source.xRotO = source.getXRot();
        source.xOld = source.getX();
        source.yOld = source.getY();
        source.zOld = source.getZ();
        if (source instanceof LivingEntity living) {
            living.yBodyRot = source.getYRot();
            living.yBodyRotO = living.yBodyRot;
            living.yHeadRot = source.getYRot();
            living.yHeadRotO = living.yHeadRot;
            living.setHealth(Math.max(1.0F, Math.min(living.getMaxHealth(), living.getMaxHealth() * 0.25F)));
            living.walkAnimation.setSpeed(0.0F);
            living.walkAnimation.update(0.0F, 1.0F);
        }
    }

    private void renderMushroomGrowth(long seed, int fragment, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                      float progress, float radius) {
        // Mushrooms appear after progress 0.22 and reach full growth at 0.94.
        float growth = Mth.clamp((progress - 0.22F) / 0.72F, 0.0F, 1.0F);
        if (growth <= 0.0F) {
            return;
        }
        // Fragment 0 allows up to 8 mushrooms and other fragments up to 5. Example: progress 0.58
        // gives growth 0.5, so 4 on the shell and 3 elsewhere.
        int maxMushrooms = 1 + Mth.floor(growth * (fragment == 0 ? 7.0F : 4.0F));
        for (int mushroomIndex = 0; mushroomIndex < maxMushrooms; mushroomIndex++) {
            // Each candidate is kept with probability growth * 0.92 + 0.08, which is 0.54 at
            // growth 0.5.
            if (randomUnit(seed, fragment, 9 + mushroomIndex * 17) > growth * 0.92D + 0.08D) {
                continue;
            }
            // Each mushroom's salts are offset by 17 per index and span 9 to 17 within that range,
            // so two indices never share a salt.
            double angle = randomUnit(seed, fragment, 11 + mushroomIndex * 17) * Math.PI * 2.0D;
            // The spread radius grows from 35% to 100% of radius as growth rises.
            double distance = Math.sqrt(randomUnit(seed, fragment, 12 + mushroomIndex * 17))
                    * radius * Mth.lerp(growth, 0.35F, 1.0F);
            poseStack.pushPose();
            // Each mushroom is lifted a seeded 0.08 to 0.28 and lowered slightly as progress
            // rises.
            poseStack.translate(Math.cos(angle) * distance,
                    Mth.lerp(randomUnit(seed, fragment, 13 + mushroomIndex * 17), 0.08D, 0.28D) - progress * 0.025D,
                    Math.sin(angle) * distance);
            poseStack.mulPose(Axis.YP.rotationDegrees((float) (randomUnit(seed, fragment, 14 + mushroomIndex * 17) * 360.0D)));
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Mth.lerp(randomUnit(seed, fragment, 15 + mushroomIndex * 17),
                    -18.0D, 18.0D)));
            poseStack.mulPose(Axis.ZP.rotationDegrees((float) Mth.lerp(randomUnit(seed, fragment, 16 + mushroomIndex * 17),
                    -18.0D, 18.0D)));
            // The size is a seeded 0.045 to 0.130, scaled from 0.45x to 1.35x by growth.
            float scale = (float) Mth.lerp(randomUnit(seed, fragment, 17 + mushroomIndex * 17), 0.045D, 0.130D)
                    * Mth.lerp(growth, 0.45F, 1.35F);
            // Caps are red when the roll is at least 0.72, which is about 28% of mushrooms.
            renderMiniMushroom(randomUnit(seed, fragment, 10 + mushroomIndex * 17) >= 0.72D, scale, poseStack, buffer, packedLight);
            poseStack.popPose();
        }
    }

    /**
     * The stem is a centred box 0.38 wide and 0.72 tall, in units of scale. The cap is full width
     * and 0.38 tall, starting at 0.42 so it overlaps the top of the stem. The cap's lift is
     * applied before its scale, so it is in the parent's units.
     */
    private void renderMiniMushroom(boolean red, float scale, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.scale(scale * 0.38F, scale * 0.72F, scale * 0.38F);
        poseStack.translate(-0.5D, 0.0D, -0.5D);
        renderSingleBlock(Blocks.MUSHROOM_STEM.defaultBlockState(), poseStack, buffer, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.0D, scale * 0.42D, 0.0D);
        poseStack.scale(scale, scale * 0.38F, scale);
        poseStack.translate(-0.5D, 0.0D, -0.5D);
        renderSingleBlock(red ? Blocks.RED_MUSHROOM_BLOCK.defaultBlockState() : Blocks.BROWN_MUSHROOM_BLOCK.defaultBlockState(),
                poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    /**
     * Draws five thin pale-green segments at alpha 0.34 through the lines render type. Their
     * endpoints lie within ±0.45 horizontally and -0.08 to 0.18 vertically in the current pose.
     * The plain buffer is used, so the texture swap never touches them.
     */
    private static void renderFungalVeil(long seed, int fragment, PoseStack poseStack, MultiBufferSource buffer) {
        VertexConsumer lines = buffer.getBuffer(RenderType.lines());
        PoseStack.Pose pose = poseStack.last();
        for (int line = 0; line < 5; line++) {
            Vec3 start = new Vec3(Mth.lerp(randomUnit(seed, fragment, 20 + line * 4), -0.45D, 0.45D),
                    Mth.lerp(randomUnit(seed, fragment, 21 + line * 4), -0.08D, 0.18D),
                    Mth.lerp(randomUnit(seed, fragment, 22 + line * 4), -0.45D, 0.45D));
            Vec3 end = new Vec3(Mth.lerp(randomUnit(seed, fragment, 23 + line * 4), -0.45D, 0.45D),
                    Mth.lerp(randomUnit(seed, fragment, 24 + line * 4), -0.08D, 0.18D),
                    Mth.lerp(randomUnit(seed, fragment, 25 + line * 4), -0.45D, 0.45D));
            renderLine(lines, pose, start, end, 0.48F, 0.58F, 0.42F, 0.34F);
        }
    }

    /**
     * Both vertices carry the segment direction as their normal, and the lines render type uses it
     * to orient the line. Segments shorter than 0.01 use straight up instead of a normalized
     * near-zero vector.
     */
    private static void renderLine(VertexConsumer lines, PoseStack.Pose pose, Vec3 start, Vec3 end,
                                   float red, float green, float blue, float alpha) {
        Vec3 normal = end.subtract(start);
        if (normal.lengthSqr() < 0.0001D) {
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            normal = normal.normalize();
        }
        lines.addVertex(pose, (float) start.x, (float) start.y, (float) start.z)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        lines.addVertex(pose, (float) end.x, (float) end.y, (float) end.z)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    // Deterministic hash of (seed, fragment, salt) mapped to [0, 1)
    private static double randomUnit(long seed, int fragment, int salt) {
        // Fragment and salt are mixed in with different multipliers before the shift-xor-multiply
        // rounds spread the bits.
        long value = seed + fragment * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return (value >>> 11) * 1.1102230246251565E-16D;
    }

    /**
     * Only models of LivingEntityRenderer are walked; any other renderer yields no parts, so
     * nothing detaches. Each ModelPart field is the root of a depth-first walk, and seenParts
     * keeps a part reachable by several paths from being listed twice. One PoseStack accumulates
     * translateAndRotate down the tree, so each box ends up in model space. Fields that can't be
     * read are skipped.
     */
    @SuppressWarnings("unchecked")
    private List<ModelPartHandle> modelParts(EntityRenderer<? super Entity> renderer) {
        if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
            EntityModel<?> model = livingRenderer.getModel();
            List<Field> fields = modelPartFields.computeIfAbsent(model.getClass(), FungalBiomassBlockEntityRenderer::findModelPartFields);
            if (fields.isEmpty()) {
                return List.of();
            }
            List<ModelPartHandle> parts = new ArrayList<>();
            Set<ModelPart> seenParts = new HashSet<>();
            PoseStack poseStack = new PoseStack();
            for (Field field : fields) {
                try {
                    Object value = field.get(model);
                    if (value instanceof ModelPart part) {
                        collectModelPartHandles(parts, seenParts, field.getName(), part, null, poseStack);
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
            return parts;
        }
        return List.of();
    }

    /**
     * Uses the same cached fields as modelParts. It stores each reachable part's pose once, then
     * resets that part to its rest pose. A renderer that is not a LivingEntityRenderer returns an
     * empty map, so restoring it does nothing.
     */
    private Map<ModelPart, PartPose> captureModelPoseAndReset(EntityRenderer<? super Entity> renderer) {
        if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
            EntityModel<?> model = livingRenderer.getModel();
            List<Field> fields = modelPartFields.computeIfAbsent(model.getClass(), FungalBiomassBlockEntityRenderer::findModelPartFields);
            Map<ModelPart, PartPose> poses = new HashMap<>();
            Set<ModelPart> seenParts = new HashSet<>();
            for (Field field : fields) {
                try {
                    Object value = field.get(model);
                    if (value instanceof ModelPart part) {
                        capturePartPoseAndReset(part, poses, seenParts);
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
            return poses;
        }
        return Map.of();
    }

    private void capturePartPoseAndReset(ModelPart part, Map<ModelPart, PartPose> poses, Set<ModelPart> seenParts) {
        // Guards against storing or resetting the same part twice when several fields share it.
        if (!seenParts.add(part)) {
            return;
        }
        // The pose is stored before resetPose overwrites it.
        poses.put(part, part.storePose());
        part.resetPose();
        for (ModelPart child : modelPartChildren(part).values()) {
            capturePartPoseAndReset(child, poses, seenParts);
        }
    }

    private static void restoreModelPose(Map<ModelPart, PartPose> poses) {
        for (Map.Entry<ModelPart, PartPose> entry : poses.entrySet()) {
            entry.getKey().loadPose(entry.getValue());
        }
    }

    /**
     * Depth-first walk that records each part's parent for the scoring below. Names are the field
     * name for roots, "parent/key" for children, and "parent_child_i" when a key is blank. The
     * push and pop stop siblings from inheriting each other's transforms.
     */
    private void collectModelPartHandles(List<ModelPartHandle> parts, Set<ModelPart> seenParts, String name,
                                         ModelPart part, ModelPartHandle parent, PoseStack poseStack) {
        if (!seenParts.add(part)) {
            return;
        }
        poseStack.pushPose();
        part.translateAndRotate(poseStack);
        ModelPartHandle handle = new ModelPartHandle(name, part, parent, geometryOf(part, poseStack.last()));
        parts.add(handle);
        int childIndex = 0;
        for (Map.Entry<String, ModelPart> child : modelPartChildren(part).entrySet()) {
            String childName = child.getKey() == null || child.getKey().isBlank() ? name + "_child_" + childIndex : name + "/" + child.getKey();
            collectModelPartHandles(parts, seenParts, childName, child.getValue(), handle, poseStack);
            childIndex++;
        }
        poseStack.popPose();
    }

    private void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        blockRenderer.renderSingleBlock(state, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Walks the class and its superclasses up to Object, collecting declared fields whose type is
     * exactly ModelPart and making each one accessible. Arrays, lists and subclass-typed fields
     * are not matched.
     */
    private static List<Field> findModelPartFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = modelClass; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() == ModelPart.class) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Parts without cubes are dropped, then the body core and container parts are excluded. If
     * that leaves nothing, every part with cubes becomes detachable. The container test counts
     * against the full list, including cubeless parts.
     */
    private static List<ModelPartHandle> detachableModelParts(List<ModelPartHandle> parts) {
        if (parts.isEmpty()) {
            return List.of();
        }
        List<ModelPartHandle> canonicalParts = canonicalModelParts(parts);
        ModelPartHandle bodyCore = bodyCorePart(canonicalParts);
        List<ModelPartHandle> result = new ArrayList<>();
        for (ModelPartHandle part : canonicalParts) {
            if (part.part() != bodyCore.part() && !isContainerModelPart(part, parts)) {
                result.add(part);
            }
        }
        return result.isEmpty() ? canonicalParts : result;
    }

    /**
     * The highest score wins, and ties keep the earlier part. The score adds log volume × 1.45,
     * centrality × 1.25, and 3 × closeness of the part's centre to 48% of the overall Y span. It
     * subtracts 2.2 when the centre is in the bottom 25% or above 78% of that span, and 0.35 for
     * child parts. Example: a centred root at 0.48 with volume 100 scores about 1.45 * 4.62 + 1.25
     * + 3 ≈ 10.9.
     */
    private static ModelPartHandle bodyCorePart(List<ModelPartHandle> parts) {
        if (parts.isEmpty()) {
            return null;
        }
        PartGeometry whole = combinedGeometry(parts);
        double centerX = whole.centerX();
        double centerY = whole.centerY();
        double centerZ = whole.centerZ();
        ModelPartHandle best = parts.getFirst();
        double bestScore = Double.NEGATIVE_INFINITY;
        // The diagonal of the combined box, at least 1, is used to normalize distances.
        double maxReach = Math.max(1.0D, Math.sqrt(square(whole.sizeX()) + square(whole.sizeY()) + square(whole.sizeZ())));
        // The small floor keeps a flat model from dividing by zero.
        double height = Math.max(0.001D, whole.sizeY());
        for (ModelPartHandle part : parts) {
            PartGeometry geometry = part.geometry();
            double distance = Math.sqrt(square(geometry.centerX() - centerX)
                    + square(geometry.centerY() - centerY)
                    + square(geometry.centerZ() - centerZ));
            double volumeBias = Math.log1p(geometry.volume());
            double centrality = 1.0D - Mth.clamp(distance / maxReach, 0.0D, 1.0D);
            double normalizedY = (geometry.centerY() - whole.minY()) / height;
            double bodyBand = 1.0D - Mth.clamp(Math.abs(normalizedY - 0.48D) / 0.48D, 0.0D, 1.0D);
            double endPenalty = normalizedY < 0.25D || normalizedY > 0.78D ? 2.20D : 0.0D;
            double childPenalty = part.parent() == null ? 0.0D : 0.35D;
            double score = volumeBias * 1.45D + centrality * 1.25D + bodyBand * 3.00D - endPenalty - childPenalty;
            if (score > bestScore) {
                bestScore = score;
                best = part;
            }
        }
        return best;
    }

    /**
     * Unions the part boxes; it returns EMPTY if no part has cubes.
     */
    private static PartGeometry combinedGeometry(List<ModelPartHandle> parts) {
        GeometryAccumulator accumulator = new GeometryAccumulator();
        for (ModelPartHandle part : parts) {
            accumulator.add(part.geometry());
        }
        return accumulator.toGeometry();
    }

    private static List<ModelPartHandle> canonicalModelParts(List<ModelPartHandle> parts) {
        List<ModelPartHandle> canonical = new ArrayList<>();
        for (ModelPartHandle part : parts) {
            if (part.geometry().cubeCount() <= 0) {
                continue;
            }
            canonical.add(part);
        }
        return canonical;
    }

    /**
     * Ascending priority, so the lowest values detach first. Ties are broken by a seeded value
     * from the part's stable geometry hash (salt 101), so the order is the same every frame.
     */
    private static List<ModelPartHandle> chooseDetachedParts(List<ModelPartHandle> parts, long seed, int count) {
        if (count <= 0 || parts.isEmpty()) {
            return List.of();
        }
        List<ModelPartHandle> sorted = new ArrayList<>(parts);
        sorted.sort(Comparator
                .comparingDouble((ModelPartHandle part) -> detachmentPriority(part, parts, seed))
                .thenComparingDouble(part -> randomUnit(seed, part.geometry().stableHash(), 101)));
        return new ArrayList<>(sorted.subList(0, Math.min(count, sorted.size())));
    }

    /**
     * Lower values detach earlier. The terms are +0.45 when smallerThanParentOrChildren is false,
     * +0.18 times a log-volume term that saturates at 1, -0.32 times the distance from the centre
     * over the reach, -0.72 times the normalized Y, and up to +0.12 of seeded jitter. Example: a
     * small part (volume 8) at distance ratio 0.5 and normalized Y 0.9 gives 0.044 - 0.16 - 0.648
     * ≈ -0.76 plus jitter.
     */
    private static double detachmentPriority(ModelPartHandle part, List<ModelPartHandle> parts, long seed) {
        PartGeometry whole = combinedGeometry(parts);
        double maxReach = Math.max(1.0D, Math.sqrt(square(whole.sizeX()) + square(whole.sizeY()) + square(whole.sizeZ())));
        double centerDistance = Math.sqrt(square(part.geometry().centerX() - whole.centerX())
                + square(part.geometry().centerY() - whole.centerY())
                + square(part.geometry().centerZ() - whole.centerZ()));
        double outerBias = centerDistance / maxReach;
        double normalizedY = Mth.clamp((part.geometry().centerY() - whole.minY()) / Math.max(0.001D, whole.sizeY()), 0.0D, 1.0D);
        double smallerBias = smallerThanParentOrChildren(part, parts) ? 0.0D : 0.45D;
        double volumeBias = Mth.clamp(Math.log1p(part.geometry().volume()) / 9.0D, 0.0D, 1.0D);
        return smallerBias + volumeBias * 0.18D - outerBias * 0.32D - normalizedY * 0.72D
                + randomUnit(seed, part.geometry().stableHash(), 100) * 0.12D;
    }

    /**
     * True when the part has at most 82% of its parent's volume. Otherwise it is false as soon as
     * any child is under 82% of this part's volume, and true if no child is. A root with no
     * much-smaller children counts as true.
     */
    private static boolean smallerThanParentOrChildren(ModelPartHandle part, List<ModelPartHandle> parts) {
        if (part.parent() != null && part.geometry().volume() <= part.parent().geometry().volume() * 0.82D) {
            return true;
        }
        for (ModelPartHandle other : parts) {
            if (other.parent() != null && other.parent().part() == part.part()
                    && other.geometry().volume() < part.geometry().volume() * 0.82D) {
                return false;
            }
        }
        return true;
    }

    /**
     * The snapshot is keyed by ModelPart identity, so duplicate handles share one entry.
     */
    private static Map<ModelPart, PartRenderState> captureRenderState(List<ModelPartHandle> parts) {
        Map<ModelPart, PartRenderState> visibility = new HashMap<>();
        for (ModelPartHandle part : parts) {
            visibility.put(part.part(), new PartRenderState(part.part().visible, part.part().skipDraw));
        }
        return visibility;
    }

    private static void restoreRenderState(Map<ModelPart, PartRenderState> visibility) {
        for (Map.Entry<ModelPart, PartRenderState> entry : visibility.entrySet()) {
            entry.getKey().visible = entry.getValue().visible();
            entry.getKey().skipDraw = entry.getValue().skipDraw();
        }
    }

    /**
     * visible is kept true so children are still walked. skipDraw hides only the part's own cubes,
     * so a detached part's children that are not detached themselves still draw on the shell.
     */
    private static void hideDetachedParts(List<ModelPartHandle> allParts, List<ModelPartHandle> detachedParts) {
        for (ModelPartHandle part : allParts) {
            if (belongsToDetachedPart(part, detachedParts)) {
                part.part().visible = true;
                part.part().skipDraw = true;
            }
        }
    }

    private static boolean belongsToDetachedPart(ModelPartHandle part, List<ModelPartHandle> detachedParts) {
        for (ModelPartHandle detached : detachedParts) {
            if (shouldRenderDetachedPart(part, detached)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by ModelPart identity, not by name or geometry.
     */
    private static boolean shouldRenderDetachedPart(ModelPartHandle part, ModelPartHandle detached) {
        return part.part() == detached.part();
    }

    private record PartRenderState(boolean visible, boolean skipDraw) {
    }

    /**
     * Handles are built in collectModelPartHandles; the parent link is read by the core and detach
     * scoring.
     */
    private record ModelPartHandle(String name, ModelPart part, ModelPartHandle parent, PartGeometry geometry) {
        private ModelPartHandle {
            name = name == null ? "" : name;
        }
    }

    /**
     * Keeps running axis-aligned bounds. They start at ±infinity so the first corner sets them.
     */
    private static final class GeometryAccumulator {
        private int cubeCount;
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        /**
         * All eight corners are transformed, so a rotated cube still gets a box that encloses it.
         */
        private void add(PoseStack.Pose pose, ModelPart.Cube cube) {
            addCorner(pose, cube.minX, cube.minY, cube.minZ);
            addCorner(pose, cube.minX, cube.minY, cube.maxZ);
            addCorner(pose, cube.minX, cube.maxY, cube.minZ);
            addCorner(pose, cube.minX, cube.maxY, cube.maxZ);
            addCorner(pose, cube.maxX, cube.minY, cube.minZ);
            addCorner(pose, cube.maxX, cube.minY, cube.maxZ);
            addCorner(pose, cube.maxX, cube.maxY, cube.minZ);
            addCorner(pose, cube.maxX, cube.maxY, cube.maxZ);
            cubeCount++;
        }

        private void addCorner(PoseStack.Pose pose, float x, float y, float z) {
            // Cube corners are in pixels and the pose's pivots in blocks, so the corner goes in as
            // blocks and the result comes back in pixels.
            Vector4f transformed = new Vector4f(x / 16.0F, y / 16.0F, z / 16.0F, 1.0F).mul(pose.pose()).mul(16.0F);
            minX = Math.min(minX, transformed.x());
            minY = Math.min(minY, transformed.y());
            minZ = Math.min(minZ, transformed.z());
            maxX = Math.max(maxX, transformed.x());
            maxY = Math.max(maxY, transformed.y());
            maxZ = Math.max(maxZ, transformed.z());
        }

        /**
         * Unions a finished box into the bounds. Empty geometry is skipped so EMPTY's zero bounds
         * can't stretch the union.
         */
        private void add(PartGeometry geometry) {
            if (geometry.cubeCount() <= 0) {
                return;
            }
            cubeCount += geometry.cubeCount();
            minX = Math.min(minX, geometry.minX());
            minY = Math.min(minY, geometry.minY());
            minZ = Math.min(minZ, geometry.minZ());
            maxX = Math.max(maxX, geometry.maxX());
            maxY = Math.max(maxY, geometry.maxY());
            maxZ = Math.max(maxZ, geometry.maxZ());
        }

        /**
         * Returns EMPTY so callers never see infinite bounds.
         */
        private PartGeometry toGeometry() {
            if (cubeCount <= 0) {
                return PartGeometry.EMPTY;
            }
            return new PartGeometry(cubeCount, minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /**
     * An axis-aligned box in model pixel units, plus the number of cubes it covers.
     */
    private record PartGeometry(int cubeCount, double minX, double minY, double minZ,
                                double maxX, double maxY, double maxZ) {
        private static final PartGeometry EMPTY = new PartGeometry(0, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

        private double centerX() {
            return (minX + maxX) * 0.5D;
        }

        private double centerY() {
            return (minY + maxY) * 0.5D;
        }

        private double centerZ() {
            return (minZ + maxZ) * 0.5D;
        }

        private double sizeX() {
            return Math.max(0.0D, maxX - minX);
        }

        private double sizeY() {
            return Math.max(0.0D, maxY - minY);
        }

        private double sizeZ() {
            return Math.max(0.0D, maxZ - minZ);
        }

        /**
         * Floored at 0.001 so a flat part, with zero size on one axis, still has a positive volume
         * for log1p and division.
         */
        private double volume() {
            return Math.max(0.001D, sizeX() * sizeY() * sizeZ());
        }

        /**
         * Coordinates are quantized to 1/16 unit, so float differences smaller than that don't
         * change the value. The record's generated hashCode hashes the exact doubles instead.
         */
        private int stableHash() {
            int result = 17;
            result = 31 * result + cubeCount;
            result = 31 * result + quantized(minX);
            result = 31 * result + quantized(minY);
            result = 31 * result + quantized(minZ);
            result = 31 * result + quantized(maxX);
            result = 31 * result + quantized(maxY);
            result = 31 * result + quantized(maxZ);
            return result;
        }

        private static int quantized(double value) {
            return (int) Math.round(value * 16.0D);
        }
    }

    /**
     * A part is a container when the centres of three or more other parts lie inside its box.
     * Others that share its space, being concentric and similar in size or overlapping it by at
     * least 35% of the smaller volume, are not counted. Cubeless parts always count as containers.
     */
    private static boolean isContainerModelPart(ModelPartHandle part, List<ModelPartHandle> parts) {
        PartGeometry geometry = part.geometry();
        if (geometry.cubeCount() <= 0) {
            return true;
        }
        int contained = 0;
        for (ModelPartHandle other : parts) {
            if (other.part() == part.part()) {
                continue;
            }
            if (linkedVisualSpace(geometry, other.geometry())) {
                continue;
            }
            if (geometryContainsCenter(geometry, other.geometry())) {
                contained++;
            }
        }
        return contained >= 3;
    }

    private static boolean linkedVisualSpace(PartGeometry a, PartGeometry b) {
        return sameVisualSpace(a, b) || overlapShare(a, b) >= 0.35D;
    }

    /**
     * Centres must be within 14% of a's largest extent (at least 1), and every axis must pass
     * similarSize. An 8-unit cube allows a centre distance of 1.12. Only a's size sets the
     * threshold, so swapping the arguments can change the result.
     */
    private static boolean sameVisualSpace(PartGeometry a, PartGeometry b) {
        if (a.cubeCount() <= 0 || b.cubeCount() <= 0) {
            return false;
        }
        double centerDistance = Math.sqrt(square(a.centerX() - b.centerX())
                + square(a.centerY() - b.centerY())
                + square(a.centerZ() - b.centerZ()));
        double largestSize = Math.max(1.0D, Math.max(Math.max(a.sizeX(), a.sizeY()), a.sizeZ()));
        if (centerDistance > largestSize * 0.14D) {
            return false;
        }
        return similarSize(a.sizeX(), b.sizeX()) && similarSize(a.sizeY(), b.sizeY()) && similarSize(a.sizeZ(), b.sizeZ());
    }

    /**
     * Intersection volume divided by the smaller volume. A 4-unit cube fully inside an 8-unit cube
     * gives 64 / 64 = 1.0, and one half inside gives 0.5.
     */
    private static double overlapShare(PartGeometry a, PartGeometry b) {
        if (a.cubeCount() <= 0 || b.cubeCount() <= 0) {
            return 0.0D;
        }
        double x = Math.max(0.0D, Math.min(a.maxX(), b.maxX()) - Math.max(a.minX(), b.minX()));
        double y = Math.max(0.0D, Math.min(a.maxY(), b.maxY()) - Math.max(a.minY(), b.minY()));
        double z = Math.max(0.0D, Math.min(a.maxZ(), b.maxZ()) - Math.max(a.minZ(), b.minZ()));
        double overlap = x * y * z;
        return overlap / Math.max(0.001D, Math.min(a.volume(), b.volume()));
    }

    /**
     * The bounds are inclusive, so a centre lying exactly on a face counts as inside.
     */
    private static boolean geometryContainsCenter(PartGeometry container, PartGeometry inner) {
        if (container.cubeCount() <= 0 || inner.cubeCount() <= 0) {
            return false;
        }
        return inner.centerX() >= container.minX()
                && inner.centerX() <= container.maxX()
                && inner.centerY() >= container.minY()
                && inner.centerY() <= container.maxY()
                && inner.centerZ() >= container.minZ()
                && inner.centerZ() <= container.maxZ();
    }

    /**
     * Compares two sizes by ratio. 6 against 8 gives 1.33 and passes, while 6 against 8.1 gives
     * 1.35 and fails. Two near-zero sizes pass, and a near-zero size against a real one fails on
     * its huge ratio.
     */
    private static boolean similarSize(double a, double b) {
        double larger = Math.max(a, b);
        if (larger <= 0.001D) {
            return true;
        }
        double smaller = Math.max(0.001D, Math.min(a, b));
        return larger / smaller <= 1.34D;
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Boxes every cube of the part under the given pose; a part with no cubes gives EMPTY.
     */
    private PartGeometry geometryOf(ModelPart part, PoseStack.Pose pose) {
        GeometryAccumulator accumulator = new GeometryAccumulator();
        for (ModelPart.Cube cube : modelPartCubes(part)) {
            accumulator.add(pose, cube);
        }
        return accumulator.toGeometry();
    }

    @SuppressWarnings("unchecked")
    private Map<String, ModelPart> modelPartChildren(ModelPart part) {
        try {
            Field field = modelPartChildrenField;
            if (field == null) {
                field = ModelPart.class.getDeclaredField("children");
                field.setAccessible(true);
                modelPartChildrenField = field;
            }
            Object value = field.get(part);
            if (value instanceof Map<?, ?> map) {
                return (Map<String, ModelPart>) map;
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    private List<ModelPart.Cube> modelPartCubes(ModelPart part) {
        try {
            Field field = modelPartCubesField;
            if (field == null) {
                field = ModelPart.class.getDeclaredField("cubes");
                field.setAccessible(true);
                modelPartCubesField = field;
            }
            Object value = field.get(part);
            if (value instanceof List<?> list) {
                return (List<ModelPart.Cube>) list;
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
        return List.of();
    }

    private Entity getSourceEntity(FungalBiomassBlockEntity blockEntity) {
        String sourceTypeId = blockEntity.getBodySourceEntityTypeId();
        if (sourceTypeId == null || sourceTypeId.isBlank()) {
            return null;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        // The baby flag is part of the key, so adult and baby forms get separate instances.
        String cacheKey = sourceTypeId + "#" + blockEntity.isBodySourceBaby();
        return sourceEntityCache.compute(level, cacheKey, (id, cached) -> {
            // A cached entity is reused only while it belongs to the current level.
            if (cached != null && cached.level() == level) {
                return cached;
            }
            EntityType<?> type = EntityType.byString(sourceTypeId).orElse(null);
            // Unknown ids and the fungal crawler type get no source entity.
            if (type == null || type == GodEntities.FUNGAL_CRAWLER.get()) {
                return null;
            }
            // Creation is gated by FungalRenderResources.allowSourceCreation on the current game
            // time. A refused call yields null, so no body shell is drawn on that frame.
            if (!FungalRenderResources.allowSourceCreation(level.getGameTime())) {
                return null;
            }
            Entity created = type.create(level);
            if (created instanceof AgeableMob ageableMob) {
                ageableMob.setBaby(blockEntity.isBodySourceBaby());
            }
            return created;
        });
    }
}
