/*
 * Builds re-textured copies of RenderTypes whose texture is swapped for a generated ascended or
 * decayed variant from UndeathAscendedTextures, keeping every other render state shard. Each
 * direction has its own identity cache, so a RenderType seen before is answered without
 * rebuilding. When a variant can't be made, the original is returned uncached, so a later call
 * tries again. UndeathAscendedTextures.clear empties both caches whenever the generated textures
 * are dropped.
 */
package com.cyrivan.client.renderer.undeath;

import com.cyrivan.mixin.client.UndeathRenderStateAccessor;
import com.cyrivan.mixin.client.UndeathRenderTypeAccessor;
import com.cyrivan.mixin.client.UndeathTextureStateAccessor;
import com.google.common.collect.ImmutableList;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class UndeathAscendedRenderTypes {
    /**
     * Keys are compared by reference, so two distinct but equal RenderTypes each get their own
     * entry.
     */
    private static final Map<RenderType, RenderType> CACHE = new IdentityHashMap<>();
    private static final Map<RenderType, RenderType> DECAY_CACHE = new IdentityHashMap<>();

    private UndeathAscendedRenderTypes() {
    }

    public static RenderType convert(RenderType original) {
        return convert(original, true);
    }

    public static RenderType convertDecay(RenderType original) {
        return convert(original, false);
    }

    /**
     * A null input returns null; every other refusal returns the input itself, which callers can
     * draw as-is.
     */
    private static RenderType convert(RenderType original, boolean ascended) {
        if (original == null) {
            return null;
        }
        Map<RenderType, RenderType> cache = ascended ? CACHE : DECAY_CACHE;
        RenderType cached = cache.get(original);
        if (cached != null) {
            return cached;
        }
        // The 256 cap counts both caches together; once reached, nothing new is converted, but
        // cached entries are still served.
        if (CACHE.size() + DECAY_CACHE.size() >= 256 || !(original instanceof UndeathRenderTypeAccessor accessor)) {
            return original;
        }
        UndeathRenderStateAccessor compositeState = (UndeathRenderStateAccessor) (Object) accessor.cyrivan$state();
        ImmutableList<RenderStateShard> states = compositeState.cyrivan$states();
        // The rebuild below depends on exactly 13 shards with the texture shard first; any other
        // layout is passed through untouched.
        if (states.size() != 13 || !(states.getFirst() instanceof UndeathTextureStateAccessor textureState)) {
            return original;
        }

        ResourceLocation source = textureState.cyrivan$texture().orElse(null);
        if (source == null) {
            return original;
        }
        ResourceLocation inverted = ascended
                ? UndeathAscendedTextures.texture(source)
                : UndeathAscendedTextures.decayedTexture(source);
        // UndeathAscendedTextures hands back the source location when it declines to generate, so
        // equality means no variant exists yet.
        if (source.equals(inverted)) {
            return original;
        }

        // Shards 1 to 12 are cast in a fixed order matching their positions in the list; a
        // different shard order would throw ClassCastException here.
        RenderType.CompositeState changed = RenderType.CompositeState.builder()
                .setTextureState(new RenderStateShard.TextureStateShard(
                        inverted,
                        textureState.cyrivan$blur(),
                        textureState.cyrivan$mipmap()))
                .setShaderState((RenderStateShard.ShaderStateShard) states.get(1))
                .setTransparencyState((RenderStateShard.TransparencyStateShard) states.get(2))
                .setDepthTestState((RenderStateShard.DepthTestStateShard) states.get(3))
                .setCullState((RenderStateShard.CullStateShard) states.get(4))
                .setLightmapState((RenderStateShard.LightmapStateShard) states.get(5))
                .setOverlayState((RenderStateShard.OverlayStateShard) states.get(6))
                .setLayeringState((RenderStateShard.LayeringStateShard) states.get(7))
                .setOutputState((RenderStateShard.OutputStateShard) states.get(8))
                .setTexturingState((RenderStateShard.TexturingStateShard) states.get(9))
                .setWriteMaskState((RenderStateShard.WriteMaskStateShard) states.get(10))
                .setColorLogicState((RenderStateShard.ColorLogicStateShard) states.get(11))
                .setLineState((RenderStateShard.LineStateShard) states.get(12))
                .createCompositeState(compositeState.cyrivan$outline());

        RenderType variant = RenderType.create(
                ascended ? "cyrivan_ascended" : "cyrivan_decayed",
                original.format(),
                original.mode(),
                original.bufferSize(),
                original.affectsCrumbling(),
                original.sortOnUpload(),
                changed);
        // Only successful conversions are cached.
        cache.put(original, variant);
        return variant;
    }

    public static void clear() {
        CACHE.clear();
        DECAY_CACHE.clear();
    }
}
