/*
 * An immutable value of exactly three named, ordered party layouts for servants, plus the index of
 * the selected one, with NBT save and load. The compact constructors rebuild their inputs on every
 * construction. Names are stripped, filtered and cut to 24 code points, member order drops nulls
 * and duplicates and stops at 1024 ids, exclusions are trimmed to listed ids, and missing or
 * blank-named parties become "Party n". Each edit builds a new value through these constructors,
 * or returns this when its index or id is rejected, so the rules hold after every change.
 */
package com.cyrivan.game.undeath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record UndeathPartyLayouts(int selected, List<Party> parties) {
    public static final int COUNT = 3;
    public static final int NAME_LIMIT = 24;
    public static final int MEMBER_LIMIT = 1024;
    /**
     * DEFAULT also passes through the compact constructor, so it holds three empty parties named
     * "Party 1" to "Party 3", with the first selected.
     */
    public static final UndeathPartyLayouts DEFAULT = new UndeathPartyLayouts(0, List.of());

    public record Party(String name, List<UUID> order, Set<UUID> excluded) {
        public Party {
            name = cleanName(name);
            // The LinkedHashSet keeps the first position of each id and drops repeats, so [a, b,
            // a, c] becomes [a, b, c].
            LinkedHashSet<UUID> ids = new LinkedHashSet<>();
            for (UUID id : order) {
                // Nulls are skipped, and once 1024 distinct ids are kept, later ids are ignored
                // even if they are new.
                if (id != null && ids.size() < MEMBER_LIMIT) {
                    ids.add(id);
                }
            }
            order = List.copyOf(ids);
            HashSet<UUID> reserved = new HashSet<>(excluded);
            // Exclusions for ids missing from order are dropped. With excluded {b, z} and order
            // [a, b], only {b} remains, and this is also how forget loses a removed id's
            // exclusion.
            reserved.retainAll(ids);
            excluded = Set.copyOf(reserved);
        }

        public int rank(UUID id) {
            int index = order.indexOf(id);
            // Unlisted ids rank as Integer.MAX_VALUE, so they sort after every listed member.
            return index < 0 ? Integer.MAX_VALUE : index;
        }

        public boolean includes(UUID id) {
            // Any id that is not excluded counts as included, including ids that are not in order
            // at all.
            return !excluded.contains(id);
        }
    }

    public UndeathPartyLayouts {
        // Out-of-range selections are pulled into 0..2, so -1 becomes 0 and 7 becomes 2.
        selected = Math.clamp(selected, 0, COUNT - 1);
        ArrayList<Party> normalized = new ArrayList<>(COUNT);
        for (int i = 0; i < COUNT; i++) {
            // Parties past the third are ignored, and missing or null slots are filled with an
            // empty default party.
            Party party = i < parties.size() ? parties.get(i) : null;
            if (party == null) {
                party = new Party("Party " + (i + 1), List.of(), Set.of());
            }
            // The name was already cleaned by Party; one that cleaned to empty gets its default
            // "Party n" label and keeps its members and exclusions.
            if (party.name().isEmpty()) {
                party = new Party("Party " + (i + 1), party.order(), party.excluded());
            }
            normalized.add(party);
        }
        parties = List.copyOf(normalized);
    }

    public Party current() {
        return parties.get(selected);
    }

    public UndeathPartyLayouts select(int index) {
        return index >= 0 && index < COUNT ? new UndeathPartyLayouts(index, parties) : this;
    }

    public UndeathPartyLayouts rename(int index, String name) {
        // Names that clean to empty are refused; the raw name is passed on and cleaned again by
        // Party's constructor.
        if (index < 0 || index >= COUNT || cleanName(name).isEmpty()) {
            return this;
        }
        Party old = parties.get(index);
        return replace(index, new Party(name, old.order(), old.excluded()));
    }

    /**
     * Appends members to the order of every party. Ids already listed keep their place, and new
     * ones go to the end in the given order, subject to the cap, so [a, b] plus [b, c] gives [a,
     * b, c].
     */
    public UndeathPartyLayouts observe(List<UUID> members) {
        ArrayList<Party> next = new ArrayList<>(COUNT);
        for (Party party : parties) {
            ArrayList<UUID> order = new ArrayList<>(party.order());
            order.addAll(members);
            next.add(new Party(party.name(), order, party.excluded()));
        }
        return new UndeathPartyLayouts(selected, next);
    }

    /**
     * Removes the id from every party's order; the Party constructor then drops its exclusion as
     * well.
     */
    public UndeathPartyLayouts forget(UUID id) {
        ArrayList<Party> next = new ArrayList<>(COUNT);
        for (Party party : parties) {
            next.add(new Party(party.name(),
                    party.order().stream().filter(member -> !member.equals(id)).toList(),
                    party.excluded()));
        }
        return new UndeathPartyLayouts(selected, next);
    }

    /**
     * Swaps the id with the nearest visible member in the given direction and skips hidden ones.
     * With order [a, h, b], visible {a, b} and a moved down, the result is [b, h, a]. A direction
     * of 0 counts as down, and this is returned when no visible neighbour exists.
     */
    public UndeathPartyLayouts move(int index, UUID id, int direction, Set<UUID> visible) {
        if (index < 0 || index >= COUNT || !visible.contains(id)) {
            return this;
        }
        Party old = parties.get(index);
        ArrayList<UUID> order = new ArrayList<>(old.order());
        int from = order.indexOf(id);
        if (from < 0) {
            return this;
        }
        int step = direction < 0 ? -1 : 1;
        for (int to = from + step; to >= 0 && to < order.size(); to += step) {
            if (!visible.contains(order.get(to))) {
                continue;
            }
            Collections.swap(order, from, to);
            return replace(index, new Party(old.name(), order, old.excluded()));
        }
        return this;
    }

    public UndeathPartyLayouts toggle(int index, UUID id) {
        if (index < 0 || index >= COUNT) {
            return this;
        }
        Party old = parties.get(index);
        // Only ids already in the party's order can be toggled; others would be discarded by the
        // constructor's retainAll anyway.
        if (!old.order().contains(id)) {
            return this;
        }
        HashSet<UUID> excluded = new HashSet<>(old.excluded());
        // remove returns false when the id was included, and in that case it is added as excluded
        // instead.
        if (!excluded.remove(id)) {
            excluded.add(id);
        }
        return replace(index, new Party(old.name(), old.order(), excluded));
    }

    private UndeathPartyLayouts replace(int index, Party party) {
        // Copies the list and rebuilds through the constructor, keeping the current selection.
        ArrayList<Party> next = new ArrayList<>(parties);
        next.set(index, party);
        return new UndeathPartyLayouts(selected, next);
    }

    private static String cleanName(String value) {
        if (value == null) {
            return "";
        }
        // The limit counts code points left after filtering, so dropped characters do not use up
        // the 24-character allowance; stripping happens before filtering.
        StringBuilder result = new StringBuilder();
        // Drops control characters and formatting-code markers
        value.strip().codePoints()
                .filter(c -> !Character.isISOControl(c) && c != '\u00a7')
                .limit(NAME_LIMIT)
                .forEach(result::appendCodePoint);
        return result.toString();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("selected", selected);
        ListTag list = new ListTag();
        for (Party party : parties) {
            CompoundTag entry = new CompoundTag();
            entry.putString("name", party.name());
            ListTag members = new ListTag();
            for (UUID id : party.order()) {
                CompoundTag member = new CompoundTag();
                member.putUUID("id", id);
                // Each member stores its own reserved flag, so exclusion is saved next to the id
                // instead of as a separate set.
                member.putBoolean("reserved", !party.includes(id));
                members.add(member);
            }
            entry.put("members", members);
            list.add(entry);
        }
        tag.put("parties", list);
        return tag;
    }

    /**
     * A null tag yields DEFAULT. At most three parties and 1024 members each are read, and members
     * without an id are skipped. A missing "selected" reads as 0, and the constructors fill any
     * absent parties.
     */
    public static UndeathPartyLayouts load(CompoundTag tag) {
        if (tag == null) {
            return DEFAULT;
        }
        ArrayList<Party> parties = new ArrayList<>();
        ListTag list = tag.getList("parties", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(COUNT, list.size()); i++) {
            CompoundTag entry = list.getCompound(i);
            ArrayList<UUID> order = new ArrayList<>();
            HashSet<UUID> excluded = new HashSet<>();
            ListTag members = entry.getList("members", Tag.TAG_COMPOUND);
            for (int j = 0; j < Math.min(MEMBER_LIMIT, members.size()); j++) {
                CompoundTag member = members.getCompound(j);
                if (member.hasUUID("id")) {
                    UUID id = member.getUUID("id");
                    order.add(id);
                    if (member.getBoolean("reserved")) {
                        excluded.add(id);
                    }
                }
            }
            parties.add(new Party(entry.getString("name"), order, excluded));
        }
        return new UndeathPartyLayouts(tag.getInt("selected"), parties);
    }
}
