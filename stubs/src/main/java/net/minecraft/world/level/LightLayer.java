// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
