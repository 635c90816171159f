// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import org.joml.Vector3f;

/** Plays an animation definition on a model at a time. */
public class KeyframeAnimations {
    public static void animate(HierarchicalModel<?> model, AnimationDefinition definition, long accumulatedTime, float scale, Vector3f cache) {
        float seconds = getElapsedSeconds(definition, accumulatedTime);
        for (Map.Entry<String, List<AnimationChannel>> entry : definition.boneAnimations().entrySet()) {
            ModelPart part = model.getAnyDescendantWithName(entry.getKey()).orElse(null);
            if (part == null) continue;
            for (AnimationChannel channel : entry.getValue()) {
                Keyframe[] keyframes = channel.keyframes();
                int current = 0;
                for (int i = 0; i < keyframes.length; i++) if (keyframes[i].timestamp() <= seconds) current = i;
                int target = Math.min(keyframes.length - 1, current + 1);
                Keyframe from = keyframes[current];
                Keyframe to = keyframes[target];
                float span = to.timestamp() - from.timestamp();
                float alpha = target != current && span > 0.0F ? Mth.clamp((seconds - from.timestamp()) / span, 0.0F, 1.0F) : 0.0F;
                to.interpolation().apply(cache, alpha, keyframes, current, target, scale);
                channel.target().apply(part, cache);
            }
        }
    }

    private static float getElapsedSeconds(AnimationDefinition definition, long accumulatedTime) {
        float seconds = accumulatedTime / 1000.0F;
        // The length check is this stub's own: Minecraft takes seconds % length whenever the
        // animation loops, so a looping definition of zero length gives NaN there, while here time
        // runs on unwrapped.
        return definition.looping() && definition.lengthInSeconds() > 0.0F ? seconds % definition.lengthInSeconds() : seconds;
    }

    public static Vector3f posVec(float x, float y, float z) { return new Vector3f(x, -y, z); }
    public static Vector3f degreeVec(float x, float y, float z) {
        return new Vector3f(x * ((float) Math.PI / 180F), y * ((float) Math.PI / 180F), z * ((float) Math.PI / 180F));
    }
}
