// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The key binds options screen: lists every key mapping with its key. */
public class KeyBindsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    public KeyMapping selectedKey;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override protected void init() {
        int y = 20;
        for (KeyMapping mapping : options.keyMappings) {
            // A click only stores the mapping in selectedKey. Nothing here captures the next key
            // press to rebind it, unlike Minecraft's key binds screen.
            addRenderableWidget(Button.builder(Component.translatable(mapping.getName()).append(": ").append(mapping.getTranslatedKeyMessage()),
                    b -> selectedKey = mapping).bounds(width / 2 - 100, y, 200, 20).build());
            y += 22;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(width / 2 - 100, height - 29, 200, 20).build());
    }

    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}
