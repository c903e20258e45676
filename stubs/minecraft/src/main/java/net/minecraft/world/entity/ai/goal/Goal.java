// Stand-in for the host class Goal (Minecraft 1.20.1). Goals are held and asked whether they can start; the
// stand-in has no pathfinding, so running goals do nothing.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    /** canUse */
    public abstract boolean m_8036_();
}
