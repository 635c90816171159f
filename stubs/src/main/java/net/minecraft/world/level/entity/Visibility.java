// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.entity;

public enum Visibility {
    HIDDEN(false, false), TRACKED(true, false), TICKING(true, true);
    private final boolean accessible;
    private final boolean ticking;
    Visibility(boolean accessible, boolean ticking) { this.accessible = accessible; this.ticking = ticking; }
    public boolean isTicking() { return ticking; }
    public boolean isAccessible() { return accessible; }
}
