// Stand-in for the host class ChunkAccess (Minecraft 1.20.1): the blocks of one 16x16 column, stored per
// 16-high section, with heightmaps read from the stored blocks.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    private static final List<BlockState> STATES = new ArrayList<>(List.of(Blocks.f_50016_.m_49966_()));
    private static final Map<BlockState, Character> IDS = new IdentityHashMap<>(Map.of(Blocks.f_50016_.m_49966_(), (char) 0));

    private final ChunkPos pos;
    private final LevelHeightAccessor heightAccessor;
    private final char[][] sections;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.pos = pos;
        this.heightAccessor = heightAccessor;
        this.sections = new char[heightAccessor.m_141928_() >> 4][];
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    @Override
    public int m_141937_() {
        return heightAccessor.m_141937_();
    }

    @Override
    public int m_141928_() {
        return heightAccessor.m_141928_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return stateAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public BlockState stateAt(int x, int y, int z) {
        int section = (y - m_141937_()) >> 4;
        if (section < 0 || section >= sections.length || sections[section] == null) {
            return Blocks.f_50016_.m_49966_();
        }
        return STATES.get(sections[section][index(x, y, z)]);
    }

    /** setBlockState: returns the state that was there, or null when nothing changed. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        int section = (y - m_141937_()) >> 4;
        if (section < 0 || section >= sections.length) {
            return null;
        }
        if (sections[section] == null) {
            if (state.m_60795_()) {
                return null;
            }
            sections[section] = new char[4096];
        }
        int index = index(pos.m_123341_(), y, pos.m_123343_());
        BlockState previous = STATES.get(sections[section][index]);
        if (previous == state) {
            return null;
        }
        // The moved flag is ignored and a change here runs no block place or remove callbacks and
        // touches no heightmaps or block entities, unlike Minecraft's LevelChunk.setBlockState.
        sections[section][index] = idOf(state);
        return previous;
    }

    /** The height of the heightmap at a column of this chunk: one above its top counted block. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int section = sections.length - 1; section >= 0; section--) {
            if (sections[section] == null) {
                continue;
            }
            int base = m_141937_() + (section << 4);
            for (int y = base + 15; y >= base; y--) {
                if (type.m_64299_().test(STATES.get(sections[section][index(x, y, z)]))) {
                    return y + 1;
                }
            }
        }
        return m_141937_();
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    private static synchronized char idOf(BlockState state) {
        return IDS.computeIfAbsent(state, added -> {
            STATES.add(added);
            return (char) (STATES.size() - 1);
        });
    }
}
