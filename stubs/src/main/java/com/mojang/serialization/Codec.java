// Stand-in of the host (DataFixerUpper): a plain replacement, written from the mod's calls.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * A two-way conversion of values. The stand-in keeps it plain: a codec turns a value into a
 * Java object tree (maps, lists, strings, numbers) and back.
 */
public interface Codec<A> {
    DataResult<Object> encodeStart(A input);

    DataResult<A> parse(Object input);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<S>() {
            @Override
            public DataResult<Object> encodeStart(S input) {
                return self.encodeStart(from.apply(input));
            }

            @Override
            public DataResult<S> parse(Object input) {
                return self.parse(input).map(to);
            }
        };
    }

    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<A>() {
            @Override
            public DataResult<Object> encodeStart(A input) {
                return DataResult.success(encoder.apply(input));
            }

            @Override
            public DataResult<A> parse(Object input) {
                try {
                    return DataResult.success(decoder.apply(input));
                } catch (RuntimeException e) {
                    return DataResult.error(e::getMessage);
                }
            }
        };
    }

    Codec<String> STRING = of(s -> s, o -> String.valueOf(o));
    Codec<Integer> INT = of(i -> i, o -> ((Number) o).intValue());
    Codec<Long> LONG = of(l -> l, o -> ((Number) o).longValue());
    Codec<Float> FLOAT = of(f -> f, o -> ((Number) o).floatValue());
    Codec<Double> DOUBLE = of(d -> d, o -> ((Number) o).doubleValue());
    Codec<Boolean> BOOL = of(b -> b, o -> (Boolean) o);
}
