// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public void addSaveData(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", invulnerable); a.putBoolean("flying", flying); a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild); a.putBoolean("mayBuild", mayBuild);
        a.putFloat("flySpeed", flyingSpeed); a.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", a);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag a = tag.getCompound("abilities");
        invulnerable = a.getBoolean("invulnerable"); flying = a.getBoolean("flying"); mayfly = a.getBoolean("mayfly");
        // Missing keys read as false or zero here; Minecraft keeps mayBuild and the speeds when
        // their keys are absent.
        instabuild = a.getBoolean("instabuild"); mayBuild = a.getBoolean("mayBuild");
        flyingSpeed = a.getFloat("flySpeed"); walkingSpeed = a.getFloat("walkSpeed");
    }
}
