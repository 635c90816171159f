// Stand-in of the host (DataFixerUpper): a plain replacement, written from the mod's calls.
package com.mojang.serialization;

import java.util.function.Supplier;

/**
 * A codec for a value kept as fields of a map. Block codecs use it; the stand-in's codec only
 * knows how to make its value (no fields are read).
 */
public class MapCodec<A> {
    private final Supplier<A> factory;

    protected MapCodec(Supplier<A> factory) {
        this.factory = factory;
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> factory) {
        return new MapCodec<>(factory);
    }

    /** Makes the value this codec describes. */
    public A decode() {
        return factory.get();
    }

    public Codec<A> codec() {
        return Codec.of(a -> java.util.Map.of(), o -> decode());
    }
}
