/*
 * Keeps server-wide kill tallies per entity type in two capped pools, god and follower, and picks
 * a weighted random type from them. It also holds kill statistics owed to players until they can
 * be awarded. seed copies a player's killed-entity stats into a pool once per player and pool;
 * record adds counts, and choose reads them. queue builds up owed kills per owner, and
 * applyPending awards them to that player and clears them. Every change calls setDirty so save
 * persists it, and load rebuilds the maps with the same caps.
 */
package com.cyrivan.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;

public final class DeathSoulPoolSavedData extends SavedData {
  /**
   * Cap on distinct types per pool; when a pool is full, a new type evicts the entry with the
   * smallest count.
   */
  private static final int MAX_SPECIES = 256;
  /**
   * Insertion order is kept, so choose walks entries in a stable order and its fallback returns
   * the oldest eligible type.
   */
  private final Map<ResourceLocation, Integer> gods = new LinkedHashMap<>();
  private final Map<ResourceLocation, Integer> followers = new LinkedHashMap<>();
  private final Set<UUID> seededGods = new HashSet<>(), seededFollowers = new HashSet<>();
  /**
   * Per owner, killed-entity counts by type that are waiting to be awarded as vanilla stats.
   */
  private final Map<UUID, Map<ResourceLocation, Integer>> pending = new HashMap<>();
  private final Map<UUID, Integer> pendingMobs = new HashMap<>(), pendingPlayers = new HashMap<>();

  public static DeathSoulPoolSavedData get(ServerLevel level) {
    // Always resolved from the overworld whatever level is passed, so every dimension shares one
    // instance.
    return level.getServer().overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(DeathSoulPoolSavedData::new, DeathSoulPoolSavedData::load, DataFixTypes.LEVEL), "cyrivan_death_souls");
  }

  public static boolean eligible(ResourceLocation type) {
    return type != null && BuiltInRegistries.ENTITY_TYPE.containsKey(type) && !type.equals(ResourceLocation.withDefaultNamespace("player")) && !type.equals(ResourceLocation.withDefaultNamespace("armor_stand")) && !type.equals(ResourceLocation.fromNamespaceAndPath("cyrivan", "death_soul_guardian"));
  }

  public void record(ResourceLocation type, boolean god, int amount) {
    if (!eligible(type) || amount <= 0) return;
    Map<ResourceLocation, Integer> pool = god ? gods : followers;
    // Only a type not yet present can evict; existing types just have their counts merged.
    if (!pool.containsKey(type) && pool.size() >= MAX_SPECIES) pool.remove(pool.entrySet().stream().min(Map.Entry.comparingByValue()).orElseThrow().getKey());
    pool.merge(type, amount, DeathSoulPoolSavedData::sum);
    setDirty();
  }

  public void seed(ServerPlayer player, boolean god) {
    Set<UUID> seeded = god ? seededGods : seededFollowers;
    if (seeded.contains(player.getUUID())) return;
    int read = 0;
    for (Stat<EntityType<?>> stat : net.minecraft.stats.Stats.ENTITY_KILLED) {
      // Stops after 4096 stats.
      if (++read > 4096) break;
      int count = player.getStats().getValue(stat);
      // record drops ineligible types and zero counts, so seeding only adds real kills.
      if (count > 0) record(BuiltInRegistries.ENTITY_TYPE.getKey(stat.getValue()), god, count);
    }
    // Marked as seeded even when nothing was recorded, so later calls for this player and pool do
    // nothing.
    seeded.add(player.getUUID());
    setDirty();
  }

  public ResourceLocation choose(RandomSource random) {
    // If neither pool has an eligible type, the follower pool is picked, its total stays zero and
    // null is returned.
    boolean availableGod = gods.keySet().stream().anyMatch(DeathSoulPoolSavedData::eligible), availableFollower = followers.keySet().stream().anyMatch(DeathSoulPoolSavedData::eligible);
    // Prefer the god pool three times out of four; weights grow with the square root of the kill count
    Map<ResourceLocation, Integer> pool = availableGod && (!availableFollower || random.nextInt(4) != 0) ? gods : followers;
    double total = 0.0;
    for (var e : pool.entrySet()) {
      // Weight is the square root of the count, capped at 1,000,000 kills (weight 1000); counts
      // 100 and 400 give weights 10 and 20, total 30.
      if (eligible(e.getKey())) total += Math.sqrt(Math.min(e.getValue(), 1_000_000));
    }
    if (total == 0.0) return null;
    // With total 30, a roll of 10 or less picks the first type and anything above picks the
    // second.
    double roll = random.nextDouble() * total;
    for (var e : pool.entrySet()) {
      if (!eligible(e.getKey())) continue;
      roll -= Math.sqrt(Math.min(e.getValue(), 1_000_000));
      if (roll <= 0.0) return e.getKey();
    }
    // Reached only if rounding leaves the roll slightly above zero after the last entry.
    return pool.keySet().stream().filter(DeathSoulPoolSavedData::eligible).findFirst().orElse(null);
  }

  public int count(ResourceLocation type, boolean god) { return (god ? gods : followers).getOrDefault(type, 0); }

  public void queue(UUID owner, ResourceLocation type, boolean vanilla, boolean credited) {
    // Nothing is stored when the kill is neither a vanilla stat kill nor credited.
    if (!vanilla && !credited) return;
    Map<ResourceLocation, Integer> kills = pending.computeIfAbsent(owner, ignored -> new HashMap<>());
    if (vanilla) kills.merge(type, 1, DeathSoulPoolSavedData::sum);
    // Credited kills of players count toward player kills and all other credited kills count
    // toward mob kills.
    if (credited) (type.equals(ResourceLocation.withDefaultNamespace("player")) ? pendingPlayers : pendingMobs).merge(owner, 1, DeathSoulPoolSavedData::sum);
    setDirty();
  }

  public void applyPending(ServerPlayer player) {
    // Removing the entry first means a second call awards nothing twice.
    Map<ResourceLocation, Integer> kills = pending.remove(player.getUUID());
    if (kills == null) return;
    kills.forEach((id, count) -> {
      EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
      // Types no longer in the registry are skipped.
      if (type == null) return;
      player.awardStat(net.minecraft.stats.Stats.ENTITY_KILLED.get(type), count);
    });
    // Awards zero when nothing was credited for this owner.
    player.awardStat(net.minecraft.stats.Stats.MOB_KILLS, pendingMobs.getOrDefault(player.getUUID(), 0));
    player.awardStat(net.minecraft.stats.Stats.PLAYER_KILLS, pendingPlayers.getOrDefault(player.getUUID(), 0));
    pendingMobs.remove(player.getUUID());
    pendingPlayers.remove(player.getUUID());
    setDirty();
  }

  /**
   * Saturating add: Integer.MAX_VALUE plus 1 stays Integer.MAX_VALUE instead of wrapping negative.
   */
  private static int sum(int a, int b) { return (int) Math.min(Integer.MAX_VALUE, (long) a + b); }

  private static ListTag write(Map<ResourceLocation, Integer> values) {
    ListTag list = new ListTag();
    values.forEach((id, count) -> { CompoundTag tag = new CompoundTag(); tag.putString("type", id.toString()); tag.putInt("count", count); list.add(tag); });
    return list;
  }

  private static void read(ListTag list, Map<ResourceLocation, Integer> target, int max) {
    // Stops once the target holds max distinct types; unparseable ids and counts of zero or less
    // are skipped, and duplicates are summed.
    for (int i = 0; i < list.size() && target.size() < max; i++) {
      CompoundTag tag = list.getCompound(i);
      ResourceLocation id = ResourceLocation.tryParse(tag.getString("type"));
      if (id != null && tag.getInt("count") > 0) target.merge(id, tag.getInt("count"), DeathSoulPoolSavedData::sum);
    }
  }

  @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    tag.put("gods", write(gods)); tag.put("followers", write(followers));
    // Each entry carries a god flag saying which set it belongs to; a player seeded in both pools
    // is written twice.
    ListTag seeded = new ListTag(); for (UUID id : seededFollowers) { CompoundTag e = new CompoundTag(); e.putUUID("owner", id); e.putBoolean("god", false); seeded.add(e); }
    for (UUID id : seededGods) { CompoundTag e = new CompoundTag(); e.putUUID("owner", id); e.putBoolean("god", true); seeded.add(e); }
    tag.put("seeded", seeded);
    ListTag owed = new ListTag(); pending.forEach((id, kills) -> { CompoundTag e = new CompoundTag(); e.putUUID("owner", id); e.put("kills", write(kills)); e.putInt("mobKills", pendingMobs.getOrDefault(id, 0)); e.putInt("playerKills", pendingPlayers.getOrDefault(id, 0)); owed.add(e); });
    tag.put("pending", owed);
    return tag;
  }

  public static DeathSoulPoolSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
    DeathSoulPoolSavedData data = new DeathSoulPoolSavedData();
    // Tag type 10 reads the lists as compound tags; each pool is capped at MAX_SPECIES on load.
    read(tag.getList("gods", 10), data.gods, MAX_SPECIES); read(tag.getList("followers", 10), data.followers, MAX_SPECIES);
    for (Tag raw : tag.getList("seeded", 10)) { CompoundTag e = (CompoundTag) raw; if (e.hasUUID("owner")) (e.getBoolean("god") ? data.seededGods : data.seededFollowers).add(e.getUUID("owner")); }
    // Each owner keeps at most 4096 kill types, and negative credited counts are clamped to zero.
    for (Tag raw : tag.getList("pending", 10)) { CompoundTag e = (CompoundTag) raw; if (!e.hasUUID("owner")) continue; HashMap<ResourceLocation, Integer> kills = new HashMap<>(); read(e.getList("kills", 10), kills, 4096); data.pending.put(e.getUUID("owner"), kills); data.pendingMobs.put(e.getUUID("owner"), Math.max(0, e.getInt("mobKills"))); data.pendingPlayers.put(e.getUUID("owner"), Math.max(0, e.getInt("playerKills"))); }
    return data;
  }
}
