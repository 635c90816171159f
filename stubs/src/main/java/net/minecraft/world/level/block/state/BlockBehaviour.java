// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The overridable behaviour of a block; BlockState forwards to it. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean isRandomlyTicking;
    protected final SoundType soundType;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
    }

    public Properties properties() { return properties; }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }
    protected MapCodec<? extends Block> codec() { return null; }

    protected abstract Block asBlock();

    /** The block's loot table key: <namespace>:blocks/<path> (none when built with noLootTable). */
    public final net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() {
        net.minecraft.resources.ResourceLocation key = BuiltInRegistries.BLOCK.getKey(asBlock());
        net.minecraft.resources.ResourceLocation id = !properties.hasLootTable || key == null
                ? net.minecraft.resources.ResourceLocation.withDefaultNamespace("empty")
                : net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "blocks/" + key.getPath());
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, id);
    }

    // ---- hooks (overridden by blocks) ----
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) { return InteractionResult.PASS; }
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return getCollisionShape(state, level, pos, context); }
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return state.getShape(level, pos); }
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) { return getCollisionShape(state, level, pos, CollisionContext.empty()); }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected boolean isRandomlyTicking(BlockState state) { return isRandomlyTicking; }
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }
    /**
     * Here the result is always 1/speed/30, with 1 for a speed of 0 and 0 for any negative speed;
     * Minecraft instead scales by the player's mining speed for this state and divides by 30 only
     * when the player has the right tool for drops, else by 100, giving 0 only for -1. For
     * example, a speed of 1.5 gives 1/45 per tick here whatever the tool.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float speed = state.getDestroySpeed(level, pos);
        if (speed < 0.0F) return 0.0F;
        if (speed == 0.0F) return 1.0F;
        return 1.0F / speed / 30.0F;
    }
    protected long getSeed(BlockState state, BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return properties.replaceable; }
    protected boolean canBeReplaced(BlockState state, Fluid fluid) { return properties.replaceable || !state.isSolid(); }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos)) return 15;
        return state.propagatesSkylightDown(level, pos) ? 0 : 1;
    }
    /**
     * Tests canOcclude in this stub, while Minecraft by default tests whether the state's shape is
     * a full block, so a full cube built with noOcclusion lets skylight through here but not in
     * the game, and an occluding shape smaller than a block does the reverse.
     */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.canOcclude() && state.getFluidState().isEmpty();
    }
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {}
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) { return false; }
    protected float getMaxHorizontalOffset() { return 0.25F; }
    protected float getMaxVerticalOffset() { return 0.2F; }

    /** The state's own entries, kept by BlockState. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        private final int lightEmission;
        private final boolean isAir;
        private final boolean canOcclude;
        private final float destroySpeed;
        private final boolean requiresCorrectToolForDrops;

        protected BlockStateBase(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
            Properties p = owner.properties();
            this.lightEmission = 0;
            this.isAir = p.isAir;
            this.canOcclude = p.canOcclude;
            this.destroySpeed = p.destroyTime;
            this.requiresCorrectToolForDrops = p.requiresCorrectToolForDrops;
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
        public boolean is(TagKey<Block> tag, java.util.function.Predicate<BlockStateBase> predicate) { return is(tag) && predicate.test(this); }
        public boolean is(net.minecraft.core.Holder<Block> holder) { return holder.value() == owner; }
        public boolean is(net.minecraft.resources.ResourceKey<Block> key) { return key.location().equals(BuiltInRegistries.BLOCK.getKey(owner)); }
        public boolean isAir() { return isAir; }
        public boolean canOcclude() { return canOcclude; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }
        public boolean requiresCorrectToolForDrops() { return requiresCorrectToolForDrops; }
        public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(asState()); }
        public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return destroySpeed; }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        public SoundType getSoundType() { return owner.getSoundType(asState()); }
        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return owner.getSoundType(asState(), level, pos, entity); }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        /**
         * Recomputed on every call in this stub, while Minecraft caches it per state and also
         * counts a shape as solid when its height reaches a full block. For example, a full-height
         * post 2/16 wide has sides 0.125, 1 and 0.125, averaging about 0.417, so it is not solid
         * here but is solid in the game.
         */
        public boolean isSolid() { return owner.properties().forceSolidOn || (!owner.properties().forceSolidOff && hasCollisionBox()); }
        private boolean hasCollisionBox() {
            VoxelShape shape = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            return !shape.isEmpty() && shape.bounds().getSize() >= 0.7291666666666666D;
        }
        public boolean liquid() { return owner.properties().liquid; }
        /**
         * Only cobweb is excluded in this stub; Minecraft also excludes the bamboo sapling.
         */
        public boolean blocksMotion() { return !is(net.minecraft.world.level.block.Blocks.COBWEB) && isSolid(); }
        public boolean ignitedByLava() { return owner.properties().ignitedByLava; }
        public boolean canBeReplaced() { return owner.properties().replaceable; }
        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }
        public boolean canBeReplaced(Fluid fluid) { return owner.canBeReplaced(asState(), fluid); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(asState(), level, pos, context); }
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(asState(), level, pos, context); }
        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.getInteractionShape(asState(), level, pos); }
        public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(asState(), level, pos); }
        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(asState(), level, pos); }
        public VoxelShape getFaceOcclusionShape(BlockGetter level, BlockPos pos, Direction direction) { return getOcclusionShape(level, pos).getFaceShape(direction); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return Block.isShapeFullBlock(getCollisionShape(level, pos)); }
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude && Block.isShapeFullBlock(getOcclusionShape(level, pos)); }
        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }
        public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(asState(), level, pos); }
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return Block.isFaceFull(getBlockSupportShape(level, pos), face); }
        /**
         * The support type is ignored in this stub and every check is the full-face one; Minecraft
         * tests CENTER against a small central column and RIGID against a face with a hollow
         * middle, so a shape covering only the middle of the top face passes CENTER in the game
         * but fails here.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face, net.minecraft.world.level.block.SupportType type) { return isFaceSturdy(level, pos, face); }
        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties().isSuffocating.test(asState(), level, pos); }
        public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties().isViewBlocking.test(asState(), level, pos); }
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties().isRedstoneConductor.test(asState(), level, pos); }
        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) { return owner.properties().isValidSpawn.test(asState(), level, pos, type); }
        public Vec3 getOffset(BlockGetter level, BlockPos pos) {
            OffsetType type = owner.properties().offsetType;
            if (type == OffsetType.NONE) return Vec3.ZERO;
            // The seed here comes from the full position, y included, and through the overridable
            // getSeed; Minecraft seeds the offset with y fixed at 0, so blocks stacked in one
            // column share an offset in the game but differ here.
            long seed = getSeed(pos);
            float h = owner.getMaxHorizontalOffset();
            double x = Math.max(-h, Math.min(h, ((seed & 15L) / 15.0F - 0.5D) * 0.5D));
            double z = Math.max(-h, Math.min(h, ((seed >> 8 & 15L) / 15.0F - 0.5D) * 0.5D));
            double y = type == OffsetType.XYZ ? ((seed >> 4 & 15L) / 15.0F - 1.0D) * owner.getMaxVerticalOffset() : 0.0D;
            return new Vec3(x, y, z);
        }
        public long getSeed(BlockPos pos) { return owner.getSeed(asState(), pos); }
        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }
        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }
        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean moved) { owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, moved); }
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) { owner.onPlace(asState(), level, pos, oldState, moved); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(asState(), level, pos, newState, moved); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }
        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit); }
        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }
        public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(asState(), level, pos); }
        public boolean isSignalSource() { return owner.isSignalSource(asState()); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }
        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(asState(), level, pos, id, param); }
        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) { owner.spawnAfterBreak(asState(), level, pos, tool, dropXp); }
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
            return owner instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, asState(), type) : null;
        }
        // NeoForge's block-state extension methods.
        public PathType getBlockPathType(BlockGetter level, BlockPos pos, Mob mob) { return owner.getBlockPathType(asState(), level, pos, mob); }
        public PathType getAdjacentBlockPathType(BlockGetter level, BlockPos pos, Mob mob, PathType originalType) { return owner.getAdjacentBlockPathType(asState(), level, pos, mob, originalType); }
        public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) { return owner.canEntityDestroy(asState(), level, pos, entity); }
        public float getFriction(LevelReader level, BlockPos pos, Entity entity) { return owner.getFriction(); }
        public float getExplosionResistance(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) { return owner.getExplosionResistance(); }
    }

    public enum OffsetType { NONE, XZ, XYZ }

    @FunctionalInterface
    public interface StatePredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos); }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> { boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument); }

    /** The settings a block is built with. */
    public static class Properties {
        public Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        public boolean hasCollision = true;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public float explosionResistance;
        public float destroyTime;
        public boolean requiresCorrectToolForDrops;
        public boolean isRandomlyTicking;
        public float friction = 0.6F;
        public float speedFactor = 1.0F;
        public float jumpFactor = 1.0F;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean ignitedByLava;
        public boolean liquid;
        public boolean forceSolidOff;
        public boolean forceSolidOn;
        public boolean replaceable;
        public boolean dynamicShape;
        public boolean hasLootTable = true;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public OffsetType offsetType = OffsetType.NONE;
        public StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> s.isFaceSturdy(l, p, Direction.UP) && s.getLightEmission() < 14;
        public StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
        public StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        public StatePredicate isViewBlocking = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);

        private Properties() {}

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = ofLegacyCopy(block);
            Properties o = block.properties;
            p.jumpFactor = o.jumpFactor; p.isRedstoneConductor = o.isRedstoneConductor; p.isValidSpawn = o.isValidSpawn;
            p.isSuffocating = o.isSuffocating; p.isViewBlocking = o.isViewBlocking; p.forceSolidOff = o.forceSolidOff;
            p.forceSolidOn = o.forceSolidOn; p.pushReaction = o.pushReaction; p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.offsetType = o.offsetType; p.ignitedByLava = o.ignitedByLava; p.liquid = o.liquid; p.replaceable = o.replaceable;
            return p;
        }
        public static Properties ofLegacyCopy(BlockBehaviour block) {
            Properties p = new Properties();
            Properties o = block.properties;
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance; p.hasCollision = o.hasCollision;
            p.isRandomlyTicking = o.isRandomlyTicking; p.lightEmission = o.lightEmission; p.mapColor = o.mapColor;
            p.soundType = o.soundType; p.friction = o.friction; p.speedFactor = o.speedFactor; p.dynamicShape = o.dynamicShape;
            p.canOcclude = o.canOcclude; p.isAir = o.isAir; p.hasLootTable = o.hasLootTable;
            return p;
        }
        public Properties mapColor(MapColor color) { this.mapColor = s -> color; return this; }
        public Properties mapColor(Function<BlockState, MapColor> color) { this.mapColor = color; return this; }
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties friction(float f) { this.friction = f; return this; }
        public Properties speedFactor(float f) { this.speedFactor = f; return this; }
        public Properties jumpFactor(float f) { this.jumpFactor = f; return this; }
        public Properties sound(SoundType type) { this.soundType = type; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        public Properties strength(float destroyTime, float resistance) { return destroyTime(destroyTime).explosionResistance(resistance); }
        public Properties strength(float value) { return strength(value, value); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties dynamicShape() { this.dynamicShape = true; return this; }
        public Properties noLootTable() { this.hasLootTable = false; return this; }
        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }
        public Properties forceSolidOff() { this.forceSolidOff = true; return this; }
        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; }
        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties destroyTime(float t) { this.destroyTime = t; return this; }
        public Properties explosionResistance(float r) { this.explosionResistance = Math.max(0.0F, r); return this; }
        public Properties offsetType(OffsetType type) { this.offsetType = type; return this; }
        /**
         * Does nothing in this stub; Minecraft turns off the terrain particles shown when the
         * block is hit or broken.
         */
        public Properties noTerrainParticles() { return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
    }
}
