// Stand-in for the host class Bootstrap (Minecraft 1.20.1): fills the vanilla registries before mods load.
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {
    }

    /** The vanilla blocks, items and entity types; the vanilla mobs get the plain mob attributes. */
    public static void bootStrap() {
        try {
            for (Class<?> vanilla : new Class<?>[] {Blocks.class, Items.class, EntityType.class}) {
                Class.forName(vanilla.getName(), true, vanilla.getClassLoader());
            }
        } catch (ClassNotFoundException impossible) {
            throw new IllegalStateException(impossible);
        }
        AttributeSupplier mobAttributes = Mob.m_21552_().m_22265_();
        BuiltInRegistries.ENTITY_TYPE.entries().forEach(entry -> {
            if (entry.getValue() != EntityType.PLAYER) {
                DefaultAttributes.put(entry.getValue(), mobAttributes);
            }
        });
    }
}
