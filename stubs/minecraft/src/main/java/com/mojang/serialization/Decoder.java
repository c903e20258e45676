// Stand-in for DataFixerUpper's Decoder: turns one value of a data format into an object.
package com.mojang.serialization;

public interface Decoder<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
