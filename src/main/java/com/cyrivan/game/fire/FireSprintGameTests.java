/*
 * Game tests for the fire god's held sprint. Each test builds a Fixture, which clears a strip of
 * air, spawns a real survival ServerPlayer that follows the fire god with 100 faith, and drives
 * the sprint by hand. Per tick it advances game time, optionally moves the player, optionally
 * sends a held-key heartbeat through FireSprintLogic.control, then calls FireSprintLogic.tick.
 * Assertions check faith upkeep, the speed modifier, cooldowns and how many times the counting
 * Target creatures are hurt. Closing the Fixture restores blocks and game time and clears the
 * player's static fire, brand, cooldown and god state.
 */
package com.cyrivan.game.fire;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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

/**
 * Every test uses the "empty" template and its own batch name, so the tests run in separate
 * batches.
 */
@GameTestHolder("cyrivan_sprint_test") @PrefixGameTestTemplate(false) public final class FireSprintGameTests {
    private FireSprintGameTests(){}
    /**
     * Cow used as a blast dummy: hits counts every hurt call, and multiplier scales the damage
     * before vanilla handling sees it.
     */
    private static final class Target extends Cow { int hits; float multiplier=1.0F;
        /**
         * 200 health leaves room for large scaled hits without dying. With no AI and no gravity
         * the target stays exactly where the test places it, so contact distances stay fixed.
         */
        Target(ServerLevel level){super(EntityType.COW,level);getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);setHealth(200.0F);setNoAi(true);setNoGravity(true);}
        /**
         * hits goes up even when the super call rejects the damage, so it counts attempts, not
         * damage that landed.
         */
        @Override public boolean hurt(DamageSource source,float amount){hits++;return super.hurt(source,amount*multiplier);}
    }
    /**
     * Owns all temporary world changes for one test. Use it in try-with-resources so close runs
     * even when an assertion throws.
     */
    private static final class Fixture implements AutoCloseable {
        /**
         * clock is the game time at setup, written back on close because tick moves the world's
         * time forward.
         */
        final ServerLevel level; final ServerPlayer player; final FakePlayer network; final BlockPos origin; final long clock;
        /**
         * blocks keeps insertion order and maps each position to the state it had before the test
         * first touched it.
         */
        final ArrayList<Entity> entities=new ArrayList<>(); final LinkedHashMap<BlockPos,BlockState> blocks=new LinkedHashMap<>();
        Fixture(GameTestHelper h) throws Exception {
            // origin is the relative position (3,2,4) converted to world coordinates, and the
            // player stands on it.
            level=h.getLevel(); origin=h.absolutePos(new BlockPos(3,2,4)); clock=level.getGameTime();
            // Clears a 27 by 6 by 9 region (x from -4 to +22) so nothing blocks the run. At 0.1
            // blocks per moving tick, the longest run of 160 ticks covers 16 blocks, which stays
            // inside the cleared stretch.
            for (BlockPos pos:BlockPos.betweenClosed(origin.offset(-4,0,-4),origin.offset(22,5,4))) put(pos,Blocks.AIR.defaultBlockState());
            // The FakePlayer shares the profile and exists to supply a network connection. The
            // real ServerPlayer below borrows that connection.
            GameProfile profile=new GameProfile(UUID.randomUUID(),"sprint-test"); network=new FakePlayer(level,profile);
            // The borrowed connection is pointed back at the real player, so packets and lookups
            // through it resolve to the tested entity and not the fake one.
            player=new ServerPlayer(level.getServer(),level,profile,ClientInformation.createDefault()); player.connection=network.connection; player.connection.player=player;
            player.setGameMode(GameType.SURVIVAL); player.moveTo(Vec3.atBottomCenterOf(origin));
            // Zeroing spawn protection through reflection means a blast that reached the caster
            // would actually lower health. Without it, the "no self-damage" assertions could pass
            // only because the damage was ignored.
            Field invulnerable=ServerPlayer.class.getDeclaredField("spawnInvulnerableTime"); invulnerable.setAccessible(true); invulnerable.setInt(player,0);
            // Makes the player a fire follower with 100 faith. The drain assertions count down
            // from this value.
            data().setFollower(player.getUUID(),GodType.FIRE); data().setFaith(player.getUUID(),100);
            // Cultivation record stored under the persistent-data key below. It is rebuilt for
            // every fixture and does not carry over between tests.
            CompoundTag cultivation=new CompoundTag(); cultivation.putString("faith","fire"); cultivation.putInt("points",12000);
            player.getPersistentData().put("cyrivan_spirit_cultivation",cultivation);
        }
        /**
         * Looks up the saved data fresh on every call rather than caching it.
         */
        CyriVanSavedData data(){return CyriVanSavedData.get(level);}
        /**
         * Spawns a Target offset from the player's current position on the same y level and
         * registers it for discarding on close.
         */
        Target target(double x,double z){Target target=new Target(level);target.moveTo(player.position().add(x,0.0,z));level.addFreshEntity(target);entities.add(target);return target;}
        /**
         * putIfAbsent keeps only the first original state, so placing a block twice at the same
         * position still restores the pre-test block. Flag 3 updates neighbours and clients.
         */
        void put(BlockPos pos,BlockState state){blocks.putIfAbsent(pos.immutable(),level.getBlockState(pos));level.setBlock(pos,state,3);}
        /**
         * Advances the game time before calling the sprint logic, so each call sees a new tick.
         * Per tick, a move shifts the player 0.1 blocks along +x, and a heartbeat is
         * control(player,true,false). For example, 20 moving ticks carry the player 2.0 blocks.
         */
        void tick(int count,boolean move,boolean heartbeat){for(int i=0;i<count;i++){level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime()+1L);if(move)player.moveTo(player.position().add(0.1,0.0,0.0));if(heartbeat)FireSprintLogic.control(player,true,false);FireSprintLogic.tick(player);}}
        /**
         * True while the sprint's own speed modifier is on the player. Other speed modifiers do
         * not count.
         */
        boolean hasSpeed(){return player.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(FireSprintLogic.SPEED);}
        /**
         * Clears static per-UUID state first so later tests start fresh, then removes entities,
         * restores blocks in recorded order and rewinds the clock.
         */
        @Override public void close(){GodFireLogic.clearPlayerFireState(player.getUUID());GodSupportLogic.clearAbilityCooldowns(player.getUUID());FireBrandLogic.clearOwner(player.getUUID());data().clearGod(player.getUUID());entities.forEach(Entity::discard);player.getTextFilter().leave();player.discard();network.discard();blocks.forEach((pos,state)->level.setBlock(pos,state,3));level.getServer().getWorldData().overworldData().setGameTime(clock);}
    }
    /**
     * control(player,true,true) starts the sprint and returns 2, prepaying the first second: 100
     * becomes 99. Each later 20-tick interval costs one more than the last: 99 minus 2 is 97, then
     * minus 3 is 94. After 160 ticks, progress reads 161 and the bonus is capped at 1.5. The
     * cooldown is expected only once the sprint is released.
     */
    @GameTest(template="empty",batch="sprint_ramp") public static void speedAndFaithDrainRampWithoutStackingModifiers(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){h.assertTrue(FireSprintLogic.control(f.player,true,true)==2,"Holding must begin the sprint");h.assertTrue(f.data().getFaith(f.player.getUUID())==99,"First second is prepaid exactly once");f.tick(20,true,true);h.assertTrue(f.data().getFaith(f.player.getUUID())==97,"Second interval costs two faith");f.tick(20,true,true);h.assertTrue(f.data().getFaith(f.player.getUUID())==94,"Third interval costs three faith");f.tick(120,true,true);AttributeModifier speed=f.player.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(FireSprintLogic.SPEED);h.assertTrue(speed!=null&&speed.amount()==1.5&&FireSprintLogic.progress(f.player)==161,"Speed reaches a bounded 150% bonus");h.assertTrue(!GodSupportLogic.isOnCooldown(f.player,GodAbility.FIRE_DASH),"Cooldown begins at the end, not during the run");FireSprintLogic.control(f.player,false,false);h.assertTrue(!f.hasSpeed()&&GodSupportLogic.isOnCooldown(f.player,GodAbility.FIRE_DASH),"Release removes speed and starts cooldown");}h.succeed();}
    /**
     * After 80 ticks the target sits 1.0 block ahead, and the extra 0.5 step brings the player
     * into contact. The release is sent twice to prove that the second call does not blast again.
     * Health staying at 20 shows the caster was not hurt.
     */
    @GameTest(template="empty",batch="sprint_release") public static void releaseExplodesOnlyOnceWithoutHurtingCaster(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){FireSprintLogic.control(f.player,true,true);f.tick(80,true,true);Target target=f.target(1.0,0.0);f.player.moveTo(f.player.position().add(0.5,0.0,0.0));FireSprintLogic.control(f.player,false,false);FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==1&&target.getHealth()<200.0F&&f.player.getHealth()==20.0F,"Release must produce one controlled blast without self-damage");h.assertTrue(FireBrandLogic.get(f.player,target)!=null&&!FireDetonateLogic.isDetonating(),"Successful blast brands and releases damage context");h.assertTrue(FireSprintLogic.control(f.player,true,false)==0&&FireSprintLogic.progress(f.player)==0,"Heartbeat alone cannot restart a finished sprint");}h.succeed();}
    /**
     * With 1 faith, the prepay leaves 0. At the next interval the upkeep cannot be paid, and by
     * then the player has moved 2.0 blocks onto the target. So the sprint ends with exactly one
     * blast, and 25 further held ticks must not cast again or push faith below zero.
     */
    @GameTest(template="empty",batch="sprint_empty") public static void exhaustionEndsSprintWithOneBlast(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){f.data().setFaith(f.player.getUUID(),1);Target target=f.target(2.0,0.0);FireSprintLogic.control(f.player,true,true);f.tick(20,true,true);h.assertTrue(FireSprintLogic.progress(f.player)==0&&!f.hasSpeed()&&target.hits==1,"Unaffordable upkeep must remove speed and finish with a blast");f.tick(25,true,true);h.assertTrue(target.hits==1&&f.data().getFaith(f.player.getUUID())==0,"Held heartbeats cannot recast or make faith negative");}h.succeed();}
    /**
     * 21 ticks without a heartbeat must time the sprint out with no blast, even though the player
     * keeps moving. A release after that must find nothing left to detonate.
     */
    @GameTest(template="empty",batch="sprint_timeout") public static void missingHeartbeatCancelsWithoutAnOrphanExplosion(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){Target target=f.target(1.0,0.0);FireSprintLogic.control(f.player,true,true);f.tick(21,true,false);h.assertTrue(FireSprintLogic.progress(f.player)==0&&!f.hasSpeed()&&target.hits==0,"Interrupted control must not leave speed or a stray explosion");FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==0,"Late release cannot revive a canceled blast");}h.succeed();}
    /**
     * Switching the god mid-sprint must cancel it on the next tick. The second half starts through
     * activate directly and checks that clearPlayerFireState alone strips the modifier without a
     * blast.
     */
    @GameTest(template="empty",batch="sprint_cleanup") public static void faithChangeAndOwnerCleanupRemoveAllSprintState(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){FireSprintLogic.control(f.player,true,true);f.tick(10,true,true);Target target=f.target(1.0,0.0);f.data().setFollower(f.player.getUUID(),GodType.WATER);f.tick(1,true,true);h.assertTrue(!f.hasSpeed()&&target.hits==0,"Faith change cancels harmlessly");f.data().setFollower(f.player.getUUID(),GodType.FIRE);FireSprintLogic.activate(f.player);f.tick(5,true,true);GodFireLogic.clearPlayerFireState(f.player.getUUID());h.assertTrue(!f.hasSpeed()&&FireSprintLogic.progress(f.player)==0&&target.hits==0,"Logout/death cleanup removes modifiers without attacking");}h.succeed();}
    /**
     * The player holds the key for 21 ticks but never moves. The sprint must cancel with no blast.
     */
    @GameTest(template="empty",batch="sprint_idle") public static void standingStillCannotChargeACheapStationaryExplosion(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){Target target=f.target(1.5,0.0);FireSprintLogic.control(f.player,true,true);f.tick(21,false,true);h.assertTrue(!f.hasSpeed()&&FireSprintLogic.progress(f.player)==0&&target.hits==0,"Never moving must cancel rather than charge a stationary blast");}h.succeed();}
    /**
     * The stone column at x+1 (z from -1 to 1, five blocks high) sits between the player and
     * hidden, while visible is off to the side at z+2. The wolf is tamed to a random UUID, not to
     * the caster. sprintBurst is called directly with a charge of 160.
     */
    @GameTest(template="empty",batch="sprint_cover") public static void finishingBlastRespectsCoverAndTamedPets(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){Target hidden=f.target(2.0,0.0);Target visible=f.target(0.0,2.0);for(BlockPos pos:BlockPos.betweenClosed(f.origin.offset(1,0,-1),f.origin.offset(1,4,1)))f.put(pos,Blocks.STONE.defaultBlockState());Wolf wolf=EntityType.WOLF.create(f.level);wolf.setTame(true,false);wolf.setOwnerUUID(UUID.randomUUID());wolf.setNoAi(true);wolf.moveTo(f.player.position().add(-1.0,0.0,0.0));f.level.addFreshEntity(wolf);f.entities.add(wolf);float hp=wolf.getHealth();FireDetonateLogic.sprintBurst(f.player,160L);h.assertTrue(hidden.hits==0&&visible.hits==1&&wolf.getHealth()==hp&&!wolf.isOnFire(),"Cover and pets are safe from finishing blast");}h.succeed();}
    /**
     * The 5 moving ticks close the gap to the target from 1.0 block to 0.5 between centres. The 12
     * stationary ticks then stand for stopping, which must end the sprint with a blast even while
     * heartbeats continue.
     */
    @GameTest(template="empty",batch="sprint_stop") public static void actuallyStoppingMovementFinishesTheSprint(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){FireSprintLogic.control(f.player,true,true);f.tick(20,true,true);Target target=f.target(1.0,0.0);f.tick(5,true,true);f.tick(12,false,true);h.assertTrue(FireSprintLogic.progress(f.player)==0&&!f.hasSpeed()&&target.hits==1,"Stopping after running must burst even while the ability key stays held");}h.succeed();}
    /**
     * The clock jumps 21 ticks with no tick call, so the release arrives after the heartbeat
     * deadline. It must cancel rather than detonate.
     */
    @GameTest(template="empty",batch="sprint_late_release") public static void overdueReleaseCannotBeatTimeoutCleanupAndCauseAGhostBlast(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){FireSprintLogic.control(f.player,true,true);f.tick(5,true,true);Target target=f.target(1.0,0.0);f.level.getServer().getWorldData().overworldData().setGameTime(f.level.getGameTime()+21L);FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==0&&!f.hasSpeed(),"An already-expired release packet must cancel without exploding");}h.succeed();}
    /**
     * The target stands 1.5 blocks to the side of the path. Release without contact ends with no
     * blast but still starts the cooldown.
     */
    @GameTest(template="empty",batch="sprint_no_contact_release") public static void releasingNearAnEnemyWithoutHittingItDoesNotExplode(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){FireSprintLogic.control(f.player,true,true);f.tick(20,true,true);Target target=f.target(0.0,1.5);FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==0&&!f.hasSpeed()&&FireSprintLogic.progress(f.player)==0,"Travelling and releasing near an enemy must end quietly without contact");h.assertTrue(GodSupportLogic.isOnCooldown(f.player,GodAbility.FIRE_DASH),"Quiet release still starts the normal cooldown");}h.succeed();}
    /**
     * Two fixtures run one after the other. The first is closed before the second is built, so
     * each starts from 100 faith and clean static state.
     */
    @GameTest(template="empty",batch="sprint_no_contact_idle") public static void stoppingOrRunningOutOfFaithWithoutContactDoesNotExplode(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){FireSprintLogic.control(f.player,true,true);f.tick(20,true,true);Target target=f.target(0.0,1.5);f.tick(12,false,true);h.assertTrue(target.hits==0&&!f.hasSpeed(),"Stopping a travel sprint must not explode");}try(Fixture f=new Fixture(h)){f.data().setFaith(f.player.getUUID(),1);Target target=f.target(3.0,0.0);FireSprintLogic.control(f.player,true,true);f.tick(20,true,true);h.assertTrue(target.hits==0&&!f.hasSpeed()&&FireSprintLogic.progress(f.player)==0,"Unaffordable upkeep without contact must end quietly");}h.succeed();}
    /**
     * 10 ticks give time for a branding pulse on a target 1.0 block to the side. A brand alone
     * must not count as contact.
     */
    @GameTest(template="empty",batch="sprint_near_miss") public static void nearbyBrandsDoNotCountAsPhysicalContact(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){Target target=f.target(0.0,1.0);FireSprintLogic.control(f.player,true,true);f.tick(10,true,true);h.assertTrue(FireBrandLogic.get(f.player,target)!=null,"A near miss can still apply the existing passing brand");FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==0,"A passing brand without touching the enemy must not arm the blast");}h.succeed();}
    /**
     * One tick moves the player 0.1 blocks, leaving 0.6 blocks between centres, so they touch
     * before any branding pulse has run.
     */
    @GameTest(template="empty",batch="sprint_brief_contact") public static void briefContactBetweenBrandTicksStillArmsTheSprint(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){Target target=f.target(0.7,0.0);FireSprintLogic.control(f.player,true,true);f.tick(1,true,true);h.assertTrue(FireBrandLogic.get(f.player,target)==null,"The ordinary ten-tick branding pulse has not run yet");FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==1,"Even a brief actual collision must arm exactly one ending blast");}h.succeed();}
    /**
     * After the first blast the cooldown is cleared by hand so a second sprint can start at once.
     * The target is moved 1.5 blocks to the side, so any second hit could only come from contact
     * left over from the first sprint.
     */
    @GameTest(template="empty",batch="sprint_contact_reset") public static void enemyContactDoesNotCarryOverIntoTheNextSprint(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){Target target=f.target(0.7,0.0);FireSprintLogic.control(f.player,true,true);f.tick(1,true,true);FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==1,"First sprint must explode after contact");GodSupportLogic.clearAbilityCooldowns(f.player.getUUID());target.moveTo(f.player.position().add(0.0,0.0,1.5));h.assertTrue(FireSprintLogic.control(f.player,true,true)==2,"A new sprint must start");f.tick(1,true,true);FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==1,"Old contact must not arm a new travel sprint");}h.succeed();}
    /**
     * The wolf starts 0.5 blocks ahead, so the first tick touches the pet, while the only enemy is
     * 1.5 blocks to the side.
     */
    @GameTest(template="empty",batch="sprint_pet_contact") public static void touchingATamedPetDoesNotArmTheSprint(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){Wolf wolf=EntityType.WOLF.create(f.level);wolf.setTame(true,false);wolf.setOwnerUUID(UUID.randomUUID());wolf.setNoAi(true);wolf.moveTo(f.player.position().add(0.5,0.0,0.0));f.level.addFreshEntity(wolf);f.entities.add(wolf);Target enemy=f.target(0.0,1.5);FireSprintLogic.control(f.player,true,true);f.tick(1,true,true);FireSprintLogic.control(f.player,false,false);h.assertTrue(enemy.hits==0&&!wolf.isOnFire(),"Pet contact must not arm an explosion that damages nearby enemies");}h.succeed();}
    /**
     * The manual weapon hit already raises hits to 1, so the count staying at 1 means no blast
     * followed the release.
     */
    @GameTest(template="empty",batch="sprint_unrelated_attack") public static void ordinaryWeaponDamageDoesNotArmTheSprint(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){Target target=f.target(0.0,1.5);FireSprintLogic.control(f.player,true,true);target.hurt(f.player.damageSources().playerAttack(f.player),2.0F);f.tick(1,true,true);FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==1,"A separate weapon attack must not count as hitting an enemy with Fire Sprint");}h.succeed();}
    /**
     * Damage trace from the message: a four-second charge of 7, doubled once to 14, times the
     * multiplier of 10 gives 140, so health falls from 200 to 60. Reflection reads the static maps
     * NEXT_CAST and ECHOES to check that neither gained an entry for the player or the target.
     */
    @GameTest(template="empty",batch="sprint_soulfire") public static void soulfireStacksIndependentlyAndCannotTriggerAnotherBaptism(GameTestHelper h) throws Exception {try(Fixture f=new Fixture(h)){CyriVanSavedData.DivineAlignment alignment=f.data().getAlignment(f.player.getUUID()).orElseThrow();h.assertTrue(GodFireLogic.activateFireAbility(f.player,alignment,"fire_overdrive")==1,"Soulfire must activate");double overdriveSpeed=f.player.getAttribute(Attributes.MOVEMENT_SPEED).getValue();FireSprintLogic.control(f.player,true,true);f.tick(80,true,true);Target target=f.target(1.0,0.0);target.multiplier=10.0F;f.player.moveTo(f.player.position().add(0.5,0.0,0.0));FireSprintLogic.control(f.player,false,false);h.assertTrue(target.hits==1&&Math.abs(target.getHealth()-60.0F)<0.01,"Four-second charge deals seven damage, doubled once by Soulfire and amplified tenfold by the test creature");h.assertTrue(!f.hasSpeed()&&Math.abs(f.player.getAttribute(Attributes.MOVEMENT_SPEED).getValue()-overdriveSpeed)<0.00001,"Finishing sprint must remove only its own modifier and preserve Soulfire's speed bonus");Field baptism=BaptismFireLogic.class.getDeclaredField("NEXT_CAST");baptism.setAccessible(true);Field echoes=SoulfireEchoLogic.class.getDeclaredField("ECHOES");echoes.setAccessible(true);h.assertTrue(!((Map<?,?>)baptism.get(null)).containsKey(f.player)&&!((Map<?,?>)echoes.get(null)).containsKey(target),"Even an amplified sprint burst cannot create another Baptism or Echo");}h.succeed();}
}
