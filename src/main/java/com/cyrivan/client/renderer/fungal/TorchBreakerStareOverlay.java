/*
 * Fades a tinted full-screen overlay in and out while the local player and a TorchBreakerEntity
 * targeting them look at each other with a clear line of sight. tick runs on each client tick and
 * updates the shared static state, which is the watched entity and two intensity values. render,
 * called per frame, interpolates between the last two intensities and draws a vignette of edge
 * bands plus a tinted texture. reset clears that state whenever the client has no live player.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.game.fungal.TorchBreakerPolicy;
import com.cyrivan.game.fungal.TorchBreakerStarePolicy;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class TorchBreakerStareOverlay {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/torch_breaker_stare.png");
    private static final TorchBreakerVignette VIGNETTE = new TorchBreakerVignette();
    private static TorchBreakerEntity watched;
    /**
     * Current and previous-tick intensity in 0..1; render interpolates between them with the
     * partial tick.
     */
    private static float intensity, previousIntensity;

    private TorchBreakerStareOverlay() {}
    public static void reset() { watched = null; previousIntensity = intensity = 0F; }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || !client.player.isAlive()) { reset(); return; }
        // While paused, both intensities stay frozen.
        if (client.isPaused()) return;
        previousIntensity = intensity;
        // The nearest-breaker search runs only every 5 player ticks; between searches the cached
        // watched entity is rechecked each tick below.
        if (client.player.tickCount % 5 == 0) {
            // Starting best at 16 squared limits matches to within 16 blocks, since the inflated
            // box reaches farther at its corners.
            watched = null; double best = 16D * 16D;
            for (TorchBreakerEntity breaker : client.level.getEntitiesOfClass(TorchBreakerEntity.class,
                    client.player.getBoundingBox().inflate(16D),
                    entity -> entity.isAlive() && entity.behavior() == 1
                            && entity.watchedId() == client.player.getId())) {
                double distance = client.player.distanceToSqr(breaker);
                if (distance < best && mutual(client, breaker)) { best = distance; watched = breaker; }
            }
        }
        boolean audible = watched != null && watched.level() == client.level && !watched.isRemoved()
                && watched.behavior() == 1
                && watched.watchedId() == client.player.getId() && mutual(client, watched);
        float target = audible ? 1F : 0F;
        // Eases toward the target each tick, faster when fading out: from 0, a held stare gives
        // 0.20 and then 0.36, while a lost stare takes 1 to 0.65 and then about 0.42.
        intensity += (target - intensity) * (audible ? 0.20F : 0.35F);
    }

    /**
     * True when the player looks toward the breaker's computed eye point, the chunks at both ends
     * are loaded, and a block-collider ray between them that ignores fluids hits nothing.
     */
    private static boolean mutual(Minecraft client, TorchBreakerEntity breaker) {
        Vec3 eye = client.player.getEyePosition();
        Vec3 peek = TorchBreakerStarePolicy.eyePosition(breaker.position(), breaker.collisionYaw(), breaker.crouchAmount(1F));
        if (!TorchBreakerStarePolicy.lookingAt(eye, client.player.getLookAngle(), peek)) return false;
        if (!client.level.hasChunksAt(BlockPos.containing(eye), BlockPos.containing(peek))) return false;
        return client.level.clip(new ClipContext(eye, peek, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player))
                .getType() == HitResult.Type.MISS;
    }

    public static void render(GuiGraphics graphics, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        if (client.options.hideGui || client.screen != null || client.player == null || client.player.isSpectator()) return;
        float alpha = Mth.lerp(partialTick, previousIntensity, intensity);
        // Below this alpha nothing visible would be drawn, so the blend state changes are skipped.
        if (alpha < 0.005F) return;
        // With no watched entity, the pulse uses a fixed age of 60.
        float age = watched == null ? 60F : watched.behaviorAge(partialTick);
        alpha *= TorchBreakerPolicy.pulse(age);
        // Flush before changing blend state so previously queued GUI draws keep their own state.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            graphics.setColor(1F, 1F, 1F, 1F);
            for (TorchBreakerVignette.Patch patch : VIGNETTE.patches(graphics.guiWidth(), graphics.guiHeight())) {
                int color = TorchBreakerVignette.color(patch.opacity(), alpha);
                // Patches whose alpha rounds to zero are skipped.
                if (color >>> 24 > 0) graphics.fill(patch.left(), patch.top(), patch.right(), patch.bottom(), color);
            }
            graphics.flush();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The texture is stretched over the whole GUI area and tinted through setColor with
            // the faded alpha.
            graphics.setColor(1F, 0.1F, 0.14F, alpha);
            graphics.blit(TEXTURE, 0, 0, 0F, 0F, graphics.guiWidth(), graphics.guiHeight(), graphics.guiWidth(), graphics.guiHeight());
        } finally {
            graphics.flush();
            graphics.setColor(1F, 1F, 1F, 1F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }
}
