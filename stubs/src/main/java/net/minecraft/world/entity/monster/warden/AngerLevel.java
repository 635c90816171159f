// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster.warden;

/** How angry a warden is, by anger value. */
public enum AngerLevel {
    CALM(0),
    AGITATED(40),
    ANGRY(80);

    private final int minimumAnger;

    AngerLevel(int minimumAnger) {
        this.minimumAnger = minimumAnger;
    }

    public int getMinimumAnger() { return this.minimumAnger; }

    public boolean isAngry() { return this == ANGRY; }

    public static AngerLevel byAnger(int anger) {
        if (anger >= ANGRY.minimumAnger) return ANGRY;
        return anger >= AGITATED.minimumAnger ? AGITATED : CALM;
    }
}
