// Stand-in for the host class WorldGenRegion (Minecraft 1.20.1): the chunk being generated and its neighbours,
// the only chunks generation may read and write.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();

    public WorldGenRegion(ServerLevel level, ChunkAccess center, List<? extends ChunkAccess> chunks) {
        this.level = level;
        this.center = center;
        for (ChunkAccess chunk : chunks) {
            this.chunks.put(chunk.m_7697_().toLong(), chunk);
        }
    }

    /** getCenter */
    public ChunkPos m_143488_() {
        return center.m_7697_();
    }

    private @Nullable ChunkAccess chunkAt(int x, int z) {
        return chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
    }

    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    @Override
    public long m_7328_() {
        return level.m_7328_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        ChunkAccess chunk = chunkAt(pos.m_123341_(), pos.m_123343_());
        // A position outside the region reads as air in this stub, while the host throws for a
        // chunk outside its region.
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    /** Writes outside the region are dropped, as the host refuses generation in far chunks. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        ChunkAccess chunk = chunkAt(pos.m_123341_(), pos.m_123343_());
        return chunk != null && chunk.m_6978_(pos, state, false) != null;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = chunkAt(x, z);
        return chunk == null ? m_141937_() : chunk.getHeight(type, x, z);
    }

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        return DifficultyInstance.NORMAL;
    }

    @Override
    public boolean m_7967_(Entity entity) {
        // Passes the entity straight to the level, while the host adds it to the chunk that holds
        // it.
        return level.m_7967_(entity);
    }
}
