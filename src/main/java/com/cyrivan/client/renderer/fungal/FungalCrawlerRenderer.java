/*
 * Draws a fungal crawler in one of two forms: a borrowed body, which is a shared template entity
 * of the crawler's source type posed as a dragged ragdoll, or an assembled carrion mass, where
 * single model parts taken from donor entities are fitted onto the bones of a grown skeleton and
 * bound with procedural mycelium. render picks the form. For the mass it fetches or rebuilds a
 * cached assembly per crawler UUID, samples per-crawler gait motion, places one donor part per
 * bone and then draws binding growth, fragments and fruiting caps in that order. Template
 * entities, assemblies, motion state, recolored "digested" textures and reflective field handles
 * are all cached on the renderer instance and reused across frames. Anchored vines come from a
 * packed string on the entity and are drawn as tapered tubes.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.fungal.soldier.FungalSoldierBody;
import com.cyrivan.game.fungal.soldier.FungalSoldierMotion;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Extends the plain EntityRenderer, so it has no model of its own: every visible surface is either
 * another renderer's output, a donor model part or geometry emitted here, and super.render is
 * called only for the base behaviour such as the name tag that shouldShowName filters.
 */
public final class FungalCrawlerRenderer extends EntityRenderer<FungalCrawlerEntity> {
	private static final ResourceLocation FALLBACK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"minecraft",
		"textures/block/mycelium_top.png"
	);
	private static final ResourceLocation MYCELIUM_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"minecraft",
		"textures/block/mycelium_top.png"
	);
	/**
	 * Also used as a path segment in the id of each generated digested texture.
	 */
	private static final int FUNGAL_TEXTURE_STAGES = 8;
	private static final int CARRION_DIGESTION_STAGE = FUNGAL_TEXTURE_STAGES;
	/**
	 * Number of longitude steps around every organic blob and the default side count of tapered
	 * tubes.
	 */
	private static final int ORGANIC_SIDES = 7;
	/**
	 * Side count for each segment of a vine tendril.
	 */
	private static final int TENDRIL_SIDES = 5;
	/**
	 * Holds template entities keyed by "typeId#baby" for borrowed bodies and
	 * "fragment:typeId#baby" for carrion donors, so every crawler that mimics the same type shares
	 * one entity; it is always queried with the current client level.
	 */
	private final ScopedRenderCache<String, Entity> sourceEntityCache =
		new ScopedRenderCache<>(128);
	/**
	 * One CarrionAssembly per crawler UUID, rebuilt only when its seed, mass or fragment list
	 * changes or when a retry time passes.
	 */
	private final ScopedRenderCache<UUID, CarrionAssembly> assemblyCache =
		new ScopedRenderCache<>(128);
	/**
	 * Gait state per crawler UUID, created once from the plan's breath phase, so the motion
	 * sampler keeps its history between frames.
	 */
	private final ScopedRenderCache<UUID, FungalSoldierMotion> motionCache =
		new ScopedRenderCache<>(128);
	/**
	 * Maps an original texture's string form to its digested texture id, or to the original id
	 * itself when generation failed; getDigestedTexture stops adding entries at 128.
	 */
	private final Map<String, ResourceLocation> digestedTextureCache =
		FungalRenderResources.newCache();
	/**
	 * ModelPart fields found by reflection, looked up once per model class and reused for every
	 * donor of that class.
	 */
	private final Map<Class<?>, List<Field>> fragmentPartFields = new HashMap<>();
	/**
	 * Reflective handle to ModelPart's children map, looked up on first use.
	 */
	private Field fragmentChildrenField;
	/**
	 * Reflective handle to ModelPart's cube list, looked up on first use.
	 */
	private Field fragmentCubesField;

	public FungalCrawlerRenderer(final EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.25F;
	}

	@Override
	public void render(
		final FungalCrawlerEntity crawler,
		final float entityYaw,
		final float partialTick,
		final PoseStack poseStack,
		final MultiBufferSource bufferSource,
		final int packedLight
	) {
		// This outer push is popped at the end, so the surface rotation and dormant squash below
		// also apply to the body, the vines and the base render.
		poseStack.pushPose();
		// When limb-walking on a wall or ceiling, the model's up axis is turned onto the surface
		// normal. Translating up by half the bounding-box height first and back afterwards puts
		// the pivot at mid-height rather than at the feet; with a height of 0.6 the pivot sits 0.3
		// up.
		if (crawler.usesLimbLocomotion() && crawler.limbSurface() != Direction.UP) {
			final Direction normal = crawler.limbSurface();
			final float center = crawler.getBbHeight() * 0.5F;
			poseStack.translate(0.0F, center, 0.0F);
			poseStack.mulPose(new Quaternionf().rotationTo(
				0.0F,
				1.0F,
				0.0F,
				normal.getStepX(),
				normal.getStepY(),
				normal.getStepZ()
			));
			poseStack.translate(0.0F, -center, 0.0F);
		}
		// A dormant crawler is squashed to 54% height, widened by 4% and dropped 0.13 so it looks
		// settled.
		if (crawler.isDormant()) {
			final float settle = 0.54F;
			poseStack.translate(0.0, -0.13, 0.0);
			poseStack.scale(1.04F, settle, 1.04F);
		}
		// The mass is scaled uniformly by the entity scale inside its own push and pop, so the
		// vines and the base render after it stay unscaled.
		if (crawler.isAssembledCarrionMass()) {
			poseStack.pushPose();
			final float size = crawler.getScale();
			poseStack.scale(size, size, size);
			this.renderAssembledCarrionMass(crawler, partialTick, poseStack, bufferSource, packedLight);
			poseStack.popPose();
		} else {
			// Null when the crawler has no source type, no level is loaded, the type is unknown or
			// the crawler's own, or template creation was refused this time; in that case no body
			// is drawn this frame.
			final Entity source = this.getSourceEntity(crawler);
			if (source != null) {
				this.renderBorrowedBody(crawler, source, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			}
		}
		// Vines are drawn only for an anchored crawler that is awake; limb-walking or dormant
		// crawlers show none.
		if (!crawler.usesLimbLocomotion() && !crawler.isDormant()) {
			this.renderAnchoredVines(crawler, partialTick, poseStack, bufferSource, packedLight);
		}
		super.render(crawler, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		poseStack.popPose();
	}

	@Override
	public ResourceLocation getTextureLocation(final FungalCrawlerEntity entity) {
		// Not used for any drawing done here, which names its textures directly.
		return FALLBACK_TEXTURE;
	}

	@Override
	protected boolean shouldShowName(final FungalCrawlerEntity crawler) {
		final Component name = crawler.getCustomName();
		// A crawler whose custom name is the translatable key checked below never shows a
		// nameplate; any other name follows the default rules.
		if (name != null && name.getContents() instanceof TranslatableContents translated
			&& translated.getKey().equals("cyrivan.fungal.colony_hunter.name")) {
			return false;
		}
		return super.shouldShowName(crawler);
	}

	/**
	 * Returns the shared template entity that stands in for the crawler's body. The cache key
	 * carries the baby flag, so adult and baby templates of one type stay separate.
	 */
	private Entity getSourceEntity(final FungalCrawlerEntity crawler) {
		final String sourceTypeId = crawler.getSourceEntityTypeId();
		if (sourceTypeId == null || sourceTypeId.isBlank()) {
			return null;
		}
		final ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return null;
		}
		final String cacheKey = sourceTypeId + "#" + crawler.isSourceBaby();
		return this.sourceEntityCache.compute(level, cacheKey, (id, cached) -> {
			// A cached template is reused only while it belongs to the current client level; one
			// from an older level is replaced.
			if (cached != null && cached.level() == level) {
				return cached;
			}
			final EntityType<?> type = EntityType.byString(sourceTypeId).orElse(null);
			// Refusing the crawler's own type keeps a crawler from using a crawler as its body,
			// which would send rendering back into this renderer.
			if (type == null || type == GodEntities.FUNGAL_CRAWLER.get()) {
				return null;
			}
			// Creation is throttled by game time through FungalRenderResources; when refused, this
			// call yields null and no body is drawn.
			if (!FungalRenderResources.allowSourceCreation(level.getGameTime())) {
				return null;
			}
			final Entity created = type.create(level);
			// Ageable templates copy the crawler's baby flag, so the borrowed model has the
			// matching size.
			if (created instanceof AgeableMob ageableMob) {
				ageableMob.setBaby(crawler.isSourceBaby());
			}
			return created;
		});
	}

	/**
	 * Because the template is shared, tick count, position and every rotation are copied from this
	 * crawler just before each draw, so the source type's renderer animates it as this crawler.
	 */
	private void renderBorrowedBody(
		final FungalCrawlerEntity crawler,
		final Entity source,
		final float entityYaw,
		final float partialTick,
		final PoseStack poseStack,
		final MultiBufferSource bufferSource,
		final int packedLight
	) {
		source.tickCount = crawler.tickCount;
		source.setPos(crawler.getX(), crawler.getY(), crawler.getZ());
		source.setYRot(crawler.getYRot());
		source.setXRot(crawler.getXRot());
		source.yRotO = crawler.yRotO;
		source.xRotO = crawler.xRotO;
		if (source instanceof LivingEntity living) {
			living.yBodyRot = crawler.yBodyRot;
			living.yBodyRotO = crawler.yBodyRotO;
			living.yHeadRot = crawler.yHeadRot;
			living.yHeadRotO = crawler.yHeadRotO;
			// Health is kept between 1 and the template's own maximum, so the template never
			// reaches zero health and is never drawn in a dying pose.
			living.setHealth(Math.max(1.0F, Math.min(living.getMaxHealth(), crawler.getHealth())));
		}

		poseStack.pushPose();
		// The ragdoll lays the body over by about 76 degrees with a periodic lurch, and the anchor
		// lean tilts it toward its vines. A lean of (0.5, 0, 0.2) takes 2 degrees off the pitch,
		// adds 9 degrees of roll and turns the yaw by -4 degrees.
		final RagdollPose ragdoll = ragdollPose(crawler, partialTick);
		final Vec3 anchorLean = averageAnchorLean(crawler, partialTick);
		poseStack.translate(0.0F, ragdoll.yOffset(), ragdoll.zOffset());
		poseStack.mulPose(Axis.XP.rotationDegrees((float) (ragdoll.pitch() - anchorLean.z * 10.0)));
		poseStack.mulPose(Axis.ZP.rotationDegrees((float) (ragdoll.roll() + anchorLean.x * 18.0)));
		poseStack.mulPose(Axis.YP.rotationDegrees((float) (anchorLean.x * -8.0)));
		poseStack.scale(ragdoll.scale(), ragdoll.scale(), ragdoll.scale());
		// Drawn at offset zero because the pose stack is already at the crawler's position with
		// all the transforms above applied.
		this.entityRenderDispatcher.render(
			source,
			0.0,
			0.0,
			0.0,
			entityYaw,
			partialTick,
			poseStack,
			bufferSource,
			packedLight
		);
		poseStack.popPose();
	}

	private void renderAssembledCarrionMass(
		final FungalCrawlerEntity crawler,
		final float partialTick,
		final PoseStack poseStack,
		final MultiBufferSource bufferSource,
		final int packedLight
	) {
		// One seed drives every random choice of the mass, so its layout stays the same from frame
		// to frame.
		final long seed = carrionAssemblySeed(crawler);
		final CarrionAssembly body = this.assemblyCache.compute(crawler.level(), crawler.getUUID(), (id, cached) -> {
			final List<CyriVanSavedData.FungalCarrionFragment> fragments = crawler.getCarrionFragments();
			final int mass = Math.max(1, crawler.getCarrionMass());
			// The cache entry counts as the same only when seed, mass and fragment list all match.
			// Even then it is rebuilt once game time reaches retryAt, which retries donors that
			// could not be created before.
			final boolean same = cached != null
				&& cached.seed() == seed
				&& cached.mass() == mass
				&& cached.fragments().equals(fragments);
			if (same && crawler.level().getGameTime() < cached.retryAt()) {
				return cached;
			}
			// Bone count grows with mass and is clamped: mass 4 gives 9, raised to 10; mass 20
			// gives 13; mass 100 gives 33, lowered to 28.
			final int count = Mth.clamp(8 + mass / 4, 10, 28);
			// An unchanged entry keeps its skeleton plan and only re-prepares the donor pieces;
			// any change grows a new plan from the seed.
			final FungalSoldierBody.Plan plan = same
				? cached.plan()
				: FungalSoldierBody.grow(seed, bodyMaterial(seed, count));
			final PreparedCarrionPieces prepared = prepareCarrionDonorPieces(
				fragments,
				count,
				seed
			);
			// If any donor was refused creation, the assembly is rebuilt after 40 ticks; otherwise
			// it is kept until seed, mass or fragments change.
			final long retry = prepared.pendingSources()
				? crawler.level().getGameTime() + 40L
				: Long.MAX_VALUE;
			return new CarrionAssembly(seed, mass, List.copyOf(fragments), prepared.pieces(), plan, retry);
		});

		// The body is turned by 180 degrees minus the interpolated body yaw.
		poseStack.pushPose();
		// Keep the soldier body yaw independent from camera look direction.
		poseStack.mulPose(Axis.YP.rotationDegrees(
			180.0F - Mth.lerp(partialTick, crawler.yBodyRotO, crawler.yBodyRot)
		));
		// Each wound adds 2.5 to 4 degrees of sideways lean, with the side picked by the seed,
		// plus a forward or back tilt of up to 0.32 of that. With two wounds and a random value of
		// 0.5 the roll is 6.5 degrees and the tilt at most 2.08 degrees.
		final int wounds = crawler.getAnatomyWounds();
		if (wounds > 0) {
			final float supportLean = (float) (wounds * (2.5 + randomUnit(seed, 0, 811) * 1.5));
			poseStack.mulPose(Axis.ZP.rotationDegrees(
				supportLean * (signedUnit(seed, 0, 812) < 0.0 ? -1.0F : 1.0F)
			));
			poseStack.mulPose(Axis.XP.rotationDegrees(
				supportLean * 0.32F * (float) signedUnit(seed, 0, 813)
			));
		}

		// Level of detail by camera distance: beyond 24 blocks only 4 fragments are drawn, beyond
		// 12 blocks 8, and nearer all of them. With no camera entity the distance counts as zero,
		// giving full detail.
		final Entity camera = Minecraft.getInstance().getCameraEntity();
		final double distanceSqr = camera == null ? 0.0 : crawler.distanceToSqr(camera);
		final int maximumPieces = distanceSqr > 24.0 * 24.0 ? 4 : distanceSqr > 12.0 * 12.0 ? 8 : body.pieces().size();
		// The motion object is created on first use only, so later frames keep advancing the same
		// gait.
		final FungalSoldierMotion motion = this.motionCache.compute(
			crawler.level(),
			crawler.getUUID(),
			(id, cached) -> cached == null ? new FungalSoldierMotion(body.plan().breathPhase()) : cached
		);
		// The gait is sampled at fractional age using the interpolated position, surface, scale,
		// and whether the crawler is currently walking on limbs while awake.
		final FungalSoldierMotion.Sample step = motion.sample(
			crawler.tickCount + partialTick,
			new Vec3(
				Mth.lerp(partialTick, crawler.xOld, crawler.getX()),
				Mth.lerp(partialTick, crawler.yOld, crawler.getY()),
				Mth.lerp(partialTick, crawler.zOld, crawler.getZ())
			),
			crawler.limbSurface(),
			crawler.getScale(),
			crawler.usesLimbLocomotion() && !crawler.isDormant()
		);
		// Poses the skeleton for this gait sample and attaches the prepared pieces to the bones in
		// index order.
		final List<PlacedCarrionPiece> assembly = assembleCarrionPieces(
			body,
			(float) step.phase(),
			(float) step.strength(),
			crawler.tickCount + partialTick
		);
		// Within 12 blocks the binding and fruiting growth use more sides, joint blobs, extra caps
		// and glowing nodes.
		final boolean detailed = distanceSqr <= 12.0 * 12.0;
		renderCarrionBindingGrowth(
			crawler,
			assembly,
			seed,
			partialTick,
			poseStack,
			bufferSource,
			packedLight,
			detailed
		);
		// Bounded by both the detail limit and the number of prepared pieces, so bones without a
		// donor piece get mycelium only.
		for (int index = 0; index < Math.min(maximumPieces, body.pieces().size()); index++) {
			final PlacedCarrionPiece placed = assembly.get(index);
			this.renderFungalizedDonorFragment(
				placed.piece(),
				placed.placement(),
				poseStack,
				bufferSource,
				packedLight
			);
		}
		// Drawn after the fragments, so caps and nodes sit over the donor parts.
		renderCarrionFruitingGrowth(
			crawler,
			assembly,
			seed,
			partialTick,
			poseStack,
			bufferSource,
			packedLight,
			detailed
		);
		poseStack.popPose();
	}

	/**
	 * Gives each bone two seeded values, the first in [0.14, 0.33) and the second in [0.055,
	 * 0.17), which FungalSoldierBody.grow turns into a skeleton.
	 */
	private static List<FungalSoldierBody.Size> bodyMaterial(final long seed, final int count) {
		final ArrayList<FungalSoldierBody.Size> material = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			material.add(new FungalSoldierBody.Size(
				0.14 + randomUnit(seed, i, 951) * 0.19,
				0.055 + randomUnit(seed, i, 952) * 0.115
			));
		}
		return material;
	}

	private static void renderCarrionBindingGrowth(
		final FungalCrawlerEntity crawler,
		final List<PlacedCarrionPiece> assembly,
		final long seed,
		final float partialTick,
		final PoseStack poseStack,
		final MultiBufferSource bufferSource,
		final int packedLight,
		final boolean detailed
	) {
		// With no bones there is nothing to bind.
		if (assembly.isEmpty()) {
			return;
		}
		final VertexConsumer mycelium = bufferSource.getBuffer(RenderType.entityCutoutNoCull(MYCELIUM_TEXTURE));
		final PoseStack.Pose pose = poseStack.last();
		// The core is the leading run of bones whose limb index is negative, at least the first
		// bone and at most 7 of them.
		int corePieces = 1;
		while (corePieces < Math.min(7, assembly.size()) && assembly.get(corePieces).bone().limb() < 0) {
			corePieces++;
		}
		Vec3 core = Vec3.ZERO;
		double coreRadius = 0.0;
		for (int index = 0; index < corePieces; index++) {
			final PlacedCarrionPiece placed = assembly.get(index);
			core = core.add(placed.placement().location());
			coreRadius += placed.bone().radius();
		}
		// The heart sits at the mean location of the core bones.
		core = core.scale(1.0 / corePieces);
		// The heart pulses by 5.5% around its size, with a phase picked from the seed so crawlers
		// do not beat in step.
		final float pulse = 1.0F + Mth.sin((crawler.tickCount + partialTick) * 0.12F
			+ (float) randomUnit(seed, 0, 901) * Mth.TWO_PI) * 0.055F;
		// Mean core radius times 0.78, clamped to [0.09, 0.24]: a mean radius of 0.2 gives 0.156
		// before the pulse. It is drawn with a fixed light value instead of the scene light.
		final float heartSize = (float) Mth.clamp(coreRadius / corePieces * 0.78, 0.09, 0.24) * pulse;
		renderOrganicBlob(mycelium, pose, core, heartSize * 1.12F, heartSize * 0.86F, heartSize, 15728880, 176, 78, 196);

		for (int index = 0; index < assembly.size(); index++) {
			final PlacedCarrionPiece child = assembly.get(index);
			final FungalSoldierBody.Bone bone = child.bone();
			final Vec3 from = bone.start();
			final Vec3 to = bone.end();
			final Vec3 connection = to.subtract(from);
			// Bones shorter than 0.02 are skipped, since a tube between nearly equal points has no
			// usable direction.
			if (connection.lengthSqr() < 0.0004) {
				continue;
			}
			// Ligaments are 0.95 of the bone radius on core bones and 0.66 on limbs.
			final float ligament = (float) bone.radius() * (bone.limb() < 0 ? 0.95F : 0.66F);
			final int sides = detailed ? 5 : 3;
			// A pale tone in [198, 232]; green and blue are darker but held above fixed floors.
			final int pale = 198 + (int) Math.round(randomUnit(seed, index, 903) * 34.0);
			renderTaperedPart(mycelium, pose, from, to, ligament * 1.15F, ligament * 0.78F, packedLight, pale, Math.max(145, pale - 34), Math.max(150, pale - 22), sides);
			renderBoneCap(mycelium, pose, to, connection.normalize(), ligament * 0.78F, sides, packedLight, pale);
			// Near crawlers get a rounded blob at each bone start; far ones get only a flat cap
			// facing back along the bone.
			if (detailed) {
				renderOrganicBlob(mycelium, pose, from, ligament * 1.12F, ligament, ligament * 1.12F, packedLight, pale, Math.max(132, pale - 48), Math.max(142, pale - 34));
			} else {
				renderBoneCap(mycelium, pose, from, connection.normalize().scale(-1.0), ligament * 1.15F, sides, packedLight, pale);
			}
			// Core bones with a parent also get a tube from the parent's center to their start.
			// The parent value is used as an index into the assembly list.
			if (bone.parent() >= 0 && bone.limb() < 0) {
				final Vec3 attachment = assembly.get(bone.parent()).bone().center();
				renderTaperedPart(mycelium, pose, attachment, from, ligament, ligament * 0.85F, packedLight, pale, Math.max(145, pale - 34), Math.max(150, pale - 22), sides);
			}
		}
	}

	private static void renderCarrionFruitingGrowth(
		final FungalCrawlerEntity crawler,
		final List<PlacedCarrionPiece> assembly,
		final long seed,
		final float partialTick,
		final PoseStack poseStack,
		final MultiBufferSource bufferSource,
		final int packedLight,
		final boolean detailed
	) {
		// Needs at least two bones.
		if (assembly.size() < 2) {
			return;
		}
		final VertexConsumer growth = bufferSource.getBuffer(RenderType.entityCutoutNoCull(MYCELIUM_TEXTURE));
		final PoseStack.Pose pose = poseStack.last();
		// Near crawlers get one fruit per five bones plus one, clamped to 2 to 6, so 12 bones give
		// 3; far crawlers always get 2.
		final int fruitCount = detailed ? Mth.clamp(1 + assembly.size() / 5, 2, 6) : 2;
		for (int fruit = 0; fruit < fruitCount; fruit++) {
			// The host bone comes from seed bits shifted by (fruit * 7) & 31 plus fruit * 5, and
			// floorMod keeps the index in range even when the shifted value is negative.
			final int pieceIndex = Math.floorMod((int) (seed >>> ((fruit * 7) & 31)) + fruit * 5, assembly.size());
			final PlacedCarrionPiece host = assembly.get(pieceIndex);
			final double hostRadius = host.bone().radius();
			final Vec3 side = horizontalLateral(host.placement().direction());
			final double sideBias = signedUnit(seed, fruit, 921);
			// The stem base is pushed sideways by up to 0.72 of the host radius and raised by 0.54
			// to 0.96 of it.
			final Vec3 base = host.placement().location()
				.add(side.scale(hostRadius * sideBias * 0.72))
				.add(0.0, hostRadius * (0.54 + randomUnit(seed, fruit, 922) * 0.42), 0.0);
			// Stem height grows with host radius plus a random part, clamped to [0.12, 0.38].
			final double height = Mth.clamp(0.11 + hostRadius * 0.72
				+ randomUnit(seed, fruit, 923) * 0.15, 0.12, 0.38);
			final Vec3 lean = side.scale(signedUnit(seed, fruit, 924) * height * 0.34);
			final Vec3 tip = base.add(lean).add(0.0, height, 0.0);
			// Stem thickness is 0.025 plus 0.16 of the host radius, clamped to [0.025, 0.065].
			final float stem = (float) Mth.clamp(0.025 + hostRadius * 0.16, 0.025, 0.065);
			renderTaperedPart(growth, pose, base, tip, stem, stem * 0.68F, packedLight, 218, 206, 184, 5);

			final float cap = stem * (2.2F + (float) randomUnit(seed, fruit, 925) * 1.5F);
			// The seed picks one of three fixed cap colours for each fruit.
			final int capStyle = Math.floorMod((int) (seed >>> ((fruit * 5) & 31)) + fruit, 3);
			final int red = capStyle == 0 ? 144 : capStyle == 1 ? 108 : 122;
			final int green = capStyle == 0 ? 46 : capStyle == 1 ? 72 : 48;
			final int blue = capStyle == 0 ? 62 : capStyle == 1 ? 46 : 136;
			renderOrganicBlob(
				growth,
				pose,
				tip,
				cap,
				cap * (0.28F + (float) randomUnit(seed, fruit, 926) * 0.16F),
				cap,
				packedLight,
				red,
				green,
				blue
			);
		}

		// Glowing nodes appear only up close: one more than the wound count, clamped to 1 to 3.
		final int exposedNodes = detailed ? Mth.clamp(crawler.getAnatomyWounds() + 1, 1, 3) : 0;
		for (int node = 0; node < exposedNodes; node++) {
			final PlacedCarrionPiece host = assembly.get(Math.floorMod(node * 7 + (int) seed, assembly.size()));
			final Vec3 center = host.placement().location().add(
				horizontalLateral(host.placement().direction())
					.scale(host.bone().radius() * signedUnit(seed, node, 931) * 0.64)
			);
			float glow = (float) Mth.clamp(host.bone().radius() * 0.32, 0.025, 0.075);
			// Each node pulses by 8% around its size, offset by its index.
			glow *= 0.92F + Mth.sin((crawler.tickCount + partialTick) * 0.18F + node) * 0.08F;
			renderOrganicBlob(growth, pose, center, glow, glow * 0.78F, glow, 15728880, 220, 92, 238);
		}
	}

	/**
	 * Deals fragments round-robin: each pass takes one unit from every fragment that still has
	 * count left, until the maximum is reached or a pass adds nothing. With A of count 3, B of
	 * count 1 and a maximum of 4 the result is A, B, A, A. Every returned entry is a copy with
	 * count 1, and null or empty fragments are skipped.
	 */
	private static List<CyriVanSavedData.FungalCarrionFragment> selectVisibleCarrionPieces(
		final List<CyriVanSavedData.FungalCarrionFragment> fragments,
		final int maximumPieces
	) {
		final List<CyriVanSavedData.FungalCarrionFragment> visible = new ArrayList<>();
		final int[] included = new int[fragments.size()];
		boolean added;
		do {
			added = false;
			for (int index = 0; index < fragments.size() && visible.size() < maximumPieces; index++) {
				final CyriVanSavedData.FungalCarrionFragment fragment = fragments.get(index);
				if (fragment == null || fragment.empty() || included[index] >= fragment.count()) {
					continue;
				}
				visible.add(fragment.withCount(1));
				included[index]++;
				added = true;
			}
		} while (added && visible.size() < maximumPieces);
		return visible;
	}

	private static long carrionAssemblySeed(final FungalCrawlerEntity crawler) {
		return crawler.getCarrionAssemblySeed();
	}

	/**
	 * Turns visible fragments into donor model parts. A pending result means at least one donor
	 * could not be created yet, which leads to a retry.
	 */
	private PreparedCarrionPieces prepareCarrionDonorPieces(
		final List<CyriVanSavedData.FungalCarrionFragment> fragments,
		final int maximumPieces,
		final long seed
	) {
		final List<CarrionDonorPiece> pieces = new ArrayList<>();
		boolean pendingSources = false;
		final Map<String, Integer> occurrences = new HashMap<>();
		for (final CyriVanSavedData.FungalCarrionFragment fragment : selectVisibleCarrionPieces(fragments, maximumPieces)) {
			if (pieces.size() >= maximumPieces) {
				break;
			}
			final FragmentSource source = getFragmentSourceEntity(fragment);
			// Pending is gathered over every fragment, including fragments that still produce
			// pieces.
			pendingSources |= source.pending();
			final Entity donor = source.entity();
			if (donor == null) {
				continue;
			}
			final EntityRenderer<? super Entity> renderer = Minecraft.getInstance()
				.getEntityRenderDispatcher()
				.getRenderer(donor);
			// Only living-entity renderers yield parts; a donor whose renderer yields none adds
			// nothing.
			final List<ModelPart> parts = this.fragmentModelParts(renderer);
			if (parts.isEmpty()) {
				continue;
			}
			// Counts how many units of each donor type and age were already placed, so repeated
			// units of one donor pick different parts.
			final String donorKey = fragment.sourceEntityTypeId() + "#" + fragment.baby();
			final int occurrence = occurrences.getOrDefault(donorKey, 0);
			// A heavier unit splits into up to 4 parts, but never past the remaining room.
			final int subdivisions = Math.min(
				visualSubdivisionCount(fragment.unitMass()),
				maximumPieces - pieces.size()
			);
			// Preserve the total visible volume of one harvested source even if it
			// is split into several model parts.
			final float portionScale = (float) Math.pow(1.0 / subdivisions, 1.0 / 3.0);
			for (int subdivision = 0; subdivision < subdivisions; subdivision++) {
				final int selectionOccurrence = occurrence + subdivision;
				final ModelPart selected = parts.get(diverseDonorPartIndex(
					fragment,
					selectionOccurrence,
					seed,
					parts.size()
				));
				// A part without cubes has no geometry and is dropped, but the occurrence count
				// still advances by the full subdivision count.
				final CarrionPartGeometry geometry = measureCarrionPart(selected);
				if (geometry != null) {
					pieces.add(new CarrionDonorPiece(
						fragment,
						donor,
						renderer,
						parts,
						selected,
						geometry,
						portionScale
					));
				}
			}
			occurrences.put(donorKey, occurrence + subdivisions);
		}
		// Highest structural priority first, because pieces are matched to bones by index, so the
		// largest parts land on the first bones.
		pieces.sort(Comparator.comparingDouble(CarrionDonorPiece::structuralPriority).reversed());
		return new PreparedCarrionPieces(List.copyOf(pieces), pendingSources);
	}

	/**
	 * One plus floor(log2(mass)), clamped to 1..4: mass 1 gives 1, 2 or 3 give 2, 4 to 7 give 3,
	 * and 8 or more give 4. Values below 1 count as 1.
	 */
	private static int visualSubdivisionCount(final int unitMass) {
		final int mass = Math.max(1, unitMass);
		return Mth.clamp(1 + (31 - Integer.numberOfLeadingZeros(mass)), 1, 4);
	}

	/**
	 * Piece i goes to bone i; bones past the piece list get a null piece and scale 1.
	 */
	private static List<PlacedCarrionPiece> assembleCarrionPieces(
		final CarrionAssembly body,
		final float gaitPhase,
		final float gaitStrength,
		final float age
	) {
		final List<FungalSoldierBody.Bone> bones =
			FungalSoldierBody.pose(body.plan(), gaitPhase, gaitStrength, age);
		final List<PlacedCarrionPiece> assembly = new ArrayList<>(bones.size());
		for (int index = 0; index < bones.size(); index++) {
			final FungalSoldierBody.Bone bone = bones.get(index);
			final CarrionDonorPiece piece = index < body.pieces().size()
				? body.pieces().get(index)
				: null;
			// The piece is scaled to fit the bone both along its length and across it. With render
			// scale 1, a bone length of 0.4 against a half-length of 0.1 gives 2 and a bone radius
			// of 0.1 against a piece radius of 0.08 gives 1.25, so the scale is 1.25.
			final float scale = piece == null ? 1.0F : (float) (piece.renderScale()
				* Math.min(bone.length() * 0.5 / piece.halfLength(), bone.radius() / piece.radius()));
			assembly.add(new PlacedCarrionPiece(
				piece,
				new CarrionPiecePlacement(
					bone.center(),
					scale,
					bone.direction(),
					(float) bone.twist()
				),
				bone
			));
		}
		return assembly;
	}

	/**
	 * Horizontal unit vector perpendicular to the direction. A vertical direction leaves nothing
	 * horizontal, so X is used instead.
	 */
	private static Vec3 horizontalLateral(final Vec3 direction) {
		final Vec3 lateral = new Vec3(direction.z, 0.0, -direction.x);
		return lateral.lengthSqr() < 0.000_1 ? new Vec3(1.0, 0.0, 0.0) : lateral.normalize();
	}

	/**
	 * Measures the part's cube bounding box in model units, with each extent at least 0.1. The
	 * axis is the longest extent, with ties going to X and then Y. Sizes 4, 8 and 2 give the Y
	 * axis, length 8, middle 4 and width 2. Returns null when the part has no cubes.
	 */
	private CarrionPartGeometry measureCarrionPart(final ModelPart part) {
		final List<ModelPart.Cube> cubes = this.fragmentCubes(part);
		if (cubes.isEmpty()) {
			return null;
		}
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;
		for (final ModelPart.Cube cube : cubes) {
			minX = Math.min(minX, cube.minX);
			minY = Math.min(minY, cube.minY);
			minZ = Math.min(minZ, cube.minZ);
			maxX = Math.max(maxX, cube.maxX);
			maxY = Math.max(maxY, cube.maxY);
			maxZ = Math.max(maxZ, cube.maxZ);
		}
		final double sizeX = Math.max(0.1, maxX - minX);
		final double sizeY = Math.max(0.1, maxY - minY);
		final double sizeZ = Math.max(0.1, maxZ - minZ);
		final Vec3 axis = sizeX >= sizeY && sizeX >= sizeZ
			? new Vec3(1.0, 0.0, 0.0)
			: sizeY >= sizeZ ? new Vec3(0.0, 1.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
		final double length = Math.max(sizeX, Math.max(sizeY, sizeZ));
		final double middle = sizeX + sizeY + sizeZ - length
			- Math.min(sizeX, Math.min(sizeY, sizeZ));
		final double width = Math.min(sizeX, Math.min(sizeY, sizeZ));
		final Vec3 center = new Vec3(
			(minX + maxX) * 0.5,
			(minY + maxY) * 0.5,
			(minZ + maxZ) * 0.5
		);
		return new CarrionPartGeometry(center, axis, length, middle, width);
	}

	/**
	 * Maps randomUnit onto [-1, 1).
	 */
	private static double signedUnit(final long seed, final int index, final int salt) {
		return randomUnit(seed, index, salt) * 2.0 - 1.0;
	}

	/**
	 * Like getSourceEntity, but with a "fragment:" key prefix so donor templates never share
	 * entries with borrowed-body templates. It also reports a refused creation as pending.
	 */
	private FragmentSource getFragmentSourceEntity(
		final CyriVanSavedData.FungalCarrionFragment fragment
	) {
		final ClientLevel level = Minecraft.getInstance().level;
		if (level == null || fragment == null || fragment.sourceEntityTypeId().isBlank()) {
			return new FragmentSource(null, false);
		}
		final String cacheKey = "fragment:" + fragment.sourceEntityTypeId() + "#" + fragment.baby();
		// A one-element array, because the lambda cannot assign a captured local.
		final boolean[] pending = {false};
		final Entity source = this.sourceEntityCache.compute(level, cacheKey, (id, cached) -> {
			if (cached != null && cached.level() == level) {
				return cached;
			}
			final EntityType<?> type = EntityType.byString(fragment.sourceEntityTypeId()).orElse(null);
			if (type == null || type == GodEntities.FUNGAL_CRAWLER.get()) {
				return null;
			}
			if (!FungalRenderResources.allowSourceCreation(level.getGameTime())) {
				pending[0] = true;
				return null;
			}
			final Entity created = type.create(level);
			if (created instanceof AgeableMob ageableMob) {
				ageableMob.setBaby(fragment.baby());
			}
			return created;
		});
		return new FragmentSource(source, pending[0]);
	}

	/**
	 * The donor model is shared by every entity drawn with that renderer, so every part's state is
	 * captured first and restored in the finally block, even when drawing throws.
	 */
	private void renderFungalizedDonorFragment(
		final CarrionDonorPiece piece,
		final CarrionPiecePlacement placement,
		final PoseStack poseStack,
		final MultiBufferSource bufferSource,
		final int packedLight
	) {
		final Map<ModelPart, FragmentRenderState> originalState =
			captureFragmentRenderState(piece.parts());
		try {
			// ModelPart.render also visits the selected part's children. Setting skipDraw on every
			// part except the selected one leaves only the selected part's own cubes drawn.
			for (final ModelPart part : piece.parts()) {
				part.visible = true;
				part.skipDraw = part != piece.selected();
			}
			// The selected part is reset to origin, no rotation and unit scale, so its transform
			// comes only from the placement.
			piece.selected().setPos(0.0F, 0.0F, 0.0F);
			piece.selected().xRot = 0.0F;
			piece.selected().yRot = 0.0F;
			piece.selected().zRot = 0.0F;
			piece.selected().xScale = 1.0F;
			piece.selected().yScale = 1.0F;
			piece.selected().zScale = 1.0F;

			poseStack.pushPose();
			try {
				// Move to the bone center, turn the part's longest axis onto the bone direction,
				// spin it about that axis by the twist in degrees, scale it, and finally shift by
				// the part's box center divided by 16 to turn model units into blocks, so the part
				// is centred on the bone.
				poseStack.translate(
					placement.location().x,
					placement.location().y,
					placement.location().z
				);
				final Vec3 axis = piece.geometry().axis();
				final Vec3 direction = placement.direction();
				poseStack.mulPose(new Quaternionf().rotationTo(
					(float) axis.x,
					(float) axis.y,
					(float) axis.z,
					(float) direction.x,
					(float) direction.y,
					(float) direction.z
				));
				poseStack.mulPose(new Quaternionf().rotationAxis(
					placement.twist() * (Mth.PI / 180.0F),
					(float) axis.x,
					(float) axis.y,
					(float) axis.z
				));
				poseStack.scale(placement.scale(), placement.scale(), placement.scale());
				final Vec3 center = piece.geometry().center();
				poseStack.translate(-center.x / 16.0, -center.y / 16.0, -center.z / 16.0);
				final ResourceLocation originalTexture = getEntityTexture(piece.renderer(), piece.donor());
				final ResourceLocation digestedTexture = this.getDigestedTexture(originalTexture);
				// Falls back to the donor's own texture when no digested one exists.
				final ResourceLocation renderedTexture = digestedTexture == null ? originalTexture : digestedTexture;
				final VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(renderedTexture));
				piece.selected().render(
					poseStack,
					consumer,
					packedLight,
					OverlayTexture.NO_OVERLAY
				);
			} finally {
				poseStack.popPose();
			}
		} finally {
			restoreFragmentRenderState(originalState);
		}
	}

	/**
	 * Steps through the parts with a stride coprime to the part count, so consecutive occurrences
	 * visit every part before any repeats. With 6 parts, start 2 and stride 5 the order is 2, 1,
	 * 0, 5, 4, 3. Start and stride come from the seed, donor type and age.
	 */
	private static int diverseDonorPartIndex(
		final CyriVanSavedData.FungalCarrionFragment fragment,
		final int occurrence,
		final long seed,
		final int partCount
	) {
		if (partCount <= 1) {
			return 0;
		}
		final long donorSeed = seed
			^ fragment.sourceEntityTypeId().hashCode() * 7146057691288625177L
			^ (fragment.baby() ? 0x9E3779B97F4A7C15L : 0L);
		final int start = Math.floorMod((int) (donorSeed ^ (donorSeed >>> 32)), partCount);
		// The stride starts in 1..partCount-1 and moves up until it is coprime; at worst it wraps
		// round to 1, so the loop ends.
		int stride = 1 + Math.floorMod((int) (donorSeed >>> 16), partCount - 1);
		while (greatestCommonDivisor(stride, partCount) != 1) {
			stride = (stride % partCount) + 1;
		}
		return Math.floorMod(start + occurrence * stride, partCount);
	}

	/**
	 * Euclid's algorithm on absolute values; gcd(x, 0) is |x|.
	 */
	private static int greatestCommonDivisor(final int first, final int second) {
		int a = Math.abs(first);
		int b = Math.abs(second);
		while (b != 0) {
			final int remainder = a % b;
			a = b;
			b = remainder;
		}
		return a;
	}

	/**
	 * Returns the digested texture id, generating one on first request. When the cache is full or
	 * FungalRenderResources refuses generation, the original is returned without storing anything,
	 * so a later frame can try again; a failed generation stores the original and is not retried.
	 */
	private ResourceLocation getDigestedTexture(final ResourceLocation originalTexture) {
		if (originalTexture == null) {
			return null;
		}
		final ResourceLocation cached = this.digestedTextureCache.get(originalTexture.toString());
		if (cached != null) {
			return cached;
		}
		if (this.digestedTextureCache.size() >= 128
			|| !FungalRenderResources.canGenerate()) {
			return originalTexture;
		}
		return this.digestedTextureCache.computeIfAbsent(
			originalTexture.toString(),
			ignored -> createDigestedTexture(originalTexture)
		);
	}

	/**
	 * Builds a mycelium-tinted copy of the texture. Both read images are closed by
	 * try-with-resources, while the generated image goes to the DynamicTexture. Any read, budget
	 * or runtime failure gives back the original id.
	 */
	private static ResourceLocation createDigestedTexture(final ResourceLocation originalTexture) {
		final Minecraft minecraft = Minecraft.getInstance();
		try (NativeImage original = readTexture(originalTexture); NativeImage mycelium = readTexture(MYCELIUM_TEXTURE)) {
			if (original == null || mycelium == null) {
				return originalTexture;
			}
			final int width = original.getWidth();
			final int height = original.getHeight();
			// Images over the budget are not processed and keep the original texture.
			if (!FungalTextureBudget.allowsImage(width, height)) {
				return originalTexture;
			}
			final NativeImage generated = new NativeImage(width, height, false);
			final float strength = 1.0F;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					final int base = original.getPixelRGBA(x, y);
					final int alpha = alpha(base);
					// Pixels with alpha up to 4 are copied unchanged, so cutout holes stay holes.
					if (alpha <= 4) {
						generated.setPixelRGBA(x, y, base);
						continue;
					}
					// The mycelium tile repeats through modulo, whatever the size of the source
					// texture.
					final int fungus = mycelium.getPixelRGBA(x % mycelium.getWidth(), y % mycelium.getHeight());
					final double web = fungalWebNoise(x, y, originalTexture.hashCode());
					// Blend strength toward the brightened mycelium is 0.86 plus 0.24 of the web
					// value, capped at 0.97. Web 0 gives 0.86 and web 0.5 gives 0.98, which is
					// lowered to 0.97.
					final float localStrength = Mth.clamp(strength * 0.86F + (float) web * strength * 0.24F, 0.0F, 0.97F);
					int red = blend(red(base), Mth.clamp(red(fungus) + 12, 0, 255), localStrength);
					int green = blend(green(base), Mth.clamp(green(fungus) + 18, 0, 255), localStrength);
					int blue = blend(blue(base), Mth.clamp(blue(fungus) + 6, 0, 255), localStrength);
					// Above a web value of 0.72, pale veins are mixed in, up to 45% at web 1. Web
					// 0.86 gives a vein strength of 0.5, which is a 22.5% mix.
					if (web > 0.72) {
						final float veinStrength = Mth.clamp((float) ((web - 0.72) / 0.28) * strength, 0.0F, 1.0F);
						red = blend(red, 206, veinStrength * 0.45F);
						green = blend(green, 218, veinStrength * 0.45F);
						blue = blend(blue, 188, veinStrength * 0.45F);
					}
					generated.setPixelRGBA(x, y, color(alpha, red, green, blue));
				}
			}
			// The id joins the stage count with a flattened, hashed copy of the source location.
			final ResourceLocation generatedId = ResourceLocation.fromNamespaceAndPath(
				"cyrivan",
				"generated/fungal_carrion/" + FUNGAL_TEXTURE_STAGES + "/" + sanitizeTexturePath(originalTexture)
			);
			minecraft.getTextureManager().register(generatedId, new DynamicTexture(generated));
			// Registers the id with FungalRenderResources after registering the texture.
			FungalRenderResources.track(generatedId);
			return generatedId;
		} catch (final FungalTextureBudget.OversizedTexture ignored) {
			return originalTexture;
		} catch (final IOException | RuntimeException ignored) {
			return originalTexture;
		}
	}

	private static NativeImage readTexture(final ResourceLocation texture) throws IOException {
		return FungalTextureBudget.readBounded(texture);
	}

	/**
	 * Joins namespace, path and a hex hash of the full location, lowercases it, replaces
	 * characters outside a-z, 0-9, '/', '.', '_' and '-', then turns slashes into underscores. The
	 * hash keeps locations apart when flattening makes their text equal.
	 */
	private static String sanitizeTexturePath(final ResourceLocation texture) {
		final String raw = texture.getNamespace() + "_" + texture.getPath() + "_"
			+ Integer.toHexString(texture.toString().hashCode());
		return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_").replace('/', '_');
	}

	/**
	 * Averages three sine waves in different directions and takes the absolute value, giving a
	 * value in [0, 1]. The seed is the texture's hash, so each texture gets its own pattern.
	 */
	private static double fungalWebNoise(final int x, final int y, final int seed) {
		final double a = Math.sin(x * 0.37 + y * 0.11 + seed * 0.00013);
		final double b = Math.sin(x * -0.17 + y * 0.41 + seed * 0.00029);
		final double c = Math.sin((x + y) * 0.23 + seed * 0.00007);
		return Math.abs((a + b + c) / 3.0);
	}

	/**
	 * Channel layout follows NativeImage's packed pixel: alpha in the top byte and red in the
	 * lowest.
	 */
	private static int alpha(final int color) {
		return color >>> 24 & 255;
	}

	private static int red(final int color) {
		return color & 255;
	}

	private static int green(final int color) {
		return color >>> 8 & 255;
	}

	private static int blue(final int color) {
		return color >>> 16 & 255;
	}

	/**
	 * Packs channels back into the same layout the extractors read.
	 */
	private static int color(final int alpha, final int red, final int green, final int blue) {
		return alpha << 24 | blue << 16 | green << 8 | red;
	}

	/**
	 * Linear mix, rounded and clamped to a byte.
	 */
	private static int blend(final int base, final int overlay, final float strength) {
		return Mth.clamp(Math.round(Mth.lerp(strength, base, overlay)), 0, 255);
	}

	/**
	 * The unchecked cast only lets getTextureLocation take a plain Entity; the renderer was
	 * obtained from the dispatcher for this same donor.
	 */
	private static ResourceLocation getEntityTexture(
		final EntityRenderer<? super Entity> renderer,
		final Entity source
	) {
		@SuppressWarnings("unchecked")
		final EntityRenderer<Entity> erased = (EntityRenderer<Entity>) renderer;
		return erased.getTextureLocation(source);
	}

	/**
	 * Reads every ModelPart field of the model's class hierarchy and walks each part tree
	 * depth-first in field order. Parts reachable from several fields appear once, and fields that
	 * cannot be read are skipped. Renderers that are not LivingEntityRenderer give an empty list.
	 */
	private List<ModelPart> fragmentModelParts(final EntityRenderer<? super Entity> renderer) {
		if ((Object) renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
			final EntityModel<?> model = livingRenderer.getModel();
			final List<Field> fields = this.fragmentPartFields.computeIfAbsent(
				model.getClass(),
				FungalCrawlerRenderer::findFragmentPartFields
			);
			final List<ModelPart> parts = new ArrayList<>();
			final Set<ModelPart> found = new HashSet<>();
			for (final Field field : fields) {
				try {
					final Object value = field.get(model);
					if (value instanceof ModelPart part) {
						collectFragmentModelParts(part, parts, found);
					}
				} catch (final IllegalAccessException ignored) {
				}
			}
			return parts;
		}
		return List.of();
	}

	private void collectFragmentModelParts(
		final ModelPart part,
		final List<ModelPart> parts,
		final Set<ModelPart> found
	) {
		// Parts already seen are not visited twice.
		if (!found.add(part)) {
			return;
		}
		// Only parts with their own cubes are candidates, but parts without cubes are still walked
		// for their children.
		if (!this.fragmentCubes(part).isEmpty()) {
			parts.add(part);
		}
		for (final ModelPart child : this.fragmentChildren(part).values()) {
			this.collectFragmentModelParts(child, parts, found);
		}
	}

	/**
	 * Walks superclasses up to Object and keeps only fields whose declared type is exactly
	 * ModelPart, making each one accessible.
	 */
	private static List<Field> findFragmentPartFields(final Class<?> modelClass) {
		final List<Field> fields = new ArrayList<>();
		for (Class<?> current = modelClass; current != null && current != Object.class; current = current.getSuperclass()) {
			for (final Field field : current.getDeclaredFields()) {
				if (field.getType() == ModelPart.class) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	@SuppressWarnings("unchecked")
	private Map<String, ModelPart> fragmentChildren(final ModelPart part) {
		try {
			if (this.fragmentChildrenField == null) {
				this.fragmentChildrenField = ModelPart.class.getDeclaredField("children");
				this.fragmentChildrenField.setAccessible(true);
			}
			return (Map<String, ModelPart>) this.fragmentChildrenField.get(part);
		} catch (final NoSuchFieldException | IllegalAccessException ignored) {
			return Map.of();
		}
	}

	@SuppressWarnings("unchecked")
	private List<ModelPart.Cube> fragmentCubes(final ModelPart part) {
		try {
			if (this.fragmentCubesField == null) {
				this.fragmentCubesField = ModelPart.class.getDeclaredField("cubes");
				this.fragmentCubesField.setAccessible(true);
			}
			return (List<ModelPart.Cube>) this.fragmentCubesField.get(part);
		} catch (final NoSuchFieldException | IllegalAccessException ignored) {
			return List.of();
		}
	}

	/**
	 * Records every value that renderFungalizedDonorFragment changes: visibility, skipDraw, pose
	 * and scale.
	 */
	private static Map<ModelPart, FragmentRenderState> captureFragmentRenderState(
		final List<ModelPart> parts
	) {
		final Map<ModelPart, FragmentRenderState> states = new HashMap<>();
		for (final ModelPart part : parts) {
			states.put(
				part,
				new FragmentRenderState(
					part.visible,
					part.skipDraw,
					part.storePose(),
					part.xScale,
					part.yScale,
					part.zScale
				)
			);
		}
		return states;
	}

	private static void restoreFragmentRenderState(
		final Map<ModelPart, FragmentRenderState> states
	) {
		for (final Map.Entry<ModelPart, FragmentRenderState> entry : states.entrySet()) {
			entry.getKey().visible = entry.getValue().visible();
			entry.getKey().skipDraw = entry.getValue().skipDraw();
			entry.getKey().loadPose(entry.getValue().pose());
			entry.getKey().xScale = entry.getValue().scaleX();
			entry.getKey().yScale = entry.getValue().scaleY();
			entry.getKey().zScale = entry.getValue().scaleZ();
		}
	}

	/**
	 * An ellipsoid of 4 latitude bands from pole to pole by 7 longitude steps, 28 quads of 4
	 * vertices each, with separate radii per axis.
	 */
	private static void renderOrganicBlob(
		final VertexConsumer flesh,
		final PoseStack.Pose pose,
		final Vec3 center,
		final float radiusX,
		final float radiusY,
		final float radiusZ,
		final int packedLight,
		final int red,
		final int green,
		final int blue
	) {
		final int bands = 4;
		for (int band = 0; band < bands; band++) {
			final double lower = -Math.PI * 0.5 + Math.PI * band / bands;
			final double upper = -Math.PI * 0.5 + Math.PI * (band + 1) / bands;
			for (int side = 0; side < ORGANIC_SIDES; side++) {
				final double first = Math.PI * 2.0 * side / ORGANIC_SIDES;
				final double second = Math.PI * 2.0 * (side + 1) / ORGANIC_SIDES;
				organicVertex(flesh, pose, center, radiusX, radiusY, radiusZ, lower, first, side / (float) ORGANIC_SIDES, band / (float) bands, packedLight, red, green, blue);
				organicVertex(flesh, pose, center, radiusX, radiusY, radiusZ, lower, second, (side + 1) / (float) ORGANIC_SIDES, band / (float) bands, packedLight, red, green, blue);
				organicVertex(flesh, pose, center, radiusX, radiusY, radiusZ, upper, second, (side + 1) / (float) ORGANIC_SIDES, (band + 1) / (float) bands, packedLight, red, green, blue);
				organicVertex(flesh, pose, center, radiusX, radiusY, radiusZ, upper, first, side / (float) ORGANIC_SIDES, (band + 1) / (float) bands, packedLight, red, green, blue);
			}
		}
	}

	private static void organicVertex(
		final VertexConsumer flesh,
		final PoseStack.Pose pose,
		final Vec3 center,
		final float radiusX,
		final float radiusY,
		final float radiusZ,
		final double latitude,
		final double longitude,
		final float u,
		final float v,
		final int packedLight,
		final int red,
		final int green,
		final int blue
	) {
		// The normal is the unit-sphere direction at this latitude and longitude, and the point is
		// that direction stretched by the three radii.
		final double horizontal = Math.cos(latitude);
		final Vec3 normal = new Vec3(
			horizontal * Math.cos(longitude),
			Math.sin(latitude),
			horizontal * Math.sin(longitude)
		).normalize();
		final Vec3 point = center.add(normal.x * radiusX, normal.y * radiusY, normal.z * radiusZ);
		addTexturedVertex(flesh, pose, point, normal, u, v, packedLight, red, green, blue);
	}

	private static void renderTaperedPart(
		final VertexConsumer flesh,
		final PoseStack.Pose pose,
		final Vec3 start,
		final Vec3 end,
		final float startRadius,
		final float endRadius,
		final int packedLight,
		final int red,
		final int green,
		final int blue
	) {
		// Uses ORGANIC_SIDES as the side count.
		renderTaperedPart(
			flesh,
			pose,
			start,
			end,
			startRadius,
			endRadius,
			packedLight,
			red,
			green,
			blue,
			ORGANIC_SIDES
		);
	}

	/**
	 * An open truncated cone from start to end without end caps. The cross-section frame comes
	 * from crossing the direction with a reference axis, which switches to X when the direction is
	 * within about 26 degrees of vertical so the cross product does not vanish. At least 3 sides
	 * are used, and segments shorter than 0.01 are skipped.
	 */
	private static void renderTaperedPart(
		final VertexConsumer flesh,
		final PoseStack.Pose pose,
		final Vec3 start,
		final Vec3 end,
		final float startRadius,
		final float endRadius,
		final int packedLight,
		final int red,
		final int green,
		final int blue,
		final int sides
	) {
		Vec3 direction = end.subtract(start);
		if (direction.lengthSqr() < 0.0001) {
			return;
		}
		direction = direction.normalize();
		final Vec3 reference = Math.abs(direction.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
		final Vec3 sideAxis = direction.cross(reference).normalize();
		final Vec3 riseAxis = sideAxis.cross(direction).normalize();
		final int sideCount = Math.max(3, sides);
		for (int side = 0; side < sideCount; side++) {
			final double first = Math.PI * 2.0 * side / sideCount;
			final double second = Math.PI * 2.0 * (side + 1) / sideCount;
			final Vec3 firstNormal = sideAxis.scale(Math.cos(first)).add(riseAxis.scale(Math.sin(first)));
			final Vec3 secondNormal = sideAxis.scale(Math.cos(second)).add(riseAxis.scale(Math.sin(second)));
			final float firstU = side / (float) sideCount;
			final float secondU = (side + 1) / (float) sideCount;
			addTexturedVertex(flesh, pose, start.add(firstNormal.scale(startRadius)), firstNormal, firstU, 0.0F, packedLight, red, green, blue);
			addTexturedVertex(flesh, pose, start.add(secondNormal.scale(startRadius)), secondNormal, secondU, 0.0F, packedLight, red, green, blue);
			addTexturedVertex(flesh, pose, end.add(secondNormal.scale(endRadius)), secondNormal, secondU, 1.0F, packedLight, red, green, blue);
			addTexturedVertex(flesh, pose, end.add(firstNormal.scale(endRadius)), firstNormal, firstU, 1.0F, packedLight, red, green, blue);
		}
	}

	private static void addTexturedVertex(
		final VertexConsumer flesh,
		final PoseStack.Pose pose,
		final Vec3 point,
		final Vec3 normal,
		final float u,
		final float v,
		final int packedLight,
		final int red,
		final int green,
		final int blue
	) {
		// Vertices are fully opaque and carry no overlay; colour and light come from the caller.
		flesh.addVertex(pose.pose(), (float) point.x, (float) point.y, (float) point.z)
			.setColor(red, green, blue, 255)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(packedLight)
			.setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
	}

	/**
	 * Drag animation with a 13-tick cycle, offset by entity id so crawlers are out of step. During
	 * the first 38% of the cycle the lurch rises and falls as a half sine; at cycle 0.19 the lurch
	 * is 1, giving y offset 0.16, z offset -0.10 and pitch 66 degrees. Twitch adds up to ±2
	 * degrees of roll and drag up to ±8 degrees.
	 */
	private static RagdollPose ragdollPose(final FungalCrawlerEntity crawler, final float partialTick) {
		final float pullCycle = ((crawler.tickCount + partialTick + crawler.getId() * 3) % 13.0F) / 13.0F;
		final float lurch = pullCycle < 0.38F ? Mth.sin((pullCycle / 0.38F) * Mth.PI) : 0.0F;
		final float twitch = Mth.sin((crawler.tickCount + partialTick + crawler.getId()) * 0.72F) * 2.0F;
		final float dragRoll = Mth.sin((crawler.tickCount + partialTick + crawler.getId()) * 0.31F) * 8.0F;
		// A source with height 1.8 and width 0.6 has ratio 3, lowered to 2.6, which gives a ground
		// scale of about 1.076.
		final float lengthScale = Mth.clamp(crawler.getSourceHeight() / Math.max(0.1F, crawler.getSourceWidth()), 0.85F, 2.60F);
		final float groundScale = Mth.clamp(0.92F + lengthScale * 0.06F, 0.96F, 1.12F);
		return new RagdollPose(
			0.12F + lurch * 0.04F,
			-lurch * 0.10F,
			76.0F - lurch * 10.0F,
			twitch + dragRoll,
			groundScale
		);
	}

	/**
	 * Anchor data is entries separated by ';', each with 8 comma-separated numbers: attachment x,
	 * y, z relative to the crawler, world end x, y, z, progress and shape seed. Entries with
	 * another count or unparsable numbers are skipped. Returns the mean of the unit pull
	 * directions, or zero when none are usable.
	 */
	private static Vec3 averageAnchorLean(final FungalCrawlerEntity crawler, final float partialTick) {
		final String data = crawler.getVineAnchorData();
		if (data == null || data.isBlank()) {
			return Vec3.ZERO;
		}
		final Vec3 crawlerPosition = new Vec3(
			Mth.lerp(partialTick, crawler.xOld, crawler.getX()),
			Mth.lerp(partialTick, crawler.yOld, crawler.getY()),
			Mth.lerp(partialTick, crawler.zOld, crawler.getZ())
		);
		Vec3 total = Vec3.ZERO;
		int count = 0;
		for (final String entry : data.split(";")) {
			final String[] parts = entry.split(",");
			if (parts.length != 8) {
				continue;
			}
			try {
				Vec3 attachment = new Vec3(
					Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1]),
					Double.parseDouble(parts[2])
				);
				// The attachment is moved through the ragdoll transform, and for a carrion mass
				// also scaled, before the pull direction is taken.
				attachment = visualAttachmentPosition(crawler, attachment, partialTick);
				if (crawler.isAssembledCarrionMass()) {
					attachment = attachment.scale(crawler.getScale());
				}
				final Vec3 end = new Vec3(
					Double.parseDouble(parts[3]),
					Double.parseDouble(parts[4]),
					Double.parseDouble(parts[5])
				).subtract(crawlerPosition);
				final Vec3 pull = end.subtract(attachment);
				// Ends within about 0.03 of their attachment are ignored, so a near-zero vector is
				// never normalised.
				if (pull.lengthSqr() > 0.001) {
					total = total.add(pull.normalize());
					count++;
				}
			} catch (final NumberFormatException ignored) {
			}
		}
		return count == 0 ? Vec3.ZERO : total.scale(1.0 / count);
	}

	private void renderAnchoredVines(
		final FungalCrawlerEntity crawler,
		final float partialTick,
		final PoseStack poseStack,
		final MultiBufferSource bufferSource,
		final int packedLight
	) {
		final String data = crawler.getVineAnchorData();
		if (data == null || data.isBlank()) {
			return;
		}
		final Vec3 crawlerPosition = new Vec3(
			Mth.lerp(partialTick, crawler.xOld, crawler.getX()),
			Mth.lerp(partialTick, crawler.yOld, crawler.getY()),
			Mth.lerp(partialTick, crawler.zOld, crawler.getZ())
		);
		final VertexConsumer tendrils = bufferSource.getBuffer(RenderType.entityCutoutNoCull(MYCELIUM_TEXTURE));
		final PoseStack.Pose pose = poseStack.last();
		// Tendril thickness follows the geometric mean of source width and height, clamped to
		// [0.72, 1.45]: width 0.6 and height 1.8 give about 1.04.
		final float bodyScale = (float) Mth.clamp(
			Math.sqrt(crawler.getSourceWidth() * crawler.getSourceHeight()),
			0.72,
			1.45
		);
		for (final String entry : data.split(";")) {
			final String[] parts = entry.split(",");
			if (parts.length != 8) {
				continue;
			}
			try {
				final Vec3 attachment = new Vec3(
					Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1]),
					Double.parseDouble(parts[2])
				);
				// The vine root follows the ragdoll-posed body, while the end is a world point
				// made relative to the interpolated crawler position.
				final Vec3 start = visualAttachmentPosition(crawler, attachment, partialTick);
				final Vec3 end = new Vec3(
					Double.parseDouble(parts[3]),
					Double.parseDouble(parts[4]),
					Double.parseDouble(parts[5])
				).subtract(crawlerPosition);
				final double progress = Double.parseDouble(parts[6]);
				final double shapeSeed = Double.parseDouble(parts[7]);
				renderMycelialTendril(
					tendrils,
					pose,
					start,
					end,
					progress,
					shapeSeed,
					bodyScale,
					packedLight
				);
			} catch (final NumberFormatException ignored) {
			}
		}
	}

	/**
	 * A chain of 5 segments, or 6 past length 2.2, with blobs at root and tip. Offsets follow
	 * sin(t * pi), which is zero at both ends, so the tendril always meets start and end exactly
	 * while sagging and curling between them.
	 */
	public static void renderMycelialTendril(
		final VertexConsumer tendrils,
		final PoseStack.Pose pose,
		final Vec3 start,
		final Vec3 end,
		final double progress,
		final double shapeSeed,
		final float bodyScale,
		final int packedLight
	) {
		final Vec3 direction = end.subtract(start);
		final double length = Math.max(0.1, direction.length());
		final int segments = length > 2.20 ? 6 : 5;
		Vec3 previous = start;
		// The sideways bend direction is horizontal and perpendicular to the span; a vertical span
		// falls back to X.
		Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x);
		if (lateral.lengthSqr() < 0.0001) {
			lateral = new Vec3(1.0, 0.0, 0.0);
		} else {
			lateral = lateral.normalize();
		}
		final double slackVariance = 0.68 + shapeNoise(shapeSeed, 1.0) * 0.66;
		// Sag eases from 0.10 at progress 0 to 0.015 at progress 1, times a per-seed factor
		// between 0.68 and 1.34, so vines tighten as they grow.
		final double slack = Mth.lerp(Mth.clamp(progress, 0.0, 1.0), 0.10, 0.015) * slackVariance;
		// Curl is 0.025 to 0.077 of the length, clamped to [0.014, 0.130]; a length of 2 gives
		// 0.05 to 0.154 before the clamp.
		final double curl = Mth.clamp(length * (0.025 + shapeNoise(shapeSeed, 2.0) * 0.052), 0.014, 0.130);
		final double curlDirection = shapeNoise(shapeSeed, 3.0) < 0.5 ? -1.0 : 1.0;
		final double phase = shapeNoise(shapeSeed, 4.0) * Math.PI * 2.0;
		float rootRadius = bodyScale * (0.048F + (float) shapeNoise(shapeSeed, 5.0) * 0.018F);
		float tipRadius = bodyScale * (0.014F + (float) shapeNoise(shapeSeed, 6.0) * 0.009F);
		// Radii thicken from 0.92 to 1.08 times as progress goes from 0 to 1.
		final float tension = (float) Mth.lerp(Mth.clamp(progress, 0.0, 1.0), 0.92, 1.08);
		rootRadius *= tension;
		tipRadius *= tension;
		final int tint = 218 + (int) Math.round(shapeNoise(shapeSeed, 7.0) * 26.0);
		renderOrganicBlob(
			tendrils,
			pose,
			start,
			rootRadius * 1.55F,
			rootRadius * 1.18F,
			rootRadius * 1.55F,
			packedLight,
			tint,
			tint,
			Math.max(170, tint - 28)
		);
		for (int i = 1; i <= segments; i++) {
			final double t = i / (double) segments;
			final double arch = Math.sin(t * Math.PI);
			// The main curl goes to one side, and a smaller ripple with a seeded phase is added on
			// top of it.
			final double sideBend = curlDirection * curl * arch
				+ curl * 0.32 * arch * Math.sin(t * Math.PI * 2.0 + phase);
			final Vec3 point = start
				.lerp(end, t)
				.add(lateral.scale(sideBend))
				.add(0.0, -arch * slack, 0.0);
			// Each segment tapers linearly between the root and tip radii at its two ends, so
			// adjacent segments meet with equal radii.
			final float previousRadius = (float) Mth.lerp((i - 1) / (double) segments, rootRadius, tipRadius);
			final float pointRadius = (float) Mth.lerp(t, rootRadius, tipRadius);
			renderTaperedPart(
				tendrils,
				pose,
				previous,
				point,
				previousRadius,
				pointRadius,
				packedLight,
				tint,
				tint,
				Math.max(170, tint - 28),
				TENDRIL_SIDES
			);
			previous = point;
		}
		renderOrganicBlob(
			tendrils,
			pose,
			end,
			tipRadius * 1.80F,
			tipRadius * 1.15F,
			tipRadius * 1.80F,
			packedLight,
			tint,
			tint,
			Math.max(170, tint - 28)
		);
	}

	/**
	 * Fractional part of a scaled sine, in [0, 1) and the same for a given seed and salt; each
	 * salt gives one vine property its own value.
	 */
	private static double shapeNoise(final double seed, final double salt) {
		final double value = Math.sin((seed + salt * 17.173) * 43_758.5453) * 143_758.5453;
		return value - Math.floor(value);
	}

	/**
	 * A flat disc at center facing the normal. Each slice is emitted as a quad with the center
	 * repeated, because the buffer takes four vertices per face. The colour is pale for red, pale
	 * minus 34 for green and pale minus 22 for blue.
	 */
	private static void renderBoneCap(
		final VertexConsumer vertices,
		final PoseStack.Pose pose,
		final Vec3 center,
		final Vec3 normal,
		final float radius,
		final int sides,
		final int light,
		final int pale
	) {
		final Vec3 reference = Math.abs(normal.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
		final Vec3 right = normal.cross(reference).normalize();
		final Vec3 up = right.cross(normal).normalize();
		for (int side = 0; side < sides; side++) {
			final double first = Math.PI * 2.0 * side / sides;
			final double second = Math.PI * 2.0 * (side + 1) / sides;
			final Vec3 a = center.add(right.scale(Math.cos(first) * radius)).add(up.scale(Math.sin(first) * radius));
			final Vec3 b = center.add(right.scale(Math.cos(second) * radius)).add(up.scale(Math.sin(second) * radius));
			addTexturedVertex(vertices, pose, center, normal, 0.5F, 0.5F, light, pale, pale - 34, pale - 22);
			addTexturedVertex(vertices, pose, a, normal, (float) (0.5 + Math.cos(first) * 0.5), (float) (0.5 + Math.sin(first) * 0.5), light, pale, pale - 34, pale - 22);
			addTexturedVertex(vertices, pose, b, normal, (float) (0.5 + Math.cos(second) * 0.5), (float) (0.5 + Math.sin(second) * 0.5), light, pale, pale - 34, pale - 22);
			addTexturedVertex(vertices, pose, center, normal, 0.5F, 0.5F, light, pale, pale - 34, pale - 22);
		}
	}

	/**
	 * Maps a crawler-local attachment onto the ragdoll body: scale it, pitch it about X, roll it
	 * about Z, then add the ragdoll's y and z offsets.
	 */
	private static Vec3 visualAttachmentPosition(
		final FungalCrawlerEntity crawler,
		final Vec3 attachment,
		final float partialTick
	) {
		final RagdollPose ragdoll = ragdollPose(crawler, partialTick);
		Vec3 local = attachment.scale(ragdoll.scale());
		local = rotateX(local, Math.toRadians(ragdoll.pitch()));
		local = rotateZ(local, Math.toRadians(ragdoll.roll()));
		return local.add(0.0, ragdoll.yOffset(), ragdoll.zOffset());
	}

	/**
	 * Rotation about X by the given radians; x is unchanged.
	 */
	private static Vec3 rotateX(final Vec3 vec, final double radians) {
		final double sin = Math.sin(radians);
		final double cos = Math.cos(radians);
		return new Vec3(vec.x, vec.y * cos - vec.z * sin, vec.z * cos + vec.y * sin);
	}

	/**
	 * Rotation about Z by the given radians; z is unchanged.
	 */
	private static Vec3 rotateZ(final Vec3 vec, final double radians) {
		final double sin = Math.sin(radians);
		final double cos = Math.cos(radians);
		return new Vec3(vec.x * cos - vec.y * sin, vec.y * cos + vec.x * sin, vec.z);
	}

	/**
	 * Mixes seed, index and salt through multiply and xor-shift rounds, then keeps the top 53 bits
	 * as a double in [0, 1). The same triple always gives the same value, and different salts keep
	 * one property's randomness apart from another's.
	 */
	private static double randomUnit(final long seed, final int index, final int salt) {
		long value = seed + index * -7046029254386353131L + salt * -4658895280553007687L;
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		value = value ^ (value >>> 31);
		return (value >>> 11) * (1.0 / (1L << 53));
	}

	/**
	 * Offsets in blocks and angles in degrees, as used by renderBorrowedBody and
	 * visualAttachmentPosition.
	 */
	private record RagdollPose(float yOffset, float zOffset, float pitch, float roll, float scale) {
	}

	/**
	 * Bounding-box center in model units, unit axis of the longest extent, and the three extents
	 * sorted from largest to smallest.
	 */
	private record CarrionPartGeometry(
		Vec3 center,
		Vec3 axis,
		double length,
		double middle,
		double width
	) {
	}

	/**
	 * One donor part chosen for a bone, together with the donor template, its renderer and all of
	 * its model parts, so their state can be saved and restored around drawing.
	 */
	private record CarrionDonorPiece(
		CyriVanSavedData.FungalCarrionFragment fragment,
		Entity donor,
		EntityRenderer<? super Entity> renderer,
		List<ModelPart> parts,
		ModelPart selected,
		CarrionPartGeometry geometry,
		float portionScale
	) {
		/**
		 * The geometric mean of width over 0.6 and height over 1.8, times 0.78 plus 0.13 * ln(mass
		 * + 1), times the portion scale, clamped to [0.52, 3.5]. Width 0.6, height 1.8 and mass 1
		 * give about 0.87.
		 */
		private float renderScale() {
			final double widthScale = Math.max(0.1F, fragment.width()) / 0.6;
			final double heightScale = Math.max(0.1F, fragment.height()) / 1.8;
			final double sourceScale = Math.sqrt(widthScale * heightScale);
			final double massScale = 0.78 + Math.log(fragment.unitMass() + 1.0) * 0.13;
			return (float) Mth.clamp(sourceScale * massScale * portionScale, 0.52, 3.50);
		}

		/**
		 * Half of the longest extent turned into blocks (length / 16 / 2), times render scale, and
		 * at least 0.045.
		 */
		private double halfLength() {
			return Math.max(0.045, geometry.length() * renderScale() / 32.0);
		}

		/**
		 * The larger of the two smaller extents over 34 times render scale, at least 0.035, so the
		 * piece reads slightly slimmer than half its width.
		 */
		private double radius() {
			return Math.max(0.035, Math.max(geometry.middle(), geometry.width()) * renderScale() / 34.0);
		}

		/**
		 * Scaled box volume plus 0.45 per unit of mass; larger values are placed on earlier bones.
		 */
		private double structuralPriority() {
			return geometry.length() * geometry.middle() * geometry.width() * renderScale()
				+ fragment.unitMass() * 0.45;
		}
	}

	/**
	 * Bone center, fitted scale, bone direction and twist in degrees for one donor piece.
	 */
	private record CarrionPiecePlacement(
		Vec3 location,
		float scale,
		Vec3 direction,
		float twist
	) {
	}

	/**
	 * The piece is null for bones beyond the prepared pieces, while bone is always set.
	 */
	private record PlacedCarrionPiece(
		CarrionDonorPiece piece,
		CarrionPiecePlacement placement,
		FungalSoldierBody.Bone bone
	) {
	}

	/**
	 * Cached per crawler. seed, mass and fragments are the keys compared on rebuild, and retryAt
	 * is the game time at which pending donors are retried.
	 */
	private record CarrionAssembly(
		long seed,
		int mass,
		List<CyriVanSavedData.FungalCarrionFragment> fragments,
		List<CarrionDonorPiece> pieces,
		FungalSoldierBody.Plan plan,
		long retryAt
	) {
	}

	private record PreparedCarrionPieces(
		List<CarrionDonorPiece> pieces,
		boolean pendingSources
	) {
	}

	/**
	 * The pending flag marks a creation that was refused only by the throttle, not an unknown or
	 * disallowed type.
	 */
	private record FragmentSource(Entity entity, boolean pending) {
	}

	/**
	 * Saved per model part so rendering one fragment leaves the shared donor model as it found it.
	 */
	private record FragmentRenderState(
		boolean visible,
		boolean skipDraw,
		PartPose pose,
		float scaleX,
		float scaleY,
		float scaleZ
	) {
	}
}
