/*
 * Game tests for the Blood Sea drain in WaterBloodSeaLogic, which call its private static drain
 * and pulse methods through reflection. Each test opens a Fixture in try-with-resources. The
 * Fixture forces PvP on and difficulty to NORMAL, builds a survival player registered as a WATER
 * follower with a spare zombie, and puts everything back on close. The tests check that the drain
 * damages real targets but never harms the caster through itself, a forwarding proxy or thorns.
 * They also check that other damage, during or after a drain, still reaches the caster.
 */
package com.cyrivan.game.water;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the flag false, the template id test/torch_breaker_empty is used as written rather than
 * being prefixed with this class's name.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("cyrivan_bloodsea_test")
public final class WaterBloodSeaDamageGameTests {

    /**
     * Only the static test methods are used, so the class is never instantiated.
     */
    private WaterBloodSeaDamageGameTests() {
    }

    /**
     * Holds the caster, its borrowed connection, a target zombie and the server settings it
     * changed. Being AutoCloseable lets try-with-resources restore those settings and discard the
     * entities even when an assertion throws.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final ServerPlayer owner;
        final FakePlayer network;
        final Zombie victim;
        /**
         * Original PvP and difficulty values, captured before they are overwritten so close can
         * restore them.
         */
        final boolean pvp;
        final Difficulty difficulty;

        Fixture(GameTestHelper h) throws Exception {
            this.h = h;
            // PvP is read first and only then forced on, because one test has the caster drain
            // another player.
            pvp = h.getLevel().getServer().isPvpAllowed();
            h.getLevel().getServer().setPvpAllowed(true);
            // The difficulty is pinned to NORMAL so damage results do not depend on the world's
            // setting.
            difficulty = h.getLevel().getDifficulty();
            h.getLevel().getServer().setDifficulty(Difficulty.NORMAL, true);
            try {
                // A random UUID keeps each run's saved-data entries apart. The same profile is
                // shared by the real player and the FakePlayer whose connection it borrows.
                var profile = new GameProfile(UUID.randomUUID(), "bloodsea-owner");
                owner = new ServerPlayer(
                        h.getLevel().getServer(), h.getLevel(), profile, ClientInformation.createDefault());
                network = new FakePlayer(h.getLevel(), profile);
                // The ServerPlayer takes the FakePlayer's connection so it can run without a
                // client, and the connection's player is pointed back at the owner so it resolves
                // to the entity under test.
                owner.connection = network.connection;
                owner.connection.player = owner;
                owner.setGameMode(GameType.SURVIVAL);
                // absolutePos turns the structure-relative (5, 3, 5) into world coordinates, and
                // getBottomCenter stands the player in the middle of that block.
                owner.moveTo(h.absolutePos(new BlockPos(5, 3, 5)).getBottomCenter());
                // Spawn invulnerability is zeroed by reflection; otherwise the hurt calls in these
                // tests would be ignored just after the player is created.
                var grace = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
                grace.setAccessible(true);
                grace.setInt(owner, 0);
                // A max of 100 with health 40 leaves room in both directions, so a drain that
                // heals (above 40) and a hit that damages (below 40) are both visible.
                owner.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
                owner.setHealth(40);
                // The owner becomes a WATER follower in saved data, and close removes this again
                // with clearGod.
                CyriVanSavedData.get(h.getLevel()).setFollower(owner.getUUID(), GodType.WATER);
                // The mob is built last because it is placed relative to the owner's position.
                victim = mob();
            } catch (Throwable t) {
                // The players and the mob are not in the level yet, so the server settings are put back.
                h.getLevel().getServer().setPvpAllowed(pvp);
                h.getLevel().getServer().setDifficulty(difficulty, true);
                throw t;
            }
        }

        /**
         * Builds a 100/100 health zombie two blocks along z from the owner. It is not added to the
         * level here.
         */
        Zombie mob() {
            var mob = EntityType.ZOMBIE.create(h.getLevel());
            // Without AI the zombie neither moves nor attacks, so only the test's own calls change
            // anyone's health.
            mob.setNoAi(true);
            mob.moveTo(owner.position().add(0, 0, 2));
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
            mob.setHealth(100);
            return mob;
        }

        /**
         * Gives the victim a Thorns chestplate at level 100. The reflect chance grows with level,
         * so at this level a melee hit is always reflected.
         */
        void thorns() {
            var armour = new ItemStack(Items.DIAMOND_CHESTPLATE);
            armour.enchant(h.getLevel().registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.THORNS), 100);
            victim.setItemSlot(EquipmentSlot.CHEST, armour);
        }

        @Override
        public void close() {
            // Saved data and the HUD are cleared before the entities are discarded, and server
            // settings are restored last.
            CyriVanSavedData.get(h.getLevel()).clearGod(owner.getUUID());
            GodPlayerStateLogic.clearHud(owner);
            owner.getTextFilter().leave();
            owner.discard();
            network.discard();
            victim.discard();
            h.getLevel().getServer().setPvpAllowed(pvp);
            h.getLevel().getServer().setDifficulty(difficulty, true);
        }
    }

    /**
     * Calls WaterBloodSeaLogic.drain(owner, victim) and unboxes its float result. An exception
     * thrown inside drain arrives wrapped in InvocationTargetException, which the interruption
     * test relies on.
     */
    private static float drain(ServerPlayer owner, LivingEntity victim) throws Exception {
        var method = WaterBloodSeaLogic.class.getDeclaredMethod("drain", ServerPlayer.class,
                LivingEntity.class);
        method.setAccessible(true);
        return (float) method.invoke(null, owner, victim);
    }

    /**
     * Calls the private static pulse(owner, true) once, with the boolean fixed at true.
     */
    private static void pulse(ServerPlayer owner) throws Exception {
        var method = WaterBloodSeaLogic.class.getDeclaredMethod("pulse", ServerPlayer.class, boolean.class);
        method.setAccessible(true);
        method.invoke(null, owner, true);
    }

    /**
     * Fills the structure with water in layers y 2 to 6 and air everywhere else. The owner,
     * standing at y 3, ends up submerged.
     */
    private static void pool(Fixture f) {
        f.h.forEveryBlockInStructure(pos -> f.h.setBlock(
                pos,
                pos.getY() >= 2 && pos.getY() <= 6
                        ? Blocks.WATER
                        : Blocks.AIR));
        CyriVanSavedData.get(f.h.getLevel()).setWaterLeviathan(f.owner.getUUID(), true);
        // The dimensions are refreshed after Leviathan is set, so the owner's box matches the form
        // before the owner joins the level.
        f.owner.refreshDimensions();
        // The owner is added to the level so a pulse can find entities around it, the caster
        // included.
        f.h.getLevel().addNewPlayer(f.owner);
        // One baseTick updates the owner's in-water state; without it, isInWaterOrBubble would
        // still report the pre-pool value.
        f.owner.baseTick();
        f.h.assertTrue(WaterFormLogic.isLeviathan(f.owner), "Fixture must use Leviathan form");
        f.h.assertTrue(f.owner.isInWaterOrBubble(), "Fixture must be underwater");
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_leviathan_alone")
    public static void swimmingLeviathanCannotDrainItselfOrItsParts(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            pool(f);
            float before = f.owner.getHealth();
            // Eight pulses, with invulnerableTime reset before each so any hit would register.
            // Exact equality rules out both damage and healing.
            for (int i = 0; i < 8; i++) {
                f.owner.invulnerableTime = 0;
                pulse(f.owner);
            }
            h.assertTrue(f.owner.getHealth() == before, "An empty sea cannot harm its Leviathan caster");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_end_neighbor")
    public static void nearbyEndPlayerWithoutThornsCannotMakeTheAuraHitItsCaster(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            pool(f);
            // A second player, built the same way as the fixture owner but following END, stands
            // three blocks along z inside the same water.
            var profile = new GameProfile(UUID.randomUUID(), "end-neighbor");
            var end = new ServerPlayer(
                    h.getLevel().getServer(), h.getLevel(), profile, ClientInformation.createDefault());
            var network = new FakePlayer(h.getLevel(), profile);
            end.connection = network.connection;
            end.connection.player = end;
            end.setGameMode(GameType.SURVIVAL);
            end.moveTo(f.owner.position().add(0, 0, 3));
            var grace = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            grace.setAccessible(true);
            grace.setInt(end, 0);
            CyriVanSavedData.get(h.getLevel()).setFollower(end.getUUID(), GodType.END);
            end.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
            end.setHealth(100);
            // Adding the END player to the level and ticking it once makes it swim, and so a
            // target a pulse can find.
            h.getLevel().addNewPlayer(end);
            end.baseTick();
            try {
                h.assertTrue(end.isInWaterOrBubble(), "End player must be an eligible swimming target");
                float before = f.owner.getHealth();
                float victim = end.getHealth();
                for (int i = 0; i < 8; i++) {
                    f.owner.invulnerableTime = 0;
                    end.invulnerableTime = 0;
                    pulse(f.owner);
                }
                h.assertTrue(end.getHealth() < victim, "Blood Sea must actually drain the nearby End player");
                // Using >= lets the caster gain health from the drain while still failing if any
                // damage bounces back to it.
                h.assertTrue(
                        f.owner.getHealth() >= before,
                        "The End player must not turn an unreflected drain into caster damage");
            } finally {
                // Because addNewPlayer registered this player, it is taken off the player list
                // before the entity and its FakePlayer are discarded.
                CyriVanSavedData.get(h.getLevel()).clearGod(end.getUUID());
                h.getLevel().getServer().getPlayerList().remove(end);
                end.getTextFilter().leave();
                end.discard();
                network.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_thorns")
    public static void bloodSeaDoesNotRunMeleePostAttackEnchantments(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // The victim wears Thorns, so this checks that drain returns a positive amount without
            // the thorns reflect costing the caster anything.
            f.thorns();
            float before = f.owner.getHealth();
            h.assertTrue(drain(f.owner, f.victim) > 0, "The real native drain must still harm the victim");
            h.assertTrue(
                    f.owner.getHealth() == before, "Native hurt must not invent a melee post-attack action");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_melee")
    public static void ordinaryMeleeStillReceivesThornsDamage(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            f.thorns();
            float before = f.owner.getHealth();
            // A real melee attack on the same Thorns victim must cost the caster health, showing
            // the drain's exemption does not spread to normal attacks.
            f.owner.attack(f.victim);
            h.assertTrue(f.owner.getHealth() < before, "This must not grant immunity to normal melee retaliation");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_self")
    public static void damageBoundaryRejectsTheCasterAsAVictim(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // A drain with the caster as its own target must return 0 and leave health unchanged.
            float before = f.owner.getHealth();
            h.assertTrue(
                    drain(f.owner, f.owner) == 0 && f.owner.getHealth() == before,
                    "A stale or accidental self target must never drain the caster");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_forwarded")
    public static void aProxyCannotForwardTheExactDrainBackToItsOwner(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // This zombie passes every hurt straight to the owner, so the drain's damage lands on
            // the caster through a middleman. Drain must report 0 and leave health exactly
            // unchanged.
            var proxy = new Zombie(EntityType.ZOMBIE, h.getLevel()) {
                @Override
                public boolean hurt(DamageSource source, float amount) {
                    return f.owner.hurt(source, amount);
                }
            };
            float before = f.owner.getHealth();
            h.assertTrue(
                    drain(f.owner, proxy) == 0 && f.owner.getHealth() == before,
                    "Forwarded self damage must neither harm nor heal its caster");
            proxy.discard();
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_source")
    public static void drainKeepsOwnerCreditButIsNotADirectMeleeHit(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // The probe checks the source before applying it: owner credit, no direct attacker. It
            // then calls super.hurt so the damage really lands and drain returns more than 0.
            var probe = new Zombie(EntityType.ZOMBIE, h.getLevel()) {
                @Override
                public boolean hurt(DamageSource source, float amount) {
                    h.assertTrue(source.getEntity() == f.owner, "Damage must retain owner and kill credit");
                    h.assertTrue(
                            !source.isDirect() && source.getDirectEntity() == null,
                            "An aura has no contact attacker or projectile");
                    return super.hurt(source, amount);
                }
            };
            h.assertTrue(drain(f.owner, probe) > 0, "Native outgoing damage must remain functional");
            probe.discard();
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_exception_cleanup")
    public static void anInterruptedDrainCannotLeaveItsSelfDamageGuardBehind(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // A one-element array lets the anonymous subclass hand the captured source back to the
            // test.
            DamageSource[] captured = {null};
            var probe = new Zombie(EntityType.ZOMBIE, h.getLevel()) {
                @Override
                public boolean hurt(DamageSource source, float amount) {
                    captured[0] = source;
                    throw new IllegalStateException("test interruption");
                }
            };
            try {
                // The probe throws, so drain must end in InvocationTargetException; reaching the
                // next line means the exception never came.
                drain(f.owner, probe);
                throw new AssertionError("Fixture must interrupt the native damage call");
            } catch (InvocationTargetException expected) {
                h.assertTrue(
                        expected.getCause() instanceof IllegalStateException,
                        "Fixture must throw the intended exception");
                float before = f.owner.getHealth();
                // Hitting the owner with the very source drain built, after drain has ended
                // abnormally, must still cost health, so no protection for that source is left
                // over.
                f.owner.hurt(captured[0], 2);
                h.assertTrue(
                        f.owner.getHealth() < before, "The exact old source must not stay protected outside the drain call");
                probe.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_modded")
    public static void attributedModStyleReflectionIsDistinguishableFromSelfDamage(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // This zombie answers the drain by hitting the owner with indirect magic attributed to
            // itself. Both the drain and that retaliation must land.
            var reflecting = new Zombie(EntityType.ZOMBIE, h.getLevel()) {
                @Override
                public boolean hurt(DamageSource source, float amount) {
                    f.owner.hurt(damageSources().indirectMagic(this, this), 2);
                    return super.hurt(source, amount);
                }
            };
            reflecting.setNoAi(true);
            float before = f.owner.getHealth();
            h.assertTrue(
                    drain(f.owner, reflecting) > 0, "Reflection protection must not cancel the outgoing drain");
            h.assertTrue(
                    f.owner.getHealth() < before,
                    "Retaliation must not be mistaken for an aura selecting its own caster");
            reflecting.discard();
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_ordinary")
    public static void attacksAfterDrainStillHurtTheWielder(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // The drain runs first; then invulnerableTime is reset so the next mob attack is not
            // absorbed by hurt cooldown.
            drain(f.owner, f.victim);
            f.owner.invulnerableTime = 0;
            float before = f.owner.getHealth();
            f.owner.hurt(f.victim.damageSources().mobAttack(f.victim), 2);
            h.assertTrue(f.owner.getHealth() < before, "Protection must end when the drain call ends");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_other_enemy")
    public static void unrelatedAttackInsideADrainIsNotBlocked(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // A separate mob is the attacker here, so the hit the victim triggers during drain
            // comes from an entity other than the drained target.
            var other = f.mob();
            var victim = new Zombie(EntityType.ZOMBIE, h.getLevel()) {
                @Override
                public boolean hurt(DamageSource source, float amount) {
                    f.owner.hurt(other.damageSources().mobAttack(other), 2);
                    return super.hurt(source, amount);
                }
            };
            float before = f.owner.getHealth();
            drain(f.owner, victim);
            h.assertTrue(
                    f.owner.getHealth() < before,
                    "A different enemy is not the drained target's reflection");
            victim.discard();
            other.discard();
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bloodsea_environment")
    public static void environmentalDamageInsideADrainIsNotBlocked(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            // Sourceless magic damage to the owner, triggered in the middle of the drain, must
            // still reduce the owner's health.
            var victim = new Zombie(EntityType.ZOMBIE, h.getLevel()) {
                @Override
                public boolean hurt(DamageSource source, float amount) {
                    f.owner.hurt(damageSources().magic(), 2);
                    return super.hurt(source, amount);
                }
            };
            float before = f.owner.getHealth();
            drain(f.owner, victim);
            h.assertTrue(
                    f.owner.getHealth() < before, "Environmental damage must not be hidden by Blood Sea protection");
            victim.discard();
        }
        h.succeed();
    }
}
