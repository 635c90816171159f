/*
 * Checks that Undeath servants stop treating corpses as targets on each targeting path while
 * living enemies and player actions stay unaffected. Servants here are owned mobs and temporary
 * summons that inherit an owner's allegiance. The paths covered are native attack checks,
 * setTarget, brain memories, neutral anger, commanded chasing and incoming-damage events. A
 * Fixture makes a fake player an Undeath follower and spawns mobs beside it with AI off. Its
 * down() turns a mob into a corpse that is still alive with positive health. Every test is
 * synchronous and closes its fixture through try-with-resources.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodCombatLogic;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.Arrow;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Corpse targeting and lingering-pursuit behavior against the real Minecraft targeting entry points. */
@GameTestHolder("cyrivan_undeath_rewards_test")
@PrefixGameTestTemplate(false)
public final class UndeathCorpseTargetGameTests {
    private UndeathCorpseTargetGameTests() {}

    /**
     * Unlike the preference tests' fixture, this one does not add the owner to the server's player
     * map, and mob() spawns each mob into the level at once.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final FakePlayer owner;
        final List<Mob> mobs = new ArrayList<>();

        Fixture(GameTestHelper helper) {
            h = helper;
            owner = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "corpse-target"));
            owner.moveTo(h.absolutePos(new BlockPos(3, 3, 3)).getBottomCenter());
            CyriVanSavedData.get(h.getLevel()).setFollower(owner.getUUID(), GodType.UNDEATH);
        }

        <T extends Mob> T mob(EntityType<T> type, boolean owned) {
            T mob = type.create(h.getLevel());
            // Every mob spawns at the same point, offset (2, 0, 2) from the owner, so distance
            // plays no part in any check.
            mob.moveTo(owner.position().add(2.0D, 0.0D, 2.0D));
            mob.setNoAi(true);
            // Ownership here is only the owner UUID in persistent data. No experience multiplier
            // is written and no minion stats are initialized.
            if (owned) mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), owner.getUUID());
            h.getLevel().addFreshEntity(mob);
            mobs.add(mob);
            return mob;
        }

        /**
         * Zeroing health presents the mob as just killed when maybeCreateUndeathCorpse runs with
         * the owner as killer. Restoring 1 HP afterwards leaves an entity that is both alive and a
         * corpse, the state every targeting check below must handle. The assertion fails the test
         * at once if either half does not hold.
         */
        void down(Mob mob) {
            mob.setHealth(0.0F);
            GodUndeathLogic.maybeCreateUndeathCorpse(owner, mob);
            mob.setHealth(1.0F); // Restore positive HP so the corpse stays alive and visible.
            h.assertTrue(mob.isAlive() && GodUndeathLogic.isUndeathCorpse(mob),
                "Fixture must reproduce a visible corpse with positive HP");
        }

        /**
         * Clears corpse state and registry entries for every tracked mob, empties the owner's
         * dormant minions, clears its god and discards it. Mobs made outside mob() are not
         * tracked.
         */
        @Override public void close() {
            for (Mob mob : mobs) {
                GodUndeathLogic.clearUndeathCorpse(mob.getUUID());
                UndeathMinionRegistry.forget(mob);
                mob.discard();
            }
            CyriVanWorldData.get(h.getLevel()).replaceDormantUndeathMinions(owner.getUUID(), List.of());
            CyriVanSavedData.get(h.getLevel()).clearGod(owner.getUUID());
            owner.discard();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 60, batch = "corpse_targets")
    public static void ordinaryAndTemporaryServantsRejectBodiesButCanStillTargetEnemies(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Cow body = f.mob(EntityType.COW, false);
            f.down(body);
            Cow enemy = f.mob(EntityType.COW, false);
            // The evoker is owned directly. The vex has no owner UUID and gains allegiance only
            // through inherit from its evoker parent.
            Evoker parent = f.mob(EntityType.EVOKER, true);
            Vex child = f.mob(EntityType.VEX, false);
            child.setOwner(parent);
            h.assertTrue(UndeathSummonAllegiance.inherit(child, parent), "Temporary summon must inherit allegiance");
            // For each of the five servants, the corpse must fail the native canAttack check, be
            // dropped when set as target, and be rejected as a command target. A live cow set
            // right afterwards must stick, so the rejection depends on the body, not on a blanket
            // block.
            for (Monster servant : List.of(f.mob(EntityType.ZOMBIE, true), f.mob(EntityType.SKELETON, true),
                f.mob(EntityType.WITCH, true), parent, child)) {
                h.assertTrue(!servant.canAttack(body), "Native attack checks must reject corpses for " + servant.getType());
                servant.setTarget(body);
                h.assertTrue(servant.getTarget() == null, "Target event must reject bodies even for custom AI");
                h.assertTrue(!GodCombatLogic.isValidUndeathMinionTarget(f.owner, f.owner, servant, body, 32.0D),
                    "Command target must reject bodies");
                servant.setTarget(enemy);
                h.assertTrue(servant.getTarget() == enemy, "Living enemies must still be targetable");
            }

            // An unowned zombie is the control: ignoresTarget must be false for it. friendly must
            // also be false, so corpses are ignored without counting as allies.
            Zombie wild = f.mob(EntityType.ZOMBIE, false);
            h.assertTrue(!UndeathAllegianceLogic.ignoresTarget(wild, body), "This ownership rule must not change wild targeting");
            h.assertTrue(!UndeathAllegianceLogic.friendly(parent, body), "Ignoring bodies must not make them team allies");
            h.succeed();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 60, batch = "corpse_targets")
    public static void convertingCurrentTargetClearsRetaliationAndStopsCommandedChasing(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Zombie servant = f.mob(EntityType.ZOMBIE, true);
            Cow victim = f.mob(EntityType.COW, false);
            // The servant starts with victim as target and last attacker and in attack posture.
            // After victim is downed, clearFriendlyTargets must drop all three and leave
            // navigation done.
            servant.setTarget(victim);
            servant.setLastHurtByMob(victim);
            servant.setAggressive(true);
            h.assertTrue(servant.getTarget() == victim, "Fixture must start with an active target");

            f.down(victim);
            UndeathAllegianceLogic.clearFriendlyTargets(servant);
            h.assertTrue(servant.getTarget() == null && servant.getLastHurtByMob() == null,
                "Downed target and retaliation must clear");
            h.assertTrue(servant.getNavigation().isDone() && !servant.isAggressive(), "Chasing and attack posture must stop");
            // Focusing again on the already-downed victim models a command issued before the
            // conversion. It must neither restore the target nor start navigation.
            GodUndeathLogic.focusUndeathMinionOnTarget(servant, victim, 1.0D);
            h.assertTrue(servant.getTarget() == null && servant.getNavigation().isDone(), "A stale command must not restart chasing");

            Cow enemy = f.mob(EntityType.COW, false);
            // A fresh live cow shows that focusing still works after a rejected command.
            GodUndeathLogic.focusUndeathMinionOnTarget(servant, enemy, 1.0D);
            h.assertTrue(servant.getTarget() == enemy, "A new living target must remain available");
            h.succeed();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 60, batch = "corpse_targets")
    public static void brainAndNeutralAngerForgetBodiesWithoutResettingLivingEnemies(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Warden warden = f.mob(EntityType.WARDEN, true);
            Cow victim = f.mob(EntityType.COW, false);
            // Attack, roar, walk and look memories plus anger all point at victim. Clearing the
            // warden below takes both clearFriendlyTargets and
            // UndeathWardenLogic.clearFriendlyMemories.
            Brain<Warden> brain = warden.getBrain();
            brain.setMemory(MemoryModuleType.ATTACK_TARGET, victim);
            brain.setMemory(MemoryModuleType.ROAR_TARGET, victim);
            brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(new EntityTracker(victim, false), 1.0F, 1));
            brain.setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(victim, true));
            warden.increaseAngerAt(victim, 100, false);

            // The piglin covers generic brain anger memories. The zombified piglin covers
            // persistent neutral anger, with 100 ticks remaining.
            Piglin piglin = f.mob(EntityType.PIGLIN, true);
            piglin.getBrain().setMemory(MemoryModuleType.ANGRY_AT, victim.getUUID());
            piglin.getBrain().setMemory(MemoryModuleType.HURT_BY_ENTITY, victim);
            ZombifiedPiglin neutral = f.mob(EntityType.ZOMBIFIED_PIGLIN, true);
            neutral.setPersistentAngerTarget(victim.getUUID());
            neutral.setRemainingPersistentAngerTime(100);

            f.down(victim);
            UndeathAllegianceLogic.clearFriendlyTargets(warden);
            UndeathWardenLogic.clearFriendlyMemories(warden);
            UndeathAllegianceLogic.clearFriendlyTargets(piglin);
            UndeathAllegianceLogic.clearFriendlyTargets(neutral);

            h.assertTrue(!brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && !brain.hasMemoryValue(MemoryModuleType.ROAR_TARGET)
                && !brain.hasMemoryValue(MemoryModuleType.WALK_TARGET)
                && !brain.hasMemoryValue(MemoryModuleType.LOOK_TARGET), "Brain attack and pursuit memories must clear");
            h.assertTrue(!warden.canTargetEntity(victim), "Warden native targeting must reject bodies");
            // setAttackTarget offers the corpse through the warden's own path, and the attack
            // memory must stay empty afterwards.
            warden.setAttackTarget(victim);
            h.assertTrue(!brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET), "Native retaliation must not restore a corpse target");
            h.assertTrue(!piglin.getBrain().hasMemoryValue(MemoryModuleType.ANGRY_AT)
                && !piglin.getBrain().hasMemoryValue(MemoryModuleType.HURT_BY_ENTITY), "Generic anger memories must clear");
            h.assertTrue(neutral.getPersistentAngerTarget() == null && neutral.getRemainingPersistentAngerTime() == 0,
                "Neutral anger must clear");

            Cow enemy = f.mob(EntityType.COW, false);
            // A live cow written into the attack memory must survive another clearFriendlyTargets,
            // so clearing removes only corpse targets.
            brain.setMemory(MemoryModuleType.ATTACK_TARGET, enemy);
            UndeathAllegianceLogic.clearFriendlyTargets(warden);
            h.assertTrue(brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == enemy,
                "Living enemy memories must remain");
            h.succeed();
        }
    }

    @GameTest(template = "empty", timeoutTicks = 60, batch = "corpse_targets")
    public static void lingeringSummonProjectilesCannotHarmCorpsesButPlayerInteractionsAreUnchanged(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Cow body = f.mob(EntityType.COW, false);
            f.down(body);
            Skeleton servant = f.mob(EntityType.SKELETON, true);
            // The arrow is created but never added to the level. It exists only as an owned
            // indirect damage source.
            Arrow arrow = EntityType.ARROW.create(h.getLevel());
            arrow.setOwner(servant);
            // Three servant sources are tried: melee, an arrow with the skeleton as shooter, and
            // an arrow with a null shooter where only the arrow's own owner links it to the
            // servant. damage must cancel each 4-point incoming event on the corpse.
            for (DamageSource source : List.of(h.getLevel().damageSources().mobAttack(servant),
                h.getLevel().damageSources().arrow(arrow, servant), h.getLevel().damageSources().arrow(arrow, null))) {
                LivingIncomingDamageEvent hit = new LivingIncomingDamageEvent(body, new DamageContainer(source, 4.0F));
                UndeathSummonAllegiance.damage(hit);
                h.assertTrue(hit.isCanceled(), "Direct and indirect servant hits on corpses must be blocked");
            }

            // A player attack on the same corpse must pass, so the guard applies only to
            // servant-caused damage.
            LivingIncomingDamageEvent playerHit = new LivingIncomingDamageEvent(body,
                new DamageContainer(f.owner.damageSources().playerAttack(f.owner), 4.0F));
            UndeathSummonAllegiance.damage(playerHit);
            h.assertTrue(!playerHit.isCanceled(), "This servant guard must not block player corpse interactions");

            Cow enemy = f.mob(EntityType.COW, false);
            // Servant melee against a live cow must pass, so the guard applies only when the
            // target is a corpse.
            LivingIncomingDamageEvent normalHit = new LivingIncomingDamageEvent(enemy,
                new DamageContainer(h.getLevel().damageSources().mobAttack(servant), 4.0F));
            UndeathSummonAllegiance.damage(normalHit);
            h.assertTrue(!normalHit.isCanceled(), "Servants must still be able to damage live enemies");
            h.succeed();
        }
    }
}
