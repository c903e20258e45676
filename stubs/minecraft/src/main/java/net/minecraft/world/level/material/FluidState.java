// Stand-in for the host class FluidState (Minecraft 1.20.1).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.EMPTY;
    }

    /** is(tag) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }
}
