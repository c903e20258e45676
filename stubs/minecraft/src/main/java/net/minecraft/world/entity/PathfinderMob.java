// Stand-in for the host class PathfinderMob (Minecraft 1.20.1). Concrete here, so the vanilla creatures the
// mod spawns can be built as plain mobs.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class PathfinderMob extends Mob {
    public PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }
}
