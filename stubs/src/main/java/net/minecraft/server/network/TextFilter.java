// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.network;

/** Chat filtering for a player; the stand-in filters nothing. */
public interface TextFilter {
    TextFilter DUMMY = new TextFilter() {
        @Override public void join() { }
        @Override public void leave() { }
    };

    void join();

    void leave();
}
