/*
 * Central bookkeeping for the fungal render textures and caches. It meters creation work per game
 * tick: two image builds and eight source creations per tick, with image builds also capped at 256
 * tracked textures. It also records every generated texture id passed to track. Caches made
 * through newCache, plus every ScopedRenderCache, are emptied together by clear, which also
 * releases all tracked textures and resets the budgets.
 */
package com.cyrivan.client.renderer.fungal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

/** Owns the dynamic textures and texture caches used by fungal rendering. */
public final class FungalRenderResources {
    /**
     * Once this many textures are tracked, allowImageCreation refuses until release or clear frees
     * some.
     */
    public static final int MAX_GENERATED = 256;
    public static final int MAX_SOURCE_CREATIONS = 8;
    public static final int MAX_IMAGE_CREATIONS = 2;
    /**
     * Each counter belongs to the tick stored beside it. Long.MIN_VALUE makes the first real tick
     * reset it.
     */
    private static long imageTick = Long.MIN_VALUE;
    private static int images;
    private static long sourceTick = Long.MIN_VALUE;
    private static int sources;
    private static final HashSet<ResourceLocation> GENERATED = new HashSet<>();
    /**
     * Weak references let an unused cache be garbage-collected. Cleared references are pruned in
     * newCache and clear.
     */
    private static final ArrayList<WeakReference<Map<String, ResourceLocation>>> CACHES =
            new ArrayList<>();

    private FungalRenderResources() {}

    /** Creates a cache that is emptied by {@link #clear()}. */
    public static Map<String, ResourceLocation> newCache() {
        HashMap<String, ResourceLocation> cache = new HashMap<>();
        CACHES.removeIf(reference -> reference.get() == null);
        CACHES.add(new WeakReference<>(cache));
        return cache;
    }

    public static boolean canGenerate() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && allowImageCreation(level.getGameTime());
    }

    public static boolean allowImageCreation(long tick) {
        // Example: at tick 500 the first two calls return true and the third returns false. At
        // tick 501 the count restarts.
        if (imageTick != tick) { imageTick = tick; images = 0; }
        // A refused call does not use a slot. A granted slot stays used even if the caller's build
        // then fails.
        if (GENERATED.size() >= MAX_GENERATED || images >= MAX_IMAGE_CREATIONS) return false;
        images++;
        return true;
    }

    public static void track(ResourceLocation id) { GENERATED.add(id); }

    public static void release(ResourceLocation id) {
        Minecraft.getInstance().getTextureManager().release(id);
        GENERATED.remove(id);
    }

    /**
     * Source creations have no total cap, only eight per tick.
     */
    public static boolean allowSourceCreation(long tick) {
        if (sourceTick != tick) { sourceTick = tick; sources = 0; }
        if (sources >= MAX_SOURCE_CREATIONS) return false;
        sources++;
        return true;
    }

    /** Empties every registered cache, releases all generated textures and resets the per-tick budgets. */
    public static void clear() {
        // Empties each live cache and drops references whose cache was collected.
        CACHES.removeIf(reference -> {
            Map<String, ResourceLocation> cache = reference.get();
            if (cache == null) return true;
            cache.clear();
            return false;
        });
        Minecraft mc = Minecraft.getInstance();
        for (ResourceLocation id : GENERATED) mc.getTextureManager().release(id);
        GENERATED.clear();
        sourceTick = Long.MIN_VALUE; sources = 0;
        imageTick = Long.MIN_VALUE; images = 0;
        // Also empties every ScopedRenderCache, so no cached render data outlives the textures.
        ScopedRenderCache.clearAll();
    }
}
