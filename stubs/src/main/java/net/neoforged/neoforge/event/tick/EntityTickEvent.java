// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
