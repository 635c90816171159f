// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

public class RangedBowAttackGoal<T extends net.minecraft.world.entity.Mob & net.minecraft.world.entity.monster.RangedAttackMob> {
}
