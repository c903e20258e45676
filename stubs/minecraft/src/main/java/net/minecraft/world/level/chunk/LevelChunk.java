// Stand-in for the host class LevelChunk (Minecraft 1.20.1): a chunk of a server level and how far it is
// generated.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class LevelChunk extends ChunkAccess {
    private Status status = Status.EMPTY;

    public LevelChunk(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        super(pos, heightAccessor);
    }

    public Status status() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /** EMPTY, then NOISE once filled and surfaced, then FULL once decorated and populated. */
    public enum Status {
        EMPTY,
        NOISE,
        FULL
    }
}
