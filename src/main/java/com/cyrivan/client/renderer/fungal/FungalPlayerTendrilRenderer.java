/*
 * Draws the tendrils that the server reports for each owning player. accept keeps the latest
 * packet per owner UUID, stamped with the game time. Each frame, render draws two mycelial strands
 * from the owner's upper body to the victim's mid-body through FungalCrawlerRenderer. Both entry
 * points first call prepare, which wipes everything when the level changes and drops lines not
 * refreshed for 20 ticks.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.network.fungal.FungalTendrilVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Renders server-resolved player tendrils. */
public final class FungalPlayerTendrilRenderer {
    /**
     * updated is the level game time when the packet arrived, and it drives expiry.
     */
    private record Line(FungalTendrilVisualPacket packet, long updated) {}
    private static final Map<UUID, Line> LINES = new HashMap<>();
    private static final RenderType TYPE = RenderType.entityCutoutNoCull(
            ResourceLocation.withDefaultNamespace("textures/block/mycelium_top.png"));
    /**
     * This is the level the stored lines belong to. Comparing by identity detects level switches.
     */
    private static ClientLevel world;

    private FungalPlayerTendrilRenderer() {}

    public static void clear() { LINES.clear(); world = null; }

    private static void prepare(ClientLevel level) {
        if (world != level) { clear(); world = level; }
        // A line updated at time 1000 is removed once game time reaches 1021.
        if (level != null) LINES.values().removeIf(line -> level.getGameTime() - line.updated() > 20L);
    }

    public static void accept(FungalTendrilVisualPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        prepare(level);
        // Packets for other dimensions are ignored, although prepare has already pruned stale
        // lines.
        if (level == null || !level.dimension().location().equals(packet.dimension())) return;
        // A negative target id removes the owner's line.
        if (packet.targetId() < 0) { LINES.remove(packet.owner()); return; }
        // At most 32 owners are kept. When full, new owners are dropped, but existing owners still
        // refresh.
        if (!LINES.containsKey(packet.owner()) && LINES.size() >= 32) return;
        LINES.put(packet.owner(), new Line(packet, level.getGameTime()));
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        prepare(mc.level);
        if (world == null || LINES.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(TYPE);
        PoseStack poses = event.getPoseStack();
        for (Line line : LINES.values()) {
            FungalTendrilVisualPacket packet = line.packet();
            // Entities are looked up by numeric id. The UUID check below then stops a reused id
            // from drawing the wrong pair.
            Entity source = world.getEntity(packet.ownerId());
            Entity target = world.getEntity(packet.targetId());
            if (!(source instanceof LivingEntity owner) || !(target instanceof LivingEntity victim)) continue;
            // Dead pairs are skipped, and so are invisible owners and owners more than 48 blocks
            // from the camera.
            if (!owner.getUUID().equals(packet.owner()) || !victim.getUUID().equals(packet.target())
                    || !owner.isAlive() || !victim.isAlive() || owner.isInvisible()
                    || owner.distanceToSqr(camera) > 48.0 * 48.0) continue;
            Vec3 body = owner.getPosition(partial).subtract(camera);
            // Positions are made camera-relative, and the strand ends at 45% of the victim's
            // height.
            Vec3 end = victim.getPosition(partial).subtract(camera).add(0.0, victim.getBbHeight() * 0.45, 0.0);
            float yaw = Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot);
            // Rotating by the negated body yaw turns these offsets toward the body's facing: 0.65
            // ahead and 0.30 sideways.
            Vec3 forward = new Vec3(0.0, 0.0, 0.65).yRot(-yaw * Mth.DEG_TO_RAD);
            Vec3 side = new Vec3(0.30, 0.0, 0.0).yRot(-yaw * Mth.DEG_TO_RAD);
            // Use the owner's packed light so the tendrils match its lighting.
            int light = mc.getEntityRenderDispatcher().getPackedLightCoords(owner, partial);
            for (int arm = 0; arm < 2; arm++) {
                // Arm 0 starts on the +side offset and arm 1 on the -side, both at 73% of the
                // owner's height. The owner UUID hash plus 17 for the second arm gives each strand
                // a fixed per-arm value across frames.
                Vec3 start = body.add(0.0, owner.getBbHeight() * 0.73, 0.0).add(forward)
                        .add(side.scale(arm == 0 ? 1.0 : -1.0));
                FungalCrawlerRenderer.renderMycelialTendril(consumer, poses.last(), start, end, 1.0,
                        owner.getUUID().hashCode() + arm * 17, 1.0F, light);
            }
        }
        // Flushes this render type so the tendrils are drawn during this stage.
        buffers.endBatch(TYPE);
    }
}
