package com.cyrivan.client;

import com.cyrivan.client.hud.GodAbilitySelection;
import com.cyrivan.client.hud.GodAbilityUiPreferences;
import com.cyrivan.client.hud.GodAbilityWheelScreen;
import com.cyrivan.client.hud.GodHudAbilityResolver;
import com.cyrivan.client.spirit.SpiritCultivationClient;
import com.cyrivan.client.spirit.SpiritDreamVisitClient;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.client.ui.end.EndMorphMenuScreen;
import com.cyrivan.client.ui.fungal.FungalMantleClientState;
import com.cyrivan.client.ui.life.BlessingMenuScreen;
import com.cyrivan.client.ui.plant.PlantHeartCoreScreen;
import com.cyrivan.client.ui.plant.PlantingMenuScreen;
import com.cyrivan.client.ui.undeath.NecromancyMenuScreen;
import com.cyrivan.client.ui.undeath.UndeathCommandMenuScreen;
import com.cyrivan.client.ui.undeath.UndeathPossessionClientState;
import com.cyrivan.client.ui.undeath.UndeathSenseClientState;
import com.cyrivan.client.ui.water.WaterSizeCrankClient;
import com.cyrivan.client.ui.wind.WindCarryClientState;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.network.ActivateAbilityPacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.RequestSpiritCultivationPacket;
import com.cyrivan.network.SpecialInteractionPacket;
import com.cyrivan.network.fire.FireBreathControlPacket;
import com.cyrivan.network.fire.FireSprintControlPacket;
import com.cyrivan.network.fungal.FungalMantleControlPacket;
import com.cyrivan.network.plant.PlantBrambleClimbControlPacket;
import com.cyrivan.network.plant.PlantGrappleControlPacket;
import com.cyrivan.network.plant.PlantVineSteeringPacket;
import com.cyrivan.network.undeath.UndeadMendControlPacket;
import com.cyrivan.network.undeath.UndeathPossessionControlPacket;
import com.cyrivan.network.water.WaterLeviathanControlPacket;
import com.cyrivan.network.water.WaterWaveControlPacket;
import com.cyrivan.network.wind.WindChickenJumpPacket;
import com.cyrivan.network.wind.WindDoubleJumpPacket;
import com.cyrivan.network.wind.WindDoubleJumpSlowFallPacket;
import com.cyrivan.network.wind.WindFlutterControlPacket;
import com.cyrivan.network.wind.WindHolySwimControlPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's key mappings, and where the local player's input becomes the client-to-server control
 * packets. The five bar slot keys fire the abilities shown on the ability bar; slot 0 is the quick
 * slot holding the ability picked on the wheel. Movement keys drive the form and flight controls
 * of the player's faith, each sent only while it applies, and once more when it stops.
 */
public final class GodClientInputHandler {
    private static final String CATEGORY = "key.categories.cyrivan";
    /**
     * Defaults follow the abilities' own key hints: the first five rows of every faith are hinted
     * Z, X, C, V and B.
     */
    private static final KeyMapping[] BAR_SLOT_KEYS = {
            new KeyMapping("key.cyrivan.activate_ability", GLFW.GLFW_KEY_Z, CATEGORY),
            new KeyMapping("key.cyrivan.ability_slot_2", GLFW.GLFW_KEY_X, CATEGORY),
            new KeyMapping("key.cyrivan.ability_slot_3", GLFW.GLFW_KEY_C, CATEGORY),
            new KeyMapping("key.cyrivan.ability_slot_4", GLFW.GLFW_KEY_V, CATEGORY),
            new KeyMapping("key.cyrivan.ability_slot_5", GLFW.GLFW_KEY_B, CATEGORY)
    };
    /** Held to show the wheel; releasing it picks the hovered ability. */
    private static final KeyMapping OPEN_ABILITY_WHEEL =
            new KeyMapping("key.cyrivan.open_ability_wheel", GLFW.GLFW_KEY_R, CATEGORY);
    /** Accepts a calling, opens the death choice or inspects the soul, and refreshes cultivation. */
    private static final KeyMapping SPIRIT_SETTINGS =
            new KeyMapping("key.cyrivan.spirit_settings", GLFW.GLFW_KEY_K, CATEGORY);
    /**
     * Held controls are refreshed this often. The server drops a sprint or mend tether after 20
     * ticks without one, grapple and steering input after 12, and climb input after 5.
     */
    private static final int REFRESH_TICKS = 4;

    /** An ability whose key is still down, to be released with it. */
    private record HeldAbility(KeyMapping key, String abilityId) {}

    private static final List<HeldAbility> HELD = new ArrayList<>();
    private static int ticks;
    /** Movement input of the last tick, read before anything zeroes it. */
    private static float forward;
    private static float strafe;
    private static boolean lastJump;
    /** Set by a double jump and kept until the player is back on the ground. */
    private static boolean lunging;
    private static boolean sentHolySwim;
    private static boolean sentChickenJump;
    private static boolean sentSlowFall;
    private static boolean sentFlutter;
    private static boolean sentClimbCrouch;
    private static boolean sentClimbJump;
    private static boolean sentGrappleInput;
    private static boolean sentGrappleCancel;
    private static boolean sentSteering;
    private static boolean sentLeviathan;
    private static boolean sentMantleCharge;
    private static boolean possessionCamera;

    private GodClientInputHandler() {
    }

    static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : BAR_SLOT_KEYS) {
            event.register(key);
        }
        event.register(OPEN_ABILITY_WHEEL);
        event.register(SPIRIT_SETTINGS);
    }

    // ── Called by the ability bar, wheel, settings and spirit HUD ──

    /** The key bound to a bar slot as the game names it, or "" for a slot outside 0..4. */
    public static String barSlotKeyName(int slot) {
        return slot < 0 || slot >= BAR_SLOT_KEYS.length ? "" : BAR_SLOT_KEYS[slot].getTranslatedKeyMessage().getString();
    }

    /** Opens the controls list with the slot's key already waiting for a new binding. */
    public static void openBarSlotKeySettings(Screen parent, int slot) {
        Minecraft minecraft = Minecraft.getInstance();
        KeyBindsScreen screen = new KeyBindsScreen(parent, minecraft.options);
        if (slot >= 0 && slot < BAR_SLOT_KEYS.length) {
            screen.selectedKey = BAR_SLOT_KEYS[slot];
        }
        minecraft.setScreen(screen);
    }

    public static boolean matchesAbilitySelectionKey(int keyCode, int scanCode) {
        return OPEN_ABILITY_WHEEL.matches(keyCode, scanCode);
    }

    public static boolean matchesAbilitySelectionMouse(int button) {
        return OPEN_ABILITY_WHEEL.matchesMouse(button);
    }

    /** The wheel is gone: presses queued while it was open must not open it again at once. */
    public static void onAbilityWheelClosed() {
        while (OPEN_ABILITY_WHEEL.consumeClick()) {
            // Drained.
        }
    }

    public static Component spiritSettingsKeyName() {
        return SPIRIT_SETTINGS.getTranslatedKeyMessage();
    }

    /** Forgets all input state and the session's ability picks; nothing is sent. */
    public static void reset() {
        clearInput();
        GodAbilitySelection.reset();
    }

    // ── Handlers joined by CyriVanClient.init ──

    static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            clearInput();
            return;
        }
        ticks++;
        for (int slot = 0; slot < BAR_SLOT_KEYS.length; slot++) {
            while (BAR_SLOT_KEYS[slot].consumeClick()) {
                pressSlot(minecraft, player, slot);
            }
        }
        while (OPEN_ABILITY_WHEEL.consumeClick()) {
            openWheel(minecraft, player);
        }
        while (SPIRIT_SETTINGS.consumeClick()) {
            send(new RequestSpiritCultivationPacket());
            SpiritCultivationClient.pressCultivate();
        }
        // The size crank sends its stop when the key that opened it comes up.
        WaterSizeCrankClient.release(key -> !key.isDown());
        tickHeldAbilities();
        tickControls(minecraft, player);
    }

    /** Reads the movement input first, and holds the body still while it drives a possessed host. */
    static void onMovementInput(MovementInputUpdateEvent event) {
        Input input = event.getInput();
        forward = input.forwardImpulse;
        strafe = input.leftImpulse;
        if (UndeathPossessionClientState.active()) {
            input.forwardImpulse = 0.0F;
            input.leftImpulse = 0.0F;
            input.up = false;
            input.down = false;
            input.left = false;
            input.right = false;
            input.jumping = false;
            input.shiftKeyDown = false;
        }
    }

    /**
     * Attack and use turn into form actions where a form owns them: the Bloomling spits, the
     * leviathan bites, the mantle charges, a possessed host and a vine-held entity take the input.
     * Clicks while carrying a block on the wind ask the server for the carry state again.
     */
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        if (UndeathPossessionClientState.active()) {
            cancel(event);
            return;
        }
        if (event.isAttack()) {
            if (BloomlingFormLogic.isActive(player) && player.getMainHandItem().isEmpty()
                    && (minecraft.hitResult == null || minecraft.hitResult.getType() != HitResult.Type.BLOCK)) {
                send(new SpecialInteractionPacket(BloomlingFormLogic.SPIT_ACTION));
                cancel(event);
                return;
            }
            if (CyriVanClient.isClientWaterLeviathanForm(player) || FungalMantleClientState.get(player.getUUID()) != null) {
                cancel(event);
                return;
            }
            if (WindCarryClientState.active(player.getUUID())) {
                send(new SpecialInteractionPacket(SpecialInteractionPacket.ACTION_TRIGGER));
            }
        } else if (event.isUseItem()) {
            if (CyriVanClient.hasPlantGrappleVine(player.getUUID(), PlantGrappleLogic.HELD_VINE_INDEX)) {
                cancel(event);
                return;
            }
            if (WindCarryClientState.active(player.getUUID())) {
                send(new SpecialInteractionPacket(SpecialInteractionPacket.ACTION_USE));
            }
        }
    }

    /** While the size crank is held, the wheel turns the crank instead of the hotbar. */
    static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (WaterSizeCrankClient.consumeScroll(event.getScrollDeltaY())) {
            event.setCanceled(true);
        }
    }

    // ── Abilities ──

    private static void pressSlot(Minecraft minecraft, LocalPlayer player, int slot) {
        // Abilities rest during a dream visit; the server would ignore them anyway.
        if (SpiritDreamVisitClient.active()) {
            return;
        }
        GodType faith = CyriVanClient.localFaith();
        if (faith == null) {
            player.displayClientMessage(Component.translatable("cyrivan.ability.none"), true);
            return;
        }
        List<GodAbility> visible = GodHudAbilityResolver.abilities(faith, CyriVanHudState.current());
        GodAbility ability = GodAbilityUiPreferences.barAbility(faith, slot, visible);
        if (ability != null) {
            activate(minecraft, faith, ability, BAR_SLOT_KEYS[slot]);
        }
    }

    /**
     * Menus open here, with sneak sending the menu's selected action instead. Held abilities start
     * on the press and are released with the key; everything else is one activation.
     */
    private static void activate(Minecraft minecraft, GodType faith, GodAbility ability, KeyMapping key) {
        String id = ability.id();
        boolean sneaking = minecraft.options.keyShift.isDown();
        // While minions are sensed, sense and possession act on the sensed view instead.
        if (UndeathSenseClientState.activate(id)) {
            return;
        }
        for (HeldAbility held : HELD) {
            if (held.key() == key) {
                return;
            }
        }
        switch (id) {
            case "necromancy_menu" -> openOrSend(minecraft, sneaking, id, NecromancyMenuScreen::new);
            case "undead_command" -> openOrSend(minecraft, sneaking, id, UndeathCommandMenuScreen::new);
            case "blessing_menu" -> openOrSend(minecraft, sneaking, id, BlessingMenuScreen::new);
            case "plant_menu" -> openOrSend(minecraft, sneaking, id, PlantingMenuScreen::new);
            case "heart_core" -> minecraft.setScreen(new PlantHeartCoreScreen(null));
            case "end_shapeshift" -> {
                // A plain press cycles to the next morph; with sneak the player picks one.
                if (sneaking) {
                    minecraft.setScreen(new EndMorphMenuScreen());
                } else {
                    send(new ActivateAbilityPacket(id, false));
                }
            }
            case "size_shift" -> {
                // Water sizes through the crank: hold the key and scroll to a stop.
                if (faith == GodType.WATER) {
                    WaterSizeCrankClient.press(key);
                } else {
                    send(new ActivateAbilityPacket(id, sneaking));
                }
            }
            case "fire_dash" -> {
                send(new FireSprintControlPacket(true, true));
                HELD.add(new HeldAbility(key, id));
            }
            case "undead_mend" -> {
                send(new UndeadMendControlPacket(true, true));
                HELD.add(new HeldAbility(key, id));
            }
            case "fire_breath", "tidal_wave", "wave_control" -> {
                send(new ActivateAbilityPacket(id, sneaking));
                HELD.add(new HeldAbility(key, id));
            }
            default -> send(new ActivateAbilityPacket(id, sneaking));
        }
    }

    private static void openOrSend(Minecraft minecraft, boolean sneaking, String id, Supplier<Screen> menu) {
        if (sneaking) {
            send(new ActivateAbilityPacket(id, true));
        } else {
            minecraft.setScreen(menu.get());
        }
    }

    private static void tickHeldAbilities() {
        Iterator<HeldAbility> iterator = HELD.iterator();
        while (iterator.hasNext()) {
            HeldAbility held = iterator.next();
            if (held.key().isDown()) {
                if (ticks % REFRESH_TICKS == 0) {
                    switch (held.abilityId()) {
                        case "fire_dash" -> send(new FireSprintControlPacket(true, false));
                        case "undead_mend" -> send(new UndeadMendControlPacket(true, false));
                        default -> {
                        }
                    }
                }
                continue;
            }
            iterator.remove();
            release(held.abilityId());
        }
    }

    private static void release(String abilityId) {
        switch (abilityId) {
            case "fire_dash" -> send(new FireSprintControlPacket(false, false));
            case "undead_mend" -> send(new UndeadMendControlPacket(false, false));
            case "fire_breath" -> send(new FireBreathControlPacket(false));
            case "tidal_wave", "wave_control" -> send(new WaterWaveControlPacket(abilityId, false));
            default -> {
            }
        }
    }

    private static void openWheel(Minecraft minecraft, LocalPlayer player) {
        if (minecraft.screen != null || SpiritDreamVisitClient.active()) {
            return;
        }
        GodType faith = CyriVanClient.localFaith();
        if (faith == null) {
            player.displayClientMessage(Component.translatable("cyrivan.ability.none"), true);
            return;
        }
        // The wheel lists what the quick slot can hold, so its pick is what slot 0 shows.
        List<GodAbility> abilities = GodAbilityUiPreferences.available(faith,
                GodHudAbilityResolver.abilities(faith, CyriVanHudState.current()));
        if (!abilities.isEmpty()) {
            minecraft.setScreen(new GodAbilityWheelScreen(faith, abilities, GodAbilitySelection.selectedIndex(faith, abilities)));
        }
    }

    // ── Form and flight controls ──

    private static void tickControls(Minecraft minecraft, LocalPlayer player) {
        boolean free = minecraft.screen == null;
        boolean jump = free && minecraft.options.keyJump.isDown();
        boolean sneak = free && minecraft.options.keyShift.isDown();
        boolean sprint = free && minecraft.options.keySprint.isDown();
        boolean attack = free && minecraft.options.keyAttack.isDown();
        boolean use = free && minecraft.options.keyUse.isDown();
        boolean jumpPressed = jump && !lastJump;
        lastJump = jump;
        GodType faith = CyriVanClient.localFaith();
        tickWind(player, faith == GodType.WIND, jump, jumpPressed, sneak);
        tickPlant(player, faith == GodType.PLANT, jump, sneak, sprint, use);
        tickLeviathan(minecraft, player, jump, sneak, sprint, attack, !free);
        tickMantle(player, attack);
        tickPossession(minecraft, player, jump, sneak, sprint, attack);
    }

    private static void tickWind(LocalPlayer player, boolean wind, boolean jump, boolean jumpPressed, boolean sneak) {
        boolean airborne = !player.onGround() && !player.isPassenger() && !player.getAbilities().flying
                && !player.isInWaterOrBubble() && !player.onClimbable();
        // Flight steering, wingbeats, the fold combo and the double sneak that ends holy swim all
        // read this full input state, sent every tick in the air and once on landing.
        boolean flightInput = wind && (!player.onGround() || player.isFallFlying());
        if (flightInput || sentHolySwim) {
            send(new WindHolySwimControlPacket(flightInput ? forward : 0.0F, flightInput ? strafe : 0.0F,
                    flightInput && sneak, flightInput && jump));
        }
        sentHolySwim = flightInput;

        // An awakened Wind god riding a chicken makes it hop; the hold lapses after 5 silent ticks.
        boolean chickenJump = wind && jump && player.getVehicle() instanceof Chicken;
        if (chickenJump || sentChickenJump) {
            send(new WindChickenJumpPacket(chickenJump));
        }
        sentChickenJump = chickenJump;

        // A fresh jump press in the air is the double jump; holding on carries the lunge.
        if (!airborne) {
            lunging = false;
        }
        if (wind && jumpPressed && airborne) {
            send(new WindDoubleJumpPacket());
            lunging = true;
        }
        boolean slowFall = wind && lunging && jump && airborne && !player.isFallFlying();
        if (slowFall != sentSlowFall) {
            send(new WindDoubleJumpSlowFallPacket(slowFall));
        }
        sentSlowFall = slowFall;

        // Followers flutter while they hold jump in the air.
        boolean flutter = wind && CyriVanHudState.current().follower() && jump && airborne && !player.isFallFlying();
        if (flutter != sentFlutter || flutter && ticks % REFRESH_TICKS == 0) {
            send(new WindFlutterControlPacket(flutter));
        }
        sentFlutter = flutter;
    }

    private static void tickPlant(LocalPlayer player, boolean plant, boolean jump, boolean sneak, boolean sprint, boolean use) {
        // Bramble climbing: jump climbs, sneak holds on. The local copy predicts the movement.
        boolean climbCrouch = plant && sneak;
        boolean climbJump = plant && jump;
        PlantBrambleClimbLogic.updateClientInput(player, climbCrouch, climbJump);
        if (climbCrouch != sentClimbCrouch || climbJump != sentClimbJump
                || (climbCrouch || climbJump) && ticks % REFRESH_TICKS == 0) {
            send(new PlantBrambleClimbControlPacket(climbCrouch, climbJump));
        }
        sentClimbCrouch = climbCrouch;
        sentClimbJump = climbJump;

        // Grapple vines, and a Bloomling's crawling feet: jump reels in, sneak lets out, sprint
        // zips, movement drifts. Idle input is sent once so the server drops the stored intent.
        boolean vines = plant && CyriVanClient.hasPlantGrapple(player.getUUID());
        boolean grappling = vines || plant && BloomlingFormLogic.isActive(player);
        boolean moving = Math.abs(forward) > 0.001F || Math.abs(strafe) > 0.001F;
        boolean grappleInput = grappling && (jump || sneak || sprint || moving);
        if (grappleInput || sentGrappleInput) {
            send(new PlantGrappleControlPacket(grappleInput && jump, grappleInput && sneak, grappleInput && sprint,
                    grappleInput ? forward : 0.0F, grappleInput ? strafe : 0.0F, false));
        }
        sentGrappleInput = grappleInput;
        // A player who dies or turns spectator with vines out drops the whole rig.
        boolean cancelRig = vines && (!player.isAlive() || player.isSpectator());
        if (cancelRig && !sentGrappleCancel) {
            send(new PlantGrappleControlPacket(false, false, false, 0.0F, 0.0F, true));
        }
        sentGrappleCancel = cancelRig;

        // Holding use guides an entity held on the vine to where the player looks.
        boolean steering = plant && use && CyriVanClient.hasPlantGrappleVine(player.getUUID(), PlantGrappleLogic.HELD_VINE_INDEX);
        if (steering != sentSteering || steering && ticks % REFRESH_TICKS == 0) {
            send(new PlantVineSteeringPacket(steering));
        }
        sentSteering = steering;
    }

    /** The leviathan swims on the movement keys: jump rises, sneak dives, sprint dashes, attack bites. */
    private static void tickLeviathan(Minecraft minecraft, LocalPlayer player, boolean jump, boolean sneak,
                                      boolean sprint, boolean attack, boolean menuOpen) {
        boolean leviathan = CyriVanClient.isClientWaterLeviathanForm(player);
        if (leviathan || sentLeviathan) {
            HitResult.Type target = minecraft.hitResult == null ? HitResult.Type.MISS : minecraft.hitResult.getType();
            send(new WaterLeviathanControlPacket(leviathan ? forward : 0.0F, leviathan ? strafe : 0.0F,
                    leviathan && jump, leviathan && sneak, leviathan && sprint,
                    leviathan && LeviathanAttackInput.shouldBite(attack, target, menuOpen)));
        }
        sentLeviathan = leviathan;
    }

    /** Holding attack in the carrion mantle charges the horde; letting go releases it. */
    private static void tickMantle(LocalPlayer player, boolean attack) {
        boolean charging = attack && FungalMantleClientState.get(player.getUUID()) != null;
        if (charging != sentMantleCharge) {
            send(new FungalMantleControlPacket(charging));
        }
        sentMantleCharge = charging;
    }

    /**
     * A possessed host is steered with the player's own keys and look, and seen through its eyes.
     * The camera goes back to the player when the possession ends.
     */
    private static void tickPossession(Minecraft minecraft, LocalPlayer player, boolean jump, boolean sneak,
                                       boolean sprint, boolean attack) {
        if (UndeathPossessionClientState.active()) {
            send(new UndeathPossessionControlPacket(forward, strafe, player.getYRot(), player.getXRot(),
                    sneak, jump, sprint, attack));
            Entity host = minecraft.level.getEntity(UndeathPossessionClientState.hostEntityId());
            if (host != null && minecraft.getCameraEntity() != host) {
                minecraft.setCameraEntity(host);
                possessionCamera = true;
            }
        } else if (possessionCamera) {
            if (minecraft.getCameraEntity() != player) {
                minecraft.setCameraEntity(player);
            }
            possessionCamera = false;
        }
    }

    // ── Helpers ──

    private static void cancel(InputEvent.InteractionKeyMappingTriggered event) {
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /** Packets go out only while connected; a control sent into nothing is simply dropped. */
    private static void send(CustomPacketPayload payload) {
        if (Minecraft.getInstance().getConnection() != null) {
            CyriVanNetwork.sendToServer(payload);
        }
    }

    private static void clearInput() {
        HELD.clear();
        forward = 0.0F;
        strafe = 0.0F;
        lastJump = false;
        lunging = false;
        sentHolySwim = false;
        sentChickenJump = false;
        sentSlowFall = false;
        sentFlutter = false;
        sentClimbCrouch = false;
        sentClimbJump = false;
        sentGrappleInput = false;
        sentGrappleCancel = false;
        sentSteering = false;
        sentLeviathan = false;
        sentMantleCharge = false;
        possessionCamera = false;
        WaterSizeCrankClient.cancel();
        PlantBrambleClimbLogic.clearClientInput();
    }
}
