// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * A render type: name, vertex format, mode and state. Factory methods return one named instance
 * per name and texture. Nothing is drawn.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> NAMED = new HashMap<>();
    public static final int BIG_BUFFER_SIZE = 2097152;
    public static final int MEDIUM_BUFFER_SIZE = 262144;
    public static final int SMALL_BUFFER_SIZE = 131072;
    public static final int TRANSIENT_BUFFER_SIZE = 1536;

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
            Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }
    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Results are cached for the life of the process by name plus texture, so entitySolid called
     * twice with one texture gives the same instance. The builder sets at most the texture and
     * translucent transparency, and every type gets buffer size 1536, affectsCrumbling true and
     * sortOnUpload equal to translucent. Minecraft's factories instead give each type its own
     * shader, lightmap, overlay, cull and other shards and its own buffer size.
     */
    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture, boolean translucent) {
        String key = texture == null ? name : name + "[" + texture + "]";
        return NAMED.computeIfAbsent(key, k -> {
            CompositeStateBuilder builder = CompositeState.builder();
            if (texture != null) builder.setTextureState(new TextureStateShard(texture, false, false));
            if (translucent) builder.setTransparencyState(TRANSLUCENT_TRANSPARENCY);
            return create(name, format, mode, 1536, true, translucent, builder.createCompositeState(true));
        });
    }

    public static RenderType solid() { return named("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null, false); }
    public static RenderType cutoutMipped() { return named("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null, false); }
    public static RenderType cutout() { return named("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null, false); }
    public static RenderType translucent() { return named("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null, true); }
    public static RenderType tripwire() { return named("tripwire", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null, true); }
    public static RenderType entitySolid(ResourceLocation texture) { return named("entity_solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture, false); }
    public static RenderType entityCutout(ResourceLocation texture) { return named("entity_cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture, false); }
    /**
     * The outline flag is ignored, and both flag values share one cached instance that is always
     * marked AFFECTS_OUTLINE. Minecraft keeps a separate type for each flag and passes the flag to
     * createCompositeState. The same holds for the two-argument entityTranslucent and
     * entityTranslucentEmissive.
     */
    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) { return named("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture, false); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entityCutoutNoCull(texture, true); }
    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) { return named("entity_translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture, true); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return entityTranslucent(texture, true); }
    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) { return named("item_entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture, true); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) { return named("entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture, true); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return entityTranslucentEmissive(texture, true); }
    public static RenderType entityDecal(ResourceLocation texture) { return named("entity_decal", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture, false); }
    public static RenderType eyes(ResourceLocation texture) { return named("eyes", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture, true); }
    public static RenderType text(ResourceLocation texture) { return named("text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, texture, true); }
    /**
     * The state here is built with AFFECTS_OUTLINE, so isOutline gives false for this type;
     * Minecraft's outline type is marked IS_OUTLINE and draws to the outline target.
     */
    public static RenderType outline(ResourceLocation texture) { return named("outline", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, texture, false); }
    public static RenderType lightning() { return named("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, null, true); }
    public static RenderType lines() { return named("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, null, true); }
    public static RenderType endPortal() { return named("end_portal", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, null, false); }
    public static RenderType gui() { return named("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, null, true); }
    public static RenderType leash() { return named("leash", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.TRIANGLE_STRIP, null, false); }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public boolean sortOnUpload() { return sortOnUpload; }
    /**
     * Always empty, because CompositeRenderType does not override it; in Minecraft a composite
     * type marked AFFECTS_OUTLINE that has a texture returns its matching outline type.
     */
    public Optional<RenderType> outline() { return Optional.empty(); }
    public boolean isOutline() { return false; }
    /**
     * Only closes the mesh; Minecraft's draw sets up the render state, uploads and draws the mesh,
     * then clears the state.
     */
    public void draw(MeshData mesh) { mesh.close(); }

    public enum OutlineProperty {
        NONE("none"), IS_OUTLINE("is_outline"), AFFECTS_OUTLINE("affects_outline");
        private final String name;
        OutlineProperty(String name) { this.name = name; }
        @Override public String toString() { return name; }
    }

    /** The shards of a composite render type, in the game's order (texture first, line last). */
    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        private final ShaderStateShard shaderState;
        private final TransparencyStateShard transparencyState;
        private final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        private final LightmapStateShard lightmapState;
        private final OverlayStateShard overlayState;
        private final LayeringStateShard layeringState;
        private final OutputStateShard outputState;
        private final TexturingStateShard texturingState;
        private final WriteMaskStateShard writeMaskState;
        private final ColorLogicStateShard colorLogicState;
        private final LineStateShard lineState;
        final OutlineProperty outlineProperty;
        final ImmutableList<RenderStateShard> states;

        CompositeState(EmptyTextureStateShard texture, ShaderStateShard shader, TransparencyStateShard transparency, DepthTestStateShard depthTest,
                CullStateShard cull, LightmapStateShard lightmap, OverlayStateShard overlay, LayeringStateShard layering, OutputStateShard output,
                TexturingStateShard texturing, WriteMaskStateShard writeMask, ColorLogicStateShard colorLogic, LineStateShard line, OutlineProperty outline) {
            this.textureState = texture;
            this.shaderState = shader;
            this.transparencyState = transparency;
            this.depthTestState = depthTest;
            this.cullState = cull;
            this.lightmapState = lightmap;
            this.overlayState = overlay;
            this.layeringState = layering;
            this.outputState = output;
            this.texturingState = texturing;
            this.writeMaskState = writeMask;
            this.colorLogicState = colorLogic;
            this.lineState = line;
            this.outlineProperty = outline;
            this.states = ImmutableList.of(texture, shader, transparency, depthTest, cull, lightmap, overlay, layering, output, texturing, writeMask,
                    colorLogic, line);
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }
        @Override public String toString() { return "CompositeState[" + states + ", outlineProperty=" + outlineProperty + "]"; }
    }

    public static class CompositeStateBuilder {
        private EmptyTextureStateShard textureState = NO_TEXTURE;
        private ShaderStateShard shaderState = NO_SHADER;
        private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
        private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
        private CullStateShard cullState = CULL;
        private LightmapStateShard lightmapState = NO_LIGHTMAP;
        private OverlayStateShard overlayState = NO_OVERLAY;
        private LayeringStateShard layeringState = NO_LAYERING;
        private OutputStateShard outputState = MAIN_TARGET;
        private TexturingStateShard texturingState = DEFAULT_TEXTURING;
        private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
        private ColorLogicStateShard colorLogicState = NO_COLOR_LOGIC;
        private LineStateShard lineState = DEFAULT_LINE;

        CompositeStateBuilder() {}

        public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) { this.textureState = state; return this; }
        public CompositeStateBuilder setShaderState(ShaderStateShard state) { this.shaderState = state; return this; }
        public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) { this.transparencyState = state; return this; }
        public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) { this.depthTestState = state; return this; }
        public CompositeStateBuilder setCullState(CullStateShard state) { this.cullState = state; return this; }
        public CompositeStateBuilder setLightmapState(LightmapStateShard state) { this.lightmapState = state; return this; }
        public CompositeStateBuilder setOverlayState(OverlayStateShard state) { this.overlayState = state; return this; }
        public CompositeStateBuilder setLayeringState(LayeringStateShard state) { this.layeringState = state; return this; }
        public CompositeStateBuilder setOutputState(OutputStateShard state) { this.outputState = state; return this; }
        public CompositeStateBuilder setTexturingState(TexturingStateShard state) { this.texturingState = state; return this; }
        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) { this.writeMaskState = state; return this; }
        public CompositeStateBuilder setColorLogicState(ColorLogicStateShard state) { this.colorLogicState = state; return this; }
        public CompositeStateBuilder setLineState(LineStateShard state) { this.lineState = state; return this; }

        public CompositeState createCompositeState(boolean outline) { return createCompositeState(outline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE); }
        public CompositeState createCompositeState(OutlineProperty outline) {
            return new CompositeState(textureState, shaderState, transparencyState, depthTestState, cullState, lightmapState, overlayState,
                    layeringState, outputState, texturingState, writeMaskState, colorLogicState, lineState, outline);
        }
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
            this.state = state;
        }

        public CompositeState state() { return state; }
        @Override public boolean isOutline() { return state.outlineProperty == OutlineProperty.IS_OUTLINE; }
        @Override public String toString() { return "RenderType[" + name + ":" + state + "]"; }
    }
}
