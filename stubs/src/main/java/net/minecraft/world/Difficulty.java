// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Difficulty implements StringRepresentable {
    PEACEFUL(0, "peaceful"), EASY(1, "easy"), NORMAL(2, "normal"), HARD(3, "hard");
    private final int id;
    private final String key;
    Difficulty(int id, String key) { this.id = id; this.key = key; }
    public int getId() { return id; }
    public String getKey() { return key; }
    @Override public String getSerializedName() { return key; }
    public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("options.difficulty." + key); }
    public static Difficulty byId(int id) { return values()[Math.floorMod(id, 4)]; }
    /**
     * The name is lower-cased before matching here, so "HARD" finds HARD; Minecraft matches the
     * exact serialized name and gives null.
     */
    public static Difficulty byName(String name) { for (Difficulty d : values()) if (d.key.equals(name.toLowerCase(Locale.ROOT))) return d; return null; }
}
