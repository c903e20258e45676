/*
 * Adds a mod-bus listener that, on the registry event, registers the prompt chunk generator's
 * codec under the mod's "prompt" id; register must be called before registration runs.
 */
package dev.bratavik.world;

import dev.bratavik.RicksPortalGunMod;

import net.minecraft.core.registries.Registries;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegisterEvent;

public final class ModWorldgen {
    private ModWorldgen() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(ModWorldgen::registerChunkGenerator);
    }

    private static void registerChunkGenerator(RegisterEvent event) {
        event.register(Registries.f_256783_, helper ->
                helper.register(RicksPortalGunMod.id("prompt"), PromptChunkGenerator.CODEC));
    }
}
