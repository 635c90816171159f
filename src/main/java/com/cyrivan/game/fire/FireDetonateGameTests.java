/*
 * Game tests for fire brands and Detonate, each run inside a Fixture that builds a survival Fire
 * follower, clears a block region to air and spawns stationary high-health cows ahead of the
 * caster. Time is driven by hand. Fixture.tick raises the world game time one tick at a time and
 * runs the detonation tick for the caster, so brand deadlines and windups advance without the
 * server loop. try-with-resources runs close even when an assertion throws. close clears the
 * caster's logic state, discards spawned entities, restores the original blocks and resets the
 * game time.
 */
package com.cyrivan.game.fire;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.ability.GodAbilityLogic;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for Detonate and fire brands. */
@GameTestHolder("cyrivan_detonate_test")
@PrefixGameTestTemplate(false)
public final class FireDetonateGameTests {
    private FireDetonateGameTests() {}

    /**
     * With 400 health, repeated blasts never kill the cow. hits counts every hurt call, including
     * ones the base class then rejects, so a double hit always shows up. No AI and no gravity keep
     * it where it was placed.
     */
    private static class CountingCow extends Cow {
        int hits;
        CountingCow(ServerLevel level) {
            super(EntityType.COW, level);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(400);
            setHealth(400);
            setNoAi(true);
            setNoGravity(true);
        }
        @Override public boolean hurt(DamageSource source, float amount) { hits++; return super.hurt(source, amount); }
    }

    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final BlockPos origin;
        final ServerPlayer caster;
        final FakePlayer network;
        /**
         * Game time at setup, written back in close because tick moves the shared world clock.
         */
        final long time;
        final List<Entity> entities = new ArrayList<>();
        /**
         * Insertion-ordered record of each touched position's original state, replayed in close.
         */
        final LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();

        Fixture(GameTestHelper h) throws Exception {
            level = h.getLevel();
            origin = h.absolutePos(new BlockPos(2, 2, 4));
            time = level.getGameTime();
            // Clears a 21 by 6 by 9 region, from 2 blocks behind the origin to 18 ahead along x,
            // so cows up to 14.2 blocks ahead have open sight lines.
            for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-2, 0, -4), origin.offset(18, 5, 4)))
                put(pos, Blocks.AIR.defaultBlockState());
            GameProfile profile = new GameProfile(UUID.randomUUID(), "detonate-test");
            caster = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
            network = new FakePlayer(level, profile);
            // The real player borrows the FakePlayer's connection, and the connection's player is
            // pointed back at the caster so packets sent to the caster go through it.
            caster.connection = network.connection;
            caster.connection.player = caster;
            caster.setGameMode(GameType.SURVIVAL);
            caster.moveTo(Vec3.atBottomCenterOf(origin));
            // Yaw -90 faces positive x, where every test places its cows.
            caster.setYRot(-90);
            // Spawn invulnerability is zeroed through reflection so Detonate's self-damage can
            // lower the caster's health.
            var field = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            field.setAccessible(true); field.setInt(caster, 0);
            // Saved data marks the caster as a Fire follower with 100 faith; the stage test later
            // switches this to Water mid-windup.
            CyriVanSavedData.get(level).setFollower(caster.getUUID(), GodType.FIRE);
            CyriVanSavedData.get(level).setFaith(caster.getUUID(), 100);
            var cultivation = new CompoundTag();
            cultivation.putString("faith", "fire");
            cultivation.putInt("points", 1000000);
            caster.getPersistentData().put("cyrivan_spirit_cultivation", cultivation);
        }

        /**
         * Offsets are relative to the caster's position, so positive x is straight ahead.
         */
        CountingCow cow(double x, double z) {
            CountingCow cow = new CountingCow(level);
            cow.moveTo(caster.position().add(x, 0, z));
            level.addFreshEntity(cow);
            entities.add(cow);
            return cow;
        }

        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps only the first recorded state, so stone placed over
            // already-cleared air still restores the pre-test block.
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, state, 3);
        }

        void tick(int count) {
            for (int i = 0; i < count; i++) {
                // Advances the overworld clock that the test level's getGameTime reads. This loop
                // never calls the brand tick, so expiry is only seen when get checks the deadline.
                level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1);
                FireDetonateLogic.tick(caster);
            }
        }

        @Override public void close() {
            // Clears every static map keyed on the caster so later tests start from empty state.
            FireDetonateLogic.clearOwner(caster.getUUID());
            FireBrandLogic.clearOwner(caster.getUUID());
            GodFireLogic.clearPlayerFireState(caster.getUUID());
            CyriVanSavedData.get(level).clearGod(caster.getUUID());
            entities.forEach(Entity::discard);
            caster.getTextFilter().leave();
            caster.discard();
            network.discard();
            blocks.forEach((pos, state) -> level.setBlock(pos, state, 3));
            level.getServer().getWorldData().overworldData().setGameTime(time);
        }
    }

    @GameTest(template = "empty", batch = "detonate_clock")
    public static void brandsUseWorldTimeNotUnrelatedEntityAges(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            CountingCow cow = f.cow(4, 0);
            // Large, unrelated tickCount values show that expiry does not depend on either
            // entity's age.
            f.caster.tickCount = 15_000;
            cow.tickCount = 400_000;
            h.assertTrue(FireBrandLogic.apply(f.caster, cow, 1) == 1, "Brand must apply");
            FireBrandLogic.tick(cow);
            h.assertTrue(FireBrandLogic.get(f.caster, cow) != null, "Different entity ages must not erase brand");
            // After 199 ticks the clock is one short of the deadline; the next tick reaches it and
            // get's inclusive check removes the brand, so these assertions fix the duration at 200
            // ticks.
            f.tick(199);
            h.assertTrue(FireBrandLogic.get(f.caster, cow) != null, "Brand lasts ten seconds");
            f.tick(1);
            h.assertTrue(FireBrandLogic.get(f.caster, cow) == null, "Brand expires at world-time deadline");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "detonate_chain")
    public static void chainConsumesAtMostSixBrandsAndDamagesEachVictimOnce(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            ArrayList<CountingCow> cows = new ArrayList<>();
            // Nine cows in a line, 1.4 blocks apart from 3 to 14.2 blocks ahead; only the first
            // gets 3 stacks, the rest 1.
            for (int i = 0; i < 9; i++) {
                CountingCow cow = f.cow(3 + i * 1.4, 0);
                cows.add(cow);
                FireBrandLogic.apply(f.caster, cow, i == 0 ? 3 : 1);
            }
            // Activation returns 1 once a branded target is acquired; the blasts themselves play
            // out over the following ticks.
            h.assertTrue(FireDetonateLogic.activate(f.caster, false) == 1, "Branded target must activate");
            f.tick(40);
            int consumed = 0;
            for (CountingCow cow : cows) {
                // A missing brand counts as consumed. At 40 ticks, expiry (200 ticks in the clock
                // test) cannot account for it.
                if (FireBrandLogic.get(f.caster, cow) == null) consumed++;
                h.assertTrue(cow.hits <= 1, "Overlapping blasts must never hit a victim twice");
            }
            h.assertTrue(consumed == 6, "Exactly six reachable brands may be consumed, got " + consumed);
            // Health staying at 20 shows that a cast at range costs the caster nothing, and
            // isDetonating must report no active damage context afterwards.
            h.assertTrue(f.caster.getHealth() == 20 && !FireDetonateLogic.isDetonating(),
                    "Remote cast is safe and damage context is released");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "detonate_cover")
    public static void solidCoverBlocksBothTargetAcquisitionAndBlastDamage(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            CountingCow root = f.cow(3, 0);
            CountingCow hidden = f.cow(5, 0);
            FireBrandLogic.apply(f.caster, root, 3);
            FireBrandLogic.apply(f.caster, hidden, 1);
            // Root's block is origin+3 and hidden's is origin+5, so stone filling origin+4 across
            // z -2..2 and five blocks high separates them.
            for (BlockPos pos : BlockPos.betweenClosed(f.origin.offset(4, 0, -2), f.origin.offset(4, 4, 2)))
                f.put(pos, Blocks.STONE.defaultBlockState());
            h.assertTrue(FireDetonateLogic.activate(f.caster, false) == 1, "Near-side root remains visible");
            f.tick(30);
            h.assertTrue(root.hits == 1 && hidden.hits == 0 && FireBrandLogic.get(f.caster, hidden) != null,
                    "Wall must stop damage and chaining");
            // Root's brand was consumed and hidden is behind stone, so a second cast finds no
            // target and returns 0.
            h.assertTrue(FireDetonateLogic.activate(f.caster, false) == 0, "Cannot acquire a brand through cover");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "detonate_allies")
    public static void tamedCreaturesAndScoreboardAlliesAreNotBrandedOrHurt(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            CountingCow root = f.cow(3, 0), ally = f.cow(3, 1);
            var scoreboard = f.level.getScoreboard();
            var team = scoreboard.addPlayerTeam("fire-" + f.caster.getId());
            // The try/finally removes the team even if an assertion throws, before the Fixture
            // closes.
            try {
                scoreboard.addPlayerToTeam(f.caster.getScoreboardName(), team);
                scoreboard.addPlayerToTeam(ally.getScoreboardName(), team);
                Wolf wolf = EntityType.WOLF.create(f.level);
                // The wolf is tamed by a random UUID, not the caster, so the test shows a tamed
                // creature is refused whoever owns it.
                wolf.setTame(true, false);
                wolf.setOwnerUUID(UUID.randomUUID());
                wolf.moveTo(root.position().add(0, 0, -1));
                wolf.setNoAi(true);
                f.level.addFreshEntity(wolf);
                f.entities.add(wolf);
                float hp = wolf.getHealth();
                // apply returns 0 when the enemy check rejects the target, before any brand is
                // stored.
                h.assertTrue(FireBrandLogic.apply(f.caster, ally, 3) == 0
                        && FireBrandLogic.apply(f.caster, wolf, 3) == 0, "Allies and pets cannot be branded");
                FireBrandLogic.apply(f.caster, root, 3);
                FireDetonateLogic.activate(f.caster, false);
                f.tick(30);
                // The wolf is checked by health and fire state because it does not count hits.
                h.assertTrue(ally.hits == 0 && wolf.getHealth() == hp && !wolf.isOnFire(),
                        "Explosion and ignition must protect allies and pets");
            } finally { scoreboard.removePlayerTeam(team); }
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "detonate_activation")
    public static void noTargetCostsNothingAndPacketCrouchStateChoosesSelfCast(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            CyriVanSavedData data = CyriVanSavedData.get(f.level);
            int faith = data.getFaith(f.caster.getUUID());
            // With no branded target and crouch false, activation fails and must leave faith and
            // cooldown untouched.
            h.assertTrue(GodAbilityLogic.activateAbility(f.caster, GodAbility.DETONATE.id(), false) == 0,
                    "No-target cast must fail cleanly");
            h.assertTrue(data.getFaith(f.caster.getUUID()) == faith
                    && !GodSupportLogic.isOnCooldown(f.caster, GodAbility.DETONATE), "Miss cannot spend faith or cooldown");
            // The last argument carries crouch intent from the packet; the entity's shift flag
            // stays false, so only the argument can select self-cast.
            h.assertTrue(!f.caster.isShiftKeyDown(), "Test must use packet crouch intent, not entity metadata");
            h.assertTrue(GodAbilityLogic.activateAbility(f.caster, GodAbility.DETONATE.id(), true) == 1,
                    "Explicit crouch must self-cast without a brand");
            f.tick(10);
            // The self-cast health cost must leave the caster below 20 but at 4 or more.
            h.assertTrue(f.caster.getHealth() < 20 && f.caster.getHealth() >= 4,
                    "Self-cast alone pays bounded health cost");
            h.assertTrue(data.getFaith(f.caster.getUUID()) < faith
                    && GodSupportLogic.isOnCooldown(f.caster, GodAbility.DETONATE),
                    "Successful cast pays normal faith and cooldown");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "detonate_cleanup")
    public static void clearedOrMissingTargetsCannotProduceDelayedGhostDamage(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            CountingCow root = f.cow(3, 0), neighbor = f.cow(3, 1);
            FireBrandLogic.apply(f.caster, root, 3);
            FireDetonateLogic.activate(f.caster, false);
            // Discarding the root during windup must stop its blast from hitting the neighbor one
            // block away.
            root.discard();
            f.tick(30);
            h.assertTrue(neighbor.hits == 0, "Removed targets must not detonate at an old location");
            FireBrandLogic.apply(f.caster, neighbor, 3);
            FireDetonateLogic.activate(f.caster, false);
            // Clearing only the detonation state for the owner must cancel the queued blast.
            FireDetonateLogic.clearOwner(f.caster.getUUID());
            f.tick(30);
            h.assertTrue(neighbor.hits == 0, "Owner cleanup must cancel pending damage");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "detonate_soulfire")
    public static void soulfireDoublesOnceWithoutBaptismOrAnotherEcho(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            CountingCow ordinary = f.cow(3, 0);
            FireBrandLogic.apply(f.caster, ordinary, 3);
            FireDetonateLogic.activate(f.caster, false);
            f.tick(30);
            // Baseline damage from a plain 3-stack detonation on a 400-health cow.
            float normal = 400 - ordinary.getHealth();
            // Each measured cow is discarded so the next cast has a single target at the same
            // spot.
            ordinary.discard();
            // Turns on overdrive so the next apply records soul as true through isFireOverdrive.
            h.assertTrue(GodFireLogic.activateFireAbility(f.caster,
                    CyriVanSavedData.get(f.level).getAlignment(f.caster.getUUID()).orElseThrow(),
                    "fire_overdrive") == 1, "Soulfire mode must activate");
            CountingCow soul = f.cow(3, 0);
            FireBrandLogic.apply(f.caster, soul, 3);
            FireDetonateLogic.activate(f.caster, false);
            f.tick(30);
            // Damage must be twice the baseline within 0.01, not more.
            h.assertTrue(Math.abs(400 - soul.getHealth() - normal * 2) < 0.01,
                    "Soulfire must double the controlled hit exactly once");
            soul.discard();
            // Multiplies every hit by 10, so the Baptism and echo checks run with much larger
            // damage.
            class AmplifiedCow extends CountingCow {
                AmplifiedCow(ServerLevel level) { super(level); }
                @Override public boolean hurt(DamageSource source, float amount) { return super.hurt(source, amount * 10); }
            }
            AmplifiedCow amplified = new AmplifiedCow(f.level);
            amplified.moveTo(f.caster.position().add(3, 0, 0));
            f.level.addFreshEntity(amplified);
            f.entities.add(amplified);
            FireBrandLogic.apply(f.caster, amplified, 3);
            FireDetonateLogic.activate(f.caster, false);
            f.tick(30);
            // Private static maps are read by reflection: NEXT_CAST must hold no entry for the
            // caster, and ECHOES none for the amplified cow.
            var baptism = BaptismFireLogic.class.getDeclaredField("NEXT_CAST");
            baptism.setAccessible(true);
            var echoes = SoulfireEchoLogic.class.getDeclaredField("ECHOES");
            echoes.setAccessible(true);
            h.assertTrue(!((Map<?, ?>) baptism.get(null)).containsKey(f.caster),
                    "Even amplified Detonate damage cannot trigger Baptism");
            h.assertTrue(!((Map<?, ?>) echoes.get(null)).containsKey(amplified) && amplified.hits == 1,
                    "Detonate cannot add another Soulfire echo or repeated hit");
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "detonate_stages")
    public static void lowerStagesDoNotChainAndFaithLossCancelsWindup(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            CountingCow root = f.cow(3, 0), neighbor = f.cow(3, 1);
            // A 2-stack root gives a shockwave that hits the neighbor but leaves its 1-stack brand
            // in place.
            FireBrandLogic.apply(f.caster, root, 2);
            FireBrandLogic.apply(f.caster, neighbor, 1);
            FireDetonateLogic.activate(f.caster, false);
            f.tick(30);
            h.assertTrue(root.hits == 1 && neighbor.hits == 1 && FireBrandLogic.get(f.caster, neighbor) != null,
                    "Two-stack shockwave damages nearby enemies but does not consume or propagate their brands");
            root.discard(); neighbor.discard();
            CountingCow next = f.cow(3, 0);
            FireBrandLogic.apply(f.caster, next, 3);
            FireDetonateLogic.activate(f.caster, false);
            // Switching the caster to Water after activation but before any tick must cancel the
            // windup.
            CyriVanSavedData.get(f.level).setFollower(f.caster.getUUID(), GodType.WATER);
            f.tick(30);
            h.assertTrue(next.hits == 0, "Losing Fire alignment during windup must cancel the blast");
        }
        h.succeed();
    }
}
