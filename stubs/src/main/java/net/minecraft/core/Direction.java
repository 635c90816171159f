// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

public enum Direction {
    ;
    public enum Axis {
        ;
    }
    public enum AxisDirection {
        ;
    }
    public enum Plane {
        ;
    }
}
