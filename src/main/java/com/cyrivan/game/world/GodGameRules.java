/*
 * Registers the integer game rule cyrivanMode, defaulting to the DICTATOR ordinal, and converts
 * between its stored int and GodGameMode. Because the value is an ordinal, reordering the
 * GodGameMode constants changes what saved worlds mean.
 */
package com.cyrivan.game.world;

import com.cyrivan.game.ability.GodGameMode;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

public final class GodGameRules {
    public static final GameRules.Key<GameRules.IntegerValue> MODE = GameRules.register(
            "cyrivanMode", GameRules.Category.PLAYER, GameRules.IntegerValue.create(GodGameMode.DICTATOR.ordinal())
    );

    private GodGameRules() {
    }

    public static GodGameMode getMode(MinecraftServer server) {
        return getMode(server.getGameRules());
    }

    public static GodGameMode getMode(GameRules rules) {
        GameRules.IntegerValue value = rules.getRule(MODE);
        // A missing rule reads as DICTATOR; any stored value goes through GodGameMode.byOrdinal.
        return value == null ? GodGameMode.DICTATOR : GodGameMode.byOrdinal(value.get());
    }

    public static void setMode(GameRules rules, GodGameMode mode) {
        GameRules.IntegerValue value = rules.getRule(MODE);
        if (value != null) {
            value.set(mode.ordinal(), null);
        }
    }
}
