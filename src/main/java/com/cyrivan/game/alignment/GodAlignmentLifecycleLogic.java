/*
 * Decides what happens to a player's divine alignment when they first join, answer the pantheon
 * screen, or die, according to the world's game mode. Alignments (god or follower of a GodType)
 * live in CyriVanSavedData, while CyriVanWorldData records whether a player is flagged mortal, and
 * most branches update both before refreshing or syncing the player. In assimilation mode a dying
 * god is either subjugated by the god who killed it or demoted to follow its own type, and one of
 * that type's followers may be promoted. In modes that reach the generic path, a god slain by
 * another god loses the role, its followers are released, and the server sees a title, sound and
 * particles. Random assignment draws from choosable types that no god holds, while pantheon
 * joining offers only types that a god does hold.
 */
package com.cyrivan.game.alignment;

import com.cyrivan.CyriVan;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.ability.GodGameMode;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.world.GodGameRules;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.OpenPantheonSelectionPacket;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class GodAlignmentLifecycleLogic {
    private GodAlignmentLifecycleLogic() {
    }

    /**
     * Players with no alignment are ignored. Assimilation has its own handling, the listed
     * pantheon and dictator modes leave alignments untouched, and every other mode falls through
     * to the rules below.
     */
    public static void handlePlayerDeath(ServerPlayer player, LivingDeathEvent event) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        GodGameMode mode = GodGameRules.getMode(player.serverLevel().getServer().getGameRules());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            return;
        }

        if (mode == GodGameMode.ASSIMILATION) {
            handleAssimilationDeath(player, event, data, worldData, alignment);
            return;
        }
        if (mode == GodGameMode.DICTATOR
                || mode == GodGameMode.PANTHEON
                || mode == GodGameMode.RANDOMIZED_PANTHEON
                || mode == GodGameMode.ASSIMILATION) {
            return;
        }

        // A god survives the death unless the killer was another god, whereas a follower reaches
        // the clearing below on any death.
        if (alignment.role() == DivineRole.GOD && !wasSlainByAnotherGod(event, data, player)) {
            return;
        }

        // Only a slain god triggers the server-wide title, the death effects at its position and
        // the release of all its followers.
        if (alignment.role() == DivineRole.GOD) {
            announceFallenGod(player.serverLevel().getServer(), alignment.godType());
            playDragonUndeath(player.serverLevel(), player.blockPosition());
            clearFollowersOfFallenGod(player.serverLevel().getServer(), data, alignment.godType(), player.getUUID());
        }
        // Whatever the role, the alignment is dropped and the player is flagged mortal in world
        // data.
        data.clearGod(player.getUUID());
        worldData.setPantheonMortal(player.getUUID(), true);
    }

    /**
     * Runs for a player who may still need an alignment; any non-null assigned value ends the call
     * at once, and modes without a case below do nothing.
     */
    public static void handleInitialAlignment(ServerPlayer player,
                                              CyriVanSavedData data,
                                              CyriVanWorldData worldData,
                                              GodGameMode mode,
                                              CyriVanSavedData.DivineAlignment assigned) {
        if (assigned != null) {
            return;
        }
        switch (mode) {
            case MORTAL -> {
                // Auto-assignment must be enabled and the player must not have chosen mortality;
                // when every choosable god slot is already taken, the player is flagged mortal and
                // told that none is available.
                if (!data.autoAssignOnLogin() || worldData.choseMortal(player.getUUID())) {
                    return;
                }
                randomAutoAssignableDivinity(data, worldData)
                        .ifPresentOrElse(godType -> assignGod(player, data, worldData, godType, "cyrivan.assignment.random"),
                                () -> {
                                    worldData.setPantheonMortal(player.getUUID(), true);
                                    player.sendSystemMessage(Component.translatable("cyrivan.assignment.none_available"));
                                });
            }
            case PANTHEON -> {
                if (!worldData.choseMortal(player.getUUID())) {
                    // The choice is made on a client screen and comes back as a selection id,
                    // which handlePantheonSelectionChoice applies.
                    promptPantheonSelection(player, worldData);
                }
            }
            case RANDOMIZED_PANTHEON, ASSIMILATION -> {
                // Same rules as the mortal case: a random free god slot, or mortal status when
                // none is left.
                if (!data.autoAssignOnLogin() || worldData.choseMortal(player.getUUID())) {
                    return;
                }
                randomAutoAssignableDivinity(data, worldData)
                        .ifPresentOrElse(godType -> assignGod(player, data, worldData, godType, "cyrivan.assignment.random"),
                                () -> {
                                    worldData.setPantheonMortal(player.getUUID(), true);
                                    player.sendSystemMessage(Component.translatable("cyrivan.assignment.none_available"));
                                });
            }
            default -> {
            }
        }
    }

    /**
     * Outside pantheon mode, or once the player already has an alignment, the selection is
     * discarded and the player's state is only refreshed.
     */
    public static void handlePantheonSelectionChoice(ServerPlayer player, String selectionId) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        GodGameMode mode = GodGameRules.getMode(player.serverLevel().getServer().getGameRules());
        CyriVanSavedData.DivineAlignment assigned = data.getAlignment(player.getUUID()).orElse(null);
        if (assigned != null || mode != GodGameMode.PANTHEON) {
            GodPlayerStateLogic.refreshPlayerState(player);
            return;
        }
        // The id mortal, in any letter case, is the opt-out: it clears any god role and records
        // the mortal choice.
        if ("mortal".equalsIgnoreCase(selectionId)) {
            data.clearGod(player.getUUID());
            worldData.setPantheonMortal(player.getUUID(), true);
            player.sendSystemMessage(Component.translatable("cyrivan.assignment.chose_mortal_confirm"));
            GodPlayerStateLogic.refreshPlayerState(player);
            return;
        }
        // An id that matches no god type reopens the screen instead of failing.
        GodType selected = GodType.byId(selectionId).orElse(null);
        if (selected == null) {
            promptPantheonSelection(player, worldData);
            return;
        }
        // The joinable list is recomputed now, so a choice that was offered when the screen opened
        // but whose god has since gone is refused and the screen is sent again with current
        // options.
        List<GodType> joinableGods = getJoinablePantheonGods(data, worldData);
        if (!joinableGods.contains(selected)) {
            player.sendSystemMessage(Component.translatable("cyrivan.assignment.choose_follower_unavailable").withStyle(ChatFormatting.GRAY));
            promptPantheonSelection(player, worldData);
            return;
        }
        // A valid choice makes the player a follower and clears the mortal flag.
        data.setFollower(player.getUUID(), selected);
        worldData.setPantheonMortal(player.getUUID(), false);
        player.sendSystemMessage(Component.translatable("cyrivan.assignment.assigned_follower", selected.displayName()));
        GodPlayerStateLogic.refreshPlayerState(player);
    }

    /**
     * Only gods are affected. A god killed by another god becomes that god's follower; any other
     * death leaves the victim as a follower of its own former type. Example: a FIRE god killed by
     * a WATER god joins WATER, and if no FIRE god remains afterwards, a FIRE follower is promoted.
     */
    private static void handleAssimilationDeath(ServerPlayer victim,
                                                LivingDeathEvent event,
                                                CyriVanSavedData data,
                                                CyriVanWorldData worldData,
                                                CyriVanSavedData.DivineAlignment victimAlignment) {
        if (victimAlignment.role() != DivineRole.GOD) {
            return;
        }

        boolean assimilated = tryAssimilate(victim, event, data, worldData, victimAlignment);
        if (!assimilated) {
            data.setFollower(victim.getUUID(), victimAlignment.godType());
            worldData.setPantheonMortal(victim.getUUID(), false);
        }

        // The victim is excluded, so a demoted god cannot be picked straight back as its own
        // successor.
        maybePromoteAssimilationSuccessor(victim.serverLevel().getServer(), data, worldData, victimAlignment.godType(), victim.getUUID());
    }

    /**
     * Returns true only when the death's source entity is a server player holding a god role; the
     * victim then follows the killer's type, both sides get a message, and the killer's HUD is
     * resynced. Nothing is changed when it returns false.
     */
    private static boolean tryAssimilate(ServerPlayer victim,
                                         LivingDeathEvent event,
                                         CyriVanSavedData data,
                                         CyriVanWorldData worldData,
                                         CyriVanSavedData.DivineAlignment victimAlignment) {
        if (event == null || victimAlignment.role() != DivineRole.GOD) {
            return false;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || killer.level().isClientSide) {
            return false;
        }
        CyriVanSavedData.DivineAlignment killerAlignment = data.getAlignment(killer.getUUID()).orElse(null);
        if (killerAlignment == null || killerAlignment.role() != DivineRole.GOD) {
            return false;
        }

        data.setFollower(victim.getUUID(), killerAlignment.godType());
        worldData.setPantheonMortal(victim.getUUID(), false);
        victim.sendSystemMessage(Component.translatable("cyrivan.assimilation.subjugated", killer.getName(), killerAlignment.godType().displayName()));
        killer.sendSystemMessage(Component.translatable("cyrivan.assimilation.conquered", victim.getName(), killerAlignment.godType().displayName()));
        GodPlayerStateLogic.syncHud(killer, data);
        return true;
    }

    /**
     * Fills an empty god slot of godType from its followers. It does nothing while any player
     * still holds that god role or when no eligible follower exists; an offline successor is
     * recorded in data but is messaged and refreshed only if online.
     */
    private static void maybePromoteAssimilationSuccessor(MinecraftServer server,
                                                          CyriVanSavedData data,
                                                          CyriVanWorldData worldData,
                                                          GodType godType,
                                                          UUID excludedPlayerId) {
        if (hasGodOfType(data, godType)) {
            return;
        }

        UUID successorId = chooseAssimilationSuccessor(server, data, godType, excludedPlayerId);
        if (successorId == null) {
            return;
        }

        data.setGod(successorId, godType);
        worldData.setPantheonMortal(successorId, false);
        ServerPlayer successor = server.getPlayerList().getPlayer(successorId);
        if (successor != null) {
            successor.sendSystemMessage(Component.translatable("cyrivan.assignment.assigned_god", godType.displayName()));
            GodPlayerStateLogic.refreshPlayerState(successor);
        }
    }

    private static boolean hasGodOfType(CyriVanSavedData data, GodType godType) {
        for (CyriVanSavedData.DivineAlignment alignment : data.assignmentsView().values()) {
            if (alignment.role() == DivineRole.GOD && alignment.godType() == godType) {
                return true;
            }
        }
        return false;
    }

    private static UUID chooseAssimilationSuccessor(MinecraftServer server,
                                                    CyriVanSavedData data,
                                                    GodType godType,
                                                    UUID excludedPlayerId) {
        // Copied into a new set, so removing the excluded player cannot alter the set that data
        // returned.
        Set<UUID> followers = new HashSet<>(data.getFollowersOf(godType));
        followers.remove(excludedPlayerId);
        if (followers.isEmpty()) {
            return null;
        }
        // Online followers win, in player-list order; only when none is online is an offline
        // follower taken, and which one depends on HashSet iteration order.
        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            if (followers.contains(onlinePlayer.getUUID())) {
                return onlinePlayer.getUUID();
            }
        }
        return followers.iterator().next();
    }

    /**
     * False for a missing event, a killer that is not a server player, or a self-inflicted death;
     * otherwise true exactly when the killer currently holds a god role of any type.
     */
    private static boolean wasSlainByAnotherGod(LivingDeathEvent event, CyriVanSavedData data, ServerPlayer victim) {
        if (event == null || !(event.getSource().getEntity() instanceof ServerPlayer killer) || killer.level().isClientSide) {
            return false;
        }
        if (killer.getUUID().equals(victim.getUUID())) {
            return false;
        }
        CyriVanSavedData.DivineAlignment killerAlignment = data.getAlignment(killer.getUUID()).orElse(null);
        return killerAlignment != null && killerAlignment.role() == DivineRole.GOD;
    }

    /**
     * Choosable divinities that no god currently holds, in worldData's order. Example: choosable
     * LIFE, FIRE and WATER with a FIRE god on record gives LIFE and WATER.
     */
    private static List<GodType> getAutoAssignableDivinities(CyriVanSavedData data, CyriVanWorldData worldData) {
        EnumSet<GodType> occupiedGodTypes = EnumSet.noneOf(GodType.class);
        for (CyriVanSavedData.DivineAlignment alignment : data.assignmentsView().values()) {
            if (alignment.role() == DivineRole.GOD) {
                occupiedGodTypes.add(alignment.godType());
            }
        }
        return worldData.choosableDivinities().stream()
                .filter(godType -> !occupiedGodTypes.contains(godType))
                .toList();
    }

    /**
     * The complement of getAutoAssignableDivinities within the choosable list: only types that
     * already have a god can be joined, so the same example gives just FIRE, and a world with no
     * gods gives an empty list.
     */
    private static List<GodType> getJoinablePantheonGods(CyriVanSavedData data, CyriVanWorldData worldData) {
        EnumSet<GodType> occupiedGodTypes = EnumSet.noneOf(GodType.class);
        for (CyriVanSavedData.DivineAlignment alignment : data.assignmentsView().values()) {
            if (alignment.role() == DivineRole.GOD) {
                occupiedGodTypes.add(alignment.godType());
            }
        }
        return worldData.choosableDivinities().stream()
                .filter(occupiedGodTypes::contains)
                .toList();
    }

    private static Optional<GodType> randomAutoAssignableDivinity(CyriVanSavedData data, CyriVanWorldData worldData) {
        List<GodType> available = getAutoAssignableDivinities(data, worldData);
        if (available.isEmpty()) {
            return Optional.empty();
        }
        // Uniform pick; the empty check above keeps nextInt from receiving a bound of zero, which
        // would throw.
        return Optional.of(available.get(ThreadLocalRandom.current().nextInt(available.size())));
    }

    /**
     * Data is written before refreshPlayerState, so the refresh runs after the new god role is
     * stored.
     */
    private static void assignGod(ServerPlayer player, CyriVanSavedData data, CyriVanWorldData worldData, GodType godType, String messageKey) {
        data.setGod(player.getUUID(), godType);
        worldData.setPantheonMortal(player.getUUID(), false);
        player.sendSystemMessage(Component.translatable(messageKey, godType.displayName()));
        CyriVan.LOGGER.info("Assigned {} as god to {}", godType.id(), player.getGameProfile().getName());
        GodPlayerStateLogic.refreshPlayerState(player);
    }

    private static void promptPantheonSelection(ServerPlayer player, CyriVanWorldData worldData) {
        // Loads saved data from the player's level itself, so callers pass only world data; the
        // sent list holds the ids of types that already have a god.
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        List<GodType> choices = getJoinablePantheonGods(data, worldData);
        List<String> availableIds = choices.stream().map(GodType::id).toList();
        CyriVanNetwork.sendToPlayer(player, new OpenPantheonSelectionPacket(availableIds, true));
    }

    private static void clearFollowersOfFallenGod(MinecraftServer server,
                                                  CyriVanSavedData data,
                                                  GodType godType,
                                                  UUID fallenGodId) {
        // Followers are looked up before their records are cleared. Only online followers are
        // notified, skipping the fallen god, and offline ones lose the role without a message.
        Set<UUID> followers = data.getFollowersOf(godType);
        data.clearFollowersOf(godType);
        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            if (onlinePlayer.getUUID().equals(fallenGodId)) {
                continue;
            }
            if (followers.contains(onlinePlayer.getUUID())) {
                onlinePlayer.sendSystemMessage(Component.translatable("cyrivan.assignment.god_fell", godType.displayName()));
            }
        }
    }

    /**
     * Shows every online player a dark red title naming the fallen type. The animation packet goes
     * first and sets a 10-tick fade-in, 80 ticks on screen and a 20-tick fade-out for the text
     * that follows.
     */
    private static void announceFallenGod(MinecraftServer server, GodType godType) {
        Component title = Component.translatable("cyrivan.god.fallen.title", godType.displayName()).withStyle(ChatFormatting.DARK_RED);
        Component subtitle = Component.translatable("cyrivan.god.fallen.subtitle");
        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            onlinePlayer.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
            onlinePlayer.connection.send(new ClientboundSetTitleTextPacket(title));
            onlinePlayer.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        }
    }

    /**
     * The null player argument plays the sound for everyone in range, and a volume above 1 widens
     * that range. Particles are centred on the block and raised one block: a 2-particle explosion
     * burst, then a wide cloud of 80 dragon breath particles.
     */
    private static void playDragonUndeath(ServerLevel level, BlockPos pos) {
        level.playSound(null, pos, SoundEvents.ENDER_DRAGON_DEATH, SoundSource.HOSTILE, 8.0F, 1.0F);
        GodEvents.broadcastServerParticles(level, ParticleTypes.EXPLOSION_EMITTER, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 2, 0.2, 0.4, 0.2, 0.0);
        GodEvents.broadcastServerParticles(level, ParticleTypes.DRAGON_BREATH, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 80, 1.3, 1.0, 1.3, 0.03);
    }
}
