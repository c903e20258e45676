/*
 * Client-only subscriber on the mod event bus that binds a renderer to each of the mod's three
 * entity types when renderer registration fires.
 */
package dev.bratavik.client;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.client.render.PortalProjectileRenderer;
import dev.bratavik.client.render.ProceduralCreatureRenderer;
import dev.bratavik.client.render.RickPortalRenderer;
import dev.bratavik.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = RicksPortalGunMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RicksPortalGunClient {
    private RicksPortalGunClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each renderer constructor is passed as a factory taking the renderer context. Renderers
        // are built later from these factories rather than here.
        event.registerEntityRenderer(ModEntities.RICK_PORTAL.get(), RickPortalRenderer::new);
        event.registerEntityRenderer(ModEntities.PROCEDURAL_CREATURE.get(), ProceduralCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.PORTAL_PROJECTILE.get(), PortalProjectileRenderer::new);
    }
}
