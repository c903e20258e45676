// Stand-in for the host class FixedBiomeSource (Minecraft 1.20.1): one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    public Holder<Biome> biomeAt(int x, int y, int z) {
        return biome;
    }
}
