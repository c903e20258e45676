// Stand-in for the host class Projectile (Minecraft 1.20.1): an owned entity shot along a direction.
package net.minecraft.world.entity.projectile;

import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    protected final Random random = new Random();
    private @Nullable UUID ownerUuid;
    private @Nullable Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.cachedOwner = owner;
        this.ownerUuid = owner == null ? null : owner.m_20148_();
    }

    /** getOwner */
    public @Nullable Entity m_19749_() {
        if (cachedOwner == null && ownerUuid != null && m_9236_() instanceof ServerLevel level) {
            cachedOwner = level.getEntity(ownerUuid);
        }
        return cachedOwner;
    }

    /** shoot: sets the motion along a direction, spread by inaccuracy. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize();
        direction = direction.m_82520_(random.nextGaussian() * 0.0075D * inaccuracy,
                random.nextGaussian() * 0.0075D * inaccuracy, random.nextGaussian() * 0.0075D * inaccuracy);
        Vec3 motion = direction.m_82490_(velocity);
        m_20256_(motion);
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        setYRot((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
    }

    /** shootFromRotation: along the shooter's look for the given pitch and yaw, plus the shooter's motion. */
    public void m_37251_(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        double x = -Math.sin(yaw) * Math.cos(pitch);
        double y = -Math.sin(Math.toRadians(xRot + zRot));
        double z = Math.cos(yaw) * Math.cos(pitch);
        shoot(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_,
                shooterMotion.f_82481_));
    }

    /** onHitBlock */
    protected void m_8060_(BlockHitResult hit) {
    }

    /** onHitEntity */
    protected void m_5790_(EntityHitResult hit) {
    }

    protected boolean canHitEntity(Entity entity) {
        // The owner is never hittable here; vanilla lets a projectile hit its owner once it has
        // left the owner's box.
        return entity.isPickable() && entity.m_6084_() && entity != m_19749_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUuid != null) {
            tag.m_128362_("Owner", ownerUuid);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            this.ownerUuid = tag.m_128342_("Owner");
            this.cachedOwner = null;
        }
    }
}
