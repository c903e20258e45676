// Stand-in for DataFixerUpper's RecordCodecBuilder: record codecs built from field decoders.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.function.Function;

/** One field of the record type O, decoding to F. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final FieldDecoder<F> decoder;

    private RecordCodecBuilder(FieldDecoder<F> decoder) {
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(FieldDecoder<F> decoder) {
        return new RecordCodecBuilder<>(decoder);
    }

    /**
     * Only a decoder is built; the library's codec also encodes, reading each field through the
     * getter that its of takes.
     */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return new Codec<>() {
            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                return record.decoder.decode(ops, input);
            }
        };
    }

    public static <O, F, R> App<Mu<O>, R> map(App<Mu<O>, F> field, Function<F, R> function) {
        RecordCodecBuilder<O, F> builder = unbox(field);
        return new RecordCodecBuilder<O, R>(new FieldDecoder<>() {
            @Override
            public <T> DataResult<R> decode(DynamicOps<T> ops, T input) {
                return builder.decoder.decode(ops, input).map(function);
            }
        });
    }

    private static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    /** Reads one field's value out of the whole record input. */
    public interface FieldDecoder<F> {
        <T> DataResult<F> decode(DynamicOps<T> ops, T input);
    }

    public static final class Mu<O> implements K1 {
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        /**
         * Groups only one field, where the library's Instance offers group for up to sixteen.
         */
        public <F1> Products.P1<RecordCodecBuilder.Mu<O>, F1> group(App<RecordCodecBuilder.Mu<O>, F1> first) {
            return new Products.P1<>(first);
        }

        public static final class Mu<O> implements Applicative.Mu {
        }
    }
}
