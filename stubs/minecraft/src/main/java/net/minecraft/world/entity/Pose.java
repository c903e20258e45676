// Stand-in for the host enum Pose (Minecraft 1.20.1).
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING
}
