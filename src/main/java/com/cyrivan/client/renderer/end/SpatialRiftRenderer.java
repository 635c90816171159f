/*
 * Draws a spatial rift entity as end-portal-textured quads, either as a closed hallway box or as a
 * flat jagged tear in the plane facing the rift's normal. When a shader pack is active, every
 * vertex carries colour, scrolling UV, full light and a normal under an entity render type.
 * Otherwise only positions are sent to the end portal render type. Tear outlines come from
 * SpatialRiftTearShape and are cached per seed. Both quad and tearQuad emit every face twice, the
 * second time in reverse order with a flipped normal, so faces show from both sides.
 */
package com.cyrivan.client.renderer.end;

import com.cyrivan.game.end.rift.SpatialRiftGeometry;
import com.cyrivan.game.end.rift.SpatialRiftTearShape;
import com.cyrivan.world.entity.end.SpatialRiftEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.TheEndPortalRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class SpatialRiftRenderer extends EntityRenderer<SpatialRiftEntity> {
	private final LinkedHashMap<Long, List<SpatialRiftTearShape.Slice>> tearShapes =
			new LinkedHashMap<>(16, 0.75F, true);
	public SpatialRiftRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0F;
	}
	@Override
	public void render(SpatialRiftEntity entity, float yaw, float partialTick,
			PoseStack poses, MultiBufferSource buffers, int light) {
		PoseStack.Pose pose = poses.last();
		// The end portal render type takes positions only, while entitySolid needs full vertex
		// attributes; vertex() writes the extras only when this flag is set.
		boolean shaderCompatible = RiftShaderCompatibility.shaderPackActive();
		VertexConsumer vertices = buffers.getBuffer(shaderCompatible
				? RenderType.entitySolid(TheEndPortalRenderer.END_PORTAL_LOCATION)
				: RenderType.endPortal());
		// Time in ticks, including the partial tick, drives the UV scroll in vertex().
		float time = entity.tickCount + partialTick;
		if (entity.hallway()) {
			// The hallway runs along local Z from -2 to the rift's current visual length, 7.1 wide
			// and 6 tall, drawn as two walls, a ceiling, a floor just below y 0, and two end caps.
			double far = entity.visualLength(partialTick), height = 6D, width = 3.55D;
			quad(pose, vertices, shaderCompatible, time, new Vec3(-width, 0D, -2D),
					new Vec3(-width, height, -2D), new Vec3(-width, height, far), new Vec3(-width, 0D, far));
			quad(pose, vertices, shaderCompatible, time, new Vec3(width, 0D, far),
					new Vec3(width, height, far), new Vec3(width, height, -2D), new Vec3(width, 0D, -2D));
			quad(pose, vertices, shaderCompatible, time, new Vec3(-width, height, -2D),
					new Vec3(width, height, -2D), new Vec3(width, height, far), new Vec3(-width, height, far));
			quad(pose, vertices, shaderCompatible, time, new Vec3(-width, -.05D, far),
					new Vec3(width, -.05D, far), new Vec3(width, -.05D, -2D), new Vec3(-width, -.05D, -2D));
			quad(pose, vertices, shaderCompatible, time, new Vec3(-width, 0D, -2D),
					new Vec3(width, 0D, -2D), new Vec3(width, height, -2D), new Vec3(-width, height, -2D));
			quad(pose, vertices, shaderCompatible, time, new Vec3(-width, 0D, far),
					new Vec3(-width, height, far), new Vec3(width, height, far), new Vec3(width, 0D, far));
			// Hallway rifts stop here and never build a tear shape.
			return;
		}
		// r and u span the rift's plane, so tear slice offsets are given as (left or right, y)
		// within it.
		Vec3 r = SpatialRiftGeometry.right(entity.normal()), u = SpatialRiftGeometry.up(entity.normal());
		// Mixing the owner's UUID bits (or the rift's own UUID) with the block position gives a
		// stable seed, so a rift keeps one shape from frame to frame.
		long seed = entity.owner().orElse(entity.getUUID()).getLeastSignificantBits()
				^ entity.blockPosition().asLong();
		List<SpatialRiftTearShape.Slice> shape = tearShapes.computeIfAbsent(seed,
				SpatialRiftTearShape::create);
		// computeIfAbsent has just touched the current seed, so the evicted eldest entry is
		// another one; the map settles back to 128 entries.
		if (tearShapes.size() > 128) tearShapes.remove(tearShapes.keySet().iterator().next());
		// Sections read slices 0 to 20, so a shape needs at least 21 slices; each quad spans the
		// lower slice's left and right edges up to the upper slice's.
		for (int section = 0; section < 20; section++) {
			var lower = shape.get(section);
			var upper = shape.get(section + 1);
			tearQuad(pose, vertices, shaderCompatible, time, r, u,
					r.scale(lower.left()).add(u.scale(lower.y())),
					r.scale(lower.right()).add(u.scale(lower.y())),
					r.scale(upper.right()).add(u.scale(upper.y())),
					r.scale(upper.left()).add(u.scale(upper.y())));
		}
	}
	private static void tearQuad(PoseStack.Pose pose, VertexConsumer vertices, boolean shaderCompatible,
			float time, Vec3 right, Vec3 up,
			Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
		// Without a shader pack, only positions matter, so the plain quad path is enough.
		if (!shaderCompatible) {
			quad(pose, vertices, false, time, a, b, c, d);
			return;
		}
		Vec3 front = right.cross(up).normalize();
		// UVs are the point's projection onto right and up, times 0.25, so the texture runs on
		// unbroken across sections instead of restarting in each one.
		for (Vec3 point : new Vec3[] { a, b, c, d })
			vertex(pose, vertices, point, true, time, (float) point.dot(right) * .25F,
					(float) point.dot(up) * .25F, front);
		Vec3 back = front.scale(-1D);
		for (Vec3 point : new Vec3[] { d, c, b, a })
			vertex(pose, vertices, point, true, time, (float) point.dot(right) * .25F,
					(float) point.dot(up) * .25F, back);
	}
	private static void quad(PoseStack.Pose pose, VertexConsumer vertices, boolean shaderCompatible,
			float time, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
		// The normal comes from edges ab cross ad, and UVs scale edge lengths by 0.25, repeating
		// the texture every 4 blocks.
		Vec3 front = b.subtract(a).cross(d.subtract(a)).normalize();
		float u = (float) a.distanceTo(b) * .25F, v = (float) a.distanceTo(d) * .25F;
		vertex(pose, vertices, a, shaderCompatible, time, 0F, 0F, front);
		vertex(pose, vertices, b, shaderCompatible, time, u, 0F, front);
		vertex(pose, vertices, c, shaderCompatible, time, u, v, front);
		vertex(pose, vertices, d, shaderCompatible, time, 0F, v, front);
		// The back face repeats the corners in reverse order with a negated normal, so the quad is
		// seen from behind as well.
		Vec3 back = front.scale(-1D);
		vertex(pose, vertices, d, shaderCompatible, time, 0F, v, back);
		vertex(pose, vertices, c, shaderCompatible, time, u, v, back);
		vertex(pose, vertices, b, shaderCompatible, time, u, 0F, back);
		vertex(pose, vertices, a, shaderCompatible, time, 0F, 0F, back);
	}
	private static void vertex(PoseStack.Pose pose, VertexConsumer vertices, Vec3 point,
			boolean shaderCompatible, float time, float u, float v, Vec3 front) {
		vertices.addVertex(pose.pose(), (float) point.x, (float) point.y, (float) point.z);
		if (shaderCompatible)
			vertices.setColor(255, 255, 255, 255)
					.setUv(u + time * .002F, v - time * .001F)
					.setOverlay(OverlayTexture.NO_OVERLAY)
					.setLight(LightTexture.FULL_BRIGHT)
					.setNormal(pose, (float) front.x, (float) front.y, (float) front.z);
	}
	@Override public ResourceLocation getTextureLocation(SpatialRiftEntity entity) {
		return TheEndPortalRenderer.END_PORTAL_LOCATION;
	}
}
