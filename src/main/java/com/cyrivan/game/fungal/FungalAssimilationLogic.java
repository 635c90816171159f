/*
 * Lets the fungal infection take over eligible mobs and survival players and make them hunt nearby
 * enemies and drift back to colony territory. tick is the entry point: the first time a mob is
 * controlled, two ColonyGoal instances are injected at priority -1, and players are moved, aimed
 * and made to attack directly on each tick. Target searches and home searches share a weakly keyed
 * per-level budget that resets whenever the game time changes. Persistent-data keys carry the
 * target, the control flag and a cached home (block key plus exact coordinates) between ticks, and
 * clearMobControl wipes all of them.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.mixin.FungalMobGoalsAccessor;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FungalAssimilationLogic {
	private FungalAssimilationLogic() {
	} private static final String TARGET = "cyrivan_assimilation_target", MOB_CONTROL = "cyrivan_infection_mob_colonized", HOME = "cyrivan_assimilation_home", HOME_X = "cyrivan_assimilation_home_x", HOME_Y = "cyrivan_assimilation_home_y", HOME_Z = "cyrivan_assimilation_home_z", NEXT_HOME_SEARCH = "cyrivan_assimilation_home_search_at";
	/**
	 * INSTALLED records which mob instances already have goals, so goals are added only once per
	 * instance. Budget counts target searches and home searches separately, each tagged with the
	 * game tick it belongs to.
	 */
	private static final Map<Mob, Boolean> INSTALLED = new WeakHashMap<>(); private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>(); private static final class Budget { long tick; int searches; long homeTick; int homeSearches; }

	public static boolean eligible(LivingEntity living) {
		if (!(living.level() instanceof ServerLevel level) || !(living instanceof Mob || living instanceof ServerPlayer) || living instanceof FungalCrawlerEntity || living instanceof TorchBreakerEntity || GodFungalLogic.isFungalCrawler(living))
			return false;
		// Players qualify only in survival or adventure mode and only when their chosen god is not
		// FUNGAL; a player with no god qualifies.
		if(living instanceof Player player) return !player.isCreative()&&!player.isSpectator()&&CyriVanSavedData.get(level).getGod(player.getUUID()).orElse(null)!=GodType.FUNGAL;
		return true;
	} public static boolean colonized(LivingEntity living) { return living.isAlive()&&living.hasEffect(GodEffects.FUNGAL_INFECTION)&&FungalInfectionGrowthPolicy.mobControlRemains(living instanceof Mob&&living.getPersistentData().getBoolean(MOB_CONTROL),living.getPersistentData().getInt("cyrivan_infection_growth_age"))&&eligible(living); }
	/**
	 * rememberTerritory rewrites the cached home only when the stored block key differs from the
	 * current block, and cacheTerritory keeps exact coordinates so homeDestination can return the
	 * precise spot. controlled treats a player as controlled only if the player has not
	 * surrendered and has no resistance left, while a mob only needs to be colonized.
	 */
	static void updateMobControl(LivingEntity living,boolean previouslyControlled,int level){if(living instanceof Mob&&FungalInfectionGrowthPolicy.mobControlRemains(previouslyControlled,level))living.getPersistentData().putBoolean(MOB_CONTROL,true);else living.getPersistentData().remove(MOB_CONTROL);} static void rememberTerritory(LivingEntity living){var data=living.getPersistentData();if(!data.contains(HOME)||data.getLong(HOME)!=living.blockPosition().asLong())cacheTerritory(living,living.position());}private static void cacheTerritory(LivingEntity living,Vec3 o){var data=living.getPersistentData();data.putLong(HOME,BlockPos.containing(o).asLong());data.putDouble(HOME_X,o.x);data.putDouble(HOME_Y,o.y);data.putDouble(HOME_Z,o.z);} static void clearMobControl(LivingEntity living){var data = living.getPersistentData();data.remove(MOB_CONTROL);data.remove(HOME);data.remove(HOME_X);data.remove(HOME_Y);data.remove(HOME_Z);data.remove(NEXT_HOME_SEARCH);data.remove(TARGET);} public static boolean controlled(LivingEntity living) { return colonized(living)&&(!(living instanceof ServerPlayer)||!FungalPlayerInfectionChoices.surrendered(living)&&FungalPlayerInfectionChoices.resistance(living)<=0); }

	public static void tick(LivingEntity living) {
		if (!controlled(living)) { living.getPersistentData().remove(TARGET); return; }
		// Clearing the mob's existing target on install stops it from carrying its previous attack
		// target into colony control.
		if (living instanceof Mob mob && !INSTALLED.containsKey(mob)) { var goals = (FungalMobGoalsAccessor)mob; goals.cyrivan$goals().addGoal(-1, new ColonyGoal(mob, false)); goals.cyrivan$targets().addGoal(-1, new ColonyGoal(mob, true)); mob.setTarget(null); INSTALLED.put(mob, true); }
		if (living instanceof ServerPlayer player) tickPlayer(player);
	}

	/**
	 * A target counts as an enemy unless it is the source itself, dead, invulnerable, allied, a
	 * fungal ally, or the owner stored in the source's infection-owner key. Players are excluded
	 * in creative or spectator mode, or when the server disables PvP, whatever kind of entity the
	 * source is.
	 */
	private static boolean enemy(ServerLevel level, LivingEntity source, LivingEntity target) {
		if (target == source||!target.isAlive()||target.isInvulnerable()||source.isAlliedTo(target)||GodFungalLogic.isFungalAlly(level,target)) return false;
		if (target instanceof Player player&&(player.isCreative()||player.isSpectator()||!level.getServer().isPvpAllowed())) return false;
		var data=source.getPersistentData(); return !data.hasUUID("cyrivan_fungal_infection_owner")||!data.getUUID("cyrivan_fungal_infection_owner").equals(target.getUUID());
	}

	static boolean visible(ServerLevel level, LivingEntity source, LivingEntity target) {
		var start=source.getEyePosition(); var end=target.getBoundingBox().getCenter();
		// Every chunk column under the rectangle spanned by the sight line must be loaded before
		// raycasting. For example, x running from 10 to 40 covers chunk columns 0 to 2.
		for (int x=(int)Math.floor(Math.min(start.x,end.x))>>4; x<=(int)Math.floor(Math.max(start.x,end.x))>>4; x++) for (int z=(int)Math.floor(Math.min(start.z,end.z))>>4; z<=(int)Math.floor(Math.max(start.z,end.z))>>4; z++) if (!level.getChunkSource().hasChunk(x,z)) return false;
		// Only block colliders stop the ray and fluids are ignored, so a MISS result means a clear
		// line of sight.
		return level.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,source)).getType()==HitResult.Type.MISS;
	}

	private static LivingEntity target(LivingEntity source) {
		var level=(ServerLevel)source.level(); var data=source.getPersistentData(); LivingEntity current=data.hasUUID(TARGET)&&level.getEntity(data.getUUID(TARGET)) instanceof LivingEntity entity?entity:null;
		// A stored target is kept between searches only while it is still an enemy and within 16
		// blocks (squared distance 256).
		if (current != null&&(!enemy(level,source,current)||source.distanceToSqr(current)>256)) { data.remove(TARGET); current=null; }
		// A full search runs once every 20 ticks, staggered by entity id, and only where the
		// colony simulation is active at the source.
		if (Math.floorMod(source.tickCount+source.getId(),20)!=0) return current; if (!GodFungalLogic.isColonySimulationActive(level,source.blockPosition())) { data.remove(TARGET); return null; }
		// At most 8 searches run per level per game tick; any caller after that keeps its current
		// target until a later tick.
		var budget=BUDGETS.computeIfAbsent(level,ignored->new Budget()); if(budget.tick!=level.getGameTime()){budget.tick=level.getGameTime();budget.searches=0;} if(budget.searches++>=8)return current;
		var candidates=new ArrayList<LivingEntity>(); level.getEntities(EntityTypeTest.forClass(LivingEntity.class),source.getBoundingBox().inflate(16,6,16),entity->enemy(level,source,entity),candidates,24);
		// A search always picks afresh: the nearest of up to 24 candidates that lies within 16
		// blocks and is in view replaces any earlier target.
		candidates.sort(java.util.Comparator.comparingDouble(source::distanceToSqr)); current=null; for(var candidate:candidates)if(source.distanceToSqr(candidate)<=256&&visible(level,source,candidate)){current=candidate;break;}
		if(current==null)data.remove(TARGET);else data.putUUID(TARGET,current.getUUID());return current;
	}

	private static void attack(LivingEntity source, LivingEntity target) {
		if (source.tickCount % 20 != 0 || !enemy((ServerLevel)source.level(),source,target)) return;
		// Reach adds 0.8 to half the summed widths. Two 0.6-wide bodies give 1.4, compared against
		// a squared distance of 1.96. The hit lands only on ticks divisible by 20 and deals 2
		// damage.
		double reach = 0.8 + (source.getBbWidth()+target.getBbWidth())*0.5;
		if (source.distanceToSqr(target) > reach*reach || !visible((ServerLevel)source.level(),source,target)) return;
		source.swing(InteractionHand.MAIN_HAND);
		var source_ = source instanceof ServerPlayer player ? source.damageSources().playerAttack(player) : source.damageSources().mobAttack(source);
		target.hurt(source_, 2.0F);
	}

	/**
	 * The player's own input is overridden: movement, gravity, jumping and facing are all computed
	 * here from the chosen target.
	 */
	private static void tickPlayer(ServerPlayer player) {
		var target = target(player);
		var horizontal = target == null ? Vec3.ZERO : target.position().subtract(player.position()).multiply(1, 0, 1);
		// Horizontal speed becomes 0.11 blocks per tick. A vector no longer than 0.1 blocks is
		// left as it is rather than normalized.
		if (horizontal.lengthSqr() > 0.01) horizontal = horizontal.normalize().scale(0.11);
		if (player.isPassenger()) player.stopRiding();
		player.setSprinting(false);
		player.setShiftKeyDown(false);
		// Airborne motion copies vanilla-style gravity: subtract 0.08, damp by 0.98, and never
		// fall faster than 0.8 per tick.
		double dy = player.onGround() ? 0 : Math.max(-0.8, (player.getDeltaMovement().y-0.08)*0.98);
		// A grounded player blocked sideways while chasing gets a 0.42 jump impulse to climb a
		// one-block step.
		if (target != null && player.onGround() && player.horizontalCollision) dy = 0.42;
		var step = new Vec3(horizontal.x, dy, horizontal.z); var level = player.serverLevel();
		var sweep = player.getBoundingBox().expandTowards(step).inflate(1);
		// If any chunk under the swept box, padded by one block, is unloaded, the step is
		// cancelled so the player is never pushed into unloaded terrain.
		if (!level.hasChunksAt(BlockPos.containing(sweep.minX,player.getY(),sweep.minZ),BlockPos.containing(sweep.maxX,player.getY(),sweep.maxZ))) step = Vec3.ZERO;
		player.setDeltaMovement(step);
		player.move(MoverType.SELF, step);
		// Yaw comes from atan2 of the eye-to-eye vector, and pitch is clamped to ±60 degrees
		// before the attack is attempted.
		if (target != null) { var toward = target.getEyePosition().subtract(player.getEyePosition()); player.setYRot((float)Math.toDegrees(Math.atan2(-toward.x,toward.z))); player.setXRot(Mth.clamp((float)Math.toDegrees(Math.atan2(-toward.y,toward.horizontalDistance())),-60,60)); attack(player,target); }
		// The movement is server-driven, so every 5 ticks the position and rotation are resent to
		// the client to keep it in sync.
		if (player.tickCount % 5 == 0) player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
	}

	private static boolean navigationAreaLoaded(Mob mob) {
		// The radius is the follow range rounded up plus 17, and a result over 80 fails outright.
		// A follow range of 16 needs a loaded square of ±33 blocks.
		int radius=Mth.ceil(mob.getAttributeValue(Attributes.FOLLOW_RANGE))+17; var center=mob.blockPosition();
		return radius<=80&&mob.level().hasChunksAt(center.offset(-radius,0,-radius),center.offset(radius,0,radius));
	}

	private static Vec3 homeDestination(ServerLevel level, Mob mob, BlockPos home) {
		// The exact cached coordinates are used only when they belong to this same home block.
		// Otherwise the spot stands on top of the block's collision shape, or at its bottom if the
		// shape is empty.
		var data=mob.getPersistentData(); if(data.contains(HOME)&&data.getLong(HOME)==home.asLong()&&data.contains(HOME_Y)) return new Vec3(data.getDouble(HOME_X),data.getDouble(HOME_Y),data.getDouble(HOME_Z));
		var shape=level.getBlockState(home).getCollisionShape(level,home);return Vec3.atBottomCenterOf(home).add(0,shape.isEmpty()?0:shape.max(Direction.Axis.Y),0);
	}

	private static boolean usableHome(ServerLevel level, Mob mob, BlockPos home) {
		if (!level.isLoaded(home)) return false;
		var destination=homeDestination(level,mob,home); var offset=destination.subtract(mob.position()); var box=mob.getBoundingBox().move(offset);
		// The mob's box, moved to the destination, must lie in loaded chunks and be free of
		// collisions.
		if (!level.hasChunksAt(BlockPos.containing(box.minX,box.minY,box.minZ),BlockPos.containing(box.maxX,box.maxY,box.maxZ))||!level.noCollision(mob,box)) return false;
		if (GodFungalLogic.isActiveFungalGrowthAt(level,BlockPos.containing(destination))||GodFungalLogic.isActiveFungalGrowthAt(level,BlockPos.containing(destination.add(0,-.2,0)))) return true;
		// Failing growth at or just under the destination, each of the six faces is probed 0.05
		// blocks beyond the moved box, so growth touching the mob from any side also counts.
		for(var direction:Direction.values()){double extent=switch(direction.getAxis()){case X->box.getXsize()*.5;case Y->box.getYsize()*.5;case Z->box.getZsize()*.5;};
			if(GodFungalLogic.isActiveFungalGrowthAt(level,BlockPos.containing(box.getCenter().add(Vec3.atLowerCornerOf(direction.getNormal()).scale(extent+.05)))))return true;}
		return false;
	}

	private static void returnToTerritory(Mob mob) {
		// A mob already touching fungal terrain simply stops; the rest runs only once every 40
		// ticks, staggered by entity id.
		var level = (ServerLevel)mob.level(); if (GodFungalLogic.isTouchingFungalTerrain(mob)) { mob.getNavigation().stop(); return; } if (Math.floorMod(mob.tickCount+mob.getId(),40) != 0) return;
		var data = mob.getPersistentData(); BlockPos home = data.contains(HOME) ? BlockPos.of(data.getLong(HOME)) : null;
		if(home!=null&&!level.isLoaded(home)){mob.getNavigation().stop();return;}
		if(home!=null&&!usableHome(level,mob,home)){data.remove(HOME);home=null;}
		// The next search is scheduled 100 ticks ahead before the budget check, so a mob refused
		// by the 4-per-tick limit also waits 100 ticks. The 4 nearest cores within 32 blocks are
		// tried, each on its six neighbours, and the first usable one is cached.
		if(home==null&&level.getGameTime()>=data.getLong(NEXT_HOME_SEARCH)){data.putLong(NEXT_HOME_SEARCH,level.getGameTime()+100L);var budget=BUDGETS.computeIfAbsent(level,ignored->new Budget());if(budget.homeTick!=level.getGameTime()){budget.homeTick=level.getGameTime();budget.homeSearches=0;}if(budget.homeSearches++>=4)return;var cores=new ArrayList<>(FungalColonyCoreIndex.nearby(level,mob.blockPosition(),32));cores.sort(java.util.Comparator.comparingDouble(pos->pos.distSqr(mob.blockPosition())));search:for(int i=0;i<Math.min(4,cores.size());i++)for(var side:Direction.values()){var candidate=cores.get(i).relative(side);if(usableHome(level,mob,candidate)){home=candidate;cacheTerritory(mob,homeDestination(level,mob,home));break search;}}}
		// When the home search is refused by the budget, the method returns early and leaves any
		// current navigation running; otherwise navigation stops when there is no home or the area
		// is not loaded.
		if(home!=null&&navigationAreaLoaded(mob)){var destination=homeDestination(level,mob,home);mob.getNavigation().moveTo(destination.x,destination.y,destination.z,.8);}
		else mob.getNavigation().stop();
	}

	private static final class ColonyGoal extends Goal {
		private final Mob mob; private final boolean targetLock;

		/**
		 * The targetLock instance claims only the TARGET flag, which keeps other target goals from
		 * running, while the other claims movement, looking and jumping; both run at priority -1.
		 */
		ColonyGoal(Mob mob, boolean targetLock) {this.mob=mob;this.targetLock=targetLock; setFlags(targetLock?EnumSet.of(Flag.TARGET):EnumSet.of(Flag.MOVE,Flag.LOOK,Flag.JUMP));}

		@Override public boolean canUse(){return controlled(mob);}

		@Override public boolean canContinueToUse(){return controlled(mob);}

		@Override public boolean requiresUpdateEveryTick(){return true;}

		@Override public void tick(){
			// Only the movement instance acts: it sets the target each tick, falls back to
			// returning home when there is none, and halts instead of pathing when the surrounding
			// area is not loaded.
			if(targetLock)return; var target=FungalAssimilationLogic.target(mob); mob.setTarget(target); if(target==null){returnToTerritory(mob);return;} if(!navigationAreaLoaded(mob)){mob.getNavigation().stop();return;} mob.getLookControl().setLookAt(target,30,30);
			// Repathing toward the target runs once every 10 ticks, staggered by entity id, while
			// the attack check runs on every tick.
			if(Math.floorMod(mob.tickCount+mob.getId(),10)==0)mob.getNavigation().moveTo(target,1); FungalAssimilationLogic.attack(mob,target); }

		/**
		 * Stopping either instance clears the mob's target and its path.
		 */
		@Override public void stop(){mob.setTarget(null);mob.getNavigation().stop();}
	}
}
