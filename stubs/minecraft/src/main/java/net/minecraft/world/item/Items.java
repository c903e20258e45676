// Stand-in for the host class Items (Minecraft 1.20.1): the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /** ender_pearl */
    public static final Item f_42518_ = BuiltInRegistries.ITEM.register(new ResourceLocation("ender_pearl"),
            new Item(new Item.Properties().m_41487_(16)));

    private Items() {
    }
}
