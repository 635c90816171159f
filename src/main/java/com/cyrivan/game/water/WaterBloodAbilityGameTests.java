/*
 * Checks that, while Blood Sea is active, Water abilities drain health from the enemies they touch
 * and heal the caster. Each test builds a Fixture inside try-with-resources. The Fixture turns PvP
 * on, sets difficulty to NORMAL and registers a ServerPlayer that uses a fake connection. It also
 * spawns a zombie with no AI three blocks away and can switch Blood Sea on. Closing the Fixture
 * undoes all of this. Some tests call private members through reflection so that the real Bubble
 * Snake, Wave Control, Undertow and aura paths run. The last group runs
 * WaterBloodSeaDamageGameTests bodies, each under its own batch name.
 */
package com.cyrivan.game.water;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.water.undertow.WaterUndertowLogic;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Focused integration tests for Water's active ability drain.
 * <p>
 * The tests interact with a real {@link Zombie} and exercise Bubble Snake, Wave Control,
 * Undertow, cooldowns, heal caps, exclusions, and enabling/disabling.
 * <p>
 * The suite is split into independent batches so each test gets a fresh environment.
 */
@GameTestHolder("cyrivan_water_blood_ability_test")
@PrefixGameTestTemplate(false)
public final class WaterBloodAbilityGameTests {
    /**
     * Only holds static game tests, so it is never instantiated.
     */
    private WaterBloodAbilityGameTests() {}

    /**
     * Owns everything a test creates and puts the world and server back in close. The constructor
     * calls close itself if setup throws, because try-with-resources never closes a resource whose
     * constructor failed.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final ServerPlayer owner;
        final Zombie victim;
        /**
         * Players created through player(), each of which close logs out, unregisters and
         * discards.
         */
        final List<ServerPlayer> players = new ArrayList<>();
        /**
         * Discarded in close; holds the spawned mobs and pets, plus the FakePlayer behind each
         * player's connection.
         */
        final List<Entity> entities = new ArrayList<>();
        /**
         * Maps each changed position to its state before the test; insertion order sets the
         * restore order.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        /**
         * The server's PvP flag from before the fixture changed it, restored in close.
         */
        final boolean pvp;
        final Difficulty difficulty;
        /**
         * The player list's own private UUID map, not a copy, so put and remove here change what
         * the server sees directly.
         */
        final Map<UUID, ServerPlayer> ids;

        Fixture(GameTestHelper h, boolean active) throws Exception {
            this.h = h;
            // Both settings are read before any change so close can put back the values the test
            // started with.
            this.pvp = h.getLevel().getServer().isPvpAllowed();
            this.difficulty = h.getLevel().getDifficulty();
            try {
                h.getLevel().getServer().setPvpAllowed(true);
                h.getLevel().getServer().setDifficulty(Difficulty.NORMAL, true);

                // Reads the private playersByUUID field, since the test players are added to that
                // map without a login.
                Field field = PlayerList.class.getDeclaredField("playersByUUID");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<UUID, ServerPlayer> map = (Map<UUID, ServerPlayer>) field.get(h.getLevel().getServer().getPlayerList());
                ids = map;

                // The relative test position (8, 4, 8) is made absolute; water goes one block
                // below it and the owner stands at the bottom center of the root block.
                BlockPos root = h.absolutePos(new BlockPos(8, 4, 8));
                put(root.below(), Blocks.WATER.defaultBlockState());
                owner = player(GodType.WATER, root.getBottomCenter());
                // Max health is 100 after player(), so 40 leaves room to measure any healing
                // exactly.
                owner.setHealth(40.0F);
                // The victim starts 3 blocks along +z from the owner.
                victim = mob(owner.position().add(0.0, 0.0, 3.0));
                if (active) {
                    // activate returns 1 when it turns Blood Sea on, which the tests here rely on.
                    h.assertTrue(WaterBloodSeaLogic.activate(owner) == 1,
                            "The fixture must activate the real Blood Sea toggle");
                }
            } catch (Throwable t) {
                // Cleans up whatever was built before the failure, then rethrows the original
                // error.
                close();
                throw t;
            }
        }

        /**
         * Creates a ServerPlayer with a random UUID and a name numbered by how many players exist.
         * It makes the player a 100-faith follower of the given god and puts it in the level. It
         * returns the same object the tests then aim at.
         */
        ServerPlayer player(GodType faith, Vec3 position) throws Exception {
            GameProfile profile = new GameProfile(UUID.randomUUID(), "blood-ability-" + players.size());
            ServerPlayer player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), profile,
                    ClientInformation.createDefault());
            // The FakePlayer only lends its connection; it is kept in entities so close discards
            // it.
            FakePlayer network = new FakePlayer(h.getLevel(), profile);
            entities.add(network);
            player.connection = network.connection;
            // Points the borrowed connection back at the new player, so the connection refers to
            // it and not to the FakePlayer.
            player.connection.player = player;
            player.setGameMode(GameType.SURVIVAL);
            Field grace = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            grace.setAccessible(true);
            // Setting spawnInvulnerableTime to 0 stops new players from ignoring damage for their
            // first ticks, which would hide drains on player targets.
            grace.setInt(player, 0);
            player.moveTo(position);
            // The base max health is raised before setHealth, since setHealth cannot go above the
            // current maximum.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            player.setHealth(100.0F);
            CyriVanSavedData.get(h.getLevel()).setFollower(player.getUUID(), faith);
            CyriVanSavedData.get(h.getLevel()).setFaith(player.getUUID(), 100);
            // The UUID map entry is added before addNewPlayer, so lookups by UUID already find
            // this player.
            ids.put(player.getUUID(), player);
            h.getLevel().addNewPlayer(player);
            players.add(player);
            return player;
        }

        /**
         * Spawns a zombie with no AI and no gravity, so it stays where it is placed. With 100 max
         * health, a drain of 1 shows as exactly 99.
         */
        Zombie mob(Vec3 position) {
            Zombie mob = EntityType.ZOMBIE.create(h.getLevel());
            mob.setNoAi(true);
            mob.setNoGravity(true);
            mob.moveTo(position);
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            mob.setHealth(100.0F);
            h.getLevel().addFreshEntity(mob);
            entities.add(mob);
            return mob;
        }

        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps the first saved state when a position is written twice, so close
            // restores the world as it was before the test. The immutable copy stops a mutable
            // BlockPos key from changing later.
            blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
            // UPDATE_CLIENTS sends the change to clients without updating neighbouring blocks.
            h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS);
        }

        @Override
        public void close() {
            // Undertow state is cleared before the players are removed.
            WaterUndertowLogic.clearAll();
            for (ServerPlayer player : players) {
                // Sends Blood Sea the logout event, so its per-player state for this player ends
                // before the player is removed.
                WaterBloodSeaLogic.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
                ids.remove(player.getUUID());
                CyriVanSavedData.get(h.getLevel()).clearGod(player.getUUID());
                GodPlayerStateLogic.clearHud(player);
                h.getLevel().getServer().getPlayerList().remove(player);
                player.getTextFilter().leave();
                player.discard();
            }
            entities.forEach(Entity::discard);
            // Restores blocks in insertion order with the same client-only update flag used by
            // put.
            blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS));
            h.getLevel().getServer().setPvpAllowed(pvp);
            h.getLevel().getServer().setDifficulty(difficulty, true);
        }
    }

    /**
     * The owner starts at 40 and the victim at 100. One contact must remove exactly 1 from the
     * victim and add 0.25 to the owner. The return value must equal the health actually lost.
     */
    @GameTest(template = "test/torch_breaker_empty", batch = "blood_ability_contact")
    public static void activeContactsDrainEnemiesOnLandAndHealFromActualDamage(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, true)) {
            float health = f.owner.getHealth();
            float enemy = f.victim.getHealth();
            h.assertTrue(WaterBloodSeaLogic.abilityContact(f.owner, f.victim) == 1.0F,
                    "Ability water must drain a contacted enemy even on land");
            h.assertTrue(f.victim.getHealth() == enemy - 1.0F && f.owner.getHealth() == health + 0.25F,
                    "Drain and healing must match actual health lost");
            h.assertTrue(WaterBloodSeaLogic.abilityParticle(f.owner, ParticleTypes.SPLASH)
                    instanceof DustParticleOptions, "Active waves must use the red particle palette");
        }
        h.succeed();
    }

    /**
     * The Fixture starts with Blood Sea off, so the first contact must return 0. The first
     * activate call turns it on and the second turns it off.
     */
    @GameTest(template = "test/torch_breaker_empty", batch = "blood_ability_toggle")
    public static void inactiveAndStoppedAbilitiesDoNotDrain(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, false)) {
            h.assertTrue(WaterBloodSeaLogic.abilityContact(f.owner, f.victim) == 0.0F,
                    "Ordinary Water abilities must not steal health");
            WaterBloodSeaLogic.activate(f.owner);
            h.assertTrue(WaterBloodSeaLogic.abilityContact(f.owner, f.victim) == 1.0F,
                    "The active toggle must enable drain");
            WaterBloodSeaLogic.activate(f.owner);
            // A new zombie is used after stopping, so a zero result cannot come from the
            // per-target cooldown the first victim already has.
            Zombie fresh = f.mob(f.victim.position().add(1.0, 0.0, 0.0));
            h.assertTrue(WaterBloodSeaLogic.abilityContact(f.owner, fresh) == 0.0F,
                    "Stopping Blood Sea must immediately stop ability drain");
            h.assertTrue(WaterBloodSeaLogic.abilityParticle(f.owner, ParticleTypes.SPLASH)
                    == ParticleTypes.SPLASH, "Stopping must restore the ordinary particle palette");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_ability_overlap")
    public static void auraAndOverlappingAbilitiesShareOneTargetCooldown(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, true)) {
            // Water fills four blocks from two below to one above the victim's block. baseTick
            // then refreshes the zombie's in-water state, so the aura counts it as a target.
            for (int y = -2; y <= 1; y++) f.put(f.victim.blockPosition().above(y), Blocks.WATER.defaultBlockState());
            f.victim.baseTick();
            h.assertTrue(f.victim.isInWaterOrBubble(), "The enemy must be eligible for an aura pulse too");
            float before = f.victim.getHealth();
            WaterBloodSeaLogic.abilityContact(f.owner, f.victim);
            // With the first call, this makes 101 contacts. invulnerableTime is reset before each
            // one, so the normal hurt immunity cannot be what blocks the extra damage.
            for (int i = 0; i < 100; i++) {
                f.victim.invulnerableTime = 0;
                WaterBloodSeaLogic.abilityContact(f.owner, f.victim);
            }
            // Calls the private aura pulse directly with true. Across every contact plus the
            // pulse, the victim must lose exactly 1.
            java.lang.reflect.Method pulse = WaterBloodSeaLogic.class.getDeclaredMethod("pulse",
                    ServerPlayer.class, boolean.class);
            pulse.setAccessible(true);
            pulse.invoke(null, f.owner, true);
            h.assertTrue(f.victim.getHealth() == before - 1.0F,
                    "The aura and rapid ability contacts must not stack drain ticks");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_ability_healing")
    public static void absorptionDoesNotHealAndCrowdsCannotBypassTheHealingBudget(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, true)) {
            float health = f.owner.getHealth();
            // The absorption maximum is raised first, so the 10-point shield is not cut down to
            // the default cap.
            f.victim.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(10.0);
            f.victim.setAbsorptionAmount(10.0F);
            h.assertTrue(f.victim.getAbsorptionAmount() == 10.0F,
                    "The absorption fixture must really provide a shield");
            // The shield takes the hit, so no health is lost, the contact returns 0 and the
            // owner's health stays the same.
            h.assertTrue(WaterBloodSeaLogic.abilityContact(f.owner, f.victim) == 0.0F
                    && f.owner.getHealth() == health, "Damage absorbed without health loss must not heal the caster");
            // Twelve new zombies spaced 0.1 apart along x are each contacted once. At 0.25 healing
            // per point lost, that would give 3.0, but the owner may gain only 2.0.
            for (int i = 0; i < 12; i++) {
                WaterBloodSeaLogic.abilityContact(f.owner, f.mob(f.victim.position().add(i * 0.1, 0.0, 1.0)));
            }
            h.assertTrue(f.owner.getHealth() == health + 2.0F,
                    "Many simultaneous contacts must respect the shared healing cap");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_ability_allies")
    public static void selfWaterFollowersAndTamedPetsStaySafe(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, true)) {
            // The ally is a Water follower standing on the victim's spot. The wolf is tamed and
            // owned by the caster.
            ServerPlayer ally = f.player(GodType.WATER, f.victim.position());
            Wolf pet = EntityType.WOLF.create(h.getLevel());
            pet.setOwnerUUID(f.owner.getUUID());
            pet.setTame(true, false);
            pet.moveTo(f.victim.position());
            h.getLevel().addFreshEntity(pet);
            f.entities.add(pet);
            // Each of the caster, the ally and the pet must come back with a 0 drain.
            h.assertTrue(WaterBloodSeaLogic.abilityContact(f.owner, f.owner) == 0.0F,
                    "The caster must never drain themself");
            h.assertTrue(WaterBloodSeaLogic.abilityContact(f.owner, ally) == 0.0F,
                    "Water followers must remain protected");
            h.assertTrue(WaterBloodSeaLogic.abilityContact(f.owner, pet) == 0.0F, "Pets must remain protected");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_ability_snake")
    public static void actualSnakeContactInvokesBloodDrain(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, true)) {
            // Loads the snake class by name and takes the first declared method named create. It
            // builds a snake at the owner heading +z, with null as the last argument.
            Class<?> type = Class.forName("com.cyrivan.game.water.bubble.BubbleSnakeInstance");
            java.lang.reflect.Method create = java.util.Arrays.stream(type.getDeclaredMethods())
                    .filter(method -> method.getName().equals("create")).findFirst().orElseThrow();
            create.setAccessible(true);
            Object snake = create.invoke(null, f.owner, f.owner.position(), new Vec3(0.0, 0.0, 1.0), null);
            java.lang.reflect.Method contact = type.getDeclaredMethod("pushTrailTargets", ServerLevel.class,
                    java.util.List.class);
            contact.setAccessible(true);
            // Both trail points are lifted 0.8 above the feet, one at the owner and one at the
            // victim. Only the victim may lose health, ending at 99.
            contact.invoke(snake, h.getLevel(), java.util.List.of(
                    f.owner.position().add(0.0, 0.8, 0.0), f.victim.position().add(0.0, 0.8, 0.0)));
            h.assertTrue(f.victim.getHealth() == 99.0F, "The native Bubble Snake contact path must steal health");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_ability_wave")
    public static void actualWaveContactInvokesBloodDrain(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, true)) {
            // The nested wave class is built through its first declared constructor. It takes the
            // owner's UUID, the dimension, the start position and a +z direction.
            Class<?> type = Class.forName("com.cyrivan.game.water.wave.WaterWaveControlLogic$WaveInstance");
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Object wave = constructor.newInstance(f.owner.getUUID(), h.getLevel().dimension(),
                    f.owner.position(), new Vec3(0.0, 0.0, 1.0));
            java.lang.reflect.Method contact = type.getDeclaredMethod("pushTargets", ServerLevel.class, Vec3.class, double.class);
            contact.setAccessible(true);
            // Pushes targets at the victim's position with a value of 1.0, which must leave the
            // victim at 99.
            contact.invoke(wave, h.getLevel(), f.victim.position(), 1.0);
            h.assertTrue(f.victim.getHealth() == 99.0F, "The native Wave Control contact path must steal health");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_ability_undertow")
    public static void actualUndertowApplicationInvokesBloodDrain(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h, true)) {
            // Runs the private static Undertow apply on the victim with the owner as caster.
            java.lang.reflect.Method apply = WaterUndertowLogic.class.getDeclaredMethod("apply",
                    net.minecraft.world.entity.LivingEntity.class, ServerPlayer.class);
            apply.setAccessible(true);
            apply.invoke(null, f.victim, f.owner);
            h.assertTrue(f.victim.getHealth() == 99.0F, "The native Undertow application must steal health");
        }
        h.succeed();
    }

    // Blood Sea damage safety tests, each run in its own batch.

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_alone")
    public static void existingLeviathanSelfProtection(GameTestHelper h) throws Exception {
        // Runs the damage suite's test body with this holder's helper, so it uses this class's
        // template and its own batch.
        WaterBloodSeaDamageGameTests.swimmingLeviathanCannotDrainItselfOrItsParts(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_end")
    public static void existingEndNeighborProtection(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.nearbyEndPlayerWithoutThornsCannotMakeTheAuraHitItsCaster(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_thorns")
    public static void existingDrainEnchantmentBoundary(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.bloodSeaDoesNotRunMeleePostAttackEnchantments(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_melee")
    public static void existingMeleeRetaliation(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.ordinaryMeleeStillReceivesThornsDamage(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_self")
    public static void existingSelfTargetRejection(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.damageBoundaryRejectsTheCasterAsAVictim(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_proxy")
    public static void existingProxyForwardingProtection(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.aProxyCannotForwardTheExactDrainBackToItsOwner(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_source")
    public static void existingDamageAttribution(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.drainKeepsOwnerCreditButIsNotADirectMeleeHit(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_exception")
    public static void existingInterruptedDrainCleanup(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.anInterruptedDrainCannotLeaveItsSelfDamageGuardBehind(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_reflection")
    public static void existingModStyleReflection(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.attributedModStyleReflectionIsDistinguishableFromSelfDamage(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_after")
    public static void existingLaterDamage(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.attacksAfterDrainStillHurtTheWielder(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_unrelated")
    public static void existingUnrelatedDamage(GameTestHelper h) throws Exception {
        WaterBloodSeaDamageGameTests.unrelatedAttackInsideADrainIsNotBlocked(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "blood_regression_environment")
    public static void existingEnvironmentalDamage(GameTestHelper h) throws Exception {
        // Also delegated; like the other regression tests, it gets a batch of its own, so no
        // fixture state carries over.
        WaterBloodSeaDamageGameTests.environmentalDamageInsideADrainIsNotBlocked(h);
    }
}
