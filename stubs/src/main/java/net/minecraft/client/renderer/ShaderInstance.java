// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A shader program. The stand-in compiles nothing; its uniforms are plain holders made on demand,
 * so code that sets uniforms works.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    private final boolean definitionFound;
    public final Uniform MODEL_VIEW_MATRIX;
    public final Uniform PROJECTION_MATRIX;
    public final Uniform TEXTURE_MATRIX;
    public final Uniform SCREEN_SIZE;
    public final Uniform COLOR_MODULATOR;
    public final Uniform FOG_START;
    public final Uniform FOG_END;
    public final Uniform FOG_COLOR;
    public final Uniform GAME_TIME;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json");
        // Nothing is compiled, so a shader whose json is not among the resources still loads (as an empty program).
        this.definitionFound = provider != null && provider.getResource(json).isPresent();
        MODEL_VIEW_MATRIX = getOrMake("ModelViewMat");
        PROJECTION_MATRIX = getOrMake("ProjMat");
        TEXTURE_MATRIX = getOrMake("TextureMat");
        SCREEN_SIZE = getOrMake("ScreenSize");
        COLOR_MODULATOR = getOrMake("ColorModulator");
        FOG_START = getOrMake("FogStart");
        FOG_END = getOrMake("FogEnd");
        FOG_COLOR = getOrMake("FogColor");
        GAME_TIME = getOrMake("GameTime");
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this(provider, ResourceLocation.parse(name), format);
    }

    private Uniform getOrMake(String uniform) { return uniforms.computeIfAbsent(uniform, Uniform::new); }

    public String getName() { return name; }
    /** Whether the shader's json was found among the resources. */
    public boolean definitionFound() { return definitionFound; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    public Uniform getUniform(String uniform) { return getOrMake(uniform); }
    public AbstractUniform safeGetUniform(String uniform) { return getOrMake(uniform); }
    public void setSampler(String sampler, Object texture) { samplers.put(sampler, texture); }
    public void setDefaultUniforms(VertexFormat.Mode mode, org.joml.Matrix4f modelView, org.joml.Matrix4f projection, com.mojang.blaze3d.platform.Window window) {}
    public void apply() {}
    public void clear() {}
    public int getId() { return 0; }
    @Override public void close() {}
}
