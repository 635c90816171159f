/*
 * Builds per-player skin textures blended with a mold pattern as fungal infection advances. Source
 * pixels come from downloaded skins passed to capture or from resources read through
 * FungalTextureBudget, both kept as RGBA int arrays. texture returns the given location when the
 * infection step is 0, the player is dead or no pixels are available; otherwise it reuses or
 * rebuilds one DynamicTexture per player UUID, with at most 2 rebuilds per game tick and 64
 * players. tick releases textures unused for over 200 ticks, and clear, also run on every resource
 * reload, drops the caches and releases every player texture.
 */
package com.cyrivan.client.renderer.fungal;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.HttpTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

public final class FungalInfectedSkinTextures {
    public static final int MAX_SKINS = 64;
    private static final ResourceLocation MOLD =
            ResourceLocation.withDefaultNamespace("textures/block/mycelium_top.png");

    /**
     * colors is row-major, so pixel (x, y) is at y * width + x.
     */
    private record Pixels(int width, int height, int[] colors) {}

    /**
     * Weak keys let an entry disappear once its downloaded texture is no longer referenced
     * elsewhere.
     */
    private static final Map<AbstractTexture, Pixels> DOWNLOADED = new WeakHashMap<>();
    private static final Map<ResourceLocation, Pixels> RESOURCES = new HashMap<>();
    /**
     * Locations that failed to load are not retried until clear; the set holds at most 64.
     */
    private static final HashSet<ResourceLocation> FAILED = new HashSet<>();

    private static final class Entry {
        final ResourceLocation id;
        final DynamicTexture texture;
        /**
         * source and step record what the pixels were built from, so an unchanged pair reuses the
         * texture without a rebuild.
         */
        Pixels source;
        int step;
        /**
         * used is the game time of the last lookup and is what tick expires on.
         */
        long used;

        Entry(ResourceLocation id, DynamicTexture texture) {
            this.id = id;
            this.texture = texture;
        }
    }

    private static final Map<UUID, Entry> SKINS = new HashMap<>();
    private static long updateTick = Long.MIN_VALUE;
    private static int updates;
    private static Pixels mold;

    private FungalInfectedSkinTextures() {}

    public static void capture(HttpTexture texture, NativeImage image) {
        if (!FungalTextureBudget.allowsImage(image.getWidth(), image.getHeight())) return;
        // When full, the key evicted is whichever the map's iterator yields first.
        if (!DOWNLOADED.containsKey(texture) && DOWNLOADED.size() >= MAX_SKINS)
            DOWNLOADED.remove(DOWNLOADED.keySet().iterator().next());
        DOWNLOADED.put(texture, pixels(image));
    }

    private static Pixels pixels(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                colors[y * width + x] = image.getPixelRGBA(x, y);
        return new Pixels(width, height, colors);
    }

    private static Pixels resource(ResourceLocation id) {
        var cached = RESOURCES.get(id);
        if (cached != null) return cached;
        if (FAILED.contains(id) || RESOURCES.size() >= MAX_SKINS) return null;
        try (var image = FungalTextureBudget.readBounded(id)) {
            if (image == null) return null;
            cached = pixels(image);
            RESOURCES.put(id, cached);
            return cached;
        } catch (IOException | RuntimeException exception) {
            if (FAILED.size() < MAX_SKINS) FAILED.add(id);
            return null;
        }
    }

    /**
     * Two rebuilds are allowed per game tick; a third request in tick 500 is refused and tick 501
     * starts again from zero.
     */
    private static boolean allowUpdate(long tick) {
        if (updateTick != tick) {
            updateTick = tick;
            updates = 0;
        }
        if (updates >= 2) return false;
        updates++;
        return true;
    }

    public static ResourceLocation texture(AbstractClientPlayer player, ResourceLocation original) {
        int step = FungalSkinBlend.step(FungalInfectionGrowthClientState.age(player));
        if (step == 0 || !player.isAlive()) return original;
        var mc = Minecraft.getInstance();
        var nativeTexture = mc.getTextureManager().getTexture(original);
        var source = nativeTexture instanceof HttpTexture http
                ? DOWNLOADED.get(http)
                : resource(original);
        if (source == null) return original;
        long tick = player.level().getGameTime();
        Entry entry = SKINS.get(player.getUUID());
        if (entry != null) {
            entry.used = tick;
            if (entry.source == source && entry.step == step) return entry.id;
        }
        // When a rebuild is refused, a player whose source is unchanged keeps the texture built
        // for an earlier step rather than falling back to the plain skin.
        if ((entry == null && SKINS.size() >= MAX_SKINS) || !allowUpdate(tick))
            return entry != null && entry.source == source ? entry.id : original;
        if (mold == null) mold = resource(MOLD);
        if (mold == null) return original;
        if (entry == null) {
            if (!FungalRenderResources.canGenerate()) return original;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "cyrivan", "infection_skin/" + player.getUUID());
            entry = new Entry(id, new DynamicTexture(source.width(), source.height(), false));
            // Registered under a per-player id and tracked so tick and clear can release it later.
            mc.getTextureManager().register(id, entry.texture);
            FungalRenderResources.track(id);
            SKINS.put(player.getUUID(), entry);
        } else if (entry.texture.getPixels().getWidth() != source.width()
                || entry.texture.getPixels().getHeight() != source.height()) {
            // The skin size changed, so the backing image is replaced and the texture reallocated
            // at the new size before pixels are written.
            entry.texture.setPixels(new NativeImage(source.width(), source.height(), false));
            TextureUtil.prepareImage(entry.texture.getId(), source.width(), source.height());
        }
        var output = entry.texture.getPixels();
        // A seed from the UUID keeps each player's mold pattern the same between rebuilds.
        int seed = player.getUUID().hashCode();
        for (int y = 0; y < source.height(); y++)
            for (int x = 0; x < source.width(); x++) {
                // Coordinates are scaled to a 64-unit grid whatever the skin size, so on a
                // 128-wide skin x = 100 gives u = 50.
                int u = x * 64 / source.width();
                int v = y * 64 / source.height();
                float amount = FungalSkinBlend.opacity(step, u, v, seed);
                // The mold texture repeats by modulo when the grid is larger than it.
                int fungus = mold.colors()[(v % mold.height()) * mold.width() + u % mold.width()];
                output.setPixelRGBA(x, y, FungalSkinBlend.blend(
                        source.colors()[y * source.width() + x], fungus, amount));
            }
        entry.texture.upload();
        entry.source = source;
        entry.step = step;
        entry.used = tick;
        return entry.id;
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            if (!SKINS.isEmpty()) clear();
            return;
        }
        long now = level.getGameTime();
        SKINS.entrySet().removeIf(item -> {
            // Entries last used later than now are also released, which covers game time going
            // backwards.
            if (now < item.getValue().used || now - item.getValue().used > 200) {
                FungalRenderResources.release(item.getValue().id);
                return true;
            }
            return false;
        });
    }

    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
    }

    public static void clear() {
        FungalMoldTextures.clear();
        for (Entry entry : SKINS.values())
            FungalRenderResources.release(entry.id);
        SKINS.clear();
        RESOURCES.clear();
        FAILED.clear();
        mold = null;
        updateTick = Long.MIN_VALUE;
        updates = 0;
    }
}
