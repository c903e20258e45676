/*
 * Applies two server-to-client payloads to the dimension prompt screen. handleCatalog maps the
 * network world and dimension entries into the screen's own entry records. It then either opens a
 * new prompt or refreshes one that is already showing. handleStatus routes a request's result to
 * an open prompt, or otherwise shows the translation key as a component through another client
 * field.
 */
package dev.bratavik.client;

import dev.bratavik.client.screen.DimensionPromptScreen;
import dev.bratavik.network.ModNetworking;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ForgeClientNetworking {
    private ForgeClientNetworking() {
    }

    public static void handleCatalog(ModNetworking.CatalogS2C payload) {
        Minecraft client = Minecraft.m_91087_();
        List<DimensionPromptScreen.CatalogEntry> worlds = payload.worlds().stream()
                .map(entry -> new DimensionPromptScreen.CatalogEntry(entry.id(), entry.name()))
                .toList();
        List<DimensionPromptScreen.MainWorldEntry> dimensions = payload.dimensions().stream()
                .map(entry -> new DimensionPromptScreen.MainWorldEntry(entry.targetId(), entry.dimensionId()))
                .toList();
        // If openScreen is false and no prompt is open, the catalog is dropped.
        if (payload.openScreen()) {
            client.m_91152_(new DimensionPromptScreen(payload.selectedId(), worlds, dimensions));
        } else if (client.f_91080_ instanceof DimensionPromptScreen screen) {
            // Refreshing in place keeps the open screen instead of replacing it.
            screen.updateCatalog(payload.selectedId(), worlds, dimensions);
        }
    }

    public static void handleStatus(ModNetworking.StatusS2C payload) {
        Minecraft client = Minecraft.m_91087_();
        // The request id lets the screen match this result to the request it sent. Success and key
        // are passed unchanged.
        if (client.f_91080_ instanceof DimensionPromptScreen screen) {
            screen.handleServerStatus(
                    payload.requestId(),
                    payload.success(),
                    payload.translationKey()
            );
        } else if (client.f_91065_ != null) {
            // This fallback is skipped when the field is null, so the status is then lost
            // silently.
            client.f_91065_.m_93063_(
                    Component.m_237115_(payload.translationKey()),
                    false
            );
        }
    }
}
