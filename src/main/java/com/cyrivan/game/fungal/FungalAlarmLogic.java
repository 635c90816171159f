/*
 * Sends dormant colony-hunter crawlers after a marked intruder when a pod raises an alarm, then
 * steers each one through pursuit, a short search and a walk home until it goes dormant again.
 * alert picks responders and records an Order per crawler in a weakly keyed map, so a crawler that
 * is no longer referenced elsewhere drops out on its own. tick is meant to run every tick for each
 * crawler; it returns true while an order exists and uses FungalAlarmPolicy for the pursuit and
 * search limits. finish, cancel and clear remove orders, and dead or expired entries are also
 * pruned at the start of each alert.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FungalAlarmLogic {
	private FungalAlarmLogic() {
	}
	/**
	 * Each order fixes the target's UUID, the dimension, the crawler's starting position as home,
	 * and an expiry ORDER_TICKS (1200) ticks after creation. lastPosition and lastSeen are
	 * refreshed on each successful tracking check, and returning stays true once it is set.
	 */
	private static final Map<FungalCrawlerEntity, Order> ORDERS = new WeakHashMap<>(); private static final class Order { final UUID target; final ResourceLocation dimension; final Vec3 home; final long until; Vec3 lastPosition; long lastSeen; boolean returning; Order(LivingEntity target, FungalCrawlerEntity soldier, long now) { this.target = target.getUUID(); dimension = soldier.level().dimension().location(); home = soldier.position(); until = now + FungalAlarmPolicy.ORDER_TICKS; lastPosition = target.position(); lastSeen = now; } }
	public static boolean active(FungalCrawlerEntity soldier){return ORDERS.containsKey(soldier);} public static void cancel(FungalCrawlerEntity soldier){ORDERS.remove(soldier);}
	/**
	 * Candidates are gathered from a box inflated by RANGE and then filtered to a true sphere of
	 * radius 24 around the pod centre, with at most 24 collected. Only dormant, unowned,
	 * untargeted colony hunters that are not busy elsewhere and hold no order qualify. The nearest
	 * are taken first, and the count already chasing this target in this level counts toward the
	 * cap. For example, with 4 existing responders only 2 more are added, and no order is added
	 * once the map holds 128.
	 */
	public static void alert(ServerLevel level,BlockPos pod,LivingEntity target){if(!FungalSporeLogic.isMarked(target)||!FungalSporeLogic.intruder(level,target))return;ORDERS.entrySet().removeIf(entry->!entry.getKey().isAlive()||entry.getKey().level().getGameTime()>=entry.getValue().until);var soldiers=new ArrayList<FungalCrawlerEntity>();var origin=Vec3.atCenterOf(pod);level.getEntities(EntityTypeTest.forClass(FungalCrawlerEntity.class),new AABB(pod).inflate(FungalAlarmPolicy.RANGE),entity->entity.isAlive()&&entity.isDormant()&&!entity.isBiomassGuardian()&&!FungalHunterHaulingLogic.busy(entity)&&!GodFungalLogic.isRetiringSoldier(entity)&&entity.getPersistentData().getBoolean("cyrivan_fungal_colony_hunter")&&!entity.getPersistentData().hasUUID("cyrivan_fungal_crawler_owner")&&!entity.getPersistentData().hasUUID("cyrivan_fungal_crawler_target")&&!active(entity)&&entity.position().distanceToSqr(origin)<=(double)FungalAlarmPolicy.RANGE*FungalAlarmPolicy.RANGE,soldiers,FungalAlarmPolicy.MAX_CANDIDATES);soldiers.sort(Comparator.comparingDouble(entity->entity.position().distanceToSqr(origin)));int responders=(int)ORDERS.entrySet().stream().filter(entry->entry.getKey().level()==level&&entry.getValue().target.equals(target.getUUID())).count();for(var soldier:soldiers){if(responders>=FungalAlarmPolicy.MAX_RESPONDERS||ORDERS.size()>=FungalAlarmPolicy.MAX_ORDERS)break;ORDERS.put(soldier,new Order(target,soldier,level.getGameTime()));soldier.setDormant(false);soldier.setCrawlDestination(target.position());responders++;}}
	/**
	 * Target clearing runs every tick, but the heavier tracking check runs once every 20 ticks,
	 * staggered by entity id. Tracking tests distance from home, not from the crawler, so the
	 * crawler gives up beyond 48 blocks of its start. After losing sight it keeps heading to
	 * lastPosition for 100 ticks, then turns home. The order ends on a dimension change, on
	 * expiry, on an unloaded destination chunk, or within 2 blocks of home (squared distance 4).
	 */
	public static boolean tick(FungalCrawlerEntity soldier){var order=ORDERS.get(soldier);if(order==null||!(soldier.level()instanceof ServerLevel level))return false;long now=level.getGameTime();if(!level.dimension().location().equals(order.dimension)||now>=order.until){finish(soldier);return true;}var current=soldier.getTarget();if(current!=null&&(!FungalSporeLogic.isMarked(current)||!FungalSporeLogic.intruder(level,current)||current.level()!=level))soldier.setTarget(null);if(Math.floorMod(soldier.tickCount+soldier.getId(),20)!=0)return true;var currentEntity=level.getEntity(order.target);var target=currentEntity instanceof LivingEntity entity?entity:null;boolean track=!order.returning&&target!=null&&FungalAlarmPolicy.track(FungalSporeLogic.isMarked(target),FungalSporeLogic.intruder(level,target),target.level()==level,target.position().distanceToSqr(order.home));if(track){order.lastPosition=target.position();order.lastSeen=now;soldier.setTarget(target);}else{soldier.setTarget(null);if(!FungalAlarmPolicy.search(now,order.lastSeen))order.returning=true;}var destination=order.returning?order.home:order.lastPosition;if(!level.hasChunkAt(BlockPos.containing(destination))){finish(soldier);return true;}if(order.returning&&soldier.position().distanceToSqr(order.home)<=4.0){finish(soldier);return true;}soldier.setDormant(false);soldier.setCrawlDestination(destination);return true;}
	/**
	 * finish also drops the crawler's stored target key and makes it dormant again; clear removes
	 * only orders whose crawler belongs to the given server.
	 */
	private static void finish(FungalCrawlerEntity soldier){ORDERS.remove(soldier);soldier.getPersistentData().remove("cyrivan_fungal_crawler_target");soldier.setDormant(true);} public static void clear(MinecraftServer server){ORDERS.keySet().removeIf(soldier->soldier.getServer()==server);}
}
