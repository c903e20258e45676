/*
 * Registers three sound events in one deferred register, each named by a path and given the id
 * that RicksPortalGunMod.id builds from that same path.
 */
package dev.bratavik.registry;

import dev.bratavik.RicksPortalGunMod;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS,
            RicksPortalGunMod.MOD_ID);

    /**
     * SOUNDS must stay declared above these fields, because their initialisers reach it through
     * register(path).
     */
    public static final RegistryObject<SoundEvent> PORTAL_GUN_FIRE = register("portal_gun_fire");
    public static final RegistryObject<SoundEvent> PORTAL_OPEN = register("portal_open");
    public static final RegistryObject<SoundEvent> PORTAL_CLOSE = register("portal_close");

    private ModSounds() {
    }

    public static void register(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }

    /**
     * Overloads the public register by parameter type. The supplier captures path, so
     * "portal_open" yields a sound whose id is RicksPortalGunMod.id("portal_open"), created only
     * when the registry fills.
     */
    private static RegistryObject<SoundEvent> register(String path) {
        return SOUNDS.register(path, () -> SoundEvent.m_262824_(RicksPortalGunMod.id(path)));
    }
}
