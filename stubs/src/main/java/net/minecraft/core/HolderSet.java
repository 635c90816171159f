// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

/** A list of holders; Named is the content of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    Holder<T> get(int index);
    boolean contains(Holder<T> holder);

    default Optional<Holder<T>> getRandomElement(RandomSource random) {
        int n = size();
        return n == 0 ? Optional.empty() : Optional.of(get(random.nextInt(n)));
    }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }
    static <E, T> Direct<T> direct(Function<E, Holder<T>> f, List<E> values) { List<Holder<T>> l = new ArrayList<>(); for (E e : values) l.add(f.apply(e)); return new Direct<>(l); }
    @SafeVarargs
    static <T> Direct<T> direct(T... values) { List<Holder<T>> l = new ArrayList<>(); for (T t : values) l.add(Holder.direct(t)); return new Direct<>(l); }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();
        @Override public int size() { return contents().size(); }
        @Override public Holder<T> get(int index) { return contents().get(index); }
        @Override public Stream<Holder<T>> stream() { return contents().stream(); }
        @Override public Iterator<Holder<T>> iterator() { return contents().iterator(); }
        @Override public boolean contains(Holder<T> holder) {
            // Here a holder also counts as contained when its value is the same object as a
            // member's, so a direct holder matches a registry entry with that value; in the game a
            // direct set compares the holders themselves, so it would not.
            for (Holder<T> h : contents()) if (h.equals(holder) || h.value() == holder.value()) return true;
            return false;
        }
    }

    class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;
        Direct(List<Holder<T>> contents) { this.contents = contents; }
        @Override protected List<Holder<T>> contents() { return contents; }
        @Override public String toString() { return "DirectSet" + contents; }
    }

    /** The holders of a tag, read from the owning registry each time. */
    class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;
        private final java.util.function.Supplier<List<Holder<T>>> source;
        public Named(TagKey<T> key, java.util.function.Supplier<List<Holder<T>>> source) { this.key = key; this.source = source; }
        public TagKey<T> key() { return key; }
        /**
         * The list is rebuilt from the registry on every read, so it follows later tag changes and
         * is never unbound; in the game a named set holds a list bound to it and throws when read
         * before binding.
         */
        @Override protected List<Holder<T>> contents() { return source.get(); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents(); }
    }
}
