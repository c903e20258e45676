// Stand-in for the host class RegistryOps (Minecraft 1.20.1): data ops that can also look up registry entries.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

import net.minecraft.core.Holder;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final Function<ResourceKey<?>, Holder.Reference<?>> lookup;

    public RegistryOps(DynamicOps<T> delegate, Function<ResourceKey<?>, Holder.Reference<?>> lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    @Override
    public T getField(T input, String name) {
        return delegate.getField(input, name);
    }

    /** retrieveElement: a record field that is not read from the data but fetched from the registries. */
    public static <E, O> RecordCodecBuilder<O, Holder.Reference<E>> m_254866_(ResourceKey<E> key) {
        return RecordCodecBuilder.of(new RecordCodecBuilder.FieldDecoder<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <V> DataResult<Holder.Reference<E>> decode(DynamicOps<V> ops, V input) {
                if (!(ops instanceof RegistryOps<V> registryOps)) {
                    return DataResult.error("Not a registry ops");
                }
                Holder.Reference<?> holder = registryOps.lookup.apply(key);
                return holder == null ? DataResult.error("Missing registry element " + key)
                        : DataResult.success((Holder.Reference<E>) holder);
            }
        });
    }
}
