// Stand-in for the host class GoalSelector (Minecraft 1.20.1): the prioritised goals of a mob.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::priority));
    }

    /**
     * Asks each goal, by priority, whether it can start. Without pathfinding a started goal does
     * nothing more, but a target goal has picked its target by then.
     */
    public void tick() {
        for (WrappedGoal wrapped : goals) {
            wrapped.goal().m_8036_();
        }
    }

    private record WrappedGoal(int priority, Goal goal) {
    }
}
