// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

/**
 * The plain registry: keeps entries in registration order with ids, a reference holder per entry, and
 * tag sets (TagKey -> values) that the launcher fills from the data files.
 */
public class MappedRegistry<T> implements Registry<T>, HolderOwner<T> {
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** defaultId: the entry get(...) answers for unknown ids (as the game's defaulted registries do), or null. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        // Only get(ResourceLocation) and get(ResourceKey) fall back to the default; getKey, getId
        // and byId ignore it. The game's defaulted registry answers unknown values, ids and
        // indexes with the default's key, id and value.
        this.defaultId = defaultId;
        this.lookup = new Lookup();
        // Each new registry is put in a map shared by the whole process under its id, replacing
        // any earlier registry with the same id; the game's registries keep no such table.
        ALL.put(key.location(), this);
    }

    /** The registry with this key, if one has been made. */
    public static MappedRegistry<?> byKey(ResourceKey<? extends Registry<?>> registryKey) { return ALL.get(registryKey.location()); }

    /** The registry with this key, made empty if none exists yet (data-driven registries). */
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> getOrCreate(ResourceKey<? extends Registry<? extends T>> registryKey) {
        MappedRegistry<?> r = ALL.get(registryKey.location());
        if (r == null) {
            synchronized (ALL) {
                r = ALL.get(registryKey.location());
                if (r == null) r = new MappedRegistry<>((ResourceKey<Registry<T>>) (ResourceKey<?>) registryKey);
            }
        }
        return (MappedRegistry<T>) r;
    }

    public static Collection<MappedRegistry<?>> all() { return Collections.unmodifiableCollection(ALL.values()); }

    @SuppressWarnings("unchecked")
    static <T> boolean isInTag(TagKey<T> tag, T value) {
        MappedRegistry<T> r = (MappedRegistry<T>) ALL.get(tag.registry().location());
        return r != null && r.isTagged(tag, value);
    }

    @SuppressWarnings("unchecked")
    static <T> Stream<TagKey<T>> tagsOf(ResourceLocation registryName, T value) {
        MappedRegistry<T> r = (MappedRegistry<T>) ALL.get(registryName);
        return r == null ? Stream.empty() : r.tagsOf(value);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * No frozen state is kept, so entries can be added at any time; the game's registry throws
     * once it is frozen.
     */
    @Override public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
        Objects.requireNonNull(value, "value");
        ResourceLocation id = entryKey.location();
        if (byLocation.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> ref = Holder.Reference.createStandAlone(this, entryKey);
        ref.bindValue(value);
        byLocation.put(id, ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        return ref;
    }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().location();
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public int getId(T value) { Integer i = toId.get(value); return i == null ? -1 : i; }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public T getValueOrNull(ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byLocation.get(id); return r == null ? null : r.value(); }
    @Override public T get(ResourceLocation id) {
        T v = getValueOrNull(id);
        return v == null && defaultId != null ? getValueOrNull(defaultId) : v;
    }
    @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> s = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byId) s.add(Map.entry(r.key(), r.value()));
        return s;
    }
    @Override public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> s = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byId) s.add(r.key());
        return s;
    }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return k != null && byLocation.containsKey(k.location()); }
    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return new ArrayList<>(byId).stream().map(Holder.Reference::value).iterator(); }

    @Override public Optional<Holder.Reference<T>> getHolder(int id) { return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return k == null ? Optional.empty() : getHolder(k.location()); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }
    @Override public Optional<Holder.Reference<T>> getRandom(RandomSource random) { return byId.isEmpty() ? Optional.empty() : Optional.of(byId.get(random.nextInt(byId.size()))); }

    // ---- tags ----
    public synchronized boolean isTagged(TagKey<T> tag, T value) { Set<T> s = tags.get(tag); return s != null && s.contains(value); }
    public synchronized Stream<TagKey<T>> tagsOf(T value) {
        List<TagKey<T>> l = new ArrayList<>();
        tags.forEach((k, s) -> { if (s.contains(value)) l.add(k); });
        return l.stream();
    }
    /** Replaces the content of a tag (the launcher fills tags from data files). */
    public synchronized void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        Set<T> s = Collections.newSetFromMap(new IdentityHashMap<>());
        s.addAll(values);
        tags.put(tag, s);
    }
    public synchronized void addToTag(TagKey<T> tag, T value) { tags.computeIfAbsent(tag, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(value); }
    public synchronized Set<T> getTagValues(TagKey<T> tag) { Set<T> s = tags.get(tag); return s == null ? Set.of() : Collections.unmodifiableSet(s); }
    private synchronized List<Holder<T>> tagHolders(TagKey<T> tag) {
        List<Holder<T>> l = new ArrayList<>();
        Set<T> s = tags.get(tag);
        if (s != null) for (Holder.Reference<T> r : byId) if (s.contains(r.value())) l.add(r);
        return l;
    }
    @Override public synchronized Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return tags.containsKey(tag) ? Optional.of(new HolderSet.Named<>(tag, () -> tagHolders(tag))) : Optional.empty();
    }
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        synchronized (this) { tags.computeIfAbsent(tag, k -> Collections.newSetFromMap(new IdentityHashMap<>())); }
        return new HolderSet.Named<>(tag, () -> tagHolders(tag));
    }
    @Override public synchronized Stream<TagKey<T>> getTagNames() { return new ArrayList<>(tags.keySet()).stream(); }

    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }
    @Override public String toString() { return "Registry[" + key.location() + " (" + byId.size() + ")]"; }

    private final class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
        @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.of(getOrCreateTag(tag)); }
        @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
        @Override public Stream<HolderSet.Named<T>> listTags() { return getTagNames().map(MappedRegistry.this::getOrCreateTag); }
        @Override public boolean canSerializeIn(HolderOwner<T> other) { return true; }
    }
}
