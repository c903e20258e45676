/*
 * Sets up the mod and ties its subsystems to the server lifecycle. The constructor registers
 * worldgen, items, sounds and entities on the mod event bus, sets up networking, and then
 * subscribes this instance to the game event bus. When the server starts, the shared Ollama
 * service is started. On stopping, the portal queues, the service and the network runtime are
 * cleared. Universe runtime is cleared only once the server has fully stopped. On every tick, the
 * portal queues and the per-level world effects are driven.
 */
package dev.bratavik;

import dev.bratavik.network.ModNetworking;
import dev.bratavik.ollama.OllamaService;
import dev.bratavik.portal.PortalCreationQueue;
import dev.bratavik.portal.PortalShotQueue;
import dev.bratavik.registry.ModEntities;
import dev.bratavik.registry.ModItems;
import dev.bratavik.registry.ModSounds;
import dev.bratavik.world.ModWorldgen;
import dev.bratavik.world.UniverseManager;
import dev.bratavik.world.WorldEffects;

import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(RicksPortalGunMod.MOD_ID)
public final class RicksPortalGunMod {
    public static final String MOD_ID = "bratavik";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * One static instance serves every server run in this JVM. It is started in onServerStarted
     * and stopped in onServerStopping, so a later server start reuses the same object.
     */
    public static final OllamaService OLLAMA = new OllamaService();

    /**
     * Resolves to "bratavik:generated_world" through id().
     */
    public static final ResourceKey<Level> GENERATED_WORLD =
            ResourceKey.m_135785_(Registries.f_256858_, id("generated_world"));

    public RicksPortalGunMod() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ModWorldgen.register(bus);
        ModItems.register(bus);
        ModSounds.register(bus);
        ModEntities.register(bus);
        ModNetworking.register();
        // Registering the instance rather than the class is what lets the non-static
        // @SubscribeEvent methods below receive game events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // The returned value is discarded. The call runs before the Ollama service is started.
        UniverseManager.get(event.getServer().m_129783_());
        Path configDir = FMLPaths.CONFIGDIR.get();
        OLLAMA.start(configDir);
        String startupError = OLLAMA.startupError();
        // A null error means start succeeded. Otherwise the error is only logged with the config
        // file path, for example the config directory plus "bratavik-ollama.json", and the server
        // keeps running.
        if (startupError != null) {
            Path configFile = configDir.resolve("bratavik-ollama.json");
            LOGGER.error("Ollama integration is disabled; check {}: {}", configFile, startupError);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Only the creation queue is given the server when clearing. Both queues are emptied
        // before the service and network runtime are torn down.
        PortalCreationQueue.clear(event.getServer());
        PortalShotQueue.clear();
        OLLAMA.stop();
        ModNetworking.clearRuntime();
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // This runs later than the stopping handler, so universe runtime outlives the queue and
        // network cleanup.
        UniverseManager.clearRuntime();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Each tick fires twice, once for START and once for END. Filtering to END runs the queues
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        PortalCreationQueue.tick(event.getServer());
        PortalShotQueue.tick(event.getServer());
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        // Level ticks also fire for client levels. The pattern match keeps world effects to server
        // levels and at END phase only.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel world) {
            WorldEffects.tickWorld(world);
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server players are handed to networking, keyed by a value read from the player.
        if (event.getEntity() instanceof ServerPlayer player) {
            ModNetworking.handleDisconnect(player.m_20148_());
        }
    }

    /**
     * Example: id("generated_world") gives "bratavik:generated_world".
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }

}
