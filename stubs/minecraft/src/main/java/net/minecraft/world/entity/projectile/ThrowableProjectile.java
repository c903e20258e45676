// Stand-in for the host class ThrowableProjectile (Minecraft 1.20.1): each tick it moves by its motion, and the
// first solid block or entity on that path is hit.
package net.minecraft.world.entity.projectile;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
        this(type, level);
        setPos(owner.m_20185_(), owner.getEyeY() - 0.1D, owner.m_20189_());
        setOwner(owner);
    }

    /** getGravity */
    protected float m_7139_() {
        return 0.03F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(m_20184_());
        HitResult hit = clipBlocks(start, end);
        if (hit != null) {
            end = hit.m_82450_();
        }
        EntityHitResult entityHit = clipEntities(start, end);
        if (entityHit != null) {
            hit = entityHit;
        }
        if (hit instanceof BlockHitResult blockHit) {
            m_8060_(blockHit);
        } else if (hit instanceof EntityHitResult hitEntity) {
            m_5790_(hitEntity);
        }
        if (isRemoved()) {
            return;
        }
        Vec3 motion = m_20184_();
        setPos(start.f_82479_ + motion.f_82479_, start.f_82480_ + motion.f_82480_, start.f_82481_ + motion.f_82481_);
        double drag = m_20069_() ? 0.8D : 0.99D;
        m_20256_(new Vec3(motion.f_82479_ * drag, motion.f_82480_ * drag - m_7139_(), motion.f_82481_ * drag));
    }

    /** Walks the blocks the segment passes through and returns where it enters the first solid one. */
    private @Nullable BlockHitResult clipBlocks(Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        int steps = Math.max(1, (int) Math.ceil(length * 8.0D));
        BlockPos previous = BlockPos.m_274446_(start);
        for (int step = 1; step <= steps; step++) {
            Vec3 point = start.m_82549_(delta.m_82490_((double) step / steps));
            BlockPos pos = BlockPos.m_274446_(point);
            if (pos.equals(previous)) {
                continue;
            }
            if (m_9236_().m_8055_(pos).blocksMotion()) {
                AABB box = new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                        pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
                Vec3 entry = box.clip(start, end).orElse(point);
                return new BlockHitResult(entry, faceAt(box, entry, delta), pos);
            }
            previous = pos;
        }
        return null;
    }

    /** The face of the box the point lies on, preferring the one the segment came through. */
    private static Direction faceAt(AABB box, Vec3 point, Vec3 delta) {
        double[] distances = {
                Math.abs(point.f_82480_ - box.minY), Math.abs(point.f_82480_ - box.maxY),
                Math.abs(point.f_82481_ - box.minZ), Math.abs(point.f_82481_ - box.maxZ),
                Math.abs(point.f_82479_ - box.minX), Math.abs(point.f_82479_ - box.maxX)};
        Direction[] faces = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int best = 0;
        for (int i = 1; i < faces.length; i++) {
            if (distances[i] < distances[best]) {
                best = i;
            }
        }
        return faces[best];
    }

    private @Nullable EntityHitResult clipEntities(Vec3 start, Vec3 end) {
        AABB sweep = m_20191_().expandTowards(end.f_82479_ - start.f_82479_, end.f_82480_ - start.f_82480_,
                end.f_82481_ - start.f_82481_).m_82400_(1.0D);
        EntityHitResult nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : m_9236_().m_6443_(Entity.class, sweep, this::canHitEntity)) {
            Optional<Vec3> point = entity.m_20191_().m_82400_(0.3D).clip(start, end);
            if (point.isPresent() && point.get().distanceTo(start) < nearestDistance) {
                nearestDistance = point.get().distanceTo(start);
                nearest = new EntityHitResult(entity, point.get());
            }
        }
        return nearest;
    }
}
