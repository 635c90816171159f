// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A count of an item with its data components. */
public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private final PatchedDataComponentMap components;
    private int popTime;
    private Entity entityRepresentation;

    private ItemStack(Void unused) { this.item = null; this.components = new PatchedDataComponentMap(DataComponentMap.EMPTY); }

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this(item.asItem(), count, new PatchedDataComponentMap(item.asItem().components())); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }
    private ItemStack(Item item, int count, PatchedDataComponentMap components) { this.item = item; this.count = count; this.components = components; }

    // ---- identity ----
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    public boolean is(Predicate<Holder<Item>> predicate) { return predicate.test(getItemHolder()); }
    public boolean is(HolderSet<Item> set) { return set.contains(getItemHolder()); }
    public Stream<TagKey<Item>> getTags() { return getItemHolder().tags(); }

    // ---- count ----
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(getCount() + n); }
    public void shrink(int n) { grow(-n); }
    public void consume(int n, LivingEntity entity) { if (entity == null || !(entity instanceof Player p && p.isCreative())) shrink(n); }
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count, components.copy());
        c.popTime = popTime;
        return c;
    }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }
    @SuppressWarnings("unchecked")
    private static <T> void setRaw(ItemStack stack, DataComponentType<T> type, Object value) { stack.set(type, (T) value); }
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- components ----
    @Override public DataComponentMap getComponents() { return isEmpty() ? DataComponentMap.EMPTY : components; }
    public <T> T set(DataComponentType<? super T> type, T value) { return components.set(type, value); }
    public <T> T remove(DataComponentType<? extends T> type) { return components.remove(type); }
    @SuppressWarnings("unchecked")
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) { return set(type, updater.apply(getOrDefault(type, fallback))); }
    public <T, U> T update(DataComponentType<T> type, T fallback, U extra, BiFunction<T, U, T> updater) { return set(type, updater.apply(getOrDefault(type, fallback), extra)); }

    // ---- damage ----
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity entity, Consumer<Item> onBreak) {
        // Unlike the game, enchantments such as Unbreaking do not first cut the amount, and no
        // advancement trigger fires.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.isCreative()) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // This ignores the slot, does nothing extra when the item breaks, and runs on the client
        // too; the game applies damage only in a server level and reports the break to the entity
        // for that slot.
        hurtAndBreak(amount, null, entity, broken -> {});
    }

    // ---- names ----
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }
    /**
     * This gives a plain bracketed string; the game keeps the name as styled text, coloured by
     * rarity, italic for a custom name, with a hover that shows the item.
     */
    public Component getDisplayName() { return Component.literal("[" + getHoverName().getString() + "]"); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    // ---- enchantments ----
    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
    public boolean isEnchantable() { return getItem().isEnchantable(this) && !isEnchanted(); }
    public void enchant(Holder<Enchantment> enchantment, int level) { EnchantmentHelper.updateEnchantments(this, m -> m.upgrade(enchantment, level)); }

    // ---- use ----
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }
    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }
    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) { if (popTime > 0) popTime--; if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected); }
    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) { return getItem().interactLivingEntity(this, player, target, hand); }
    public boolean hurtEnemy(LivingEntity target, Player attacker) { return getItem().hurtEnemy(this, target, attacker); }
    public void postHurtEnemy(LivingEntity target, Player attacker) { getItem().postHurtEnemy(this, target, attacker); }
    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) { getItem().mineBlock(this, level, state, pos, player); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean canElytraFly(LivingEntity entity) { return getItem().canElytraFly(this, entity); }
    public boolean elytraFlightTick(LivingEntity entity, int flightTicks) { return getItem().elytraFlightTick(this, entity, flightTicks); }
    public ItemStack getCraftingRemainingItem() { return getItem().getCraftingRemainingItem(this); }

    // ---- comparing ----
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.getComponents(), b.getComponents());
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- saving: {id, count, components:{damage, custom_data, custom_name, enchantments, potion}} ----
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = prefix instanceof CompoundTag c ? c : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        // Only damage, custom data, custom name, enchantments and potion are written, with the
        // name as plain text; the game's codec writes every changed component and keeps the name's
        // styling.
        CompoundTag comps = new CompoundTag();
        if (isDamageableItem() && getDamageValue() > 0) comps.putInt("minecraft:damage", getDamageValue());
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) comps.put("minecraft:custom_data", data.copyTag());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) comps.putString("minecraft:custom_name", name.getString());
        ItemEnchantments ench = get(DataComponents.ENCHANTMENTS);
        if (ench != null && !ench.isEmpty()) {
            CompoundTag levels = new CompoundTag();
            for (Holder<Enchantment> e : ench.keySet()) e.unwrapKey().ifPresent(k -> levels.putInt(k.location().toString(), ench.getLevel(e)));
            comps.put("minecraft:enchantments", levels);
        }
        net.minecraft.world.item.alchemy.PotionContents potion = get(DataComponents.POTION_CONTENTS);
        if (potion != null) potion.potion().flatMap(Holder::unwrapKey).ifPresent(k -> comps.putString("minecraft:potion_contents", k.location().toString()));
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        // The registries argument is unused, a 'Count' byte is read when 'count' is absent, and
        // any count is accepted, where the game's codec allows only 1 to 99.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), c.contains("count") ? c.getInt("count") : c.contains("Count") ? c.getByte("Count") : 1);
        CompoundTag comps = c.getCompound("components");
        if (comps.contains("minecraft:damage")) stack.setDamageValue(comps.getInt("minecraft:damage"));
        if (comps.contains("minecraft:custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(comps.getCompound("minecraft:custom_data")));
        if (comps.contains("minecraft:custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(comps.getString("minecraft:custom_name")));
        if (comps.contains("minecraft:enchantments")) {
            CompoundTag levels = comps.getCompound("minecraft:enchantments");
            var lookup = net.minecraft.core.RegistryAccess.BUILTIN.registryOrThrow(Registries.ENCHANTMENT);
            for (String key : levels.getAllKeys()) {
                ResourceLocation eid = ResourceLocation.tryParse(key);
                // Enchantments are looked up in the built-in registry access rather than the one
                // passed in, and unknown enchantment or potion ids are skipped; the game's codec
                // rejects the whole stack on an unknown id.
                if (eid != null) lookup.getHolder(eid).ifPresent(h -> stack.enchant(h, levels.getInt(key)));
            }
        }
        if (comps.contains("minecraft:potion_contents")) {
            ResourceLocation pid = ResourceLocation.tryParse(comps.getString("minecraft:potion_contents"));
            if (pid != null) BuiltInRegistries.POTION.getHolder(pid).ifPresent(h -> stack.set(DataComponents.POTION_CONTENTS, new net.minecraft.world.item.alchemy.PotionContents(h)));
        }
        return Optional.of(stack);
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag == null || tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
