// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

/** Keys and mouse buttons (GLFW codes). */
public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_LSHIFT = 340;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keyCode, int scanCode) { return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode); }
    public static Key getKey(String name) {
        // This stub only finds keys already made through getOrCreate and gives UNKNOWN for any
        // other name; Minecraft parses the name to make the key and throws for a name it cannot
        // parse.
        for (Type type : Type.values()) for (Key key : type.keys.values()) if (key.getName().equals(name)) return key;
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String defaultPrefix) { this.defaultPrefix = defaultPrefix; }

        public Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(defaultPrefix + "." + keyName(this, value), this, value);
                keys.put(value, key);
            }
            return key;
        }
    }

    private static String keyName(Type type, int value) {
        if (value == -1) return "unknown";
        if (type == Type.MOUSE) return switch (value) { case 0 -> "left"; case 1 -> "right"; case 2 -> "middle"; default -> Integer.toString(value + 1); };
        if (value >= 65 && value <= 90) return String.valueOf((char) (value + 32));
        if (value >= 48 && value <= 57) return String.valueOf((char) value);
        return switch (value) {
            case 32 -> "space"; case 256 -> "escape"; case 257 -> "enter"; case 258 -> "tab"; case 340 -> "left.shift";
            case 259 -> "backspace"; case 261 -> "delete"; case 266 -> "page.up"; case 267 -> "page.down"; case 268 -> "home"; case 269 -> "end";
            case 335 -> "keypad.enter"; case 341 -> "left.control"; case 342 -> "left.alt"; case 262 -> "right"; case 263 -> "left"; case 264 -> "down"; case 265 -> "up";
            default -> "key" + value;
        };
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }
        /** The key's name as shown to the player, e.g. "Z", "Space", "Left Shift", "Right Button". */
        public Component getDisplayName() {
            // Builds English words from the name, so "key.keyboard.left.shift" keeps "left.shift"
            // and gives "Left Shift"; Minecraft gives translated text instead.
            String rest = name.substring(name.indexOf('.', name.indexOf('.') + 1) + 1);
            if (type == Type.MOUSE) rest = rest + ".button";
            StringBuilder out = new StringBuilder();
            for (String word : rest.split("\\.")) {
                if (word.isEmpty()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return Component.literal(out.toString());
        }
        @Override public String toString() { return name; }
    }
}
