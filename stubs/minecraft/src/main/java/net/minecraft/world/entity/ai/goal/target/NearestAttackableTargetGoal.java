// Stand-in for the host class NearestAttackableTargetGoal (Minecraft 1.20.1): picks the nearest living entity
// of a class within the mob's follow range as its target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    protected final boolean mustSee;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
    }

    @Override
    public boolean m_8036_() {
        double range = mob.m_21051_(Attributes.f_22277_) == null ? 16.0D : mob.m_21051_(Attributes.f_22277_).m_22135_();
        // Searches on every call and ignores mustSee; vanilla searches on a random interval and
        // can require line of sight.
        T nearest = mob.m_9236_().m_6443_(targetType, mob.m_20191_().m_82400_(range),
                        candidate -> candidate.m_6084_() && !candidate.m_5833_()).stream()
                .min(Comparator.comparingDouble(candidate -> candidate.m_20182_().distanceTo(mob.m_20182_())))
                .orElse(null);
        mob.setTarget(nearest);
        return nearest != null;
    }
}
