// Stand-in for the host class Blender (Minecraft 1.20.1): old-chunk blending, which the stand-in does not do.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
}
