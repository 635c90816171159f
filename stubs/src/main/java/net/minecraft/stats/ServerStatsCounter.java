// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.stats;

/** The server's per-player statistics (kept in memory). */
public class ServerStatsCounter extends StatsCounter {
    public ServerStatsCounter() {}
    public ServerStatsCounter(net.minecraft.server.MinecraftServer server, java.io.File file) {}
    public void save() {}
}
