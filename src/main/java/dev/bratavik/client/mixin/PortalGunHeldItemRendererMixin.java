/*
 * Adds a cooldown-driven kick to the held portal gun while the hand item is rendered. The HEAD
 * injection always pushes the pose, and the TAIL injection pops it. In between, only for the
 * portal gun, the pose is shifted and tilted by an amount that rises and falls over the gun's
 * cooldown.
 */
package dev.bratavik.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.bratavik.registry.ModItems;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
abstract class PortalGunHeldItemRendererMixin {
    @Inject(method = "m_109371_", at = @At("HEAD"))
    private void bratavik$beginRecoil(
            AbstractClientPlayer player,
            float frameTime,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack itemStack,
            float equipProgress,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            CallbackInfo callbackInfo
    ) {
        // Always push so the pop at TAIL stays balanced, even for other items.
        poseStack.m_85836_();
        // The push has already happened, so other items continue with an unchanged pose that TAIL
        // still pops.
        if (!itemStack.m_150930_(ModItems.PORTAL_GUN.get())) return;
        // Cooldown fraction for the gun, with frameTime giving the position between ticks.
        float cooldown = player.m_36335_().m_41521_(ModItems.PORTAL_GUN.get(), frameTime);
        // sin(cooldown·π) is 0 when the fraction is 0 or 1 and peaks at 1 when it is 0.5. At that
        // peak, the offsets are side·0.025, 0.035 and 0.13, with tilts of -11 and side·3.5
        // degrees.
        float recoil = Mth.m_14031_(cooldown * 3.1415927F);
        // The offhand gets -1, so its sideways shift and roll mirror the main hand.
        float side = hand == InteractionHand.MAIN_HAND ? 1.0F : -1.0F;
        poseStack.m_85837_(side * recoil * 0.025D, recoil * 0.035D, recoil * 0.13D);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-recoil * 11.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * recoil * 3.5F));
    }

    @Inject(method = "m_109371_", at = @At("TAIL"))
    private void bratavik$endRecoil(
            AbstractClientPlayer player,
            float frameTime,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack itemStack,
            float equipProgress,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            CallbackInfo callbackInfo
    ) {
        // Matches the unconditional push at HEAD.
        poseStack.m_85849_();
    }
}
