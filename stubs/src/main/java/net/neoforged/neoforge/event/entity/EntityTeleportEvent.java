// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
    public static class ChorusFruit {
    }
    public static class EnderPearl {
    }
    public static class TeleportCommand {
    }
}
