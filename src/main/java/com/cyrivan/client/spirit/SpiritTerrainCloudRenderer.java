/*
 * Draws mist banks as translucent boxes whose interior is shaded by the spirit_terrain_cloud
 * shader. registerShader stores the shader once it loads, and render does nothing until then.
 * render rebuilds per-bank floor, roof, gather, pigment and flow data only when it is handed a
 * different scene object, and refreshes camera wake marks once per whole tick. It then sorts banks
 * by distance, keeps the nearest six, and draws them far to near, with one uniform set and one box
 * per bank. GL state is saved before drawing and put back in a finally block; reset clears every
 * cache so the next render rebuilds from scratch.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritMistWake;
import com.cyrivan.game.spirit.SpiritTerrainCloudBanks;
import com.cyrivan.game.spirit.SpiritTerrainMist;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.lwjgl.opengl.GL11;

/** Draws terrain mist banks as shader-filled boxes around the camera. */
public final class SpiritTerrainCloudRenderer {
    /**
     * Only this many of the nearest banks are drawn; the distance of the next bank sets the
     * fade-out radius.
     */
    private static final int MAX_DRAWN_BANKS = 6;
    /**
     * Box faces as corner indices, where bit 0 selects the +x side, bit 1 the +y side and bit 2
     * the +z side; {0, 4, 6, 2} is the -x face.
     */
    private static final int[][] FACES = {
        {0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4},
        {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}
    };

    private static ShaderInstance shader;
    /**
     * Compared by identity, so a new scene object triggers a rebuild even if its contents are the
     * same.
     */
    private static SpiritDreamScene cachedScene;
    private static List<SpiritTerrainCloudBanks.Bank> banks = List.of();
    private record Draw(
        SpiritTerrainCloudBanks.Bank bank, float[] floor, float[] roof,
        float[] gather, int pigment, SpiritTerrainMist.Flow flow
    ) {}
    private static List<Draw> draws = List.of();
    /**
     * Reused every frame to sort and trim draws without allocating a new list; it is emptied after
     * drawing.
     */
    private static final ArrayList<Draw> ORDERED = new ArrayList<>(9);
    private static final SpiritMistWake WAKE = new SpiritMistWake();
    private static List<SpiritMistWake.Mark> marks = List.of();
    /**
     * Sentinel that no real floored tick matches, so the first render always refreshes the wake.
     */
    private static long wakeTick = Long.MIN_VALUE;

    private SpiritTerrainCloudRenderer() {}

    /**
     * The callback stores the shader when the event loads it; render stays a no-op while shader is
     * still null.
     */
    static void registerShader(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(
                event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath(
                    "cyrivan", "spirit_terrain_cloud"), DefaultVertexFormat.POSITION),
                instance -> shader = instance);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not load spirit ground clouds", failure);
        }
    }

    /**
     * Afterwards the next render rebuilds banks and draws, because cachedScene is null, and
     * refreshes the wake, because wakeTick is back at the sentinel.
     */
    static void reset() {
        cachedScene = null;
        banks = List.of();
        draws = List.of();
        ORDERED.clear();
        WAKE.clear();
        marks = List.of();
        wakeTick = Long.MIN_VALUE;
    }

    static void render(PoseStack stack, Vec3 camera, double ticks, SpiritDreamScene scene) {
        if (shader == null) return;
        // Bank geometry and per-cell data depend only on the scene, so they are built once per
        // scene rather than every frame.
        if (cachedScene != scene) {
            banks = SpiritTerrainCloudBanks.create(
                scene.terrain, scene.center, scene.terrainMistLevel(), scene.terrainVeilSeed());
            draws = banks.stream()
                .map(bank -> {
                    // 81 ground cells per bank, passed as whole arrays to the BankFloor, BankRoof
                    // and BankGather uniforms.
                    int cells = 81;
                    var floor = new float[cells];
                    var roof = new float[cells];
                    var gather = new float[cells];
                    for (int index = 0; index < cells; index++) {
                        var cell = bank.ground() == null
                            ? null : bank.ground().columns().get(index);
                        // The floor is relative to the bank center. With no ground grid it is the
                        // box bottom at -radii.y. A known cell at floor 64 under a center at 70
                        // gives -6. An unknown cell gets -10000, far below any box.
                        floor[index] = cell == null
                            ? (float) -bank.radii().y
                            : cell.known()
                            ? (float) (cell.floor() - bank.center().y) : -10000.0F;
                        // A missing cell or a non-finite roof gets 10000, far above any box;
                        // gather defaults to 1 when there is no ground grid.
                        roof[index] = cell == null || !Float.isFinite(cell.roof())
                            ? 10000.0F : (float) (cell.roof() - bank.center().y);
                        gather[index] = cell == null ? 1.0F : cell.gather();
                    }
                    return new Draw(
                        bank, floor, roof, gather, scene.terrainMistAt(bank.center()),
                        scene.terrainMistFlowAt(bank.center()));
                })
                .toList();
            cachedScene = scene;
        }
        if (banks.isEmpty()) return;
        long tick = (long) Math.floor(ticks);
        // Wake marks advance at most once per whole tick, even though render runs every frame.
        if (wakeTick != tick) {
            Entity entity = Minecraft.getInstance().getCameraEntity();
            // With no camera entity the wake is cleared, leaving no marks.
            if (entity != null) WAKE.update(entity.position(), tick);
            else WAKE.clear();
            marks = WAKE.marks();
            wakeTick = tick;
        }
        ORDERED.clear();
        ORDERED.addAll(draws);
        // Nearest first, so the first six entries are the ones kept.
        ORDERED.sort(Comparator.comparingDouble(
            draw -> draw.bank().center().distanceToSqr(camera)));
        // This is read before trimming. The seventh-nearest bank's distance, for example 30
        // blocks, becomes the radius at which kept banks fade out. With six or fewer banks nothing
        // fades.
        double visibleRadius = ORDERED.size() > MAX_DRAWN_BANKS
            ? Math.sqrt(ORDERED.get(MAX_DRAWN_BANKS).bank().center().distanceToSqr(camera))
            : Double.POSITIVE_INFINITY;
        if (ORDERED.size() > MAX_DRAWN_BANKS) ORDERED.subList(MAX_DRAWN_BANKS, ORDERED.size()).clear();
        // Reversed to far-to-near order so closer translucent banks blend over farther ones.
        Collections.reverse(ORDERED);
        // Shader, blend, cull, depth test, depth write and cull face mode are captured here and
        // restored in the finally block.
        ShaderInstance previousShader = RenderSystem.getShader();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int cullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so existing depth can hide the boxes, but depth writes are off so
        // banks do not block each other.
        RenderSystem.depthMask(false);
        RenderSystem.enableCull();
        RenderSystem.setShader(() -> shader);
        shader.safeGetUniform("BankView").set(stack.last().pose());
        // Time is wrapped into -π..π with IEEEremainder, which keeps the float small however large
        // ticks grows.
        shader.safeGetUniform("BankTime")
            .set((float) Math.IEEEremainder(ticks * 0.001, 2.0 * Math.PI));
        try {
            for (var draw : ORDERED) {
                var bank = draw.bank();
                var relative = bank.center().subtract(camera);
                // Banks farther than 50 blocks from the camera are skipped, even when they are
                // among the nearest six.
                if (relative.lengthSqr() > 50.0 * 50.0) continue;
                // Cosine and sine of the bank's yaw; the shader receives both, and the box corners
                // below are rotated with the same pair.
                float turn = (float) Math.cos(bank.turn());
                float turnSin = (float) Math.sin(bank.turn());
                shader.safeGetUniform("BankCenter")
                    .set((float) relative.x, (float) relative.y, (float) relative.z);
                shader.safeGetUniform("BankRadii")
                    .set((float) bank.radii().x, (float) bank.radii().y, (float) bank.radii().z);
                shader.safeGetUniform("BankTurn").set(turn, turnSin);
                shader.safeGetUniform("BankSeed").set(bank.phase());
                shader.safeGetUniform("BankHeight").set(bank.height());
                shader.safeGetUniform("BankFloor").set(draw.floor());
                shader.safeGetUniform("BankRoof").set(draw.roof());
                shader.safeGetUniform("BankGather").set(draw.gather());
                var flow = draw.flow();
                shader.safeGetUniform("BankFlow").set(
                    (float) flow.drift(), (float) flow.curl(),
                    (float) flow.rise(), (float) flow.settle());
                // Smoothstep fade over the last 4 blocks inside visibleRadius. With a radius of
                // 30, a bank at 28 blocks gives 0.5 before and after smoothing; at 26 blocks or
                // closer it gives 1.
                float visible = (float) Math.clamp((visibleRadius - relative.length()) / 4.0, 0.0, 1.0);
                shader.safeGetUniform("BankVisibility").set(visible * visible * (3.0F - 2.0F * visible));
                // Origin of the ground grid relative to the bank center; without a ground grid an
                // origin of -16 and a step of 4 are used.
                shader.safeGetUniform("BankGroundOrigin").set(
                    bank.ground() == null ? -16.0F : (float) (bank.ground().x() - bank.center().x),
                    bank.ground() == null ? -16.0F : (float) (bank.ground().z() - bank.center().z));
                shader.safeGetUniform("BankGroundStep")
                    .set(bank.ground() == null ? 4.0F : bank.ground().step());
                // All three wake slots are set every time; absent marks send a zero offset and
                // zero strength.
                for (int wake = 0; wake < 3; wake++) {
                    var mark = wake < marks.size() ? marks.get(wake) : null;
                    var offset = mark == null ? Vec3.ZERO : mark.position().subtract(bank.center());
                    shader.safeGetUniform(wake == 0 ? "BankWake0"
                        : wake == 1 ? "BankWake1" : "BankWake2").set(
                        (float) offset.x, (float) offset.y, (float) offset.z,
                        mark == null ? 0.0F : mark.strength(ticks));
                }
                int pigment = draw.pigment();
                // Resonance scaled by 0.08 lifts the tint toward white. A resonance of 0.5 gives
                // 0.04, which turns a red of 0.5 into 0.52.
                float cultivation = (float) (0.08 * SpiritCultivationClient.flow()
                    .resonance(bank.center(), (float) (ticks - Math.floor(ticks)), ticks));
                // pigment packs red, green and blue in its top three bytes and energy in the low
                // byte. For example 0xFF8040C0 gives red 1.0, green 0.502, blue 0.251 and energy
                // 0.753.
                float red = ((pigment >>> 24) & 0xff) / 255.0F;
                float green = ((pigment >>> 16) & 0xff) / 255.0F;
                float blue = ((pigment >>> 8) & 0xff) / 255.0F;
                shader.safeGetUniform("BankTint").set(
                    red + (1.0F - red) * cultivation,
                    green + (1.0F - green) * cultivation,
                    blue + (1.0F - blue) * cultivation);
                shader.safeGetUniform("BankEnergy")
                    .set((pigment & 0xff) / 255.0F);
                // The immersed camera can be inside the displayed fog bounds.
                GL11.glCullFace(GL11.GL_FRONT);
                // One builder and one draw per bank, since the uniforms change between banks.
                BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
                for (int[] face : FACES) {
                    for (int corner : face) {
                        // Corner bits pick the sign of each radius, then x and z are turned about
                        // Y by the bank's turn; a quarter turn moves (radius x, 0) to (0, radius
                        // x).
                        double x = ((corner & 1) == 0 ? -1 : 1) * bank.radii().x;
                        double y = ((corner & 2) == 0 ? -1 : 1) * bank.radii().y;
                        double z = ((corner & 4) == 0 ? -1 : 1) * bank.radii().z;
                        builder.addVertex(
                            (float) (relative.x + turn * x - turnSin * z),
                            (float) (relative.y + y),
                            (float) (relative.z + turnSin * x + turn * z));
                    }
                }
                MeshData mesh = builder.build();
                if (mesh != null) BufferUploader.drawWithShader(mesh);
            }
        } finally {
            // Restores the captured state even when a uniform update or draw throws.
            GL11.glCullFace(cullFace);
            RenderSystem.depthMask(depthWrite);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            RenderSystem.setShader(() -> previousShader);
            // Cleared so the trimmed list holds no draws between frames.
            ORDERED.clear();
        }
    }
}
