/*
 * Manages pairs of rift mouths that End-aligned players place on block faces, and moves entities
 * through them by way of a per-trip room in a separate passage dimension. A player marks a first
 * mouth and then a second with activate, which creates a Pair. Touching a linked mouth calls
 * touch, which starts a Journey, claims one of eight lanes and adds chunk tickets. tick must run
 * every server tick: it returns stray entities, prunes state and advances each journey from the
 * entrance into its room and then to the far mouth, or back home. All state sits in static maps
 * keyed by UUID: PAIRS by owner, JOURNEYS by traveller, plus RECOVERIES, ENTRY_NOTICES, EXIT_GATES
 * and the SLOTS lanes. logout and stop undo it per player or fully.
 */
package com.cyrivan.game.end.rift;

import com.cyrivan.CyriVan;
import com.cyrivan.data.EndPortalRulesSavedData;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.end.SpatialRiftEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/** Manages paired spatial rift mouths and travel through the passage dimension. */
public final class EndSpatialRiftLogic {
	/**
	 * The dimension holding the hallway rooms; activate refuses when it is missing or when the
	 * player already stands in it.
	 */
	public static final ResourceKey<Level> PASSAGE = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("cyrivan", "end_passage"));
	/**
	 * Region tickets keyed by a journey id or a recovery ticket id. They lapse after 100 ticks
	 * unless renewed, which is why tickJourney re-adds them every 20 ticks and the recovery loop
	 * re-adds them every tick.
	 */
	private static final TicketType<UUID> TRANSIT_TICKET = TicketType.create("cyrivan_spatial_rift", UUID::compareTo, 100);
	/**
	 * HOME names a persistent-data compound with the return dimension, position and rotation; its
	 * presence marks an entity as owed a trip back out of the passage. LOCK holds an overworld
	 * game time before which entryFailure answers "waiting"; transfer sets it 40 ticks ahead on
	 * every exit.
	 */
	private static final String HOME = "cyrivan_rift_home", LOCK = "cyrivan_rift_lock";
	/**
	 * Keyed by owner UUID, so each player has at most one pair; activate refuses new owners once
	 * 64 pairs exist.
	 */
	private static final Map<UUID, Pair> PAIRS = new HashMap<>();
	/**
	 * Keyed by the UUID of the journey's root traveller; finish removes the entry using
	 * journey.traveller.getUUID().
	 */
	private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();
	/**
	 * Entities that must be sent back from the passage, keyed by entity UUID and drained in tick;
	 * recover fills it with putIfAbsent, so the first queued home wins.
	 */
	private static final Map<UUID, Recovery> RECOVERIES = new HashMap<>();
	/**
	 * Last refusal reason and tick per player, used by entryNotice to throttle messages; tick
	 * drops offline players every 100 ticks.
	 */
	private static final java.util.Map<UUID, EntryNotice> ENTRY_NOTICES = new java.util.HashMap<>();
	/**
	 * Entities that have just exited, kept while their box still overlaps either mouth of their
	 * trip, so entryFailure and the follower filter skip them and they are not pulled straight
	 * back in.
	 */
	private static final java.util.Map<UUID, ExitGate> EXIT_GATES = new java.util.HashMap<>();
	/**
	 * One flag per passage lane; slot() sets a flag, finish clears it, and index i maps to
	 * SpatialRiftGeometry.laneX(i).
	 */
	private static final boolean[] SLOTS = new boolean[8];
	/**
	 * True only while changeDimension runs inside transfer; recover returns at once while it is
	 * set, so calls made during a transfer queue nothing.
	 */
	private static boolean transferring;

	/**
	 * A rift mouth: its dimension, the point just off the face it sits on, and the face direction.
	 * Homes reuse this type with Direction.UP.
	 */
	private record Endpoint(ResourceKey<Level> dimension, Vec3 center, Direction normal) {}

	/**
	 * The owner's mouths: second stays null until a second activation links them, and each visual
	 * reference becomes null when its entity unloads.
	 */
	private static final class Pair {
		/**
		 * The random id is what directory lookups pass in; owner doubles as the PAIRS key.
		 */
		final UUID id = UUID.randomUUID(), owner;
		final Endpoint first;
		SpatialRiftEntity firstVisual;
		Endpoint second;
		SpatialRiftEntity secondVisual;

		Pair(UUID owner, Endpoint first, SpatialRiftEntity visual) {
			this.owner = owner;
			this.first = first;
			this.firstVisual = visual;
		}
	}

	/**
	 * Progress of one riding group, with its leashed or tame followers, through one lane.
	 */
	private static final class Journey {
		final UUID id = UUID.randomUUID();
		final Pair pair;
		final Endpoint entrance, exit, home;
		final int slot;
		final long started;
		final float homeYaw, homePitch;
		final List<Entity> followers;
		List<Entity> passengers;
		Entity traveller;
		SpatialRiftEntity room;
		/**
		 * inside turns true once the group is in the room; retreat sends it back home;
		 * loadingDestination picks which outer end is ticketed; entryWaitReported keeps the load
		 * warning to a single log line.
		 */
		boolean inside, retreat, loadingDestination, entryWaitReported;
		/**
		 * waitingSince is -1 while no wait on the exit is running; nextTransferAttempt throttles
		 * transferJourney to one try per 10 ticks.
		 */
		long lastEndpointSwitch, waitingSince, nextTransferAttempt;
		/**
		 * Point whose chunk carries the destination ticket; tickJourney moves it when the safe
		 * exit spot lands in another chunk.
		 */
		Vec3 exitTicketPosition;

		Journey(Pair pair, Endpoint entrance, Endpoint exit, Entity entity, int slot, long time, List<Entity> followers) {
			this.pair = pair;
			this.entrance = entrance;
			this.exit = exit;
			this.traveller = entity;
			// Home is where the traveller stood at the start, not the mouth centre, so a retreat
			// puts the group back where it began.
			this.home = new Endpoint(entrance.dimension(), entity.position(), Direction.UP);
			this.slot = slot;
			this.started = time;
			this.waitingSince = time;
			// Backdated by 40 ticks; this timestamp is what SpatialRiftGeometry.loadDestination
			// compares with the current tick.
			this.lastEndpointSwitch = time - 40;
			this.homeYaw = entity.getYRot();
			this.homePitch = entity.getXRot();
			this.exitTicketPosition = exitFeet(exit, entity);
			// Copied, because the journey removes and replaces followers as it goes.
			this.followers = new ArrayList<>(followers);
			// group() lists the traveller first, then everything riding it, directly or
			// indirectly.
			this.passengers = group(entity);
		}
	}

	/**
	 * The ticket UUID is fresh per recovery so its tickets at home and at the current spot never
	 * clash with a journey's.
	 */
	private record Recovery(Entity entity, Endpoint home, UUID ticket) {}

	private record EntryNotice(String reason, long tick) {}

	/**
	 * Holds both mouths so the gate holds whether the entity stands at the entrance or arrived at
	 * the exit.
	 */
	private record ExitGate(Entity entity, Endpoint entrance, Endpoint exit) {
		boolean stillTouching() {
			return touches(entrance) || touches(exit);
		}

		private boolean touches(Endpoint endpoint) {
			// Touching needs the same dimension and an overlap between the entity's box and the
			// mouth's entry bounds.
			return entity.level().dimension().equals(endpoint.dimension()) && SpatialRiftGeometry.entryBounds(endpoint.center(), endpoint.normal()).intersects(entity.getBoundingBox());
		}
	}

	private EndSpatialRiftLogic() {}

	/** One listed mouth of a linked End rift pair. */
	public record DirectoryEntry(
		UUID pairId,
		boolean second,
		String ownerName,
		net.minecraft.world.phys.Vec3 entrance,
		String destinationDimension,
		net.minecraft.world.phys.Vec3 destination
	) {}

	/** Lists the linked rift mouths inside the given End consecrated-ground column that the visitor may use. */
	public static List<DirectoryEntry> directoryEntries(ServerPlayer visitor, java.util.UUID nodeId) {
		// Tries both mouths of every pair; the private directoryEntry returns null for any mouth
		// the visitor may not list.
		var entries = new java.util.ArrayList<DirectoryEntry>();
		for (var pair : PAIRS.values()) {
			for (boolean second : new boolean[] {false, true}) {
				var entry = directoryEntry(visitor, nodeId, pair, second);
				if (entry != null) entries.add(entry);
			}
		}
		// Ordered by owner name, then by squared distance from the visitor to the mouth, then
		// first mouth before second, since false sorts before true.
		entries.sort(Comparator.comparing(DirectoryEntry::ownerName)
			.thenComparingDouble(entry -> entry.entrance().distanceToSqr(visitor.position()))
			.thenComparing(DirectoryEntry::second));
		// Returns an unmodifiable list.
		return List.copyOf(entries);
	}

	public static DirectoryEntry directoryEntry(ServerPlayer visitor, java.util.UUID nodeId, java.util.UUID pairId, boolean second) {
		// PAIRS is keyed by owner, so a pair id needs a linear scan; an unknown id or a
		// filtered-out mouth both yield null.
		for (var pair : PAIRS.values()) if (pair.id.equals(pairId)) return directoryEntry(visitor, nodeId, pair, second);
		return null;
	}

	private static DirectoryEntry directoryEntry(ServerPlayer visitor, java.util.UUID nodeId, Pair pair, boolean second) {
		// Only linked pairs are listed, and only to visitors whose god is END.
		if (pair.second == null || CyriVanSavedData.get(visitor.serverLevel()).getGod(visitor.getUUID()).orElse(null) != GodType.END) return null;
		// The chosen mouth is the entrance and the other is where the trip ends.
		var entrance = second ? pair.second : pair.first;
		var exit = second ? pair.first : pair.second;
		if (!entrance.dimension().equals(visitor.level().dimension())) return null;
		var node = CyriVanWorldData.get(visitor.serverLevel()).consecratedGroundById(nodeId).orElse(null);
		// The stored node must exist, be an End node and have the entrance inside its column.
		if (node == null || node.godType() != GodType.END || !GodConsecrationLogic.isInsideConsecratedNodeColumn(node, BlockPos.containing(entrance.center()))) return null;
		var owner = visitor.server.getPlayerList().getPlayer(pair.owner);
		// The owner must be online, alive and still END, and the owner's portal rules must allow
		// this visitor by UUID and name.
		if (owner == null || !owner.isAlive() || CyriVanSavedData.get(owner.serverLevel()).getGod(owner.getUUID()).orElse(null) != GodType.END
			|| !EndPortalRulesSavedData.get(visitor.serverLevel()).rules(pair.owner).allowsPlayer(pair.owner, visitor.getUUID(), visitor.getGameProfile().getName())) return null;
		// A second check against the node actually found at the entrance, which must be this same
		// End node.
		var currentNode = GodConsecrationLogic.getConsecratedGroundNode(visitor.serverLevel(), BlockPos.containing(entrance.center()));
		if (currentNode == null || currentNode.godType() != GodType.END || !currentNode.id().equals(nodeId)) return null;
		var exitLevel = visitor.server.getLevel(exit.dimension());
		// The exit's level must be loaded, and the exit must not stand on ground consecrated to an
		// enemy of the owner.
		if (exitLevel == null || GodConsecrationLogic.isEnemyConsecratedGround(exitLevel, BlockPos.containing(exit.center()), owner)) return null;
		// The destination dimension is passed as its resource location string.
		return new DirectoryEntry(pair.id, second, owner.getGameProfile().getName(), entrance.center(), exit.dimension().location().toString(), exit.center());
	}

	public static boolean hasFirstMark(ServerPlayer player) {
		Pair pair = PAIRS.get(player.getUUID());
		// True only while exactly one mouth is marked.
		return pair != null && pair.second == null;
	}

	/**
	 * Returns 0 when refused, 1 when the second mouth links the pair, and 2 when the pair is
	 * closed or a first mouth is marked. Crouching always closes, with no other checks.
	 */
	public static int activate(ServerPlayer player, boolean crouching) {
		if (crouching) {
			close(player.getUUID());
			message(player, "closed");
			return 2;
		}
		if (player.serverLevel().dimension() == PASSAGE) {
			message(player, "inside");
			return 0;
		}
		if (player.server.getLevel(PASSAGE) == null) {
			message(player, "unavailable");
			return 0;
		}
		// Refused while any journey still runs through the player's own pair.
		if (JOURNEYS.values().stream().anyMatch(j -> j.pair.owner.equals(player.getUUID()))) {
			message(player, "occupied");
			return 0;
		}
		Vec3 eye = player.getEyePosition();
		// Ray of 24 blocks from the eyes along the look vector, hitting collision shapes and
		// ignoring fluids.
		BlockHitResult hit = player.serverLevel().clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(24)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (hit.getType() != HitResult.Type.BLOCK) {
			message(player, "surface");
			return 0;
		}
		// The mouth centre is the hit block's centre pushed 0.51 along the face vector, just
		// outside the face. If that vector is the unit normal, a hit on top of block (10, 64, 10)
		// gives (10.5, 65.01, 10.5).
		Endpoint endpoint = new Endpoint(player.serverLevel().dimension(), Vec3.atCenterOf(hit.getBlockPos()).add(SpatialRiftGeometry.normal(hit.getDirection()).scale(0.51)), hit.getDirection());
		if (!validPlacement(player, endpoint)) {
			message(player, "space");
			return 0;
		}
		Pair pair = PAIRS.get(player.getUUID());
		// A new first mark is made when the player has no pair, or when the pair is already
		// linked, so marking again replaces a linked pair.
		if (pair == null || pair.second != null) {
			// The 64-pair cap applies only to players without a pair; existing owners can always
			// replace theirs.
			if (pair == null && PAIRS.size() >= 64) {
				message(player, "busy");
				return 0;
			}
			// Discards the old visuals and sends any journey on the old pair into retreat before
			// the new pair replaces it.
			close(player.getUUID());
			SpatialRiftEntity visual = visual(player.serverLevel(), endpoint.center(), player.getUUID(), endpoint.normal(), false);
			PAIRS.put(player.getUUID(), new Pair(player.getUUID(), endpoint, visual));
			message(player, "marked");
			return 2;
		}
		// Both mouths must share a dimension and be at least four blocks apart.
		if (!pair.first.dimension().equals(endpoint.dimension()) || pair.first.center().distanceToSqr(endpoint.center()) < 16) {
			message(player, "separation");
			return 0;
		}
		// Links the pair; from now on touch admits travellers at either mouth.
		pair.second = endpoint;
		pair.secondVisual = visual(player.serverLevel(), endpoint.center(), player.getUUID(), endpoint.normal(), false);
		// The first visual can be null if its chunk unloaded; refreshVisual later recreates it
		// with the linked flag taken from pair.second.
		if (pair.firstVisual != null) pair.firstVisual.setLinked(true);
		pair.secondVisual.setLinked(true);
		message(player, "opened");
		return 1;
	}

	/**
	 * Samples a 3 by 5 grid of points across the face (right -1..1, up -2..2). At each point, the
	 * block 0.1 behind the face must be sturdy on that side and the block 0.6 in front must be
	 * inside world and border, have no collision shape and no fluid, and not be enemy consecrated
	 * ground. The player must also be allowed to interact with the support block.
	 */
	private static boolean validPlacement(ServerPlayer player, Endpoint endpoint) {
		ServerLevel level = player.serverLevel();
		Vec3 r = SpatialRiftGeometry.right(endpoint.normal()), u = SpatialRiftGeometry.up(endpoint.normal()), n = SpatialRiftGeometry.normal(endpoint.normal());
		AABB opening = SpatialRiftGeometry.bounds(endpoint.center(), endpoint.normal());
		// Refuses unless every chunk spanned by the opening is loaded, so no block is read from an
		// unloaded chunk.
		if (!level.hasChunksAt(BlockPos.containing(opening.minX, opening.minY, opening.minZ), BlockPos.containing(opening.maxX, opening.maxY, opening.maxZ))) return false;
		for (int x = -1; x <= 1; x++) {
			for (int y = -2; y <= 2; y++) {
				Vec3 point = endpoint.center().add(r.scale(x)).add(u.scale(y));
				BlockPos support = BlockPos.containing(point.subtract(n.scale(0.1)));
				BlockPos front = BlockPos.containing(point.add(n.scale(0.6)));
				if (!level.isInWorldBounds(front) || !level.getWorldBorder().isWithinBounds(front) || !level.getBlockState(support).isFaceSturdy(level, support, endpoint.normal())
					|| !level.getBlockState(front).getCollisionShape(level, front).isEmpty() || !level.getFluidState(front).isEmpty()
					|| GodConsecrationLogic.isEnemyConsecratedGround(level, front, player) || !level.mayInteract(player, support)) return false;
			}
		}
		return true;
	}

	/**
	 * Spawns a rift entity; hall marks a room visual, which ownsVisual matches against journeys
	 * instead of pairs. Throws if the entity type yields no entity.
	 */
	private static SpatialRiftEntity visual(ServerLevel level, Vec3 position, UUID owner, Direction normal, boolean hall) {
		SpatialRiftEntity entity = GodEntities.SPATIAL_RIFT.get().create(level);
		if (entity == null) throw new IllegalStateException("Cannot create spatial rift");
		entity.configure(owner, normal, hall);
		entity.setPos(position);
		level.addFreshEntity(entity);
		return entity;
	}

	public static boolean ownsVisual(SpatialRiftEntity visual) {
		// A room visual belongs to a journey when it is that journey's room. A mouth visual
		// belongs when its owner's pair holds this exact instance in either mouth slot.
		if (visual.hallway()) return JOURNEYS.values().stream().anyMatch(j -> j.room == visual);
		Pair pair = visual.owner().map(PAIRS::get).orElse(null);
		return pair != null && (pair.firstVisual == visual || pair.secondVisual == visual);
	}

	public static void visualUnloaded(SpatialRiftEntity visual) {
		// Room visuals are left alone; for mouths, clearing the reference lets the 20-tick refresh
		// spawn a replacement once the chunk is entity-ticking again.
		if (visual.hallway()) return;
		Pair pair = visual.owner().map(PAIRS::get).orElse(null);
		if (pair == null) return;
		if (pair.firstVisual == visual) pair.firstVisual = null;
		if (pair.secondVisual == visual) pair.secondVisual = null;
	}

	/**
	 * Admits entities pressing on one mouth of a linked pair. Each admitted entity becomes the
	 * root of a new Journey, with its riders and qualifying companions.
	 */
	public static void touch(SpatialRiftEntity visual, ServerLevel level) {
		Pair pair = visual.owner().map(PAIRS::get).orElse(null);
		if (pair == null || pair.second == null) return;
		// The first visual's mouth is the entrance; any other visual of the owner is taken as the
		// second mouth.
		Endpoint entrance = pair.firstVisual == visual ? pair.first : pair.second;
		Endpoint exit = pair.firstVisual == visual ? pair.second : pair.first;
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(pair.owner);
		// With the owner offline, no one is admitted.
		if (owner == null) return;
		// The entrance counts as protected when the owner could not act there: enemy consecrated
		// ground, or no interaction rights.
		boolean protectedEntrance = GodConsecrationLogic.isEnemyConsecratedGround(level, BlockPos.containing(entrance.center()), owner) || !level.mayInteract(owner, BlockPos.containing(entrance.center()));
		AABB aperture = SpatialRiftGeometry.entryBounds(entrance.center(), entrance.normal());
		EndPortalRules rules = EndPortalRulesSavedData.get(level).rules(pair.owner);
		// Candidates are entities other than the visual that lie in the aperture box and that the
		// geometry reports as touching the entrance.
		List<Entity> nearby = level.getEntities(visual, aperture, e -> SpatialRiftGeometry.touchesEntrance(entrance.center(), entrance.normal(), e.getBoundingBox()));
		int admitted = 0;
		for (Entity entity : nearby) {
			String failure = entryFailure(entity, level);
			if (failure == null && protectedEntrance) failure = "protected";
			if (failure == null && !allowsParty(rules, pair.owner, entity)) failure = "denied";
			// Eight is the combined cap of running journeys and pending recoveries, matching the
			// eight lanes.
			if (failure == null && JOURNEYS.size() + RECOVERIES.size() >= 8) failure = "busy";
			if (failure != null) {
				// "waiting" covers riders, locked, gated and already-travelling entities and stays
				// silent; every other refusal is told to players through the throttled notice.
				if (entity instanceof ServerPlayer player && !failure.equals("waiting")) entryNotice(player, failure);
				continue;
			}
			// Counts every entity that passed the checks, including ones later skipped for
			// followers, and stops at the fifth, so one call starts at most four journeys.
			if (++admitted > 4) break;
			List<Entity> party = group(entity);
			// Followers lie within 12 blocks, ride nothing, have no HOME, travel on no journey,
			// pass no exit gate, are alive, and are either leashed to a party member or tame,
			// standing and owned by a party member. Each must also pass the owner's rules.
			List<Entity> followers = level.getEntities(entity, entity.getBoundingBox().inflate(12), e -> !e.isPassenger() && !e.getPersistentData().contains(HOME)
				&& !hasJourney(e) && !EXIT_GATES.containsKey(e.getUUID()) && e.isAlive() && (e instanceof Leashable leash && party.contains(leash.getLeashHolder()) || e instanceof TamableAnimal pet && pet.isTame() && !pet.isOrderedToSit() && party.stream().anyMatch(p -> p.getUUID().equals(pet.getOwnerUUID()))) && allowsParty(rules, pair.owner, e));
			// The whole party is turned away if more than eight followers would come or any one of
			// them is too large for the opening.
			if (followers.size() > 8 || followers.stream().anyMatch(e -> !SpatialRiftGeometry.fits(e.getBbWidth(), e.getBbHeight()))) {
				if (entity instanceof ServerPlayer player) message(player, "followers");
				continue;
			}
			int slot = slot();
			// No free lane: later candidates in this call would fail too, so the loop ends.
			if (slot < 0) {
				if (entity instanceof ServerPlayer player) entryNotice(player, "busy");
				break;
			}
			Journey journey = new Journey(pair, entrance, exit, entity, slot, level.getServer().getTickCount(), followers);
			JOURNEYS.put(entity.getUUID(), journey);
			// Tickets the home end and the hall lane at once; the destination is not yet ticketed
			// because loadingDestination starts false.
			tickets(level.getServer(), journey, true);
		}
	}

	private static String entryFailure(Entity entity, ServerLevel level) {
		// A HOME tag left outside the passage by an interrupted trip is cleared first, so it does
		// not block entry forever.
		if (level.dimension() != PASSAGE && !hasJourney(entity)) entity.getPersistentData().remove(HOME);
		// Only living entities, items, boats and minecarts may travel. Armour stands, rift
		// visuals, multipart pieces, the dragon, riders, the dead, spectators, leashed or tame
		// animals, marked, travelling, gated and locked entities all get "waiting".
		if (!(entity instanceof LivingEntity || entity instanceof ItemEntity || entity instanceof Boat || entity instanceof AbstractMinecart)
			|| entity instanceof ArmorStand || entity instanceof SpatialRiftEntity || entity instanceof PartEntity<?> || entity instanceof EnderDragonPart || entity instanceof EnderDragon || entity.isPassenger() || !entity.isAlive() || entity.isSpectator()
			|| entity instanceof Leashable leash && leash.getLeashHolder() != null || entity.getPersistentData().contains(HOME) || hasJourney(entity) || EXIT_GATES.containsKey(entity.getUUID()) || entity instanceof TamableAnimal pet && pet.isTame()
			|| entity.getPersistentData().getLong(LOCK) > level.getServer().overworld().getGameTime()) return "waiting";
		if (!SpatialRiftGeometry.fits(entity.getBbWidth(), entity.getBbHeight())) return "size";
		if (entity instanceof ServerPlayer player && GodEndLogic.isShulkerMorph(player)) return "shulker";
		// Each rider must fit the opening on its own as well as the root.
		for (Entity passenger : entity.getIndirectPassengers()) if (!SpatialRiftGeometry.fits(passenger.getBbWidth(), passenger.getBbHeight())) return "size";
		AABB party = partyBounds(entity);
		// A group may hold at most eight entities, and its combined box must fit, using the larger
		// of its X and Z extents as width.
		if (group(entity).size() > 8 || !SpatialRiftGeometry.fits(Math.max(party.getXsize(), party.getZsize()), party.getYsize())) return "size";
		return null;
	}

	public static boolean isInPassage(Entity entity) {
		return entity != null && isPassageDimension(entity.level().dimension());
	}

	public static boolean isPassageDimension(ResourceKey<Level> dimension) {
		return PASSAGE.equals(dimension);
	}

	/**
	 * Linear scan: an entity counts as travelling when it is a journey key, or any journey's
	 * follower or passenger by UUID.
	 */
	private static boolean hasJourney(Entity entity) {
		UUID id = entity.getUUID();
		if (JOURNEYS.containsKey(id)) return true;
		return JOURNEYS.values().stream().anyMatch(journey -> journey.followers.stream().anyMatch(follower -> follower.getUUID().equals(id)) || journey.passengers.stream().anyMatch(passenger -> passenger.getUUID().equals(id)));
	}

	/**
	 * Gates every member of the moved group with the journey's two mouths.
	 */
	private static void armExitGate(Entity entity, Journey journey) {
		for (Entity member : group(entity)) {
			EXIT_GATES.put(member.getUUID(), new ExitGate(member, journey.entrance, journey.exit));
		}
	}

	/**
	 * Each member is checked by the owner's rules: players by UUID and name, items by item
	 * registry id, anything else by entity type id. One refusal refuses the whole group.
	 */
	private static boolean allowsParty(EndPortalRules rules, UUID owner, Entity root) {
		for (Entity member : group(root)) {
			if (member instanceof ServerPlayer player) {
				if (!rules.allowsPlayer(owner, player.getUUID(), player.getGameProfile().getName())) return false;
			} else if (member instanceof ItemEntity item) {
				if (!rules.allowsItem(BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString())) return false;
			} else if (!rules.allowsEntity(BuiltInRegistries.ENTITY_TYPE.getKey(member.getType()).toString())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Picks the first free lane whose centre has no recovering passage entity within 8 blocks
	 * along X. For example, a stray at laneX(i) + 15 keeps lane i blocked.
	 */
	private static int slot() {
		for (int i = 0; i < SLOTS.length; i++) {
			int center = SpatialRiftGeometry.laneX(i) + 8;
			boolean recovering = RECOVERIES.values().stream().anyMatch(r -> r.entity().level().dimension() == PASSAGE && Math.abs(r.entity().getX() - center) < 8);
			if (!SLOTS[i] && !recovering) { SLOTS[i] = true; return i; }
		}
		return -1;
	}

	public static void tick(MinecraftServer server) {
		// Strays are handled first so any room they stand in is still tracked this tick.
		recoverUntrackedPassagePlayers(server);
		// A gate ends once its entity is removed, dead, or no longer touching either mouth.
		EXIT_GATES.values().removeIf(gate -> gate.entity().isRemoved() || !gate.entity().isAlive() || !gate.stillTouching());
		if (server.getTickCount() % 100 == 0) {
			ENTRY_NOTICES.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
		}
		for (Pair pair : new ArrayList<>(PAIRS.values())) {
			ServerPlayer owner = server.getPlayerList().getPlayer(pair.owner);
			// A pair closes as soon as its owner is offline, dead or no longer END. Otherwise its
			// visuals are checked every 20 ticks.
			if (owner == null || !owner.isAlive() || CyriVanSavedData.get(owner.serverLevel()).getGod(owner.getUUID()).orElse(null) != GodType.END) close(pair.owner);
			else if (server.getTickCount() % 20 == 0) {
				pair.firstVisual = refreshVisual(server, pair, pair.first, pair.firstVisual);
				if (pair.second != null) pair.secondVisual = refreshVisual(server, pair, pair.second, pair.secondVisual);
			}
		}
		// Iterates over a copy, because finish removes journeys from the map.
		for (Journey journey : new ArrayList<>(JOURNEYS.values())) tickJourney(server, journey);
		// Iterates over a copy, because entries are replaced and removed inside the loop.
		for (Recovery recovery : new ArrayList<>(RECOVERIES.values())) {
			ServerLevel home = server.getLevel(recovery.home().dimension());
			// Only entities still in the passage with a HOME tag are sent back; anything else
			// drops out at the end of the loop with its tickets released.
			if (recovery.entity().level().dimension() == PASSAGE && recovery.entity().getPersistentData().contains(HOME)) {
				// Riders wait until they dismount.
				if (recovery.entity().isPassenger()) continue;
				// A missing home dimension is swapped for overworld spawn plus two blocks, keeping
				// the ticket id; the move is tried next tick.
				if (home == null) {
					Endpoint fallback = new Endpoint(Level.OVERWORLD, Vec3.atBottomCenterOf(server.overworld().getSharedSpawnPos()).add(0, 2, 0), Direction.UP);
					RECOVERIES.put(recovery.entity().getUUID(), new Recovery(recovery.entity(), fallback, recovery.ticket()));
					continue;
				}
				// A dead or removed entity just releases both tickets and leaves the queue.
				if (recovery.entity().isRemoved() || !recovery.entity().isAlive()) {
					ticket(home, recovery.home().center(), recovery.ticket(), false);
					if (recovery.entity().level() instanceof ServerLevel current) ticket(current, recovery.entity().position(), recovery.ticket(), false);
					RECOVERIES.remove(recovery.entity().getUUID());
					continue;
				}
				// Both ends stay ticketed, renewed each tick, until a safe spot is found and the
				// transfer works.
				ticket(home, recovery.home().center(), recovery.ticket(), true);
				ServerLevel current = (ServerLevel) recovery.entity().level();
				Vec3 currentPosition = recovery.entity().position();
				ticket(current, currentPosition, recovery.ticket(), true);
				Vec3 safe = safe(home, recovery.entity(), recovery.home().center());
				CompoundTag saved = recovery.entity().getPersistentData().getCompound(HOME);
				// With no safe spot or a failed transfer, the entry stays queued and is retried
				// next tick.
				if (safe == null || transfer(recovery.entity(), home, safe, false, saved.getFloat("yaw"), saved.getFloat("pitch")) == null) continue;
				ticket(home, recovery.home().center(), recovery.ticket(), false);
				ticket(current, currentPosition, recovery.ticket(), false);
				RECOVERIES.remove(recovery.entity().getUUID());
				continue;
			}
			if (home != null) ticket(home, recovery.home().center(), recovery.ticket(), false);
			if (recovery.entity().level() instanceof ServerLevel current) ticket(current, recovery.entity().position(), recovery.ticket(), false);
			RECOVERIES.remove(recovery.entity().getUUID());
		}
	}

	/**
	 * If the endpoint's chunk is unloaded, a still-present previous visual is kept, else null. If
	 * it is loaded but not entity-ticking, the reference is kept untouched. If it is ticking and
	 * the visual is gone, a replacement is spawned with the pair's current linked state.
	 */
	private static SpatialRiftEntity refreshVisual(MinecraftServer server, Pair pair, Endpoint endpoint, SpatialRiftEntity previous) {
		ServerLevel level = server.getLevel(endpoint.dimension());
		if (level == null || !level.isLoaded(BlockPos.containing(endpoint.center()))) return previous != null && !previous.isRemoved() ? previous : null;
		if (!level.isPositionEntityTicking(BlockPos.containing(endpoint.center()))) return previous;
		if (previous != null && !previous.isRemoved()) return previous;
		SpatialRiftEntity replacement = visual(level, endpoint.center(), pair.owner, endpoint.normal(), false);
		replacement.setLinked(pair.second != null);
		return replacement;
	}

	/**
	 * Runs one journey per tick. Outside, the group must reach the entrance and the room must load
	 * before the group is moved in. Inside, reaching z < 3, leaving the lane box or timing out
	 * sends it home, while reaching z >= 12 with a ready exit sends it on.
	 */
	private static void tickJourney(MinecraftServer server, Journey journey) {
		Entity entity = journey.traveller;
		// If the traveller is gone, its followers are queued for recovery and the journey ends.
		if (!entity.isAlive() || entity.isRemoved()) {
			for (Entity follower : journey.followers) recover(follower);
			finish(server, journey);
			return;
		}
		// Renewed every 20 ticks, well inside the 100-tick ticket lifetime.
		if (server.getTickCount() % 20 == 0) tickets(server, journey, true);
		ServerLevel hall = server.getLevel(PASSAGE), home = server.getLevel(journey.home.dimension()), destination = server.getLevel(journey.exit.dimension());
		// Any of the three levels missing ends the journey.
		if (hall == null || home == null || destination == null) { finish(server, journey); return; }
		// Before entering, a timeout switches to retreat and tells a player once.
		if (!journey.inside && SpatialRiftGeometry.timedOut(journey.started, server.getTickCount())) {
			if (!journey.retreat && entity instanceof ServerPlayer player) message(player, "timeout");
			journey.retreat = true;
		}
		if (!journey.inside) {
			// The owner's rules are checked again every tick, so a rule change while waiting
			// cancels the trip.
			if (!allowsParty(EndPortalRulesSavedData.get((ServerLevel) entity.level()).rules(journey.pair.owner), journey.pair.owner, entity)) { finish(server, journey); return; }
			// Followers drop out if denied, dead, removed, in another level, more than 16 blocks
			// away (256 squared) or told to sit.
			journey.followers.removeIf(e -> !allowsParty(EndPortalRulesSavedData.get((ServerLevel) entity.level()).rules(journey.pair.owner), journey.pair.owner, e) || !e.isAlive() || e.isRemoved() || e.level() != entity.level() || e.distanceToSqr(entity) > 256 || e instanceof TamableAnimal pet && pet.isOrderedToSit());
			// The traveller must stay within two blocks of the mouth bounds; moving away, or
			// retreating, before entry ends the journey at the bottom of this branch.
			if (!journey.retreat && SpatialRiftGeometry.bounds(journey.entrance.center(), journey.entrance.normal()).inflate(2).intersects(entity.getBoundingBox())) {
				int x = SpatialRiftGeometry.laneX(journey.slot) + 8;
				// The room volume (x ± 4, y 63..69, z 0..16) must be loaded and the lane centre
				// entity-ticking; until then the journey waits, and a single warning is logged
				// after 100 ticks.
				if (!hall.hasChunksAt(new BlockPos(x - 4, 63, 0), new BlockPos(x + 4, 69, 16)) || !hall.isPositionEntityTicking(new BlockPos(x, 64, 4))) {
					if (!journey.entryWaitReported && server.getTickCount() - journey.started >= 100) {
						journey.entryWaitReported = true;
						CyriVan.LOGGER.warn("Spatial rift entry waiting: traveller={}, slot={}, chunksLoaded={}, entityTicking={}", entity.getUUID(), journey.slot,
							hall.hasChunksAt(new BlockPos(x - 4, 63, 0), new BlockPos(x + 4, 69, 16)), hall.isPositionEntityTicking(new BlockPos(x, 64, 4)));
					}
					return;
				}
				buildRoom(hall, x);
				// HOME tags are written before the move so that recover can return anyone left in
				// the passage if the trip breaks off.
				for (Entity member : group(entity)) rememberHome(member);
				for (Entity follower : journey.followers) rememberHome(follower);
				// Every group arrives at the room's south end, half a block off the lane centre,
				// facing yaw 0.
				Entity moved = transferJourney(journey, hall, new Vec3(x + .5, 64, 4.5), true, 0, 0);
				if (moved == null) {
					if (entity instanceof ServerPlayer player) entryNotice(player, "blocked_transfer");
					// On failure the fresh HOME tags are removed, so finish does not queue
					// still-outside entities for recovery.
					for (Entity member : group(entity)) member.getPersistentData().remove(HOME);
					for (Entity follower : journey.followers) follower.getPersistentData().remove(HOME);
					finish(server, journey);
					return;
				}
				// changeDimension may return a different instance, so the traveller and its rider
				// list are taken from the result.
				journey.traveller = moved;
				journey.passengers = group(moved);
				journey.inside = true;
				// The room visual sits at z = 2, facing north, marked as a hall.
				journey.room = visual(hall, new Vec3(x + .5, 64, 2), journey.pair.owner, Direction.NORTH, true);
				return;
			}
			finish(server, journey);
			return;
		}
		// A traveller that left the passage some other way has its tags cleared and the journey
		// closed.
		if (entity.level().dimension() != PASSAGE) {
			for (Entity member : group(entity)) member.getPersistentData().remove(HOME);
			finish(server, journey);
			return;
		}
		journey.passengers.removeIf(passenger -> {
			// A rider that dismounted in the room is queued for recovery and no longer tracked.
			if (passenger != entity && !passenger.isPassenger()) { recover(passenger); return true; }
			return false;
		});
		int laneCenter = SpatialRiftGeometry.laneX(journey.slot) + 8;
		// Straying more than 4 blocks from the lane centre plus 0.5, or outside y 63..70, forces
		// retreat. With a lane centre of 100, x = 105 gives 4.5 and retreats.
		if (Math.abs(entity.getX() - laneCenter - .5) > 4 || entity.getY() < 63 || entity.getY() > 70) journey.retreat = true;
		double z = entity.getZ();
		// z < 3 means the group walked back past the 4.5 arrival line. Retreat moves the ticket
		// home and returns the group, and the journey finishes only when that transfer succeeds;
		// otherwise it is retried later.
		if (journey.retreat || z < 3) {
			journey.retreat = true;
			selectEndpoint(server, journey, false);
			Vec3 location = safe(home, entity, journey.home.center());
			if (location != null && transferJourney(journey, home, location, false, journey.homeYaw, journey.homePitch) != null) finish(server, journey);
			return;
		}
		// SpatialRiftGeometry.loadDestination decides from z and the last switch time whether the
		// destination end should now be ticketed.
		selectEndpoint(server, journey, SpatialRiftGeometry.loadDestination(journey.loadingDestination, z, journey.lastEndpointSwitch, server.getTickCount()));
		// A safe exit spot is sought only while the destination end is ticketed.
		Vec3 exit = journey.loadingDestination ? safe(destination, entity, exitFeet(journey.exit, entity)) : null;
		// When the safe spot lies in another chunk than the ticketed one, the ticket follows it.
		if (exit != null && !new ChunkPos(BlockPos.containing(exit)).equals(new ChunkPos(BlockPos.containing(journey.exitTicketPosition)))) {
			ticket(destination, journey.exitTicketPosition, journey.id, false);
			journey.exitTicketPosition = exit;
			ticket(destination, journey.exitTicketPosition, journey.id, true);
		}
		var owner = server.getPlayerList().getPlayer(journey.pair.owner);
		// Ready means a safe exit exists, is entity-ticking, and the online owner could act there
		// without it being enemy ground.
		boolean ready = exit != null && destination.isPositionEntityTicking(BlockPos.containing(exit)) && owner != null && !GodConsecrationLogic.isEnemyConsecratedGround(destination, BlockPos.containing(exit), owner) && destination.mayInteract(owner, BlockPos.containing(exit));
		// While not ready, a player hears whether the exit is still loading or is blocked, and a
		// wait of the timeout length turns into retreat.
		if (!ready && journey.loadingDestination) {
			if (entity instanceof ServerPlayer player) {
				boolean loaded = destination.isPositionEntityTicking(BlockPos.containing(exitFeet(journey.exit, entity)));
				entryNotice(player, loaded ? "blocked_exit" : "loading_exit");
			}
			if (journey.waitingSince < 0) journey.waitingSince = server.getTickCount();
			if (SpatialRiftGeometry.timedOut(journey.waitingSince, server.getTickCount())) {
				journey.retreat = true;
				if (entity instanceof ServerPlayer waitingPlayer) message(waitingPlayer, "timeout");
			}
		} else journey.waitingSince = -1;
		journey.room.setReady(ready);
		boolean canAdvance = !journey.loadingDestination || ready;
		// A mob travelling alone is steered toward z 12.5 every 20 ticks, or held still while it
		// cannot go on.
		if (entity instanceof Mob mob) {
			if (!canAdvance) mob.getNavigation().stop();
			else if (server.getTickCount() % 20 == 0) mob.getNavigation().moveTo(entity.getX(), 64, 12.5, 1);
		}
		// Boats, minecarts and items with no controlling rider are pushed 0.18 along +z per tick;
		// from 4.5 to 12 that takes about 42 ticks.
		if (!(entity instanceof LivingEntity) && entity.getControllingPassenger() == null) {
			entity.setDeltaMovement(0, entity.getDeltaMovement().y, 0);
			if (canAdvance) entity.move(MoverType.SELF, new Vec3(0, 0, .18));
			entity.hasImpulse = true;
		}
		// With a ready exit at z >= 12 the group leaves facing the yaw from exitYaw, and the
		// journey finishes once the transfer succeeds.
		if (ready && z >= 12) {
			if (transferJourney(journey, destination, exit, false, SpatialRiftGeometry.exitYaw(journey.exit.normal(), journey.homeYaw), 0) != null) finish(server, journey);
			return;
		}
		// Not ready at z >= 11.5: the traveller and any followers in the passage are pushed 4
		// blocks back, keeping them off the exit line.
		if (!ready && z >= 11.5) {
			for (Entity follower : journey.followers) if (follower.isAlive() && !follower.isRemoved() && follower.level() == entity.level()) reposition(follower, follower.position().add(0, 0, -4));
			reposition(entity, new Vec3(entity.getX(), entity.getY(), z - 4));
		}
	}

	/**
	 * Arrival feet position for a mouth: 0.15 above an upward mouth; below a downward one by the
	 * entity's height plus 0.2; for side faces, out along the normal by half the width plus 0.35
	 * and lowered by half the height, so the body is centred on the mouth.
	 */
	private static Vec3 exitFeet(Endpoint endpoint, Entity entity) {
		Vec3 n = SpatialRiftGeometry.normal(endpoint.normal());
		if (endpoint.normal() == Direction.UP) return endpoint.center().add(0, .15, 0);
		if (endpoint.normal() == Direction.DOWN) return endpoint.center().add(0, -entity.getBbHeight() - .2, 0);
		return endpoint.center().add(n.scale(entity.getBbWidth() / 2 + .35)).add(0, -entity.getBbHeight() / 2, 0);
	}

	/**
	 * Tries the given spot, then one block up, the four horizontal neighbours and two blocks up,
	 * moving the whole party box to each. It returns the first spot that is in world and border,
	 * loaded, free of collisions and free of lava or fire blocks, or null.
	 */
	private static Vec3 safe(ServerLevel level, Entity entity, Vec3 feet) {
		if (level == null) return null;
		for (Vec3 offset : List.of(Vec3.ZERO, new Vec3(0, 1, 0), new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1), new Vec3(0, 2, 0))) {
			Vec3 location = feet.add(offset);
			AABB box = partyBounds(entity).move(location.subtract(entity.position()));
			BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ), max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
			if (!level.isInWorldBounds(min) || !level.isInWorldBounds(max) || !level.getWorldBorder().isWithinBounds(box) || !level.hasChunksAt(min, max) || !level.noCollision(entity, box)) continue;
			boolean hazardous = false;
			for (BlockPos pos : BlockPos.betweenClosed(min, max)) if (level.getFluidState(pos).is(FluidTags.LAVA) || level.getBlockState(pos).is(BlockTags.FIRE)) { hazardous = true; break; }
			if (!hazardous) return location;
		}
		return null;
	}

	private static Entity transfer(Entity entity, ServerLevel level, Vec3 position) {
		return transfer(entity, level, position, false);
	}

	/**
	 * Plans every follower's spot before moving anyone. Unless retreating, one follower without
	 * room aborts the attempt. After the traveller moves, each follower is moved or queued for
	 * recovery, and leashes are reattached.
	 */
	private static Entity transferJourney(Journey journey, ServerLevel level, Vec3 position, boolean entering, float yaw, float pitch) {
		long now = level.getServer().getTickCount();
		if (now < journey.nextTransferAttempt) return null;
		journey.nextTransferAttempt = now + 10;
		List<Vec3> placements = new ArrayList<>();
		List<UUID> leashes = new ArrayList<>();
		List<AABB> occupied = new ArrayList<>();
		// The traveller's party box at the target is reserved first, so followers are placed
		// around it.
		occupied.add(partyBounds(journey.traveller).move(position.subtract(journey.traveller.position())));
		for (Entity follower : journey.followers) {
			Entity holder = follower instanceof Leashable leash ? leash.getLeashHolder() : null;
			// Leash holders are read before the traveller moves, since moving may replace the
			// holder instance.
			leashes.add(holder == null ? null : holder.getUUID());
			// Dead followers keep a null placement so indexes line up with the followers list.
			if (!follower.isAlive() || follower.isRemoved()) { placements.add(null); continue; }
			Vec3 placement = companionPlacement(level, follower, position, occupied);
			if (placement == null && !journey.retreat) {
				if (journey.traveller instanceof ServerPlayer player) entryNotice(player, "companions_blocked");
				return null;
			}
			placements.add(placement);
			if (placement != null) occupied.add(partyBounds(follower).move(placement.subtract(follower.position())));
		}
		Entity result = transfer(journey.traveller, level, position, entering, yaw, pitch);
		if (result == null) {
			if (journey.traveller instanceof ServerPlayer player) entryNotice(player, "blocked_transfer");
			return null;
		}
		// Exits arm gates so the group is not drawn back in by the mouth it lands beside.
		if (!entering) armExitGate(result, journey);
		// Walks backwards so removing by index does not shift entries still to be visited.
		for (int i = journey.followers.size() - 1; i >= 0; i--) {
			Entity follower = journey.followers.get(i);
			if (!follower.isAlive() || follower.isRemoved()) continue;
			if (placements.get(i) == null) { recover(follower); journey.followers.remove(i); continue; }
			UUID leashHolder = leashes.get(i);
			Entity moved = transfer(follower, level, placements.get(i), entering, yaw, pitch);
			if (moved != null) {
				journey.followers.set(i, moved);
				if (!entering) armExitGate(moved, journey);
				if (leashHolder != null && moved instanceof Leashable leash) {
					// Reattaches to the moved group member with the old holder's UUID, or to the
					// traveller if none matches.
					Entity holder = group(result).stream().filter(e -> e.getUUID().equals(leashHolder)).findFirst().orElse(result);
					leash.setLeashedTo(holder, true);
				}
			} else {
				recover(follower);
				journey.followers.remove(i);
			}
		}
		return result;
	}

	/**
	 * Tries eight spots 1.25 blocks around the centre, sides first and then diagonals. It takes
	 * the first that safe accepts and that overlaps no box already reserved.
	 */
	private static Vec3 companionPlacement(ServerLevel level, Entity follower, Vec3 center, List<AABB> occupied) {
		for (Vec3 offset : List.of(new Vec3(1.25, 0, 0), new Vec3(-1.25, 0, 0), new Vec3(0, 0, 1.25), new Vec3(0, 0, -1.25),
			new Vec3(1.25, 0, 1.25), new Vec3(-1.25, 0, 1.25), new Vec3(1.25, 0, -1.25), new Vec3(-1.25, 0, -1.25))) {
			Vec3 location = safe(level, follower, center.add(offset));
			if (location == null) continue;
			AABB box = partyBounds(follower).move(location.subtract(follower.position()));
			if (occupied.stream().noneMatch(other -> other.intersects(box))) return location;
		}
		return null;
	}

	private static Entity transfer(Entity entity, ServerLevel level, Vec3 position, boolean entering) {
		// Entering the room resets the view to yaw and pitch 0; other moves keep the entity's
		// rotation.
		return transfer(entity, level, position, entering, entering ? 0 : entity.getYRot(), entering ? 0 : entity.getXRot());
	}

	/**
	 * Performs one dimension change with zero velocity and returns the moved entity, or null when
	 * the change is not allowed or fails.
	 */
	private static Entity transfer(Entity entity, ServerLevel level, Vec3 position, boolean entering, float yaw, float pitch) {
		if (!entity.canChangeDimensions(entity.level(), level)) return null;
		transferring = true;
		try {
			Entity result = entity.changeDimension(new DimensionTransition(level, position, Vec3.ZERO, yaw, pitch, DimensionTransition.DO_NOTHING));
			if (result != null) {
				result.fallDistance = 0;
				// An END player's transient End state is cleared on arrival.
				if (result instanceof ServerPlayer player && CyriVanSavedData.get(level).getGod(player.getUUID()).orElse(null) == GodType.END) GodEndLogic.clearTransientState(player);
				if (result instanceof Mob mob) mob.getNavigation().stop();
				// On any exit, every member loses HOME and gains a lock 40 overworld ticks long,
				// and a portal ticket keeps the arrival chunk loaded.
				if (!entering) {
					for (Entity member : group(result)) {
						member.getPersistentData().remove(HOME);
						member.getPersistentData().putLong(LOCK, level.getServer().overworld().getGameTime() + 40);
					}
					result.placePortalTicket(BlockPos.containing(position));
				}
			}
			return result;
		} finally {
			transferring = false;
		}
	}

	private static void reposition(Entity entity, Vec3 position) {
		// Players are moved through their connection; other entities through teleportTo.
		if (entity instanceof ServerPlayer player) player.connection.teleport(position.x, position.y, position.z, player.getYRot(), player.getXRot());
		else entity.teleportTo(position.x, position.y, position.z);
	}

	/**
	 * Root first, then every indirect passenger; the size of this list is what the eight-member
	 * limit counts.
	 */
	private static List<Entity> group(Entity root) {
		List<Entity> group = new ArrayList<>();
		group.add(root);
		for (Entity passenger : root.getIndirectPassengers()) group.add(passenger);
		return group;
	}

	/**
	 * Smallest box holding the root and all its riders; placement and size checks use it.
	 */
	private static AABB partyBounds(Entity root) {
		AABB box = root.getBoundingBox();
		for (Entity passenger : root.getIndirectPassengers()) box = box.minmax(passenger.getBoundingBox());
		return box;
	}

	private static void rememberHome(Entity entity) {
		CompoundTag tag = new CompoundTag();
		tag.putString("dimension", entity.level().dimension().location().toString());
		tag.putDouble("x", entity.getX()); tag.putDouble("y", entity.getY()); tag.putDouble("z", entity.getZ());
		tag.putFloat("yaw", entity.getYRot()); tag.putFloat("pitch", entity.getXRot());
		entity.getPersistentData().put(HOME, tag);
	}

	/**
	 * Keeps any existing HOME. Otherwise the player is tied to the room's home and rotation, or to
	 * overworld spawn plus two blocks with the current rotation when no room is known.
	 */
	private static void rememberVisitorHome(ServerPlayer player, Journey room) {
		if (player.getPersistentData().contains(HOME)) return;
		Vec3 position = room == null ? Vec3.atBottomCenterOf(player.server.overworld().getSharedSpawnPos()).add(0, 2, 0) : room.home.center();
		ResourceKey<Level> dimension = room == null ? Level.OVERWORLD : room.home.dimension();
		CompoundTag tag = new CompoundTag();
		tag.putString("dimension", dimension.location().toString());
		tag.putDouble("x", position.x); tag.putDouble("y", position.y); tag.putDouble("z", position.z);
		tag.putFloat("yaw", room == null ? player.getYRot() : room.homeYaw); tag.putFloat("pitch", room == null ? player.getXRot() : room.homePitch);
		player.getPersistentData().put(HOME, tag);
	}

	/**
	 * Finds players in the passage who travel on no journey and are not queued. Each gets a HOME,
	 * and those inside the hall bounds of a live, non-retreating room whose pair is still the
	 * owner's current pair may stay as visitors. All others are dismounted and queued for
	 * recovery.
	 */
	private static void recoverUntrackedPassagePlayers(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!isInPassage(player) || hasJourney(player) || RECOVERIES.containsKey(player.getUUID())) continue;
			Journey room = JOURNEYS.values().stream().filter(j -> j.inside && SpatialRiftGeometry.hallBounds(j.slot).contains(player.position())).findFirst().orElse(null);
			rememberVisitorHome(player, room);
			if (room != null && !room.retreat && PAIRS.get(room.pair.owner) == room.pair) continue;
			player.stopRiding();
			recover(player);
		}
	}

	/**
	 * Sends every untracked player standing in this room's lane back to the room's home.
	 */
	private static void evacuateVisitors(MinecraftServer server, Journey room) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!isInPassage(player) || hasJourney(player) || !SpatialRiftGeometry.hallBounds(room.slot).contains(player.position())) continue;
			rememberVisitorHome(player, room);
			player.stopRiding();
			recover(player);
		}
	}

	/**
	 * Queues a passage entity for return to its HOME. Outside the passage the tag is simply
	 * dropped.
	 */
	public static void recover(Entity entity) {
		if (transferring || !(entity.level() instanceof ServerLevel level) || !entity.getPersistentData().contains(HOME)) return;
		if (level.dimension() != PASSAGE) { entity.getPersistentData().remove(HOME); return; }
		CompoundTag tag = entity.getPersistentData().getCompound(HOME);
		ResourceLocation id = ResourceLocation.tryParse(tag.getString("dimension"));
		// A home that does not parse, is the passage itself, is not finite, or lies beyond
		// 29,999,984 horizontally or 20,000,000 vertically is rewritten to overworld spawn plus
		// two blocks.
		if (id == null || id.equals(PASSAGE.location()) || !Double.isFinite(tag.getDouble("x")) || !Double.isFinite(tag.getDouble("y")) || !Double.isFinite(tag.getDouble("z"))
			|| Math.abs(tag.getDouble("x")) > 29999984 || Math.abs(tag.getDouble("z")) > 29999984 || Math.abs(tag.getDouble("y")) > 20000000) {
			tag.putString("dimension", Level.OVERWORLD.location().toString());
			var spawn = level.getServer().overworld().getSharedSpawnPos();
			tag.putDouble("x", spawn.getX() + .5); tag.putDouble("y", spawn.getY() + 2); tag.putDouble("z", spawn.getZ() + .5);
			id = Level.OVERWORLD.location();
		}
		Endpoint home = new Endpoint(ResourceKey.create(Registries.DIMENSION, id), new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")), Direction.UP);
		RECOVERIES.putIfAbsent(entity.getUUID(), new Recovery(entity, home, UUID.randomUUID()));
	}

	/**
	 * Removes the owner's pair and discards its visuals. Journeys through it are set to retreat,
	 * and visitors in their rooms are sent home.
	 */
	public static void close(UUID owner) {
		Pair pair = PAIRS.remove(owner);
		if (pair != null) {
			if (pair.firstVisual != null) pair.firstVisual.discard();
			if (pair.secondVisual != null) pair.secondVisual.discard();
		}
		for (Journey journey : JOURNEYS.values()) if (journey.pair.owner.equals(owner)) {
			journey.retreat = true;
			evacuateVisitors(((ServerLevel) journey.traveller.level()).getServer(), journey);
		}
	}

	/**
	 * Clears the player's notice and gate, closes their pair, and sends home at once every journey
	 * whose riding group contains them. finish runs even when no safe spot was found, leaving the
	 * remaining members to recovery.
	 */
	public static void logout(ServerPlayer player) {
		ENTRY_NOTICES.remove(player.getUUID());
		EXIT_GATES.remove(player.getUUID());
		close(player.getUUID());
		for (Journey journey : new ArrayList<>(JOURNEYS.values())) {
			if (group(journey.traveller).stream().noneMatch(member -> member.getUUID().equals(player.getUUID()))) continue;
			journey.retreat = true;
			selectEndpoint(player.server, journey, false);
			ServerLevel home = player.server.getLevel(journey.home.dimension());
			Vec3 safe = safe(home, journey.traveller, journey.home.center());
			if (safe != null) transferJourney(journey, home, safe, false, journey.homeYaw, journey.homePitch);
			finish(player.server, journey);
		}
	}

	/**
	 * Shutdown path: every journey gets one attempt to return home and is finished, every pair is
	 * closed, and all recovery tickets are released before the maps are cleared.
	 */
	public static void stop(MinecraftServer server) {
		recoverUntrackedPassagePlayers(server);
		for (Journey journey : new ArrayList<>(JOURNEYS.values())) {
			journey.retreat = true;
			selectEndpoint(server, journey, false);
			ServerLevel home = server.getLevel(journey.home.dimension());
			Vec3 safe = safe(home, journey.traveller, journey.home.center());
			if (safe != null) transferJourney(journey, home, safe, false, journey.homeYaw, journey.homePitch);
			finish(server, journey);
		}
		for (UUID owner : new ArrayList<>(PAIRS.keySet())) close(owner);
		for (Recovery recovery : RECOVERIES.values()) {
			ServerLevel home = server.getLevel(recovery.home().dimension());
			if (home != null) ticket(home, recovery.home().center(), recovery.ticket(), false);
			if (recovery.entity().level() instanceof ServerLevel current) ticket(current, recovery.entity().position(), recovery.ticket(), false);
		}
		RECOVERIES.clear();
		ENTRY_NOTICES.clear();
		EXIT_GATES.clear();
	}

	/**
	 * Ends a journey: removes visitors from the room, queues dismounted passengers and followers
	 * still marked with HOME, discards the room, and releases the tickets and the lane. After a
	 * clean exit HOME is already cleared, so recover queues nothing.
	 */
	private static void finish(MinecraftServer server, Journey journey) {
		evacuateVisitors(server, journey);
		for (Entity member : journey.passengers) if (!member.isPassenger()) recover(member);
		for (Entity follower : journey.followers) recover(follower);
		if (journey.room != null) journey.room.discard();
		JOURNEYS.remove(journey.traveller.getUUID());
		tickets(server, journey, false);
		SLOTS[journey.slot] = false;
	}

	/**
	 * When adding, only one outer end is ticketed (home, or the destination while it loads), plus
	 * the lane centre in the hall; when removing, all three are released.
	 */
	private static void tickets(MinecraftServer server, Journey journey, boolean add) {
		ServerLevel source = server.getLevel(journey.home.dimension());
		ServerLevel destination = server.getLevel(journey.exit.dimension());
		ServerLevel hall = server.getLevel(PASSAGE);
		if (source != null && (!add || !journey.loadingDestination)) ticket(source, journey.home.center(), journey.id, add);
		if (destination != null && (!add || journey.loadingDestination)) ticket(destination, journey.exitTicketPosition, journey.id, add);
		if (hall != null) ticket(hall, new Vec3(SpatialRiftGeometry.laneX(journey.slot) + 8, 64, 8), journey.id, add);
	}

	private static void selectEndpoint(MinecraftServer server, Journey journey, boolean destination) {
		// Moves the outer ticket from one end to the other, stamps the switch time and resets the
		// wait timer; calling it with the current choice does nothing.
		if (journey.loadingDestination == destination) return;
		Endpoint previous = journey.loadingDestination ? journey.exit : journey.home;
		Vec3 previousPosition = journey.loadingDestination ? journey.exitTicketPosition : journey.home.center();
		ServerLevel previousLevel = server.getLevel(previous.dimension());
		if (previousLevel != null) ticket(previousLevel, previousPosition, journey.id, false);
		journey.loadingDestination = destination;
		journey.lastEndpointSwitch = server.getTickCount();
		journey.waitingSince = -1;
		Endpoint next = destination ? journey.exit : journey.home;
		Vec3 nextPosition = destination ? journey.exitTicketPosition : journey.home.center();
		ServerLevel nextLevel = server.getLevel(next.dimension());
		if (nextLevel != null) ticket(nextLevel, nextPosition, journey.id, true);
	}

	private static void ticket(ServerLevel level, Vec3 position, UUID id, boolean add) {
		ChunkPos chunk = new ChunkPos(BlockPos.containing(position));
		// Radius-2 region ticket around the chunk containing the position, owned by the given
		// UUID.
		if (add) level.getChunkSource().addRegionTicket(TRANSIT_TICKET, chunk, 2, id);
		else level.getChunkSource().removeRegionTicket(TRANSIT_TICKET, chunk, 2, id);
	}

	/**
	 * Always drains fluids, then skips the build when three marker blocks are already in place.
	 * Otherwise it lays a three-wide brick walkway over a barrier floor, adds a barrier ceiling
	 * and walls, places brick pillars at z 2, 6, 10 and 14, and sets a crying-obsidian marker
	 * below the centre. Flag 2 sends the changes to clients.
	 */
	private static void buildRoom(ServerLevel hall, int x) {
		clearRoomFluids(hall, x);
		if (hall.getBlockState(new BlockPos(x, 62, 8)).is(Blocks.CRYING_OBSIDIAN)
			&& hall.getBlockState(new BlockPos(x, 64, 16)).is(Blocks.BARRIER)
			&& hall.getBlockState(new BlockPos(x, 69, 14)).is(Blocks.END_STONE_BRICKS)) return;
		for (int dx = -4; dx <= 4; dx++) for (int z = 0; z <= 16; z++) {
			hall.setBlock(new BlockPos(x + dx, 63, z), Math.abs(dx) <= 1 ? Blocks.END_STONE_BRICKS.defaultBlockState() : Blocks.BARRIER.defaultBlockState(), 2);
			hall.setBlock(new BlockPos(x + dx, 69, z), Blocks.BARRIER.defaultBlockState(), 2);
			if (Math.abs(dx) == 4 || z == 0 || z == 16) for (int y = 64; y < 69; y++) hall.setBlock(new BlockPos(x + dx, y, z), Blocks.BARRIER.defaultBlockState(), 2);
		}
		for (int z : new int[] {2, 6, 10, 14}) {
			for (int dx : new int[] {-3, 3}) for (int y = 64; y <= 68; y++) hall.setBlock(new BlockPos(x + dx, y, z), Blocks.END_STONE_BRICKS.defaultBlockState(), 2);
			for (int dx = -3; dx <= 3; dx++) hall.setBlock(new BlockPos(x + dx, 69, z), Blocks.END_STONE_BRICKS.defaultBlockState(), 2);
		}
		hall.setBlock(new BlockPos(x, 62, 8), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 2);
	}

	static void clearRoomFluids(ServerLevel hall, int x) {
		for (BlockPos pos : BlockPos.betweenClosed(x - 4, 63, 0, x + 4, 69, 16)) {
			BlockState state = hall.getBlockState(pos);
			if (state.getFluidState().isEmpty()) continue;
			BooleanProperty waterlogged = BlockStateProperties.WATERLOGGED;
			// Waterlogged blocks keep their state with the water removed; other fluid-holding
			// blocks become air.
			hall.setBlock(pos, state.hasProperty(waterlogged) ? state.setValue(waterlogged, false) : Blocks.AIR.defaultBlockState(), 3);
		}
	}

	private static void message(ServerPlayer player, String suffix) {
		// Shows the translatable text under key cyrivan.rift.<suffix>.
		GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.rift." + suffix));
	}

	private static void entryNotice(ServerPlayer player, String reason) {
		long now = player.server.getTickCount();
		EntryNotice previous = ENTRY_NOTICES.get(player.getUUID());
		// Repeats of the same reason stay hidden for 100 ticks, a different reason for 20. For
		// example, "busy" at tick 1000 hides "busy" until 1100, while "size" may show from 1020.
		if (previous != null && now - previous.tick() < (previous.reason().equals(reason) ? 100 : 20)) return;
		ENTRY_NOTICES.put(player.getUUID(), new EntryNotice(reason, now));
		message(player, reason);
		if (!reason.equals("loading_exit")) CyriVan.LOGGER.debug("Spatial rift entry refused: player={}, reason={}, width={}, height={}",
			player.getUUID(), reason, player.getBbWidth(), player.getBbHeight());
	}
}
