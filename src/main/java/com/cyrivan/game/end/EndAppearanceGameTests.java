/*
 * Exercises End form health and appearance rules as game tests on fake survival players. Each test
 * registers a player as End god or follower in the level's saved data and applies End form options
 * through a helper that also resyncs divine max health. It then asserts on max health, current
 * health, attribute modifiers or the stored eye colour. Roles are cleared and the player discarded
 * in finally blocks, so state keyed by the random UUID does not leak between loop iterations or
 * tests.
 */
package com.cyrivan.game.end;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodAttributeLogic;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_rift_safety_test")
@PrefixGameTestTemplate(false)
public final class EndAppearanceGameTests {
    private EndAppearanceGameTests() {
    }

    /**
     * Creates a survival fake player with a fresh random UUID and records it as End god when god
     * is true, otherwise as End follower; the tests pick the expected health total from this role.
     */
    private static FakePlayer player(GameTestHelper h, boolean god) {
        FakePlayer value = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "end-health"));
        value.setGameMode(GameType.SURVIVAL);
        CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
        if (god) data.setGod(value.getUUID(), GodType.END);
        else data.setFollower(value.getUUID(), GodType.END);
        return value;
    }

    /**
     * Stores End form options with only the enderman flag varying, then recomputes max health, so
     * each call is one appearance switch followed by the sync the tests observe.
     */
    private static void body(FakePlayer value, boolean enderman) {
        CyriVanSavedData.get(value.serverLevel()).setEndFormOptions(value.getUUID(), true, enderman, false,
                false, true, false, true);
        GodAttributeLogic.syncDivineMaxHealth(value);
    }

    /**
     * Removes the role record before discarding the entity; callers run this in finally so a
     * failed assertion still clears it.
     */
    private static void close(FakePlayer value) {
        CyriVanSavedData.get(value.serverLevel()).clearGod(value.getUUID());
        value.discard();
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "end_appearance_health")
    public static void normalAndEndermanBodiesShareHeightBasedHealthForBothRoles(GameTestHelper h) {
        for (boolean god : new boolean[]{false, true}) {
            FakePlayer value = player(h, god);
            try {
                body(value, false);
                // For a follower, height is 1.8 × 1.6666666666666665 = 3.0, so expected is the
                // base follower total plus (3.0 − 1.8) × 4 = 4.8. For a god, height is 4.0 and the
                // bonus is 8.8.
                double base = god ? GodTuning.defaultGodHealthTotal() : GodTuning.baseFollowerHealthTotal();
                double height = 1.8D * (god ? 2.2222222222222223D : 1.6666666666666665D);
                double expected = base + (height - 1.8D) * 4.0D;
                h.assertTrue(Math.abs(value.getMaxHealth() - expected) < 0.0001D,
                        "Both roles must use height-based health: " + god);
                // Health is dropped to 55% of max so that any heal to full, or any clamp, shows up
                // as a change against the remembered value.
                value.setHealth(value.getMaxHealth() * 0.55F);
                float health = value.getHealth();
                // Even iterations apply the enderman body and crouch, odd ones the normal body and
                // stand. Twenty iterations therefore flip each toggle ten times while max health
                // must stay at the height-based value.
                for (int i = 0; i < 20; i++) {
                    body(value, (i & 1) == 0);
                    h.assertTrue(Math.abs(value.getMaxHealth() - expected) < 0.0001D,
                            "Appearance alone must not change the heart count");
                    h.assertTrue(Math.abs(value.getHealth() - health) < 0.0001D,
                            "Appearance switches must not heal or damage the player");
                    value.setShiftKeyDown((i & 1) == 0);
                    // Syncing again after the crouch flag changes checks that max health does not
                    // depend on crouching.
                    GodAttributeLogic.syncDivineMaxHealth(value);
                    h.assertTrue(Math.abs(value.getMaxHealth() - expected) < 0.0001D,
                            "Crouching must not flicker max health");
                }
            } finally {
                close(value);
            }
        }
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "end_appearance_small_forms")
    public static void smallFormsKeepSizeRulesWithoutFixedFormBonusesOrPenalties(GameTestHelper h) {
        for (boolean god : new boolean[]{false, true}) {
            FakePlayer value = player(h, god);
            try {
                for (EndMorphMode mode : new EndMorphMode[]{EndMorphMode.SHULKER, EndMorphMode.ENDERMITE}) {
                    CyriVanSavedData.get(h.getLevel()).setSelectedEndMorph(value.getUUID(), mode.id());
                    body(value, true);
                    // Only a god in Shulker form keeps the default god total. An Endermite gets
                    // the base follower total for both roles, and followers get it in both forms.
                    double expected = god && mode != EndMorphMode.ENDERMITE
                            ? GodTuning.defaultGodHealthTotal() : GodTuning.baseFollowerHealthTotal();
                    h.assertTrue(Math.abs(value.getMaxHealth() - expected) < 0.0001D,
                            "Small forms must not have arbitrary +10 or -12 HP: " + mode);
                }
            } finally {
                close(value);
            }
        }
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "end_appearance_modifiers")
    public static void unrelatedHealthModifiersArePreserved(GameTestHelper h) {
        FakePlayer value = player(h, true);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("other_mod", "health_bonus");
        try {
            // An 8-point additive modifier under a foreign id stands for another mod's bonus; it
            // is transient, so it is not saved with the player.
            value.getAttribute(Attributes.MAX_HEALTH).addTransientModifier(
                    new AttributeModifier(id, 8.0D, AttributeModifier.Operation.ADD_VALUE));
            body(value, false);
            float max = value.getMaxHealth();
            body(value, true);
            // Exact float equality holds only if the enderman body recomputes the same total as
            // the normal one; losing or double counting the foreign bonus would break it.
            h.assertTrue(value.getMaxHealth() == max
                            && value.getAttribute(Attributes.MAX_HEALTH).hasModifier(id),
                    "Changing appearance must preserve external health bonuses");
        } finally {
            close(value);
        }
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40, batch = "end_appearance_colour")
    public static void eyeColourPersistsAndNonEndPlayersCannotEditIt(GameTestHelper h) throws Exception {
        FakePlayer value = player(h, false);
        try {
            CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
            h.assertTrue(data.getEndEyeColor(value.getUUID()) == EndEyeColor.DEFAULT,
                    "Older saves must have visible purple pupils");
            // The trailing argument sets the pupil colour; the later call without it must leave
            // the stored colour unchanged.
            GodEndLogic.saveEndForm(value, true, true, false, false, true, false, true, 0x28CC87);
            h.assertTrue(data.getEndEyeColor(value.getUUID()) == 0x28CC87,
                    "End players can select their pupil colour");
            h.assertTrue(GodEndLogic.createOpenEndFormEditorPacket(value).eyeColor() == 0x28CC87,
                    "The editor must open with the saved colour");
            GodEndLogic.saveEndForm(value, true, true, false, true, true, false, true);
            h.assertTrue(data.getEndEyeColor(value.getUUID()) == 0x28CC87,
                    "Existing appearance actions must not reset the colour");
            // Serialises the data to a fresh tag and reads it back through the private static load
            // method via reflection. This gives a separate instance, so the check cannot pass on
            // in-memory state.
            CompoundTag tag = data.save(new CompoundTag(), h.getLevel().registryAccess());
            Method load = CyriVanSavedData.class.getDeclaredMethod("load", CompoundTag.class,
                    HolderLookup.Provider.class);
            load.setAccessible(true);
            CyriVanSavedData restored = (CyriVanSavedData) load.invoke(null, tag, h.getLevel().registryAccess());
            h.assertTrue(restored.getEndEyeColor(value.getUUID()) == 0x28CC87,
                    "The colour must survive save/load");
            // Moving the player to Wind follower makes the next save an edit from a non-End
            // player, which must leave the earlier colour in place.
            data.setFollower(value.getUUID(), GodType.WIND);
            GodEndLogic.saveEndForm(value, true, true, false, false, true, false, true, 0xff0000);
            h.assertTrue(data.getEndEyeColor(value.getUUID()) == 0x28CC87,
                    "A non-End packet sender cannot edit End appearance");
        } finally {
            close(value);
        }
        h.succeed();
    }
}
