// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
