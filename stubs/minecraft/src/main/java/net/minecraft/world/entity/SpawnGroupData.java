// Stand-in for the host interface SpawnGroupData (Minecraft 1.20.1).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
