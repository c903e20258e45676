// Stand-in for Forge's IForgeRegistry: a view of a host registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface IForgeRegistry<T> {
    ResourceKey<? extends Registry<T>> getRegistryKey();
}
