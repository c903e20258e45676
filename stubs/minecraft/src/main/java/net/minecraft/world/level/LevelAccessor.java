// Stand-in for the host interface LevelAccessor (Minecraft 1.20.1).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelAccessor extends BlockGetter {
    /** setBlock */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /** getHeight: one above the top block the heightmap counts, or the bottom of the level. */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** getCurrentDifficultyAt */
    DifficultyInstance m_6436_(BlockPos pos);

    /** addFreshEntity */
    boolean m_7967_(Entity entity);
}
