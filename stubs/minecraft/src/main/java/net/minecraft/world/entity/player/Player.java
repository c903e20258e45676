// Stand-in for the host class Player (Minecraft 1.20.1).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = createItemCooldowns();
    private boolean shiftKeyDown;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns();
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** isCreative */
    public boolean m_7500_() {
        // Reads the instabuild ability; vanilla leaves this abstract for the client and server
        // players, which check the game mode.
        return abilities.instabuild;
    }

    /** displayClientMessage: true shows it above the hotbar, false in chat. */
    public abstract void m_5661_(Component message, boolean actionBar);

    @Override
    protected boolean simulatesPhysics() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !m_5833_() && super.isPickable();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        cooldowns.tick();
    }
}
