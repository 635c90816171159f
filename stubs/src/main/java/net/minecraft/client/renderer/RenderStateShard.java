// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** One piece of render state (a name, with setup/clear actions that the stand-in never needs to run). */
public abstract class RenderStateShard {
    protected final String name;
    /**
     * The setup and clear actions are stored but nothing here runs them, since this stub has no
     * setupRenderState or clearRenderState; Minecraft's shard runs them around each draw.
     */
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    @Override public String toString() { return name; }

    /**
     * Every transparency shard here has empty actions, so none of them enables blending or sets a
     * blend function as Minecraft's do.
     */
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard GLINT_TRANSPARENCY = new TransparencyStateShard("glint_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard CRUMBLING_TRANSPARENCY = new TransparencyStateShard("crumbling_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});

    public static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(GameRenderer::getPositionColorShader);
    public static final ShaderStateShard POSITION_SHADER = new ShaderStateShard(GameRenderer::getPositionShader);
    public static final ShaderStateShard POSITION_TEX_SHADER = new ShaderStateShard(GameRenderer::getPositionTexShader);
    public static final ShaderStateShard POSITION_TEX_COLOR_SHADER = new ShaderStateShard(GameRenderer::getPositionTexColorShader);
    /**
     * These suppliers all give null, where Minecraft's point to GameRenderer's matching rendertype
     * shader getters; only the four shaders above reach GameRenderer.
     */
    public static final ShaderStateShard RENDERTYPE_SOLID_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_CUTOUT_MIPPED_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_SOLID_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_DECAL_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_END_PORTAL_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_GUI_SHADER = new ShaderStateShard(() -> null);

    public static final TextureStateShard BLOCK_SHEET_MIPPED = new TextureStateShard(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, false, true);
    public static final TextureStateShard BLOCK_SHEET = new TextureStateShard(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, false, false);
    public static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();
    public static final TexturingStateShard DEFAULT_TEXTURING = new TexturingStateShard("default_texturing", () -> {}, () -> {});
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    public static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    public static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    public static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    public static final CullStateShard CULL = new CullStateShard(true);
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    public static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==", 514);
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    public static final DepthTestStateShard GREATER_DEPTH_TEST = new DepthTestStateShard(">", 516);
    /**
     * These write masks only record their flags; Minecraft's turn colour and depth writes on or
     * off during setup.
     */
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
    /**
     * Layering, output and colour-logic shards here all have empty actions, so no polygon offset,
     * view offset, render-target switch or logic operation happens as it does in Minecraft.
     */
    public static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering", () -> {}, () -> {});
    public static final LayeringStateShard POLYGON_OFFSET_LAYERING = new LayeringStateShard("polygon_offset_layering", () -> {}, () -> {});
    public static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering", () -> {}, () -> {});
    public static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target", () -> {}, () -> {});
    public static final OutputStateShard OUTLINE_TARGET = new OutputStateShard("outline_target", () -> {}, () -> {});
    public static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target", () -> {}, () -> {});
    public static final OutputStateShard PARTICLES_TARGET = new OutputStateShard("particles_target", () -> {}, () -> {});
    public static final OutputStateShard WEATHER_TARGET = new OutputStateShard("weather_target", () -> {}, () -> {});
    public static final OutputStateShard ITEM_ENTITY_TARGET = new OutputStateShard("item_entity_target", () -> {}, () -> {});
    public static final LineStateShard DEFAULT_LINE = new LineStateShard(OptionalDouble.of(1.0));
    public static final ColorLogicStateShard NO_COLOR_LOGIC = new ColorLogicStateShard("no_color_logic", () -> {}, () -> {});
    public static final ColorLogicStateShard OR_REVERSE_COLOR_LOGIC = new ColorLogicStateShard("or_reverse", () -> {}, () -> {});

    /**
     * Boolean shards, and the lightmap, overlay and cull shards built on them, only hold the flag;
     * Minecraft's switch the lightmap, overlay texture or face culling during setup.
     */
    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;
        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) {
            super(name, setup, clear);
            this.enabled = enabled;
        }
        public boolean enabled() { return enabled; }
        @Override public String toString() { return name + "[" + enabled + "]"; }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> {}, () -> {});
            this.shader = Optional.of(shader);
        }
        public ShaderStateShard() {
            super("shader", () -> {}, () -> {});
            this.shader = Optional.empty();
        }
        public Optional<Supplier<ShaderInstance>> shader() { return shader; }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) { super("texture", setup, clear); }
        EmptyTextureStateShard() { super("texture", () -> {}, () -> {}); }
        protected Optional<ResourceLocation> cutoutTexture() { return Optional.empty(); }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;
        /**
         * No setup action is passed, so unlike Minecraft the texture is never bound, and blur and
         * mipmap show up only in toString.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }
        @Override protected Optional<ResourceLocation> cutoutTexture() { return texture; }
        @Override public String toString() { return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]"; }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean enabled) { super("lightmap", () -> {}, () -> {}, enabled); }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean enabled) { super("overlay", () -> {}, () -> {}, enabled); }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean enabled) { super("cull", () -> {}, () -> {}, enabled); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;
        /**
         * depthFunc is dropped; Minecraft's shard applies it as the depth function during setup.
         */
        public DepthTestStateShard(String functionName, int depthFunc) {
            super("depth_test", () -> {}, () -> {});
            this.functionName = functionName;
        }
        @Override public String toString() { return name + "[" + functionName + "]"; }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {}, () -> {});
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }
        public boolean writeColor() { return writeColor; }
        public boolean writeDepth() { return writeDepth; }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;
        /**
         * The width is kept but never applied; Minecraft's shard sets the line width during setup.
         */
        public LineStateShard(OptionalDouble width) {
            super("line_width", () -> {}, () -> {});
            this.width = width;
        }
    }

    public static class ColorLogicStateShard extends RenderStateShard {
        public ColorLogicStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
}
