/*
 * A game test that turns an entity looked up by registry id into an owned undeath servant and
 * checks that it keeps exactly one roster entry through repeated store and recall, a reconnect
 * whose spawn is cancelled, and a successful reconnect. The test first uses reflection to give the
 * wild entity a home position and to call its non-public home-return method, proving the move
 * works before ownership. It then tags the entity's persistent data with the owner and XP
 * multiplier and adds it to the level. The same reflected method is then used to show that an
 * owned servant stays put. The finally block undoes every world and alignment change, whether the
 * assertions pass or throw.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_cataclysm_test")
@PrefixGameTestTemplate(false)
public final class UndeathCataclysmGameTests {
    private UndeathCataclysmGameTests() {}

    @GameTest(template = "empty")
    public static void raisedIgnisKeepsOneRosterEntryAcrossStorageAndReconnect(final GameTestHelper helper) throws Exception {
        final ServerLevel level = helper.getLevel();
        // A fresh random UUID keys the alignment and dormant records, so they belong to this run
        // only and the cleanup can clear them by that UUID.
        final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ignis-test"));
        player.moveTo(helper.absolutePos(new BlockPos(5, 4, 5)).getBottomCenter());

        final CyriVanSavedData data = CyriVanSavedData.get(level);
        final CyriVanWorldData world = CyriVanWorldData.get(level);
        data.setFollower(player.getUUID(), GodType.UNDEATH);
        // The alignment is read after the follower is set; orElseThrow fails the test if setting
        // it produced none.
        final CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElseThrow();

        final EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.parse("cataclysm:ignis"))
                .orElseThrow();
        final Mob ignis = (Mob) type.create(level);
        final UUID id = ignis.getUUID();
        // The arena is 160 blocks along x from the player, so a successful home return is an
        // unmistakable jump that exact position checks can detect.
        final BlockPos arena = player.blockPosition().offset(160, 0, 0);
        ignis.moveTo(player.position().add(4.0D, 0.0D, 0.0D));
        ignis.getClass().getMethod("setHomePos", GlobalPos.class)
                .invoke(ignis, GlobalPos.of(level.dimension(), arena));

        // getDeclaredMethod only searches the direct superclass, so the home-return method must be
        // declared exactly there; setAccessible is needed because it is not public.
        final Method returnHome = ignis.getClass().getSuperclass().getDeclaredMethod("ReturnToHome");
        returnHome.setAccessible(true);
        try {
            returnHome.invoke(ignis);
            // This baseline proves the reflected call really moves a wild entity, which gives
            // meaning to the later check that an owned one does not move.
            helper.assertTrue(ignis.blockPosition().equals(arena), "Wild Ignis should still be able to return to his arena");
            ignis.moveTo(player.position().add(4.0D, 0.0D, 0.0D));
            // The owner UUID and the 2.5 multiplier are written before the stats are initialized
            // and before the entity joins the level.
            ignis.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
            ignis.getPersistentData().putDouble(GodTuning.undeathMinionExperienceMultiplierKey(), 2.5D);
            GodUndeathLogic.initializeUndeathMinionStats(ignis);
            helper.assertTrue(level.addFreshEntity(ignis), "Real Ignis must join the level");

            // Each store/recall cycle must keep one snapshot and stop the owned boss from returning to his arena.
            for (int cycle = 0; cycle < 3; cycle++) {
                // Store must remove the entity from the level and leave one dormant record;
                // repeating it three times shows records do not pile up across cycles.
                GodUndeathLogic.handleUndeathMinionRosterAction(player, "store", id);
                helper.assertTrue(
                        level.getEntity(id) == null && world.dormantUndeathMinionsFor(player.getUUID()).size() == 1,
                        "Store must retain exactly one snapshot");
                GodUndeathLogic.handleUndeathMinionRosterAction(player, "recall", id);
                final Mob recalled = (Mob) level.getEntity(id);
                helper.assertTrue(recalled != null && recalled.isAlive(), "Recall must restore the living boss");
                final Vec3 position = recalled.position();
                // Position equality is exact, so any home-return teleport, even back toward the
                // arena 160 blocks away, fails this check.
                returnHome.invoke(recalled);
                helper.assertTrue(
                        recalled.position().equals(position),
                        "Owned Ignis must not return to the old arena");
            }

            // This is the position before storage; the player then moves 12 blocks, so a restore
            // near the owner lands well away from it.
            final Vec3 previous = level.getEntity(id).position();
            GodUndeathLogic.storeDormantUndeathMinions(player);
            player.moveTo(player.position().add(12.0D, 0.0D, 0.0D));

            // A cancelled spawn must not consume the only storage record.
            final AtomicBoolean spawnRejected = new AtomicBoolean();
            // The listener only cancels join events for this level and this entity's UUID, so
            // other entities spawning during the test are unaffected.
            final Consumer<EntityJoinLevelEvent> cancelSpawn = event -> {
                if (event.getLevel() == level && event.getEntity().getUUID().equals(id)) {
                    spawnRejected.set(true);
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(cancelSpawn);
            try {
                GodUndeathLogic.restoreDormantUndeathMinions(player, data, world);
                // spawnRejected proves the restore really attempted a spawn; without it, a restore
                // that skipped spawning would pass for the wrong reason.
                helper.assertTrue(
                        spawnRejected.get() && level.getEntity(id) == null,
                        "The test must actually reject an attempted spawn");
                final List<UndeathMinionRosterPacket.Entry> entries = GodUndeathLogic.minionRoster(player, alignment).entries();
                helper.assertTrue(
                        entries.size() == 1 && entries.getFirst().status().equals("stored"),
                        "A rejected reconnect spawn must leave the original servant in storage");
            } finally {
                // The listener is removed in finally, so a failed assertion cannot leave it
                // cancelling spawns for later code.
                NeoForge.EVENT_BUS.unregister(cancelSpawn);
            }

            GodUndeathLogic.restoreDormantUndeathMinions(player, data, world);
            final Mob restored = (Mob) level.getEntity(id);
            // 49 is 7 squared and 25 is 5 squared, so Ignis must land under 7 blocks from the
            // owner and more than 5 blocks from the saved spot.
            helper.assertTrue(restored != null && restored.isAlive()
                    && restored.distanceToSqr(player) < 49.0D
                    && restored.position().distanceToSqr(previous) > 25.0D,
                    "Reconnect must restore Ignis near his owner instead of his saved coordinates");
            final List<UndeathMinionRosterPacket.Entry> entries = GodUndeathLogic.minionRoster(player, alignment).entries();
            // slotId must still equal the original UUID, and the dormant list must be empty, so
            // the restore reused the record rather than copying it.
            helper.assertTrue(
                    entries.size() == 1
                            && entries.getFirst().slotId().equals(id)
                            && entries.getFirst().status().equals("active")
                            && world.dormantUndeathMinionsFor(player.getUUID()).isEmpty(),
                    "Only the original living Ignis should remain after a successful reconnect");
            helper.assertTrue(
                    restored.getPersistentData().getDouble(GodTuning.undeathMinionExperienceMultiplierKey()) == 2.5D,
                    "Storage and reconnect must preserve the servant's XP multiplier");
            helper.succeed();
        } finally {
            // Cleanup runs on success and failure; an entity still in the level is dropped from
            // the minion registry before being discarded.
            if (level.getEntity(id) instanceof Mob active) {
                UndeathMinionRegistry.forget(active);
                active.discard();
            }
            world.clearDormantUndeathMinions(player.getUUID());
            data.clearGod(player.getUUID());
            player.discard();
        }
    }
}
