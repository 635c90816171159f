/*
 * Maps divine alignments and undeath minions onto vanilla scoreboard teams, and colours player
 * names by god type. Alignment team names are built from a shared prefix, the type id and the
 * role, and the helpers that test or clear membership recognise teams by that prefix, leaving
 * other teams alone. Team setup goes through configureTeam and ensureMembership, which write only
 * when a setting or membership differs. Two event handlers recolour chat and tab-list names from
 * saved alignment data.
 */
package com.cyrivan.game.alignment;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class GodAlignmentTeams {
    private static final String UNDEATH_MINION_TEAM_PREFIX = "cyrivan_death_";
    private static final String ALIGNMENT_TEAM_PREFIX = "cyrivan_";

    private GodAlignmentTeams() {
    }

    /**
     * Puts the owner and the minion on a single per-owner team with friendly fire off, so they
     * cannot hurt each other. A scoreboard entry sits on only one team, so this also moves the
     * owner off any alignment team; the minion joins by its UUID string, which is the scoreboard
     * name entities use.
     */
    public static void bindMinionToOwnerTeam(ServerLevel level, ServerPlayer owner, Mob minion) {
        MinecraftServer server = level.getServer();
        // The team name uses the first eight characters of the owner's UUID string, giving a name
        // like "cyrivan_death_1a2b3c4d".
        String teamName = UNDEATH_MINION_TEAM_PREFIX + owner.getUUID().toString().substring(0, 8);
        Scoreboard scoreboard = server.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        if (team == null) {
            team = scoreboard.addPlayerTeam(teamName);
            team.setAllowFriendlyFire(false);
            team.setColor(ChatFormatting.DARK_PURPLE);
        }
        scoreboard.addPlayerToTeam(owner.getScoreboardName(), team);
        scoreboard.addPlayerToTeam(minion.getStringUUID(), team);
    }

    /**
     * Non-player entities join the follower team of the type, never the god team, and get no name
     * prefix.
     */
    public static void addEntityToAlignmentTeam(MinecraftServer server, LivingEntity entity, GodType godType) {
        Scoreboard scoreboard = server.getScoreboard();
        String teamName = getAlignmentTeamName(godType, DivineRole.FOLLOWER);
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        if (team == null) {
            team = scoreboard.addPlayerTeam(teamName);
        }
        configureTeam(team, godType, Component.empty());
        ensureMembership(scoreboard, entity.getStringUUID(), team);
    }

    public static void removeEntityFromAlignmentTeams(MinecraftServer server, LivingEntity entity) {
        Scoreboard scoreboard = server.getScoreboard();
        String entityId = entity.getStringUUID();
        PlayerTeam currentTeam = scoreboard.getPlayersTeam(entityId);
        // Only alignment teams are left, so membership in any other team stays in place.
        if (currentTeam != null && isAlignmentTeam(currentTeam.getName())) {
            scoreboard.removePlayerFromTeam(entityId, currentTeam);
        }
    }

    /**
     * A player with an alignment joins the team for their exact type and role; a player without
     * one is removed from alignment teams.
     */
    public static void updateAlignmentTeam(ServerPlayer player, CyriVanSavedData data) {
        MinecraftServer server = player.serverLevel().getServer();
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            clearAlignmentTeams(server, player);
            return;
        }

        Scoreboard scoreboard = server.getScoreboard();
        String teamName = getAlignmentTeamName(alignment.godType(), alignment.role());
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        if (team == null) {
            team = scoreboard.addPlayerTeam(teamName);
        }
        configureTeam(team, alignment.godType(), getAlignmentTitlePrefix(alignment));
        ensureMembership(scoreboard, player.getScoreboardName(), team);
    }

    /**
     * Alignment teams get friendly fire on, unlike minion teams, and each setter is called only
     * when its value differs, so repeated calls send no redundant team updates.
     */
    static void configureTeam(PlayerTeam team, GodType type, Component prefix) {
        if (!team.isAllowFriendlyFire()) {
            team.setAllowFriendlyFire(true);
        }
        if (team.getColor() != getAlignmentColor(type)) {
            team.setColor(getAlignmentColor(type));
        }
        if (!team.getPlayerPrefix().equals(prefix)) {
            team.setPlayerPrefix(prefix);
        }
    }

    /**
     * A reference comparison is enough, because the scoreboard holds one PlayerTeam instance per
     * name.
     */
    static void ensureMembership(Scoreboard scoreboard, String member, PlayerTeam team) {
        if (scoreboard.getPlayersTeam(member) != team) {
            scoreboard.addPlayerToTeam(member, team);
        }
    }

    public static void clearAlignmentTeams(MinecraftServer server, ServerPlayer player) {
        Scoreboard scoreboard = server.getScoreboard();
        PlayerTeam currentTeam = scoreboard.getPlayersTeam(player.getScoreboardName());
        if (currentTeam != null && isAlignmentTeam(currentTeam.getName())) {
            scoreboard.removePlayerFromTeam(player.getScoreboardName(), currentTeam);
        }
    }

    @SubscribeEvent
    public static void onPlayerNameFormat(PlayerEvent.NameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            return;
        }

        // Falls back to the profile name when no display name is set; copy() keeps the recolouring
        // from changing the component the event started with.
        Component baseName = event.getDisplayname() == null ? Component.literal(player.getGameProfile().getName()) : event.getDisplayname();
        event.setDisplayname(baseName.copy().withStyle(style -> style.withColor(FaithColors.rgb(alignment.godType()))));
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            return;
        }

        Component baseName = event.getDisplayName() == null ? Component.literal(player.getGameProfile().getName()) : event.getDisplayName();
        event.setDisplayName(baseName.copy().withStyle(style -> style.withColor(FaithColors.rgb(alignment.godType()))));
    }

    /**
     * Prefix matching covers both the god team and the follower team of the type.
     */
    public static boolean isPlantAlignmentTeamName(String teamName) {
        return teamName != null && teamName.startsWith(getAlignmentTeamPrefix(GodType.PLANT));
    }

    public static boolean isUndeathAlignmentTeamName(String teamName) {
        return teamName != null && teamName.startsWith(getAlignmentTeamPrefix(GodType.UNDEATH));
    }

    public static boolean isOnUndeathTeam(LivingEntity entity) {
        return entity != null
                && entity.getTeam() != null
                && isUndeathAlignmentTeamName(entity.getTeam().getName());
    }

    private static String getAlignmentTeamName(GodType godType, DivineRole role) {
        // Gives names like "cyrivan_<id>_god" and "cyrivan_<id>_follower", where <id> is
        // GodType.id().
        return getAlignmentTeamPrefix(godType) + role.name().toLowerCase(Locale.ROOT);
    }

    private static String getAlignmentTeamPrefix(GodType godType) {
        return ALIGNMENT_TEAM_PREFIX + godType.id() + "_";
    }

    /**
     * Recognises any team whose name starts with a known type's prefix, whatever role follows.
     */
    private static boolean isAlignmentTeam(String teamName) {
        for (GodType godType : GodType.values()) {
            if (teamName.startsWith(getAlignmentTeamPrefix(godType))) {
                return true;
            }
        }
        return false;
    }

    private static ChatFormatting getAlignmentColor(GodType godType) {
        return FaithColors.scoreboardColor(godType);
    }

    /**
     * Only gods get a prefix, a bold translated title followed by a space before the name;
     * followers and a null alignment get an empty component.
     */
    private static Component getAlignmentTitlePrefix(CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.role() != DivineRole.GOD) {
            return Component.empty();
        }
        return Component.translatable("cyrivan.role.god", alignment.godType().displayName())
                .withStyle(ChatFormatting.BOLD)
                .append(Component.literal(" "));
    }
}
