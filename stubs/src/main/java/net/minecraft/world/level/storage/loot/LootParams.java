// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) { this.level = level; this.params = params; this.luck = luck; }
    public ServerLevel getLevel() { return level; }
    @SuppressWarnings("unchecked") public <T> T getParameter(LootContextParam<T> param) {
        Object v = params.get(param);
        if (v == null) throw new java.util.NoSuchElementException(param.toString());
        return (T) v;
    }
    @SuppressWarnings("unchecked") public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }
    public float getLuck() { return luck; }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;
        public Builder(ServerLevel level) { this.level = level; }
        public ServerLevel getLevel() { return level; }
        public <T> Builder withParameter(LootContextParam<T> param, T value) { params.put(param, value); return this; }
        public <T> Builder withOptionalParameter(LootContextParam<T> param, T value) { if (value == null) params.remove(param); else params.put(param, value); return this; }
        public Builder withLuck(float luck) { this.luck = luck; return this; }
        public LootParams create(LootContextParamSet set) {
            // Checks only required parameters; the game also throws IllegalArgumentException for
            // any parameter the set does not allow.
            for (LootContextParam<?> p : set.getRequired()) if (!params.containsKey(p)) throw new IllegalArgumentException("Missing required parameters: " + p);
            return new LootParams(level, new HashMap<>(params), luck);
        }
    }
}
