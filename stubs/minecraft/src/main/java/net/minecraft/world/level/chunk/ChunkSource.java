// Stand-in for the host class ChunkSource (Minecraft 1.20.1).
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
    /** getChunkNow: the chunk when it is fully generated, else null. */
    public abstract @Nullable LevelChunk m_7131_(int x, int z);
}
