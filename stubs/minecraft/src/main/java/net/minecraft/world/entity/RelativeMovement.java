// Stand-in for the host enum RelativeMovement (Minecraft 1.20.1): teleport coordinates taken as relative.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
