// Stand-in for the host interface LevelHeightAccessor (Minecraft 1.20.1).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getMinBuildHeight */
    int m_141937_();

    /** getHeight */
    int m_141928_();

    /** getMaxBuildHeight: exclusive. */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }
}
