/*
 * Client-side state and drawing for fire-column impacts. accept stores packets by target UUID;
 * render draws each column from camera-relative quads; onCameraAngles adds a roll shake;
 * ashedCorpse tells callers whether a dead entity lies inside its column's ash window. Every entry
 * point calls prepare first. prepare clears all state when the client level changes and drops
 * columns 60 ticks after arrival. Column timeline in ticks: it descends over 0 to 6, impacts at 6,
 * ripples from 6 to 22, crumbles to ash from 6 if the target was killed, and fades out from 44 to
 * 60.
 */
package com.cyrivan.client.renderer.fire;

import com.cyrivan.network.fire.BaptismFirePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-local, player-visible Baptism of Fire column and cooled ash scene. */
public final class BaptismFireRenderer {
	/**
	 * Holds the packet, the game time it arrived and a flag so the impact sound plays at most
	 * once.
	 */
	private static final class Column {
		private final BaptismFirePacket packet;
		private final long born;
		private boolean impactPlayed;
		private Column(BaptismFirePacket packet, long born) {
			this.packet = packet;
			this.born = born;
		}
		private BaptismFirePacket packet() { return packet; }
		private long born() { return born; }
	}

	/**
	 * One column per target, so a new packet for the same target replaces the old one and restarts
	 * its timing.
	 */
	private static final Map<UUID, Column> COLUMNS = new HashMap<>();
	private static final RenderType TYPE =
			RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
	/**
	 * The level the map belongs to, compared by identity.
	 */
	private static ClientLevel world;

	private BaptismFireRenderer() {}

	public static void reset() {
		COLUMNS.clear();
		world = null;
	}

	/** True for a dead entity whose killing column is between impact and expiry. */
	public static boolean ashedCorpse(LivingEntity entity) {
		if (world == null || world != entity.level() || entity.isAlive()) return false;
		Column column = COLUMNS.get(entity.getUUID());
		if (column == null || !column.packet().killed()) return false;
		long age = world.getGameTime() - column.born();
		// The window matches the impact tick (6) and expiry (60).
		return age >= 6L && age < 60L;
	}

	private static void prepare(ClientLevel level) {
		// A change of level, including to null, clears every column before tracking the new level.
		if (world != level) { reset(); world = level; }
		if (level == null) return;
		COLUMNS.values().removeIf(column -> level.getGameTime() - column.born() >= 60L);
	}

	public static void accept(BaptismFirePacket packet) {
		ClientLevel level = Minecraft.getInstance().level;
		prepare(level);
		if (level == null
				|| !level.dimension().location().equals(packet.dimension())) return;
		// With 32 columns, new targets are refused, but an existing target can still be replaced.
		if (!COLUMNS.containsKey(packet.target()) && COLUMNS.size() >= 32) return;
		COLUMNS.put(packet.target(), new Column(packet, level.getGameTime()));
	}

	/** Adds a roll shake from the strongest nearby impact, scaled by the damage tilt setting. */
	public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.getInstance();
		prepare(mc.level);
		if (world == null || COLUMNS.isEmpty() || mc.screen != null || mc.isPaused()) return;
		Entity camera = event.getCamera().getEntity();
		if (camera == null) return;
		// The player's damage tilt setting scales the shake; 0 turns it off.
		double strength = mc.options.damageTiltStrength().get();
		if (strength <= 0D) return;
		double bestAmplitude = 0D;
		double bestAge = 0D;
		for (Column column : COLUMNS.values()) {
			double age = world.getGameTime() - column.born() + event.getPartialTick();
			double amplitude = BaptismCameraShake.amplitude(age,
					camera.position().distanceToSqr(column.packet().position()), strength);
			// Only the single strongest column shakes the camera; amplitudes are not summed.
			if (amplitude > bestAmplitude) { bestAmplitude = amplitude; bestAge = age; }
		}
		if (bestAmplitude <= 0D) return;
		event.setRoll(event.getRoll() + BaptismCameraShake.roll(bestAge, bestAmplitude));
	}

	public static void render(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		prepare(mc.level);
		if (world == null || COLUMNS.isEmpty()) return;
		TextureAtlasSprite flame = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
				.apply(ResourceLocation.withDefaultNamespace("block/soul_fire_1"));
		TextureAtlasSprite ash = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
				.apply(ResourceLocation.withDefaultNamespace("block/gray_concrete"));
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		VertexConsumer consumer = buffers.getBuffer(TYPE);
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getCamera().getPosition();

		for (Column column : COLUMNS.values()) {
			BaptismFirePacket packet = column.packet();
			// Columns more than 64 blocks from the camera are skipped (compared squared, 4096).
			if (packet.position().distanceToSqr(camera) > 64D * 64D) continue;
			float age = (world.getGameTime() - column.born()) + partial;
			// Fade stays 1 until age 44, then falls to 0 at 60; at age 52 it is 0.5.
			float fade = Mth.clamp((60F - age) / 16F, 0F, 1F);
			// Positions are made relative to the camera, since the level pose stack is centred
			// there.
			Vec3 base = packet.position().subtract(camera);
			// Height is at least 16; radius is 0.65 of width, clamped to 1.5 to 3.5, so width 2
			// gives 1.3 and then 1.5.
			double height = Math.max(16F, packet.height() + 6F);
			double radius = Math.min(3.5D, Math.max(1.5D, packet.width() * .65D));
			// The bottom starts at the top and reaches 0 at age 6, so the column grows downward;
			// at age 3 it is at half height.
			double bottom = height * (1F - Mth.clamp(age / 6F, 0F, 1F));
			float arrival = Mth.clamp(age / 3F, 0F, 1F);
			// impact is 1 up to age 6 and falls to 0 by age 16.
			float impact = Mth.clamp(1F - (age - 6F) / 10F, 0F, 1F);

			// Far columns skip this via the continue above; if the first drawn frame after impact
			// has age 10 or more, the flag is set but no sound plays.
			if (age >= 6F && !column.impactPlayed) {
				column.impactPlayed = true;
				if (age < 10F) world.playLocalSound(packet.position().x,
						packet.position().y, packet.position().z,
						SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
						1.2F, .7F, false);
			}

			// Flame crown around the top of the column.
			for (int i = 0; i < 16; i++) {
				// Sixteen segments of pi/8 close a full ring that slowly turns, flaring from
				// radius to a wobbling outer edge 0.25 higher.
				double a0 = i * Math.PI / 8D + age * .015D;
				double a1 = (i + 1) * Math.PI / 8D + age * .015D;
				double outer = radius + 2D * arrival
						+ Math.sin(a0 * 3D + age * .12D) * .4D * arrival;
				quad(consumer, event.getPoseStack().last(), flame,
						base.add(Math.cos(a0) * radius, height, Math.sin(a0) * radius),
						base.add(Math.cos(a1) * radius, height, Math.sin(a1) * radius),
						base.add(Math.cos(a1) * outer, height + .25D, Math.sin(a1) * outer),
						base.add(Math.cos(a0) * outer, height + .25D, Math.sin(a0) * outer),
						170, 245, 255, fade * arrival);
			}
			for (int i = 0; i < 8; i++) {
				double a = i * Math.PI / 4D + age * .012D;
				Vec3 tangent = new Vec3(Math.cos(a), 0D, Math.sin(a));
				for (int step = 0; step < 6; step++) {
					double y0 = bottom + (height - bottom) * step / 6D;
					double y1 = bottom + (height - bottom) * (step + 1) / 6D;
					// Each plane's half-width wobbles between 0.72 and 0.88 of radius across six
					// stacked steps from bottom to top.
					double topRadius = radius * (.8D + Math.sin(age * .3D + step) * .08D);
					quad(consumer, event.getPoseStack().last(), flame,
							base.add(0D, y0, 0D).subtract(tangent.scale(topRadius)),
							base.add(0D, y0, 0D).add(tangent.scale(topRadius)),
							base.add(0D, y1, 0D).add(tangent.scale(topRadius)),
							base.add(0D, y1, 0D).subtract(tangent.scale(topRadius)),
							150, 240, 255, fade * .60F);
				}
			}
			// Bright core panels, strongest right after impact.
			for (int i = 0; i < 4; i++) {
				// Four panels at 45-degree steps, each 0.44 of radius wide, span from the
				// descending bottom to the top.
				double a = i * Math.PI / 4D;
				Vec3 tangent = new Vec3(Math.cos(a), 0D, Math.sin(a))
						.scale(radius * .22D);
				quad(consumer, event.getPoseStack().last(), flame,
						base.add(0D, bottom, 0D).subtract(tangent),
						base.add(0D, bottom, 0D).add(tangent),
						base.add(0D, height, 0D).add(tangent),
						base.add(0D, height, 0D).subtract(tangent),
						255, 255, 255, fade * (.40F + impact * .50F));
			}

			// Expanding ground ripple ring after impact.
			if (age >= 6F && age < 22F) {
				// t runs 0 to 1 over 16 ticks; the square root makes the ring grow fast at first.
				// With radius 2 and t 0.25, rr is 4, while the band width shrinks from 0.6 to 0.
				float t = (age - 6F) / 16F;
				double rr = radius + (6D - radius) * Math.sqrt(t);
				double width = .6D * (1F - t);
				for (int i = 0; i < 24; i++) {
					double a0 = i * Math.PI / 12D;
					double a1 = (i + 1) * Math.PI / 12D;
					quad(consumer, event.getPoseStack().last(), flame,
							base.add(Math.cos(a0) * Math.max(0D, rr - width), .08D,
									Math.sin(a0) * Math.max(0D, rr - width)),
							base.add(Math.cos(a1) * Math.max(0D, rr - width), .08D,
									Math.sin(a1) * Math.max(0D, rr - width)),
							base.add(Math.cos(a1) * rr, .08D,
									Math.sin(a1) * rr),
							base.add(Math.cos(a0) * rr, .08D,
									Math.sin(a0) * rr),
							205, 255, 255, (1F - t) * .85F);
				}
			}

			if (packet.killed() && age >= 6F) {
				// Crumble goes from 0 to 1 over the 36 ticks after impact; only killed targets
				// leave ash.
				float crumble = Mth.clamp((age - 6F) / 36F, 0F, 1F);
				for (int i = 0; i < 48; i++) {
					// Steps of about the golden angle spread the 48 flakes around without lining
					// them up.
					double angle = i * 2.399963D;
					double r = Math.min(radius, packet.width() * .5D + crumble * 1.5D)
							* ((i % 7 + 1) / 7D);
					// Height is a fraction (i%13) of the target height that sinks as crumble
					// grows; from age 18 each flake also rises at its own rate.
					double y = Math.max(.05D, packet.height() * ((i % 13 + 1) / 13D)
							* (1F - crumble) + Math.sin(age * .10D + i) * .08D)
							+ Math.max(0F, age - 18F) * (.008D + (i % 5) * .004D);
					Vec3 p = base.add(Math.cos(angle) * r, y, Math.sin(angle) * r);
					double s = .035D + (i % 3) * .018D;
					s *= 1D - crumble * .4D;
					// Two crossed quads per flake keep it visible from any side.
					quad(consumer, event.getPoseStack().last(), ash,
							p.add(-s, -s, 0D), p.add(s, -s, 0D),
							p.add(s, s, 0D), p.add(-s, s, 0D),
							105, 100, 95, fade * (1F - crumble * .5F));
					quad(consumer, event.getPoseStack().last(), ash,
							p.add(0D, -s, -s), p.add(0D, -s, s),
							p.add(0D, s, s), p.add(0D, s, -s),
							105, 100, 95, fade * (1F - crumble * .5F));
				}
			}
		}
		// Only this render type is flushed now, so the quads are drawn during this stage.
		buffers.endBatch(TYPE);
	}

	/**
	 * Each quad maps the whole sprite and uses a fixed upward normal; with full-bright light, the
	 * normal has little effect.
	 */
	private static void quad(VertexConsumer consumer, PoseStack.Pose pose,
			TextureAtlasSprite sprite, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
			int red, int green, int blue, float alpha) {
		vertex(consumer, pose, sprite, a, 0F, 1F, red, green, blue, alpha);
		vertex(consumer, pose, sprite, b, 1F, 1F, red, green, blue, alpha);
		vertex(consumer, pose, sprite, c, 1F, 0F, red, green, blue, alpha);
		vertex(consumer, pose, sprite, d, 0F, 0F, red, green, blue, alpha);
	}

	private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
			TextureAtlasSprite sprite, Vec3 point, float u, float v,
			int red, int green, int blue, float alpha) {
		// Alpha from 0 to 1 is rounded to the 0 to 255 colour range.
		consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
				.setColor(red, green, blue, Math.round(alpha * 255F))
				.setUv(sprite.getU(u), sprite.getV(v))
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(LightTexture.FULL_BRIGHT)
				.setNormal(pose, 0F, 1F, 0F);
	}
}
