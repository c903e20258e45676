/*
 * Registers the single portal gun item through a deferred register on the mod event bus, and adds
 * it to one creative tab when tab contents are built.
 */
package dev.bratavik.registry;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.item.PortalGunItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    /**
     * Declared ahead of PORTAL_GUN so it already exists when that field's initialiser registers on
     * it.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            ForgeRegistries.ITEMS,
            RicksPortalGunMod.MOD_ID);

    public static final RegistryObject<Item> PORTAL_GUN = ITEMS.register(
            "portal_gun",
            () -> new PortalGunItem(new Item.Properties().m_41487_(1)));

    private ModItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        modEventBus.addListener(ModItems::addCreativeTabEntries);
    }

    /**
     * Runs once for each tab being built. Only the tab whose key equals CreativeModeTabs.f_256869_
     * receives the gun; every other tab is left as it is.
     */
    private static void addCreativeTabEntries(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(CreativeModeTabs.f_256869_)) {
            event.accept(PORTAL_GUN);
        }
    }
}
