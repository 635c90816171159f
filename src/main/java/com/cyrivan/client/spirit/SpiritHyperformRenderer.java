/*
 * Draws every visible spirit hyperform in one pass, far to near, under shared translucent state.
 * Each form is faded by camera distance and by its own opacity, then tinted with the scene
 * current's colour sampled at its centre. Sanctuary and interference forms go to their own
 * renderers; every other form is drawn as a membrane by SpiritSurfaceMesh using this class's
 * shader. registerShader also registers the shaders of the flora-gathering, interference and
 * sanctuary renderers, so a single event call loads all of them.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritHyperform;
import com.cyrivan.game.spirit.SpiritHyperforms;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Draws spirit hyperform membranes; sanctuary and interference forms use their own renderers. */
public final class SpiritHyperformRenderer {
    private static ShaderInstance shader;

    private SpiritHyperformRenderer() {}

    static void registerShader(RegisterShadersEvent event) {
        SpiritFloraGatheringRenderer.registerShader(event);
        SpiritInterferenceRenderer.registerShader(event);
        SpiritSanctuaryRenderer.registerShader(event);
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_hyperform"),
                DefaultVertexFormat.POSITION_COLOR), loaded -> shader = loaded);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load the spirit hyperform shader", e);
        }
    }

    static void render(PoseStack stack, Vec3 camera, float partial,
            SpiritHyperforms forms, SpiritDreamScene scene, long ticks,
            boolean isolated) {
        // Until the membrane shader has loaded, nothing is drawn here, and that includes the
        // sanctuary and interference forms.
        if (shader == null)
            return;
        var previous = RenderSystem.getShader();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(() -> shader);
        try {
            // The sort works on a copy, so the order of the source collection is left as it was.
            var ordered = new ArrayList<>(forms.forms());
            // Far to near, so the transparent membranes blend in order.
            ordered.sort(Comparator.comparingDouble(
                (SpiritHyperform w) -> w.center().distanceToSqr(camera)).reversed());
            for (var form : ordered) {
                if (form == SpiritDreamClient.mirrorForm())
                    continue;
                double dc = form.center().distanceTo(camera);
                // The shell is full up to 48 blocks and fades linearly to zero at 64; at 56 blocks
                // it is (64 - 56) / 16 = 0.5, which is then multiplied by the form's opacity.
                float shell = (float) Math.max(0.0,
                    Math.min(1.0, (64.0 - dc) / 16.0)) * form.opacity(ticks, partial);
                if (shell <= 0.0f)
                    continue;
                // The current is sampled at the whole tick, without the partial offset.
                int local = scene.currents.sample(form.center(),
                    ticks).color();
                if (form.family() == SpiritHyperform.Family.SANCTUARY) {
                    SpiritSanctuaryRenderer.draw(stack, camera, form, shell,
                        local, ticks + partial, isolated);
                    continue;
                }
                if (form.family() == SpiritHyperform.Family.INTERFERENCE) {
                    SpiritInterferenceRenderer.draw(stack, camera, partial,
                        form, shell, local, ticks + partial);
                    continue;
                }
                // The shader is set again for each membrane because the interference draw earlier
                // in the loop switches to its own shader.
                RenderSystem.setShader(() -> shader);
                // The packed RGB current colour is split into three floats in 0..1.
                shader.safeGetUniform("MembraneTint").set(
                    ((local >> 16) & 0xFF) / 255.0f, ((local >> 8) & 0xFF) / 255.0f,
                    (local & 0xFF) / 255.0f);
                shader.safeGetUniform("MembraneFade").set(shell);
                SpiritSurfaceMesh.draw(stack, camera, form, partial, false);
            }
        } finally {
            // The shader goes back to the one captured on entry, but depth writes end up on and
            // blending off whatever they were before.
            RenderSystem.setShader(() -> previous);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }
}
