// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The brewing mixes: potion + reagent -> potion. */
public class PotionBrewing {
    public static final PotionBrewing EMPTY = new PotionBrewing(List.of());
    private final List<Mix> potionMixes;

    PotionBrewing(List<Mix> potionMixes) { this.potionMixes = potionMixes; }

    public List<Mix> mixes() { return potionMixes; }
    public boolean hasMix(ItemStack potion, ItemStack reagent) {
        PotionContents contents = potion.get(DataComponents.POTION_CONTENTS);
        if (contents == null || contents.potion().isEmpty()) return false;
        // Unlike Minecraft, container mixes never match and the input is not checked to be a
        // bottle item.
        for (Mix m : potionMixes) if (reagent.is(m.ingredient()) && contents.is(m.from())) return true;
        return false;
    }
    public ItemStack mix(ItemStack reagent, ItemStack potion) {
        if (potion.isEmpty()) return potion;
        PotionContents contents = potion.get(DataComponents.POTION_CONTENTS);
        if (contents == null || contents.potion().isEmpty()) return potion;
        for (Mix m : potionMixes) {
            if (reagent.is(m.ingredient()) && contents.is(m.from())) {
                ItemStack result = potion.copy();
                result.set(DataComponents.POTION_CONTENTS, contents.withPotion(m.to()));
                return result;
            }
        }
        return potion;
    }

    public record Mix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {}

    public static class Builder {
        private final List<Mix> mixes = new ArrayList<>();
        public Builder() {}
        /**
         * The feature set is ignored here, while Minecraft drops mixes for features that are not
         * enabled.
         */
        public Builder(Object enabledFeatures) {}
        public Builder addMix(Holder<Potion> input, Item reagent, Holder<Potion> result) { mixes.add(new Mix(input, reagent, result)); return this; }
        public PotionBrewing build() { return new PotionBrewing(List.copyOf(mixes)); }
    }
}
