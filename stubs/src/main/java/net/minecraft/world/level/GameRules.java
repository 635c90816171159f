// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue {
    }
    public enum Category {
        ;
    }
    public static class IntegerValue {
    }
    public static class Key<T> {
    }
}
