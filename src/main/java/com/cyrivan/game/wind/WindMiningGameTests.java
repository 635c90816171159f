/*
 * Game tests check a wind follower's pickaxe dig speed in the air against the same speed on the
 * ground, and check that a follower of another faith keeps the slower airborne speed. Each test
 * opens a Fixture inside try-with-resources. The Fixture builds a real server player on a fake
 * player's connection, makes it a wind follower and hands it a diamond pickaxe. For the holy-land
 * case, holyFlight also places and claims an altar, creates its territory and adds the player to
 * GodWindLogic's static swimmer set. close undoes each of these steps, so saved faith data and the
 * shared static set stay as they were for later tests.
 */
package com.cyrivan.game.wind;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.GodTerritoryLifecycle;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_wind_mining_test")
@PrefixGameTestTemplate(false)
public final class WindMiningGameTests {
    private WindMiningGameTests() {}

    /**
     * Reads GodWindLogic's private static ACTIVE_WIND_HOLY_SWIMMERS by reflection and returns the
     * field's own set, so adding or removing a UUID here changes what GodWindLogic sees; a renamed
     * field makes this throw NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static Set<UUID> swimmers() throws Exception {
        Field field = GodWindLogic.class.getDeclaredField("ACTIVE_WIND_HOLY_SWIMMERS");
        field.setAccessible(true);
        return (Set<UUID>) field.get(null);
    }

    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final ServerPlayer player;
        final FakePlayer network;
        final BlockPos pos;
        final BlockState original;
        /**
         * Set only by holyFlight; close removes the consecrated ground only when it is non-null,
         * so tests that skip holyFlight leave world data untouched.
         */
        CyriVanWorldData.ConsecratedGroundNode node;

        Fixture(GameTestHelper helper) {
            level = helper.getLevel();
            // Converts the structure-relative spot (3, 1, 3) into world coordinates; the altar
            // goes here and the dig speed is measured against this position.
            pos = helper.absolutePos(new BlockPos(3, 1, 3));
            // Saved so close can put back whatever block the test structure had here.
            original = level.getBlockState(pos);
            GameProfile profile = new GameProfile(UUID.randomUUID(), "wind-mining");
            // The FakePlayer exists only to supply a connection: the real ServerPlayer takes it
            // over, and the connection's player field is pointed back at the real player.
            network = new FakePlayer(level, profile);
            player = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
            player.connection = network.connection;
            player.connection.player = player;
            player.setGameMode(GameType.SURVIVAL);
            player.moveTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5);
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_PICKAXE));
            // Selects hotbar slot 0 so the pickaxe is the held item that getDigSpeed uses.
            player.getInventory().selected = 0;
            // Registers the player as a wind follower; close clears it with clearGod.
            CyriVanSavedData.get(level).setFollower(player.getUUID(), GodType.WIND);
        }

        /**
         * Replaces the block at pos with a church altar, claims it for wind and builds its
         * territory, then marks the player as airborne with no gravity and adds it to the swimmer
         * set, which together make hasActiveWindConsecratedAirSwim true.
         */
        void holyFlight() throws Exception {
            level.setBlock(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState(), Block.UPDATE_ALL);
            ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
            altar.claim(GodType.WIND, player.getUUID());
            node = GodTerritoryLifecycle.ensureChurchTerritory(level, altar);
            player.setOnGround(false);
            player.setNoGravity(true);
            swimmers().add(player.getUUID());
        }

        /**
         * Flips only the on-ground flag and measures dig speed against a plain stone state at pos,
         * whatever block actually stands there, so two calls differ only by grounded.
         */
        float speed(boolean grounded) {
            player.setOnGround(grounded);
            return player.getDigSpeed(Blocks.STONE.defaultBlockState(), pos);
        }

        /**
         * Teardown runs in this order: swimmer set, wind state, consecrated ground, block, faith,
         * then the text filter and both player entities.
         */
        @Override public void close() throws Exception {
            swimmers().remove(player.getUUID());
            GodWindLogic.clearWindActiveState(player);
            if (node != null) CyriVanWorldData.get(level).removeConsecratedGround(node.id());
            level.setBlock(pos, original, Block.UPDATE_ALL);
            CyriVanSavedData.get(level).clearGod(player.getUUID());
            player.getTextFilter().leave();
            player.discard();
            network.discard();
        }
    }

    @GameTest(template = "empty", batch = "wind_mining_holy")
    public static void holyLandFlightMinesAtGroundedSpeedWithHasteAndFatigue(GameTestHelper helper) throws Exception {
        try (Fixture f = new Fixture(helper)) {
            f.holyFlight();
            // Confirms the holy-land air-swim path is really active before any speeds are
            // compared.
            helper.assertTrue(GodWindLogic.hasActiveWindConsecratedAirSwim(f.player), "Must exercise actual allied holy-land air swimming");
            float air = f.speed(false);
            float ground = f.speed(true);
            // The ground > 1.0 check shows the pickaxe's speed bonus is counted, since a bare hand
            // digs stone at 1.0; floats are compared within 0.0001.
            helper.assertTrue(Math.abs(air - ground) < 0.0001D && ground > 1.0F, "Holy flight must match grounded pickaxe speed");
            // Haste amplifier 1 (level II) for 200 ticks; the speeds are measured again with the
            // effect in place.
            f.player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 200, 1));
            ground = f.speed(true); air = f.speed(false);
            helper.assertTrue(Math.abs(air - ground) < 0.0001D, "Haste must survive flight correction");
            // Mining Fatigue amplifier 0 is added on top of Haste, and air must still equal
            // ground, so the air correction keeps effect penalties.
            f.player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 0));
            ground = f.speed(true); air = f.speed(false);
            helper.assertTrue(Math.abs(air - ground) < 0.0001D, "Mining Fatigue must not be removed by flight correction");
        }
        helper.succeed();
    }

    @GameTest(template = "empty", batch = "wind_mining_other")
    public static void ordinaryWindAirMiningIsRestoredButOtherFaithsKeepTheirPenalty(GameTestHelper helper) throws Exception {
        try (Fixture f = new Fixture(helper)) {
            // With no holyFlight there is no altar and no swimmer entry, so this checks the plain
            // wind air correction.
            float ground = f.speed(true);
            float air = f.speed(false);
            helper.assertTrue(Math.abs(ground - air) < 0.0001D, "Wind airborne correction remains active outside holy land too");
            CyriVanSavedData.get(f.level).setFollower(f.player.getUUID(), GodType.FIRE);
            // After switching to FIRE, air speed times 5 must equal ground speed, which is the
            // vanilla off-ground division by 5 that WindMiningPolicy undoes only for wind.
            helper.assertTrue(Math.abs(f.speed(false) * 5.0F - f.speed(true)) < 0.0001D, "Do not grant another faith fast airborne mining");
        }
        helper.succeed();
    }
}
