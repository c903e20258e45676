// Stand-in for the host class GoalSelector (Minecraft 1.20.1): the prioritised goals of a mob.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Set<Goal> running = new LinkedHashSet<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::priority));
    }

    public List<WrappedGoal> getAvailableGoals() {
        return List.copyOf(goals);
    }

    public Set<Goal> getRunningGoals() {
        return Set.copyOf(running);
    }

    /** Starts the goals that can be used and stops those that no longer can. */
    public void tick() {
        for (WrappedGoal wrapped : goals) {
            if (wrapped.goal().m_8036_()) {
                running.add(wrapped.goal());
            } else {
                running.remove(wrapped.goal());
            }
        }
    }

    public record WrappedGoal(int priority, Goal goal) {
    }
}
