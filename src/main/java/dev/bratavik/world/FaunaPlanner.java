/*
 * Turns a blueprint's fauna settings and a caller-supplied 64-bit entropy value into spawn
 * decisions: whether a chunk gets a group, how large that group is, whether it is hostile, and how
 * well a group fits the fauna mode. Each random choice hashes its entropy through mix64 and
 * compares the resulting fraction in [0, 1) with a threshold. Equal inputs therefore always give
 * equal answers, and no state is kept between calls.
 */
package dev.bratavik.world;

final class FaunaPlanner {
    /**
     * Upper bound used by plannedGroupSize; naturalGroupMaximum does not apply it.
     */
    static final int MAX_MOBS_PER_CHUNK = 6;

    private FaunaPlanner() {
    }

    static boolean passesDensity(WorldBlueprint.Fauna fauna, long entropy) {
        if (fauna.density() <= 0.0 || fauna.mode() == WorldBlueprint.FaunaMode.NONE) {
            return false;
        }
        double sizeFactor = switch (fauna.size()) {
            case TINY -> 0.65;
            case NORMAL -> 0.45;
            case LARGE -> 0.22;
            case GIANT -> 0.08;
        };
        // Example: density 0.5 with NORMAL size passes only when the hashed fraction is below
        // 0.225.
        return unitDouble(entropy) < fauna.density() * sizeFactor;
    }

    static int plannedGroupSize(WorldBlueprint.Fauna fauna, long entropy) {
        int sizeLimit = switch (fauna.size()) {
            case TINY -> 6;
            case NORMAL -> 4;
            case LARGE -> 2;
            case GIANT -> 1;
        };
        // Example: herdSize 5 with NORMAL size gives maximum 4.
        int maximum = Math.min(Math.min(fauna.herdSize(), sizeLimit), MAX_MOBS_PER_CHUNK);
        if (maximum <= 1) {
            return 1;
        }
        // Fractional part of the target is rounded up with matching probability.
        double target = 1.0 + ((maximum - 1) * fauna.density());
        int whole = (int) Math.floor(target);
        // Example: maximum 4 and density 0.5 give target 2.5, so the result is 2, or 3 half the
        // time; densities above 1 are held at maximum.
        return Math.min(maximum, whole + (unitDouble(entropy) < target - whole ? 1 : 0));
    }

    static boolean choosesHostile(WorldBlueprint.Fauna fauna, long entropy) {
        return switch (fauna.mode()) {
            case HOSTILE -> true;
            case PASSIVE, NONE -> false;
            case MIXED, AQUATIC, ALIEN -> unitDouble(entropy) < fauna.hostility();
        };
    }

    static double modeAlignment(WorldBlueprint.Fauna fauna, boolean hostileGroup) {
        return switch (fauna.mode()) {
            case HOSTILE -> hostileGroup ? 1.0 : 0.0;
            case PASSIVE -> hostileGroup ? 0.0 : 1.0;
            case NONE -> 0.0;
            case MIXED, AQUATIC, ALIEN -> hostileGroup
                    ? fauna.hostility()
                    : 1.0 - fauna.hostility();
        };
    }

    static int naturalGroupMaximum(WorldBlueprint.Fauna fauna) {
        int sizeLimit = switch (fauna.size()) {
            case TINY -> 4;
            case NORMAL -> 4;
            case LARGE -> 2;
            case GIANT -> 1;
        };
        return Math.max(1, Math.min(fauna.herdSize(), sizeLimit));
    }

    static boolean naturalChunkEnabled(WorldBlueprint.Fauna fauna, long entropy) {
        return fauna.mode() != WorldBlueprint.FaunaMode.NONE
                && fauna.density() > 0.0
                && unitDouble(entropy) < fauna.density();
    }

    // Maps a mixed 64-bit value to [0, 1).
    private static double unitDouble(long value) {
        return (mix64(value) >>> 11) * 0x1.0p-53;
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
