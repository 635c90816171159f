// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** Hands out one fake player per level and profile. */
public class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    /**
     * Entries here are never removed. NeoForge's factory also has unloadLevel, which drops a
     * level's fake players when that level unloads.
     */
    private static final Map<Key, FakePlayer> FAKE_PLAYERS = new HashMap<>();

    private record Key(ServerLevel level, GameProfile username) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key other && other.level == level && other.username.getId().equals(username.getId())
                    && Objects.equals(other.username.getName(), username.getName());
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(level) * 31 + Objects.hash(username.getId(), username.getName());
        }
    }

    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return FAKE_PLAYERS.computeIfAbsent(new Key(level, username), key -> new FakePlayer(key.level(), key.username()));
    }

}
