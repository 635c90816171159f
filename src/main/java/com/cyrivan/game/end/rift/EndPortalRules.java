/*
 * Stores who may pass through an End portal, as three category switches plus one list each for
 * players, entity types and item types. The lists are normalized and size-checked whenever a
 * record is built, so any instance, including one loaded from NBT, holds only canonical entries. A
 * single whitelist flag turns every list into either an allow list or a deny list. parse,
 * toggleEntry and save use comma-joined text, the same form load reads back.
 */
package com.cyrivan.game.end.rift;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record EndPortalRules(
        boolean whitelist,
        boolean allowPlayers,
        boolean allowEntities,
        boolean allowItems,
        List<String> players,
        List<String> entities,
        List<String> items
) {
    /**
     * Cap on the comma-joined length of one list, checked both on raw input and on the normalized
     * result.
     */
    public static final int MAX_TEXT = 2048;
    public static final int MAX_ENTRIES = 64;
    /**
     * Deny-list mode with empty lists and every category on, so anyone and anything passes.
     */
    public static final EndPortalRules OPEN = new EndPortalRules(false, true, true, true, List.of(), List.of(), List.of());

    /**
     * Player entries are checked as names or UUIDs and the other lists as registry ids; bad input
     * throws IllegalArgumentException from here.
     */
    public EndPortalRules {
        players = normalize(players, false);
        entities = normalize(entities, true);
        items = normalize(items, true);
    }

    /**
     * The owner always passes, even when players are switched off; anyone else can match by UUID
     * string or by lowercased name.
     */
    public boolean allowsPlayer(UUID owner, UUID visitor, String name) {
        if (owner.equals(visitor)) {
            return true;
        }
        return allowPlayers && matches(players, visitor.toString(), name.toLowerCase(Locale.ROOT));
    }

    public boolean allowsEntity(String type) {
        return allowEntities && matches(entities, type);
    }

    public boolean allowsItem(String type) {
        return allowItems && matches(items, type);
    }

    /**
     * In whitelist mode only listed candidates pass; in deny-list mode only unlisted ones do, e.g.
     * whitelist false and entry present gives false == true, which is false.
     */
    private boolean matches(List<String> entries, String... candidates) {
        boolean listed = false;
        for (String candidate : candidates) {
            if (entries.contains(candidate)) {
                listed = true;
                break;
            }
        }
        return whitelist == listed;
    }

    /**
     * The -1 limit keeps trailing empty pieces, so "a,,b," gives four pieces and "" gives one
     * empty piece; normalize later drops the empties.
     */
    public static List<String> parse(String text) {
        if (text.length() > MAX_TEXT) {
            throw new IllegalArgumentException("List too long");
        }
        return List.of(text.split(",", -1));
    }

    /**
     * If the list already holds either the entry or its alias, both forms are removed; otherwise
     * only the entry is added. This lets a name and a UUID for the same player toggle together.
     */
    public static String toggleEntry(String text, String entry, String alias, boolean registryIds) {
        LinkedHashSet<String> entries = new LinkedHashSet<>(normalize(parse(text), registryIds));
        String key = normalize(List.of(entry), registryIds).getFirst();
        String alternate = alias == null || alias.isBlank() ? key : normalize(List.of(alias), registryIds).getFirst();
        if (!entries.contains(key) && !entries.contains(alternate)) {
            entries.add(key);
        } else {
            entries.remove(key);
            entries.remove(alternate);
        }
        // Normalizes again so that adding a 65th entry, or going past the text cap, throws instead
        // of being returned.
        return String.join(",", normalize(List.copyOf(entries), registryIds));
    }

    /**
     * A raw list may hold 65 items, such as 64 entries plus the empty piece a trailing comma
     * leaves, but the de-duplicated result is still capped at 64.
     */
    private static List<String> normalize(List<String> input, boolean registryIds) {
        if (input == null || input.size() > MAX_ENTRIES + 1) {
            throw new IllegalArgumentException("Too many entries");
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String raw : input) {
            // Entries are trimmed and lowercased, and the LinkedHashSet drops duplicates while
            // keeping first-seen order.
            String entry = raw.trim().toLowerCase(Locale.ROOT);
            if (entry.isEmpty()) {
                continue;
            }
            if (registryIds) {
                // tryParse gives null for malformed ids, and a bare path gains the default
                // namespace, so "zombie" is stored as "minecraft:zombie".
                ResourceLocation id = ResourceLocation.tryParse(entry);
                if (id == null) {
                    throw new IllegalArgumentException("Invalid type");
                }
                entry = id.toString();
            } else if (!entry.matches("[a-z0-9_]{1,16}")) {
                try {
                    entry = UUID.fromString(entry).toString();
                } catch (IllegalArgumentException invalid) {
                    throw new IllegalArgumentException("Invalid player name or UUID");
                }
            }
            result.add(entry);
        }
        if (result.size() > MAX_ENTRIES || String.join(",", result).length() > MAX_TEXT) {
            throw new IllegalArgumentException("List too long");
        }
        return List.copyOf(result);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("whitelist", whitelist);
        tag.putBoolean("players", allowPlayers);
        tag.putBoolean("entities", allowEntities);
        tag.putBoolean("items", allowItems);
        tag.putString("player_list", String.join(",", players));
        tag.putString("entity_list", String.join(",", entities));
        tag.putString("item_list", String.join(",", items));
        return tag;
    }

    /**
     * Missing category flags default to allowed, and a missing whitelist flag reads as false.
     * Missing lists read as "", which parses to one empty piece and so to an empty list.
     */
    public static EndPortalRules load(CompoundTag tag) {
        return new EndPortalRules(
                tag.getBoolean("whitelist"),
                !tag.contains("players") || tag.getBoolean("players"),
                !tag.contains("entities") || tag.getBoolean("entities"),
                !tag.contains("items") || tag.getBoolean("items"),
                parse(tag.getString("player_list")),
                parse(tag.getString("entity_list")),
                parse(tag.getString("item_list"))
        );
    }
}
