// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed entity target: a player name, a UUID, or a selector (@p @a @r @s @e @n) with its
 * filters, resolved against the command source when the command runs.
 */
public class EntitySelector {
    public enum Order { ARBITRARY, NEAREST, RANDOM }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final boolean usesSelector;
    private final String playerName;
    private final UUID entityUUID;
    private final Predicate<Entity> predicate;
    private final Order order;

    public EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, boolean usesSelector, String playerName,
            UUID entityUUID, Predicate<Entity> predicate, Order order) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.usesSelector = usesSelector;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.predicate = predicate == null ? entity -> true : predicate;
        this.order = order;
    }

    public int getMaxResults() { return maxResults; }
    public boolean includesEntities() { return includesEntities; }
    public boolean isSelfSelector() { return currentEntity; }
    public boolean usesSelector() { return usesSelector; }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    private boolean matches(Entity entity) {
        return (entity.isAlive() || entity instanceof ServerPlayer) && predicate.test(entity);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) return findPlayers(source);
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) return List.of(entity);
            }
            return List.of();
        }
        // The origin for NEAREST sorting is always the source's own position in this stub; the
        // game first applies any x, y or z given in the selector's options, and the stub has no
        // distance or volume filters of its own beyond the predicate passed in.
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && matches(self) ? List.of(self) : List.of();
        }
        List<Entity> result = new ArrayList<>();
        for (ServerLevel level : source.getServer().getAllLevels()) {
            if (level != source.getLevel() && order == Order.NEAREST) continue;
            for (Entity entity : level.getAllEntities()) {
                if (matches(entity)) result.add(entity);
            }
        }
        return sortAndLimit(origin, result);
    }

    private <T extends Entity> List<T> sortAndLimit(Vec3 origin, List<T> list) {
        switch (order) {
            case NEAREST -> list.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(origin)));
            case RANDOM -> Collections.shuffle(list, new Random());
            default -> { }
        }
        return list.size() > maxResults ? new ArrayList<>(list.subList(0, maxResults)) : list;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        // As in findEntities, any x, y or z from the selector is not applied to this origin.
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer self && matches(self) ? List.of(self) : List.of();
        }
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if ((order != Order.NEAREST || player.level() == source.getLevel()) && matches(player)) result.add(player);
        }
        return sortAndLimit(origin, result);
    }
}
