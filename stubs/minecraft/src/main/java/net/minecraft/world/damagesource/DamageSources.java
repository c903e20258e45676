// Stand-in for the host class DamageSources (Minecraft 1.20.1).
package net.minecraft.world.damagesource;

public final class DamageSources {
    private static final DamageSource MAGIC = new DamageSource("magic");

    /** magic */
    public DamageSource m_269425_() {
        return MAGIC;
    }
}
