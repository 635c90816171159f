// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.server.MinecraftServer;

/** Game rules: keys are registered statically; each GameRules instance holds a value for every rule registered when it was made, and no others. */
public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = register("doEntityDrops", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", Category.CHAT, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = register("sendCommandFeedback", Category.CHAT, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = register("doImmediateRespawn", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_FALL_DAMAGE = register("fallDamage", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_FIRE_DAMAGE = register("fireDamage", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DROWNING_DAMAGE = register("drowningDamage", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DISABLE_RAIDS = register("disableRaids", Category.MOBS, BooleanValue.create(false));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", Category.UPDATES, IntegerValue.create(3));
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = register("spawnRadius", Category.PLAYER, IntegerValue.create(10));
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = register("maxEntityCramming", Category.MOBS, IntegerValue.create(24));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        synchronized (GameRules.class) { TYPES.forEach((key, type) -> rules.put(key, type.createRule())); }
    }

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (TYPES.containsKey(key)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        TYPES.put(key, type);
        return key;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }
    /**
     * A key this instance lacks gives false here, and 0 in getInt; the real methods fail with a
     * NullPointerException.
     */
    public boolean getBoolean(Key<BooleanValue> key) { BooleanValue v = getRule(key); return v != null && v.get(); }
    public int getInt(Key<IntegerValue> key) { IntegerValue v = getRule(key); return v == null ? 0 : v.get(); }
    public static synchronized java.util.Set<Key<?>> keys() { return new java.util.LinkedHashSet<>(TYPES.keySet()); }
    public GameRules copy() {
        GameRules copy = new GameRules();
        copy.rules.clear();
        rules.forEach((k, v) -> copy.rules.put(k, v.copyForStandIn()));
        return copy;
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;
        public Key(String id, Category category) { this.id = id; this.category = category; }
        public String getId() { return id; }
        public Category getCategory() { return category; }
        public String getDescriptionId() { return "gamerule." + id; }
        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final java.util.function.Supplier<T> constructor;
        Type(java.util.function.Supplier<T> constructor) { this.constructor = constructor; }
        public T createRule() { return constructor.get(); }
    }

    public abstract static class Value<T extends Value<T>> {
        protected abstract T copyForStandIn();
        public abstract String serialize();
        public abstract void deserialize(String value);
        public abstract int getCommandResult();
        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        public BooleanValue(boolean value) { this.value = value; }
        public static Type<BooleanValue> create(boolean initial) { return new Type<>(() -> new BooleanValue(initial)); }
        /**
         * The onChange callback is ignored; the real rule runs it when set is called with a
         * server.
         */
        public static Type<BooleanValue> create(boolean initial, BiConsumer<MinecraftServer, BooleanValue> onChange) { return create(initial); }
        public boolean get() { return value; }
        /**
         * The server is ignored and no change callback runs.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        @Override protected BooleanValue copyForStandIn() { return new BooleanValue(value); }
        @Override public String serialize() { return Boolean.toString(value); }
        @Override public void deserialize(String s) { value = Boolean.parseBoolean(s); }
        @Override public int getCommandResult() { return value ? 1 : 0; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;
        public IntegerValue(int value) { this.value = value; }
        public static Type<IntegerValue> create(int initial) { return new Type<>(() -> new IntegerValue(initial)); }
        /**
         * The onChange callback is ignored, as for BooleanValue.
         */
        public static Type<IntegerValue> create(int initial, BiConsumer<MinecraftServer, IntegerValue> onChange) { return create(initial); }
        public int get() { return value; }
        public void set(int value, MinecraftServer server) { this.value = value; }
        @Override protected IntegerValue copyForStandIn() { return new IntegerValue(value); }
        @Override public String serialize() { return Integer.toString(value); }
        /**
         * Text that is not a number keeps the old value; the real rule sets 0 and logs a warning.
         */
        @Override public void deserialize(String s) { try { value = Integer.parseInt(s); } catch (NumberFormatException ignored) {} }
        @Override public int getCommandResult() { return value; }
    }
}
