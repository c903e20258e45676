// Stand-in for the host class DamageSource (Minecraft 1.20.1).
package net.minecraft.world.damagesource;

public record DamageSource(String type) {
}
