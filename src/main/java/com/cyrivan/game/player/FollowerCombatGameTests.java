/*
 * Game tests for the god-side setting that decides whether a god's own followers may hurt them.
 * Each test opens a fixture of three survival fake players and assigns faiths through saved data:
 * a god, a same-faith follower, and a third player who is either differently aligned or unaligned.
 * The tests then drive the melee attack handler, the incoming-damage handler or the save and load
 * path. They check whether the event was cancelled or whether the flag reads back as expected. The
 * fixture's close removes each player's god entry and discards them, so state does not carry into
 * the next test even when an assertion fails.
 */
package com.cyrivan.game.player;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_multiplayer_test")
@PrefixGameTestTemplate(false)
public final class FollowerCombatGameTests {
    private FollowerCombatGameTests() {}

    /**
     * Owns the three players for one test; try-with-resources guarantees close runs after the test
     * body.
     */
    private static final class Fixture implements AutoCloseable {
        final CyriVanSavedData data;
        final FakePlayer god;
        final FakePlayer follower;
        final FakePlayer foreign;

        Fixture(GameTestHelper helper) {
            this.data = CyriVanSavedData.get(helper.getLevel());
            this.god = player(helper, "combat-god");
            this.follower = player(helper, "combat-follower");
            this.foreign = player(helper, "combat-foreign");
        }

        private FakePlayer player(GameTestHelper helper, String name) {
            FakePlayer fake = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
            fake.setGameMode(GameType.SURVIVAL);
            return fake;
        }

        @Override
        public void close() {
            // The array literal lets one loop handle all three players. The saved data comes from
            // the test level, so entries left behind would be visible to later tests using that
            // level.
            for (FakePlayer fake : new FakePlayer[] {god, follower, foreign}) {
                data.clearGod(fake.getUUID());
                fake.discard();
            }
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 40, batch = "follower_combat")
    public static void ownFollowerToggleWorksForEveryFaithWithoutProtectingFromForeignFaiths(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            // Every faith is checked in turn on the same three players, re-assigning god and
            // follower each pass.
            for (GodType faith : GodType.values()) {
                fixture.data.setGod(fixture.god.getUUID(), faith);
                fixture.data.setFollower(fixture.follower.getUUID(), faith);
                // The foreign player always gets a faith different from the current one: WATER
                // normally, WIND when the faith under test is WATER.
                fixture.data.setFollower(fixture.foreign.getUUID(), faith == GodType.WATER ? GodType.WIND : GodType.WATER);
                // Resets to protected at the start of each pass so the first check does not depend
                // on the previous faith's final setting.
                fixture.data.setFollowerAttacksAllowed(fixture.god.getUUID(), false);

                AttackEntityEvent protectedHit = new AttackEntityEvent(fixture.follower, fixture.god);
                GodInteractionLogic.onAttackEntity(protectedHit);
                helper.assertTrue(protectedHit.isCanceled(),
                        "Own followers should be blocked by default for " + faith);

                helper.assertTrue(GodCombatLogic.saveFollowerAttackSetting(fixture.god, true),
                        "God may save preference");
                AttackEntityEvent allowedHit = new AttackEntityEvent(fixture.follower, fixture.god);
                GodInteractionLogic.onAttackEntity(allowedHit);
                helper.assertTrue(!allowedHit.isCanceled(),
                        "Opt-in should allow own follower hits for " + faith);

                // Saving false again must switch protection back on, checked through the direct
                // predicate rather than another event.
                GodCombatLogic.saveFollowerAttackSetting(fixture.god, false);
                helper.assertTrue(GodCombatLogic.shouldBlockFollowerAttack(fixture.follower, fixture.god),
                        "Protection can be restored");

                AttackEntityEvent foreignHit = new AttackEntityEvent(fixture.foreign, fixture.god);
                GodInteractionLogic.onAttackEntity(foreignHit);
                helper.assertTrue(!foreignHit.isCanceled(),
                        "Foreign followers must never gain this restriction");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 40, batch = "follower_combat")
    public static void arrowAndPlayerAttributedAbilityDamageUseTheSamePreference(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            fixture.data.setGod(fixture.god.getUUID(), GodType.WIND);
            fixture.data.setFollower(fixture.follower.getUUID(), GodType.WIND);
            fixture.data.setFollower(fixture.foreign.getUUID(), GodType.WATER);

            // An arrow owned by the follower gives a projectile source with the follower as
            // attacker, covering ranged damage alongside the two direct sources.
            Arrow arrow = new Arrow(EntityType.ARROW, helper.getLevel());
            arrow.setOwner(fixture.follower);
            DamageSource[] sources = {
                    helper.getLevel().damageSources().arrow(arrow, fixture.follower),
                    helper.getLevel().damageSources().mobAttack(fixture.follower),
                    helper.getLevel().damageSources().playerAttack(fixture.follower)
            };

            // The false, true, false order checks that protection is on, can be lifted, and comes
            // back.
            for (boolean allowed : new boolean[] {false, true, false}) {
                GodCombatLogic.saveFollowerAttackSetting(fixture.god, allowed);
                for (DamageSource source : sources) {
                    LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(
                            fixture.god, new DamageContainer(source, 4.0f));
                    GodEvents.onLivingIncomingDamage(event);
                    // A cancelled event means the damage was blocked, so cancellation must be
                    // exactly the opposite of the saved preference for each of the three sources.
                    helper.assertTrue(event.isCanceled() == !allowed,
                            "All player-attributed damage must respect the god's preference");
                }

                // The foreign player follows WATER while the god is WIND, so no setting applies
                // and the hit must pass on every pass.
                LivingIncomingDamageEvent foreign = new LivingIncomingDamageEvent(
                        fixture.god, new DamageContainer(
                                helper.getLevel().damageSources().playerAttack(fixture.foreign), 4.0f));
                GodEvents.onLivingIncomingDamage(foreign);
                helper.assertTrue(!foreign.isCanceled(),
                        "Water follower may still hit Wind god in either state");
            }
            arrow.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 40, batch = "follower_combat")
    public static void preferenceSurvivesSaveLoadAndOnlyGodsMayChangeIt(GameTestHelper helper) throws Exception {
        try (Fixture fixture = new Fixture(helper)) {
            fixture.data.setGod(fixture.god.getUUID(), GodType.UNDEATH);
            fixture.data.setFollower(fixture.follower.getUUID(), GodType.UNDEATH);

            // Without an explicit setting, gods stay protected from their followers.
            helper.assertTrue(!fixture.data.allowsFollowerAttacks(fixture.god.getUUID()),
                    "Old saves default to protected");
            // At this point the follower holds no god entry and the foreign player has no
            // alignment in this test, so saving must be refused for both.
            helper.assertTrue(!GodCombatLogic.saveFollowerAttackSetting(fixture.follower, true),
                    "Followers cannot edit god permissions");
            helper.assertTrue(!GodCombatLogic.saveFollowerAttackSetting(fixture.foreign, true),
                    "Unaligned players cannot edit god permissions");

            GodCombatLogic.saveFollowerAttackSetting(fixture.god, true);
            // Making the foreign player a second UNDEATH god shows the setting is per god: only
            // the god who opted in loses protection.
            fixture.data.setGod(fixture.foreign.getUUID(), GodType.UNDEATH);
            helper.assertTrue(!GodCombatLogic.shouldBlockFollowerAttack(fixture.follower, fixture.god),
                    "The opted-in god can be attacked");
            helper.assertTrue(GodCombatLogic.shouldBlockFollowerAttack(fixture.follower, fixture.foreign),
                    "Another god of the same faith keeps protection");

            CompoundTag nbt = fixture.data.save(new CompoundTag(), helper.getLevel().registryAccess());
            // load is a private static factory, reached by reflection to rebuild saved data from
            // NBT as a restart would.
            Method load = CyriVanSavedData.class.getDeclaredMethod(
                    "load", CompoundTag.class, HolderLookup.Provider.class);
            load.setAccessible(true);
            CyriVanSavedData restored = (CyriVanSavedData) load.invoke(
                    null, nbt, helper.getLevel().registryAccess());
            helper.assertTrue(restored.allowsFollowerAttacks(fixture.god.getUUID()),
                    "God opt-in must survive restart");
            helper.assertTrue(!restored.allowsFollowerAttacks(fixture.follower.getUUID()),
                    "Settings are per player");

            restored.setFollowerAttacksAllowed(fixture.god.getUUID(), false);
            CyriVanSavedData afterToggle = (CyriVanSavedData) load.invoke(
                    null, restored.save(new CompoundTag(), helper.getLevel().registryAccess()),
                    helper.getLevel().registryAccess());
            helper.assertTrue(!afterToggle.allowsFollowerAttacks(fixture.god.getUUID()),
                    "Restoring protection must persist too");

            // The tag from the first save still holds the god's opt-in. Removing only this key
            // models a save without the setting, which must load as protected.
            nbt.remove("followerAttacksAllowed");
            CyriVanSavedData legacy = (CyriVanSavedData) load.invoke(
                    null, nbt, helper.getLevel().registryAccess());
            helper.assertTrue(!legacy.allowsFollowerAttacks(fixture.god.getUUID()),
                    "Missing field must preserve legacy protection");

            // Turning the god into a follower must also drop their opt-in, checked on the live
            // data rather than a reload.
            fixture.data.setFollower(fixture.god.getUUID(), GodType.UNDEATH);
            helper.assertTrue(!fixture.data.allowsFollowerAttacks(fixture.god.getUUID()),
                    "Demotion resets the god-only setting");
        }
        helper.succeed();
    }
}
