// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;

/** A player profile on a head item. */
public final class ResolvableProfile {
    private final GameProfile gameProfile;

    public ResolvableProfile(GameProfile gameProfile) { this.gameProfile = gameProfile; }

    public GameProfile gameProfile() { return gameProfile; }
    public Optional<String> name() { return Optional.ofNullable(gameProfile.getName()); }
    public Optional<UUID> id() { return Optional.ofNullable(gameProfile.getId()); }

    @Override public boolean equals(Object o) { return o == this || (o instanceof ResolvableProfile p && java.util.Objects.equals(id(), p.id()) && java.util.Objects.equals(name(), p.name())); }
    @Override public int hashCode() { return java.util.Objects.hash(id(), name()); }
}
