// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model;

public class HumanoidArmorModel<T extends net.minecraft.world.entity.LivingEntity> {
}
