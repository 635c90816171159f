/*
 * Provides the wisp flame render type, backed by the cyrivan:spirit_wisp_flame shader, with
 * lightning transparency and color-only writes. It also limits how many wisps per frame may draw
 * the detailed flame. registerShader stores the loaded shader, and beginFrame empties the budget.
 * claim then grants up to eight ids within 18 blocks until the next frame begins.
 */
package com.cyrivan.client.renderer.plant;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Extends RenderType to reach its protected create factory and shard constants.
 */
public final class SpiritWispFlameMaterial extends RenderType {
    private static ShaderInstance shader;
    /**
     * Ids granted this frame; only the first count entries are valid.
     */
    private static final int[] detailed = new int[8];
    private static int count;
    /**
     * The shader supplier reads the field lazily, so the type can be built before the shader is
     * loaded.
     */
    private static final RenderType TYPE = create("cyrivan_wisp_flame", DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS, 1536, false, true,
        CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
            .setTransparencyState(LIGHTNING_TRANSPARENCY).setWriteMaskState(COLOR_WRITE).createCompositeState(false));

    private SpiritWispFlameMaterial() {
        super("cyrivan_wisp_flame", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
            false, true, () -> {}, () -> {});
    }

    public static void registerShader(final RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_wisp_flame"),
                DefaultVertexFormat.NEW_ENTITY), value -> shader = value);
        } catch (final IOException failure) {
            // A shader load failure becomes unchecked and stops registration.
            throw new UncheckedIOException("Could not load wisp flame material", failure);
        }
    }

    public static void beginFrame(RenderFrameEvent.Pre event) {
        // Must run before the frame's claims, or the previous frame's grants would carry over.
        count = 0;
    }

    // Grants the detailed flame to a limited number of nearby wisps per frame.
    public static boolean claim(final int id, final double distanceSquared) {
        // 324 = 18². Repeated claims by the same id within a frame succeed without using another
        // slot, and a ninth distinct id is refused.
        if (shader == null || distanceSquared > 324.0) return false;
        for (int index = 0; index < count; index++) if (detailed[index] == id) return true;
        if (count == detailed.length) return false;
        detailed[count++] = id;
        return true;
    }

    public static RenderType type() { return TYPE; }
}
