// Stand-in for the host class MobEffects (Minecraft 1.20.1): the effects the mod applies.
package net.minecraft.world.effect;

public final class MobEffects {
    /** slowness */
    public static final MobEffect f_19597_ = new MobEffect("minecraft:slowness");
    /** weakness */
    public static final MobEffect f_19613_ = new MobEffect("minecraft:weakness");

    private MobEffects() {
    }
}
