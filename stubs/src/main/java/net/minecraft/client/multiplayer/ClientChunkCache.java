// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

/** The client's chunks (those of its level). */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel clientLevel;

    public ClientChunkCache(ClientLevel level) {
        super(level);
        this.clientLevel = level;
    }

    @Override public ClientLevel getLevel() { return clientLevel; }
}
