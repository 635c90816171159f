// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import java.util.function.Supplier;

public class FlowerPotBlock extends Block {
    private final Supplier<FlowerPotBlock> emptyPot;
    private final Supplier<? extends Block> potted;
    public FlowerPotBlock(Supplier<FlowerPotBlock> emptyPot, Supplier<? extends Block> potted, Properties properties) {
        super(properties); this.emptyPot = emptyPot; this.potted = potted;
    }
    public FlowerPotBlock(Block potted, Properties properties) { this(null, () -> potted, properties); }
    /**
     * Nothing in this stub adds to this map, so getFullPotsView always gives an empty view; the
     * Forge pot fills it through addPlant.
     */
    private final java.util.Map<net.minecraft.resources.ResourceLocation, Supplier<? extends Block>> fullPots = new java.util.HashMap<>();
    public java.util.Map<net.minecraft.resources.ResourceLocation, Supplier<? extends Block>> getFullPotsView() { return java.util.Collections.unmodifiableMap(fullPots); }
    public Block getPotted() { return potted == null ? Blocks.AIR : potted.get(); }
    public FlowerPotBlock getEmptyPot() { return emptyPot == null ? this : emptyPot.get(); }
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return box(5, 0, 5, 11, 6, 11); }
}
