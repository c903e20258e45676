// Stand-in for the host interface EntityDataSerializer (Minecraft 1.20.1): the value type of synced entity data.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
