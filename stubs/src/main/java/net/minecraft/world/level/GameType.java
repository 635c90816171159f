// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");
    public static final GameType DEFAULT_MODE = SURVIVAL;
    private final int id;
    private final String name;
    GameType(int id, String name) { this.id = id; this.name = name; }
    public int getId() { return id; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    public Component getLongDisplayName() { return Component.translatable("gameMode." + name); }
    public boolean isCreative() { return this == CREATIVE; }
    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }
    public static GameType byId(int id) { for (GameType t : values()) if (t.id == id) return t; return DEFAULT_MODE; }
    public static GameType byName(String name) { return byName(name, SURVIVAL); }
    public static GameType byName(String name, GameType fallback) { for (GameType t : values()) if (t.name.equals(name)) return t; return fallback; }
}
