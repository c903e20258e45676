// Stand-in for the host class StructureManager (Minecraft 1.20.1): the stand-in has no structures.
package net.minecraft.world.level;

public final class StructureManager {
}
