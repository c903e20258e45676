// Stand-in for the host enum InteractionResult (Minecraft 1.20.1).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
