/*
 * GameTests checking that the Fungal passive treats the Mushroom Fields biome as nourishing
 * ground. In that biome the hunger and slowness penalties clear and maximum health rises to the
 * territory value; leaving restores the stray rules. Each test builds a Fixture that clears a box,
 * lays a stone floor, sets Plains and registers a fake survival player as a Fungal god or follower
 * in saved data. The test then switches the biome through the helper and calls the passive or the
 * health sync directly instead of waiting for ticks. Try-with-resources closes each fixture before
 * the next loop pass.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodAttributeLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.registry.GodBlocks;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_fungal_biome_test")
@PrefixGameTestTemplate(false)
public final class FungalBiomeGameTests {
    private FungalBiomeGameTests() {
    }

    /**
     * Owns one fake player and its saved alignment for a single test pass; close must run so the
     * next pass starts without them.
     */
    private static final class Fixture implements AutoCloseable {
        final FakePlayer player;
        final CyriVanSavedData data;

        Fixture(GameTestHelper h, boolean god) {
            // The center is relative (5,5,5), so the cleared cube spans relative 1..9 on each
            // axis. Only the layer at center y - 1 becomes stone, which the player stands on as
            // plain, non-fungal terrain.
            BlockPos center = h.absolutePos(new BlockPos(5, 5, 5));
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, -4, -4), center.offset(4, 4, 4))) {
                h.getLevel().setBlock(pos, pos.getY() == center.getY() - 1
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            // Plains is the starting biome so the first passive update happens off home terrain.
            h.setBiome(Biomes.PLAINS);
            // A random UUID gives each pass a fresh identity in saved data, so loop passes do not
            // share an alignment.
            player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "fungal-biome"));
            player.setGameMode(GameType.SURVIVAL);
            // The bottom center of the center block puts the player's feet on top of the stone
            // layer below it.
            player.moveTo(center.getBottomCenter());
            player.setOnGround(true);
            data = CyriVanSavedData.get(h.getLevel());
            // Both roles get the FUNGAL type; the flag only chooses god or follower.
            if (god) {
                data.setGod(player.getUUID(), GodType.FUNGAL);
            } else {
                data.setFollower(player.getUUID(), GodType.FUNGAL);
            }
        }

        void apply() {
            // Every fixture registers an alignment in its constructor, so orElseThrow fails the
            // test loudly if that registration is lost.
            GodFungalLogic.applyFungalPassive(player, data.getAlignment(player.getUUID()).orElseThrow());
        }

        @Override
        public void close() {
            data.clearGod(player.getUUID());
            GodPlayerStateLogic.clearHud(player);
            player.getTextFilter().leave();
            player.discard();
        }
    }

    @GameTest(template = "empty", batch = "fungal_biome")
    public static void mushroomBiomeImmediatelyClearsTerrainPenaltiesForFollowersAndGods(GameTestHelper h) {
        // Four passes: follower and god, each at zero and full food.
        for (boolean god : new boolean[] {false, true}) {
            for (int food : new int[] {0, 20}) {
                try (Fixture f = new Fixture(h, god)) {
                    f.player.getFoodData().setFoodLevel(food);
                    // This first update on stone in Plains must produce the penalties, which
                    // proves the later clearing comes from the biome change.
                    f.apply();
                    h.assertTrue(f.player.hasEffect(MobEffects.HUNGER)
                            && f.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                            "The plain-stone fixture must first have the normal stray penalties");

                    // Only the biome changes; the player stays on the same stone block.
                    h.setBiome(Biomes.MUSHROOM_FIELDS);
                    f.apply();

                    h.assertTrue(GodFungalLogic.isOnFungalNourishment(f.player),
                            "The mushroom biome alone must count as home");
                    h.assertTrue(!f.player.hasEffect(MobEffects.HUNGER)
                            && !f.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                            "Entering Mushroom Fields must immediately clear both owned terrain penalties, even at zero food");
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "fungal_biome")
    public static void biomeUsesNourishedHealthAndLeavingRestoresTheNormalRules(GameTestHelper h) {
        for (boolean god : new boolean[] {false, true}) {
            try (Fixture f = new Fixture(h, god)) {
                GodAttributeLogic.syncDivineMaxHealth(f.player);
                float away = f.player.getMaxHealth();
                h.setBiome(Biomes.MUSHROOM_FIELDS);
                GodAttributeLogic.syncDivineMaxHealth(f.player);
                // The expected rise is the role's territory total minus its stray total. For
                // instance, totals of 30 and 24 would require exactly 6 more maximum health than
                // the value captured before the switch.
                double increase = god
                        ? GodTuning.fungalGodTerritoryHealthTotal() - GodTuning.fungalGodStrayHealthTotal()
                        : GodTuning.fungalFollowerTerritoryHealthTotal() - GodTuning.fungalFollowerStrayHealthTotal();
                h.assertTrue(Math.abs(f.player.getMaxHealth() - away - increase) < 1.0E-4,
                        "Mushroom biomes must remove the stray-health reduction");
                // Ten updates stand in for repeated ticks inside the biome.
                for (int tick = 0; tick < 10; tick++) {
                    f.apply();
                }
                h.assertTrue(!f.player.hasEffect(MobEffects.HUNGER)
                                && !f.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                        "Repeated passive updates must not reintroduce penalties");

                h.setBiome(Biomes.PLAINS);
                // The passive runs before the health sync, matching the order used inside the
                // biome.
                f.apply();
                GodAttributeLogic.syncDivineMaxHealth(f.player);
                h.assertTrue(!GodFungalLogic.isOnFungalNourishment(f.player)
                                && f.player.hasEffect(MobEffects.HUNGER)
                                && f.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                        "Leaving the biome must retain existing off-terrain rules");
                h.assertTrue(Math.abs(f.player.getMaxHealth() - away) < 1.0E-4,
                        "Leaving must restore normal stray maximum health");
            }
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "fungal_biome")
    public static void unrelatedPotionAndEnemyEffectsAreNotErased(GameTestHelper h) {
        // A follower in the biome is given stronger, longer versions of the same effects plus an
        // unrelated poison.
        try (Fixture f = new Fixture(h, false)) {
            h.setBiome(Biomes.MUSHROOM_FIELDS);
            f.player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 1200, 4));
            f.player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 1200, 2));
            f.player.addEffect(new MobEffectInstance(MobEffects.POISON, 1200, 0));
            f.apply();
            // The update runs in the same tick, so an untouched hunger effect still has 1200
            // ticks. If it had been removed, getEffect would return null and the assertion would
            // throw.
            h.assertTrue(f.player.getEffect(MobEffects.HUNGER).getDuration() == 1200
                            && f.player.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier() == 2
                            && f.player.hasEffect(MobEffects.POISON),
                    "Biome protection must remove only Fungal's own terrain penalties");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "fungal_biome")
    public static void existingTerrainRulesStayIntactOutsideMushroomBiomes(GameTestHelper h) {
        try (Fixture f = new Fixture(h, false)) {
            // Vanilla mycelium is placed under the player while the biome is still Plains.
            h.getLevel().setBlock(f.player.blockPosition().below(), Blocks.MYCELIUM.defaultBlockState(), 2);
            h.assertTrue(!GodFungalLogic.isOnFungalNourishment(f.player),
                    "Unclaimed vanilla mycelium outside the biome must retain its existing rule");
            // Swapping the floor for the mod's infested stone must restore nourishment without any
            // biome change.
            h.getLevel().setBlock(f.player.blockPosition().below(),
                    GodBlocks.FUNGAL_INFESTED_STONE.get().defaultBlockState(), 2);
            f.apply();
            h.assertTrue(GodFungalLogic.isOnFungalNourishment(f.player)
                            && !f.player.hasEffect(MobEffects.HUNGER)
                            && !f.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                    "Existing infected terrain nourishment must keep working outside the biome");
        }
        h.succeed();
    }
}
