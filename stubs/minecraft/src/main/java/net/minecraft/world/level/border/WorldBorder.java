// Stand-in for the host class WorldBorder (Minecraft 1.20.1): the default border around the origin.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private final double halfSize = 29_999_984.0D;

    /** isWithinBounds */
    public boolean m_61935_(AABB box) {
        return box.maxX > -halfSize && box.minX < halfSize && box.maxZ > -halfSize && box.minZ < halfSize;
    }
}
