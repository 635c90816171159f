// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla statistics the mod reads and awards. */
public class Stats {
    public static final StatType<ResourceLocation> CUSTOM = makeType("custom", BuiltInRegistries.CUSTOM_STAT);
    public static final StatType<net.minecraft.world.level.block.Block> BLOCK_MINED = makeType("mined", BuiltInRegistries.BLOCK);
    public static final StatType<net.minecraft.world.item.Item> ITEM_CRAFTED = makeType("crafted", BuiltInRegistries.ITEM);
    public static final StatType<net.minecraft.world.item.Item> ITEM_USED = makeType("used", BuiltInRegistries.ITEM);
    public static final StatType<net.minecraft.world.item.Item> ITEM_BROKEN = makeType("broken", BuiltInRegistries.ITEM);
    public static final StatType<net.minecraft.world.item.Item> ITEM_PICKED_UP = makeType("picked_up", BuiltInRegistries.ITEM);
    public static final StatType<net.minecraft.world.item.Item> ITEM_DROPPED = makeType("dropped", BuiltInRegistries.ITEM);
    public static final StatType<net.minecraft.world.entity.EntityType<?>> ENTITY_KILLED = makeType("killed", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<net.minecraft.world.entity.EntityType<?>> ENTITY_KILLED_BY = makeType("killed_by", BuiltInRegistries.ENTITY_TYPE);
    public static final ResourceLocation LEAVE_GAME = makeCustomStat("leave_game");
    public static final ResourceLocation PLAY_TIME = makeCustomStat("play_time");
    public static final ResourceLocation DEATHS = makeCustomStat("deaths");
    public static final ResourceLocation MOB_KILLS = makeCustomStat("mob_kills");
    public static final ResourceLocation PLAYER_KILLS = makeCustomStat("player_kills");
    public static final ResourceLocation DAMAGE_DEALT = makeCustomStat("damage_dealt");
    public static final ResourceLocation DAMAGE_TAKEN = makeCustomStat("damage_taken");
    public static final ResourceLocation JUMP = makeCustomStat("jump");

    /**
     * No StatFormatter is kept here; Minecraft registers each custom stat with one, for example
     * play_time as time and damage_dealt and damage_taken divided by ten.
     */
    private static ResourceLocation makeCustomStat(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
        CUSTOM.get(id);
        return id;
    }
    private static <T> StatType<T> makeType(String name, Registry<T> registry) {
        return Registry.register(BuiltInRegistries.STAT_TYPE, ResourceLocation.withDefaultNamespace(name), new StatType<>(registry));
    }
}
