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
        // Gravity applies even to entities set to no gravity; vanilla skips it then.
        m_20256_(new Vec3(motion.f_82479_ * drag, motion.f_82480_ * drag - m_7139_(), motion.f_82481_ * drag));
    }

    /** Walks the blocks the segment passes through, in order, and returns where it enters the first solid one. */
    private @Nullable BlockHitResult clipBlocks(Vec3 start, Vec3 end) {
        double[] origin = {start.f_82479_, start.f_82480_, start.f_82481_};
        double[] delta = {end.f_82479_ - start.f_82479_, end.f_82480_ - start.f_82480_, end.f_82481_ - start.f_82481_};
        int[] cell = {(int) Math.floor(origin[0]), (int) Math.floor(origin[1]), (int) Math.floor(origin[2])};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] stride = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = delta[axis] > 0 ? 1 : -1;
            stride[axis] = delta[axis] == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta[axis]);
            double boundary = delta[axis] > 0 ? cell[axis] + 1 - origin[axis] : origin[axis] - cell[axis];
            next[axis] = delta[axis] == 0 ? Double.MAX_VALUE : boundary * stride[axis];
        }
        double t = 0.0D;
        int enteredAxis = -1;
        while (t <= 1.0D) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            // A cell counts as a full cube whenever its block blocks motion, and the start cell is
            // never tested; vanilla clips against each block's collision shape, the starting block
            // included.
            if (enteredAxis >= 0 && m_9236_().m_8055_(pos).blocksMotion()) {
                Vec3 point = start.m_82549_(end.subtract(start).m_82490_(t));
                return new BlockHitResult(point, face(enteredAxis, step[enteredAxis]), pos);
            }
            enteredAxis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[enteredAxis];
            next[enteredAxis] += stride[enteredAxis];
            cell[enteredAxis] += step[enteredAxis];
        }
        return null;
    }

    /** The face a block is entered through when moving along the axis in the step's direction. */
    private static Direction face(int axis, int step) {
        return switch (axis) {
            case 0 -> step > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> step > 0 ? Direction.DOWN : Direction.UP;
            default -> step > 0 ? Direction.NORTH : Direction.SOUTH;
        };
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
