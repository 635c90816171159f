/*
 * Builds a pre-upgrade "assignments" tag in code and loads it through CyriVanSavedData's
 * non-public load method. It installs the result in overworld storage, then logs fake players in
 * through SpiritCultivation.login and checks their cultivation state. The scenarios run in a fixed
 * order against the same data: per-faith grants, existing progress, a new follower, a faith
 * change, a god, then a save and reload followed by a late offline follower. The finally block
 * clears and discards every fake player and puts back the original saved data.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime proof for preserving old meditation powers without making them easy
 * to exploit. Every offline fixture passes through the real NBT round trip so
 * the migration marker, the old assignments, and the pending grants survive a
 * world reload exactly as they do in an upgraded save.
 */
@GameTestHolder("cyrivan_meditation_test")
@PrefixGameTestTemplate(false)
public final class SpiritUpgradeGameTests {
    private SpiritUpgradeGameTests() {}

    /**
     * Appends one entry in the old list format, holding the player UUID, the faith id string and a
     * role string such as "FOLLOWER" or "GOD".
     */
    private static void assignment(ListTag entries, UUID id, GodType faith, String role) {
        CompoundTag entry = new CompoundTag();
        entry.putUUID("player", id);
        entry.putString("god", faith.id());
        entry.putString("role", role);
        entries.add(entry);
    }

    /**
     * Each fake player is recorded in the shared list so the finally block can clear and discard
     * it even when an assertion throws.
     */
    private static FakePlayer player(GameTestHelper h, UUID id, ArrayList<FakePlayer> players) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(id, "upgrade-test"));
        player.setGameMode(GameType.SURVIVAL);
        players.add(player);
        return player;
    }

    /**
     * Builds the logged-in event directly and hands it to the real handler, so no network session
     * is needed.
     */
    private static void login(FakePlayer player) {
        SpiritCultivation.login(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * load is not public, so it is invoked through reflection with the level's registry access.
     * Any reflective failure is rethrown as IllegalStateException, so the test fails instead of
     * carrying on with no data.
     */
    private static CyriVanSavedData load(GameTestHelper h, CompoundTag tag) {
        try {
            Method method = CyriVanSavedData.class.getDeclaredMethod(
                    "load", CompoundTag.class, HolderLookup.Provider.class);
            method.setAccessible(true);
            return (CyriVanSavedData) method.invoke(null, tag, h.getLevel().registryAccess());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_upgrade")
    public static void oldFollowersRetainPowersWithoutBoostingNewOrAlreadyCultivatedPlayers(GameTestHelper h) {
        // Kept so the finally block can restore the world's real data after the test swaps in
        // fixtures.
        CyriVanSavedData original = CyriVanSavedData.get(h.getLevel());
        DimensionDataStorage storage = h.getLevel().getServer().overworld().getDataStorage();
        ArrayList<FakePlayer> players = new ArrayList<>();
        try {
            // The tag carries only "assignments" and no spiritCultivationUpgradeVersion, as an old
            // save would.
            CompoundTag old = new CompoundTag();
            ListTag entries = new ListTag();
            EnumMap<GodType, UUID> ids = new EnumMap<>(GodType.class);
            for (GodType faith : GodType.values()) {
                UUID id = UUID.randomUUID();
                ids.put(faith, id);
                assignment(entries, id, faith, "FOLLOWER");
            }
            // Four extra players cover the edge cases: one stays offline until after a reload, one
            // already has progress in another faith, one changes faith before logging in, and one
            // holds the GOD role.
            UUID offline = UUID.randomUUID();
            assignment(entries, offline, GodType.FUNGAL, "FOLLOWER");
            UUID cultivated = UUID.randomUUID();
            assignment(entries, cultivated, GodType.PLANT, "FOLLOWER");
            UUID converted = UUID.randomUUID();
            assignment(entries, converted, GodType.UNDEATH, "FOLLOWER");
            UUID god = UUID.randomUUID();
            assignment(entries, god, GodType.FIRE, "GOD");
            old.put("assignments", entries);

            CyriVanSavedData data = load(h, old);
            // Installed under the same key that the finally block restores, so the logins below
            // run against this fixture.
            storage.set("cyrivan_assignments", data);
            h.assertTrue(data.isDirty(), "The offline migration snapshot must be saved");
            // One qualifying entry for every current faith.
            for (GodType faith : GodType.values()) {
                FakePlayer p = player(h, ids.get(faith), players);
                login(p);
                // A qualifying follower must end up with exactly the policy's legacy points for
                // their faith.
                h.assertTrue(SpiritCultivation.state(p).points() == SpiritCultivationPolicy.legacyFollowerPoints(faith),
                        "Minimum legacy grant must match " + faith.id());
                for (GodAbility ability : GodAbility.forAlignment(faith, true)) {
                    h.assertTrue(SpiritCultivation.allowed(p, ability), "Old followers must keep " + ability.id());
                }
                // Losing even one point must not make the one-time grant reassert.
                p.getPersistentData().getCompound("cyrivan_spirit_cultivation").putInt("points", 1);
                // The points were just forced down to 1 in the player's persistent data. A second
                // login must keep 1, and the world-side record for this UUID must now be empty.
                login(p);
                h.assertTrue(SpiritCultivation.state(p).points() == 1, "Repeated login must not undo cultivation loss");
                h.assertTrue(data.legacySpiritCultivation(p.getUUID()).isEmpty(), "The grant must be consumed once");
            }

            // This UUID has a PLANT record, but the player already carries WATER progress of 90
            // points, which must survive login untouched.
            FakePlayer p = player(h, cultivated, players);
            CompoundTag progress = new CompoundTag();
            progress.putString("faith", GodType.WATER.id());
            progress.putInt("points", 90);
            p.getPersistentData().put("cyrivan_spirit_cultivation", progress);
            login(p);
            h.assertTrue(SpiritCultivation.state(p).faith() == GodType.WATER &&
                    SpiritCultivation.state(p).points() == 90,
                    "Existing foreign cultivation must not be overwritten");

            // The UUID is random and is only made a follower after the migration, so it has no
            // legacy record and must start at 0.
            FakePlayer fresh = player(h, UUID.randomUUID(), players);
            data.setFollower(fresh.getUUID(), GodType.WIND);
            login(fresh);
            h.assertTrue(SpiritCultivation.state(fresh).points() == 0, "A new follower in an upgraded world must start at zero");

            // The old record says UNDEATH; switching to FIRE before the first login must leave 0
            // points.
            data.setFollower(converted, GodType.FIRE);
            FakePlayer changed = player(h, converted, players);
            login(changed);
            h.assertTrue(SpiritCultivation.state(changed).points() == 0, "Changing faith before login must cancel a stale old-faith grant");

            // A GOD-role entry must give no points and must stay a god.
            FakePlayer divine = player(h, god, players);
            login(divine);
            h.assertTrue(SpiritCultivation.state(divine).points() == 0 && data.isGod(god),
                    "Godhood must not be converted into earned cultivation");

            CompoundTag saved = data.save(new CompoundTag(), h.getLevel().registryAccess());
            // The migration marker is written as version 1 and must survive the save.
            h.assertTrue(saved.getInt("spiritCultivationUpgradeVersion") == 1,
                    "Save must retain the migration version");
            // Reloading from the saved tag stands in for a world restart; the reloaded data
            // replaces the fixture in storage.
            CyriVanSavedData reloaded = load(h, saved);
            storage.set("cyrivan_assignments", reloaded);
            h.assertTrue(reloaded.legacySpiritCultivation(offline).orElse(null) == GodType.FUNGAL,
                    "Offline followers must remain eligible across saves");
            // The offline FUNGAL follower never logged in before the reload, so the grant is still
            // owed.
            FakePlayer late = player(h, offline, players);
            login(late);
            h.assertTrue(SpiritCultivation.state(late).points() == SpiritCultivationPolicy.legacyFollowerPoints(GodType.FUNGAL),
                    "An offline old follower must receive the grant when they return");
            // Earlier logins from the upgraded world must not be reclassified by reload.
            login(fresh);
            // The fresh follower logs in again after the reload and must still sit at 0.
            h.assertTrue(SpiritCultivation.state(fresh).points() == 0,
                    "Reload must not reclassify a new follower as legacy");

            // A missing player-save object cannot cause a repeated grant.
            FakePlayer blank = player(h, ids.get(GodType.WATER), players);
            // A new FakePlayer starts with empty persistent data, but the WATER grant was already
            // consumed in world data, so nothing is granted again.
            login(blank);
            h.assertTrue(SpiritCultivation.state(blank).points() == 0,
                    "A consumed grant must not repeat after reload even if player data is absent");

            // A world created with the new system records no legacy grants.
            CyriVanSavedData newWorld = new CyriVanSavedData();
            // A world created without any old assignments is saved and reloaded, and its follower
            // must not appear as a legacy grant.
            UUID newId = UUID.randomUUID();
            newWorld.setFollower(newId, GodType.WATER);
            CompoundTag newSave = newWorld.save(new CompoundTag(), h.getLevel().registryAccess());
            h.assertTrue(load(h, newSave).legacySpiritCultivation(newId).isEmpty(),
                    "Fresh worlds must not collect legacy grants");
            h.succeed();
        } finally {
            // Runs whether the test passes or fails, so no fake player or fixture data outlives
            // this batch.
            players.forEach(p -> {
                SpiritCultivation.clear(p);
                p.discard();
            });
            storage.set("cyrivan_assignments", original);
        }
    }

}
