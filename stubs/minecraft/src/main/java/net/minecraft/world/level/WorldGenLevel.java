// Stand-in for the host interface WorldGenLevel (Minecraft 1.20.1).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    /** getSeed */
    long m_7328_();
}
