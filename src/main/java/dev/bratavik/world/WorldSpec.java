/*
 * Holds the parameters of one generated world, tied to the normalized prompt and seed it came
 * from. Every path to an instance, including the short constructor and the defaults factory, goes
 * through the compact constructor. That constructor rejects null for the prompt and every enum,
 * and clamps the three continuous values into their ranges, using a default when a value is NaN.
 */
package dev.bratavik.world;

import java.util.Objects;

/**
 * Parameters describing a generated world, together with the prompt and seed it belongs to.
 */
public record WorldSpec(
        String normalizedPrompt,
        long seed,
        Terrain terrain,
        Palette palette,
        Atmosphere atmosphere,
        Civilization civilization,
        Gravity gravity,
        Sky sky,
        Weather weather,
        double vegetation,
        double waterLevel,
        double terrainScale,
        boolean giantFeatures) {

    /** Clamp ranges and defaults for the continuous parameters. */
    public static final double MIN_VEGETATION = 0.0D;
    public static final double MAX_VEGETATION = 1.0D;
    public static final double MIN_WATER_LEVEL = 0.0D;
    public static final double MAX_WATER_LEVEL = 1.0D;
    /**
     * Terrain scale is kept at 0.25 or more, so it never reaches zero; each default lies inside
     * its own range.
     */
    public static final double MIN_TERRAIN_SCALE = 0.25D;
    public static final double MAX_TERRAIN_SCALE = 4.0D;
    public static final double DEFAULT_VEGETATION = 0.55D;
    public static final double DEFAULT_WATER_LEVEL = 0.35D;
    public static final double DEFAULT_TERRAIN_SCALE = 1.0D;

    /**
     * The compact constructor reassigns its parameters before the fields are set, so the stored
     * fields hold the checked and clamped values.
     */
    public WorldSpec {
        normalizedPrompt = Objects.requireNonNull(normalizedPrompt, "normalizedPrompt");
        terrain = Objects.requireNonNull(terrain, "terrain");
        palette = Objects.requireNonNull(palette, "palette");
        atmosphere = Objects.requireNonNull(atmosphere, "atmosphere");
        civilization = Objects.requireNonNull(civilization, "civilization");
        gravity = Objects.requireNonNull(gravity, "gravity");
        sky = Objects.requireNonNull(sky, "sky");
        weather = Objects.requireNonNull(weather, "weather");
        // For example, a vegetation of 1.7 is stored as 1.0, -0.2 as 0.0, and NaN as 0.55.
        vegetation = clampOrDefault(vegetation, MIN_VEGETATION, MAX_VEGETATION, DEFAULT_VEGETATION);
        waterLevel = clampOrDefault(waterLevel, MIN_WATER_LEVEL, MAX_WATER_LEVEL, DEFAULT_WATER_LEVEL);
        terrainScale = clampOrDefault(terrainScale, MIN_TERRAIN_SCALE, MAX_TERRAIN_SCALE, DEFAULT_TERRAIN_SCALE);
    }

    /** Constructor without prompt and seed, which default to an empty prompt and zero. */
    public WorldSpec(Terrain terrain, Palette palette, Atmosphere atmosphere, Civilization civilization,
                     Gravity gravity, Sky sky, Weather weather, double vegetation, double waterLevel,
                     double terrainScale, boolean giantFeatures) {
        // Delegating here means the same null checks and clamping apply as in the canonical
        // constructor.
        this("", 0L, terrain, palette, atmosphere, civilization, gravity, sky, weather,
                vegetation, waterLevel, terrainScale, giantFeatures);
    }

    /** A spec with every parameter at its default value. */
    public static WorldSpec defaults(String normalizedPrompt, long seed) {
        return new WorldSpec(normalizedPrompt, seed, Terrain.ARCHIPELAGO, Palette.EARTH, Atmosphere.EARTHLIKE,
                Civilization.NONE, Gravity.NORMAL, Sky.DAY, Weather.CLEAR,
                DEFAULT_VEGETATION, DEFAULT_WATER_LEVEL, DEFAULT_TERRAIN_SCALE, false);
    }

    private static double clampOrDefault(double value, double minimum, double maximum, double fallback) {
        // The NaN check must come first because Math.min and Math.max pass NaN through, while
        // infinities just clamp to a bound.
        if (Double.isNaN(value)) return fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }

    public enum Terrain { ARCHIPELAGO, MOUNTAINS, FLAT, FLOATING_ISLANDS, CAVERNS, DUNES, FROZEN_WASTES, VOID }
    public enum Palette { EARTH, ICE, DESERT, ALIEN, MEAT, MONOCHROME }
    public enum Atmosphere { EARTHLIKE, FROZEN, TOXIC, ALIEN, VOID }
    public enum Civilization { NONE, RUINS, VILLAGES, TEMPLES, MONOLITHS }
    /**
     * WorldEffects reads this only for blueprints with a generation version below 3, and NORMAL
     * leaves velocity unchanged there.
     */
    public enum Gravity { NORMAL, LOW, HIGH, UNSTABLE }
    public enum Sky { DAY, NIGHT, TWO_SUNS }
    /**
     * WorldEffects spawns no particles for CLEAR, and ACID damages players who stand under open
     * sky.
     */
    public enum Weather { CLEAR, RAIN, SNOW, ACID }
}
