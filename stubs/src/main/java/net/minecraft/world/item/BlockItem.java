// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** An item that places a block. */
public class BlockItem extends Item {
    private Block block;
    private final Supplier<Block> lazyBlock;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        this.lazyBlock = null;
        registerBlock(block);
    }

    /** For vanilla block items whose block is looked up by id once the blocks are registered. */
    BlockItem(Supplier<Block> lazyBlock, Properties properties) {
        super(properties);
        this.lazyBlock = lazyBlock;
    }

    private void registerBlock(Block b) { if (b != null) Item.BY_BLOCK.putIfAbsent(b, this); }

    public Block getBlock() {
        if (block == null && lazyBlock != null) {
            block = lazyBlock.get();
            ResourceLocation own = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
            ResourceLocation found = block == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            // A block missing from the registry resolves to air; only the air item owns air.
            if (found != null && (!found.getPath().equals("air") || own == null || own.getPath().equals("air"))) registerBlock(block);
        }
        return block;
    }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    public InteractionResult place(BlockPlaceContext context) {
        if (getBlock() == null || !context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        var snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        // The placing entity's EntityPlaceEvent; a cancelled placement is undone.
        if (!level.isClientSide && net.neoforged.neoforge.event.EventHooks.onBlockPlace(player, snapshot, context.getClickedFace())) {
            snapshot.restore(Block.UPDATE_ALL_IMMEDIATE);
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        updateCustomBlockEntityTag(pos, level, player, stack, state);
        getBlock().setPlacedBy(level, pos, state, player, stack);
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** After placing: lets the item fill the new block entity from the stack; true when it changed something. */
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) { return false; }

    protected BlockState getPlacementState(BlockPlaceContext context) { return getBlock().getStateForPlacement(context); }

    @Override public String getDescriptionId() {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(getBlock());
        return id == null ? super.getDescriptionId() : id.toLanguageKey("block");
    }

    /** Resolves the vanilla block items created by id (the launcher's bootstrap calls this after the blocks are registered). */
    public static void bindVanillaBlockItems() {
        for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) if (item instanceof BlockItem b) b.getBlock();
    }
}
