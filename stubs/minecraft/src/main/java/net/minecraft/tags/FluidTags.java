// Stand-in for the host class FluidTags (Minecraft 1.20.1).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds the water and lava tag keys of the fluid registry.
 */
public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.createRegistryKey(new ResourceLocation("fluid"));
    /** The water tag. */
    public static final TagKey<Fluid> f_13131_ = new TagKey<>(FLUID, new ResourceLocation("water"));
    public static final TagKey<Fluid> LAVA = new TagKey<>(FLUID, new ResourceLocation("lava"));

    private FluidTags() {
    }
}
