// Stand-in for DataFixerUpper's Products: the grouped fields of a record codec.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public final class Products {
    private Products() {
    }

    public static final class P1<F extends K1, T1> {
        private final App<F, T1> first;

        public P1(App<F, T1> first) {
            this.first = first;
        }

        /** Combines the decoded field into the record. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return (App<F, R>) RecordCodecBuilder.map((App) first, function);
        }
    }
}
