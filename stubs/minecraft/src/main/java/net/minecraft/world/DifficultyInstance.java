// Stand-in for the host class DifficultyInstance (Minecraft 1.20.1): the stand-in plays on normal difficulty.
package net.minecraft.world;

public final class DifficultyInstance {
    public static final DifficultyInstance NORMAL = new DifficultyInstance();
}
