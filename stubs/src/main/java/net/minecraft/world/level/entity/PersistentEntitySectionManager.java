// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * Entities by chunk, loaded from and saved to a storage. A chunk whose status becomes HIDDEN is unloaded on the
 * next tick: its entities are stored and removed (UNLOADED_TO_CHUNK).
 */
public class PersistentEntitySectionManager<T extends EntityAccess> implements AutoCloseable {
    private final Class<T> entityClass;
    private final LevelCallback<T> callbacks;
    private final EntityPersistentStorage<T> permanentStorage;
    private final Map<UUID, T> knownUuids = new HashMap<>();
    private final Map<Long, List<T>> sections = new LinkedHashMap<>();
    private final Map<Long, Visibility> chunkVisibility = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();
    private final Set<Long> chunksToUnload = new HashSet<>();
    private final Queue<ChunkEntities<T>> loadingInbox = new ConcurrentLinkedQueue<>();

    public PersistentEntitySectionManager(Class<T> entityClass, LevelCallback<T> callbacks, EntityPersistentStorage<T> permanentStorage) {
        this.entityClass = entityClass; this.callbacks = callbacks; this.permanentStorage = permanentStorage;
    }

    public boolean addNewEntity(T entity) { return addEntity(entity, false); }

    private boolean addEntity(T entity, boolean worldGenSpawned) {
        if (knownUuids.containsKey(entity.getUUID())) return false;
        knownUuids.put(entity.getUUID(), entity);
        // Entities are grouped by chunk column only, while Minecraft keys its sections by 16-block
        // cube section, so entities at any height in one column share a list here.
        long key = ChunkPos.asLong(entity.blockPosition());
        sections.computeIfAbsent(key, k -> new ArrayList<>()).add(entity);
        callbacks.onCreated(entity);
        Visibility v = chunkVisibility.getOrDefault(key, Visibility.HIDDEN);
        if (v.isAccessible()) callbacks.onTrackingStart(entity);
        if (v.isTicking() || entity.isAlwaysTicking()) callbacks.onTickingStart(entity);
        return true;
    }

    public void updateChunkStatus(ChunkPos pos, Visibility visibility) {
        long key = pos.toLong();
        Visibility old = chunkVisibility.getOrDefault(key, Visibility.HIDDEN);
        chunkVisibility.put(key, visibility);
        List<T> list = sections.getOrDefault(key, List.of());
        if (!old.isAccessible() && visibility.isAccessible()) list.forEach(callbacks::onTrackingStart);
        if (!old.isTicking() && visibility.isTicking()) list.forEach(callbacks::onTickingStart);
        if (old.isTicking() && !visibility.isTicking()) list.forEach(callbacks::onTickingEnd);
        if (old.isAccessible() && !visibility.isAccessible()) list.forEach(callbacks::onTrackingEnd);
        if (visibility == Visibility.HIDDEN) {
            chunksToUnload.add(key);
        } else {
            chunksToUnload.remove(key);
            requestChunkLoad(key);
        }
    }

    private void requestChunkLoad(long key) {
        if (!loaded.add(key)) return;
        permanentStorage.loadEntities(new ChunkPos(key)).thenAccept(loadingInbox::add);
    }

    private void processPendingLoads() {
        ChunkEntities<T> chunk;
        while ((chunk = loadingInbox.poll()) != null) chunk.getEntities().forEach(e -> addEntity(e, true));
    }

    private void processUnloads() {
        for (Long key : new ArrayList<>(chunksToUnload)) {
            if (processChunkUnload(key)) chunksToUnload.remove(key);
        }
    }

    private boolean processChunkUnload(long chunkPos) {
        boolean stored = storeChunkSections(chunkPos, entity -> entity.getPassengersAndSelf().forEach(this::unloadEntity));
        if (!stored) return false;
        List<T> list = sections.remove(chunkPos);
        if (list != null) for (T e : list) knownUuids.remove(e.getUUID());
        loaded.remove(chunkPos);
        return true;
    }

    private void unloadEntity(EntityAccess entity) {
        entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        if (entityClass.isInstance(entity)) {
            T t = entityClass.cast(entity);
            callbacks.onTickingEnd(t);
            callbacks.onTrackingEnd(t);
            callbacks.onDestroyed(t);
        }
    }

    /** Hands the chunk's saveable entities to the storage, then runs the action on each entity of the chunk. */
    private boolean storeChunkSections(long chunkPos, Consumer<T> after) {
        List<T> all = new ArrayList<>(sections.getOrDefault(chunkPos, List.of()));
        List<T> saved = new ArrayList<>();
        for (T e : all) if (e.shouldBeSaved()) saved.add(e);
        permanentStorage.storeEntities(new ChunkEntities<>(new ChunkPos(chunkPos), saved));
        all.forEach(after);
        // This stub always returns true, so a hidden chunk is stored and dropped on the next tick;
        // Minecraft's version returns false while the chunk's entities are still loading, which
        // holds the unload back to a later tick.
        return true;
    }

    public void tick() {
        processPendingLoads();
        processUnloads();
    }
    public void autoSave() {
        // This stub only stores every section and unloads nothing; Minecraft's autoSave also
        // unloads chunks that have become hidden.
        for (Long key : new ArrayList<>(sections.keySet())) storeChunkSections(key, e -> {});
    }
    public void saveAll() {
        autoSave();
        permanentStorage.flush(true);
    }
    @Override public void close() throws java.io.IOException {
        saveAll();
        permanentStorage.close();
    }
    public boolean isLoaded(UUID id) { return knownUuids.containsKey(id); }
    public int count() { return knownUuids.size(); }
}
