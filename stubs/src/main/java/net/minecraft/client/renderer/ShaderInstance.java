// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A shader program, read from its definition (assets/&lt;ns&gt;/shaders/core/&lt;name&gt;.json: vertex and
 * fragment program names, samplers, uniforms). A missing definition or program fails as on the host.
 * The stand-in compiles nothing; the uniforms the definition declares are plain holders.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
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
        JsonObject json;
        try (Reader reader = provider.openAsReader(core(location, ".json"))) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Only checks that the vertex and fragment programs exist, unlike the host, which also
        // compiles and links them.
        provider.getResourceOrThrow(core(ResourceLocation.parse(json.get("vertex").getAsString()), ".vsh"));
        provider.getResourceOrThrow(core(ResourceLocation.parse(json.get("fragment").getAsString()), ".fsh"));
        for (JsonElement sampler : json.getAsJsonArray("samplers")) {
            samplers.put(sampler.getAsJsonObject().get("name").getAsString(), null);
        }
        for (JsonElement element : json.getAsJsonArray("uniforms")) {
            JsonObject declared = element.getAsJsonObject();
            Uniform uniform = new Uniform(declared.get("name").getAsString());
            JsonArray values = declared.getAsJsonArray("values");
            float[] floats = new float[values.size()];
            for (int i = 0; i < floats.length; i++) floats[i] = values.get(i).getAsFloat();
            uniform.set(floats);
            uniforms.put(uniform.getName(), uniform);
        }
        MODEL_VIEW_MATRIX = getUniform("ModelViewMat");
        PROJECTION_MATRIX = getUniform("ProjMat");
        TEXTURE_MATRIX = getUniform("TextureMat");
        SCREEN_SIZE = getUniform("ScreenSize");
        COLOR_MODULATOR = getUniform("ColorModulator");
        FOG_START = getUniform("FogStart");
        FOG_END = getUniform("FogEnd");
        FOG_COLOR = getUniform("FogColor");
        GAME_TIME = getUniform("GameTime");
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this(provider, ResourceLocation.parse(name), format);
    }

    private static ResourceLocation core(ResourceLocation id, String extension) {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + extension);
    }

    public String getName() { return name; }
    /** The declared uniform, or null. */
    public Uniform getUniform(String uniform) { return uniforms.get(uniform); }
    /** The declared uniform, or a holder that nothing reads. */
    public AbstractUniform safeGetUniform(String uniform) {
        Uniform declared = uniforms.get(uniform);
        return declared != null ? declared : new AbstractUniform();
    }
    /**
     * Binds nothing here, unlike the host, which binds the program and uploads its samplers and
     * uniforms.
     */
    public void apply() {}
    public void clear() {}
    /**
     * Always 0 in this stub; the host gives the linked program's id.
     */
    public int getId() { return 0; }
    /**
     * Frees nothing here, unlike the host, which releases the program.
     */
    @Override public void close() {}
}
