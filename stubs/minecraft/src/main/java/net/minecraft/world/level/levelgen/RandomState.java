// Stand-in for the host class RandomState (Minecraft 1.20.1): the noise settings of a level, which the stand-in does not use.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
