// Stand-in for the host class BiomeSource (Minecraft 1.20.1).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    public abstract Holder<Biome> biomeAt(int x, int y, int z);
}
