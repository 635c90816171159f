// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus events: tint handlers for blocks and items. */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors;

        public Block() {
            this(new LinkedHashMap<>());
        }

        public Block(Map<net.minecraft.world.level.block.Block, BlockColor> colors) {
            this.colors = colors;
        }

        /**
         * Each block maps to the handler in this event's own map, a later call overriding an
         * earlier one, whereas NeoForge registers it into the game's BlockColors.
         */
        public void register(BlockColor blockColor, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) {
                colors.put(block, blockColor);
            }
        }

        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors;

        public Item() {
            this(new LinkedHashMap<>());
        }

        public Item(Map<net.minecraft.world.item.Item, ItemColor> colors) {
            this.colors = colors;
        }

        /**
         * Keys by each asItem() in this map, while NeoForge registers into ItemColors.
         */
        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item.asItem(), itemColor);
            }
        }

        public Map<net.minecraft.world.item.Item, ItemColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }
}
