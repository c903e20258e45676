// Stand-in for the host class ParticleTypes (Minecraft 1.20.1): the particles the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /** portal */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("portal");
    /** rain */
    public static final SimpleParticleType f_123761_ = new SimpleParticleType("rain");
    /** snowflake */
    public static final SimpleParticleType f_175821_ = new SimpleParticleType("snowflake");
    /** glow */
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("glow");

    private ParticleTypes() {
    }
}
