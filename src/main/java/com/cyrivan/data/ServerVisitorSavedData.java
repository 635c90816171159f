/*
 * Records the id, name and skin texture property of players known to the server and persists them
 * in the overworld's save data. It answers paged, case-insensitive searches by name or UUID over
 * these records. prepare() runs once per instance, importing cached profiles for player data files
 * and then online players; remember() adds or updates a single profile. search() reads a sorted
 * list cached in sortedVisitors, which remember() clears on any change. allowSearch() and
 * forgetSearch() track a per-requester tick in memory only.
 */
package com.cyrivan.data;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class ServerVisitorSavedData extends SavedData {
    /**
     * search() returns up to PAGE_SIZE + 1 (nine) results, and the extra one shows whether a
     * further page exists.
     */
    public static final int PAGE_SIZE = 8;
    /**
     * Character limits for the stored texture and signature; Visitor rejects longer values, while
     * remember() blanks both instead.
     */
    public static final int MAX_TEXTURE = 8192;
    public static final int MAX_SIGNATURE = 4096;

    public record Visitor(UUID id, String name, String texture, String signature) {
        /**
         * Throws IllegalArgumentException for null fields, for names that are not 1 to 16 letters,
         * digits or underscores, and for overlong texture or signature; load() catches this and
         * skips the entry.
         */
        public Visitor {
            if (id == null || name == null || !name.matches("[A-Za-z0-9_]{1,16}")
                    || texture == null || texture.length() > MAX_TEXTURE
                    || signature == null || signature.length() > MAX_SIGNATURE) {
                throw new IllegalArgumentException("Invalid visitor profile");
            }
        }

        /**
         * An empty texture adds no textures property, and an empty signature produces an unsigned
         * property rather than one with an empty signature.
         */
        public GameProfile profile() {
            GameProfile profile = new GameProfile(id, name);
            if (!texture.isEmpty()) {
                profile.getProperties().put("textures",
                        signature.isEmpty()
                                ? new Property("textures", texture)
                                : new Property("textures", texture, signature));
            }
            return profile;
        }
    }

    private final Map<UUID, Visitor> visitors = new HashMap<>();
    /**
     * Built lazily by search(), ordered by name case-insensitively with the UUID as a tie-break;
     * null means stale, so it must be reset whenever visitors changes.
     */
    private List<Visitor> sortedVisitors;
    /**
     * Last allowed search tick per requester; held only in memory and never saved.
     */
    private final Map<UUID, Long> searches = new HashMap<>();
    /**
     * Not saved, so each newly created or loaded instance imports profiles once.
     */
    private boolean bootstrapped;

    public static ServerVisitorSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(ServerVisitorSavedData::new, ServerVisitorSavedData::load, DataFixTypes.LEVEL),
                "cyrivan_server_visitors");
    }

    public void prepare(ServerLevel level) {
        if (bootstrapped) {
            return;
        }
        // Set before the import so later calls return at once, even if the directory scan fails.
        bootstrapped = true;
        MinecraftServer server = level.getServer();
        GameProfileCache cache = server.getProfileCache();
        if (cache != null && Files.isDirectory(server.getWorldPath(LevelResource.PLAYER_DATA_DIR))) {
            try (DirectoryStream<Path> saves = Files.newDirectoryStream(
                    server.getWorldPath(LevelResource.PLAYER_DATA_DIR), "*.dat")) {
                for (Path save : saves) {
                    String filename = save.getFileName().toString();
                    try {
                        // Strips the four-character ".dat" suffix and parses the rest; a file name
                        // that is not a UUID throws and is skipped.
                        UUID id = UUID.fromString(filename.substring(0, filename.length() - 4));
                        // Known ids are skipped, so cached profiles only fill gaps and never
                        // replace a stored visitor.
                        if (!visitors.containsKey(id)) {
                            cache.get(id).ifPresent(this::remember);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (IOException unavailable) {
                LogUtils.getLogger().warn("Could not import cached server visitors", unavailable);
            }
        }
        // Online players are remembered last, so their live profiles, including current skins,
        // update stored entries.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            remember(player.getGameProfile());
        }
    }

    public void remember(GameProfile profile) {
        // Profiles with no id or with a name the Visitor constructor would reject are ignored
        // instead of throwing.
        if (profile.getId() == null || profile.getName() == null
                || !profile.getName().matches("[A-Za-z0-9_]{1,16}")) {
            return;
        }
        Property property = profile.getProperties().get("textures").stream().findFirst().orElse(null);
        Visitor old = visitors.get(profile.getId());
        // With no textures property, the previous texture and signature are kept, so a profile
        // without properties does not erase a known skin; a new visitor gets empty strings.
        String texture = property == null ? old == null ? "" : old.texture() : property.value();
        String signature = property == null ? old == null ? "" : old.signature() : property.signature();
        // An unsigned property has a null signature, which is stored as the empty string.
        if (signature == null) {
            signature = "";
        }
        // Oversized values are both cleared rather than truncated, so the visitor is still stored
        // without a skin.
        if (texture.length() > MAX_TEXTURE || signature.length() > MAX_SIGNATURE) {
            texture = "";
            signature = "";
        }
        Visitor visitor = new Visitor(profile.getId(), profile.getName(), texture, signature);
        // Records compare all four fields, and equals(null) is false for a new id, so only a real
        // change clears the sorted cache and marks the data dirty.
        if (!visitor.equals(old)) {
            visitors.put(visitor.id(), visitor);
            sortedVisitors = null;
            setDirty();
        }
    }

    public boolean allowSearch(UUID requester, long tick) {
        Long previous = searches.get(requester);
        // Allows one search per requester every 5 ticks: after a search at tick 100, ticks 101 to
        // 104 are refused without updating the stored tick, and 105 is allowed and recorded.
        if (previous != null && tick - previous < 5) {
            return false;
        }
        searches.put(requester, tick);
        return true;
    }

    public void forgetSearch(UUID requester) {
        searches.remove(requester);
    }

    public List<Visitor> search(String query, UUID requester, int offset) {
        // UUID.toString() is lowercase, so lowercasing the query lets UUID fragments match in any
        // case; an empty query matches every visitor.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (sortedVisitors == null) {
            sortedVisitors = visitors.values().stream()
                    .sorted(Comparator.comparing(Visitor::name, String.CASE_INSENSITIVE_ORDER)
                            .thenComparing(Visitor::id))
                    .toList();
        }
        // The requester is excluded and a negative offset counts as zero; offset 8 skips eight
        // matches and returns matches 9 through 17 of the filtered list.
        return sortedVisitors.stream()
                .filter(visitor -> !visitor.id().equals(requester)
                        && (visitor.name().toLowerCase(Locale.ROOT).contains(needle)
                        || visitor.id().toString().contains(needle)))
                .skip(Math.max(0, offset))
                .limit(PAGE_SIZE + 1L)
                .toList();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        // Written in HashMap order; load() restores by id and search() re-sorts, so the order here
        // does not matter.
        for (Visitor visitor : visitors.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", visitor.id());
            entry.putString("name", visitor.name());
            entry.putString("texture", visitor.texture());
            entry.putString("signature", visitor.signature());
            entries.add(entry);
        }
        tag.put("visitors", entries);
        return tag;
    }

    public static ServerVisitorSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ServerVisitorSavedData data = new ServerVisitorSavedData();
        ListTag entries = tag.getList("visitors", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            // A missing string reads as empty, so an entry without a name fails Visitor validation
            // and is skipped, as are entries without an id.
            if (entry.hasUUID("id")) {
                try {
                    Visitor visitor = new Visitor(entry.getUUID("id"), entry.getString("name"),
                            entry.getString("texture"), entry.getString("signature"));
                    data.visitors.put(visitor.id(), visitor);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return data;
    }
}
