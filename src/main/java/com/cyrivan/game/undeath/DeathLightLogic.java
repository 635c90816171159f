/*
 * Computes a player's light level as the larger of sky light (reduced by the level's sky
 * darkening) and block light. When block light alone would lift the player above 7, it asks
 * DeathLightPolicy for the block light that remains after discounting sources tagged as
 * death-ignored. LoadedView adapts the server level to that search and remembers every state it
 * reads so loss can compare neighbouring occlusion shapes. Results are cached per player for under
 * five ticks, then compared with thresholds: 7 or less is dark and 12 or more is bright.
 */
package com.cyrivan.game.undeath;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;

/** Measures a player's brightness, discounting block light that only comes from ignored light sources. */
public final class DeathLightLogic {
    private static final TagKey<Block> IGNORED = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cyrivan", "death_ignored_light_sources"));

    private record Sample(ResourceKey<Level> dimension, BlockPos pos,
                          long tick,
                          int raw, int effective) {
    }

    /**
     * WeakHashMap keys let a player's entry be dropped once nothing else holds that player object.
     */
    private static final Map<ServerPlayer, Sample> CACHE = new WeakHashMap<>();

    private DeathLightLogic() {
    }

    public static boolean isInDarkness(ServerPlayer player) {
        return brightness(player) <= 7;
    }

    public static boolean isInBrightLight(ServerPlayer player) {
        return brightness(player) >= 12;
    }

    static int brightness(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        int sky = Math.max(0, level.getBrightness(LightLayer.SKY, pos) - level.getSkyDarken());
        int raw = level.getBrightness(LightLayer.BLOCK, pos);
        // No search is needed here because discounting could not change either verdict. If sky
        // light already matches or beats block light, sky light is the result. If block light is
        // at most 7, the result stays dark whatever the search would give. For example, sky 10
        // with block 9 returns 10.
        if (sky >= raw || raw <= 7) {
            return Math.max(sky, raw);
        }
        // Reuse the search result for the same dimension, position and raw light for a few ticks.
        Sample cached = CACHE.get(player);
        long now = level.getGameTime();
        // A sample is reused only for the same dimension, block position and raw block light, and
        // only 0 to 4 ticks after it was taken. For example, a sample taken at tick 200 serves
        // through tick 204 and is recomputed at 205. A clock that moved backwards fails the now >=
        // tick check.
        if (cached != null
                && cached.dimension().equals(level.dimension())
                && cached.pos().equals(pos)
                && now >= cached.tick()
                && now - cached.tick() < 5
                && cached.raw() == raw) {
            return Math.max(sky, cached.effective());
        }
        // Passes 7 as the darkness limit, the same threshold isInDarkness uses.
        int effective = DeathLightPolicy.effectiveBlockLight(new LoadedView(level), pos, 7);
        CACHE.put(player, new Sample(level.dimension(), pos.immutable(), now, raw, effective));
        return Math.max(sky, effective);
    }

    /** Loads a descriptor only for selected cells and obtains per-step occlusion from adjacent states. */
    private static final class LoadedView implements DeathLightPolicy.View {
        private final ServerLevel level;
        private final Map<BlockPos, BlockState> states = new HashMap<>();

        LoadedView(ServerLevel level) {
            this.level = level;
        }

        @Override
        public DeathLightPolicy.Cell cell(BlockPos pos) {
            // An unloaded position yields null, and the search then stops and keeps the raw light.
            if (!level.isLoaded(pos)) {
                return null;
            }
            BlockState state = level.getBlockState(pos);
            // The state is recorded so loss can look it up later. The search reads every position
            // through cell before asking for the loss into it.
            states.put(pos, state);
            return new DeathLightPolicy.Cell(
                    level.getBrightness(LightLayer.BLOCK, pos),
                    state.getLightEmission(level, pos),
                    state.is(IGNORED));
        }

        @Override
        public int loss(BlockPos receiver, BlockPos source, Direction towardSource) {
            BlockState from = states.get(source);
            BlockState to = states.get(receiver);
            if (Shapes.faceShapeOccludes(
                    LightEngine.getOcclusionShape(level, source, from, towardSource.getOpposite()),
                    LightEngine.getOcclusionShape(level, receiver, to, towardSource))) {
                return 16;
            }
            return Math.max(1, to.getLightBlock(level, receiver));
        }
    }
}
