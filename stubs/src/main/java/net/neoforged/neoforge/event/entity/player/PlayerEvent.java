// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerEvent {
    public static class BreakSpeed {
    }
    public static class Clone {
    }
    public static class ItemSmeltedEvent {
    }
    public static class NameFormat {
    }
    public static class PlayerChangedDimensionEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
    public static class StartTracking {
    }
    public static class StopTracking {
    }
    public static class TabListNameFormat {
    }
}
