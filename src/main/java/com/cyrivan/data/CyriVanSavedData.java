/*
 * Keeps the mod's world-wide player and altar state in one SavedData: alignments and roles, faith
 * points, ability selections, form flags, cosmetic settings, church altar records and each faith's
 * remembered view of altars. get always reads the overworld's data storage, so every dimension
 * shares one instance. Getters fall back to defaults for players without an entry. Setters clamp
 * input, drop default or empty values and call setDirty only when stored state changes. save
 * writes the maps as lists of compound tags, mostly keyed by player UUID, and load rebuilds them,
 * clamping numbers and skipping entries without a player id or known god id.
 */
package com.cyrivan.data;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.EndEyeColor;
import com.cyrivan.game.undeath.DarkReservePolicy;
import com.cyrivan.game.undeath.UndeathPartyLayouts;
import com.cyrivan.game.undeath.UndeathPlayerPreferences;
import com.cyrivan.game.water.form.WaterLeviathanAppearance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class CyriVanSavedData extends SavedData {
	/**
	 * Weights used by religionScores: each follower adds 12 and each god adds 20 to a faith's
	 * follower score, e.g. 3 followers and 1 god give 3*12 + 1*20 = 56.
	 */
	private static final double CHURCH_FOLLOWER_SCORE = 12.0D;
	private static final double CHURCH_GOD_SCORE = 20.0D;
	/**
	 * Minimum gap, in game ticks, before an unchanged altar observation is written again;
	 * identical sightings inside this window neither update lastObservedGameTime nor mark the data
	 * dirty.
	 */
	private static final long ALTAR_INTEL_REFRESH_TICKS = 600L;

	/**
	 * One player's alignment: the faith and the role held in it. save stores the faith by its id
	 * and the role by its enum name, and load treats a missing or unknown role as GOD.
	 */
	public record DivineAlignment(GodType godType, DivineRole role) {
	}

	/**
	 * Persisted state of one church altar. Altars saved without an id get a deterministic one
	 * derived from dimension and position.
	 */
	public record ChurchAltarRecord(UUID altarId, String dimension, BlockPos pos, GodType godType, int level,
									double experienceMultiplier, double themePower, int radius,
									int completedOfferingQuests) {
		/**
		 * Normalizes every record so saved and scored values stay in range: negative level, radius
		 * and quest counts become 0, a multiplier that is not finite or is below 0.25 becomes
		 * 0.25, and theme power that is not finite or is negative becomes 0.
		 */
		public ChurchAltarRecord {
			altarId = altarId == null ? legacyChurchAltarId(dimension, pos) : altarId;
			level = Math.max(0, level);
			experienceMultiplier = finiteAtLeast(experienceMultiplier, 0.25D);
			themePower = finiteAtLeast(themePower, 0.0D);
			radius = Math.max(0, radius);
			completedOfferingQuests = Math.max(0, completedOfferingQuests);
		}

		/**
		 * Adds four parts and scales the sum by the multiplier. Example: level 2, radius 16, 3
		 * quests, theme power 25 and multiplier 1.0 give (25 + 2*15) + 16*0.75 + 3*8 + sqrt(25)*20
		 * = 55 + 12 + 24 + 100 = 191. The square root makes each further point of theme power add
		 * less.
		 */
		public double altarScore() {
			double levelScore = 25.0D + Math.max(0, level) * 15.0D;
			double territoryScore = Math.max(0, radius) * 0.75D;
			double questScore = Math.max(0, completedOfferingQuests) * 8.0D;
			double themeScore = Math.sqrt(Math.max(0.0D, themePower)) * 20.0D;
			return (levelScore + territoryScore + questScore + themeScore) * Math.max(0.25D, experienceMultiplier);
		}
	}

	/**
	 * A faith's last observation of an altar. Stored faith is kept only as a coarse band.
	 */
	public record AltarIntel(UUID altarId, String dimension, BlockPos pos, GodType controllingFaith, int level,
						  int radius, boolean active, int faithBand, boolean contested, long lastObservedGameTime) {
		/**
		 * Normalizes stored intel: a missing id is derived from dimension and position, a null
		 * dimension becomes empty, a null position becomes BlockPos.ZERO, a mutable position is
		 * made immutable, and faithBand is forced into -1..4 so out-of-range saved values cannot
		 * get through.
		 */
		public AltarIntel {
			altarId = altarId == null ? legacyChurchAltarId(dimension, pos) : altarId;
			dimension = dimension == null ? "" : dimension;
			pos = pos == null ? BlockPos.ZERO : pos.immutable();
			level = Math.max(0, level);
			radius = Math.max(0, radius);
			faithBand = Math.max(-1, Math.min(4, faithBand));
			lastObservedGameTime = Math.max(0L, lastObservedGameTime);
		}

		/**
		 * Builds a snapshot from the altar's current record; controllingFaith is the altar's own
		 * godType, so an observer of another faith learns who holds it.
		 */
		public static AltarIntel observed(ChurchAltarRecord altar, boolean active, long observedGameTime,
				int faithBand, boolean contested) {
			return new AltarIntel(altar.altarId(), altar.dimension(), altar.pos(), altar.godType(), altar.level(),
					altar.radius(), active, faithBand, contested, observedGameTime);
		}

		/** Converts an altar's exact balance to a coarse strength band; -1 when unknown. */
		public static int faithBand(double storedFaith) {
			// NaN, which the shorter observe and update overloads pass, and infinities map to -1.
			// Example: 250 falls in [100, 500) and gives band 2; 0 or a negative balance gives 0;
			// 2000 or more gives 4.
			if (!Double.isFinite(storedFaith)) return -1;
			if (storedFaith <= 0.0D) return 0;
			if (storedFaith < 100.0D) return 1;
			if (storedFaith < 500.0D) return 2;
			if (storedFaith < 2_000.0D) return 3;
			return 4;
		}
	}

	/**
	 * Per-faith summary built by religionScores; totalScore simply adds the two parts, e.g. an
	 * altar score of 191 and a follower score of 56 give 247.
	 */
	public record ReligionScore(GodType godType, double altarScore, double followerScore, int altarCount,
							   int followerCount, int godCount) {
		public double totalScore() {
			return altarScore + followerScore;
		}
	}

	/** Carrion counts per size category. */
	public record FungalCarrionParts(int tiny, int small, int medium, int large, int heavy) {
		/**
		 * Weighs the categories by doubling sizes 1, 2, 4, 8 and 16. Example: 3 tiny, 1 small and
		 * 2 medium give 3 + 2 + 8 = 13.
		 */
		public int mass() {
			return tiny + small * 2 + medium * 4 + large * 8 + heavy * 16;
		}

		/**
		 * True when total mass is zero or less, which setFungalCarrionParts and the savers treat
		 * as nothing to keep.
		 */
		public boolean empty() {
			return mass() <= 0;
		}

		/**
		 * Returns a new value; each category sum is clamped to 0..10000, so additions past the cap
		 * are dropped, and a negative argument can lower a count but never below zero.
		 */
		public FungalCarrionParts add(int tiny, int small, int medium, int large, int heavy) {
			return new FungalCarrionParts(
					clampCarrionCount(this.tiny + tiny),
					clampCarrionCount(this.small + small),
					clampCarrionCount(this.medium + medium),
					clampCarrionCount(this.large + large),
					clampCarrionCount(this.heavy + heavy));
		}
	}

	/**
	 * A stored carrion category remembers one compatible source and representative size. Fragments
	 * do not increase capacity; every accepted fragment remains inside the existing category counts.
	 */
	public record FungalCarrionFragment(String sourceEntityTypeId, boolean baby, float width, float height,
			int ordinal, int unitMass, int count) {
		/**
		 * Normalizes fragments: a null source becomes empty, width and height are kept at least
		 * 0.1, ordinal at least 0, unit mass at least 1, and count is clamped to 0..10000 like the
		 * category counts.
		 */
		public FungalCarrionFragment {
			sourceEntityTypeId = sourceEntityTypeId == null ? "" : sourceEntityTypeId;
			width = Math.max(0.1F, width);
			height = Math.max(0.1F, height);
			ordinal = Math.max(0, ordinal);
			unitMass = Math.max(1, unitMass);
			count = clampCarrionCount(count);
		}

		/**
		 * Mass of the whole stack, e.g. unit mass 4 and count 3 give 12.
		 */
		public int mass() {
			return unitMass * count;
		}

		/**
		 * A blank source or a non-positive count marks a fragment that addCarrionFragments,
		 * saveCarrionFragments and loadCarrionFragments skip.
		 */
		public boolean empty() {
			return sourceEntityTypeId.isBlank() || count <= 0;
		}

		/**
		 * Two fragments stack when every field except count matches; sizes are compared with
		 * Float.compare, so only identical float values merge.
		 */
		public boolean stacksWith(FungalCarrionFragment other) {
			return other != null
					&& sourceEntityTypeId.equals(other.sourceEntityTypeId)
					&& baby == other.baby
					&& Float.compare(width, other.width) == 0
					&& Float.compare(height, other.height) == 0
					&& ordinal == other.ordinal
					&& unitMass == other.unitMass;
		}

		/**
		 * Copy with a new count; the count passes through the constructor, so it is clamped to
		 * 0..10000 again.
		 */
		public FungalCarrionFragment withCount(int amount) {
			return new FungalCarrionFragment(
					sourceEntityTypeId, baby, width, height, ordinal, unitMass, amount);
		}

		/**
		 * Writes each field under a fixed key that load reads back, so a key renamed on only one
		 * side loses that field for existing saves.
		 */
		public CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putString("source", sourceEntityTypeId);
			tag.putBoolean("baby", baby);
			tag.putFloat("width", width);
			tag.putFloat("height", height);
			tag.putInt("ordinal", ordinal);
			tag.putInt("unit_mass", unitMass);
			tag.putInt("count", count);
			return tag;
		}

		/**
		 * Absent keys read as the CompoundTag defaults (empty string, false, 0), which the
		 * constructor lifts to its minimums; a fragment without a source comes back empty and
		 * loadCarrionFragments drops it.
		 */
		public static FungalCarrionFragment load(CompoundTag tag) {
			return new FungalCarrionFragment(
					tag.getString("source"),
					tag.getBoolean("baby"),
					tag.getFloat("width"),
					tag.getFloat("height"),
					tag.getInt("ordinal"),
					tag.getInt("unit_mass"),
					tag.getInt("count"));
		}
	}

	/** Carrion counts together with the described fragments that go with them. */
	public record FungalCarrionBundle(FungalCarrionParts parts, List<FungalCarrionFragment> fragments) {
		/**
		 * Never holds null: missing parts become all zero and the fragment list is replaced by an
		 * unmodifiable copy, so later changes to the caller's list do not reach the bundle.
		 */
		public FungalCarrionBundle {
			parts = parts == null ? new FungalCarrionParts(0, 0, 0, 0, 0) : parts;
			fragments = fragments == null ? List.of() : List.copyOf(fragments);
		}

		/**
		 * Mass and emptiness come from the counts alone; fragments only describe units already
		 * inside those counts.
		 */
		public int mass() {
			return parts.mass();
		}

		public boolean empty() {
			return parts.empty();
		}
	}

	/**
	 * Key under which get registers this data with the overworld's data storage and under which it
	 * is saved.
	 */
	private static final String DATA_NAME = "cyrivan_assignments";

	/**
	 * Player id to alignment. Only setGod, setFollower, clearGod, clearFollowersOf and load change
	 * it; assignmentsView exposes it read-only.
	 */
	private final Map<UUID, DivineAlignment> assignments = new HashMap<>();
	/**
	 * Faith points: setFaith stores 1 to 100 and removes the entry at 0, setFollower may seed an
	 * explicit 0, and getFaith reads an absent player as 0.
	 */
	private final Map<UUID, Integer> faith = new HashMap<>();
	private final Map<UUID, String> selectedBlessings = new HashMap<>();
	private final Map<UUID, String> selectedLightVows = new HashMap<>();
	private final Map<UUID, String> selectedNecromancy = new HashMap<>();
	private final Map<UUID, String> selectedUndeathCommands = new HashMap<>();
	private final Map<UUID, String> selectedPlantPlacements = new HashMap<>();
	private final Map<UUID, String> selectedPlantHeartCores = new HashMap<>();
	/**
	 * Heart core state tags, stored and returned as copies so callers never share the stored tag.
	 */
	private final Map<UUID, CompoundTag> selectedPlantHeartCoreStates = new HashMap<>();
	private final Map<UUID, Integer> selectedPlantHeartCoreHeights = new HashMap<>();
	private final Map<UUID, ListTag> selectedPlantHeartCoreBodies = new HashMap<>();
	private final Map<UUID, Integer> selectedPlantHeartCoreHarvestProgress = new HashMap<>();
	private final Map<UUID, String> selectedPlantBrambleMasks = new HashMap<>();
	private final Map<UUID, Integer> waterHydration = new HashMap<>();
	private final Map<UUID, Integer> waterHydrationRefillProgress = new HashMap<>();
	private final Map<UUID, Integer> lightReserve = new HashMap<>();
	private final Map<UUID, Integer> fungalBiomass = new HashMap<>();
	/**
	 * Anonymous carrion counts per player; setFungalCarrionParts keeps an entry only while its
	 * mass is positive.
	 */
	private final Map<UUID, FungalCarrionParts> fungalCarrionParts = new HashMap<>();
	/**
	 * Described carrion stacks per player. addFungalCarrionBundle admits fragments only for counts
	 * actually added, and takeFungalCarrionBundle removes them as counts are consumed.
	 */
	private final Map<UUID, List<FungalCarrionFragment>> fungalCarrionFragments = new HashMap<>();
	private final Map<UUID, Float> persistedCurrentHealth = new HashMap<>();
	/**
	 * The wind wing maps from here down to windWingVisible run in parallel: setWindWingTexture
	 * writes all of them for a player at once and clearWindWingData removes all of them together.
	 */
	private final Map<UUID, int[]> windWingTextures = new HashMap<>();
	private final Map<UUID, int[]> windWingParticleTextures = new HashMap<>();
	private final Map<UUID, Float> windWingCenterOffsets = new HashMap<>();
	private final Map<UUID, Float> windWingRotationDegrees = new HashMap<>();
	private final Map<UUID, Float> windWingVerticalOffsets = new HashMap<>();
	private final Map<UUID, Float> windWingDepthOffsets = new HashMap<>();
	private final Map<UUID, Float> windWingYawOffsets = new HashMap<>();
	private final Map<UUID, Float> windWingBendDegrees = new HashMap<>();
	private final Map<UUID, Float> windWingFlightCenterOffsets = new HashMap<>();
	private final Map<UUID, Float> windWingFlightRotationDegrees = new HashMap<>();
	private final Map<UUID, Float> windWingFlightVerticalOffsets = new HashMap<>();
	private final Map<UUID, Float> windWingFlightDepthOffsets = new HashMap<>();
	private final Map<UUID, Float> windWingFlightYawOffsets = new HashMap<>();
	private final Map<UUID, Float> windWingFlightBendDegrees = new HashMap<>();
	private final Map<UUID, Float> windWingFlapSpeeds = new HashMap<>();
	private final Map<UUID, Boolean> windWingVisible = new HashMap<>();
	/**
	 * Three preset slots per player; the setter and the loader both build arrays of exactly three,
	 * padding missing slots with empty presets.
	 */
	private final Map<UUID, WindWingPreset[]> windWingPresetSlots = new HashMap<>();
	/**
	 * Altars keyed by churchAltarKey, so there is one altar per dimension and block position;
	 * storing another at the same place replaces it.
	 */
	private final Map<String, ChurchAltarRecord> churchAltars = new HashMap<>();
	/**
	 * Per observing faith, the last intel it holds about each altar id, including altars held by
	 * other faiths. Nothing here deletes entries; the owner of a removed altar gets an entry with
	 * active false.
	 */
	private final Map<GodType, Map<UUID, AltarIntel>> altarIntelligence = new EnumMap<>(GodType.class);
	/**
	 * End form flags; the getters use different defaults per flag, so an absent entry does not
	 * always read as false.
	 */
	private final Map<UUID, Boolean> endFormModeEnabled = new HashMap<>();
	private final Map<UUID, Boolean> endFormBodyEnabled = new HashMap<>();
	private final Map<UUID, Boolean> endFormSkinEnabled = new HashMap<>();
	private final Map<UUID, Boolean> endFormVisionEnabled = new HashMap<>();
	private final Map<UUID, Boolean> endFormShulkerHeadEnabled = new HashMap<>();
	private final Map<UUID, Boolean> endFormEndermiteHeadEnabled = new HashMap<>();
	private final Map<UUID, Boolean> endReactiveTeleportEnabled = new HashMap<>();
	private final Map<UUID, String> selectedEndMorphs = new HashMap<>();
	/**
	 * Membership sets used as boolean flags; the add and remove return values decide whether the
	 * data is marked dirty.
	 */
	private final Set<UUID> rootedPlantHeartCores = new HashSet<>();
	private final Set<UUID> sizeShiftedGods = new HashSet<>();
	private final Set<UUID> waterSizeShiftedPlayers = new HashSet<>();
	private final Set<UUID> waterDolphinSizedPlayers = new HashSet<>();
	private final Set<UUID> waterLeviathanPlayers = new HashSet<>();
	private final Map<UUID, String> waterLeviathanVariants = new HashMap<>();
	private final Map<UUID, String> waterLeviathanNames = new HashMap<>();
	private final Map<UUID, String> waterLeviathanCustomBases = new HashMap<>();
	private final Map<UUID, Integer> waterLeviathanHideColors = new HashMap<>();
	private final Map<UUID, Integer> waterLeviathanScaleColors = new HashMap<>();
	private final Map<UUID, Integer> waterLeviathanGlowColors = new HashMap<>();
	private final Map<UUID, int[]> waterLeviathanPixelEdits = new HashMap<>();
	/**
	 * End eye colours stored after EndEyeColor.sanitize; players without an entry read
	 * EndEyeColor.DEFAULT.
	 */
	private final Map<UUID, Integer> endEyeColors = new HashMap<>();
	private final Map<UUID, Boolean> followerAttacksAllowed = new HashMap<>();
	private final Map<UUID, UndeathPlayerPreferences> undeathPreferences = new HashMap<>();
	private final Map<UUID, UndeathPartyLayouts> undeathParties = new HashMap<>();
	private final Map<UUID, GlobalPos> undeathGuardPoints = new HashMap<>();
	private final Map<UUID, DarkReservePolicy.State> darkReserves = new HashMap<>();
	/**
	 * Followers recorded when a world from before spirit cultivation was first loaded. Each keeps
	 * the faith it followed then, and is consumed at that player's first login afterwards.
	 */
	private final Map<UUID, GodType> legacySpiritCultivation = new HashMap<>();
	/**
	 * Version 1 marks a save whose legacy followers have been collected. Older saves read as 0.
	 */
	private static final int SPIRIT_CULTIVATION_UPGRADE_VERSION = 1;
	/**
	 * A live read-only wrapper created once: it shows later changes to assignments, but nothing
	 * can be modified through it.
	 */
	private final Map<UUID, DivineAlignment> assignmentsView = Collections.unmodifiableMap(assignments);
	/**
	 * Replaced only when load finds the key; otherwise it stays false.
	 */
	private boolean autoAssignOnLogin = false;

	/**
	 * Always resolves the overworld's storage, whatever level is passed, so every dimension sees
	 * the same instance. computeIfAbsent loads it through load when saved data exists and
	 * otherwise creates an empty one with the constructor, which never runs load's spirit
	 * cultivation upgrade step.
	 */
	public static CyriVanSavedData get(ServerLevel level) {
		return level.getServer().overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(CyriVanSavedData::new, CyriVanSavedData::load, DataFixTypes.LEVEL),
				DATA_NAME);
	}

	public Optional<DivineAlignment> getAlignment(UUID playerId) {
		return Optional.ofNullable(assignments.get(playerId));
	}

	public Optional<GodType> getGod(UUID playerId) {
		return getAlignment(playerId).map(DivineAlignment::godType);
	}

	/**
	 * Returns the same unmodifiable view each time; it is not a snapshot, so later changes show
	 * through it.
	 */
	public Map<UUID, DivineAlignment> assignmentsView() {
		return assignmentsView;
	}

	/** Read-only view of all recorded church altars, keyed by dimension and coordinates. */
	public Map<String, ChurchAltarRecord> churchAltarsView() {
		// A fresh unmodifiable wrapper on each call; it shows later changes rather than copying.
		return Collections.unmodifiableMap(churchAltars);
	}

	/**
	 * Null arguments give empty instead of reaching churchAltarKey.
	 */
	public Optional<ChurchAltarRecord> churchAltarAt(String dimension, BlockPos pos) {
		if (dimension == null || pos == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(churchAltars.get(churchAltarKey(dimension, pos)));
	}

	/**
	 * A faith that has observed nothing gets an immutable empty map; otherwise a live read-only
	 * view of its table.
	 */
	public Map<UUID, AltarIntel> altarIntelligenceView(GodType observingFaith) {
		Map<UUID, AltarIntel> known = altarIntelligence.get(observingFaith);
		return known == null ? Map.of() : Collections.unmodifiableMap(known);
	}

	public boolean observeChurchAltar(GodType observingFaith, ChurchAltarRecord altar, long observedGameTime) {
		// Records a sighting with unknown strength: NaN maps to faith band -1, and contested is
		// false.
		return observeChurchAltar(observingFaith, altar, observedGameTime, Double.NaN, false);
	}

	public boolean observeChurchAltar(GodType observingFaith, ChurchAltarRecord altar, long observedGameTime,
			double storedFaith, boolean contested) {
		// A null faith or altar records nothing and reports no change.
		if (observingFaith == null || altar == null) {
			return false;
		}
		// Creates the observer's table on first use; intel built here always marks the altar
		// active.
		Map<UUID, AltarIntel> known = altarIntelligence.computeIfAbsent(
				observingFaith, ignored -> new HashMap<>());
		AltarIntel intel = AltarIntel.observed(
				altar, true, observedGameTime, AltarIntel.faithBand(storedFaith), contested);
		AltarIntel previous = known.get(altar.altarId());
		// Throttle: an identical state seen again within ALTAR_INTEL_REFRESH_TICKS is ignored.
		// Example: stored at tick 1000, the same state at tick 1300 is skipped, but at tick 1600
		// the gap reaches 600 and the timestamp is refreshed. A differing state, or no previous
		// entry, always goes on to be stored.
		if (sameAltarIntelState(previous, intel)
				&& observedGameTime - previous.lastObservedGameTime() < ALTAR_INTEL_REFRESH_TICKS) {
			return false;
		}
		// The put happens inside the test: the new intel is stored either way, and only an exact
		// repeat of the previous entry, timestamp included, skips setDirty.
		if (intel.equals(known.put(altar.altarId(), intel))) {
			return false;
		}
		// Returns true only when the table really changed, so callers can tell fresh information
		// from a repeat.
		setDirty();
		return true;
	}

	public void updateChurchAltarRecord(UUID altarId, String dimension, BlockPos pos, GodType godType, int level,
			double experienceMultiplier, double themePower, int radius, int completedOfferingQuests,
			long observedGameTime) {
		// Shorter form for callers without a faith balance: band -1 and not contested.
		updateChurchAltarRecord(altarId, dimension, pos, godType, level, experienceMultiplier,
				themePower, radius, completedOfferingQuests, Double.NaN, false, observedGameTime);
	}

	public void updateChurchAltarRecord(UUID altarId, String dimension, BlockPos pos, GodType godType, int level,
			double experienceMultiplier, double themePower, int radius, int completedOfferingQuests,
			double storedFaith, boolean contested, long observedGameTime) {
		// Without a usable dimension, position or faith nothing is stored; a null altarId is
		// allowed and replaced by the derived id inside the record.
		if (dimension == null || dimension.isBlank() || pos == null || godType == null) {
			return;
		}
		// The key uses the position as given, while the record keeps an immutable copy so later
		// changes to a mutable position cannot alter it.
		String key = churchAltarKey(dimension, pos);
		ChurchAltarRecord record = new ChurchAltarRecord(
				altarId, dimension, pos.immutable(), godType, level, experienceMultiplier,
				themePower, radius, completedOfferingQuests);
		// put returns the replaced record, so one call both stores and lets changed detect any
		// field difference.
		ChurchAltarRecord previous = churchAltars.put(key, record);
		boolean changed = !record.equals(previous);
		// When the altar changes faith, the former owner is told at once, without throttling, that
		// the new faith now holds it.
		if (previous != null && previous.godType() != godType) {
			changed |= putAltarIntel(previous.godType(), AltarIntel.observed(
					record, true, observedGameTime, AltarIntel.faithBand(storedFaith), contested));
		}
		// The owning faith's own intel follows the same refresh throttle as observeChurchAltar, so
		// repeated updates with unchanged state refresh its timestamp only every 600 ticks.
		Map<UUID, AltarIntel> friendlyIntel = altarIntelligence.get(godType);
		AltarIntel current = AltarIntel.observed(
				record, true, observedGameTime, AltarIntel.faithBand(storedFaith), contested);
		AltarIntel prior = friendlyIntel == null ? null : friendlyIntel.get(record.altarId());
		if (!sameAltarIntelState(prior, current)
				|| observedGameTime - prior.lastObservedGameTime() >= ALTAR_INTEL_REFRESH_TICKS) {
			changed |= putAltarIntel(godType, current);
		}
		// One setDirty covers the record and both intel writes.
		if (changed) {
			setDirty();
		}
	}

	public void removeChurchAltarRecord(String dimension, BlockPos pos) {
		// Shorter form; the removal is stamped with game time 0.
		removeChurchAltarRecord(dimension, pos, 0L);
	}

	public void removeChurchAltarRecord(String dimension, BlockPos pos, long observedGameTime) {
		if (dimension == null || pos == null) {
			return;
		}
		// Only an existing record triggers any change; removing an unknown position does nothing.
		ChurchAltarRecord removed = churchAltars.remove(churchAltarKey(dimension, pos));
		if (removed != null) {
			// The owning faith keeps an inactive entry with band 0 and not contested, so it
			// remembers losing the altar instead of forgetting it.
			putAltarIntel(removed.godType(), AltarIntel.observed(
					removed, false, observedGameTime, 0, false));
			setDirty();
		}
	}

	/**
	 * Stores intel unconditionally and returns true when it differs from what was there, timestamp
	 * included; it never marks dirty itself, leaving that to callers.
	 */
	private boolean putAltarIntel(GodType observingFaith, AltarIntel intel) {
		if (observingFaith == null || intel == null) {
			return false;
		}
		Map<UUID, AltarIntel> known = altarIntelligence.computeIfAbsent(
				observingFaith, ignored -> new HashMap<>());
		return !intel.equals(known.put(intel.altarId(), intel));
	}

	/**
	 * Compares everything except lastObservedGameTime, so the throttle treats sightings that
	 * differ only in time as the same state. Either argument being null counts as different.
	 */
	private static boolean sameAltarIntelState(AltarIntel first, AltarIntel second) {
		return first != null && second != null
				&& first.altarId().equals(second.altarId())
				&& first.dimension().equals(second.dimension())
				&& first.pos().equals(second.pos())
				&& first.controllingFaith() == second.controllingFaith()
				&& first.level() == second.level()
				&& first.radius() == second.radius()
				&& first.active() == second.active()
				&& first.faithBand() == second.faithBand()
				&& first.contested() == second.contested();
	}

	/**
	 * Builds a score for every GodType, including faiths with no altars or players, and returns
	 * them in enum declaration order through the LinkedHashMap.
	 */
	public Map<GodType, ReligionScore> religionScores() {
		EnumMap<GodType, Double> altarScores = new EnumMap<>(GodType.class);
		EnumMap<GodType, Integer> altarCounts = new EnumMap<>(GodType.class);
		EnumMap<GodType, Integer> followerCounts = new EnumMap<>(GodType.class);
		EnumMap<GodType, Integer> godCounts = new EnumMap<>(GodType.class);
		// Seeding zeros first means merge always finds an entry and every faith appears in the
		// result.
		for (GodType godType : GodType.values()) {
			altarScores.put(godType, 0.0D);
			altarCounts.put(godType, 0);
			followerCounts.put(godType, 0);
			godCounts.put(godType, 0);
		}

		for (ChurchAltarRecord record : churchAltars.values()) {
			if (record.godType() == null) {
				continue;
			}
			// Altar score sums altarScore over that faith's records; the count is the number of
			// its records.
			altarScores.merge(record.godType(), record.altarScore(), Double::sum);
			altarCounts.merge(record.godType(), 1, Integer::sum);
		}
		for (DivineAlignment alignment : assignments.values()) {
			if (alignment == null || alignment.godType() == null) {
				continue;
			}
			// Any role other than GOD is counted as a follower.
			if (alignment.role() == DivineRole.GOD) {
				godCounts.merge(alignment.godType(), 1, Integer::sum);
			} else {
				followerCounts.merge(alignment.godType(), 1, Integer::sum);
			}
		}

		Map<GodType, ReligionScore> scores = new LinkedHashMap<>();
		for (GodType godType : GodType.values()) {
			int followers = followerCounts.getOrDefault(godType, 0);
			int gods = godCounts.getOrDefault(godType, 0);
			// The follower score mixes both roles, while the follower and god counts stay separate
			// in the result.
			double followerScore = (followers * CHURCH_FOLLOWER_SCORE) + (gods * CHURCH_GOD_SCORE);
			scores.put(godType, new ReligionScore(godType, altarScores.getOrDefault(godType, 0.0D),
					followerScore, altarCounts.getOrDefault(godType, 0), followers, gods));
		}
		return scores;
	}

	/**
	 * Picks the highest total among faiths that hold at least one altar and score above zero, so
	 * players alone never make a faith lead. Stream.max keeps the earlier element on ties, here
	 * the earlier GodType in enum order; no qualifying faith gives empty.
	 */
	public Optional<GodType> leadingReligion() {
		return religionScores().values().stream()
				.filter(score -> score.altarCount() > 0)
				.filter(score -> score.totalScore() > 0.0D)
				.max(Comparator.comparingDouble(ReligionScore::totalScore))
				.map(ReligionScore::godType);
	}

	/**
	 * Joins dimension and coordinates, e.g. minecraft:overworld at (10, 64, -3) gives
	 * minecraft:overworld|10,64,-3. legacyChurchAltarId also builds on this string, so changing
	 * its format changes the ids derived for altars and intel saved without one.
	 */
	private static String churchAltarKey(String dimension, BlockPos pos) {
		return dimension + "|" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
	}

	/**
	 * Deterministic name-based id for altars saved without one, derived from dimension and position.
	 */
	private static UUID legacyChurchAltarId(String dimension, BlockPos pos) {
		String safeDimension = dimension == null ? "" : dimension;
		BlockPos safePos = pos == null ? BlockPos.ZERO : pos;
		// Name-based UUIDs are repeatable: the same dimension and position always give the same
		// id, so an altar record and intel loaded without ids still match each other.
		String key = "cyrivan:church_altar|" + churchAltarKey(safeDimension, safePos);
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Replaces NaN, infinities and values below the minimum with the minimum. Examples with
	 * minimum 0.25: NaN gives 0.25, 0.1 gives 0.25, and 2.0 stays 2.0.
	 */
	private static double finiteAtLeast(double value, double minimum) {
		return Double.isFinite(value) && value >= minimum ? value : minimum;
	}

	/**
	 * Makes the player a god of the given faith. Gods hold no faith points, so the faith entry is
	 * removed, and all three water shape flags are cleared; sizeShiftedGods is left as it is.
	 */
	public void setGod(UUID playerId, GodType godType) {
		assignments.put(playerId, new DivineAlignment(godType, DivineRole.GOD));
		faith.remove(playerId);
		waterSizeShiftedPlayers.remove(playerId);
		waterDolphinSizedPlayers.remove(playerId);
		waterLeviathanPlayers.remove(playerId);
		// Leviathan appearance survives only a change to the water faith.
		if (godType != GodType.WATER) {
			waterLeviathanNames.remove(playerId);
			waterLeviathanVariants.remove(playerId);
			waterLeviathanCustomBases.remove(playerId);
			waterLeviathanHideColors.remove(playerId);
			waterLeviathanScaleColors.remove(playerId);
			waterLeviathanGlowColors.remove(playerId);
			waterLeviathanPixelEdits.remove(playerId);
		}
		// Heart core data and the rooted flag survive only a change to the plant faith; other
		// plant selections, such as placement and bramble mask, are kept.
		if (godType != GodType.PLANT) {
			selectedPlantHeartCores.remove(playerId);
			selectedPlantHeartCoreStates.remove(playerId);
			selectedPlantHeartCoreHeights.remove(playerId);
			selectedPlantHeartCoreBodies.remove(playerId);
			selectedPlantHeartCoreHarvestProgress.remove(playerId);
			rootedPlantHeartCores.remove(playerId);
		}
		// Always marks dirty, even when the player already held this exact alignment.
		setDirty();
	}

	/**
	 * Like setGod but for the follower role: the god size shift flag is cleared too, and faith
	 * points are kept rather than removed.
	 */
	public void setFollower(UUID playerId, GodType godType) {
		assignments.put(playerId, new DivineAlignment(godType, DivineRole.FOLLOWER));
		// putIfAbsent keeps any points already stored, so a follower changing faith keeps them,
		// while a player coming from setGod starts at an explicit 0.
		faith.putIfAbsent(playerId, 0);
		sizeShiftedGods.remove(playerId);
		waterSizeShiftedPlayers.remove(playerId);
		waterDolphinSizedPlayers.remove(playerId);
		waterLeviathanPlayers.remove(playerId);
		if (godType != GodType.WATER) {
			waterLeviathanNames.remove(playerId);
			waterLeviathanVariants.remove(playerId);
			waterLeviathanCustomBases.remove(playerId);
			waterLeviathanHideColors.remove(playerId);
			waterLeviathanScaleColors.remove(playerId);
			waterLeviathanGlowColors.remove(playerId);
			waterLeviathanPixelEdits.remove(playerId);
		}
		if (godType != GodType.PLANT) {
			selectedPlantHeartCores.remove(playerId);
			selectedPlantHeartCoreStates.remove(playerId);
			selectedPlantHeartCoreHeights.remove(playerId);
			selectedPlantHeartCoreBodies.remove(playerId);
			selectedPlantHeartCoreHarvestProgress.remove(playerId);
			rootedPlantHeartCores.remove(playerId);
		}
		setDirty();
	}

	/**
	 * Removes the alignment and the per-player data handled by clearPlayerSavedState; one setDirty
	 * is issued only if anything was actually removed.
	 */
	public void clearGod(UUID playerId) {
		boolean changed = assignments.remove(playerId) != null;
		changed |= clearPlayerSavedState(playerId);
		if (changed) {
			setDirty();
		}
	}

	public boolean isGodSizeShifted(UUID playerId) {
		return sizeShiftedGods.contains(playerId);
	}

	/**
	 * Set.add and Set.remove report whether membership changed, so repeating the same value never
	 * marks dirty.
	 */
	public void setGodSizeShifted(UUID playerId, boolean shifted) {
		boolean changed = shifted ? sizeShiftedGods.add(playerId) : sizeShiftedGods.remove(playerId);
		if (changed) {
			setDirty();
		}
	}

	public boolean isWaterSizeShifted(UUID playerId) {
		return waterSizeShiftedPlayers.contains(playerId);
	}

	public void setWaterSizeShifted(UUID playerId, boolean shifted) {
		boolean changed = shifted ? waterSizeShiftedPlayers.add(playerId) : waterSizeShiftedPlayers.remove(playerId);
		if (changed) {
			setDirty();
		}
	}

	public boolean isWaterDolphinSized(UUID playerId) {
		return waterDolphinSizedPlayers.contains(playerId);
	}

	/**
	 * Dolphin size and leviathan form exclude each other: turning this on also ends the leviathan
	 * form, while turning it off leaves leviathan untouched.
	 */
	public void setWaterDolphinSized(UUID playerId, boolean shifted) {
		boolean changed = shifted ? waterDolphinSizedPlayers.add(playerId) : waterDolphinSizedPlayers.remove(playerId);
		if (shifted) {
			changed |= waterLeviathanPlayers.remove(playerId);
		}
		if (changed) {
			setDirty();
		}
	}

	public boolean isWaterLeviathan(UUID playerId) {
		return waterLeviathanPlayers.contains(playerId);
	}

	/**
	 * Mirror of setWaterDolphinSized: activating the leviathan removes the dolphin-size flag.
	 */
	public void setWaterLeviathan(UUID playerId, boolean active) {
		boolean changed = active ? waterLeviathanPlayers.add(playerId) : waterLeviathanPlayers.remove(playerId);
		if (active) {
			changed |= waterDolphinSizedPlayers.remove(playerId);
		}
		if (changed) {
			setDirty();
		}
	}

	public String getWaterLeviathanVariant(UUID playerId) {
		// Players without an entry fall back to "blue", and stored values also pass through
		// WaterLeviathanAppearance.sanitizeVariant before being returned.
		String variant = waterLeviathanVariants.getOrDefault(playerId, "blue");
		return WaterLeviathanAppearance.sanitizeVariant(variant);
	}


	/**
	 * Assembles the appearance from separate maps, each with its own fallback; pixel edits are
	 * decoded from the flat int array kept in waterLeviathanPixelEdits.
	 */
	public WaterLeviathanAppearance getWaterLeviathanAppearance(UUID playerId) {
		return new WaterLeviathanAppearance(
			getWaterLeviathanVariant(playerId),
			waterLeviathanCustomBases.getOrDefault(playerId, "blue"),
			waterLeviathanHideColors.getOrDefault(playerId, 0xFF173E79),
			waterLeviathanScaleColors.getOrDefault(playerId, 0xFF07173E),
			waterLeviathanGlowColors.getOrDefault(playerId, 0xFF68FFF2),
			decodeWaterLeviathanPixelEdits(waterLeviathanPixelEdits.get(playerId)),
			waterLeviathanNames.getOrDefault(playerId, ""));
	}

	public void setWaterLeviathanAppearance(UUID playerId, WaterLeviathanAppearance appearance) {
		// A null player or appearance is ignored without marking dirty.
		if (playerId == null || appearance == null) return;
		WaterLeviathanAppearance safe = new WaterLeviathanAppearance(
			appearance.variant(), appearance.basePattern(), appearance.hideColor(), appearance.scaleColor(),
			appearance.glowColor(), appearance.pixelEdits(), appearance.name());
		// An empty name is stored as absence, which the getter reads back as an empty name.
		if (safe.name().isEmpty()) waterLeviathanNames.remove(playerId); else waterLeviathanNames.put(playerId, safe.name());
		waterLeviathanVariants.put(playerId, safe.variant());
		waterLeviathanCustomBases.put(playerId, safe.basePattern());
		// Only the low 24 bits of each colour are kept, so saved colours are never negative and
		// pass loadIntegerMap's clamp at 0 unchanged.
		waterLeviathanHideColors.put(playerId, safe.hideColor() & 0x00FFFFFF);
		waterLeviathanScaleColors.put(playerId, safe.scaleColor() & 0x00FFFFFF);
		waterLeviathanGlowColors.put(playerId, safe.glowColor() & 0x00FFFFFF);
		// No edits means the entry is removed rather than storing an empty array. This setter
		// marks dirty on every call, without comparing to the stored appearance.
		int[] encodedEdits = encodeWaterLeviathanPixelEdits(safe.pixelEdits());
		if (encodedEdits.length == 0) waterLeviathanPixelEdits.remove(playerId); else waterLeviathanPixelEdits.put(playerId, encodedEdits);
		setDirty();
	}

	public int getFaith(UUID playerId) {
		return faith.getOrDefault(playerId, 0);
	}

	public int getFungalBiomass(UUID playerId) {
		return fungalBiomass.getOrDefault(playerId, 0);
	}

	/**
	 * Ignores zero and negative amounts; the sum is then clamped by setFungalBiomass, so biomass
	 * stops at 10000.
	 */
	public void addFungalBiomass(UUID playerId, int amount) {
		if (amount <= 0) {
			return;
		}
		setFungalBiomass(playerId, getFungalBiomass(playerId) + amount);
	}

	/**
	 * Non-positive amounts succeed without spending. Otherwise it is all or nothing: with 30
	 * stored, a request for 40 returns false and leaves 30, while a request for 20 leaves 10.
	 */
	public boolean consumeFungalBiomass(UUID playerId, int amount) {
		if (amount <= 0) {
			return true;
		}
		int current = getFungalBiomass(playerId);
		if (current < amount) {
			return false;
		}
		setFungalBiomass(playerId, current - amount);
		return true;
	}

	/**
	 * Players without an entry get a fresh all-zero value.
	 */
	public FungalCarrionParts getFungalCarrionParts(UUID playerId) {
		return fungalCarrionParts.getOrDefault(playerId, new FungalCarrionParts(0, 0, 0, 0, 0));
	}

	public int getFungalCarrionPartMass(UUID playerId) {
		return getFungalCarrionParts(playerId).mass();
	}

	/**
	 * Does nothing unless at least one count is positive; a negative count passed alongside a
	 * positive one still lowers that category, but never below 0.
	 */
	public void addFungalCarrionParts(UUID playerId, int tiny, int small, int medium, int large, int heavy) {
		if (tiny <= 0 && small <= 0 && medium <= 0 && large <= 0 && heavy <= 0) {
			return;
		}
		setFungalCarrionParts(playerId, getFungalCarrionParts(playerId).add(tiny, small, medium, large, heavy));
	}

	/**
	 * Adds the counts first, then admits only as many fragment units per category as the counts
	 * actually grew by.
	 */
	public void addFungalCarrionBundle(UUID playerId, FungalCarrionBundle bundle) {
		if (bundle == null || bundle.empty()) return;
		FungalCarrionParts before = getFungalCarrionParts(playerId);
		addFungalCarrionParts(playerId, bundle.parts().tiny(), bundle.parts().small(),
				bundle.parts().medium(), bundle.parts().large(), bundle.parts().heavy());
		// Measuring after minus before captures the clamp at 10000. Example: 9999 small stored and
		// a bundle of 3 small leave 10000, so only 1 small was accepted and at most one small
		// fragment unit is kept.
		FungalCarrionParts accepted = subtractCarrionParts(getFungalCarrionParts(playerId), before);
		List<FungalCarrionFragment> acceptedFragments = limitCarrionFragments(bundle.fragments(), accepted);
		// When no fragment fits, no list is created; the count change was already marked dirty
		// inside setFungalCarrionParts.
		if (!acceptedFragments.isEmpty()) {
			List<FungalCarrionFragment> fragments = fungalCarrionFragments.computeIfAbsent(
					playerId, ignored -> new ArrayList<>());
			addCarrionFragments(fragments, acceptedFragments);
			setDirty();
		}
	}

	/**
	 * Returns the consumed counts, or all zero when the request is not positive or exceeds the
	 * stored mass, in which case nothing is taken.
	 */
	public FungalCarrionParts takeFungalCarrionParts(UUID playerId, int mass) {
		if (mass <= 0) {
			return new FungalCarrionParts(0, 0, 0, 0, 0);
		}
		FungalCarrionParts parts = getFungalCarrionParts(playerId);
		if (parts.mass() < mass) {
			return new FungalCarrionParts(0, 0, 0, 0, 0);
		}
		int remaining = mass;
		int tiny = parts.tiny();
		int small = parts.small();
		int medium = parts.medium();
		int large = parts.large();
		int heavy = parts.heavy();
		int consumedTiny = 0;
		int consumedSmall = 0;
		int consumedMedium = 0;
		int consumedLarge = 0;
		int consumedHeavy = 0;
		// Spends whole units from the smallest category up, so the last unit taken can overshoot.
		// Example: 1 tiny and 2 medium with mass 5: the tiny unit leaves 4, then one medium leaves
		// 0. With no tiny and 1 medium, a request of 1 still spends the medium unit, a mass of 4.
		while (remaining > 0 && tiny > 0) {
			tiny--;
			consumedTiny++;
			remaining--;
		}
		while (remaining > 0 && small > 0) {
			small--;
			consumedSmall++;
			remaining -= 2;
		}
		while (remaining > 0 && medium > 0) {
			medium--;
			consumedMedium++;
			remaining -= 4;
		}
		while (remaining > 0 && large > 0) {
			large--;
			consumedLarge++;
			remaining -= 8;
		}
		while (remaining > 0 && heavy > 0) {
			heavy--;
			consumedHeavy++;
			remaining -= 16;
		}
		// Stores the reduced stock, which removes the entry when it reaches zero.
		setFungalCarrionParts(playerId, new FungalCarrionParts(tiny, small, medium, large, heavy));
		return new FungalCarrionParts(consumedTiny, consumedSmall, consumedMedium, consumedLarge, consumedHeavy);
	}

	/** Consumes carrion counts and returns the described fragments for those counts. */
	public FungalCarrionBundle takeFungalCarrionBundle(UUID playerId, int mass) {
		// Reads the live fragment list and the stock before taking, because describedConsumption
		// needs the counts as they were to tell anonymous units from described ones.
		List<FungalCarrionFragment> stored = fungalCarrionFragments.get(playerId);
		FungalCarrionParts stock = getFungalCarrionParts(playerId);
		FungalCarrionParts parts = takeFungalCarrionParts(playerId, mass);
		// Nothing consumed means nothing described: an empty bundle comes back and the fragments
		// are untouched.
		if (parts.empty()) return new FungalCarrionBundle(parts, List.of());

		FungalCarrionParts described = describedConsumption(stock, parts, stored);
		// takeCarrionFragments removes units from the stored list in place, so the map entry is
		// dropped once that list is empty.
		List<FungalCarrionFragment> taken = takeCarrionFragments(stored, described);
		if (stored != null && stored.isEmpty()) {
			fungalCarrionFragments.remove(playerId);
		}
		// Counts were already marked dirty by takeFungalCarrionParts; this covers the change to
		// the fragment list.
		if (!taken.isEmpty()) setDirty();
		return new FungalCarrionBundle(parts, taken);
	}

	/**
	 * Every count is clamped to 0..10000 before storing; an empty result removes the entry, and a
	 * value equal to the stored one does not mark dirty.
	 */
	private void setFungalCarrionParts(UUID playerId, FungalCarrionParts parts) {
		FungalCarrionParts sanitized = new FungalCarrionParts(
				clampCarrionCount(parts.tiny()),
				clampCarrionCount(parts.small()),
				clampCarrionCount(parts.medium()),
				clampCarrionCount(parts.large()),
				clampCarrionCount(parts.heavy()));
		if (sanitized.empty()) {
			if (fungalCarrionParts.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		FungalCarrionParts previous = fungalCarrionParts.put(playerId, sanitized);
		if (!sanitized.equals(previous)) {
			setDirty();
		}
	}

	/**
	 * Clamps to 0..10000; zero is stored as absence, and writing the same value again does not
	 * mark dirty.
	 */
	public void setFungalBiomass(UUID playerId, int amount) {
		int clamped = Math.max(0, Math.min(10000, amount));
		if (clamped == 0) {
			if (fungalBiomass.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		Integer previous = fungalBiomass.put(playerId, clamped);
		if (previous == null || previous != clamped) {
			setDirty();
		}
	}

	/**
	 * Clamps to 0..100, with 0 stored as absence. Example: 150 stores 100, and -5 removes the
	 * entry.
	 */
	public void setFaith(UUID playerId, int amount) {
		int clamped = Math.max(0, Math.min(100, amount));
		if (clamped == 0) {
			if (faith.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		Integer previous = faith.put(playerId, clamped);
		if (previous == null || previous != clamped) {
			setDirty();
		}
	}

	/**
	 * Gods always succeed and spend nothing. Followers and unaligned players need at least the
	 * amount: with 10 points a cost of 15 fails, while a cost of 4 leaves 6.
	 */
	public boolean consumeFaith(UUID playerId, int amount) {
		if (isGod(playerId)) {
			return true;
		}
		int current = getFaith(playerId);
		if (current < amount) {
			return false;
		}
		setFaith(playerId, current - amount);
		return true;
	}

	/**
	 * Players without an alignment are neither god nor follower.
	 */
	public boolean isGod(UUID playerId) {
		return getAlignment(playerId).map(alignment -> alignment.role() == DivineRole.GOD).orElse(false);
	}

	public boolean isFollower(UUID playerId) {
		return getAlignment(playerId).map(alignment -> alignment.role() == DivineRole.FOLLOWER).orElse(false);
	}

	/**
	 * Removes only the alignment of each matching follower; their faith points, selections and
	 * other per-player data remain. Removal goes through the iterator so the map can shrink while
	 * it is walked. Returns how many were removed.
	 */
	public int clearFollowersOf(GodType godType) {
		int cleared = 0;
		Iterator<Map.Entry<UUID, DivineAlignment>> iterator = assignments.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, DivineAlignment> entry = iterator.next();
			DivineAlignment alignment = entry.getValue();
			if (alignment.godType() == godType && alignment.role() == DivineRole.FOLLOWER) {
				iterator.remove();
				cleared++;
			}
		}
		if (cleared > 0) {
			setDirty();
		}
		return cleared;
	}

	/**
	 * Returns a fresh set, so callers may change it without touching stored data.
	 */
	public Set<UUID> getFollowersOf(GodType godType) {
		Set<UUID> followers = new HashSet<>();
		for (Map.Entry<UUID, DivineAlignment> entry : assignments.entrySet()) {
			DivineAlignment alignment = entry.getValue();
			if (alignment.godType() == godType && alignment.role() == DivineRole.FOLLOWER) {
				followers.add(entry.getKey());
			}
		}
		return followers;
	}

	public boolean autoAssignOnLogin() {
		return autoAssignOnLogin;
	}

	public void setAutoAssignOnLogin(boolean enabled) {
		// Marks dirty only on an actual change.
		if (autoAssignOnLogin != enabled) {
			autoAssignOnLogin = enabled;
			setDirty();
		}
	}

	/**
	 * Getters with a fallback return it only for players without an entry; the matching setters
	 * never store blank ids and remove the entry instead.
	 */
	public String getSelectedBlessing(UUID playerId, String fallback) {
		return selectedBlessings.getOrDefault(playerId, fallback);
	}

	public void setSelectedBlessing(UUID playerId, String modeId) {
		putSelectedMode(selectedBlessings, playerId, modeId);
	}

	/**
	 * Players who never chose a vow read as "unsworn".
	 */
	public String getSelectedLightVow(UUID playerId) {
		return selectedLightVows.getOrDefault(playerId, "unsworn");
	}

	public void setSelectedLightVow(UUID playerId, String vowId) {
		putSelectedMode(selectedLightVows, playerId, vowId);
	}

	public String getSelectedNecromancy(UUID playerId, String fallback) {
		return selectedNecromancy.getOrDefault(playerId, fallback);
	}

	public void setSelectedNecromancy(UUID playerId, String modeId) {
		putSelectedMode(selectedNecromancy, playerId, modeId);
	}

	public String getSelectedUndeathCommand(UUID playerId, String fallback) {
		return selectedUndeathCommands.getOrDefault(playerId, fallback);
	}

	public void setSelectedUndeathCommand(UUID playerId, String modeId) {
		putSelectedMode(selectedUndeathCommands, playerId, modeId);
	}

	public String getSelectedPlantPlacement(UUID playerId, String fallback) {
		return selectedPlantPlacements.getOrDefault(playerId, fallback);
	}

	public void setSelectedPlantPlacement(UUID playerId, String modeId) {
		putSelectedMode(selectedPlantPlacements, playerId, modeId);
	}

	public String getSelectedPlantHeartCore(UUID playerId, String fallback) {
		return selectedPlantHeartCores.getOrDefault(playerId, fallback);
	}

	public void setSelectedPlantHeartCore(UUID playerId, String itemId) {
		putSelectedMode(selectedPlantHeartCores, playerId, itemId);
	}

	/**
	 * Returns a copy, or null when no state is stored, so edits by the caller never reach the
	 * stored tag without going through the setter.
	 */
	public CompoundTag getSelectedPlantHeartCoreState(UUID playerId) {
		CompoundTag tag = selectedPlantHeartCoreStates.get(playerId);
		return tag == null ? null : tag.copy();
	}

	/**
	 * Null or empty tags remove the entry; any other tag is copied and marks dirty even when equal
	 * to the stored one.
	 */
	public void setSelectedPlantHeartCoreState(UUID playerId, CompoundTag stateTag) {
		if (stateTag == null || stateTag.isEmpty()) {
			if (selectedPlantHeartCoreStates.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		selectedPlantHeartCoreStates.put(playerId, stateTag.copy());
		setDirty();
	}

	/**
	 * Height is at least 1; 1 is the default and is never stored.
	 */
	public int getSelectedPlantHeartCoreHeight(UUID playerId) {
		return Math.max(1, selectedPlantHeartCoreHeights.getOrDefault(playerId, 1));
	}

	/**
	 * Values below 1 become 1 and remove the entry; larger values are stored and always mark
	 * dirty.
	 */
	public void setSelectedPlantHeartCoreHeight(UUID playerId, int height) {
		int clamped = Math.max(1, height);
		if (clamped == 1) {
			if (selectedPlantHeartCoreHeights.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		selectedPlantHeartCoreHeights.put(playerId, clamped);
		setDirty();
	}

	/**
	 * Returns a copy, or a new empty list when nothing is stored, never null.
	 */
	public ListTag getSelectedPlantHeartCoreBody(UUID playerId) {
		ListTag body = selectedPlantHeartCoreBodies.get(playerId);
		return body == null ? new ListTag() : body.copy();
	}

	/**
	 * Same rule as the state tag: null or empty removes, anything else is copied and always marks
	 * dirty.
	 */
	public void setSelectedPlantHeartCoreBody(UUID playerId, ListTag body) {
		if (body == null || body.isEmpty()) {
			if (selectedPlantHeartCoreBodies.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		selectedPlantHeartCoreBodies.put(playerId, body.copy());
		setDirty();
	}

	public int getSelectedPlantHeartCoreHarvestProgress(UUID playerId) {
		return Math.max(0, selectedPlantHeartCoreHarvestProgress.getOrDefault(playerId, 0));
	}

	/**
	 * Harvest progress in ticks; 0 or less removes the entry, and repeating an equal value does
	 * not mark dirty.
	 */
	public void setSelectedPlantHeartCoreHarvestProgress(UUID playerId, int progressTicks) {
		int clamped = Math.max(0, progressTicks);
		if (clamped == 0) {
			if (selectedPlantHeartCoreHarvestProgress.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		Integer previous = selectedPlantHeartCoreHarvestProgress.put(playerId, clamped);
		if (previous == null || previous != clamped) {
			setDirty();
		}
	}

	public String getSelectedPlantBrambleMask(UUID playerId, String fallback) {
		return selectedPlantBrambleMasks.getOrDefault(playerId, fallback);
	}

	public void setSelectedPlantBrambleMask(UUID playerId, String blockId) {
		putSelectedMode(selectedPlantBrambleMasks, playerId, blockId);
	}

	public boolean isPlantHeartCoreRooted(UUID playerId) {
		return rootedPlantHeartCores.contains(playerId);
	}

	/**
	 * Set semantics decide dirtiness; setGod and setFollower clear this flag when the player
	 * leaves the plant faith.
	 */
	public void setPlantHeartCoreRooted(UUID playerId, boolean rooted) {
		boolean changed = rooted ? rootedPlantHeartCores.add(playerId) : rootedPlantHeartCores.remove(playerId);
		if (changed) {
			setDirty();
		}
	}

	public int getWaterHydration(UUID playerId) {
		return waterHydration.getOrDefault(playerId, 0);
	}

	/**
	 * Kept non-negative, with no upper clamp here; 0 is stored as absence.
	 */
	public void setWaterHydration(UUID playerId, int hydration) {
		int clamped = Math.max(0, hydration);
		if (clamped == 0) {
			if (waterHydration.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		Integer previous = waterHydration.put(playerId, clamped);
		if (previous == null || previous != clamped) {
			setDirty();
		}
	}

	public int getWaterHydrationRefillProgress(UUID playerId) {
		return waterHydrationRefillProgress.getOrDefault(playerId, 0);
	}


	/** Stored light reserve, 0 to 150; a player with no entry has a full reserve. */
	public int getLightReserve(UUID playerId) {
		return lightReserve.getOrDefault(playerId, 150);
	}

	/**
	 * Clamps to 0..150 and, unlike the other counters, keeps an explicit entry even at the full
	 * 150, so a stored full reserve and an absent one read the same.
	 */
	public void setLightReserve(UUID playerId, int amount) {
		int clamped = Mth.clamp(amount, 0, 150);
		Integer previous = lightReserve.put(playerId, clamped);
		if (previous == null || previous != clamped) {
			setDirty();
		}
	}

	/**
	 * Same pattern as hydration: negatives become 0, and 0 removes the entry.
	 */
	public void setWaterHydrationRefillProgress(UUID playerId, int progress) {
		int clamped = Math.max(0, progress);
		if (clamped == 0) {
			if (waterHydrationRefillProgress.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		Integer previous = waterHydrationRefillProgress.put(playerId, clamped);
		if (previous == null || previous != clamped) {
			setDirty();
		}
	}

	/** Persisted current health; -1 means no health is stored for this player. */
	public float getPersistedCurrentHealth(UUID playerId) {
		return persistedCurrentHealth.getOrDefault(playerId, -1.0F);
	}

	/** Stores a positive health value; zero or negative values clear the stored entry. */
	public void setPersistedCurrentHealth(UUID playerId, float health) {
		if (health <= 0.0F) {
			if (persistedCurrentHealth.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		// Float.compare is used instead of ==, so storing NaN twice counts as unchanged.
		Float previous = persistedCurrentHealth.put(playerId, health);
		if (previous == null || Float.compare(previous, health) != 0) {
			setDirty();
		}
	}

	/**
	 * Removes the stored value; dirty only if one existed.
	 */
	public void clearPersistedCurrentHealth(UUID playerId) {
		if (persistedCurrentHealth.remove(playerId) != null) {
			setDirty();
		}
	}

	/**
	 * Snapshot of one saved wing layout; its fields mirror the per-player wing maps, with a
	 * flight-prefixed copy of each placement value.
	 */
	public record WindWingPreset(int[] pixels, float centerOffset, float rotationDegrees, float verticalOffset,
								float depthOffset, float yawOffsetDegrees, float bendDegrees,
								float flightCenterOffset, float flightRotationDegrees, float flightVerticalOffset,
								float flightDepthOffset, float flightYawOffsetDegrees, float flightBendDegrees,
								float flapSpeed) {
		public WindWingPreset {
			// Null pixels become an empty array and others are cloned, so a preset never shares
			// its array with the caller who built it; the accessor still returns the stored array
			// itself.
			pixels = pixels == null ? new int[0] : pixels.clone();
		}
	}

	/**
	 * Returns a copy, or an empty array for players without wings.
	 */
	public int[] getWindWingTexture(UUID playerId) {
		int[] pixels = windWingTextures.get(playerId);
		return pixels == null ? new int[0] : pixels.clone();
	}

	public int[] getWindWingParticleTexture(UUID playerId) {
		int[] pixels = windWingParticleTextures.get(playerId);
		return pixels == null ? new int[0] : pixels.clone();
	}

	/**
	 * Placement getters default to 0 for players without wing data.
	 */
	public float getWindWingCenterOffset(UUID playerId) {
		return windWingCenterOffsets.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingRotationDegrees(UUID playerId) {
		return windWingRotationDegrees.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingVerticalOffset(UUID playerId) {
		return windWingVerticalOffsets.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingDepthOffset(UUID playerId) {
		return windWingDepthOffsets.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingYawOffset(UUID playerId) {
		return windWingYawOffsets.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingBendDegrees(UUID playerId) {
		return windWingBendDegrees.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingFlightCenterOffset(UUID playerId) {
		return windWingFlightCenterOffsets.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingFlightRotationDegrees(UUID playerId) {
		return windWingFlightRotationDegrees.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingFlightVerticalOffset(UUID playerId) {
		return windWingFlightVerticalOffsets.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingFlightDepthOffset(UUID playerId) {
		return windWingFlightDepthOffsets.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingFlightYawOffset(UUID playerId) {
		return windWingFlightYawOffsets.getOrDefault(playerId, 0.0F);
	}

	public float getWindWingFlightBendDegrees(UUID playerId) {
		return windWingFlightBendDegrees.getOrDefault(playerId, 0.0F);
	}

	/**
	 * Flap speed defaults to 1, matching the empty preset slots.
	 */
	public float getWindWingFlapSpeed(UUID playerId) {
		return windWingFlapSpeeds.getOrDefault(playerId, 1.0F);
	}

	/**
	 * Wings count as visible unless false was stored.
	 */
	public boolean isWindWingVisible(UUID playerId) {
		return windWingVisible.getOrDefault(playerId, true);
	}

	/**
	 * Always returns three new presets; stored slots are rebuilt through the record constructor,
	 * which clones their pixel arrays, so callers can change the result freely.
	 */
	public WindWingPreset[] getWindWingPresetSlots(UUID playerId) {
		WindWingPreset[] presets = windWingPresetSlots.get(playerId);
		if (presets == null) {
			return createEmptyWingPresets();
		}
		WindWingPreset[] copy = createEmptyWingPresets();
		for (int i = 0; i < Math.min(copy.length, presets.length); i++) {
			WindWingPreset preset = presets[i];
			if (preset != null) {
				copy[i] = new WindWingPreset(
					preset.pixels(),
					preset.centerOffset(),
					preset.rotationDegrees(),
					preset.verticalOffset(),
					preset.depthOffset(),
					preset.yawOffsetDegrees(),
					preset.bendDegrees(),
					preset.flightCenterOffset(),
					preset.flightRotationDegrees(),
					preset.flightVerticalOffset(),
					preset.flightDepthOffset(),
					preset.flightYawOffsetDegrees(),
					preset.flightBendDegrees(),
					preset.flapSpeed()
				);
			}
		}
		return copy;
	}

	/**
	 * Defaults when unset: mode off, body on, skin on, vision off, shulker head on, endermite head
	 * off, reactive teleport on.
	 */
	public boolean isEndFormModeEnabled(UUID playerId) {
		return endFormModeEnabled.getOrDefault(playerId, false);
	}

	/**
	 * Data saved without a mode flag takes the mode flag from this body flag on load.
	 */
	public boolean isEndFormBodyEnabled(UUID playerId) {
		return endFormBodyEnabled.getOrDefault(playerId, true);
	}

	public boolean isEndFormSkinEnabled(UUID playerId) {
		return endFormSkinEnabled.getOrDefault(playerId, true);
	}

	public boolean isEndFormVisionEnabled(UUID playerId) {
		return endFormVisionEnabled.getOrDefault(playerId, false);
	}

	public boolean isEndFormShulkerHeadEnabled(UUID playerId) {
		return endFormShulkerHeadEnabled.getOrDefault(playerId, true);
	}

	public boolean isEndFormEndermiteHeadEnabled(UUID playerId) {
		return endFormEndermiteHeadEnabled.getOrDefault(playerId, false);
	}

	public boolean isEndReactiveTeleportEnabled(UUID playerId) {
		return endReactiveTeleportEnabled.getOrDefault(playerId, true);
	}

	/**
	 * Writes all seven flags together and marks dirty if any was absent or differs; no setter
	 * exists here for a single flag.
	 */
	public void setEndFormOptions(UUID playerId, boolean modeEnabled, boolean bodyEnabled, boolean skinEnabled,
			boolean visionEnabled, boolean shulkerHeadEnabled, boolean endermiteHeadEnabled,
			boolean reactiveTeleportEnabled) {
		Boolean previousMode = endFormModeEnabled.put(playerId, modeEnabled);
		Boolean previousBody = endFormBodyEnabled.put(playerId, bodyEnabled);
		Boolean previousSkin = endFormSkinEnabled.put(playerId, skinEnabled);
		Boolean previousVision = endFormVisionEnabled.put(playerId, visionEnabled);
		Boolean previousShulkerHead = endFormShulkerHeadEnabled.put(playerId, shulkerHeadEnabled);
		Boolean previousEndermiteHead = endFormEndermiteHeadEnabled.put(playerId, endermiteHeadEnabled);
		Boolean previousReactiveTeleport = endReactiveTeleportEnabled.put(playerId, reactiveTeleportEnabled);
		if (previousMode == null || previousMode != modeEnabled
				|| previousBody == null || previousBody != bodyEnabled
				|| previousSkin == null || previousSkin != skinEnabled
				|| previousVision == null || previousVision != visionEnabled
				|| previousShulkerHead == null || previousShulkerHead != shulkerHeadEnabled
				|| previousEndermiteHead == null || previousEndermiteHead != endermiteHeadEnabled
				|| previousReactiveTeleport == null || previousReactiveTeleport != reactiveTeleportEnabled) {
			setDirty();
		}
	}

	public String getSelectedEndMorph(UUID playerId, String fallback) {
		return selectedEndMorphs.getOrDefault(playerId, fallback);
	}

	public void setSelectedEndMorph(UUID playerId, String morphId) {
		putSelectedMode(selectedEndMorphs, playerId, morphId);
	}

	/**
	 * Deep copy: a new map with cloned arrays, so the result can be kept or changed without
	 * affecting stored textures.
	 */
	public Map<UUID, int[]> windWingTexturesView() {
		Map<UUID, int[]> copy = new HashMap<>();
		for (Map.Entry<UUID, int[]> entry : windWingTextures.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().clone());
		}
		return copy;
	}

	/**
	 * Stores a complete wing setup across the parallel maps.
	 */
	public void setWindWingTexture(UUID playerId, int[] pixels, int[] particlePixels, float centerOffset,
							  float rotationDegrees, float verticalOffset, float depthOffset,
							  float yawOffsetDegrees, float bendDegrees,
							  float flightCenterOffset, float flightRotationDegrees, float flightVerticalOffset,
							  float flightDepthOffset, float flightYawOffsetDegrees, float flightBendDegrees,
							  float flapSpeed, boolean visible) {
		// Null or empty pixels remove the whole wing setup, placement and visibility included, but
		// leave the preset slots.
		if (pixels == null || pixels.length == 0) {
			if (clearWindWingData(playerId)) {
				setDirty();
			}
			return;
		}

		int[] copy = pixels.clone();
		// A null particle texture is stored as an empty array, so both texture maps gain an entry
		// together.
		int[] particleCopy = particlePixels == null ? new int[0] : particlePixels.clone();
		int[] previous = windWingTextures.put(playerId, copy);
		int[] previousParticle = windWingParticleTextures.put(playerId, particleCopy);
		Float previousOffset = windWingCenterOffsets.put(playerId, centerOffset);
		Float previousRotation = windWingRotationDegrees.put(playerId, rotationDegrees);
		Float previousVerticalOffset = windWingVerticalOffsets.put(playerId, verticalOffset);
		Float previousDepthOffset = windWingDepthOffsets.put(playerId, depthOffset);
		Float previousYawOffset = windWingYawOffsets.put(playerId, yawOffsetDegrees);
		Float previousBendDegrees = windWingBendDegrees.put(playerId, bendDegrees);
		Float previousFlightCenterOffset = windWingFlightCenterOffsets.put(playerId, flightCenterOffset);
		Float previousFlightRotation = windWingFlightRotationDegrees.put(playerId, flightRotationDegrees);
		Float previousFlightVerticalOffset = windWingFlightVerticalOffsets.put(playerId, flightVerticalOffset);
		Float previousFlightDepthOffset = windWingFlightDepthOffsets.put(playerId, flightDepthOffset);
		Float previousFlightYawOffset = windWingFlightYawOffsets.put(playerId, flightYawOffsetDegrees);
		Float previousFlightBendDegrees = windWingFlightBendDegrees.put(playerId, flightBendDegrees);
		Float previousFlapSpeed = windWingFlapSpeeds.put(playerId, flapSpeed);
		Boolean previousVisible = windWingVisible.put(playerId, visible);
		// Arrays are compared by content and floats with Float.compare, so resending an identical
		// setup stores new copies without marking dirty.
		if (previous == null || !Arrays.equals(previous, copy)
				|| previousParticle == null || !Arrays.equals(previousParticle, particleCopy)
				|| previousOffset == null || Float.compare(previousOffset, centerOffset) != 0
				|| previousRotation == null || Float.compare(previousRotation, rotationDegrees) != 0
				|| previousVerticalOffset == null || Float.compare(previousVerticalOffset, verticalOffset) != 0
				|| previousDepthOffset == null || Float.compare(previousDepthOffset, depthOffset) != 0
				|| previousYawOffset == null || Float.compare(previousYawOffset, yawOffsetDegrees) != 0
				|| previousBendDegrees == null || Float.compare(previousBendDegrees, bendDegrees) != 0
				|| previousFlightCenterOffset == null || Float.compare(previousFlightCenterOffset, flightCenterOffset) != 0
				|| previousFlightRotation == null || Float.compare(previousFlightRotation, flightRotationDegrees) != 0
				|| previousFlightVerticalOffset == null || Float.compare(previousFlightVerticalOffset, flightVerticalOffset) != 0
				|| previousFlightDepthOffset == null || Float.compare(previousFlightDepthOffset, flightDepthOffset) != 0
				|| previousFlightYawOffset == null || Float.compare(previousFlightYawOffset, flightYawOffsetDegrees) != 0
				|| previousFlightBendDegrees == null || Float.compare(previousFlightBendDegrees, flightBendDegrees) != 0
				|| previousFlapSpeed == null || Float.compare(previousFlapSpeed, flapSpeed) != 0
				|| previousVisible == null || previousVisible != visible) {
			setDirty();
		}
	}

	/**
	 * Normalizes to exactly three slots: extra entries are ignored, missing or null ones become
	 * empty presets, and each kept preset is rebuilt so its pixels are cloned. A null array still
	 * stores three empty slots rather than removing the entry.
	 */
	public void setWindWingPresetSlots(UUID playerId, WindWingPreset[] presets) {
		WindWingPreset[] sanitized = createEmptyWingPresets();
		if (presets != null) {
			for (int i = 0; i < Math.min(sanitized.length, presets.length); i++) {
				WindWingPreset preset = presets[i];
				if (preset != null) {
					sanitized[i] = new WindWingPreset(
						preset.pixels(),
						preset.centerOffset(),
						preset.rotationDegrees(),
						preset.verticalOffset(),
						preset.depthOffset(),
						preset.yawOffsetDegrees(),
						preset.bendDegrees(),
						preset.flightCenterOffset(),
						preset.flightRotationDegrees(),
						preset.flightVerticalOffset(),
						preset.flightDepthOffset(),
						preset.flightYawOffsetDegrees(),
						preset.flightBendDegrees(),
						preset.flapSpeed()
					);
				}
			}
		}

		WindWingPreset[] previous = windWingPresetSlots.put(playerId, sanitized);
		// Compared by content, so an identical set of presets does not mark dirty.
		if (!sameWindWingPresets(previous, sanitized)) {
			setDirty();
		}
	}

	public int getEndEyeColor(UUID playerId) {
		return endEyeColors.getOrDefault(playerId, EndEyeColor.DEFAULT);
	}

	public void setEndEyeColor(UUID playerId, int eyeColor) {
		// The sanitized colour is both stored and used for the comparison.
		Integer previous = endEyeColors.put(playerId, EndEyeColor.sanitize(eyeColor));
		if (previous == null || previous != EndEyeColor.sanitize(eyeColor)) {
			setDirty();
		}
	}

	/**
	 * A god's own choice whether its followers may strike it. Off unless the god allowed it.
	 */
	public boolean allowsFollowerAttacks(UUID playerId) {
		return followerAttacksAllowed.getOrDefault(playerId, false);
	}

	/**
	 * Stores false explicitly too, so a god who turned attacks off keeps an entry.
	 */
	public void setFollowerAttacksAllowed(UUID playerId, boolean allowed) {
		Boolean previous = followerAttacksAllowed.put(playerId, allowed);
		if (previous == null || previous != allowed) {
			setDirty();
		}
	}

	/**
	 * Players without an entry read UndeathPlayerPreferences.DEFAULT.
	 */
	public UndeathPlayerPreferences getUndeathPreferences(UUID playerId) {
		return undeathPreferences.getOrDefault(playerId, UndeathPlayerPreferences.DEFAULT);
	}

	public void setUndeathPreferences(UUID playerId, UndeathPlayerPreferences preferences) {
		// Null stores the defaults, which are then no longer kept.
		UndeathPlayerPreferences previous = preferences == null || preferences.equals(UndeathPlayerPreferences.DEFAULT)
				? undeathPreferences.remove(playerId)
				: undeathPreferences.put(playerId, preferences);
		// Compares the effective value after the change with the effective value before, treating
		// absence as DEFAULT. Example: setting DEFAULT for a player with nothing stored removes
		// nothing and compares DEFAULT with DEFAULT, so no save is scheduled.
		if (!getUndeathPreferences(playerId).equals(previous == null ? UndeathPlayerPreferences.DEFAULT : previous)) {
			setDirty();
		}
	}

	public UndeathPartyLayouts getUndeathParties(UUID playerId) {
		return undeathParties.getOrDefault(playerId, UndeathPartyLayouts.DEFAULT);
	}

	/**
	 * Same scheme as the preferences: null or DEFAULT removes the entry, and only a change of the
	 * effective layouts marks dirty.
	 */
	public void setUndeathParties(UUID playerId, UndeathPartyLayouts layouts) {
		UndeathPartyLayouts previous = layouts == null || layouts.equals(UndeathPartyLayouts.DEFAULT)
				? undeathParties.remove(playerId)
				: undeathParties.put(playerId, layouts);
		if (!getUndeathParties(playerId).equals(previous == null ? UndeathPartyLayouts.DEFAULT : previous)) {
			setDirty();
		}
	}

	public Optional<GlobalPos> getUndeathGuardPoint(UUID playerId) {
		return Optional.ofNullable(undeathGuardPoints.get(playerId));
	}

	/**
	 * Null clears the guard point.
	 */
	public void setUndeathGuardPoint(UUID playerId, GlobalPos guardPoint) {
		// remove or put returns the old value, and Objects.equals handles null on either side, so
		// clearing an absent point marks nothing dirty.
		GlobalPos previous = guardPoint == null ? undeathGuardPoints.remove(playerId) : undeathGuardPoints.put(playerId, guardPoint);
		if (!java.util.Objects.equals(previous, guardPoint)) {
			setDirty();
		}
	}

	/**
	 * A player with nothing stored starts with a full reserve.
	 */
	public DarkReservePolicy.State getDarkReserve(UUID playerId) {
		return darkReserves.getOrDefault(playerId, DarkReservePolicy.FULL);
	}

	/**
	 * Null removes the entry, which makes getDarkReserve report FULL again; dirty only when the
	 * stored value changes.
	 */
	public void setDarkReserve(UUID playerId, DarkReservePolicy.State state) {
		DarkReservePolicy.State previous = state == null ? darkReserves.remove(playerId) : darkReserves.put(playerId, state);
		if (!java.util.Objects.equals(previous, state)) {
			setDirty();
		}
	}

	/**
	 * The faith a player followed when this world was upgraded to spirit cultivation. The grant
	 * only stands while the player is still a follower of that same faith.
	 */
	public Optional<GodType> legacySpiritCultivation(UUID playerId) {
		// A player who became a god or switched faith gets empty here, yet the entry remains until
		// completeSpiritCultivationUpgrade removes it, so becoming a follower of the recorded
		// faith again makes it visible once more.
		GodType faith = legacySpiritCultivation.get(playerId);
		DivineAlignment alignment = assignments.get(playerId);
		return faith != null && alignment != null && alignment.role() == DivineRole.FOLLOWER && alignment.godType() == faith
				? Optional.of(faith) : Optional.empty();
	}

	/**
	 * Consumes the player's legacy grant, used or not, so it can never be paid twice.
	 */
	public void completeSpiritCultivationUpgrade(UUID playerId) {
		if (legacySpiritCultivation.remove(playerId) != null) {
			setDirty();
		}
	}

	/**
	 * Shared setter for string selections: a null or blank id removes the entry, and storing an
	 * equal string again does not mark dirty.
	 */
	private void putSelectedMode(Map<UUID, String> target, UUID playerId, String modeId) {
		if (modeId == null || modeId.isBlank()) {
			if (target.remove(playerId) != null) {
				setDirty();
			}
			return;
		}
		String previous = target.put(playerId, modeId);
		if (!modeId.equals(previous)) {
			setDirty();
		}
	}

	/**
	 * Clears faith, selections, water counters, light reserve, fungal stock and fragments, stored
	 * health, wing data and presets, end form data and shape flags. End eye colour, the
	 * follower-attack setting, undeath preferences, parties, guard points, dark reserve and the
	 * spirit cultivation entry stay. Results are combined with |= rather than ||, so every removal
	 * still runs after the first true.
	 */
	private boolean clearPlayerSavedState(UUID playerId) {
		boolean changed = faith.remove(playerId) != null;
		changed |= clearPlayerSelections(playerId);
		changed |= clearPlayerWaterData(playerId);
		changed |= lightReserve.remove(playerId) != null;
		changed |= fungalBiomass.remove(playerId) != null;
		changed |= fungalCarrionParts.remove(playerId) != null;
		changed |= fungalCarrionFragments.remove(playerId) != null;
		changed |= persistedCurrentHealth.remove(playerId) != null;
		changed |= clearWindWingData(playerId);
		changed |= windWingPresetSlots.remove(playerId) != null;
		changed |= clearEndFormData(playerId);
		changed |= clearPlayerShapeFlags(playerId);
		return changed;
	}

	private boolean clearPlayerSelections(UUID playerId) {
		boolean changed = selectedBlessings.remove(playerId) != null;
		changed |= selectedLightVows.remove(playerId) != null;
		changed |= selectedNecromancy.remove(playerId) != null;
		changed |= selectedUndeathCommands.remove(playerId) != null;
		changed |= selectedPlantPlacements.remove(playerId) != null;
		changed |= selectedPlantHeartCores.remove(playerId) != null;
		changed |= selectedPlantHeartCoreStates.remove(playerId) != null;
		changed |= selectedPlantHeartCoreHeights.remove(playerId) != null;
		changed |= selectedPlantHeartCoreBodies.remove(playerId) != null;
		changed |= selectedPlantHeartCoreHarvestProgress.remove(playerId) != null;
		changed |= selectedPlantBrambleMasks.remove(playerId) != null;
		return changed;
	}

	private boolean clearPlayerWaterData(UUID playerId) {
		boolean changed = waterHydration.remove(playerId) != null;
		changed |= waterHydrationRefillProgress.remove(playerId) != null;
		return changed;
	}

	private boolean clearWindWingData(UUID playerId) {
		boolean changed = windWingTextures.remove(playerId) != null;
		changed |= windWingParticleTextures.remove(playerId) != null;
		changed |= windWingCenterOffsets.remove(playerId) != null;
		changed |= windWingRotationDegrees.remove(playerId) != null;
		changed |= windWingVerticalOffsets.remove(playerId) != null;
		changed |= windWingDepthOffsets.remove(playerId) != null;
		changed |= windWingYawOffsets.remove(playerId) != null;
		changed |= windWingBendDegrees.remove(playerId) != null;
		changed |= windWingFlightCenterOffsets.remove(playerId) != null;
		changed |= windWingFlightRotationDegrees.remove(playerId) != null;
		changed |= windWingFlightVerticalOffsets.remove(playerId) != null;
		changed |= windWingFlightDepthOffsets.remove(playerId) != null;
		changed |= windWingFlightYawOffsets.remove(playerId) != null;
		changed |= windWingFlightBendDegrees.remove(playerId) != null;
		changed |= windWingFlapSpeeds.remove(playerId) != null;
		changed |= windWingVisible.remove(playerId) != null;
		return changed;
	}

	private boolean clearEndFormData(UUID playerId) {
		boolean changed = endFormModeEnabled.remove(playerId) != null;
		changed |= endFormBodyEnabled.remove(playerId) != null;
		changed |= endFormSkinEnabled.remove(playerId) != null;
		changed |= endFormVisionEnabled.remove(playerId) != null;
		changed |= endFormShulkerHeadEnabled.remove(playerId) != null;
		changed |= endFormEndermiteHeadEnabled.remove(playerId) != null;
		changed |= endReactiveTeleportEnabled.remove(playerId) != null;
		changed |= selectedEndMorphs.remove(playerId) != null;
		return changed;
	}

	/**
	 * Besides the shape flags this drops the rooted heart core flag and every leviathan appearance
	 * map.
	 */
	private boolean clearPlayerShapeFlags(UUID playerId) {
		boolean changed = rootedPlantHeartCores.remove(playerId);
		changed |= sizeShiftedGods.remove(playerId);
		changed |= waterSizeShiftedPlayers.remove(playerId);
		changed |= waterDolphinSizedPlayers.remove(playerId);
		changed |= waterLeviathanPlayers.remove(playerId);
		changed |= waterLeviathanVariants.remove(playerId) != null;
		changed |= waterLeviathanNames.remove(playerId) != null;
		changed |= waterLeviathanCustomBases.remove(playerId) != null;
		changed |= waterLeviathanHideColors.remove(playerId) != null;
		changed |= waterLeviathanScaleColors.remove(playerId) != null;
		changed |= waterLeviathanGlowColors.remove(playerId) != null;
		changed |= waterLeviathanPixelEdits.remove(playerId) != null;
		return changed;
	}

	/**
	 * Writes the maps in one shape: a ListTag of compounds, each with a player UUID and a value
	 * key. The upgrade version is always written as the current one, so once this save is read
	 * back, load no longer runs the one-time follower snapshot.
	 */
	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag assignmentList = new ListTag();
		for (Map.Entry<UUID, DivineAlignment> entry : assignments.entrySet()) {
			CompoundTag entryTag = new CompoundTag();
			entryTag.putUUID("player", entry.getKey());
			// The faith is saved by its id and the role by enum name, matching GodType.byId and
			// DivineRole.valueOf in load.
			entryTag.putString("god", entry.getValue().godType().id());
			entryTag.putString("role", entry.getValue().role().name());
			assignmentList.add(entryTag);
		}
		tag.put("assignments", assignmentList);

		ListTag faithList = new ListTag();
		for (Map.Entry<UUID, Integer> entry : faith.entrySet()) {
			CompoundTag faithTag = new CompoundTag();
			faithTag.putUUID("player", entry.getKey());
			faithTag.putInt("amount", entry.getValue());
			faithList.add(faithTag);
		}
		tag.put("faith", faithList);
		tag.put("selectedBlessings", saveSelections(selectedBlessings));
		tag.put("selectedLightVows", saveSelections(selectedLightVows));
		tag.put("selectedNecromancy", saveSelections(selectedNecromancy));
		tag.put("selectedUndeathCommands", saveSelections(selectedUndeathCommands));
		tag.put("selectedPlantPlacements", saveSelections(selectedPlantPlacements));
		tag.put("selectedPlantHeartCores", saveSelections(selectedPlantHeartCores));
		tag.put("selectedPlantHeartCoreStates", saveCompoundMap(selectedPlantHeartCoreStates));
		tag.put("selectedPlantHeartCoreHeights", saveIntegerMap(selectedPlantHeartCoreHeights, "height"));
		tag.put("selectedPlantHeartCoreBodies", saveListMap(selectedPlantHeartCoreBodies));
		tag.put("selectedPlantHeartCoreHarvestProgress", saveIntegerMap(selectedPlantHeartCoreHarvestProgress, "ticks"));
		tag.put("selectedPlantBrambleMasks", saveSelections(selectedPlantBrambleMasks));
		tag.put("selectedEndMorphs", saveSelections(selectedEndMorphs));
		tag.put("waterHydration", saveIntegerMap(waterHydration, "amount"));
		tag.put("waterHydrationRefillProgress", saveIntegerMap(waterHydrationRefillProgress, "amount"));
		tag.put("lightReserve", saveIntegerMap(lightReserve, "amount"));
		tag.put("fungalBiomass", saveIntegerMap(fungalBiomass, "amount"));
		tag.put("fungalCarrionParts", saveFungalCarrionParts(fungalCarrionParts));
		tag.put("fungalCarrionFragments", saveFungalCarrionFragmentMap(fungalCarrionFragments));
		tag.put("persistedCurrentHealth", saveFloatMap(persistedCurrentHealth, "amount"));
		tag.put("windWingTextures", saveIntArrayMap(windWingTextures, "pixels"));
		tag.put("windWingParticleTextures", saveIntArrayMap(windWingParticleTextures, "pixels"));
		tag.put("windWingCenterOffsets", saveFloatMap(windWingCenterOffsets, "amount"));
		tag.put("windWingRotationDegrees", saveFloatMap(windWingRotationDegrees, "amount"));
		tag.put("windWingVerticalOffsets", saveFloatMap(windWingVerticalOffsets, "amount"));
		tag.put("windWingDepthOffsets", saveFloatMap(windWingDepthOffsets, "amount"));
		tag.put("windWingYawOffsets", saveFloatMap(windWingYawOffsets, "amount"));
		tag.put("windWingBendDegrees", saveFloatMap(windWingBendDegrees, "amount"));
		tag.put("windWingFlightCenterOffsets", saveFloatMap(windWingFlightCenterOffsets, "amount"));
		tag.put("windWingFlightRotationDegrees", saveFloatMap(windWingFlightRotationDegrees, "amount"));
		tag.put("windWingFlightVerticalOffsets", saveFloatMap(windWingFlightVerticalOffsets, "amount"));
		tag.put("windWingFlightDepthOffsets", saveFloatMap(windWingFlightDepthOffsets, "amount"));
		tag.put("windWingFlightYawOffsets", saveFloatMap(windWingFlightYawOffsets, "amount"));
		tag.put("windWingFlightBendDegrees", saveFloatMap(windWingFlightBendDegrees, "amount"));
		tag.put("windWingFlapSpeeds", saveFloatMap(windWingFlapSpeeds, "amount"));
		tag.put("windWingVisible", saveBooleanMap(windWingVisible, "value"));
		tag.put("windWingPresetSlots", saveWindWingPresetSlots(windWingPresetSlots));
		tag.put("churchAltars", saveChurchAltars(churchAltars));
		tag.put("altarIntelligence", saveAltarIntelligence(altarIntelligence));
		tag.put("endFormModeEnabled", saveBooleanMap(endFormModeEnabled, "value"));
		tag.put("endFormBodyEnabled", saveBooleanMap(endFormBodyEnabled, "value"));
		tag.put("endFormSkinEnabled", saveBooleanMap(endFormSkinEnabled, "value"));
		tag.put("endFormVisionEnabled", saveBooleanMap(endFormVisionEnabled, "value"));
		tag.put("endFormShulkerHeadEnabled", saveBooleanMap(endFormShulkerHeadEnabled, "value"));
		tag.put("endFormEndermiteHeadEnabled", saveBooleanMap(endFormEndermiteHeadEnabled, "value"));
		tag.put("endReactiveTeleportEnabled", saveBooleanMap(endReactiveTeleportEnabled, "value"));
		tag.put("rootedPlantHeartCores", saveUuidSet(rootedPlantHeartCores));
		tag.put("sizeShiftedGods", saveUuidSet(sizeShiftedGods));
		tag.put("waterSizeShiftedPlayers", saveUuidSet(waterSizeShiftedPlayers));
		tag.put("waterDolphinSizedPlayers", saveUuidSet(waterDolphinSizedPlayers));
		tag.put("waterLeviathanPlayers", saveUuidSet(waterLeviathanPlayers));
		tag.put("waterLeviathanVariants", saveSelections(waterLeviathanVariants));
		tag.put("waterLeviathanNames", saveSelections(waterLeviathanNames));
		tag.put("waterLeviathanCustomBases", saveSelections(waterLeviathanCustomBases));
		tag.put("waterLeviathanHideColors", saveIntegerMap(waterLeviathanHideColors, "color"));
		tag.put("waterLeviathanScaleColors", saveIntegerMap(waterLeviathanScaleColors, "color"));
		tag.put("waterLeviathanGlowColors", saveIntegerMap(waterLeviathanGlowColors, "color"));
		tag.put("waterLeviathanPixelEdits", saveIntArrayMap(waterLeviathanPixelEdits, "edits"));
		tag.put("endEyeColors", saveIntegerMap(endEyeColors, "color"));
		tag.put("followerAttacksAllowed", saveBooleanMap(followerAttacksAllowed, "value"));
		ListTag preferenceList = new ListTag();
		for (Map.Entry<UUID, UndeathPlayerPreferences> entry : undeathPreferences.entrySet()) {
			CompoundTag entryTag = new CompoundTag();
			entryTag.putUUID("player", entry.getKey());
			// Preferences are written field by field; load rebuilds them from the same three keys.
			entryTag.putBoolean("hostileMobs", entry.getValue().hostileMobs());
			entryTag.putBoolean("nightVision", entry.getValue().nightVision());
			entryTag.putBoolean("leaveCorpses", entry.getValue().leaveCorpses());
			preferenceList.add(entryTag);
		}
		tag.put("undeathPreferences", preferenceList);
		ListTag partyList = new ListTag();
		for (Map.Entry<UUID, UndeathPartyLayouts> entry : undeathParties.entrySet()) {
			CompoundTag entryTag = new CompoundTag();
			entryTag.putUUID("player", entry.getKey());
			entryTag.put("layouts", entry.getValue().save());
			partyList.add(entryTag);
		}
		tag.put("undeathParties", partyList);
		ListTag guardList = new ListTag();
		for (Map.Entry<UUID, GlobalPos> entry : undeathGuardPoints.entrySet()) {
			CompoundTag entryTag = new CompoundTag();
			entryTag.putUUID("player", entry.getKey());
			// A guard point is saved as the dimension's resource location text plus the position
			// packed with BlockPos.asLong.
			entryTag.putString("dimension", entry.getValue().dimension().location().toString());
			entryTag.putLong("pos", entry.getValue().pos().asLong());
			guardList.add(entryTag);
		}
		tag.put("undeathGuardPoints", guardList);
		ListTag reserveList = new ListTag();
		for (Map.Entry<UUID, DarkReservePolicy.State> entry : darkReserves.entrySet()) {
			CompoundTag entryTag = new CompoundTag();
			entryTag.putUUID("player", entry.getKey());
			// The reserve state is stored as its amount and depleted flag and rebuilt from both on
			// load.
			entryTag.putInt("amount", entry.getValue().amount());
			entryTag.putBoolean("depleted", entry.getValue().depleted());
			reserveList.add(entryTag);
		}
		tag.put("darkReserves", reserveList);
		ListTag legacyList = new ListTag();
		for (Map.Entry<UUID, GodType> entry : legacySpiritCultivation.entrySet()) {
			CompoundTag entryTag = new CompoundTag();
			entryTag.putUUID("player", entry.getKey());
			entryTag.putString("god", entry.getValue().id());
			legacyList.add(entryTag);
		}
		tag.put("legacySpiritCultivation", legacyList);
		tag.putInt("spiritCultivationUpgradeVersion", SPIRIT_CULTIVATION_UPGRADE_VERSION);
		tag.putBoolean("autoAssignOnLogin", autoAssignOnLogin);
		return tag;
	}

	/**
	 * Rebuilds a fresh instance from a saved tag. getList with type 10, the compound tag, yields
	 * compound entries, so each entry can be cast; a missing key yields an empty list and leaves
	 * that map empty.
	 */
	private static CyriVanSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
		CyriVanSavedData data = new CyriVanSavedData();
		ListTag assignmentList = tag.getList("assignments", 10);
		for (Tag rawEntry : assignmentList) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (!entry.hasUUID("player")) {
				continue;
			}
			// Entries whose god id GodType.byId does not recognise are dropped entirely.
			GodType.byId(entry.getString("god")).ifPresent(god -> {
				DivineRole role = DivineRole.GOD;
				// A missing role or an unknown role name loads as GOD.
				if (entry.contains("role")) {
					try {
						role = DivineRole.valueOf(entry.getString("role"));
					} catch (IllegalArgumentException ignored) {
						role = DivineRole.GOD;
					}
				}
				data.assignments.put(entry.getUUID("player"), new DivineAlignment(god, role));
			});
		}
		ListTag faithList = tag.getList("faith", 10);
		for (Tag rawEntry : faithList) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player")) {
				// Faith is clamped to 0..100 on load; unlike setFaith, a loaded 0 is kept as an
				// entry.
				data.faith.put(entry.getUUID("player"), Math.max(0, Math.min(100, entry.getInt("amount"))));
			}
		}
		loadSelections(tag.getList("selectedBlessings", 10), data.selectedBlessings);
		loadSelections(tag.getList("selectedLightVows", 10), data.selectedLightVows);
		loadSelections(tag.getList("selectedNecromancy", 10), data.selectedNecromancy);
		loadSelections(tag.getList("selectedUndeathCommands", 10), data.selectedUndeathCommands);
		loadSelections(tag.getList("selectedPlantPlacements", 10), data.selectedPlantPlacements);
		loadSelections(tag.getList("selectedPlantHeartCores", 10), data.selectedPlantHeartCores);
		loadCompoundMap(tag.getList("selectedPlantHeartCoreStates", 10), data.selectedPlantHeartCoreStates);
		loadIntegerMap(tag.getList("selectedPlantHeartCoreHeights", 10), data.selectedPlantHeartCoreHeights, "height");
		loadListMap(tag.getList("selectedPlantHeartCoreBodies", 10), data.selectedPlantHeartCoreBodies);
		loadIntegerMap(tag.getList("selectedPlantHeartCoreHarvestProgress", 10), data.selectedPlantHeartCoreHarvestProgress, "ticks");
		loadSelections(tag.getList("selectedPlantBrambleMasks", 10), data.selectedPlantBrambleMasks);
		loadSelections(tag.getList("selectedEndMorphs", 10), data.selectedEndMorphs);
		loadIntegerMap(tag.getList("waterHydration", 10), data.waterHydration, "amount");
		loadIntegerMap(tag.getList("waterHydrationRefillProgress", 10), data.waterHydrationRefillProgress, "amount");
		loadIntegerMap(tag.getList("lightReserve", 10), data.lightReserve, "amount");
		loadIntegerMap(tag.getList("fungalBiomass", 10), data.fungalBiomass, "amount");
		loadFungalCarrionParts(tag.getList("fungalCarrionParts", 10), data.fungalCarrionParts);
		loadFungalCarrionFragmentMap(tag.getList("fungalCarrionFragments", 10), data.fungalCarrionFragments);
		loadFloatMap(tag.getList("persistedCurrentHealth", 10), data.persistedCurrentHealth, "amount");
		loadIntArrayMap(tag.getList("windWingTextures", 10), data.windWingTextures, "pixels");
		loadIntArrayMap(tag.getList("windWingParticleTextures", 10), data.windWingParticleTextures, "pixels");
		loadFloatMap(tag.getList("windWingCenterOffsets", 10), data.windWingCenterOffsets, "amount");
		loadFloatMap(tag.getList("windWingRotationDegrees", 10), data.windWingRotationDegrees, "amount");
		loadFloatMap(tag.getList("windWingVerticalOffsets", 10), data.windWingVerticalOffsets, "amount");
		loadFloatMap(tag.getList("windWingDepthOffsets", 10), data.windWingDepthOffsets, "amount");
		loadFloatMap(tag.getList("windWingYawOffsets", 10), data.windWingYawOffsets, "amount");
		loadFloatMap(tag.getList("windWingBendDegrees", 10), data.windWingBendDegrees, "amount");
		loadFloatMap(tag.getList("windWingFlightCenterOffsets", 10), data.windWingFlightCenterOffsets, "amount");
		loadFloatMap(tag.getList("windWingFlightRotationDegrees", 10), data.windWingFlightRotationDegrees, "amount");
		loadFloatMap(tag.getList("windWingFlightVerticalOffsets", 10), data.windWingFlightVerticalOffsets, "amount");
		loadFloatMap(tag.getList("windWingFlightDepthOffsets", 10), data.windWingFlightDepthOffsets, "amount");
		loadFloatMap(tag.getList("windWingFlightYawOffsets", 10), data.windWingFlightYawOffsets, "amount");
		loadFloatMap(tag.getList("windWingFlightBendDegrees", 10), data.windWingFlightBendDegrees, "amount");
		loadFloatMap(tag.getList("windWingFlapSpeeds", 10), data.windWingFlapSpeeds, "amount");
		loadBooleanMap(tag.getList("windWingVisible", 10), data.windWingVisible, "value");
		loadWindWingPresetSlots(tag.getList("windWingPresetSlots", 10), data.windWingPresetSlots);
		loadChurchAltars(tag.getList("churchAltars", 10), data.churchAltars);
		loadAltarIntelligence(tag.getList("altarIntelligence", 10), data.altarIntelligence);
		loadBooleanMap(tag.getList("endFormModeEnabled", 10), data.endFormModeEnabled, "value");
		loadBooleanMap(tag.getList("endFormBodyEnabled", 10), data.endFormBodyEnabled, "value");
		loadBooleanMap(tag.getList("endFormSkinEnabled", 10), data.endFormSkinEnabled, "value");
		loadBooleanMap(tag.getList("endFormVisionEnabled", 10), data.endFormVisionEnabled, "value");
		loadBooleanMap(tag.getList("endFormShulkerHeadEnabled", 10), data.endFormShulkerHeadEnabled, "value");
		loadBooleanMap(tag.getList("endFormEndermiteHeadEnabled", 10), data.endFormEndermiteHeadEnabled, "value");
		loadBooleanMap(tag.getList("endReactiveTeleportEnabled", 10), data.endReactiveTeleportEnabled, "value");
		// Runs only when the save holds no mode flags at all yet has body flags; a single existing
		// mode flag for anyone disables the copy for every player.
		if (data.endFormModeEnabled.isEmpty() && !data.endFormBodyEnabled.isEmpty()) {
			data.endFormModeEnabled.putAll(data.endFormBodyEnabled);
		}
		loadUuidSet(tag.getList("rootedPlantHeartCores", 10), data.rootedPlantHeartCores);
		loadUuidSet(tag.getList("sizeShiftedGods", 10), data.sizeShiftedGods);
		loadUuidSet(tag.getList("waterSizeShiftedPlayers", 10), data.waterSizeShiftedPlayers);
		loadUuidSet(tag.getList("waterDolphinSizedPlayers", 10), data.waterDolphinSizedPlayers);
		loadUuidSet(tag.getList("waterLeviathanPlayers", 10), data.waterLeviathanPlayers);
		loadSelections(tag.getList("waterLeviathanVariants", 10), data.waterLeviathanVariants);
		loadSelections(tag.getList("waterLeviathanNames", 10), data.waterLeviathanNames);
		loadSelections(tag.getList("waterLeviathanCustomBases", 10), data.waterLeviathanCustomBases);
		loadIntegerMap(tag.getList("waterLeviathanHideColors", 10), data.waterLeviathanHideColors, "color");
		loadIntegerMap(tag.getList("waterLeviathanScaleColors", 10), data.waterLeviathanScaleColors, "color");
		loadIntegerMap(tag.getList("waterLeviathanGlowColors", 10), data.waterLeviathanGlowColors, "color");
		loadIntArrayMap(tag.getList("waterLeviathanPixelEdits", 10), data.waterLeviathanPixelEdits, "edits");
		loadIntegerMap(tag.getList("endEyeColors", 10), data.endEyeColors, "color");
		loadBooleanMap(tag.getList("followerAttacksAllowed", 10), data.followerAttacksAllowed, "value");
		for (Tag rawEntry : tag.getList("undeathPreferences", 10)) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player")) {
				data.undeathPreferences.put(entry.getUUID("player"), new UndeathPlayerPreferences(
						entry.getBoolean("hostileMobs"), entry.getBoolean("nightVision"), entry.getBoolean("leaveCorpses")));
			}
		}
		for (Tag rawEntry : tag.getList("undeathParties", 10)) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player")) {
				data.undeathParties.put(entry.getUUID("player"), UndeathPartyLayouts.load(entry.getCompound("layouts")));
			}
		}
		for (Tag rawEntry : tag.getList("undeathGuardPoints", 10)) {
			CompoundTag entry = (CompoundTag) rawEntry;
			ResourceLocation dimension = ResourceLocation.tryParse(entry.getString("dimension"));
			// Entries with an unreadable dimension are dropped.
			if (entry.hasUUID("player") && dimension != null) {
				data.undeathGuardPoints.put(entry.getUUID("player"), GlobalPos.of(
						ResourceKey.create(Registries.DIMENSION, dimension), BlockPos.of(entry.getLong("pos"))));
			}
		}
		for (Tag rawEntry : tag.getList("darkReserves", 10)) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player")) {
				data.darkReserves.put(entry.getUUID("player"),
						new DarkReservePolicy.State(entry.getInt("amount"), entry.getBoolean("depleted")));
			}
		}
		// A save without the version key reads 0. At version 1 or above the stored entries are
		// read back. Below it, the branch snapshots followers, which is why it must run after
		// assignments are loaded.
		if (tag.getInt("spiritCultivationUpgradeVersion") >= SPIRIT_CULTIVATION_UPGRADE_VERSION) {
			for (Tag rawEntry : tag.getList("legacySpiritCultivation", 10)) {
				CompoundTag entry = (CompoundTag) rawEntry;
				if (entry.hasUUID("player")) {
					GodType.byId(entry.getString("god")).ifPresent(god -> data.legacySpiritCultivation.put(entry.getUUID("player"), god));
				}
			}
		} else {
			// A save from before spirit cultivation: every follower of that time keeps a one-time
			// grant. Gods get none. The snapshot must be written back, so the data starts dirty.
			data.assignments.forEach((player, alignment) -> {
				if (alignment.role() == DivineRole.FOLLOWER) {
					data.legacySpiritCultivation.put(player, alignment.godType());
				}
			});
			data.setDirty();
		}
		// Without the key, the constructor's false stays.
		if (tag.contains("autoAssignOnLogin")) {
			data.autoAssignOnLogin = tag.getBoolean("autoAssignOnLogin");
		}
		return data;
	}

	/**
	 * Each selection becomes a compound of player and mode; the key mode is used for every string
	 * map, leviathan names and variants included.
	 */
	private static ListTag saveSelections(Map<UUID, String> selections) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, String> entry : selections.entrySet()) {
			CompoundTag selectionTag = new CompoundTag();
			selectionTag.putUUID("player", entry.getKey());
			selectionTag.putString("mode", entry.getValue());
			list.add(selectionTag);
		}
		return list;
	}

	/**
	 * Type 8 is the string tag, so entries whose mode is missing or not a string are skipped;
	 * blank strings are still accepted here.
	 */
	private static void loadSelections(ListTag list, Map<UUID, String> selections) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player") && entry.contains("mode", 8)) {
				selections.put(entry.getUUID("player"), entry.getString("mode"));
			}
		}
	}

	/**
	 * Skips records missing faith, dimension or position; the altar id, always set by the record
	 * constructor, is saved so later loads keep it.
	 */
	private static ListTag saveChurchAltars(Map<String, ChurchAltarRecord> altars) {
		ListTag list = new ListTag();
		for (ChurchAltarRecord record : altars.values()) {
			if (record == null || record.godType() == null || record.dimension() == null || record.pos() == null) {
				continue;
			}
			CompoundTag tag = new CompoundTag();
			tag.putUUID("id", record.altarId());
			tag.putString("dimension", record.dimension());
			tag.putInt("x", record.pos().getX());
			tag.putInt("y", record.pos().getY());
			tag.putInt("z", record.pos().getZ());
			tag.putString("god", record.godType().id());
			tag.putInt("level", record.level());
			tag.putDouble("experienceMultiplier", record.experienceMultiplier());
			tag.putDouble("themePower", record.themePower());
			tag.putInt("radius", record.radius());
			tag.putInt("completedOfferingQuests", record.completedOfferingQuests());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Blank dimensions and unknown god ids drop the entry.
	 */
	private static void loadChurchAltars(ListTag list, Map<String, ChurchAltarRecord> altars) {
		for (Tag rawEntry : list) {
			CompoundTag tag = (CompoundTag) rawEntry;
			String dimension = tag.getString("dimension");
			if (dimension.isBlank()) {
				continue;
			}
			// Coordinates absent from the tag read as 0.
			BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
			GodType.byId(tag.getString("god")).ifPresent(godType -> {
				// Numbers are clamped here and normalized again by the record constructor, which
				// turns a NaN multiplier into 0.25 and derives an id when none was saved.
				ChurchAltarRecord record = new ChurchAltarRecord(
						tag.hasUUID("id") ? tag.getUUID("id") : null, dimension, pos, godType,
						Math.max(0, tag.getInt("level")),
						Math.max(0.25D, tag.getDouble("experienceMultiplier")),
						Math.max(0.0D, tag.getDouble("themePower")),
						Math.max(0, tag.getInt("radius")),
						Math.max(0, tag.getInt("completedOfferingQuests")));
				// The key is rebuilt from the loaded dimension and position, so two saved entries
				// for one place collapse into the later one.
				altars.put(churchAltarKey(dimension, pos), record);
			});
		}
	}

	/**
	 * Flattens the two-level table into one compound per observer and altar, with the observer
	 * written as a faith id.
	 */
	private static ListTag saveAltarIntelligence(Map<GodType, Map<UUID, AltarIntel>> intelligence) {
		ListTag list = new ListTag();
		for (Map.Entry<GodType, Map<UUID, AltarIntel>> faithEntry : intelligence.entrySet()) {
			if (faithEntry.getKey() == null || faithEntry.getValue() == null) {
				continue;
			}
			for (AltarIntel intel : faithEntry.getValue().values()) {
				if (intel == null || intel.altarId() == null || intel.controllingFaith() == null) {
					continue;
				}
				CompoundTag tag = new CompoundTag();
				tag.putString("observer", faithEntry.getKey().id());
				tag.putUUID("id", intel.altarId());
				tag.putString("dimension", intel.dimension());
				tag.putInt("x", intel.pos().getX());
				tag.putInt("y", intel.pos().getY());
				tag.putInt("z", intel.pos().getZ());
				tag.putString("controller", intel.controllingFaith().id());
				tag.putInt("level", intel.level());
				tag.putInt("radius", intel.radius());
				tag.putBoolean("active", intel.active());
				tag.putInt("faithBand", intel.faithBand());
				tag.putBoolean("contested", intel.contested());
				tag.putLong("observed", intel.lastObservedGameTime());
				list.add(tag);
			}
		}
		return list;
	}

	/**
	 * Entries with an unknown observer or controller, or a blank dimension, are dropped.
	 */
	private static void loadAltarIntelligence(ListTag list, Map<GodType, Map<UUID, AltarIntel>> intelligence) {
		for (Tag rawEntry : list) {
			CompoundTag tag = (CompoundTag) rawEntry;
			GodType observer = GodType.byId(tag.getString("observer")).orElse(null);
			GodType controller = GodType.byId(tag.getString("controller")).orElse(null);
			String dimension = tag.getString("dimension");
			if (observer == null || controller == null || dimension.isBlank()) {
				continue;
			}
			BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
			// Intel saved without an id gets the same derived id its altar record would get, so
			// the two still match.
			UUID altarId = tag.hasUUID("id") ? tag.getUUID("id") : legacyChurchAltarId(dimension, pos);
			// A missing active flag reads as true and a missing faithBand as -1; the constructor
			// clamps the band into range.
			AltarIntel intel = new AltarIntel(altarId, dimension, pos, controller,
					Math.max(0, tag.getInt("level")), Math.max(0, tag.getInt("radius")),
					!tag.contains("active") || tag.getBoolean("active"),
					tag.contains("faithBand") ? tag.getInt("faithBand") : -1,
					tag.getBoolean("contested"),
					Math.max(0L, tag.getLong("observed")));
			intelligence.computeIfAbsent(observer, ignored -> new HashMap<>()).put(altarId, intel);
		}
	}

	/**
	 * Compounds are copied on save so the written tag shares no structure with the live map.
	 */
	private static ListTag saveCompoundMap(Map<UUID, CompoundTag> values) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, CompoundTag> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.put("value", entry.getValue().copy());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Type 10 is the compound tag; only compound values are taken, and they are copied before
	 * storing.
	 */
	private static void loadCompoundMap(ListTag list, Map<UUID, CompoundTag> target) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player") && entry.contains("value", 10)) {
				target.put(entry.getUUID("player"), entry.getCompound("value").copy());
			}
		}
	}

	private static ListTag saveListMap(Map<UUID, ListTag> values) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, ListTag> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.put("value", entry.getValue().copy());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Type 9 is the list tag; its elements are then requested as compounds, the type heart core
	 * bodies are read as.
	 */
	private static void loadListMap(ListTag list, Map<UUID, ListTag> target) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player") && entry.contains("value", 9)) {
				target.put(entry.getUUID("player"), entry.getList("value", 10).copy());
			}
		}
	}

	/**
	 * Writes each value under the caller's key, so load must pass the same key, e.g. height,
	 * ticks, amount or color.
	 */
	private static ListTag saveIntegerMap(Map<UUID, Integer> values, String valueKey) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Integer> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putInt(valueKey, entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Only int tags are read, and negatives become 0.
	 */
	private static void loadIntegerMap(ListTag list, Map<UUID, Integer> target, String valueKey) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player") && entry.contains(valueKey, Tag.TAG_INT)) {
				target.put(entry.getUUID("player"), Math.max(0, entry.getInt(valueKey)));
			}
		}
	}

	/**
	 * Empty stock is not written, so it never reappears on load.
	 */
	private static ListTag saveFungalCarrionParts(Map<UUID, FungalCarrionParts> values) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, FungalCarrionParts> entry : values.entrySet()) {
			FungalCarrionParts parts = entry.getValue();
			if (parts == null || parts.empty()) {
				continue;
			}
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putInt("tiny", parts.tiny());
			tag.putInt("small", parts.small());
			tag.putInt("medium", parts.medium());
			tag.putInt("large", parts.large());
			tag.putInt("heavy", parts.heavy());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Each loaded count is clamped to 0..10000, and all-empty entries are skipped.
	 */
	private static void loadFungalCarrionParts(ListTag list, Map<UUID, FungalCarrionParts> target) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (!entry.hasUUID("player")) {
				continue;
			}
			FungalCarrionParts parts = new FungalCarrionParts(
					clampCarrionCount(entry.getInt("tiny")),
					clampCarrionCount(entry.getInt("small")),
					clampCarrionCount(entry.getInt("medium")),
					clampCarrionCount(entry.getInt("large")),
					clampCarrionCount(entry.getInt("heavy")));
			if (!parts.empty()) {
				target.put(entry.getUUID("player"), parts);
			}
		}
	}

	/**
	 * Shared cap for every carrion count and fragment count: 0 to 10000.
	 */
	private static int clampCarrionCount(int count) {
		return Math.max(0, Math.min(10_000, count));
	}

	/** Merges fragments into matching stacks and appends the rest. */
	public static void addCarrionFragments(List<FungalCarrionFragment> target,
			List<FungalCarrionFragment> additions) {
		// target is changed in place, so it must be mutable. Null or empty additions are skipped;
		// each other one merges into the first stack it matches by stacksWith, with the summed
		// count clamped to 10000, or is appended. Example: adding 2 to a matching stack of 3
		// leaves one stack of 5.
		for (FungalCarrionFragment addition : additions) {
			if (addition == null || addition.empty()) continue;
			boolean stacked = false;
			for (int index = 0; index < target.size(); index++) {
				FungalCarrionFragment existing = target.get(index);
				if (!existing.stacksWith(addition)) continue;
				target.set(index, existing.withCount(clampCarrionCount(existing.count() + addition.count())));
				stacked = true;
				break;
			}
			if (!stacked) target.add(addition);
		}
	}

	/** Removes up to the required count per category, taking one unit from each stack in turn. */
	public static List<FungalCarrionFragment> takeCarrionFragments(List<FungalCarrionFragment> stored,
			FungalCarrionParts required) {
		// Nothing stored or nothing required returns an immutable empty list and leaves stored
		// unchanged; otherwise stored must be mutable, as it is edited in place.
		if (stored == null || stored.isEmpty() || required == null || required.empty()) return List.of();
		// Units still needed per category, indexed as carrionCategory returns them: 0 for tiny
		// through 4 for heavy.
		int[] remaining = {required.tiny(), required.small(), required.medium(), required.large(), required.heavy()};
		List<FungalCarrionFragment> taken = new ArrayList<>();
		int[] consumed = new int[stored.size()];
		boolean selected;
		// Round-robin: each pass takes one unit from every stack whose category still needs units
		// and that has units left, until a pass takes nothing. Example: 3 small needed from stacks
		// A (1) and B (5): pass one takes from A and B, pass two only from B, pass three from
		// none, so A gives 1 and B gives 2.
		do {
			selected = false;
			for (int index = 0; index < stored.size(); index++) {
				FungalCarrionFragment stack = stored.get(index);
				int category = carrionCategory(stack.unitMass());
				if (category < 0 || remaining[category] <= 0 || consumed[index] >= stack.count()) continue;
				// Units taken from one stack merge into a single entry of the result through
				// addCarrionFragments.
				addCarrionFragments(taken, List.of(stack.withCount(1)));
				consumed[index]++;
				remaining[category]--;
				selected = true;
			}
		} while (selected);
		// Applies the consumption afterwards, walking backwards so removing a used-up stack does
		// not shift indices still to be visited. In the example, A is removed and B drops to 3.
		for (int index = stored.size() - 1; index >= 0; index--) {
			int used = consumed[index];
			if (used <= 0) continue;
			FungalCarrionFragment stack = stored.get(index);
			if (used >= stack.count()) stored.remove(index);
			else stored.set(index, stack.withCount(stack.count() - used));
		}
		return taken;
	}

	/**
	 * The part of a consumption that is not covered by anonymous (undescribed) stock and so
	 * must be taken from described fragments.
	 */
	public static FungalCarrionParts describedConsumption(FungalCarrionParts stock, FungalCarrionParts consumed,
			List<FungalCarrionFragment> fragments) {
		// Units not covered by fragments are anonymous and are counted as spent first. Example: 5
		// small in stock with fragments describing 3 leaves 2 anonymous, so consuming 3 small
		// leaves 1 that must come from fragments.
		FungalCarrionParts describedStock = carrionFragmentParts(fragments);
		FungalCarrionParts anonymous = subtractCarrionParts(stock, describedStock);
		return new FungalCarrionParts(
				Math.max(0, consumed.tiny() - anonymous.tiny()),
				Math.max(0, consumed.small() - anonymous.small()),
				Math.max(0, consumed.medium() - anonymous.medium()),
				Math.max(0, consumed.large() - anonymous.large()),
				Math.max(0, consumed.heavy() - anonymous.heavy()));
	}

	/**
	 * Sums fragment counts per category, skipping empty fragments and unit masses other than 1, 2,
	 * 4, 8 and 16, with each sum clamped to 10000.
	 */
	public static FungalCarrionParts carrionFragmentParts(List<FungalCarrionFragment> fragments) {
		int[] counts = new int[5];
		if (fragments != null) {
			for (FungalCarrionFragment fragment : fragments) {
				if (fragment == null || fragment.empty()) continue;
				int category = carrionCategory(fragment.unitMass());
				if (category >= 0) counts[category] = clampCarrionCount(counts[category] + fragment.count());
			}
		}
		return new FungalCarrionParts(counts[0], counts[1], counts[2], counts[3], counts[4]);
	}

	/** Accepts fragments only while the corresponding category still has declared capacity. */
	public static List<FungalCarrionFragment> limitCarrionFragments(List<FungalCarrionFragment> fragments,
			FungalCarrionParts capacity) {
		// Nothing offered or no capacity returns an empty list.
		if (fragments == null || fragments.isEmpty() || capacity == null || capacity.empty()) return List.of();
		int[] remaining = {capacity.tiny(), capacity.small(), capacity.medium(), capacity.large(), capacity.heavy()};
		List<FungalCarrionFragment> accepted = new ArrayList<>();
		// Walks fragments in order and trims each to what its category can still take. Example:
		// capacity 2 small, fragments of 3 and 1 small: the first is cut to 2 and the second is
		// dropped.
		for (FungalCarrionFragment fragment : fragments) {
			// A null fragment gets category -1, which stops the next test before fragment.empty()
			// is reached.
			int category = fragment == null ? -1 : carrionCategory(fragment.unitMass());
			if (category < 0 || fragment.empty() || remaining[category] <= 0) continue;
			int count = Math.min(fragment.count(), remaining[category]);
			accepted.add(fragment.withCount(count));
			remaining[category] -= count;
		}
		return accepted;
	}

	/**
	 * Category-wise difference floored at 0, e.g. 5 small minus 7 small gives 0, never a negative
	 * count.
	 */
	public static FungalCarrionParts subtractCarrionParts(FungalCarrionParts value,
			FungalCarrionParts subtracted) {
		return new FungalCarrionParts(
				Math.max(0, value.tiny() - subtracted.tiny()),
				Math.max(0, value.small() - subtracted.small()),
				Math.max(0, value.medium() - subtracted.medium()),
				Math.max(0, value.large() - subtracted.large()),
				Math.max(0, value.heavy() - subtracted.heavy()));
	}

	/**
	 * Only the five exact unit masses belong to a category; any other value returns -1, and the
	 * helpers that call this skip such fragments.
	 */
	private static int carrionCategory(int unitMass) {
		return switch (unitMass) {
			case 1 -> 0;
			case 2 -> 1;
			case 4 -> 2;
			case 8 -> 3;
			case 16 -> 4;
			default -> -1;
		};
	}

	/**
	 * A null list saves as empty, and empty fragments are dropped.
	 */
	public static ListTag saveCarrionFragments(List<FungalCarrionFragment> fragments) {
		ListTag list = new ListTag();
		if (fragments == null) return list;
		for (FungalCarrionFragment fragment : fragments) {
			if (fragment != null && !fragment.empty()) list.add(fragment.save());
		}
		return list;
	}

	/**
	 * Each entry is loaded, empty ones are skipped, and the rest are merged, so duplicate stacks
	 * in a save combine into one.
	 */
	public static List<FungalCarrionFragment> loadCarrionFragments(ListTag list) {
		List<FungalCarrionFragment> fragments = new ArrayList<>();
		for (Tag rawEntry : list) {
			FungalCarrionFragment fragment = FungalCarrionFragment.load((CompoundTag) rawEntry);
			if (!fragment.empty()) addCarrionFragments(fragments, List.of(fragment));
		}
		return fragments;
	}

	/**
	 * Players whose fragment list saves to nothing are omitted.
	 */
	private static ListTag saveFungalCarrionFragmentMap(Map<UUID, List<FungalCarrionFragment>> values) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, List<FungalCarrionFragment>> entry : values.entrySet()) {
			ListTag fragments = saveCarrionFragments(entry.getValue());
			if (fragments.isEmpty()) continue;
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.put("fragments", fragments);
			list.add(tag);
		}
		return list;
	}

	/**
	 * Entries without a player or without usable fragments are skipped, so no empty list enters
	 * the map.
	 */
	private static void loadFungalCarrionFragmentMap(ListTag list, Map<UUID, List<FungalCarrionFragment>> target) {
		for (Tag rawEntry : list) {
			CompoundTag tag = (CompoundTag) rawEntry;
			if (!tag.hasUUID("player")) continue;
			List<FungalCarrionFragment> fragments = loadCarrionFragments(tag.getList("fragments", 10));
			if (!fragments.isEmpty()) target.put(tag.getUUID("player"), fragments);
		}
	}

	/**
	 * Floats are written under the caller's key; loadFloatMap requires a float tag under the same
	 * key.
	 */
	private static ListTag saveFloatMap(Map<UUID, Float> values, String valueKey) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Float> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putFloat(valueKey, entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Booleans are written under the caller's key as byte tags, which loadBooleanMap checks for.
	 */
	private static ListTag saveBooleanMap(Map<UUID, Boolean> values, String valueKey) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Boolean> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putBoolean(valueKey, entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Only float tags are accepted; any other type under the key skips the entry.
	 */
	private static void loadFloatMap(ListTag list, Map<UUID, Float> target, String valueKey) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player") && entry.contains(valueKey, Tag.TAG_FLOAT)) {
				target.put(entry.getUUID("player"), entry.getFloat(valueKey));
			}
		}
	}

	/**
	 * Booleans are stored as byte tags, hence TAG_BYTE.
	 */
	private static void loadBooleanMap(ListTag list, Map<UUID, Boolean> target, String valueKey) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player") && entry.contains(valueKey, Tag.TAG_BYTE)) {
				target.put(entry.getUUID("player"), entry.getBoolean(valueKey));
			}
		}
	}

	/**
	 * Arrays are written as int array tags under the caller's key, e.g. pixels or edits.
	 */
	private static ListTag saveIntArrayMap(Map<UUID, int[]> values, String valueKey) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, int[]> entry : values.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putIntArray(valueKey, entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Empty arrays are not loaded, matching the getters that treat absence as an empty array.
	 */
	private static void loadIntArrayMap(ListTag list, Map<UUID, int[]> target, String valueKey) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player") && entry.contains(valueKey, Tag.TAG_INT_ARRAY)) {
				int[] pixels = entry.getIntArray(valueKey);
				if (pixels.length > 0) {
					target.put(entry.getUUID("player"), pixels);
				}
			}
		}
	}

	/**
	 * Flattens edits into triples of x, y and colour, e.g. two edits become six ints.
	 */
	private static int[] encodeWaterLeviathanPixelEdits(List<WaterLeviathanAppearance.PixelEdit> edits) {
		if (edits == null || edits.isEmpty()) return new int[0];
		int[] encoded = new int[edits.size() * 3];
		for (int i = 0; i < edits.size(); i++) {
			WaterLeviathanAppearance.PixelEdit edit = edits.get(i);
			encoded[i * 3] = edit.x();
			encoded[i * 3 + 1] = edit.y();
			encoded[i * 3 + 2] = edit.color();
		}
		return encoded;
	}

	/**
	 * Reads whole triples only and at most 4096 edits: an array of 7 ints gives 2 edits and
	 * ignores the last int, and fewer than 3 ints give none.
	 */
	private static List<WaterLeviathanAppearance.PixelEdit> decodeWaterLeviathanPixelEdits(int[] encoded) {
		if (encoded == null || encoded.length < 3) return List.of();
		int count = Math.min(encoded.length / 3, 4096);
		List<WaterLeviathanAppearance.PixelEdit> edits = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			edits.add(new WaterLeviathanAppearance.PixelEdit(
				encoded[i * 3], encoded[i * 3 + 1], encoded[i * 3 + 2]));
		}
		return edits;
	}


	/**
	 * Always writes three slot compounds per player; a slot without pixels carries only its index,
	 * which load reads back as an empty preset.
	 */
	private static ListTag saveWindWingPresetSlots(Map<UUID, WindWingPreset[]> values) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, WindWingPreset[]> entry : values.entrySet()) {
			CompoundTag playerTag = new CompoundTag();
			playerTag.putUUID("player", entry.getKey());
			ListTag slots = new ListTag();
			WindWingPreset[] presets = entry.getValue();
			for (int i = 0; i < 3; i++) {
				CompoundTag slotTag = new CompoundTag();
				slotTag.putInt("slot", i);
				WindWingPreset preset = presets != null && i < presets.length ? presets[i] : null;
				if (preset != null && preset.pixels().length > 0) {
					slotTag.putIntArray("pixels", preset.pixels());
					slotTag.putFloat("centerOffset", preset.centerOffset());
					slotTag.putFloat("rotationDegrees", preset.rotationDegrees());
					slotTag.putFloat("verticalOffset", preset.verticalOffset());
					slotTag.putFloat("depthOffset", preset.depthOffset());
					slotTag.putFloat("yawOffsetDegrees", preset.yawOffsetDegrees());
					slotTag.putFloat("bendDegrees", preset.bendDegrees());
					slotTag.putFloat("flightCenterOffset", preset.flightCenterOffset());
					slotTag.putFloat("flightRotationDegrees", preset.flightRotationDegrees());
					slotTag.putFloat("flightVerticalOffset", preset.flightVerticalOffset());
					slotTag.putFloat("flightDepthOffset", preset.flightDepthOffset());
					slotTag.putFloat("flightYawOffsetDegrees", preset.flightYawOffsetDegrees());
					slotTag.putFloat("flightBendDegrees", preset.flightBendDegrees());
					slotTag.putFloat("flapSpeed", preset.flapSpeed());
				}
				slots.add(slotTag);
			}
			playerTag.put("slots", slots);
			list.add(playerTag);
		}
		return list;
	}

	/**
	 * Starts from three empty presets and fills only slots whose index is 0..2 and that carry
	 * non-empty pixels; others keep the empty default. A missing flap speed loads as 1.
	 */
	private static void loadWindWingPresetSlots(ListTag list, Map<UUID, WindWingPreset[]> target) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (!entry.hasUUID("player")) {
				continue;
			}
			WindWingPreset[] presets = createEmptyWingPresets();
			ListTag slots = entry.getList("slots", 10);
			for (Tag rawSlot : slots) {
				CompoundTag slotTag = (CompoundTag) rawSlot;
				int slot = slotTag.getInt("slot");
				if (slot >= 0 && slot < presets.length && slotTag.contains("pixels", Tag.TAG_INT_ARRAY)) {
					int[] pixels = slotTag.getIntArray("pixels");
					if (pixels.length == 0) continue;
					presets[slot] = new WindWingPreset(
						pixels,
						slotTag.getFloat("centerOffset"),
						slotTag.getFloat("rotationDegrees"),
						slotTag.getFloat("verticalOffset"),
						slotTag.getFloat("depthOffset"),
						slotTag.getFloat("yawOffsetDegrees"),
						slotTag.getFloat("bendDegrees"),
						slotTag.getFloat("flightCenterOffset"),
						slotTag.getFloat("flightRotationDegrees"),
						slotTag.getFloat("flightVerticalOffset"),
						slotTag.getFloat("flightDepthOffset"),
						slotTag.getFloat("flightYawOffsetDegrees"),
						slotTag.getFloat("flightBendDegrees"),
						slotTag.contains("flapSpeed", Tag.TAG_FLOAT) ? slotTag.getFloat("flapSpeed") : 1.0F);
				}
			}
			target.put(entry.getUUID("player"), presets);
		}
	}

	/**
	 * An empty preset has no pixels, zero placement values and flap speed 1; save writes no data
	 * for it.
	 */
	private static WindWingPreset[] createEmptyWingPresets() {
		WindWingPreset[] presets = new WindWingPreset[3];
		for (int i = 0; i < presets.length; i++) {
			presets[i] = new WindWingPreset(new int[0], 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
		}
		return presets;
	}

	/**
	 * Content equality for preset arrays: the same array, or both null, counts as equal; otherwise
	 * lengths must match and each slot needs equal pixels and Float.compare-equal values.
	 */
	private static boolean sameWindWingPresets(WindWingPreset[] left, WindWingPreset[] right) {
		if (left == right) return true;
		if (left == null || right == null || left.length != right.length) return false;
		for (int i = 0; i < left.length; i++) {
			WindWingPreset a = left[i];
			WindWingPreset b = right[i];
			if (a == b) continue;
			if (a == null || b == null) return false;
			if (!Arrays.equals(a.pixels(), b.pixels())
				|| Float.compare(a.centerOffset(), b.centerOffset()) != 0
				|| Float.compare(a.rotationDegrees(), b.rotationDegrees()) != 0
				|| Float.compare(a.verticalOffset(), b.verticalOffset()) != 0
				|| Float.compare(a.depthOffset(), b.depthOffset()) != 0
				|| Float.compare(a.yawOffsetDegrees(), b.yawOffsetDegrees()) != 0
				|| Float.compare(a.bendDegrees(), b.bendDegrees()) != 0
				|| Float.compare(a.flightCenterOffset(), b.flightCenterOffset()) != 0
				|| Float.compare(a.flightRotationDegrees(), b.flightRotationDegrees()) != 0
				|| Float.compare(a.flightVerticalOffset(), b.flightVerticalOffset()) != 0
				|| Float.compare(a.flightDepthOffset(), b.flightDepthOffset()) != 0
				|| Float.compare(a.flightYawOffsetDegrees(), b.flightYawOffsetDegrees()) != 0
				|| Float.compare(a.flightBendDegrees(), b.flightBendDegrees()) != 0
				|| Float.compare(a.flapSpeed(), b.flapSpeed()) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets are saved as compounds holding only a player id.
	 */
	private static ListTag saveUuidSet(Set<UUID> values) {
		ListTag list = new ListTag();
		for (UUID value : values) {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("player", value);
			list.add(entry);
		}
		return list;
	}

	/**
	 * Entries without a player id are skipped on load.
	 */
	private static void loadUuidSet(ListTag list, Set<UUID> values) {
		for (Tag rawEntry : list) {
			CompoundTag entry = (CompoundTag) rawEntry;
			if (entry.hasUUID("player")) {
				values.add(entry.getUUID("player"));
			}
		}
	}
}
