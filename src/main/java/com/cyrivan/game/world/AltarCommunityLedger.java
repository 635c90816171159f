/*
 * Keeps a rolling seven-day record of which players visited an altar and how many villagers did
 * each day, up to eight of each, and turns it into weighted progress scores. player and villager
 * record visits through day. day prunes entries older than the window, or later than the day being
 * recorded, before creating that day's entry. progress does not prune; it skips out-of-window days
 * itself. save and load write the map to NBT and read it back, and load clamps counts to the caps.
 */
package com.cyrivan.game.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class AltarCommunityLedger {
    public static final int DAYS = 7, DAILY_CAP = 8;
    public record Progress(double devotion, double community, double presence) {
        /**
         * With every component in 0..1, the multiplier ranges from 1.0 to 1.25.
         */
        public double multiplier() { return 1.0 + devotion * .10 + community * .10 + presence * .05; }
    }

    private static final class Day { final Set<UUID> players = new HashSet<>(); int villagers; }
    private final Map<Long, Day> days = new TreeMap<>();

    public boolean player(long day, UUID player) {
        if (day < 0 || player == null) return false;
        Day d = day(day);
        // The cap is checked first, so a full day rejects new players; a player already recorded
        // that day makes add return false.
        return d.players.size() < DAILY_CAP && d.players.add(player);
    }

    public boolean villager(long day) {
        if (day < 0) return false;
        Day d = day(day);
        if (d.villagers >= DAILY_CAP) return false;
        d.villagers++;
        return true;
    }

    private Day day(long day) {
        // Recording an earlier day than stored entries drops those later entries.
        days.keySet().removeIf(old -> old > day || day - old >= DAYS);
        return days.computeIfAbsent(day, ignored -> new Day());
    }

    public Progress progress(long today) {
        double rawDevotion = 0, village = 0, presence = 0;
        Map<UUID, Double> individual = new HashMap<>();
        for (var entry : days.entrySet()) {
            long age = today - entry.getKey();
            if (today < 0 || age < 0 || age >= DAYS) continue;
            // Linear decay: today weighs 7/7 = 1, and a day six days old weighs 1/7.
            double weight = (DAYS - age) / (double) DAYS;
            Day d = entry.getValue();
            if (d.players.isEmpty() && d.villagers == 0) continue;
            // Each day counts at most 4 contributors. The weights sum to 4, so the raw maximum is
            // 16, and dividing by 14 caps devotion at 1 before a full week of maximal days.
            rawDevotion += Math.min(4, d.players.size() + d.villagers) * weight;
            village += d.villagers * weight;
            presence += weight;
            // Each player adds only their highest weight, from their most recent day, so four
            // distinct players seen today saturate the people presence.
            d.players.forEach(id -> individual.merge(id, weight, Math::max));
        }
        double peoplePresence = individual.values().stream().mapToDouble(Double::doubleValue).sum();
        return new Progress(
                Math.min(1, rawDevotion / (DAYS * 2.0)),
                Math.min(1, Math.max(peoplePresence / 4.0, village / 12.0)),
                Math.min(1, presence / 3.0));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag(); ListTag list = new ListTag();
        for (var entry : days.entrySet()) {
            CompoundTag day = new CompoundTag();
            day.putLong("Day", entry.getKey());
            day.putInt("Villagers", entry.getValue().villagers);
            ListTag players = new ListTag();
            // Sorted so the same ledger always saves identical NBT.
            entry.getValue().players.stream().sorted().forEach(id -> {
                CompoundTag person = new CompoundTag(); person.putUUID("Id", id); players.add(person);
            });
            day.put("Players", players); list.add(day);
        }
        tag.put("Days", list);
        return tag;
    }
    public void load(CompoundTag tag) {
        clear();
        ListTag list = tag.getList("Days", Tag.TAG_COMPOUND);
        // At most DAYS entries are read; entries that repeat a day number merge, keeping the
        // larger villager count.
        for (int i = 0; i < Math.min(DAYS, list.size()); i++) {
            CompoundTag day = list.getCompound(i); long number = day.getLong("Day");
            if (number < 0) continue;
            Day d = days.computeIfAbsent(number, ignored -> new Day());
            d.villagers = Math.max(d.villagers, Math.max(0, Math.min(DAILY_CAP, day.getInt("Villagers"))));
            ListTag players = day.getList("Players", Tag.TAG_COMPOUND);
            // Stops at DAILY_CAP list entries or DAILY_CAP stored players, whichever comes first.
            for (int j = 0; j < Math.min(DAILY_CAP, players.size()) && d.players.size() < DAILY_CAP; j++) {
                CompoundTag person = players.getCompound(j);
                if (person.hasUUID("Id")) d.players.add(person.getUUID("Id"));
            }
        }
    }
    public void clear() { days.clear(); }
}
