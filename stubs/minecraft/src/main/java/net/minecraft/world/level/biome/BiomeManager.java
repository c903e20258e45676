// Stand-in for the host class BiomeManager (Minecraft 1.20.1): passed to carvers, which the mod leaves empty.
package net.minecraft.world.level.biome;

public final class BiomeManager {
}
