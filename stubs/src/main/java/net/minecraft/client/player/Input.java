// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.player;

/** The movement input of the local player this tick. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {}

}
