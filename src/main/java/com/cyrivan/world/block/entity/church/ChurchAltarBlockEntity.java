/*
 * Holds one church altar's state: the claiming god and owner, church level and experience, stored
 * faith, offering quests, daily prayer and villager worship, an invasion by a rival god, and the
 * highest level each god has reached here. Range checks and arithmetic go to
 * ChurchAltarStatePolicy, while GodChurchLogic supplies level thresholds, the experience
 * multiplier, territory handling and network sync. Most mutators end in markChangedAndSync, which
 * marks the entity dirty, pushes a block update and, on the server, runs the GodChurchLogic sync.
 * The static tick drives server logic for claimed altars. NBT save and load serve both persistence
 * and client updates, and loading re-clamps values and clears inconsistent invasion state.
 */
package com.cyrivan.world.block.entity.church;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.AltarCommunityLedger;
import com.cyrivan.game.world.AltarSiegePolicy;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.game.world.NaturalAltarGrowth;
import com.cyrivan.registry.GodBlockEntities;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ChurchAltarBlockEntity extends BlockEntity {
    public static final String PORTABLE_HISTORY_KEY = "CyriVanFallenLevels";

    /**
     * Generated per instance; loadAdditional replaces it only when the tag has "AltarId", and
     * saveAdditional always writes it, so the id stays stable once the altar has been saved.
     */
    private UUID altarId = UUID.randomUUID();
    /**
     * Cleared whenever the claiming god changes, on a failed claim, on a takeover, and when an
     * unclaimed altar is loaded; its day index is game time divided by 24,000.
     */
    private final AltarCommunityLedger community = new AltarCommunityLedger();
    private GodType godType;
    private UUID ownerId;
    private UUID nodeId;
    private int churchLevel;
    private double experience;
    private double naturalGrowthPerMinute;
    private int sharedNaturalColumns;
    private double experienceMultiplier = 1.0D;
    private double territoryThemePower;
    private double offeringQuestProgress;
    private int completedOfferingQuests;
    private double storedFaith;
    /**
     * Long.MIN_VALUE means no prayer has been recorded, so the first markPrayerDay call with any
     * real day succeeds.
     */
    private long lastPrayerDay = Long.MIN_VALUE;
    private long villagerWorshipDay = Long.MIN_VALUE;
    /**
     * Count of villager worship accepted on villagerWorshipDay; reset to zero whenever a different
     * day is seen.
     */
    private int villagerWorshipContributions;
    private GodType invasionGodType;
    private UUID invasionStarterId;
    private double invasionFaith;
    private long lastInvaderPresenceTick;
    /**
     * Stored raw here; the siegeState getter reports NONE for an uncontested altar and ASSESSING
     * when contested but still stored as NONE.
     */
    private AltarSiegePolicy.State siegeState = AltarSiegePolicy.State.NONE;
    /**
     * Per god, the highest church level recorded through rememberCurrentLevel; the entry for the
     * current god is the recovery target, and the map travels as portable history.
     */
    private final Map<GodType, Integer> highestFaithLevels = new EnumMap<>(GodType.class);

    public ChurchAltarBlockEntity(BlockPos pos, BlockState state) {
        super(GodBlockEntities.CHURCH_ALTAR.get(), pos, state);
    }

    public boolean isClaimed() {
        return godType != null;
    }

    public GodType godType() {
        return godType;
    }

    public UUID altarId() {
        return altarId;
    }

    public UUID nodeId() {
        return nodeId;
    }

    public void setNodeId(UUID nodeId) {
        // Skips the sync only when the same non-null id is set again; setting null always syncs,
        // even if the id was already null.
        if (nodeId != null && nodeId.equals(this.nodeId)) {
            return;
        }
        this.nodeId = nodeId;
        markChangedAndSync();
    }

    public int level() {
        return churchLevel;
    }

    public int recoveryTargetLevel() {
        // Zero when unclaimed or when the current god has no recorded level.
        return godType == null ? 0 : highestFaithLevels.getOrDefault(godType, 0);
    }

    public double recoveryExperienceMultiplier() {
        return ChurchAltarStatePolicy.recoveryExperienceMultiplier(churchLevel, recoveryTargetLevel());
    }

    public AltarSiegePolicy.State siegeState() {
        if (!isContested()) {
            return AltarSiegePolicy.State.NONE;
        }
        return siegeState == AltarSiegePolicy.State.NONE ? AltarSiegePolicy.State.ASSESSING : siegeState;
    }

    public void updateSiegeState(AltarSiegePolicy.State state) {
        if (siegeState != state) {
            siegeState = state;
            markChangedAndSync();
        }
    }

    public net.minecraft.nbt.CompoundTag portableHistory() {
        // Folds the current level into the map first, so the snapshot includes progress made since
        // the last record.
        rememberCurrentLevel();
        return ChurchAltarStatePolicy.writeHighestLevels(highestFaithLevels);
    }

    public void restorePortableHistory(net.minecraft.nbt.CompoundTag tag) {
        // Merges into the existing map rather than replacing it, so levels already held for other
        // gods are kept.
        ChurchAltarStatePolicy.mergeHighestLevels(highestFaithLevels, tag);
        markChangedAndSync();
    }

    public double experience() {
        return experience;
    }

    public double naturalGrowthPerMinute() {
        return naturalGrowthPerMinute;
    }

    public int sharedNaturalColumns() {
        return sharedNaturalColumns;
    }

    public void updateNaturalGrowth(double perMinute, int sharedColumns) {
        // Non-finite input becomes 0, and other values are clamped to 0..1 (1.4 gives 1.0);
        // columns are clamped to 0..9. Neither field is written to NBT or synced here, so both
        // read 0 after a reload until updated again.
        this.naturalGrowthPerMinute = Double.isFinite(perMinute) ? Math.clamp(perMinute, 0.0D, 1.0D) : 0.0D;
        this.sharedNaturalColumns = Math.clamp(sharedColumns, 0, 9);
    }

    public double experienceMultiplier() {
        return experienceMultiplier;
    }

    public double territoryThemePower() {
        return territoryThemePower;
    }

    public double offeringQuestProgress() {
        return offeringQuestProgress;
    }

    public int completedOfferingQuests() {
        return completedOfferingQuests;
    }

    public double offeringQuestTarget() {
        return GodChurchLogic.offeringQuestTarget(churchLevel);
    }

    public long lastPrayerDay() {
        return lastPrayerDay;
    }

    public double storedFaith() {
        return storedFaith;
    }

    public boolean isOwner(UUID player) {
        return ownerId != null && ownerId.equals(player);
    }

    public GodType invasionGodType() {
        return invasionGodType;
    }

    public double invasionFaith() {
        return invasionFaith;
    }

    public boolean isContested() {
        // Needs both a rival god and positive invasion faith; a rival god with zero faith does not
        // count.
        return invasionGodType != null && invasionFaith > 0.0D;
    }

    public boolean isDrained() {
        return isClaimed() && storedFaith <= 0.0D && !isContested();
    }

    public boolean isBreakProtected() {
        return ChurchAltarStatePolicy.isBreakProtected(isClaimed(), storedFaith, isContested());
    }

    /**
     * On the server the player's saved alignment decides. Elsewhere the fallback is a team name
     * starting with "cyrivan_<god id>_".
     */
    public boolean canBeBrokenBy(Player player) {
        // Unprotected altars can be broken by any player.
        if (!isBreakProtected()) {
            return true;
        }
        if (player.level() instanceof ServerLevel serverLevel) {
            // A player with no saved alignment yields null, and canDismantle decides that case.
            GodType playerFaith = CyriVanSavedData.get(serverLevel)
                    .getAlignment(player.getUUID())
                    .map(alignment -> alignment.godType())
                    .orElse(null);
            return ChurchAltarStatePolicy.canDismantle(godType, playerFaith);
        }
        return godType != null && player.getTeam() != null
                && player.getTeam().getName().startsWith("cyrivan_" + godType.id() + "_");
    }

    public double miningTimeMultiplier() {
        return ChurchAltarStatePolicy.miningTimeMultiplier(storedFaith);
    }

    public int nextLevelExperience() {
        return GodChurchLogic.nextLevelExperience(churchLevel);
    }

    public int territoryRadius() {
        return GodChurchLogic.radiusForLevel(churchLevel);
    }

    public int takeoverRequiredFaith() {
        // Fixed at 100 regardless of church level or god.
        return 100;
    }

    public long lastInvaderPresenceTick() {
        return lastInvaderPresenceTick;
    }

    public void noteInvaderPresence(long gameTime) {
        lastInvaderPresenceTick = gameTime;
        // Only marks the entity dirty, without a client sync, so presence updates stay server-side
        // until some other change syncs.
        setChanged();
    }

    public void beginInvasion(GodType invaderGodType, UUID starterId, long gameTime) {
        // Ignores a null invader, the altar's own god, and an altar that is already contested, so
        // a second rival cannot replace a running invasion here.
        if (invaderGodType == null || invaderGodType == godType || isContested()) {
            return;
        }
        this.invasionGodType = invaderGodType;
        this.invasionStarterId = starterId;
        // Starting at 1.0 makes isContested true at once.
        this.invasionFaith = 1.0D;
        this.siegeState = AltarSiegePolicy.State.ASSESSING;
        this.lastInvaderPresenceTick = gameTime;
        markChangedAndSync();
    }

    public void claim(GodType godType, UUID ownerId) {
        if (godType == null) {
            return;
        }
        // Re-claiming for the same god keeps the community ledger; a different god starts it
        // fresh.
        if (this.godType != godType) {
            community.clear();
        }
        this.godType = godType;
        this.ownerId = ownerId;
        // Level and experience carry over from any earlier claim and are only clamped, so an altar
        // cleared by clearFailedClaim keeps its progress.
        this.churchLevel = Math.max(0, churchLevel);
        this.experience = ChurchAltarStatePolicy.nonNegative(experience);
        this.experienceMultiplier = ChurchAltarStatePolicy.atLeast(experienceMultiplier, 0.1D);
        refreshExperienceMultiplier();
        // Guarantees a floor of 25 faith on claim: 10 stored becomes 25, and 40 stays 40.
        this.storedFaith = Math.max(ChurchAltarStatePolicy.nonNegative(storedFaith), 25.0D);
        markChangedAndSync();
    }

    public void clearFailedClaim() {
        // Leaves level, experience, quests and highest-level history untouched; only ownership,
        // territory node, faith and invasion are reset.
        community.clear();
        godType = null;
        ownerId = null;
        nodeId = null;
        storedFaith = 0.0D;
        clearInvasion();
        markChangedAndSync();
    }

    public void addExperience(double amount) {
        awardExperience(amount, true);
    }

    public void addNaturalExperience(double amount) {
        awardExperience(amount, false);
    }

    /**
     * The policy turns the current level, points and added amount into a new level and remainder
     * using GodChurchLogic.nextLevelExperience thresholds, with the recovery target passed in as
     * well. Natural gains sync only when the level changes and otherwise just mark the entity
     * dirty; direct gains always sync.
     */
    private void awardExperience(double amount, boolean immediateSync) {
        int previousLevel = churchLevel;
        var progress = ChurchAltarStatePolicy.awardExperience(
                churchLevel,
                experience,
                amount,
                recoveryTargetLevel(),
                GodChurchLogic::nextLevelExperience);
        churchLevel = progress.level();
        experience = progress.points();
        rememberCurrentLevel();
        if (immediateSync || churchLevel != previousLevel) {
            markChangedAndSync();
        } else {
            setChanged();
        }
    }

    public boolean addOfferingQuestProgress(double amount) {
        // Negative amounts are guarded by addNonNegative, so progress cannot drop below zero.
        offeringQuestProgress = ChurchAltarStatePolicy.addNonNegative(offeringQuestProgress, amount);
        boolean completed = offeringQuestProgress >= offeringQuestTarget();
        // Overshoot is discarded on completion: with a target of 10, progress 8 plus 5 completes
        // one quest and leaves 0, not 3.
        if (completed) {
            offeringQuestProgress = 0.0;
            completedOfferingQuests = ChurchAltarStatePolicy.addNonNegative(completedOfferingQuests, 1);
            // More completed quests feed into the recomputed experience multiplier.
            refreshExperienceMultiplier();
        }
        markChangedAndSync();
        return completed;
    }

    public boolean markPrayerDay(long day) {
        // Returns true at most once per distinct day; repeating the same day changes nothing and
        // sends no sync.
        if (lastPrayerDay == day) {
            return false;
        }
        lastPrayerDay = day;
        markChangedAndSync();
        return true;
    }

    public void recordCommunityPlayer(UUID player) {
        // The ledger's return value decides whether anything changed; nothing is recorded while
        // unclaimed or without a level, and no client sync is sent.
        if (isClaimed() && level != null
                && community.player(level.getGameTime() / 24_000L, player)) {
            setChanged();
        }
    }

    public AltarCommunityLedger.Progress communityProgress() {
        // Uses day 0 when the entity has no level yet.
        return community.progress(level == null ? 0L : level.getGameTime() / 24_000L);
    }

    public boolean acceptVillagerWorship(long day, int dailyCap) {
        // The counter resets on a new day even if this call is then refused by the cap.
        if (villagerWorshipDay != day) {
            villagerWorshipDay = day;
            villagerWorshipContributions = 0;
        }
        // A negative cap counts as 0, refusing every contribution; with a cap of 3 the fourth call
        // on the same day returns false.
        if (villagerWorshipContributions >= Math.max(0, dailyCap)) {
            return false;
        }
        ++villagerWorshipContributions;
        // Unclaimed altars still count the worship and return true, but the community ledger is
        // not updated.
        if (isClaimed() && level != null) {
            community.villager(level.getGameTime() / 24_000L);
        }
        markChangedAndSync();
        return true;
    }

    public void updateTerritoryThemePower(double sampledThemePower) {
        double safeSample = ChurchAltarStatePolicy.nonNegative(sampledThemePower);
        double safeCurrent = ChurchAltarStatePolicy.nonNegative(territoryThemePower);
        // Exponential moving average, 85% old and 15% new: current 10 with sample 20 gives 8.5 + 3
        // = 11.5.
        territoryThemePower = safeCurrent * 0.85D + safeSample * 0.15D;
        refreshExperienceMultiplier();
        markChangedAndSync();
    }

    /**
     * Unlike claim, this keeps the community ledger and does not clamp the level or experience.
     */
    public void forceClaimForTesting(GodType godType, UUID ownerId) {
        if (godType == null) {
            return;
        }
        this.godType = godType;
        this.ownerId = ownerId;
        if (experienceMultiplier <= 0.0D) {
            experienceMultiplier = 1.0D;
        }
        refreshExperienceMultiplier();
        storedFaith = Math.max(storedFaith, 25.0D);
        markChangedAndSync();
    }

    public void setLevelForTesting(int level) {
        churchLevel = Math.max(0, level);
        experience = 0.0;
        rememberCurrentLevel();
        markChangedAndSync();
    }

    public void addLevels(int amount) {
        // Experience toward the next level is reset to zero, and the new level is recorded as
        // history.
        churchLevel = ChurchAltarStatePolicy.addNonNegative(churchLevel, amount);
        experience = 0.0D;
        rememberCurrentLevel();
        markChangedAndSync();
    }

    public void setThemePowerForTesting(double themePower) {
        territoryThemePower = Math.max(0.0D, themePower);
        refreshExperienceMultiplier();
        markChangedAndSync();
    }

    public void clearInvasionForTesting() {
        clearInvasion();
        markChangedAndSync();
    }

    public void drainCompletelyForTesting() {
        storedFaith = 0.0;
        clearInvasion();
        markChangedAndSync();
    }

    public void addStoredFaith(double amount) {
        storedFaith = ChurchAltarStatePolicy.addNonNegative(storedFaith, amount);
        markChangedAndSync();
    }

    public void drainStoredFaith(double amount) {
        storedFaith = Math.max(0.0D, ChurchAltarStatePolicy.nonNegative(storedFaith)
                - ChurchAltarStatePolicy.nonNegative(amount));
        // Emptying the altar's faith also ends any invasion.
        if (storedFaith <= 0.0D) {
            clearInvasion();
        }
        markChangedAndSync();
    }

    public void addInvasionFaith(GodType invaderGodType, UUID starterId, double amount) {
        if (invaderGodType == null || invaderGodType == godType) {
            return;
        }
        // Switching to a different rival resets invasion faith to 0 before adding, and only a
        // switch updates the starter id; unlike beginInvasion, this sets neither siege state nor
        // presence tick.
        if (invasionGodType != invaderGodType) {
            invasionGodType = invaderGodType;
            invasionStarterId = starterId;
            invasionFaith = 0.0D;
        }
        invasionFaith = ChurchAltarStatePolicy.addNonNegative(invasionFaith, amount);
        markChangedAndSync();
    }

    public void reduceInvasionFaith(double amount) {
        invasionFaith = Math.max(0.0D, ChurchAltarStatePolicy.nonNegative(invasionFaith)
                - ChurchAltarStatePolicy.nonNegative(amount));
        // Syncs even when the altar was not contested, unlike decayInvasionFaith, which returns
        // early.
        if (invasionFaith <= 0.0D) {
            clearInvasion();
        }
        markChangedAndSync();
    }

    public void decayInvasionFaith(double amount) {
        if (!isContested()) {
            return;
        }
        invasionFaith = Math.max(0.0D, ChurchAltarStatePolicy.nonNegative(invasionFaith)
                - ChurchAltarStatePolicy.nonNegative(amount));
        if (invasionFaith <= 0.0D) {
            clearInvasion();
        }
        markChangedAndSync();
    }

    /**
     * Transfers the altar to the invading god. The old god's level is recorded before the switch
     * so its history survives, the new owner falls back to the invasion starter when newBuilder is
     * null, and all progress restarts from zero.
     */
    public void completeInvasion(UUID newBuilder) {
        if (invasionGodType == null) {
            return;
        }
        rememberCurrentLevel();
        godType = invasionGodType;
        community.clear();
        ownerId = newBuilder != null ? newBuilder : invasionStarterId;
        churchLevel = 0;
        experience = 0.0;
        offeringQuestProgress = 0.0;
        completedOfferingQuests = 0;
        territoryThemePower = 0.0;
        lastPrayerDay = Long.MIN_VALUE;
        villagerWorshipDay = Long.MIN_VALUE;
        villagerWorshipContributions = 0;
        refreshExperienceMultiplier();
        // Keeps 35% of invasion faith with a floor of 25: 200 gives 70, while 50 gives 17.5 and is
        // raised to 25. This must run before clearInvasion, which zeros invasionFaith.
        storedFaith = Math.max(25.0D, ChurchAltarStatePolicy.nonNegative(invasionFaith) * 0.35D);
        clearInvasion();
        markChangedAndSync();
    }

    /**
     * Does not sync; every caller marks and syncs afterwards.
     */
    private void clearInvasion() {
        siegeState = AltarSiegePolicy.State.NONE;
        invasionGodType = null;
        invasionStarterId = null;
        invasionFaith = 0.0;
        lastInvaderPresenceTick = 0L;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ChurchAltarBlockEntity altar) {
        // Runs only on the server, only for claimed altars, and only when game time is a multiple
        // of 20.
        if (!(level instanceof ServerLevel serverLevel) || !altar.isClaimed() || serverLevel.getGameTime() % 20L != 0L) {
            return;
        }
        GodChurchLogic.ensureChurchTerritory(serverLevel, altar);
        GodChurchLogic.tickChurchAltar(serverLevel, altar);
        // A multiple of 40 is also a multiple of 20, so the extra sync happens on every second
        // run.
        if (serverLevel.getGameTime() % 40L == 0L) {
            GodChurchLogic.syncChurchAltar(serverLevel, altar);
        }
    }

    public void removeTerritory() {
        // Territory removal and its sync happen only server-side, but the node id is cleared on
        // both sides.
        if (level instanceof ServerLevel serverLevel) {
            GodChurchLogic.removeChurchTerritory(serverLevel, this);
            GodChurchLogic.syncRemovedChurchAltar(serverLevel, worldPosition);
        }
        nodeId = null;
        setChanged();
    }

    public void clearTerritoryNodeWithoutSync() {
        // Already clear means nothing to mark.
        if (nodeId == null) {
            return;
        }
        nodeId = null;
        setChanged();
    }

    @Override
    public void setRemoved() {
        if (this.level instanceof ServerLevel serverLevel) {
            // Drops this altar from NaturalAltarGrowth tracking before the block entity is
            // removed.
            NaturalAltarGrowth.forget(serverLevel, this);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("AltarId", altarId);
        // Null god, owner, node, invader and starter are left out of the tag, and loadAdditional
        // reads their absence as null.
        if (godType != null) {
            tag.putString("GodType", godType.id());
        }
        if (ownerId != null) {
            tag.putUUID("Owner", ownerId);
        }
        if (nodeId != null) {
            tag.putUUID("Node", nodeId);
        }
        tag.putInt("ChurchLevel", churchLevel);
        tag.putDouble("Experience", experience);
        tag.putDouble("ExperienceMultiplier", experienceMultiplier);
        tag.putDouble("TerritoryThemePower", territoryThemePower);
        tag.putDouble("OfferingQuestProgress", offeringQuestProgress);
        tag.putInt("CompletedOfferingQuests", completedOfferingQuests);
        tag.putDouble("StoredFaith", storedFaith);
        tag.putLong("LastPrayerDay", lastPrayerDay);
        tag.put("CommunityActivity", community.save());
        tag.putLong("VillagerWorshipDay", villagerWorshipDay);
        tag.putInt("VillagerWorshipContributions", villagerWorshipContributions);
        if (invasionGodType != null) {
            tag.putString("InvasionGodType", invasionGodType.id());
        }
        if (invasionStarterId != null) {
            tag.putUUID("InvasionStarter", invasionStarterId);
        }
        tag.putDouble("InvasionFaith", invasionFaith);
        tag.putLong("LastInvaderPresenceTick", lastInvaderPresenceTick);
        // Saving mutates the history map so the current level is always included in what is
        // written.
        rememberCurrentLevel();
        tag.put("HighestFaithLevels", ChurchAltarStatePolicy.writeHighestLevels(highestFaithLevels));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without an id keeps the current one instead of generating a new one.
        altarId = tag.hasUUID("AltarId") ? tag.getUUID("AltarId") : altarId;
        // An unknown god id loads as null, which the normalization at the end then treats as an
        // unclaimed altar.
        godType = tag.contains("GodType") ? GodType.byId(tag.getString("GodType")).orElse(null) : null;
        ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        nodeId = tag.hasUUID("Node") ? tag.getUUID("Node") : null;
        churchLevel = Math.max(0, tag.getInt("ChurchLevel"));
        experience = ChurchAltarStatePolicy.nonNegative(tag.getDouble("Experience"));
        // This clamped value is overwritten by refreshExperienceMultiplier below once theme power
        // and quests are loaded.
        experienceMultiplier = tag.contains("ExperienceMultiplier")
                ? ChurchAltarStatePolicy.atLeast(tag.getDouble("ExperienceMultiplier"), 0.1D)
                : 1.0D;
        territoryThemePower = tag.contains("TerritoryThemePower")
                ? ChurchAltarStatePolicy.nonNegative(tag.getDouble("TerritoryThemePower"))
                : 0.0D;
        offeringQuestProgress = tag.contains("OfferingQuestProgress")
                ? ChurchAltarStatePolicy.nonNegative(tag.getDouble("OfferingQuestProgress"))
                : 0.0D;
        completedOfferingQuests = tag.contains("CompletedOfferingQuests")
                ? Math.max(0, tag.getInt("CompletedOfferingQuests"))
                : churchLevel;
        // Must come after theme power and quest count are loaded, since the multiplier is derived
        // from them.
        refreshExperienceMultiplier();
        storedFaith = ChurchAltarStatePolicy.nonNegative(tag.getDouble("StoredFaith"));
        lastPrayerDay = tag.contains("LastPrayerDay") ? tag.getLong("LastPrayerDay") : Long.MIN_VALUE;
        community.load(tag.getCompound("CommunityActivity"));
        villagerWorshipDay = tag.contains("VillagerWorshipDay")
                ? tag.getLong("VillagerWorshipDay") : Long.MIN_VALUE;
        villagerWorshipContributions = Math.max(0, tag.getInt("VillagerWorshipContributions"));
        invasionGodType = tag.contains("InvasionGodType") ? GodType.byId(tag.getString("InvasionGodType")).orElse(null) : null;
        invasionStarterId = tag.hasUUID("InvasionStarter") ? tag.getUUID("InvasionStarter") : null;
        invasionFaith = ChurchAltarStatePolicy.nonNegative(tag.getDouble("InvasionFaith"));
        lastInvaderPresenceTick = tag.getLong("LastInvaderPresenceTick");
        // Cleared before merging so repeated client updates replace the map instead of
        // accumulating stale entries.
        highestFaithLevels.clear();
        if (tag.contains("HighestFaithLevels")) {
            ChurchAltarStatePolicy.mergeHighestLevels(
                    highestFaithLevels, tag.getCompound("HighestFaithLevels"));
        }
        rememberCurrentLevel();
        // Unclaimed altars drop owner, community, faith and invasion; claimed ones drop an
        // invasion that has no rival, names their own god, or has no faith left.
        if (godType == null) {
            ownerId = null;
            community.clear();
            storedFaith = 0.0;
            clearInvasion();
        } else if (invasionGodType == null || invasionGodType == godType || invasionFaith <= 0.0D) {
            clearInvasion();
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Client updates carry the full saved state, so anything missing from saveAdditional never
        // reaches clients.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Goes through loadAdditional, so clients get the same clamping and invasion normalization
        // as a disk load.
        loadAdditional(tag, registries);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider lookupProvider) {
        // A packet without a tag leaves the client state unchanged.
        if (packet.getTag() != null) {
            loadAdditional(packet.getTag(), lookupProvider);
        }
    }

    private void markChangedAndSync() {
        setChanged();
        if (level != null) {
            // Flag 3 notifies neighbours and clients, which makes the client request
            // getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            if (level instanceof ServerLevel serverLevel) {
                GodChurchLogic.syncChurchAltar(serverLevel, this);
            }
        }
    }

    private void refreshExperienceMultiplier() {
        // Depends only on theme power and completed quests, so it must be called after either one
        // changes.
        experienceMultiplier = GodChurchLogic.experienceMultiplier(territoryThemePower, completedOfferingQuests);
    }

    private void rememberCurrentLevel() {
        // Does nothing useful while unclaimed only if the policy ignores a null god; callers
        // invoke it regardless of claim state.
        ChurchAltarStatePolicy.rememberHighestLevel(highestFaithLevels, godType, churchLevel);
    }
}
