// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    public static class Factory<T extends net.minecraft.world.level.saveddata.SavedData> {
    }
}
