// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** An item kind. Its default components come from its Properties; stacks add their own. */
public class Item implements ItemLike {
    /** The item of each block (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;
    public static final int MAX_BAR_WIDTH = 13;

    private final DataComponentMap components;
    private final Item craftingRemainingItem;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    public static int getId(Item item) { return item == null ? 0 : BuiltInRegistries.ITEM.getId(item); }
    public static Item byId(int id) { return BuiltInRegistries.ITEM.byId(id); }

    public DataComponentMap components() { return components; }
    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Item asItem() { return this; }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered" : id.toLanguageKey("item");
        }
        return descriptionId;
    }
    public String getDescriptionId() { return getOrCreateDescriptionId(); }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? super.toString() : id.getPath(); }

    // ---- use ----
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (player.canEat(food.canAlwaysEat())) {
                player.startUsingItem(hand);
                return InteractionResultHolder.consume(stack);
            }
            return InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.pass(stack);
    }
    /** Worn items (armour, wings), used: the held stack swaps with what the slot {@code getEquipmentSlotForItem} names wears. */
    protected InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        net.minecraft.world.entity.EquipmentSlot slot = player.getEquipmentSlotForItem(held);
        ItemStack worn = player.getItemBySlot(slot);
        // Unlike the game, this never refuses the swap for a binding curse or for an identical
        // worn stack, and awards no use stat.
        player.setItemSlot(slot, held.copy());
        return InteractionResultHolder.sidedSuccess(worn.copy(), level.isClientSide());
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? entity.eat(level, stack, food) : stack;
    }
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? food.eatDurationTicks() : 0;
    }
    public UseAnim getUseAnimation(ItemStack stack) { return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE; }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {}
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {}
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    /**
     * This always returns true and costs no durability; the game returns false for an item without
     * a tool component, and otherwise, on the server, takes the tool's damage per block unless the
     * block breaks instantly.
     */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) { return true; }

    // ---- tooltips and looks ----
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {}

    // ---- tools ----
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { Tool tool = stack.get(DataComponents.TOOL); return tool != null && tool.isCorrectForDrops(state); }
    public float getDestroySpeed(ItemStack stack, BlockState state) { Tool tool = stack.get(DataComponents.TOOL); return tool != null ? tool.getMiningSpeed(state) : 1.0F; }
    public boolean isEnchantable(ItemStack stack) { return stack.getMaxStackSize() == 1 && stack.has(DataComponents.MAX_DAMAGE); }
    public int getEnchantmentValue() { return 0; }

    // ---- NeoForge item extensions ----
    public boolean canElytraFly(ItemStack stack, LivingEntity entity) { return false; }
    public boolean elytraFlightTick(ItemStack stack, LivingEntity entity, int flightTicks) { return false; }

    public Item getCraftingRemainingItem() { return craftingRemainingItem; }
    public ItemStack getCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem); }

    /** What tooltips may look up. */
    public interface TooltipContext {
        /**
         * EMPTY gives the built-in registries here; in the game its registries are null.
         */
        TooltipContext EMPTY = new TooltipContext() {};

        default HolderLookup.Provider registries() { return RegistryAccess.BUILTIN; }
        default float tickRate() { return 20.0F; }
        default Level level() { return null; }

        static TooltipContext of(Level level) {
            // A context made from a level still reports the built-in registries and 20 ticks per
            // second here, where the game takes both from that level.
            return level == null ? EMPTY : new TooltipContext() { @Override public Level level() { return level; } };
        }
        static TooltipContext of(HolderLookup.Provider registries) {
            return registries == null ? EMPTY : new TooltipContext() { @Override public HolderLookup.Provider registries() { return registries; } };
        }
    }

    /** How to make an item: its default components and crafting remainder. */
    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();
        Item craftingRemainingItem;

        /**
         * Only stack size and rarity are set by default here; the game's Properties start from a
         * fuller common set of components, such as empty lore and enchantments.
         */
        public Properties() {
            components.set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            components.set(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }
        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }
        public Properties craftRemainder(Item item) { this.craftingRemainingItem = item; return this; }
        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }
        public <T> Properties component(DataComponentType<T> type, T value) { components.set(type, value); return this; }
        DataComponentMap buildComponents() { return components.build(); }
    }
}
