// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Data-pack contents the server reloads; here only loot tables. A table not put by hand is read on
 * first use from {@code data/<ns>/loot_table/<path>.json} on the class path, in a plain form: pools
 * with {@code rolls} (a number or {@code {"min","max"}}) and weighted {@code minecraft:item} entries
 * with an optional {@code minecraft:set_count}; conditions are not read.
 */
public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
        private final Random random = new Random();

        public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.computeIfAbsent(key, this::read); }

        private LootTable read(ResourceKey<LootTable> key) {
            ResourceLocation id = key.location();
            String name = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
            InputStream in = Holder.class.getClassLoader().getResourceAsStream(name);
            if (in == null) return LootTable.EMPTY;
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read loot table " + name, e);
            }
            List<JsonObject> pools = new ArrayList<>();
            if (json.has("pools")) json.getAsJsonArray("pools").forEach(p -> pools.add(p.getAsJsonObject()));
            // The loot params are ignored and every draw comes from this holder's unseeded Random,
            // so a seeded loot context gives no repeatable drops, unlike the game, which draws
            // from the context's random source.
            return new LootTable(params -> {
                List<ItemStack> out = new ArrayList<>();
                for (JsonObject pool : pools) {
                    List<JsonObject> entries = new ArrayList<>();
                    int totalWeight = 0;
                    for (JsonElement e : pool.getAsJsonArray("entries")) {
                        entries.add(e.getAsJsonObject());
                        totalWeight += weight(e.getAsJsonObject());
                    }
                    int rolls = number(pool.get("rolls"));
                    for (int r = 0; r < rolls && totalWeight > 0; r++) {
                        int pick = random.nextInt(totalWeight);
                        for (JsonObject entry : entries) {
                            pick -= weight(entry);
                            if (pick < 0) {
                                out.add(stack(entry));
                                break;
                            }
                        }
                    }
                }
                return out;
            });
        }

        private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }

        private int number(JsonElement value) {
            if (value == null) return 1;
            if (value.isJsonPrimitive()) return (int) Math.floor(value.getAsFloat());
            JsonObject range = value.getAsJsonObject();
            int min = (int) Math.floor(range.get("min").getAsFloat());
            int max = (int) Math.floor(range.get("max").getAsFloat());
            return max <= min ? min : min + random.nextInt(max - min + 1);
        }

        private ItemStack stack(JsonObject entry) {
            // An entry with no name adds an empty stack to the output, whereas the game's empty
            // entry adds nothing.
            if (!entry.has("name")) return ItemStack.EMPTY;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
            int count = 1;
            if (entry.has("functions")) {
                for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject function = f.getAsJsonObject();
                    if (function.get("function").getAsString().endsWith("set_count")) count = number(function.get("count"));
                }
            }
            // A count above the item's stack size stays in one stack, whereas the game splits such
            // stacks.
            return count <= 0 ? ItemStack.EMPTY : new ItemStack(item, count);
        }
    }
}
