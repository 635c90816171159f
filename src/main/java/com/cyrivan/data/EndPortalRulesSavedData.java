/*
 * Keeps a per-owner EndPortalRules value in world save data, storing only owners whose rules
 * differ from EndPortalRules.OPEN. get() fetches or creates the instance, rules() reads with OPEN
 * as the fallback, and set() updates the map and marks it dirty. save() and load() convert the map
 * to and from an NBT list of compounds, each tagged with its owner UUID.
 */
package com.cyrivan.data;

import com.cyrivan.game.end.rift.EndPortalRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class EndPortalRulesSavedData extends SavedData {
    private final Map<UUID, EndPortalRules> rules = new HashMap<>();

    public static EndPortalRulesSavedData get(ServerLevel level) {
        // Always goes through the overworld's storage, so every dimension's level shares one
        // instance under this key.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(EndPortalRulesSavedData::new, EndPortalRulesSavedData::load, DataFixTypes.LEVEL),
                "cyrivan_end_portal_rules");
    }

    public EndPortalRules rules(UUID owner) {
        return rules.getOrDefault(owner, EndPortalRules.OPEN);
    }

    public void set(UUID owner, EndPortalRules value) {
        // Returning early on an equal value avoids marking the data dirty and rewriting it when
        // nothing changed.
        if (rules(owner).equals(value)) {
            return;
        }
        // OPEN is what rules() returns for a missing owner, so it is stored by absence; removing
        // the entry keeps the map and the save limited to non-default owners.
        if (value.equals(EndPortalRules.OPEN)) {
            rules.remove(owner);
        } else {
            rules.put(owner, value);
        }
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        rules.forEach((owner, value) -> {
            CompoundTag entry = value.save();
            // The owner UUID is written into the same compound that EndPortalRules.save()
            // produced, so any "owner" key from that method would be overwritten here.
            entry.putUUID("owner", owner);
            entries.add(entry);
        });
        tag.put("rules", entries);
        return tag;
    }

    public static EndPortalRulesSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        EndPortalRulesSavedData data = new EndPortalRulesSavedData();
        ListTag entries = tag.getList("rules", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            // Entries without an owner are dropped, and so are those whose rules throw
            // IllegalArgumentException, so one bad entry does not fail the whole load; a missing
            // "rules" list yields empty data.
            if (entry.hasUUID("owner")) {
                try {
                    data.rules.put(entry.getUUID("owner"), EndPortalRules.load(entry));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return data;
    }
}
