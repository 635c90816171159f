// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.scores;

import java.util.Collection;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;

public abstract class Team {
    /**
     * Unlike the game's versions, these enums carry no name or id, so they cannot be looked up by
     * name.
     */
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    public enum CollisionRule { ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM }

    public boolean isAlliedTo(Team other) { return other != null && this == other; }

    public abstract String getName();
    public abstract MutableComponent getFormattedName(net.minecraft.network.chat.Component name);
    public abstract boolean canSeeFriendlyInvisibles();
    public abstract boolean isAllowFriendlyFire();
    public abstract Visibility getNameTagVisibility();
    public abstract ChatFormatting getColor();
    public abstract Collection<String> getPlayers();
    public abstract Visibility getDeathMessageVisibility();
    public abstract CollisionRule getCollisionRule();
}
