// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A named team on a scoreboard: its members (by scoreboard name), colour, prefix and rules. */
public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private Visibility deathMessageVisibility = Visibility.ALWAYS;
    private ChatFormatting color = ChatFormatting.RESET;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    @Override public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    /**
     * Setters here only store the value, while Minecraft also calls the scoreboard's
     * onTeamChanged, and its setDisplayName throws on null.
     */
    public void setDisplayName(Component displayName) { this.displayName = displayName; }
    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix == null ? Component.empty() : prefix; }
    public Component getPlayerPrefix() { return playerPrefix; }
    @Override public Collection<String> getPlayers() { return players; }

    @Override
    public MutableComponent getFormattedName(Component name) {
        MutableComponent result = Component.empty().append(playerPrefix).append(name).append(playerSuffix);
        return color != ChatFormatting.RESET ? result.withStyle(color) : result;
    }

    @Override public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean allow) { this.allowFriendlyFire = allow; }
    @Override public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }
    @Override public Visibility getNameTagVisibility() { return nameTagVisibility; }
    @Override public Visibility getDeathMessageVisibility() { return deathMessageVisibility; }
    @Override public CollisionRule getCollisionRule() { return collisionRule; }
    @Override public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting color) { this.color = color; }
}
