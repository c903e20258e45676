// Stand-in for the host class ChunkGenerator (Minecraft 1.20.1): the generation steps the host runs for each
// chunk, in vanilla order (fill from noise, surface, carvers, decoration, original mobs).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** codec */
    protected abstract Codec<? extends ChunkGenerator> m_6909_();

    /** fillFromNoise */
    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState,
                                                             StructureManager structures, ChunkAccess chunk);

    /** getBaseHeight */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    /** getBaseColumn */
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState);

    /** buildSurface */
    public abstract void m_214194_(WorldGenRegion region, StructureManager structures, RandomState randomState, ChunkAccess chunk);

    /** applyCarvers */
    public abstract void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomes,
                                   StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);

    /** applyBiomeDecoration: the stand-in's biomes carry no features. */
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    /** spawnOriginalMobs */
    public abstract void m_6929_(WorldGenRegion region);

    /** getMobsAt: the biome's own spawn list. */
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(Holder<Biome> biome, StructureManager structures,
                                                                      MobCategory category, BlockPos pos) {
        // The structure manager and position are ignored here, unlike Minecraft, where structures
        // such as swamp huts or ocean monuments can replace the biome's spawn list at that
        // position.
        return biome.m_203334_().getMobSettings().getMobs(category);
    }

    /** getMinY */
    public abstract int m_142062_();

    /** getGenDepth */
    public abstract int m_6331_();

    /** getSeaLevel */
    public abstract int m_6337_();

    /** addDebugScreenInfo */
    public abstract void m_213600_(List<String> text, RandomState randomState, BlockPos pos);
}
