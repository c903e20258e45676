// Stand-in for the host's flat generator (Minecraft 1.20.1): fixed layers, used for the vanilla dimensions.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class FlatLevelSource extends ChunkGenerator {
    private final int minY;
    private final BlockState[] layers;

    /** layers[0] lies at minY, each next one a block higher. */
    public FlatLevelSource(Holder<Biome> biome, int minY, List<BlockState> layers) {
        super(new FixedBiomeSource(biome));
        this.minY = minY;
        this.layers = layers.toArray(BlockState[]::new);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        // Minecraft's flat generator has a codec that writes and reads its settings; this stub
        // throws on any call.
        throw new UnsupportedOperationException("The flat generator is built by the host, not from data");
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState,
                                                    StructureManager structures, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < layers.length; i++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.m_6978_(pos.m_122178_(chunk.m_7697_().m_45604_() + x, minY + i, chunk.m_7697_().m_45605_() + z), layers[i], false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        for (int i = layers.length - 1; i >= 0; i--) {
            if (type.m_64299_().test(layers[i])) {
                return minY + i + 1;
            }
        }
        return minY;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        return new NoiseColumn(minY, layers.clone());
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState randomState, ChunkAccess chunk) {
    }

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomes,
                          StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    @Override
    public int m_142062_() {
        return minY;
    }

    @Override
    public int m_6331_() {
        return 384;
    }

    @Override
    public int m_6337_() {
        return minY + layers.length;
    }

    @Override
    public void m_213600_(List<String> text, RandomState randomState, BlockPos pos) {
    }

    /** A stack of layers: count copies of the block, bottom first. */
    public static List<BlockState> layers(Object... blocksAndCounts) {
        java.util.ArrayList<BlockState> layers = new java.util.ArrayList<>();
        for (int i = 0; i < blocksAndCounts.length; i += 2) {
            for (int n = 0; n < (Integer) blocksAndCounts[i + 1]; n++) {
                layers.add(((net.minecraft.world.level.block.Block) blocksAndCounts[i]).m_49966_());
            }
        }
        return layers;
    }

}
