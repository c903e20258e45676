// Stand-in for the host class Abilities (Minecraft 1.20.1).
package net.minecraft.world.entity.player;

public class Abilities {
    /** flying */
    public boolean f_35935_;
    public boolean instabuild;
}
