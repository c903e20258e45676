// Stand-in for the host class WeightedRandomList (Minecraft 1.20.1).
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import java.util.Random;

public final class WeightedRandomList<E extends WeightedEntry> {
    private final List<E> items;
    private final int totalWeight;

    private WeightedRandomList(List<E> items) {
        this.items = List.copyOf(items);
        // Summed as int with no overflow check, while the host throws when the total exceeds the
        // int range.
        this.totalWeight = items.stream().mapToInt(WeightedEntry::weight).sum();
    }

    /** create: the empty list. */
    public static <E extends WeightedEntry> WeightedRandomList<E> m_146332_() {
        return new WeightedRandomList<>(List.of());
    }

    /** create */
    public static <E extends WeightedEntry> WeightedRandomList<E> m_146328_(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List<E> unwrap() {
        return items;
    }

    public Optional<E> getRandom(Random random) {
        if (totalWeight <= 0) {
            return Optional.empty();
        }
        int pick = random.nextInt(totalWeight);
        for (E item : items) {
            pick -= item.weight();
            if (pick < 0) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
