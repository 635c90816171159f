/*
 * Mirrors heathen curses on the client from server packets. The packets carry a bit mask of active
 * curses and, optionally, a lost soul to show. accept records the mask and builds a client-only
 * entity, or a remote player, at the packet position. tick applies the water weight to the local
 * player's motion and expires the soul. render draws the soul each frame through
 * DeathSoulMaterial's converted render types. All of them share static state tied to one client
 * level. A change of level, a missing player or a logout resets it.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.CyriVan;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.curse.HeathenCursePolicy;
import com.cyrivan.game.curse.HeathenCurses;
import com.cyrivan.network.HeathenCursePacket;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

public final class HeathenCurseClient {
	private static ClientLevel world;
	private static int mask, weight, soulAge;
	private static LivingEntity soul;
	private static Vec3 soulPosition;
	/**
	 * Receives vertices for any render type DeathSoulMaterial.convert rejects, so those parts of
	 * the model are silently dropped. Each method returns itself to keep the builder chain going.
	 */
	private static final VertexConsumer DISCARD = new VertexConsumer() {
		public VertexConsumer addVertex(float x, float y, float z) {
			return this;
		}

		public VertexConsumer setColor(int r, int g, int b, int a) {
			return this;
		}

		public VertexConsumer setUv(float u, float v) {
			return this;
		}

		public VertexConsumer setUv1(int u, int v) {
			return this;
		}

		public VertexConsumer setUv2(int u, int v) {
			return this;
		}

		public VertexConsumer setNormal(float x, float y, float z) {
			return this;
		}
	};

	private HeathenCurseClient() {
	}

	public static void accept(HeathenCursePacket packet) {
		Minecraft minecraft = Minecraft.getInstance();
		// Packets for a dimension other than the one loaded are ignored.
		if (minecraft.level == null || !minecraft.level.dimension().location().equals(packet.dimension())) return;
		// On a new level the water weight and any old soul are dropped before the new mask
		// applies.
		if (world != minecraft.level) {
			weight = 0;
			soul = null;
		}
		world = minecraft.level;
		mask = packet.mask();
		// Losing the undeath curse removes the soul. A packet without a soul otherwise keeps the
		// current one.
		if ((mask & HeathenCursePolicy.bit(GodType.UNDEATH)) == 0) soul = null;
		if (packet.soul() == null) return;
		soul = null;
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(packet.soul()).orElse(null);
		try {
			Object created;
			// A player soul takes the real profile from the connection's player list when it can
			// be found, else a profile with the same id and a fixed name.
			if (packet.playerSoul() != null) {
				PlayerInfo info = minecraft.getConnection() == null ? null
						: minecraft.getConnection().getPlayerInfo(packet.playerSoul());
				created = new RemotePlayer(world,
						info == null ? new GameProfile(packet.playerSoul(), "Lost soul") : info.getProfile());
			} else created = type == null ? null : type.create(world);
			// A null type or a non-living entity leaves soul null, so nothing is shown.
			if (created instanceof LivingEntity living) {
				// The entity is frozen in place: no AI, no gravity, no sound and no motion.
				// soulAge restarts its lifetime.
				if (living instanceof Mob mob) mob.setNoAi(true);
				living.setNoGravity(true);
				living.setSilent(true);
				living.moveTo(packet.position());
				living.setDeltaMovement(Vec3.ZERO);
				soul = living;
				soulPosition = packet.position();
				soulAge = 0;
			}
		} catch (RuntimeException unsupported) {
			CyriVan.LOGGER.debug("Skipping unsupported cursed soul {}", packet.soul(), unsupported);
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		reset();
	}

	private static void reset() {
		world = null;
		soul = null;
		soulAge = 0;
		weight = mask = 0;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Also covers the level changing under us, which invalidates the stored entity.
		if (minecraft.player == null || minecraft.level != world) {
			reset();
			return;
		}
		if (minecraft.isPaused()) return;
		boolean enabled = minecraft.player.isAlive() && !minecraft.player.isCreative() && !minecraft.player.isSpectator();
		boolean dry = enabled && (mask & HeathenCursePolicy.bit(GodType.WATER)) != 0
				&& HeathenCurses.exhaustedInWater(minecraft.player);
		// The weight is carried across ticks, and waterWeight turns the previous value and the dry
		// flag into the next one.
		weight = HeathenCursePolicy.waterWeight(weight, dry);
		if (weight > 0) {
			minecraft.player.setDeltaMovement(HeathenCursePolicy.weightedSwimming(minecraft.player.getDeltaMovement(), weight));
			// A weighed-down player is not allowed to swim.
			minecraft.player.setSwimming(false);
		}
		if (soul == null) return;
		Vec3 toward = soulPosition.add(0, 1, 0).subtract(minecraft.player.getEyePosition());
		// The soul vanishes when the player is disabled, is farther than 24 blocks (compared
		// squared as 576), after 200 ticks, or when the light at the player's block exceeds 7.
		if (!enabled || toward.lengthSqr() > 24 * 24 || ++soulAge > 200 || world.getMaxLocalRawBrightness(minecraft.player.blockPosition()) > 7) {
			soul = null;
			return;
		}
		// A dot product above .94 means the look direction is within about 20° of the soul, so
		// looking straight at it makes it flee with a sound.
		if (minecraft.player.getLookAngle().dot(toward.normalize()) > .94) {
			minecraft.player.playSound(SoundEvents.SOUL_ESCAPE.value(), .15f, .7f);
			soul = null;
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// The soul is only drawn after entities, once the soul shader is loaded and while neither
		// the dream nor the death-calling view is up.
		if (soul == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || DeathSoulMaterial.shader == null
				|| SpiritDreamClient.active() || DeathCallingClient.active()) return;
		Minecraft minecraft = Minecraft.getInstance();
		// The soul is skipped when the camera follows another entity.
		if (minecraft.level != world || minecraft.player == null || minecraft.getCameraEntity() != minecraft.player) return;
		Vec3 camera = event.getCamera().getPosition();
		PoseStack pose = new PoseStack();
		// The pose starts from the model-view matrix, so the camera-relative translations below
		// land in view space.
		pose.mulPose(event.getModelViewMatrix());
		// Place the soul light at the player's eye, in view space.
		Vec3 local = minecraft.player.getEyePosition().subtract(camera);
		Vector3f flame = new Vector3f((float) local.x, (float) local.y, (float) local.z);
		pose.last().pose().transformPosition(flame);
		ShaderInstance shader = DeathSoulMaterial.shader;
		shader.safeGetUniform("SoulLight").set(flame.x, flame.y, flame.z);
		shader.safeGetUniform("SoulRadius").set(15f);
		// A radius of 15 and a flame value of 0 are the fixed light settings for this draw.
		shader.safeGetUniform("SoulFlame").set(0f);

		// The lost soul turns to face the player.
		float yaw = (float) Math.toDegrees(Math.atan2(-(minecraft.player.getEyePosition().subtract(soulPosition).x),
				minecraft.player.getEyePosition().subtract(soulPosition).z));
		// Each current and previous rotation is set to the same value, and the attack and tick
		// counters are zeroed, so frame interpolation sees no motion. For example, a player due +z
		// of the soul gives atan2(0, +) = 0.
		soul.setYRot(yaw);
		soul.yRotO = yaw;
		soul.yBodyRot = soul.yBodyRotO = yaw;
		soul.yHeadRot = soul.yHeadRotO = yaw;
		soul.setXRot(0);
		soul.xRotO = 0;
		soul.attackAnim = soul.oAttackAnim = 0;
		soul.tickCount = 0;

		Vec3 relative = soulPosition.subtract(camera);
		pose.translate(relative.x, relative.y, relative.z);
		// The model is shrunk to fit 2.5 tall and .8 wide, never enlarged. A 3-tall, 1.4-wide
		// entity gives min(.833, .571) = .571, and sizes are floored at .1 to avoid division by
		// zero.
		float scale = Math.min(1, Math.min(2.5f / Math.max(.1f, soul.getBbHeight()), .8f / Math.max(.1f, soul.getBbWidth())));
		pose.scale(scale, scale, scale);

		MultiBufferSource.BufferSource live = minecraft.renderBuffers().bufferSource();
		HashSet<RenderType> flushed = new HashSet<>();
		// Each render type the renderer asks for is swapped for its ghost version and recorded, so
		// the finally block can end just those batches.
		MultiBufferSource ghostly = converted -> {
			RenderType type = DeathSoulMaterial.convert(converted);
			if (type == null) return DISCARD;
			flushed.add(type);
			return live.getBuffer(type);
		};
		try {
			// 15728880 packs block and sky light both at 15, so the soul is drawn fully lit.
			minecraft.getEntityRenderDispatcher().getRenderer(soul).render(soul, yaw, 0, pose, ghostly, 15728880);
		} catch (RuntimeException unsupported) {
			CyriVan.LOGGER.debug("Skipping unsupported cursed-soul renderer", unsupported);
			// A renderer that throws drops the soul so it is not retried every frame.
			soul = null;
		} finally {
			// Flush only the ghost render types this soul used.
			for (RenderType type : flushed) live.endBatch(type);
		}
	}
}
