/*
 * Draws fading translucent overlays on block faces around a fungal contact point, one pulse per
 * received packet. add keeps at most 8 pulses for the current client level, evicting the oldest;
 * render clears everything when the level changed or the HUD god id is not "fungal", expires
 * pulses after 24 ticks, then draws the rest. For each pulse, once per game tick, it rebuilds the
 * set of packet cells that still hold fungal growth or terrain and are reachable from the origin
 * through FungalRipplePolicy.connected, and only those cells are drawn. Each flagged face becomes
 * a 4 by 4 grid of quads with alpha from FungalRipplePolicy.opacity, drawn without a depth test.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.fungal.FungalRipplePolicy;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.network.fungal.FungalContactRipplePacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class FungalContactRippleRenderer {
    /**
     * Position and color quads with translucent blending, no depth test, color-only writes and no
     * culling, so the overlay shows through blocks and from both sides.
     */
    private static final RenderType RIPPLE = RenderType.create(
            "cyrivan_fungal_contact_ripple",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            1536,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    private static final class Pulse {
        final FungalContactRipplePacket packet;
        final long born;
        /**
         * checked is the game time connected was last built for; Long.MIN_VALUE forces a build on
         * the first render.
         */
        long checked = Long.MIN_VALUE;
        /**
         * Empty until the first check, so a pulse draws nothing before its connectivity is known.
         */
        Set<BlockPos> connected = Set.of();

        Pulse(FungalContactRipplePacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }
    }

    private static final ArrayDeque<Pulse> PULSES = new ArrayDeque<>();
    private static ClientLevel world;

    private FungalContactRippleRenderer() {}

    public static void add(FungalContactRipplePacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().toString().equals(packet.dimension()))
            return;
        // Moving to another level discards pulses that belonged to the old one.
        if (world != level) {
            clear();
            world = level;
        }
        while (PULSES.size() >= 8)
            PULSES.removeFirst();
        PULSES.addLast(new Pulse(packet, level.getGameTime()));
    }

    public static void clear() {
        PULSES.clear();
        world = null;
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // clear also nulls world, so after a level change nothing draws until add records the new
        // level.
        if (level != world || level == null || !"fungal".equals(CyriVanHudState.current().godId())) {
            clear();
            return;
        }
        long now = level.getGameTime();
        // Pulses born later than now are dropped too, which covers game time going backwards.
        PULSES.removeIf(pulse -> now - pulse.born >= 24 || now < pulse.born);
        if (PULSES.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(RIPPLE);
        Matrix4f pose = event.getModelViewMatrix();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (Pulse pulse : PULSES) {
            // Connectivity is rebuilt at most once per game tick, not on every frame in between.
            if (pulse.checked != now) {
                var allowed = new HashSet<net.minecraft.core.BlockPos>();
                for (var cell : pulse.packet.cells())
                    if (level.hasChunkAt(cell.pos())
                            && GodFungalLogic.isFungalGrowthOrTerrainBlock(level.getBlockState(cell.pos())))
                        allowed.add(cell.pos());
                pulse.connected = new HashSet<>();
                // Only cells reachable from the origin through allowed positions survive, so one
                // broken growth block cuts off every cell beyond it.
                for (var step : FungalRipplePolicy.connected(pulse.packet.origin(), allowed::contains))
                    pulse.connected.add(step.pos());
                pulse.checked = now;
            }
            float age = (float) (now - pulse.born) + partial;
            int facesDrawn = 0;
            for (FungalContactRipplePacket.Cell cell : pulse.packet.cells()) {
                if (!pulse.connected.contains(cell.pos())) continue;
                net.minecraft.world.phys.shapes.VoxelShape shape =
                        level.getBlockState(cell.pos()).getShape(level, cell.pos());
                // An empty shape has no bounds to draw on.
                if (shape.isEmpty()) continue;
                AABB box = shape.bounds().move(cell.pos());
                for (Direction face : Direction.values()) {
                    // Bit n of faces marks the face with ordinal n, so 0b11 selects DOWN and UP;
                    // each pulse draws at most 48 faces.
                    if ((cell.faces() & 1 << face.ordinal()) == 0 || facesDrawn >= 48) continue;
                    ++facesDrawn;
                    for (int u = 0; u < 4; ++u)
                        for (int v = 0; v < 4; ++v) {
                            Vec3 center =
                                    point(box, face, (u + 0.5D) / 4D, (v + 0.5D) / 4D);
                            // local is how much farther this sub-square is from the contact point
                            // than its block center, plus 0.8 and clamped to 0..1.6; a sub-square
                            // 0.3 closer than the center gives 0.5.
                            float local = (float) net.minecraft.util.Mth.clamp(
                                    center.distanceTo(pulse.packet.contact())
                                            - Vec3.atCenterOf(cell.pos())
                                                    .distanceTo(pulse.packet.contact())
                                            + 0.8D,
                                    0D,
                                    1.6D);
                            float alpha = FungalRipplePolicy.opacity(
                                    age, cell.distance(), local, pulse.packet.strength());
                            // Nearly invisible sub-squares add no vertices.
                            if (alpha <= 0.005F) continue;
                            vertex(vertices, pose,
                                    point(box, face, u / 4D, v / 4D)
                                            .subtract(camera),
                                    alpha);
                            vertex(vertices, pose,
                                    point(box, face, (u + 1) / 4D, v / 4D)
                                            .subtract(camera),
                                    alpha);
                            vertex(vertices, pose,
                                    point(box, face, (u + 1) / 4D, (v + 1) / 4D)
                                            .subtract(camera),
                                    alpha);
                            vertex(vertices, pose,
                                    point(box, face, u / 4D, (v + 1) / 4D)
                                            .subtract(camera),
                                    alpha);
                        }
                }
            }
        }
        // The previous depth-test state is restored after the flush, even if it throws.
        boolean depthWasEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        RenderSystem.disableDepthTest();
        try {
            buffers.endBatch(RIPPLE);
        } finally {
            if (depthWasEnabled) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
        }
    }

    /**
     * Maps u,v in 0..1 onto a face of the box, pushed 0.003 outward so it does not z-fight the
     * block surface. UP and DOWN use u along X and v along Z; NORTH and SOUTH use u along X and v
     * along Y; WEST and EAST use u along Z and v along Y.
     */
    private static Vec3 point(AABB box, Direction face, double u, double v) {
        double x = net.minecraft.util.Mth.lerp(u, box.minX, box.maxX);
        double y = net.minecraft.util.Mth.lerp(v, box.minY, box.maxY);
        double z = net.minecraft.util.Mth.lerp(v, box.minZ, box.maxZ);
        return switch (face) {
            case UP -> new Vec3(x, box.maxY + 0.003D, z);
            case DOWN -> new Vec3(x, box.minY - 0.003D, z);
            case NORTH -> new Vec3(x, y, box.minZ - 0.003D);
            case SOUTH -> new Vec3(x, y, box.maxZ + 0.003D);
            case WEST -> new Vec3(box.minX - 0.003D, y, net.minecraft.util.Mth.lerp(u, box.minZ, box.maxZ));
            case EAST -> new Vec3(box.maxX + 0.003D, y, net.minecraft.util.Mth.lerp(u, box.minZ, box.maxZ));
        };
    }

    private static void vertex(VertexConsumer vertices, Matrix4f pose, Vec3 point, float alpha) {
        vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setColor(0.56F, 0.87F, 0.64F, alpha);
    }
}
