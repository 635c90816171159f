// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Profiles seen by this server, by id and by (case-insensitive) name. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    public void add(GameProfile profile) {
        if (profile.getId() != null) byId.put(profile.getId(), profile);
        if (profile.getName() != null) byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }

    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
}
