// Stand-in for the host class Bootstrap (Minecraft 1.20.1): fills the vanilla registries before mods load.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        try {
            for (Class<?> vanilla : new Class<?>[] {Blocks.class, Items.class, EntityType.class}) {
                Class.forName(vanilla.getName(), true, vanilla.getClassLoader());
            }
        } catch (ClassNotFoundException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
