// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.animation;

import org.joml.Vector3f;

/** A key of an animation channel: time (seconds), target value, interpolation into it. */
public record Keyframe(float timestamp, Vector3f target, AnimationChannel.Interpolation interpolation) {}
