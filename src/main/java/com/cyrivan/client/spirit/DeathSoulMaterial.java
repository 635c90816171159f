/*
 * Loads the death-soul shader at shader registration and caches per-texture render types that draw
 * through it translucently, without culling or depth writes. convert reads the first state shard
 * of an entity render type to find its texture and returns the cached type. It returns null for
 * another vertex format, a type with no texture, or a full cache. The cache is emptied on each
 * shader load and by the client's state resets.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.mixin.client.UndeathRenderStateAccessor;
import com.cyrivan.mixin.client.UndeathRenderTypeAccessor;
import com.cyrivan.mixin.client.UndeathTextureStateAccessor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Maps entity render types onto texture-keyed render types drawn with the
 * death-soul shader.
 */
public final class DeathSoulMaterial extends RenderType {
    static ShaderInstance shader;
    private static final Map<ResourceLocation, RenderType> TYPES = new LinkedHashMap<>();

    /**
     * The class is never built. Extending RenderType only gives access to its protected create
     * method and state shards.
     */
    private DeathSoulMaterial() {
        super("cyrivan_watching_soul", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256,
                false, true, () -> {}, () -> {});
    }

    static void clear() {
        TYPES.clear();
    }

    public static void register(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("cyrivan", "death_soul"),
                    DefaultVertexFormat.NEW_ENTITY), loaded -> {
                // Each newly loaded shader instance empties the type cache.
                shader = loaded;
                TYPES.clear();
            });
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static RenderType texture(ResourceLocation texture) {
        // At most 32 textures are cached. A texture outside a full cache gets null, while textures
        // already cached are still returned.
        if (TYPES.size() >= 32 && !TYPES.containsKey(texture)) return null;
        return TYPES.computeIfAbsent(texture, id -> create("cyrivan_watching_soul",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(new RenderStateShard.TextureStateShard(id, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
    }

    static RenderType convert(RenderType original) {
        // Only types in the NEW_ENTITY format match this material's vertex layout; other types are
        // dropped.
        if (original.format() != DefaultVertexFormat.NEW_ENTITY
                || !(original instanceof UndeathRenderTypeAccessor accessor)) return null;
        UndeathRenderStateAccessor state = (UndeathRenderStateAccessor) (Object) accessor.cyrivan$state();
        // The texture is taken from the first state shard only. If that shard is not a texture
        // state, the result is null.
        if (state.cyrivan$states().isEmpty()
                || !(state.cyrivan$states().getFirst() instanceof UndeathTextureStateAccessor textureState)) return null;
        return textureState.cyrivan$texture().map(DeathSoulMaterial::texture).orElse(null);
    }
}
