/*
 * Remembers recent plantings in a player's progress tag as a "planting" list of dimension,
 * position and time entries. It refuses the same position and dimension while an earlier entry is
 * still inside the retention window, and otherwise appends a new entry. It keeps at most 64
 * entries.
 */
package com.cyrivan.game.spirit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Player-owned memory of recent plantings; the same position is refused again within the retention window. */
final class FloraPlantingMemory {
    static final int CAPACITY = 64;
    /**
     * 20 × 60 × 20 = 24000, measured in the same units as now.
     */
    static final long RETENTION = 20L * 60L * 20L;

    private FloraPlantingMemory() {}

    static boolean record(CompoundTag progress, String dimension, long pos, long now) {
        if (dimension == null || dimension.isBlank() || now < 0L) return false;
        ListTag old = progress.getList("planting", Tag.TAG_COMPOUND);
        ListTag recent = new ListTag();
        // Only the newest 64 stored entries are checked. Entries lacking pos or time, dated after
        // now, or 24000 or more old are dropped.
        for (int i = Math.max(0, old.size() - CAPACITY); i < old.size(); i++) {
            CompoundTag entry = old.getCompound(i);
            if (!entry.contains("pos", Tag.TAG_LONG) || !entry.contains("time", Tag.TAG_LONG)) continue;
            long time = entry.getLong("time");
            if (time < 0L || time > now || now - time >= RETENTION) continue;
            if (entry.getLong("pos") == pos && entry.getString("dimension").equals(dimension)) return false;
            recent.add(entry.copy());
        }
        while (recent.size() >= CAPACITY) recent.removeFirst();
        CompoundTag planted = new CompoundTag();
        planted.putString("dimension", dimension);
        planted.putLong("pos", pos);
        planted.putLong("time", now);
        recent.add(planted);
        progress.put("planting", recent);
        return true;
    }
}
