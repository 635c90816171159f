/*
 * Builds up a per-player attention score from mushroom care and from walking through fungal
 * ground, and once it is high enough may spawn a wisp that leads the player to a dark fungal
 * hollow. Planting and breaking mushrooms are checked again later in a scheduler job, and credit a
 * point only if the event still stands. Walking is sampled once a second into the in-memory
 * JOURNEYS map. Attention, last activity and the spawn cooldown live in the player's persistent
 * NBT compound and are copied across respawn. attempt gates a random roll on attention, cooldown,
 * darkness and having no wisp, then search scans outward over several scheduler runs for a hollow
 * reachable on foot and spawns the wisp two blocks from the player.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FungusBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class FungalWispEncounters {
   /**
    * Name of the persistent-data compound. The methods below spell out the same literal rather
    * than reading this field.
    */
   static final String KEY = "cyrivan_fungal_wisp";
   /**
    * Block tag counted as fungal presence by habitat, alongside mushrooms and nylium.
    */
   private static final TagKey<Block> PRESENCE = TagKey.create(Registries.BLOCK,
      ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_presence/fungal")
   );
   /**
    * Last movement sample per player UUID. Entries are dropped on ineligibility, respawn, logout
    * and dimension change, and all are cleared when the server stops.
    */
   private static final Map<UUID, FungalWispEncounters.Journey> JOURNEYS = new HashMap<>();

   private FungalWispEncounters() {
   }

   /**
    * Requires the flora wisp eligibility plus a morality score the fungal policy accepts. Deferred
    * jobs call it again because the player's state can change before they run.
    */
   public static boolean eligible(ServerPlayer player) {
      return FloraWispEncounters.eligible(player) && FungalWispPolicy.acceptsMorality(PlayerMorality.score(player));
   }

   /**
    * Matches vanilla mushroom and nether fungus blocks, plus the mod's own fungal mushroom.
    */
   public static boolean mushroom(BlockState state) {
      return state.getBlock() instanceof MushroomBlock
         || state.getBlock() instanceof FungusBlock
         || state.is(GodBlocks.FUNGAL_MUSHROOM.get());
   }

   public static void noticePlanting(ServerPlayer player, BlockEvent.EntityPlaceEvent event) {
      BlockState planted = event.getPlacedBlock();
      // The snapshot check skips placements where the block already there is the same block, so
      // swapping a mushroom for an identical one earns nothing.
      if (!event.isCanceled() && eligible(player) && mushroom(planted)
         && !event.getBlockSnapshot().getState().is(planted.getBlock())) {
         ServerLevel level = player.serverLevel();
         BlockPos pos = event.getPos().immutable();
         // The key joins player, dimension and packed position, so repeated events at one spot
         // share one job. Breaking uses the same prefix.
         GodServerWorkScheduler.enqueueUnique(
            player.server,
            "fungal-care:" + player.getUUID() + ":" + level.dimension().location() + ":" + pos.asLong(),
            "spirit-care",
            server -> {
               // Each condition ends the job without credit: the event was cancelled after
               // queuing, the player reconnected as a new object or changed level, lost
               // eligibility, the chunk unloaded, or the planted block is gone.
               if (event.isCanceled()
                  || server.getPlayerList().getPlayer(player.getUUID()) != player
                  || player.level() != level
                  || !eligible(player)
                  || !level.hasChunkAt(pos)
                  || !level.getBlockState(pos).is(planted.getBlock())) {
                  return true;
               }

               creditCare(player, pos);
               return true;
            }
         );
      }
   }

   /**
    * LOWEST priority runs after other handlers, and the deferred job still checks cancellation
    * again.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void foraged(BlockEvent.BreakEvent event) {
      if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayer player && eligible(player) && mushroom(event.getState())) {
         ServerLevel level = player.serverLevel();
         BlockPos pos = event.getPos().immutable();
         BlockState original = event.getState();
         GodServerWorkScheduler.enqueueUnique(
            player.server,
            "fungal-care:" + player.getUUID() + ":" + level.dimension().location() + ":" + pos.asLong(),
            "spirit-care",
            server -> {
               if (event.isCanceled()
                  || server.getPlayerList().getPlayer(player.getUUID()) != player
                  || player.level() != level
                  || !eligible(player)
                  || !level.hasChunkAt(pos)
                  || level.getBlockState(pos).is(original.getBlock())) {
                  return true;
               }

               creditCare(player, pos);
               return true;
            }
         );
      }
   }

   /**
    * Credits one point only when FloraPlantingMemory.record accepts this dimension and position.
    * Overworld game time keeps timestamps on one clock across dimensions. The compound is put back
    * because it may be a new tag when the key was absent.
    */
   private static void creditCare(ServerPlayer player, BlockPos pos) {
      CompoundTag data = player.getPersistentData().getCompound("cyrivan_fungal_wisp");
      long now = player.server.overworld().getGameTime();
      if (FloraPlantingMemory.record(data, player.level().dimension().location().toString(), pos.asLong(), now)) {
         player.getPersistentData().put("cyrivan_fungal_wisp", data);
         notice(player, 1);
      }
   }

   /**
    * True in the mushroom fields biome, or when any of the 27 blocks in the 3x3x3 cube around the
    * feet is a mushroom, in the presence tag or nylium. Cells that are unloaded or outside build
    * height are skipped, not treated as failures.
    */
   public static boolean habitat(ServerLevel level, BlockPos feet) {
      if (!level.hasChunkAt(feet)) {
         return false;
      } else if (level.getBiome(feet).is(Biomes.MUSHROOM_FIELDS)) {
         return true;
      } else {
         for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, 1, 1))) {
            if (!level.isOutsideBuildHeight(pos) && level.hasChunkAt(pos)) {
               BlockState state = level.getBlockState(pos);
               if (mushroom(state) || state.is(PRESENCE) || state.is(BlockTags.NYLIUM)) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   public static boolean dark(ServerLevel level, BlockPos feet) {
      // Darkness is judged at the block under the feet.
      return level.hasChunkAt(feet) && !level.isOutsideBuildHeight(feet) && GodFungalLogic.isInFungalDarkness(level, feet.below());
   }

   @SubscribeEvent
   public static void tick(PlayerTickEvent.Post event) {
      // Runs once every 20 player ticks, so each sample covers about one second.
      if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
         UUID id = player.getUUID();
         // Leaving the ground, swimming, lava or elytra flight drops the sample, so the next walk
         // starts from zero.
         if (!eligible(player) || !player.onGround() || player.isInWaterOrBubble() || player.isInLava() || player.isFallFlying()) {
            JOURNEYS.remove(id);
         } else {
            long now = player.server.overworld().getGameTime();
            FungalWispEncounters.Journey previous = JOURNEYS.get(id);
            // Movement counts only if the last sample is in the same dimension, at most 40 ticks
            // old (one sample may be missed) and within 8 blocks (64 squared), which keeps
            // teleports out.
            boolean continuous = previous != null
               && previous.dimension() == player.level().dimension()
               && now > previous.tick()
               && now - previous.tick() <= 40L
               && previous.position().distanceToSqr(player.position()) <= 64.0;
            double distance = continuous ? FungalWispPolicy.distance(previous.position(), player.position(), now - previous.tick()) : 0.0;
            boolean growing = distance > 0.0 && habitat(player.serverLevel(), player.blockPosition());
            // Leftover distance carries over even on non-habitat steps, but only habitat steps add
            // to it.
            double accumulated = (continuous ? previous.remainder() : 0.0) + (growing ? distance : 0.0);
            // Every 32 units of distance is one point. With 30 left over and a 5-unit step,
            // accumulated is 35, points is 1 and the stored remainder is 3.
            int points = (int)(accumulated / 32.0);
            JOURNEYS.put(
               id,
               new FungalWispEncounters.Journey(player.level().dimension(), player.position(), now, accumulated - points * 32)
            );
            if (points > 0) {
               notice(player, points);
            } else if (player.tickCount % 100 == 0) {
               CompoundTag data = player.getPersistentData().getCompound("cyrivan_fungal_wisp");
               // Attention is non-zero only if the compound is already stored, so these edits
               // reach the stored tag without a put.
               if (data.getInt("attention") != 0) {
                  data.putInt("attention", FungalWispPolicy.attention(data.getInt("attention"), now - data.getLong("lastActivity"), 0));
                  attempt(player, data, now);
               }
            }
         }
      }
   }

   private static void notice(ServerPlayer player, int amount) {
      long now = player.server.overworld().getGameTime();
      CompoundTag data = player.getPersistentData().getCompound("cyrivan_fungal_wisp");
      // The policy combines the old attention, the ticks since the last activity and the new
      // amount. lastActivity is updated only afterwards so that elapsed time is measured from the
      // previous activity.
      data.putInt("attention", FungalWispPolicy.attention(data.getInt("attention"), now - data.getLong("lastActivity"), amount));
      data.putLong("lastActivity", now);
      player.getPersistentData().put("cyrivan_fungal_wisp", data);
      attempt(player, data, now);
   }

   private static void attempt(ServerPlayer player, CompoundTag data, long now) {
      // Needs attention of at least 4, an expired cooldown, dark ground at the player and no wisp
      // already owned.
      if (data.getInt("attention") >= 4
         && now >= data.getLong("nextAttempt")
         && dark(player.serverLevel(), player.blockPosition())
         && FloraWispEncounters.ownedWisps(player).isEmpty()) {
         // The 600-tick cooldown is set before the roll, so a failed roll also waits.
         data.putLong("nextAttempt", now + 600L);
         if (player.getRandom().nextDouble() < FloraWispPolicy.chance(data.getInt("attention"))) {
            // A natural spawn passes a feedback consumer that does nothing, since only test runs
            // report messages.
            search(player, false, ignored -> {});
         }
      }
   }

   /**
    * The feet must be habitat, and each of the 9 cells in the 3x3 square at feet height must be
    * loaded, inside the world border, standable and dark. Each must also have a sturdy top floor
    * that is not a campfire, with no active fungal growth in the cell or below it. Any single
    * failure rejects the spot.
    */
   public static boolean hollow(ServerLevel level, BlockPos feet) {
      if (!habitat(level, feet)) {
         return false;
      } else {
         for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
               BlockPos spot = feet.offset(x, 0, z);
               if (!level.hasChunkAt(spot)
                  || !level.getWorldBorder().isWithinBounds(spot)
                  || !FloraWispEntity.safeStand(level, spot)
                  || !dark(level, spot)) {
                  return false;
               }

               BlockState floor = level.getBlockState(spot.below());
               if (!floor.isFaceSturdy(level, spot.below(), Direction.UP)
                  || floor.is(BlockTags.CAMPFIRES)
                  || GodFungalLogic.isActiveFungalGrowthAt(level, spot)
                  || GodFungalLogic.isActiveFungalGrowthAt(level, spot.below())) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   public static Path walkingPath(ServerLevel level, BlockPos origin, BlockPos target) {
      // Returns null unless the origin is standable.
      if (!FloraWispEntity.safeStand(level, origin)) {
         return null;
      } else {
         // The shift binds after the subtraction, so each bound is a chunk coordinate. For origin
         // x 100 that covers chunks 4 through 8, and any unloaded chunk there cancels the path.
         for (int x = origin.getX() - 32 >> 4; x <= origin.getX() + 32 >> 4; x++) {
            for (int z = origin.getZ() - 32 >> 4; z <= origin.getZ() + 32 >> 4; z++) {
               if (!level.hasChunk(x, z)) {
                  return null;
               }
            }
         }

         // A throwaway zombie is used only to run ground pathfinding
         Zombie walker = new Zombie(level);

         try {
            // Follow range 24 caps how far the navigation will plan.
            walker.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(24.0);
            walker.moveTo(origin.getBottomCenter());
            walker.setOnGround(true);
            Path path = walker.getNavigation().createPath(target, 0);
            // The path is rejected if it cannot reach the target or if any node stands on or above
            // active fungal growth.
            if (path != null && path.canReach()) {
               for (int i = 0; i < path.getNodeCount(); i++) {
                  BlockPos node = path.getNodePos(i);
                  if (GodFungalLogic.isActiveFungalGrowthAt(level, node) || GodFungalLogic.isActiveFungalGrowthAt(level, node.below())) {
                     return null;
                  }
               }

               return path;
            }

            return null;
         } finally {
            // Runs on every return, so the helper zombie is discarded even when the path is
            // rejected.
            walker.discard();
         }
      }
   }

   public static Vec3 reflection(BlockPos feet) {
      // A point 0.18 above the centre of the floor at the feet.
      return feet.getBottomCenter().add(0.0, 0.18, 0.0);
   }

   /**
    * Command-style entry point. It reports each outcome through feedback and returns the
    * scheduler's enqueue result.
    */
   public static boolean testEncounter(ServerPlayer player, Consumer<Component> feedback) {
      if (!eligible(player)) {
         feedback.accept(
            Component.literal(
               "A Fungal wisp needs an unaffiliated Survival player with neutral or destructive morality."
            )
         );
         return false;
      } else {
         return search(player, true, feedback);
      }
   }

   /**
    * The scan state is held in one-element arrays so the lambda can change it between scheduler
    * runs. A false return schedules another run, and true ends the job. The key is per player, so
    * only one search per player is queued at a time.
    */
   private static boolean search(ServerPlayer player, boolean testing, Consumer<Component> feedback) {
      ServerLevel level = player.serverLevel();
      BlockPos origin = player.blockPosition();
      int[] cursor = new int[]{0};
      int[] routes = new int[]{0};
      return GodServerWorkScheduler.enqueueUnique(
         player.server,
         "flora-wisp:" + player.getUUID(),
         "spirit-wisp",
         server -> {
            if (server.getPlayerList().getPlayer(player.getUUID()) != player
               || player.level() != level
               || !eligible(player)
               || player.blockPosition().distSqr(origin) > 64.0) {
               if (testing) {
                  feedback.accept(Component.literal("Fungal wisp search cancelled. Stay nearby and unaffiliated."));
               }

               return true;
            } else if (!testing && !FloraWispEncounters.ownedWisps(player).isEmpty()) {
               return true;
            } else {
               List<FloraWispPolicy.Offset> offsets = FloraWispPolicy.searchOffsets();

               // Each run checks at most 8 offsets. Offsets less than 4 blocks away horizontally
               // (squared distance under 16) are skipped, and heights from 2 below to 4 above the
               // origin are tried.
               for (int n = 0; n < 8 && cursor[0] < offsets.size(); n++) {
                  FloraWispPolicy.Offset offset = offsets.get(cursor[0]++);
                  if (offset.x() * offset.x() + offset.z() * offset.z() >= 16) {
                     for (int dy = -2; dy <= 4; dy++) {
                        BlockPos stand = origin.offset(offset.x(), dy, offset.z());
                        if (hollow(level, stand)) {
                           routes[0]++;
                           if (walkingPath(level, origin, stand) != null) {
                              // Tries the four horizontal sides in turn. The wisp needs its own
                              // path from its spawn point to the hollow.
                              for (Direction side : Direction.Plane.HORIZONTAL) {
                                 // The wisp spawns 2 blocks from the player. A standable side
                                 // without a path to the hollow is skipped.
                                 BlockPos spawn = origin.relative(side, 2);
                                 if (FloraWispEntity.safeStand(level, spawn)) {
                                    if (walkingPath(level, spawn, stand) == null) {
                                       continue;
                                    }

                                    FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
                                    if (wisp == null) {
                                       // If the entity cannot be created, the whole search ends.
                                       return true;
                                    }

                                    wisp.configure(player.getUUID(), stand, stand, GodType.FUNGAL);
                                    wisp.moveTo(spawn.getBottomCenter());
                                    wisp.setOnGround(true);
                                    // A blocked or rejected spawn discards the wisp and abandons
                                    // the remaining sides for this hollow.
                                    if (!level.noCollision(wisp, wisp.getBoundingBox()) || !level.addFreshEntity(wisp)) {
                                       wisp.discard();
                                       break;
                                    }

                                    if (testing) {
                                       for (FloraWispEntity old : FloraWispEncounters.ownedWisps(player)) {
                                          if (old != wisp) {
                                             old.discard();
                                          }
                                       }
                                    }

                                    // Test encounters leave attention and cooldown as they were.
                                    recordEncounter(player.getPersistentData(), server.overworld().getGameTime(), testing);
                                    if (testing) {
                                       feedback.accept(Component.literal(
                                          "A Fungal wisp appeared. Follow it to the dark mushroom patch. Your saved attention and cooldown are unchanged."
                                       ));
                                    }

                                    return true;
                                 }
                              }
                           }

                           // Each hollow found counts as a route whether or not it could be
                           // reached. After 4 routes the search gives up, and otherwise the run
                           // ends and the next run resumes at the following offset.
                           if (routes[0] >= 4) {
                              if (testing) {
                                 feedback.accept(
                                    Component.literal(
                                       "No safe Fungal route found. Try connected ground outside active infection."
                                    )
                                 );
                              }

                              return true;
                           }

                           return false;
                        }
                     }
                  }
               }

               // The job ends unsuccessfully only once every offset has been used.
               boolean done = cursor[0] >= offsets.size();
               if (done && testing) {
                  feedback.accept(
                     Component.literal(
                        "No dark fungal hollow within 20 blocks. Find wild mushrooms or mycelium, low light and room to kneel."
                     )
                  );
               }

               return done;
            }
         }
      );
   }

   /**
    * A real encounter clears attention and sets a 12000-tick cooldown, which is ten minutes at 20
    * ticks per second.
    */
   static void recordEncounter(CompoundTag persistent, long now, boolean testing) {
      if (!testing) {
         CompoundTag data = persistent.getCompound("cyrivan_fungal_wisp");
         data.putInt("attention", 0);
         data.putLong("nextAttempt", now + 12000L);
         persistent.put("cyrivan_fungal_wisp", data);
      }
   }

   @SubscribeEvent
   public static void clone(PlayerEvent.Clone event) {
      // The compound is copied to the new player entity on respawn or return, and the old movement
      // sample is dropped.
      CompoundTag original = event.getOriginal().getPersistentData();
      if (original.contains("cyrivan_fungal_wisp")) {
         event.getEntity()
            .getPersistentData()
            .put("cyrivan_fungal_wisp", original.getCompound("cyrivan_fungal_wisp").copy());
      }

      JOURNEYS.remove(event.getEntity().getUUID());
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      JOURNEYS.remove(event.getEntity().getUUID());
   }

   @SubscribeEvent
   public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      JOURNEYS.remove(event.getEntity().getUUID());
   }

   @SubscribeEvent
   public static void stop(ServerStoppingEvent event) {
      JOURNEYS.clear();
   }

   /**
    * One movement sample: the dimension and position at the sample, the overworld game tick, and
    * the leftover distance below one point.
    */
   private record Journey(ResourceKey<Level> dimension, Vec3 position, long tick, double remainder) {
   }
}
