/*
 * Static helpers that gameplay code calls for ally checks against saved god alignments,
 * candle-ring ritual checks, per-player ability cooldowns measured in level game time, essence
 * delivery and territory radius sums. The one piece of mutable state is the cooldown map:
 * startCooldown fills it, the cooldown queries read it, and clearAbilityCooldowns empties it for
 * one player. Alignment and follower data are read from CyriVanSavedData for the given server
 * level, so each result reflects that store at the moment of the call.
 */
package com.cyrivan.game.support;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.undeath.UndeathSummonAllegiance;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Shared gameplay predicates, time/radius calculations, and tiny item mutations used by player,
 * entity, block item, and ability code.
 */
public final class GodSupportLogic {
    /**
     * Maps a player UUID to a map of ability id to the absolute game time when that ability's
     * cooldown ends. Expired entries are not pruned here. They are only overwritten by a later
     * startCooldown or dropped by clearAbilityCooldowns.
     */
    private static final Map<java.util.UUID, Map<String, Long>> ABILITY_COOLDOWNS = new ConcurrentHashMap<>();

    private GodSupportLogic() {
    }

    /**
     * A player target counts as allied when saved data assigns it the Undeath god, whatever the
     * caster's own god is. Any other entity is allied when the owner UUID in its persistent data
     * equals the caster's. Without that tag, the check falls back to
     * UndeathSummonAllegiance.storedOwner, and because equals is called on the caster's UUID, a
     * null stored owner just yields false.
     */
    public static boolean isAlliedWithUndeath(ServerPlayer casterPlayer, LivingEntity target) {
        if (target == null) {
            return false;
        }
        if (target instanceof ServerPlayer targetPlayer) {
            CyriVanSavedData data = CyriVanSavedData.get(casterPlayer.serverLevel());
            return data.getGod(targetPlayer.getUUID()).orElse(null) == GodType.UNDEATH;
        }

        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(GodTuning.undeathMinionOwnerKey())) {
            return casterPlayer.getUUID().equals(UndeathSummonAllegiance.storedOwner(target));
        }

        java.util.UUID owner = data.getUUID(GodTuning.undeathMinionOwnerKey());
        return owner.equals(casterPlayer.getUUID());
    }

    /**
     * This is true only when both players have a saved alignment whose god is Life. A non-player
     * target, including null, fails the instanceof test and yields false.
     */
    public static boolean isAlliedWithLife(ServerPlayer casterPlayer, LivingEntity target) {
        if (target instanceof ServerPlayer targetPlayer) {
            CyriVanSavedData data = CyriVanSavedData.get(casterPlayer.serverLevel());
            CyriVanSavedData.DivineAlignment casterAlignment = data.getAlignment(casterPlayer.getUUID()).orElse(null);
            CyriVanSavedData.DivineAlignment targetAlignment = data.getAlignment(targetPlayer.getUUID()).orElse(null);
            return casterAlignment != null
                    && targetAlignment != null
                    && casterAlignment.godType() == GodType.LIFE
                    && targetAlignment.godType() == GodType.LIFE;
        }
        return false;
    }

    /**
     * Checks the eight blocks around center at the same Y and never inspects center itself. It
     * returns false at the first position that is not a lit candle, so all eight must be lit
     * candles or lit candle cakes.
     */
    public static boolean isLitCandleCircle(Level level, BlockPos center) {
        int[][] offsets = {
                {-1, -1}, {0, -1}, {1, -1},
                {-1, 0},           {1, 0},
                {-1, 1},  {0, 1},  {1, 1}
        };

        for (int[] offset : offsets) {
            BlockPos pos = center.offset(offset[0], 0, offset[1]);
            if (!isLitCandle(level, pos)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Candles report their lit state through AbstractCandleBlock.isLit, while candle cakes are a
     * separate block type whose LIT property is read directly. Any other block counts as unlit.
     */
    private static boolean isLitCandle(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (block instanceof AbstractCandleBlock) {
            return AbstractCandleBlock.isLit(state);
        }
        if (block instanceof CandleCakeBlock) {
            return state.getValue(CandleCakeBlock.LIT);
        }
        return false;
    }

    /**
     * Spawns a lightning bolt centred on the block (x and z offset by 0.5) and marked visual-only.
     * If create returns null, nothing is spawned and no particles follow. Life rituals also
     * broadcast 20 end-rod particles one block above, spread 0.6/0.8/0.6 with speed 0.03.
     */
    public static void strikeRitualLightning(ServerLevel level, BlockPos pos, GodType ritualGod) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) {
            return;
        }

        bolt.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
        if (ritualGod == GodType.LIFE) {
            GodCombatLogic.broadcastServerParticles(
                    level,
                    ParticleTypes.END_ROD,
                    pos.getX() + 0.5D,
                    pos.getY() + 1.0D,
                    pos.getZ() + 0.5D,
                    20,
                    0.6D,
                    0.8D,
                    0.6D,
                    0.03D
            );
        }
    }

    public static void clearAbilityCooldowns(java.util.UUID playerId) {
        ABILITY_COOLDOWNS.remove(playerId);
    }

    /**
     * Removes targetId once its stored expiry tick is at or before currentTick. For example, an
     * expiry of 100 is removed at tick 100 but kept at tick 99. A missing entry is left as it is.
     */
    public static void removeIfExpired(Map<java.util.UUID, Integer> activeEffects, int currentTick, java.util.UUID targetId) {
        Integer expiresAt = activeEffects.get(targetId);
        if (expiresAt != null && expiresAt <= currentTick) {
            activeEffects.remove(targetId);
        }
    }

    public static boolean isOnCooldown(ServerPlayer player, GodAbility ability) {
        return getRemainingCooldownTicks(player, ability) > 0;
    }

    /**
     * Subtracts the player's current level game time from the stored end time. Map.of() as the
     * default means a lookup never creates a per-player map. A missing entry, or an end time
     * already reached, yields 0. For example, an end time of 1200 at time 1150 gives 50. The long
     * difference is capped at Integer.MAX_VALUE before the cast so a huge remainder cannot wrap
     * negative.
     */
    public static int getRemainingCooldownTicks(ServerPlayer player, GodAbility ability) {
        Long expiresAt = ABILITY_COOLDOWNS.getOrDefault(player.getUUID(), Map.of()).get(ability.id());
        if (expiresAt == null) {
            return 0;
        }

        long remaining = expiresAt - player.level().getGameTime();
        return remaining <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    /**
     * Stores the current game time plus the ability's configured cooldown, replacing any earlier
     * end time for the same ability id. The per-player map is created on first use.
     */
    public static void startCooldown(ServerPlayer player, GodAbility ability) {
        ABILITY_COOLDOWNS
                .computeIfAbsent(player.getUUID(), ignored -> new ConcurrentHashMap<>())
                .put(ability.id(), player.level().getGameTime() + ability.configuredCooldownTicks());
    }

    /**
     * Tries to put the stack into the inventory and drops it at the player when add returns false.
     * The translated message is shown in the action bar in both cases.
     */
    public static void giveEssenceToPlayer(ServerPlayer player, ItemStack essence, String translationKey) {
        boolean added = player.getInventory().add(essence);
        if (!added) {
            player.drop(essence, false);
        }

        showTransientPlayerMessage(
                player,
                Component.translatable(translationKey)
        );
    }

    /**
     * Shows routine feedback in the action bar instead of chat.
     */
    public static void showTransientPlayerMessage(ServerPlayer player, Component message) {
        player.displayClientMessage(message, true);
    }

    public static int getConsecratedGroundRadiusCap(ServerLevel level, GodType godType) {
        return GodConfig.territoryBaseRadiusCap(100);
    }

    /**
     * Counts every saved alignment whose god is godType and whose role is FOLLOWER, then adds one
     * per-devotee increment per follower to the base cap. For example, a base of 100, a
     * per-devotee value of 20 and three followers give 100 + 3 × 20 = 160.
     */
    public static int getConsecratedGroundTotalRadiusBudget(ServerLevel level, GodType godType) {
        CyriVanSavedData data = CyriVanSavedData.get(level);
        int followerCount = 0;
        for (CyriVanSavedData.DivineAlignment alignment : data.assignmentsView().values()) {
            if (alignment.godType() == godType && alignment.role() == DivineRole.FOLLOWER) {
                followerCount++;
            }
        }

        return GodConfig.territoryBaseRadiusCap(100)
                + (followerCount * GodConfig.territoryRadiusCapPerDevotee(20));
    }

    /**
     * Converts ticks to seconds at 20 ticks per second with one decimal place. Locale.ROOT keeps
     * the decimal separator a dot, so 30 ticks gives "1.5".
     */
    public static String formatSeconds(int durationTicks) {
        return String.format(Locale.ROOT, "%.1f", durationTicks / 20.0F);
    }

    /**
     * Writes only the remaining ticks of a running effect. For example, an expiry of 140 at tick
     * 100 stores 40. A null or already-passed expiry leaves destination untouched.
     */
    public static void putActiveDuration(Map<String, Integer> destination, String key, Integer expiresAt, int currentTick) {
        if (expiresAt == null || expiresAt <= currentTick) {
            return;
        }

        destination.put(key, expiresAt - currentTick);
    }

    public static boolean isUndead(LivingEntity entity) {
        return entity.getType().is(EntityTypeTags.UNDEAD);
    }

    /**
     * Whether the mob is undead or harmed by healing effects.
     */
    public static boolean isSmiteSensitiveMob(Mob mob) {
        return mob != null && (mob.getType().is(EntityTypeTags.UNDEAD) || mob.isInvertedHealAndHarm());
    }

}
