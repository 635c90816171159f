// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A keyframe animation: length (seconds), looping, and channels per bone name. */
public record AnimationDefinition(float lengthInSeconds, boolean looping, Map<String, List<AnimationChannel>> boneAnimations) {
    public static class Builder {
        private final float length;
        private final Map<String, List<AnimationChannel>> animationByBone = new HashMap<>();
        private boolean looping;

        private Builder(float length) { this.length = length; }

        public static Builder withLength(float length) { return new Builder(length); }
        public Builder looping() { this.looping = true; return this; }
        public Builder addAnimation(String bone, AnimationChannel channel) {
            animationByBone.computeIfAbsent(bone, b -> new ArrayList<>()).add(channel);
            return this;
        }
        public AnimationDefinition build() { return new AnimationDefinition(length, looping, animationByBone); }
    }
}
