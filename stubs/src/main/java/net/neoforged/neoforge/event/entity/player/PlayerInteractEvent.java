// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
    public static class LeftClickBlock {
        public enum Action {
            ;
        }
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}
