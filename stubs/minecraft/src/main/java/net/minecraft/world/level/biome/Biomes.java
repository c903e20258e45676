// Stand-in for the host class Biomes (Minecraft 1.20.1).
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only plains here; the game declares every vanilla biome key.
 */
public final class Biomes {
    /** plains */
    public static final ResourceKey<Biome> f_48202_ = ResourceKey.m_135785_(Registries.BIOME, new ResourceLocation("plains"));

    private Biomes() {
    }
}
