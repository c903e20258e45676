// Stand-in for the host class ItemInHandRenderer (Minecraft 1.20.1): the first-person item renderer, which
// the mod's recoil mixin targets. Rendering is not rebuilt, so it draws nothing; the stand-in has no mixin
// launcher, so the mixin is not woven into it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    /** renderArmWithItem: draws the item held in one hand in first person. */
    public void m_109371_(AbstractClientPlayer player, float frameTime, float pitch, InteractionHand hand,
                          float swingProgress, ItemStack itemStack, float equipProgress, PoseStack poseStack,
                          MultiBufferSource buffers, int packedLight) {
    }
}
