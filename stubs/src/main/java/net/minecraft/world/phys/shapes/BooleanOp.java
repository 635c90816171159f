// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.phys.shapes;

public enum BooleanOp { OR, AND, ONLY_FIRST, ONLY_SECOND, NOT_SAME }
