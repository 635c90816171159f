// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The potion (and extra effects) in a bottle. */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    public static final int BASE_POTION_COLOR = -13083194;

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) { return potion.isPresent() && (potion.get().equals(other) || potion.get().value() == other.value()); }
    public PotionContents withPotion(Holder<Potion> p) { return new PotionContents(Optional.of(p), customColor, customEffects); }
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> l = new ArrayList<>();
        potion.ifPresent(p -> l.addAll(p.value().getEffects()));
        l.addAll(customEffects);
        return l;
    }
    /**
     * Minecraft blends a colour from the effects when no custom colour is set, but this stub then
     * always gives the base colour.
     */
    public int getColor() { return customColor.orElse(BASE_POTION_COLOR); }
}
