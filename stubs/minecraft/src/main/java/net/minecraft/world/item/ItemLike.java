// Stand-in for the host interface ItemLike (Minecraft 1.20.1).
package net.minecraft.world.item;

public interface ItemLike {
    Item asItem();
}
