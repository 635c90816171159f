// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {

}
