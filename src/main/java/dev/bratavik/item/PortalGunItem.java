/*
 * Runs only on the server side: either opens the world-selection prompt or fires a
 * PortalProjectileEntity at the player's stored target, and it adds three translated tooltip
 * lines. The target id is read from UniverseManager by the player's UUID. Firing only works after
 * a target has been stored, for example through ModNetworking's selection handling; otherwise the
 * player just gets a message.
 */
package dev.bratavik.item;

import dev.bratavik.entity.PortalProjectileEntity;
import dev.bratavik.network.ModNetworking;
import dev.bratavik.registry.ModItems;
import dev.bratavik.registry.ModSounds;
import dev.bratavik.world.UniverseManager;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class PortalGunItem extends Item {
    public PortalGunItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.m_21120_(hand);
        // All work is skipped unless f_46443_ is false and the user is a ServerPlayer; in that
        // case the stack comes back through m_19096_ with no other effect.
        if (!world.f_46443_ && user instanceof ServerPlayer player) {
            // When m_6144_ is true the gun does not fire: openPrompt sends the catalog with its
            // open-screen flag set and the method returns before any target lookup.
            if (user.m_6144_()) {
                ModNetworking.openPrompt(player);
                return InteractionResultHolder.m_19096_(stack);
            }

            UniverseManager manager = UniverseManager.get(player.m_20194_().m_129783_());
            String selectedTarget = manager.getSelectedTargetId(player.m_20148_());
            // With no stored target the player gets a translated message and the m_19100_ result,
            // and no projectile, sound or 12-tick item call happens.
            if (selectedTarget == null) {
                player.m_5661_(Component.m_237115_("message.bratavik.no_selected_world"), true);
                return InteractionResultHolder.m_19100_(stack);
            }

            PortalProjectileEntity projectile =
                    new PortalProjectileEntity(world, player, selectedTarget);
            projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 2.1F, 0.35F);
            world.m_7967_(projectile);
            world.m_5594_(
                    null,
                    player.m_20183_(),
                    ModSounds.PORTAL_GUN_FIRE.get(),
                    SoundSource.PLAYERS,
                    0.9F,
                    1.0F);
            // The item and 12 are passed only on the successful firing path, after the projectile
            // is added and the sound is played.
            player.m_36335_().m_41524_(ModItems.PORTAL_GUN.get(), 12);
        }

        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Adds the same three translation keys whatever the stack, level or flag.
     */
    @Override
    public void m_7373_(
            ItemStack stack, Level world, List<Component> tooltip, TooltipFlag context) {
        tooltip.add(Component.m_237115_("item.bratavik.portal_gun.tooltip"));
        tooltip.add(Component.m_237115_("item.bratavik.portal_gun.tooltip.fire"));
        tooltip.add(Component.m_237115_("item.bratavik.portal_gun.tooltip.menu"));
    }
}
