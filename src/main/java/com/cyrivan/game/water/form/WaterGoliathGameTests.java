/*
 * Game tests drive the Water Goliath form through a Fixture that makes a Water follower at full
 * hydration, seeds faith, and undoes the blocks, entities and saved data it touched. The first
 * test follows upkeep over scheduled ticks, from a prepaid start through one paid renewal to the
 * fallback to Leviathan. The second checks which mobs one bite sweep grabs or damages. The third
 * checks the max-health gain and how the scales' damage cut stacks with Resistance. Each test
 * reads the size stop and faith through the fixture and must close it on success and on failure.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbilityLogic;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodAttributeLogic;
import com.cyrivan.game.spirit.SoulSpacePolicy;
import com.cyrivan.game.water.WaterBloodSeaLogic;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_leviathan_cling_test")
@PrefixGameTestTemplate(false)
public final class WaterGoliathGameTests {
    /**
     * Size-selector stops for Goliath and Leviathan; the tests only compare stops against them and
     * never rely on their numeric values.
     */
    private static final int GOLIATH = WaterSizeShiftPolicy.goliath(false);
    private static final int LEVIATHAN = WaterSizeShiftPolicy.leviathan(false);

    private WaterGoliathGameTests() {
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 85,
            batch = "water_goliath_upkeep"
    )
    public static void goliathMatchesBloodSeaUpkeepAndFallsBackToLeviathan(GameTestHelper h) {
        Fixture fixture = new Fixture(h);
        ServerPlayer player = fixture.player;
        // Matches the 20 ticks that tryStart and tick prepay with each upkeep payment.
        int interval = 20;
        int cost = WaterBloodSeaLogic.upkeepFaithCost();
        try {
            // With zero faith, selection must fail and leave the stop off Goliath.
            fixture.data.setFaith(player.getUUID(), 0);
            h.assertTrue(GodAbilityLogic.selectWaterSize(player, GOLIATH) == 0 && fixture.stop() != GOLIATH,
                    "No faith should mean no Goliath");

            // Two payments' worth of faith: one is spent on start and one on the first renewal, so
            // the third charge at tick 40 must fail.
            fixture.data.setFaith(player.getUUID(), cost * 2);
            BlockPos origin = player.blockPosition();
            // Stone directly above the player blocks growth; room is checked before faith is
            // consumed, so the balance stays at cost * 2.
            fixture.set(origin.above(), Blocks.STONE.defaultBlockState());
            h.assertTrue(GodAbilityLogic.selectWaterSize(player, GOLIATH) == 0 && fixture.faith() == cost * 2,
                    "An obstructed shift must not spend faith");
            fixture.set(origin.above(), Blocks.AIR.defaultBlockState());

            h.assertTrue(GodAbilityLogic.selectWaterSize(player, GOLIATH) == 1 && fixture.stop() == GOLIATH,
                    "The final stop should start Goliath");
            h.assertTrue(fixture.faith() == cost, "The first second should be prepaid");
            // 1.25 is the Leviathan width asserted later; Goliath triples it to 3.75 while
            // hydration is full.
            h.assertTrue(Math.abs(player.getBbWidth() - 3.75F) < 0.001F,
                    "Goliath should have three times the leading hitbox width at full hydration");

            // At tick 19 the overworld time is still below paid-until (start + 20), so tick
            // returns early without charging.
            h.runAfterDelay(interval - 1, () -> {
                WaterGoliathLogic.tick(player, true);
                fixture.check(fixture.faith() == cost, "Goliath must not charge before the next second");
            });
            // At tick 20 the time equals paid-until, so the remaining cost is consumed and
            // paid-until moves to tick 40.
            h.runAfterDelay(interval, () -> {
                WaterGoliathLogic.tick(player, true);
                fixture.check(fixture.faith() == 0 && fixture.stop() == GOLIATH,
                        "The second payment should buy another full second");
            });
            // At tick 40 faith is 0, consumeFaith fails and tick reverts to Leviathan; closing in
            // finally restores the world whether or not the assertion throws.
            h.runAfterDelay(interval * 2, () -> {
                try {
                    WaterGoliathLogic.tick(player, true);
                    h.assertTrue(fixture.stop() == LEVIATHAN && WaterFormLogic.isLeviathan(player)
                                    && Math.abs(player.getBbWidth() - 1.25F) < 0.001F,
                            "Running out of faith must restore the normal Leviathan hitbox and selector stop");
                    h.succeed();
                } finally {
                    fixture.close();
                }
            });
        } catch (RuntimeException | Error failure) {
            fixture.close();
            throw failure;
        }
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            batch = "water_goliath_bite"
    )
    public static void aSweepGrabsOnceAndDoesNotHitThroughCover(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.data.setFaith(f.player.getUUID(), 100);
            h.assertTrue(GodAbilityLogic.selectWaterSize(f.player, GOLIATH) == 1, "The fixture must reach Goliath");
            // The player faces yaw 0, which is +Z, so offsets are (sideways x, forward z): primary
            // sits on the aim line, flank 1.9 to one side, the wolf to the other, rear behind, and
            // hidden beyond the wall at z + 5.
            Zombie primary = f.mob(EntityType.ZOMBIE, 0, 3.5);
            Zombie flank = f.mob(EntityType.ZOMBIE, 1.9, 3.8);
            Zombie rear = f.mob(EntityType.ZOMBIE, 0, -2);
            Zombie hidden = f.mob(EntityType.ZOMBIE, 0, 6.5);
            Wolf pet = f.mob(EntityType.WOLF, -1.5, 3.2);
            pet.setOwnerUUID(f.player.getUUID());
            pet.setTame(true, true);
            float petHealth = pet.getHealth();
            BlockPos origin = f.player.blockPosition();
            // A 5-wide, 4-tall stone wall at z + 5 stands between the player and the hidden
            // zombie, so its line-of-sight check fails.
            for (int x = -2; x <= 2; x++) {
                for (int y = 0; y <= 3; y++) {
                    f.set(origin.offset(x, y, 5), Blocks.STONE.defaultBlockState());
                }
            }

            // One held attack both grabs a single captive and deals side damage to other visible
            // eligible targets.
            WaterLeviathanBiteLogic.updateControl(f.player, true);
            h.assertTrue(WaterLeviathanBiteLogic.getHeldTarget(f.player) == primary,
                    "The target along the aim should be the only captive");
            h.assertTrue(primary.getHealth() < flank.getHealth()
                            && flank.getHealth() < flank.getMaxHealth(),
                    "The widened bite should hit the flank for less damage than the captive");
            h.assertTrue(rear.getHealth() == rear.getMaxHealth()
                            && hidden.getHealth() == hidden.getMaxHealth()
                            && pet.getHealth() == petHealth,
                    "A sweep must spare targets behind the caster, cover, or owned pets");

            float after = flank.getHealth();
            // Clearing the hurt cooldown makes unchanged health prove that the sweep itself did
            // not repeat, rather than that vanilla invulnerability frames blocked a second hit.
            flank.invulnerableTime = 0;
            WaterLeviathanBiteLogic.updateControl(f.player, true);
            h.assertTrue(flank.getHealth() == after, "Holding the attack must not repeat sweep damage");
        }
        h.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            batch = "water_goliath_defenses"
    )
    public static void goliathAddsHeartsAndScalesStackWithPotions(
            GameTestHelper h
    ) throws Exception {
        // takesDamage builds a regular ServerPlayer with the spawn grace removed, so hurt()
        // applies real damage.
        try (Fixture f = new Fixture(h, true)) {
            ServerPlayer player = f.player;
            f.data.setWaterLeviathan(player.getUUID(), true);
            // Resyncs after flagging Leviathan, so regularMax is the Leviathan maximum before
            // Goliath.
            GodAttributeLogic.syncDivineMaxHealth(player);
            float regularMax = player.getMaxHealth();
            // Starting 5 below the maximum shows that growing raises the cap without healing.
            float injuredHealth = regularMax - 5F;
            player.setHealth(injuredHealth);
            f.data.setFaith(player.getUUID(), 100);
            h.assertTrue(GodAbilityLogic.selectWaterSize(player, GOLIATH) == 1,
                    "The fixture must reach Goliath");
            h.assertTrue(player.getMaxHealth() == regularMax + 8F
                            && player.getHealth() == injuredHealth,
                    "Two extra height blocks should add four hearts without refilling health");

            DamageSource generic = player.damageSources().generic();
            // damageTaken applies a fresh 5-point hit each time, so every expected value is 5
            // times the remaining multiplier: scales at 0.8 give 4.
            h.assertTrue(!player.hasEffect(MobEffects.DAMAGE_RESISTANCE)
                            && damageTaken(player, generic) == 4F,
                    "Leviathan's Scales should reduce ordinary damage by 20% without adding an effect");
            player.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_RESISTANCE, 100, 0));
            // Reductions multiply: 5 × 0.8 (Resistance I) × 0.8 (scales) = 3.2, a 36% cut.
            h.assertTrue(Math.abs(damageTaken(player, generic) - 3.2F) < 0.0001F,
                    "Resistance I and the scales should reduce damage by 36% together");
            player.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_RESISTANCE, 100, 1));
            // Resistance II cuts 40%: 5 × 0.6 × 0.8 = 2.4.
            h.assertTrue(Math.abs(damageTaken(player, generic) - 2.4F) < 0.0001F,
                    "A stronger Resistance effect should still stack with the scales");
            // Out-of-world damage bypasses both Resistance and the scales, so the full 5 lands.
            h.assertTrue(damageTaken(player,
                            player.damageSources().fellOutOfWorld()) == 5F,
                    "Resistance must not protect against damage that bypasses it");

            // Setting paid-until to the current overworld time makes the next tick due at once,
            // and with no faith it reverts.
            f.data.setFaith(player.getUUID(), 0);
            ((LeviathanMultipartPlayer) player).cyrivan$setGoliathPaidUntil(
                    h.getLevel().getServer().overworld().getGameTime());
            WaterGoliathLogic.tick(player, true);
            h.assertTrue(f.stop() == LEVIATHAN
                            && player.getMaxHealth() == regularMax,
                    "Reverting should immediately restore regular Leviathan health");
            h.assertTrue(player.getEffect(MobEffects.DAMAGE_RESISTANCE)
                            .getAmplifier() == 1,
                    "Reverting must not strip potion Resistance");
            // Once Goliath's 20% drops to Leviathan's 10%: 5 × 0.6 × 0.9 = 2.7.
            h.assertTrue(Math.abs(damageTaken(player, generic) - 2.7F) < 0.0001F,
                    "Regular Leviathan should stack its 10% scales with a Resistance potion too");
            player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            h.assertTrue(damageTaken(player, generic) == 4.5F,
                    "Goliath must revert to 10% scales when it shrinks");
            // Size tier 1 takes the player out of Leviathan form, so no scales remain.
            WaterFormLogic.applySizeTier(f.data, player,
                    f.data.getAlignment(player.getUUID()).orElseThrow(), 1);
            h.assertTrue(damageTaken(player, generic) == 5F,
                    "Leaving Leviathan must remove the scales entirely");
        }
        h.succeed();
    }

    /**
     * Clearing the hurt cooldown and healing to max makes each call measure one independent
     * 5-point hit; the result is the health lost after effects and form reductions.
     */
    private static float damageTaken(ServerPlayer player, DamageSource source) {
        player.invulnerableTime = 0;
        player.setHealth(player.getMaxHealth());
        player.hurt(source, 5F);
        return player.getMaxHealth() - player.getHealth();
    }

    /**
     * Records every block it changes and every mob it spawns, so close can undo them after a pass
     * or a failed assertion.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final ServerPlayer player;
        /**
         * Always a FakePlayer; when damage is needed, it only lends its connection to a separate
         * ServerPlayer.
         */
        final FakePlayer network;
        final CyriVanSavedData data;
        final ArrayList<Entity> spawned = new ArrayList<>();
        final LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();

        Fixture(GameTestHelper h) {
            this(h, false);
        }

        Fixture(GameTestHelper h, boolean takesDamage) {
            this.h = h;
            GameProfile profile = new GameProfile(UUID.randomUUID(), "goliath-test");
            this.network = new FakePlayer(h.getLevel(), profile);
            if (takesDamage) {
                this.player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
                        profile, ClientInformation.createDefault());
                this.player.connection = network.connection;
                // The borrowed connection is pointed back at the real player so its handlers act
                // on that player.
                this.player.connection.player = this.player;
                this.player.setGameMode(GameType.SURVIVAL);
                try {
                    // The spawn grace period is zeroed; otherwise the new player would ignore
                    // hurt() at first.
                    Field grace = ServerPlayer.class.getDeclaredField(
                            "spawnInvulnerableTime");
                    grace.setAccessible(true);
                    grace.setInt(this.player, 0);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(failure);
                }
            } else {
                this.player = network;
            }
            // Standing at relative (3, 4, 3) with yaw and pitch 0 gives a +Z look direction, which
            // the sweep test's mob offsets assume.
            Vec3 at = h.absolutePos(new BlockPos(3, 4, 3)).getBottomCenter();
            player.moveTo(at.x, at.y, at.z, 0F, 0F);
            data = CyriVanSavedData.get(h.getLevel());
            data.setFollower(player.getUUID(), GodType.WATER);
            // Full hydration, which the 3.75 hitbox width check depends on.
            WaterMoistureLogic.restore(player, GodTuning.waterHydrationMaxTicks());
            // Spirit cultivation is written straight into persistent data, with Water as its faith
            // and the points SoulSpacePolicy.threshold(20) yields.
            CompoundTag spirit = new CompoundTag();
            spirit.putString("faith", GodType.WATER.id());
            spirit.putInt("points", SoulSpacePolicy.threshold(20));
            player.getPersistentData().put("cyrivan_spirit_cultivation", spirit);
        }

        int faith() { return data.getFaith(player.getUUID()); }

        int stop() {
            // Requires an alignment; orElseThrow fails the test if the follower setup was lost.
            return WaterFormLogic.getSizeStop(data, player, data.getAlignment(player.getUUID()).orElseThrow());
        }

        void set(BlockPos pos, BlockState state) {
            // putIfAbsent keeps the first recorded state, so setting one position twice (stone,
            // then air) still restores what was there before the test; the key is made immutable
            // because callers may pass mutable positions.
            blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
            h.getLevel().setBlock(pos, state, Block.UPDATE_ALL);
        }

        <T extends LivingEntity> T mob(EntityType<T> type, double x, double z) {
            // Placed at the player's height, offset by x and z, and tracked for discard on close.
            T mob = type.create(h.getLevel());
            mob.moveTo(player.position().add(x, 0, z));
            h.getLevel().addFreshEntity(mob);
            spawned.add(mob);
            return mob;
        }

        void check(boolean condition, String problem) {
            // Scheduled callbacks have no try/finally of their own, so the fixture is closed
            // before the failing assertion throws; on success nothing is closed here.
            if (!condition) {
                close();
            }
            h.assertTrue(condition, problem);
        }

        @Override
        public void close() {
            // Goliath, bite, moisture and god state are cleared before the player is discarded; a
            // separate ServerPlayer also leaves the text filter and drops its FakePlayer, and
            // blocks are restored in the order they were first changed.
            WaterGoliathLogic.clear(player);
            WaterLeviathanBiteLogic.clear(player.getUUID());
            WaterMoistureLogic.clear(player.getUUID());
            data.clearGod(player.getUUID());
            if (player != network) {
                player.getTextFilter().leave();
                network.discard();
            }
            player.discard();
            spawned.forEach(Entity::discard);
            blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, Block.UPDATE_ALL));
        }
    }
}
