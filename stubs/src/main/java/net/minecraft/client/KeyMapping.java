// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

/**
 * A key binding: its name, category and key, whether it is held and how many presses are waiting
 * ({@link #consumeClick}). Every mapping is kept in a static table by name, so the launcher can
 * hold or press one ({@link #byName}, {@link #press}, {@link #setDown}).
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        ALL.put(name, this);
    }

    public static KeyMapping byName(String name) { return ALL.get(name); }
    public static Collection<KeyMapping> all() { return java.util.Collections.unmodifiableCollection(ALL.values()); }

    /** A press of every mapping bound to the key (as the game's key handler does). */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) if (mapping.key.equals(key)) mapping.clickCount++;
    }
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL.values()) if (mapping.key.equals(key)) mapping.setDown(down);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public boolean isDefault() { return key.equals(defaultKey); }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { this.isDown = down; }
    /** Presses once: held down and one click waiting. */
    public void press() {
        clickCount++;
        isDown = true;
    }
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public int clickCount() { return clickCount; }
    private void release() {
        clickCount = 0;
        isDown = false;
    }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == -1) return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }
    public boolean matchesMouse(int button) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }
    public boolean same(KeyMapping other) { return key.equals(other.key); }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    @Override public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
    @Override public String toString() { return name + "=" + key.getName() + (isDown ? " (down)" : ""); }
}
