// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.util;

/** A value with a stable lower-case name. */
public interface StringRepresentable {
    String getSerializedName();
}
