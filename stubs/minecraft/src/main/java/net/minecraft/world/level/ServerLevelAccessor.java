// Stand-in for the host interface ServerLevelAccessor (Minecraft 1.20.1).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();

    /** addFreshEntityWithPassengers: the stand-in has no passengers. */
    default void m_47205_(Entity entity) {
        m_7967_(entity);
    }
}
