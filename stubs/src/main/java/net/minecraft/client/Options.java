// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client;

import java.io.File;
import org.lwjgl.glfw.GLFW;

/** The client options: the vanilla key mappings (mods' are appended to {@link #keyMappings}) and values. */
public class Options {
    public static final String CATEGORY_MOVEMENT = "key.categories.movement";
    public static final String CATEGORY_GAMEPLAY = "key.categories.gameplay";
    public static final String CATEGORY_INVENTORY = "key.categories.inventory";
    public static final String CATEGORY_MISC = "key.categories.misc";
    public static final String CATEGORY_MULTIPLAYER = "key.categories.multiplayer";

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, CATEGORY_MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, CATEGORY_MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, CATEGORY_MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, CATEGORY_MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, CATEGORY_MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, CATEGORY_MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, CATEGORY_MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, CATEGORY_INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, CATEGORY_INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, CATEGORY_INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, CATEGORY_GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, CATEGORY_GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, CATEGORY_GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, CATEGORY_MULTIPLAYER);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, CATEGORY_MULTIPLAYER);
    public final KeyMapping keyCommand = new KeyMapping("key.command", GLFW.GLFW_KEY_SLASH, CATEGORY_MULTIPLAYER);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, CATEGORY_MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    public boolean hideGui;
    public double fov = 70.0;
    public int guiScale = 2;
    public String languageCode = "en_us";
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
    private final OptionInstance<Double> mouseWheelSensitivity = new OptionInstance<>("options.mouseWheelSensitivity", 1.0);
    private final OptionInstance<Boolean> discreteMouseScroll = new OptionInstance<>("options.discrete_mouse_scroll", false);
    private final OptionInstance<Double> damageTiltStrength = new OptionInstance<>("options.damageTiltStrength", 1.0);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> fovOption = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);
    private final OptionInstance<Integer> guiScaleOption = new OptionInstance<>("options.guiScale", 2);
    private final OptionInstance<Double> chatOpacity = new OptionInstance<>("options.chat.opacity", 1.0);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5);
    public final File optionsFile;

    public Options(Minecraft minecraft, File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, CATEGORY_INVENTORY);
        // Fewer mappings than the game's list, which also holds keys such as screenshot,
        // fullscreen and the hotbar save/load activators.
        java.util.List<KeyMapping> all = new java.util.ArrayList<>(java.util.List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
                keyShift, keySprint, keyDrop, keyInventory, keyChat, keyPlayerList, keyPickItem, keyCommand, keyTogglePerspective, keySwapOffhand));
        all.addAll(java.util.List.of(keyHotbarSlots));
        this.keyMappings = all.toArray(new KeyMapping[0]);
    }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<GraphicsStatus> graphicsMode() { return graphicsMode; }
    public OptionInstance<Double> mouseWheelSensitivity() { return mouseWheelSensitivity; }
    public OptionInstance<Boolean> discreteMouseScroll() { return discreteMouseScroll; }
    public OptionInstance<Double> damageTiltStrength() { return damageTiltStrength; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> fov() { return fovOption; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Integer> guiScale() { return guiScaleOption; }
    public OptionInstance<Double> chatOpacity() { return chatOpacity; }
    public OptionInstance<Double> textBackgroundOpacity() { return textBackgroundOpacity; }
    /**
     * This stub writes nothing, unlike the game, which writes the options to options.txt.
     */
    public void save() {}
}
