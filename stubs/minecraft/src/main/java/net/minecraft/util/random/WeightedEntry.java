// Stand-in for the host interface WeightedEntry (Minecraft 1.20.1).
package net.minecraft.util.random;

public interface WeightedEntry {
    /**
     * Host returns a Weight object here.
     */
    int weight();

    class IntrusiveBase implements WeightedEntry {
        private final int weight;

        public IntrusiveBase(int weight) {
            this.weight = weight;
        }

        @Override
        public int weight() {
            return weight;
        }
    }
}
