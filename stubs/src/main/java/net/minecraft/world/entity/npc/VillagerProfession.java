// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.npc;

/** A villager profession, by name. */
public final class VillagerProfession {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession FARMER = new VillagerProfession("farmer");

    private final String name;

    public VillagerProfession(String name) {
        this.name = name;
    }

    public String name() { return this.name; }

    @Override
    public String toString() { return this.name; }
}
