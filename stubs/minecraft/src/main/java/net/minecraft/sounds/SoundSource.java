// Stand-in for the host enum SoundSource (Minecraft 1.20.1).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT
}
