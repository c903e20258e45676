// Stand-in for DataFixerUpper's DynamicOps: how a codec reads one data format (here only JSON).
package com.mojang.serialization;

import org.jetbrains.annotations.Nullable;

public interface DynamicOps<T> {
    /** The named field of a map value, or null. */
    @Nullable T getField(T input, String name);
}
