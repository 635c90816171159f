// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

public abstract class Level implements net.minecraft.world.level.LevelAccessor {
    public enum ExplosionInteraction {
        ;
    }
}
