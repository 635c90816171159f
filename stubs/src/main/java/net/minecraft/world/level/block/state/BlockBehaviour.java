// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static abstract class BlockStateBase {
    }
    public static class Properties {
    }
}
