// Stand-in for the host class LivingEntity (Minecraft 1.20.1): health, attributes, effects, held items and a
// plain fall-and-land physics step.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Health, attributes, effects and held items live in plain fields, and the server-side move only
 * stops falls on blocks below; horizontal motion passes through blocks, unlike vanilla's collision
 * move.
 */
public abstract class LivingEntity extends Entity {
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier != null) {
            supplier.values().forEach((attribute, value) -> attributes.put(attribute, new AttributeInstance(attribute, value)));
        }
        this.health = getMaxHealth();
    }

    /** getAttribute */
    public @Nullable AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public float getMaxHealth() {
        AttributeInstance maxHealth = attributes.get(Attributes.f_22276_);
        return maxHealth == null ? 20.0F : (float) maxHealth.m_22135_();
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public DamageSources m_269291_() {
        return DAMAGE_SOURCES;
    }

    /** hurt: false when nothing was taken. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (isInvulnerable() || !m_6084_() || amount <= 0.0F) {
            return false;
        }
        // Damage is taken in full and the entity is removed at once; vanilla applies armor and a
        // hurt cooldown, and plays a death animation before removal.
        m_21153_(health - amount);
        if (health <= 0.0F) {
            m_142687_(RemovalReason.KILLED);
        }
        return true;
    }

    public @Nullable MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    /** The running effects, as the HUD lists them. */
    public Collection<MobEffectInstance> activeEffects() {
        return effects.values();
    }

    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) {
        // A second instance of the same effect replaces the first; vanilla merges them, keeping
        // the higher amplifier or longer duration.
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            this.mainHand = stack;
        } else {
            this.offHand = stack;
        }
    }

    public ItemStack m_21205_() {
        return mainHand;
    }

    public ItemStack m_21206_() {
        return offHand;
    }

    /** isFallFlying */
    public boolean m_21255_() {
        return false;
    }

    /** onClimbable */
    public boolean m_6147_() {
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Iterator<MobEffectInstance> running = effects.values().iterator();
        while (running.hasNext()) {
            if (!running.next().tick()) {
                running.remove();
            }
        }
        if (simulatesPhysics()) {
            physicsStep();
        }
    }

    /** Whether the server moves this entity; players are moved by their client (see ServerPlayer.moveFromClient). */
    protected boolean simulatesPhysics() {
        return true;
    }

    /** Gravity, then a move that stops on the first solid block below; the void below the world kills. */
    protected void physicsStep() {
        Vec3 motion = m_20184_();
        if (!isNoGravity()) {
            motion = motion.m_82520_(0.0D, -0.08D, 0.0D);
        }
        double x = m_20185_() + motion.f_82479_;
        double z = m_20189_() + motion.f_82481_;
        double y = m_20186_() + motion.f_82480_;
        if (motion.f_82480_ < 0.0D) {
            for (int blockY = (int) Math.floor(m_20186_() - 1.0E-4D); blockY >= (int) Math.floor(y); blockY--) {
                if (solidAt(x, blockY, z)) {
                    y = blockY + 1.0D;
                    motion = new Vec3(motion.f_82479_, 0.0D, motion.f_82481_);
                    break;
                }
            }
        }
        boolean grounded = y == Math.floor(y) && solidAt(x, y - 1.0D, z);
        // Fall distance is only counted and reset on landing, with no fall damage as vanilla
        // deals.
        f_19789_ = grounded ? 0.0F : f_19789_ + (float) Math.max(0.0D, -motion.f_82480_);
        setOnGround(grounded);
        setPos(x, y, z);
        m_20256_(new Vec3(motion.f_82479_ * 0.91D, motion.f_82480_ * 0.98D, motion.f_82481_ * 0.91D));
        // Below this line the entity is removed outright; vanilla deals out-of-world damage
        // instead.
        if (y < m_9236_().m_141937_() - 64) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    private boolean solidAt(double x, double y, double z) {
        return m_9236_().m_8055_(BlockPos.m_274446_(new Vec3(x, y, z))).blocksMotion();
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.m_128350_("Health", health);
        CompoundTag saved = new CompoundTag();
        attributes.forEach((attribute, instance) -> saved.m_128347_(attribute.toString(), instance.m_22135_()));
        tag.m_128365_("Attributes", saved);
        return super.saveWithoutId(tag);
    }

    @Override
    public void load(CompoundTag tag) {
        CompoundTag saved = tag.m_128469_("Attributes");
        attributes.forEach((attribute, instance) -> {
            if (saved.m_128425_(attribute.toString(), 99)) {
                instance.m_22100_(saved.m_128459_(attribute.toString()));
            }
        });
        super.load(tag);
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
    }

    /**
     * Empty here, so effects are not saved; vanilla writes the active effects among other data.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
    }

    @Override
    public void m_7378_(CompoundTag tag) {
    }
}
