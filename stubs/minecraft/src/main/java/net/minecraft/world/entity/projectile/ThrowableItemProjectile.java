// Stand-in for the host class ThrowableItemProjectile (Minecraft 1.20.1): a throwable drawn as an item.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item = ItemStack.f_41583_;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner, Level level) {
        super(type, owner, level);
    }

    /** The item is kept as a plain field, so there is no synced data to define. */
    @Override
    protected void m_8097_() {
    }

    /** setItem */
    public void m_37446_(ItemStack stack) {
        this.item = stack;
    }

    /** getDefaultItem */
    protected abstract Item m_7881_();

    public ItemStack getItem() {
        return item.m_41619_() ? new ItemStack(m_7881_()) : item;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the item id is written, and the default item when the stack is empty; vanilla saves
        // the whole stack and skips an empty one.
        tag.m_128359_("Item", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.m_7981_(getItem().m_41720_())));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        Item saved = net.minecraft.core.registries.BuiltInRegistries.ITEM.m_7745_(
                net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("Item")));
        if (saved != null) {
            this.item = new ItemStack(saved);
        }
    }
}
