// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * An entity's synched values by accessor id. Values are defined once by the entity's
 * defineSynchedData through a Builder; set() keeps the new value, marks it dirty and tells the
 * holder.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();
    public static final int MAX_ID_VALUE = 254;

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    /** A new accessor id for the class, after every id its superclasses took. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(clazz)) {
            id = ID_REGISTRY.get(clazz) + 1;
        } else {
            id = 0;
            for (Class<?> parent = clazz.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
                if (ID_REGISTRY.containsKey(parent)) { id = ID_REGISTRY.get(parent) + 1; break; }
            }
        }
        if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
        ID_REGISTRY.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = items.get(accessor.id());
        if (item == null) throw new IllegalArgumentException("Data value id " + accessor.id() + " was not defined for " + entity.getClass().getName());
        return (DataItem<T>) item;
    }

    public boolean has(EntityDataAccessor<?> accessor) { return items.containsKey(accessor.id()); }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).getValue(); }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            entity.onSyncedDataUpdated(accessor);
            item.setDirty(true);
            isDirty = true;
        }
    }

    public boolean isDirty() { return isDirty; }

    /** The values changed since the last call, and clears the dirty marks. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> list = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.isDirty()) {
                item.setDirty(false);
                list.add(item.value());
            }
        }
        isDirty = false;
        return list;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> list = null;
        for (DataItem<?> item : items.values()) {
            if (!item.isSetToDefault()) {
                if (list == null) list = new ArrayList<>();
                list.add(item.value());
            }
        }
        return list;
    }

    /** Applies values received for this entity (the client side of a sync). */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = items.get(value.id());
            // An id with no defined item is skipped, and the received serializer is never compared
            // with the defined one, whereas the game throws IllegalStateException on a serializer
            // mismatch.
            if (item != null) {
                assign(item, value);
                entity.onSyncedDataUpdated(item.getAccessor());
            }
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> value) {
        item.setValue((T) value.value());
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public void setValue(T value) { this.value = value; }
        public T getValue() { return value; }
        public boolean isDirty() { return dirty; }
        public void setDirty(boolean dirty) { this.dirty = dirty; }
        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }
        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new TreeMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        /**
         * No check is made that every id up to the highest one the entity's class defined has a
         * value. The game's build() throws IllegalStateException when one is missing, while here a
         * missing id only fails later in get or set.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
