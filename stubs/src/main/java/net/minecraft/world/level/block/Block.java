// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    public static final float INDESTRUCTIBLE = -1.0F;
    public static final float INSTANT = 0.0F;

    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
        // Every constructed Block, registered or not, gets its state ids here in construction
        // order, while Minecraft numbers states once, by walking the block registry after
        // registration.
        synchronized (STATES_BY_ID) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                IDS_BY_STATE.put(state, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
            }
        }
    }

    @Override protected Block asBlock() { return this; }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        synchronized (STATES_BY_ID) { Integer id = IDS_BY_STATE.get(state); return id == null ? 0 : id; }
    }
    public static BlockState stateById(int id) {
        synchronized (STATES_BY_ID) {
            return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }
    public static boolean isShapeFullBlock(VoxelShape shape) {
        for (net.minecraft.world.phys.AABB b : shape.toAabbs()) {
            // A shape counts as full only if one single box spans the unit cube; Minecraft
            // compares the whole shape with the full cube, so a cube made of several boxes can
            // differ.
            if (b.minX <= 1.0E-7 && b.minY <= 1.0E-7 && b.minZ <= 1.0E-7 && b.maxX >= 1 - 1.0E-7 && b.maxY >= 1 - 1.0E-7 && b.maxZ >= 1 - 1.0E-7) return true;
        }
        return false;
    }
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        VoxelShape f = shape.getFaceShape(face);
        for (net.minecraft.world.phys.AABB b : f.toAabbs()) {
            boolean full = switch (face.getAxis()) {
                case X -> b.minY <= 1.0E-7 && b.maxY >= 1 - 1.0E-7 && b.minZ <= 1.0E-7 && b.maxZ >= 1 - 1.0E-7;
                case Y -> b.minX <= 1.0E-7 && b.maxX >= 1 - 1.0E-7 && b.minZ <= 1.0E-7 && b.maxZ >= 1 - 1.0E-7;
                case Z -> b.minX <= 1.0E-7 && b.maxX >= 1 - 1.0E-7 && b.minY <= 1.0E-7 && b.maxY >= 1 - 1.0E-7;
            };
            if (full) return true;
        }
        return false;
    }
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction face) { return level.getBlockState(pos).isFaceSturdy(level, pos, face); }
    /** A face is drawn unless the neighbour on that side is a full, occluding block. */
    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighborPos) {
        BlockState neighbor = level.getBlockState(neighborPos);
        if (state.getBlock().skipRendering(state, neighbor, face)) return false;
        // The stub ignores this block's own face shape and keeps no per-pair cache; Minecraft also
        // hides a face that a partial occluding neighbour face covers.
        return !(neighbor.canOcclude() && isFaceFull(neighbor.getOcclusionShape(level, neighborPos), face.getOpposite()));
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags) {
        updateOrDestroy(oldState, newState, level, pos, flags, 512);
    }
    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        if (newState != oldState) {
            if (newState.isAir()) {
                if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
            } else {
                level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }
    /** Plain drops: the block's own item, unless it has no loot table or no item. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        Block block = state.getBlock();
        // Minecraft rolls the block's loot table with level, position, block entity, entity and
        // tool; the stub ignores all of these.
        if (!block.properties().hasLootTable) return List.of();
        Item item = block.asItem();
        if (item == null || item == Items.AIR) return List.of();
        List<ItemStack> drops = new ArrayList<>();
        drops.add(new ItemStack(item));
        return drops;
    }
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            for (ItemStack stack : getDrops(state, server, pos, null)) popResource(level, pos, stack);
        }
    }
    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity) {
        if (level instanceof ServerLevel server) {
            for (ItemStack stack : getDrops(state, server, pos, blockEntity)) popResource(server, pos, stack);
        }
    }
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack stack : getDrops(state, server, pos, blockEntity, entity, tool)) popResource(level, pos, stack);
        }
    }
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        double half = 0.25D;
        // Jitter here is ±0.125 per axis, while Minecraft spreads drops by ±0.25.
        double x = pos.getX() + 0.5D + (level.random.nextDouble() - 0.5D) * half;
        double y = pos.getY() + 0.5D + (level.random.nextDouble() - 0.5D) * half - 0.125D;
        double z = pos.getZ() + 0.5D + (level.random.nextDouble() - 0.5D) * half;
        popResource(level, x, y, z, stack);
    }
    public static void popResourceFromFace(Level level, BlockPos pos, Direction face, ItemStack stack) {
        // Minecraft also randomises the two axes across the face and gives the item a velocity out
        // of it; here it sits still at the face centre.
        double x = pos.getX() + 0.5D + face.getStepX() * 0.5D;
        double y = pos.getY() + 0.5D + face.getStepY() * 0.5D;
        double z = pos.getZ() + 0.5D + face.getStepZ() * 0.5D;
        popResource(level, x, y, z, stack);
    }
    private static void popResource(Level level, double x, double y, double z, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty() || !level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)) return;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    // ---- state ----
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public final BlockState withPropertiesOf(BlockState source) {
        BlockState result = defaultBlockState();
        for (net.minecraft.world.level.block.state.properties.Property<?> p : source.getBlock().getStateDefinition().getProperties()) {
            if (result.hasProperty(p)) result = copyProperty(source, result, p);
        }
        return result;
    }
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState from, BlockState to, net.minecraft.world.level.block.state.properties.Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    // ---- identity ----
    @Override public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }
    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }
    public float getExplosionResistance() { return explosionResistance; }
    public float getFriction() { return friction; }
    public SoundType getSoundType(BlockState state) { return soundType; }
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) { return getSoundType(state); }
    @Override public String toString() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {}
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    /**
     * Minecraft also spawns break particles, angers nearby piglins for guarded blocks and emits a
     * block-destroy game event here.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // Minecraft also awards the block-mined stat and adds food exhaustion before dropping.
        dropResources(state, level, pos, blockEntity, player, tool);
    }
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {}
    // NeoForge's block extension.
    public PathType getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, Mob mob) { return null; }
    public PathType getAdjacentBlockPathType(BlockState state, BlockGetter level, BlockPos pos, Mob mob, PathType originalType) { return null; }
    /**
     * NeoForge refuses the ender dragon on dragon-immune blocks and the wither on blocks it cannot
     * destroy; this stub allows every entity.
     */
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return true; }
}
