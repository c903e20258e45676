// Stand-in for the host class CreativeModeTab (Minecraft 1.20.1).
package net.minecraft.world.item;

public final class CreativeModeTab {
}
