// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Jump control: jump() makes the mob jump on its next tick. */
public class JumpControl {
    protected final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() { this.jump = true; }

    public void tick() {
        this.mob.setJumping(this.jump);
        this.jump = false;
    }
}
