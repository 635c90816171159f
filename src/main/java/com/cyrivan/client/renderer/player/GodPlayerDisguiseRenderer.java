/*
 * Draws a player as a disguise during a living-entity pre-render event: a rooted plant built from
 * block states, a dolphin, or an End shulker or endermite that can carry the player's own skin
 * head. Each public render method pushes a pose, applies its transforms and draws baked vanilla
 * models into the event's buffer source. It then pops in a finally block, so the event's pose
 * stack stays balanced even when drawing throws. Plant height, yaw and block offset come from the
 * pose logic, fed with player flags and client plant state. The only state kept here is a
 * per-player shulker lid progress map, which resetSessionState clears.
 */
package com.cyrivan.client.renderer.player;

import com.cyrivan.client.ui.end.EndFormClientState;
import com.cyrivan.client.ui.plant.RootedPlantClientState;
import com.cyrivan.game.fungal.FungalMushroomShiftLogic;
import com.cyrivan.game.plant.root.RootedPlantPoseLogic;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.DolphinModel;
import net.minecraft.client.model.EndermiteModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.ShulkerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Static-only holder; the private constructor below blocks instantiation.
 */
public final class GodPlayerDisguiseRenderer {

	private static final ResourceLocation DOLPHIN_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/dolphin.png");
	private static final ResourceLocation SHULKER_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/shulker/shulker.png");
	private static final ResourceLocation ENDERMITE_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/endermite.png");
	/**
	 * Lid progress per player, from 0 (closed) to 1 (open), advanced once per shulker render call
	 * and so per frame rather than per tick; entries stay until resetSessionState clears them all.
	 */
	private static final Map<UUID, Float> SHULKER_OPEN_PROGRESS = new HashMap<>();

	private GodPlayerDisguiseRenderer() {
	}

	/**
	 * After clearing, the next shulker render for any player starts directly at its current open
	 * or closed target instead of animating toward it.
	 */
	public static void resetSessionState() {
		SHULKER_OPEN_PROGRESS.clear();
	}

	/**
	 * Vertices are shifted by -0.5 first, then rotated and then lifted, so the block turns about
	 * its own vertical centre line over the player's position.
	 */
	public static void renderRootedPlant(RenderLivingEvent.Pre event, Player player, BlockState state) {
		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();

		try {
			poseStack.translate(0.0D, rootedPlantVerticalOffset(player), 0.0D);
			poseStack.mulPose(Axis.YP.rotationDegrees(-rootedPlantYaw(player)));
			poseStack.translate(-0.5D, 0.0D, -0.5D);

			BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
			// When the client state lists parts, each part is drawn at its own offset and the
			// passed state is ignored; otherwise only the passed state is drawn.
			List<RootedPlantClientState.RootedPlantPart> parts = RootedPlantClientState.rootedParts(player.getUUID());
			if (!parts.isEmpty()) {
				for (RootedPlantClientState.RootedPlantPart part : parts) {
					BlockState partState = part.blockState();
					if (partState == null) {
						continue;
					}
					// This world position feeds the block offset and leaf-culling lookups; the
					// visual placement comes from the translate in the rotated frame below.
					BlockPos partPos = player.blockPosition().offset(part.x(), part.y(), part.z());
					poseStack.pushPose();
					try {
						poseStack.translate(part.x(), part.y(), part.z());
						renderRootedBlock(blockRenderer, partState, player, partPos, poseStack, event.getMultiBufferSource(), event.getPackedLight());
					} finally {
						poseStack.popPose();
					}
				}
			} else {
				renderRootedBlock(blockRenderer, state, player, player.blockPosition(), poseStack, event.getMultiBufferSource(), event.getPackedLight());
				// Double-height plants also render their upper half one block above.
				if (state.hasProperty(DoublePlantBlock.HALF)) {
					BlockState upper = state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);
					// This translate stays in effect until the outer pop, which is harmless
					// because the upper half is the last draw in this branch.
					poseStack.translate(0.0D, 1.0D, 0.0D);
					renderRootedBlock(blockRenderer, upper, player, player.blockPosition().above(), poseStack, event.getMultiBufferSource(), event.getPackedLight());
				}
			}
		} finally {
			poseStack.popPose();
		}
	}

	public static void renderWaterDolphin(RenderLivingEvent.Pre<?, ?> event, Player player) {
		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();

		try {
			float partialTick = event.getPartialTick();
			float viewYaw = Mth.rotLerp(partialTick, player.yRotO, player.getYRot());
			// The lift plus the 180-degree Z flip matches how entity renderers prepare models,
			// whose geometry is authored with Y pointing down.
			poseStack.translate(0.0D, 1.47D, 0.0D);
			poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - viewYaw));
			poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
			poseStack.scale(0.95F, 0.95F, 0.95F);

			// The layer is baked and a new model built on every call, so no model state carries
			// over between frames.
			ModelPart dolphinRoot = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.DOLPHIN);
			DolphinModel<Player> dolphinModel = new DolphinModel<>(dolphinRoot);
			float animationTime = player.tickCount + partialTick;
			float viewPitch = Mth.rotLerp(partialTick, player.xRotO, player.getXRot());
			// Limb swing and head yaw are zero because yaw is already in the pose; the view pitch
			// is passed as the head pitch.
			dolphinModel.setupAnim(player, 0.0F, 0.0F, animationTime, 0.0F, viewPitch);

			VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(DOLPHIN_TEXTURE));
			dolphinModel.renderToBuffer(poseStack, consumer, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
			// Called inside this pushed pose, so the item inherits the dolphin's lift, yaw, flip
			// and 0.95 scale.
			renderWaterDolphinHeldItem(event, player);
		} finally {
			poseStack.popPose();
		}
	}

	public static void renderEndShulker(RenderLivingEvent.Pre<?, ?> event, Player player) {
		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();

		try {
			// An id that names no direction gives null here and falls back to DOWN.
			Direction face = Direction.byName(EndFormClientState.shulkerFaceId(player.getUUID()));
			if (face == null) {
				face = Direction.DOWN;
			}

			boolean shulkerOpen = EndFormClientState.isShulkerOpen(player.getUUID());
			// Must run once per render: each call moves the stored progress a further step.
			float openProgress = smoothShulkerOpenProgress(player.getUUID(), shulkerOpen);
			// Lid lift and twist follow the open progress; a fully open lid bobs over time.
			float lidAngle = (0.5F + openProgress) * Mth.PI;
			float lidWave = -1.0F + Mth.sin(lidAngle);
			float ageInTicks = player.tickCount + event.getPartialTick();
			// Example: progress 0 gives lidAngle π/2 and a lid height of 16 + 8 = 24 model units;
			// progress 1 gives 1.5π and 16 - 8 = 8. The bob turns on as soon as progress is above
			// zero, because lidAngle then exceeds π.
			float lidBob = lidAngle > Mth.PI ? Mth.sin(ageInTicks * 0.1F) * 0.7F : 0.0F;

			// The shell is shifted half a block against the face's step and rotated about the
			// point half a block up; for DOWN the step Y is -1, so the shift is +0.5.
			poseStack.translate(-face.getStepX() * 0.5D, -face.getStepY() * 0.5D, -face.getStepZ() * 0.5D);
			poseStack.rotateAround(face.getRotation(), 0.0F, 0.5F, 0.0F);

			ModelPart shulkerRoot = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.SHULKER);
			// The lid is part of the same root the model wraps, so positioning it here changes
			// what renderToBuffer draws.
			ModelPart shulkerLid = shulkerRoot.getChild("lid");
			ShulkerModel shulkerModel = new ShulkerModel(shulkerRoot);
			shulkerLid.setPos(0.0F, 16.0F + Mth.sin(lidAngle) * 8.0F + lidBob, 0.0F);
			// Example: at progress 1 lidWave is -2, so the twist is 16 × π × 0.125 = 2π, a full
			// turn; below 0.3 progress there is no twist.
			shulkerLid.yRot = openProgress > 0.3F ? lidWave * lidWave * lidWave * lidWave * Mth.PI * 0.125F : 0.0F;

			VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(SHULKER_TEXTURE));
			shulkerModel.renderToBuffer(poseStack, consumer, event.getPackedLight(), OverlayTexture.NO_OVERLAY);

			if (EndFormClientState.isShulkerHeadEnabled(player.getUUID())) {
				renderShulkerPlayerHead(event, player, face, lidBob, openProgress);
			} else {
				ModelPart head = shulkerModel.getHead();
				// The head turns relative to the shell's facing; wrapDegrees keeps the difference
				// within -180..180 before the conversion to radians.
				head.yRot = Mth.wrapDegrees(Mth.rotLerp(event.getPartialTick(), player.yHeadRotO, player.yHeadRot) - shulkerBodyYaw(face)) * Mth.DEG_TO_RAD;
				head.xRot = Mth.lerp(event.getPartialTick(), player.xRotO, player.getXRot()) * Mth.DEG_TO_RAD;
				head.render(poseStack, consumer, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
			}
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Uses the same lift-and-flip layout as the dolphin, with no scale; walk position and speed
	 * drive the segment motion.
	 */
	public static void renderEndEndermite(RenderLivingEvent.Pre<?, ?> event, Player player) {
		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();

		try {
			float partialTick = event.getPartialTick();
			float viewYaw = Mth.rotLerp(partialTick, player.yRotO, player.getYRot());
			poseStack.translate(0.0D, 1.5D, 0.0D);
			poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - viewYaw));
			poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));

			EndermiteModel<Player> endermiteModel = new EndermiteModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.ENDERMITE));
			endermiteModel.setupAnim(player, player.walkAnimation.position(partialTick), player.walkAnimation.speed(partialTick), player.tickCount + partialTick, 0.0F, 0.0F);

			VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(ENDERMITE_TEXTURE));
			endermiteModel.renderToBuffer(poseStack, consumer, event.getPackedLight(), OverlayTexture.NO_OVERLAY);

			if (EndFormClientState.isEndermiteHeadEnabled(player.getUUID())) {
				renderEndermitePlayerHead(event, player);
			}
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Crouching, entity scale and the potted flag alone decide the lift.
	 */
	public static double rootedPlantVerticalOffset(Player player) {
		return RootedPlantPoseLogic.verticalOffset(
				player.isCrouching(),
				player.getScale(),
				RootedPlantClientState.isPotted(player.getUUID()));
	}

	public static float rootedPlantYaw(Player player) {
		// A block state that isCap accepts is never rotated, whatever way the player faces.
		if (FungalMushroomShiftLogic.isCap(RootedPlantClientState.rootedBlockState(player.getUUID()))) {
			return 0.0F;
		}

		return RootedPlantPoseLogic.yaw(
				player.yBodyRot,
				player.isShiftKeyDown(),
				RootedPlantClientState.isPotted(player.getUUID()));
	}

	/**
	 * Leaves go through the culling path first; only when it declines is the block drawn with the
	 * event's packed light.
	 */
	private static void renderRootedBlock(BlockRenderDispatcher blockRenderer, BlockState state, Player player, BlockPos pos, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		if (renderRootedPlantBlockWithWorldCulling(blockRenderer, state, player, pos, poseStack, bufferSource, OverlayTexture.NO_OVERLAY)) {
			return;
		}

		// The block state's position-based offset is applied only when the pose logic asks for it.
		Vec3 offset = usesRootedPlantBlockOffset(player) ? state.getOffset(player.level(), pos) : Vec3.ZERO;
		poseStack.pushPose();
		try {
			poseStack.translate(offset.x, offset.y, offset.z);
			renderSingleBlock(blockRenderer, state, poseStack, bufferSource, packedLight);
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Public so other code can use it; the leaves path below reads it inverted.
	 */
	public static boolean usesRootedPlantBlockOffset(Player player) {
		return RootedPlantPoseLogic.usesBlockOffset(
				player.isShiftKeyDown(),
				RootedPlantClientState.isPotted(player.getUUID()));
	}

	// Leaves are tesselated against the client level so their faces are culled like world blocks.
	private static boolean renderRootedPlantBlockWithWorldCulling(BlockRenderDispatcher blockRenderer, BlockState state, Player player, BlockPos pos, PoseStack poseStack, MultiBufferSource bufferSource, int packedOverlay) {
		// Returns false for non-leaves or a level that isn't a ClientLevel, so the caller draws
		// normally; true means the block has already been drawn.
		if (!state.is(BlockTags.LEAVES) || !(player.level() instanceof ClientLevel level)) {
			return false;
		}

		var model = blockRenderer.getBlockModel(state);
		// The same seed goes to both the random source and the seed argument, so the model variant
		// matches what the world would pick at pos.
		long seed = state.getSeed(pos);
		// tesselateBlock applies the state's own offset, so when the pose logic wants none, that
		// vector is translated away first to cancel it.
		Vec3 offset = usesRootedPlantBlockOffset(player) ? Vec3.ZERO : state.getOffset(level, pos);

		poseStack.pushPose();
		try {
			poseStack.translate(-offset.x, -offset.y, -offset.z);
			// Lighting here comes from the level around pos; the event's packed light is not used
			// on this path.
			blockRenderer.getModelRenderer().tesselateBlock(
					level,
					model,
					state,
					pos,
					poseStack,
					bufferSource.getBuffer(rootedPlantLeavesRenderType()),
					false,
					RandomSource.create(seed),
					seed,
					packedOverlay);
		} finally {
			poseStack.popPose();
		}
		return true;
	}

	private static RenderType rootedPlantLeavesRenderType() {
		// FAST graphics draws leaves opaque with the solid type; other modes use mipped cutout so
		// transparent pixels are dropped.
		return Minecraft.getInstance().options.graphicsMode().get() == GraphicsStatus.FAST
				? RenderType.solid()
				: RenderType.cutoutMipped();
	}

	private static void renderSingleBlock(BlockRenderDispatcher dispatcher, BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		dispatcher.renderSingleBlock(state, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
	}

	private static float smoothShulkerOpenProgress(UUID playerId, boolean open) {
		// A player seen for the first time starts at the target, so no animation plays on first
		// sight.
		float current = SHULKER_OPEN_PROGRESS.getOrDefault(playerId, open ? 1.0F : 0.0F);
		float target = open ? 1.0F : 0.0F;
		// Each call closes 28% of the remaining gap. From closed to open the gap goes 1, 0.72,
		// 0.518 and so on, first falling below 0.01 on the 15th call, which then snaps to 1.
		float next = Mth.lerp(0.28F, current, target);
		if (Math.abs(next - target) < 0.01F) {
			next = target;
		}
		SHULKER_OPEN_PROGRESS.put(playerId, next);
		return next;
	}

	private static void renderShulkerPlayerHead(RenderLivingEvent.Pre<?, ?> event, Player player, Direction face, float lidBob, float openProgress) {
		// Skin lookup needs an AbstractClientPlayer; any other player gets no head.
		if (!(player instanceof AbstractClientPlayer clientPlayer)) {
			return;
		}

		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();
		try {
			// Example: closed sits at 0.95 and fully open at 0.95 - 0.36 = 0.59 blocks; lidBob is
			// divided by 16 to turn model pixels into blocks.
			poseStack.translate(0.0D, 0.95D - (0.36D * openProgress) + (lidBob / 16.0F), 0.0D);
			poseStack.scale(0.75F, 0.75F, 0.75F);

			float headYaw = Mth.wrapDegrees(Mth.rotLerp(event.getPartialTick(), player.yHeadRotO, player.yHeadRot) - shulkerBodyYaw(face));
			float headPitch = Mth.lerp(event.getPartialTick(), player.xRotO, player.getXRot());
			PlayerModel<AbstractClientPlayer> headModel = createPlayerHeadModel(headYaw, headPitch);
			// The event's renderer must be a PlayerRenderer; the cast throws otherwise.
			ResourceLocation skinTexture = ((PlayerRenderer) event.getRenderer()).getTextureLocation(clientPlayer);
			VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(skinTexture));
			headModel.head.render(poseStack, consumer, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
			headModel.hat.render(poseStack, consumer, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * The switch covers all six directions; UP and DOWN add no body yaw.
	 */
	private static float shulkerBodyYaw(Direction face) {
		return switch (face) {
			case NORTH -> 180.0F;
			case SOUTH -> 0.0F;
			case WEST -> 90.0F;
			case EAST -> -90.0F;
			case UP, DOWN -> 0.0F;
		};
	}

	private static void renderEndermitePlayerHead(RenderLivingEvent.Pre<?, ?> event, Player player) {
		if (!(player instanceof AbstractClientPlayer clientPlayer)) {
			return;
		}

		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();
		try {
			poseStack.translate(0.0D, 1.42D, -0.295D);
			poseStack.scale(0.28F, 0.28F, 0.28F);

			// The yaw is head yaw minus interpolated body yaw and is not wrapped, unlike the
			// shulker head's.
			float headYaw = Mth.rotLerp(event.getPartialTick(), player.yHeadRotO, player.yHeadRot) - Mth.rotLerp(event.getPartialTick(), player.yBodyRotO, player.yBodyRot);
			float headPitch = Mth.lerp(event.getPartialTick(), player.xRotO, player.getXRot());
			PlayerModel<AbstractClientPlayer> headModel = createPlayerHeadModel(headYaw, headPitch);
			ResourceLocation skinTexture = ((PlayerRenderer) event.getRenderer()).getTextureLocation(clientPlayer);
			VertexConsumer consumer = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(skinTexture));
			headModel.head.render(poseStack, consumer, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
			headModel.hat.render(poseStack, consumer, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
		} finally {
			poseStack.popPose();
		}
	}

	private static PlayerModel<AbstractClientPlayer> createPlayerHeadModel(float headYawDegrees, float headPitchDegrees) {
		ModelPart headRoot = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER);
		// A fresh model is built per call with the non-slim layout; only its head and hat are
		// drawn.
		PlayerModel<AbstractClientPlayer> headModel = new PlayerModel<>(headRoot, false);
		headModel.head.yRot = headYawDegrees * Mth.DEG_TO_RAD;
		headModel.head.xRot = headPitchDegrees * Mth.DEG_TO_RAD;
		// The hat copies the head's rotation so the overlay layer stays aligned.
		headModel.hat.yRot = headModel.head.yRot;
		headModel.hat.xRot = headModel.head.xRot;
		// Zeroing y puts the head's pivot at the pose origin, so the caller's translate alone sets
		// its height.
		headModel.head.y = 0.0F;
		headModel.hat.y = 0.0F;
		return headModel;
	}

	private static void renderWaterDolphinHeldItem(RenderLivingEvent.Pre<?, ?> event, Player player) {
		ItemStack heldItem = player.getMainHandItem();
		// The offhand is used only when the main hand is empty; with both empty nothing is drawn.
		if (heldItem.isEmpty()) {
			heldItem = player.getOffhandItem();
		}
		if (heldItem.isEmpty()) {
			return;
		}

		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();
		try {
			poseStack.translate(0.0D, 0.22D, -0.63D);
			// The item is laid flat and turned to face forward, then drawn in the FIXED display
			// context at 0.55 scale.
			poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
			poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
			poseStack.scale(0.55F, 0.55F, 0.55F);

			ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
			var model = itemRenderer.getModel(heldItem, player.level(), player, player.getId());
			itemRenderer.render(
					heldItem,
					ItemDisplayContext.FIXED,
					false,
					poseStack,
					event.getMultiBufferSource(),
					event.getPackedLight(),
					OverlayTexture.NO_OVERLAY,
					model);
		} finally {
			poseStack.popPose();
		}
	}
}
