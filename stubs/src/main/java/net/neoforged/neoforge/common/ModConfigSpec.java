// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A built set of config values. Each value holds its default until set; get() returns the value
 * now held. Values are kept by their dotted path (the pushed sections plus the name).
 */
public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public ConfigValue<?> getValue(String path) {
        return values.get(path);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String[] pendingComment = new String[0];
        /**
         * No method sets this to true, so each value gets needsRestart false, unlike NeoForge,
         * whose worldRestart() and gameRestart() mark values.
         */
        private boolean pendingRestart;

        public Builder comment(String comment) {
            this.pendingComment = new String[] { comment };
            return this;
        }

        public Builder comment(String... comment) {
            this.pendingComment = comment;
            return this;
        }

        /**
         * The key is dropped in this stub, while NeoForge keeps it for the config screen.
         */
        public Builder translation(String translationKey) {
            return this;
        }

        public Builder push(String name) {
            for (String part : name.split("\\.")) {
                path.add(part);
            }
            // A comment given before push is discarded here, whereas NeoForge attaches it to the
            // section.
            pendingComment = new String[0];
            return this;
        }

        public Builder push(List<String> names) {
            path.addAll(names);
            pendingComment = new String[0];
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
            }
            for (int i = 0; i < count; i++) {
                path.remove(path.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            String full = fullPath(name);
            value.path = full;
            value.comment = pendingComment;
            value.needsRestart = pendingRestart;
            pendingComment = new String[0];
            pendingRestart = false;
            values.put(full, value);
            return value;
        }

        private String fullPath(String name) {
            if (path.isEmpty()) {
                return name;
            }
            return String.join(".", path) + "." + name;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(path, new ConfigValue<>(() -> defaultValue, null));
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier) {
            return add(path, new ConfigValue<>(defaultSupplier, null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(() -> defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(() -> defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, new LongValue(() -> defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(() -> defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final java.util.function.UnaryOperator<T> clamp;
        String path = "";
        String[] comment = new String[0];
        boolean needsRestart;
        private T value;
        private boolean set;

        ConfigValue(Supplier<T> defaultSupplier, java.util.function.UnaryOperator<T> clamp) {
            this.defaultSupplier = defaultSupplier;
            this.clamp = clamp;
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        public String getComment() {
            return String.join("\n", comment);
        }

        @Override
        public T get() {
            // Before any set, the default is returned; NeoForge instead throws when the config is
            // not loaded.
            return set ? value : defaultSupplier.get();
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            this.value = clamp == null || value == null ? value : clamp.apply(value);
            this.set = true;
        }

        /**
         * Does nothing in this stub, while NeoForge writes the value to the config file.
         */
        public void save() {
        }

    }

    public static class BooleanValue extends ConfigValue<Boolean> implements java.util.function.BooleanSupplier {
        BooleanValue(Supplier<Boolean> defaultSupplier) {
            super(defaultSupplier, null);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

    }

    public static class IntValue extends ConfigValue<Integer> implements java.util.function.IntSupplier {
        private final int min;
        private final int max;

        IntValue(Supplier<Integer> defaultSupplier, int min, int max) {
            super(defaultSupplier, v -> Math.max(min, Math.min(max, v)));
            this.min = min;
            this.max = max;
        }

        @Override
        public int getAsInt() {
            return get();
        }

    }

    public static class LongValue extends ConfigValue<Long> implements java.util.function.LongSupplier {
        LongValue(Supplier<Long> defaultSupplier, long min, long max) {
            super(defaultSupplier, v -> Math.max(min, Math.min(max, v)));
        }

        @Override
        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements java.util.function.DoubleSupplier {
        private final double min;
        private final double max;

        DoubleValue(Supplier<Double> defaultSupplier, double min, double max) {
            super(defaultSupplier, v -> Math.max(min, Math.min(max, v)));
            this.min = min;
            this.max = max;
        }

        @Override
        public double getAsDouble() {
            return get();
        }

    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(Supplier<T> defaultSupplier) {
            super(defaultSupplier, null);
        }
    }
}
