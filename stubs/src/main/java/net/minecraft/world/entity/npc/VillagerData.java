// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.npc;

/** A villager's profession and level. */
public class VillagerData {
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerProfession profession, int level) {
        this.profession = profession;
        this.level = level;
    }

    public VillagerProfession getProfession() { return this.profession; }

    public int getLevel() { return this.level; }

    @Override
    public String toString() { return "VillagerData{profession=" + this.profession + ", level=" + this.level + "}"; }
}
