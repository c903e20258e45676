// Stand-in for the host class Registry (Minecraft 1.20.1): a plain id-to-value map.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** containsKey */
    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** get */
    public @Nullable T m_7745_(@Nullable ResourceLocation id) {
        // An unknown id gives null here; Minecraft's defaulted registries, such as blocks and
        // items, give their default entry.
        return id == null ? null : byId.get(id);
    }

    /** getKey */
    public @Nullable ResourceLocation m_7981_(T value) {
        // A defaulted registry in Minecraft gives its default key instead of null.
        return byValue.get(value);
    }

    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    public Set<Map.Entry<ResourceLocation, T>> entries() {
        return Collections.unmodifiableMap(byId).entrySet();
    }
}
