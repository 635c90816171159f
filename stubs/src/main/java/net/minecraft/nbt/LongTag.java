// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.nbt;

public class LongTag implements net.minecraft.nbt.Tag {
}
