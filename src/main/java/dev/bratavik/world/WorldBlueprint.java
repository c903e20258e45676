/*
 * Defines an immutable world-generation blueprint: a base WorldSpec plus optional sub-records for
 * height range, ocean, cities, structures, fauna, surface and generation rules. The canonical
 * constructor fills each null aspect with a default derived from the base spec. The order matters:
 * ocean defaults read the resolved Verticality, and rule defaults read both Verticality and
 * Surface. It then validates the generation version, rewrites city settings for version 2 and
 * later, and checks the sea level against the height band. Each nested record validates its own
 * fields in its compact constructor through the shared requireRange and requireBlockId helpers, so
 * a bad value fails with an exception at construction.
 */
package dev.bratavik.world;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Versioned generation contract.
 *
 * The base {@link WorldSpec} carries the broad theme. Every additional aspect that is left null is
 * filled with a default derived from the base spec.
 */
public record WorldBlueprint(
        WorldSpec base,
        Verticality verticality,
        Ocean ocean,
        City city,
        Structures structures,
        Fauna fauna,
        Surface surface,
        WorldRules rules,
        int generationVersion) {

    /**
     * Upper bound for generationVersion, and the version stamped by the convenience constructors
     * that take no version argument.
     */
    public static final int CURRENT_GENERATION_VERSION = 3;
    /**
     * Global vertical limits shared by the Verticality, Ocean and Caves checks; the default
     * Verticality spans exactly this range.
     */
    public static final int MIN_GENERATED_Y = -64;
    public static final int MAX_GENERATED_Y = 319;
    /**
     * Caps on list sizes, checked in the Structures and WorldRules constructors after their lists
     * are copied.
     */
    public static final int MAX_STRUCTURE_ARCHETYPES = 4;
    public static final int MAX_PROCEDURAL_OBJECTS = 4;

    /**
     * A namespace of 1 to 64 characters from lowercase letters, digits, underscore, dot and
     * hyphen, then a colon, then a path of 1 to 96 characters that may also contain slashes. Only
     * lowercase matches, which is why requireBlockId lowercases before matching.
     */
    private static final Pattern BLOCK_ID = Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,96}");

    public WorldBlueprint {
        Objects.requireNonNull(base, "base");
        // Verticality is resolved first because defaultOcean and defaultRules read the resolved
        // value, so a caller-supplied Verticality also shapes those defaults.
        verticality = verticality != null ? verticality : defaultVerticality(base);
        ocean = ocean != null ? ocean : defaultOcean(base, verticality);
        city = city != null ? city : defaultCity(base);
        structures = structures != null ? structures : defaultStructures(base);
        fauna = fauna != null ? fauna : defaultFauna(base);
        surface = surface != null ? surface : defaultSurface(base);
        // Rules come last, since their cave band and block palette derive from the already
        // resolved verticality and surface.
        rules = rules != null ? rules : defaultRules(base, verticality, surface);
        // Accepts 1 through CURRENT_GENERATION_VERSION inclusive; zero, negatives or a higher
        // version throw.
        requireRange("generationVersion", generationVersion, 1, CURRENT_GENERATION_VERSION);
        // Example: a VILLAGES spec gets a REGIONAL default city, which is replaced by City.none()
        // at version 3 but kept when built through fromLegacy at version 1.
        if (generationVersion >= 2 && city.mode() != CityMode.NONE && city.mode() != CityMode.ENDLESS) {
            // From version 2 on, only endless cities are kept; any other city mode is dropped.
            city = City.none();
        }
        // Runs after the previous step, so only ENDLESS cities reach it; each is rebuilt with GRID
        // layout and every other field copied unchanged.
        if (generationVersion >= 2
                && city.mode() == CityMode.ENDLESS
                && city.layout() != CityLayout.GRID) {
            city = new City(city.mode(), city.style(), CityLayout.GRID, city.coverage(),
                    city.minimumFloors(), city.maximumFloors(), city.roadWidth(), city.decay());
        }
        // Only a non-NONE ocean needs its sea level inside floorY..ceilingY inclusive. A custom
        // narrow band can therefore reject a default ocean: floorY 100 with waterLevel 0.5, giving
        // sea level 68, throws.
        if (ocean.mode() != OceanMode.NONE
                && (ocean.seaLevel() < verticality.floorY() || ocean.seaLevel() > verticality.ceilingY())) {
            throw new IllegalArgumentException("ocean sea level must be inside the generated Y range");
        }
    }

    /** Convenience constructor that infers default rules from the base spec. */
    public WorldBlueprint(WorldSpec base,
                          Verticality verticality,
                          Ocean ocean,
                          City city,
                          Structures structures,
                          Fauna fauna,
                          Surface surface) {
        // Passing null rules makes the canonical constructor build them with defaultRules.
        this(base, verticality, ocean, city, structures, fauna, surface, null,
                CURRENT_GENERATION_VERSION);
    }

    /** Constructor for explicitly supplied rules. */
    public WorldBlueprint(WorldSpec base,
                          Verticality verticality,
                          Ocean ocean,
                          City city,
                          Structures structures,
                          Fauna fauna,
                          Surface surface,
                          WorldRules rules) {
        this(base, verticality, ocean, city, structures, fauna, surface, rules,
                CURRENT_GENERATION_VERSION);
    }

    /** Constructor with an explicit generation version and default rules. */
    public WorldBlueprint(WorldSpec base,
                          Verticality verticality,
                          Ocean ocean,
                          City city,
                          Structures structures,
                          Fauna fauna,
                          Surface surface,
                          int generationVersion) {
        this(base, verticality, ocean, city, structures, fauna, surface, null, generationVersion);
    }

    /** Builds a blueprint from a plain {@link WorldSpec} with all defaults and generation version 1. */
    public static WorldBlueprint fromLegacy(WorldSpec spec) {
        // Version 1 skips the version-2 city rewrites, so cities derived from the civilization,
        // such as regional villages or scattered ruins, survive.
        return new WorldBlueprint(spec, null, null, null, null, null, null, null, 1);
    }

    /**
     * Replaces only the base spec. The other aspects are already non-null, so none is re-derived
     * from the new base; the constructor still revalidates everything and reapplies the version
     * rules.
     */
    public WorldBlueprint withBase(WorldSpec trustedBase) {
        return new WorldBlueprint(trustedBase, verticality, ocean, city, structures, fauna,
                surface, rules, generationVersion);
    }

    /**
     * Base height is an offset from the legacy sea level for most terrains, and a fixed height for
     * floating islands and void. Example: MOUNTAINS with waterLevel 0.5 gives seaLevel 68 and
     * baseY 80. A terrainScale of 2 gives relief 0.5, and a terrainScale of 4 or more caps relief
     * at 1.0.
     */
    private static Verticality defaultVerticality(WorldSpec spec) {
        int seaLevel = legacySeaLevel(spec.waterLevel());
        int baseY = switch (spec.terrain()) {
            case MOUNTAINS -> seaLevel + 12;
            case FLOATING_ISLANDS -> 132;
            case CAVERNS -> seaLevel + 18;
            case DUNES -> seaLevel + 7;
            case VOID -> 80;
            default -> seaLevel + 4;
        };
        double relief = Math.min(1.0, spec.terrainScale() / 4.0);
        // Caverns get dense caves (0.70). Every other terrain gets a light 0.08, which is still
        // above zero, so defaultRules picks MIXED caves for it.
        double caves = spec.terrain() == WorldSpec.Terrain.CAVERNS ? 0.70 : 0.08;
        return new Verticality(MIN_GENERATED_Y, MAX_GENERATED_Y, baseY, relief, caves, false);
    }

    /**
     * Returns a NONE ocean for water at or below 0.001, for floating islands or for void, using
     * baseY as its sea level. Otherwise the mode steps by waterLevel: 0.75 and above is GLOBAL,
     * 0.45 up to that is DEEP, and below is SHALLOW. Example: 0.5 gives DEEP with sea level 68 and
     * depth 48, while 0.3 gives SHALLOW with sea level 60 and depth 20. The surface freezes for an
     * ICE palette or a FROZEN atmosphere.
     */
    private static Ocean defaultOcean(WorldSpec spec, Verticality verticality) {
        if (spec.waterLevel() <= 0.001 || spec.terrain() == WorldSpec.Terrain.FLOATING_ISLANDS
                || spec.terrain() == WorldSpec.Terrain.VOID) {
            return Ocean.none(verticality.baseY());
        }
        OceanMode mode = spec.waterLevel() >= 0.75 ? OceanMode.GLOBAL
                : spec.waterLevel() >= 0.45 ? OceanMode.DEEP : OceanMode.SHALLOW;
        return new Ocean(mode, OceanFluid.WATER, legacySeaLevel(spec.waterLevel()),
                spec.waterLevel(), mode == OceanMode.DEEP || mode == OceanMode.GLOBAL ? 48 : 20,
                spec.palette() == WorldSpec.Palette.ICE || spec.atmosphere() == WorldSpec.Atmosphere.FROZEN);
    }

    /**
     * Villages give a regional medieval city with little decay (0.05), and ruins give a sparse,
     * scattered ancient one with heavy decay (0.80); any other civilization gives none.
     */
    private static City defaultCity(WorldSpec spec) {
        return switch (spec.civilization()) {
            case VILLAGES -> new City(CityMode.REGIONAL, CityStyle.MEDIEVAL,
                    CityLayout.ORGANIC, 0.20, 1, 4, 5, 0.05);
            case RUINS -> new City(CityMode.SCATTERED, CityStyle.ANCIENT,
                    CityLayout.ORGANIC, 0.08, 1, 5, 3, 0.80);
            default -> City.none();
        };
    }

    /**
     * Each of RUINS, TEMPLES and MONOLITHS maps to one matching archetype, and density is 0.08
     * only when an archetype exists. Giant features double the scale to 2.0 and the spacing to 96,
     * both inside the Structures ranges.
     */
    private static Structures defaultStructures(WorldSpec spec) {
        List<StructureArchetype> archetypes = switch (spec.civilization()) {
            case RUINS -> List.of(StructureArchetype.RUINS);
            case TEMPLES -> List.of(StructureArchetype.TEMPLES);
            case MONOLITHS -> List.of(StructureArchetype.MONOLITHS);
            default -> List.of();
        };
        double density = archetypes.isEmpty() ? 0.0 : 0.08;
        return new Structures(archetypes, StructureLayout.SCATTERED,
                density, spec.giantFeatures() ? 2.0 : 1.0, spec.giantFeatures() ? 96 : 48);
    }

    /**
     * Void terrain or a void atmosphere yields no fauna. An earthlike atmosphere gives MIXED fauna
     * with quadrupeds, and any other atmosphere gives ALIEN fauna with mixed body plans.
     */
    private static Fauna defaultFauna(WorldSpec spec) {
        if (spec.terrain() == WorldSpec.Terrain.VOID || spec.atmosphere() == WorldSpec.Atmosphere.VOID) {
            return Fauna.none();
        }
        FaunaMode mode = spec.atmosphere() == WorldSpec.Atmosphere.EARTHLIKE
                ? FaunaMode.MIXED : FaunaMode.ALIEN;
        BodyPlan plan = mode == FaunaMode.ALIEN ? BodyPlan.MIXED : BodyPlan.QUADRUPED;
        return new Fauna(mode, plan, FaunaSize.NORMAL, 0.20, 0.25, 4);
    }

    /**
     * The switch has no default, so it must list every Palette constant, and a new Palette value
     * needs a case here. This path yields only six of the ten MaterialTheme values, and only
     * CRYSTAL gets emissive strength (0.20).
     */
    private static Surface defaultSurface(WorldSpec spec) {
        MaterialTheme material = switch (spec.palette()) {
            case EARTH -> MaterialTheme.NATURAL;
            case ICE -> MaterialTheme.ICE;
            case DESERT -> MaterialTheme.SAND;
            case ALIEN -> MaterialTheme.CRYSTAL;
            case MEAT -> MaterialTheme.ORGANIC;
            case MONOCHROME -> MaterialTheme.MONOCHROME;
        };
        return new Surface(material, SurfacePattern.PATCHY, 4,
                material == MaterialTheme.CRYSTAL ? 0.20 : 0.0);
    }

    /**
     * Block palettes cover all ten MaterialTheme values, so caller-supplied surfaces with STONE,
     * VOLCANIC, METAL or CONCRETE also get rules here.
     */
    private static WorldRules defaultRules(WorldSpec spec, Verticality verticality, Surface surface) {
        BlockPalette blocks = switch (surface.material()) {
            case NATURAL -> new BlockPalette("minecraft:grass_block", "minecraft:dirt",
                    "minecraft:stone", "minecraft:moss_block");
            case STONE -> new BlockPalette("minecraft:stone", "minecraft:andesite",
                    "minecraft:deepslate", "minecraft:calcite");
            case SAND -> new BlockPalette("minecraft:sand", "minecraft:sandstone",
                    "minecraft:stone", "minecraft:red_sandstone");
            case ICE -> new BlockPalette("minecraft:snow_block", "minecraft:packed_ice",
                    "minecraft:blue_ice", "minecraft:ice");
            case VOLCANIC -> new BlockPalette("minecraft:blackstone", "minecraft:basalt",
                    "minecraft:deepslate", "minecraft:magma_block");
            case METAL -> new BlockPalette("minecraft:iron_block", "minecraft:smooth_stone",
                    "minecraft:deepslate", "minecraft:copper_block");
            case CONCRETE -> new BlockPalette("minecraft:light_gray_concrete", "minecraft:gray_concrete",
                    "minecraft:stone", "minecraft:white_concrete");
            case CRYSTAL -> new BlockPalette("minecraft:amethyst_block", "minecraft:calcite",
                    "minecraft:end_stone", "minecraft:budding_amethyst");
            case ORGANIC -> new BlockPalette("minecraft:nether_wart_block", "minecraft:netherrack",
                    "minecraft:crimson_nylium", "minecraft:shroomlight");
            case MONOCHROME -> new BlockPalette("minecraft:white_concrete", "minecraft:calcite",
                    "minecraft:blackstone", "minecraft:black_concrete");
        };
        double gravity = switch (spec.gravity()) {
            case LOW -> 0.35;
            case HIGH -> 1.80;
            // UNSTABLE falls back to normal gravity 1.00; all three strengths sit inside the
            // Physics range of 0 to 3.
            case NORMAL, UNSTABLE -> 1.00;
        };
        // TWO_SUNS gives two suns and NIGHT gives one moon; every other sky has one sun and no
        // moons.
        int suns = spec.sky() == WorldSpec.Sky.TWO_SUNS ? 2 : 1;
        int moons = spec.sky() == WorldSpec.Sky.NIGHT ? 1 : 0;
        // The cave band starts 5 above the floor and ends 5 below baseY, each clamped to the
        // ceiling. The outer max keeps caveMax at or above caveMin so the Caves check passes.
        // Example: floor -64 and baseY 80 give -59..75, while a baseY of -62 would give -67,
        // raised to -59.
        int caveMin = Math.min(verticality.ceilingY(), verticality.floorY() + 5);
        int caveMax = Math.max(caveMin, Math.min(verticality.ceilingY(), verticality.baseY() - 5));
        // Landscape and Celestial use fixed neutral values with no procedural objects. Cave
        // connectivity reuses caveDensity, and a density of zero switches caves to NONE.
        return new WorldRules(
                new Landscape(1.0, 0.5, 0.25, 0, 0.55),
                new Caves(verticality.caveDensity() <= 0.0 ? CaveMode.NONE : CaveMode.MIXED,
                        1.0, 1.0, verticality.caveDensity(), caveMin, caveMax),
                blocks,
                new Physics(gravity),
                new Celestial(suns, moons, 1.0, 1.0, 1.0),
                List.of());
    }

    /**
     * Maps water level linearly onto a Y height, rounded to the nearest block: 0 gives 48, 0.5
     * gives 68 and 1 gives 88.
     */
    private static int legacySeaLevel(double waterLevel) {
        return (int) Math.round(48.0 + waterLevel * 40.0);
    }

    /**
     * The double overload also rejects NaN, which would pass both comparisons, and infinities.
     * Bounds are inclusive.
     */
    private static void requireRange(String field, double value, double min, double max) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(field + " must be between " + min + " and " + max);
        }
    }

    /**
     * Int arguments such as floorY resolve to this overload, which has inclusive bounds and needs
     * no finiteness check.
     */
    private static void requireRange(String field, int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(field + " must be between " + min + " and " + max);
        }
    }

    public record Verticality(int floorY, int ceilingY, int baseY, double relief,
                              double caveDensity, boolean ceilingTerrain) {
        /**
         * The floor may be at most 287 and the ceiling at least -32, with at least 32 blocks
         * between them. baseY must lie strictly inside the band, so it can equal neither end.
         */
        public Verticality {
            requireRange("floorY", floorY, MIN_GENERATED_Y, MAX_GENERATED_Y - 32);
            requireRange("ceilingY", ceilingY, MIN_GENERATED_Y + 32, MAX_GENERATED_Y);
            if (ceilingY - floorY < 32) {
                throw new IllegalArgumentException("generated Y range must be at least 32 blocks tall");
            }
            requireRange("baseY", baseY, floorY + 1, ceilingY - 1);
            requireRange("relief", relief, 0, 1);
            requireRange("caveDensity", caveDensity, 0, 1);
            ceilingTerrain = false;
        }
    }

    public enum OceanMode { NONE, LAKES, SHALLOW, DEEP, GLOBAL, BELOW_SKYLANDS }
    public enum OceanFluid { WATER, LAVA, ACID }
    public record Ocean(OceanMode mode, OceanFluid fluid, int seaLevel, double coverage,
                        int averageDepth, boolean frozenSurface) {
        /**
         * Sea level is checked only against the global Y limits here; the blueprint constructor
         * checks it against the chosen band.
         */
        public Ocean {
            mode = Objects.requireNonNull(mode, "mode");
            fluid = Objects.requireNonNull(fluid, "fluid");
            requireRange("seaLevel", seaLevel, MIN_GENERATED_Y, MAX_GENERATED_Y);
            requireRange("coverage", coverage, 0, 1);
            requireRange("averageDepth", averageDepth, 1, 128);
        }
        /**
         * averageDepth is 1, the lowest value the 1..128 range accepts, because zero would throw.
         */
        public static Ocean none(int seaLevel) {
            return new Ocean(OceanMode.NONE, OceanFluid.WATER, seaLevel, 0.0, 1, false);
        }
    }

    public enum CityMode { NONE, SCATTERED, REGIONAL, ENDLESS }
    public enum CityStyle { MEDIEVAL, MODERN, INDUSTRIAL, FUTURISTIC, BRUTALIST, ANCIENT, ORGANIC }
    public enum CityLayout { GRID, RADIAL, ORGANIC, VERTICAL }
    public record City(CityMode mode, CityStyle style, CityLayout layout, double coverage,
                       int minimumFloors, int maximumFloors, int roadWidth, double decay) {
        /**
         * Floors must satisfy minimum ≤ maximum, with the minimum at most 32 and the maximum at
         * most 64. Roads are 3 to 15 blocks wide.
         */
        public City {
            mode = Objects.requireNonNull(mode, "mode");
            style = Objects.requireNonNull(style, "style");
            layout = Objects.requireNonNull(layout, "layout");
            requireRange("coverage", coverage, 0, 1);
            requireRange("minimumFloors", minimumFloors, 1, 32);
            requireRange("maximumFloors", maximumFloors, 1, 64);
            if (maximumFloors < minimumFloors) {
                throw new IllegalArgumentException("maximumFloors must not be below minimumFloors");
            }
            requireRange("roadWidth", roadWidth, 3, 15);
            requireRange("decay", decay, 0, 1);
        }
        /**
         * A single-floor placeholder whose values all sit inside the City ranges; the blueprint
         * constructor substitutes it when dropping non-endless cities.
         */
        public static City none() {
            return new City(CityMode.NONE, CityStyle.MODERN, CityLayout.GRID, 0.0, 1, 1, 5, 0.0);
        }
    }

    public enum StructureArchetype {
        RUINS, TEMPLES, MONOLITHS, TOWERS, ARCHES, CRYSTALS, GIANT_FUNGI,
        MEGATREES, MACHINES, FLOATING_PLATFORMS
    }
    public enum StructureLayout { SCATTERED, CLUSTERED, LINES, RINGS }
    public record Structures(List<StructureArchetype> archetypes, StructureLayout layout,
                             double density, double scale, int spacing) {
        public Structures {
            // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do
            // not reach the record, and the size and uniqueness checks run on that copy.
            archetypes = List.copyOf(Objects.requireNonNull(archetypes, "archetypes"));
            layout = Objects.requireNonNull(layout, "layout");
            if (archetypes.size() > MAX_STRUCTURE_ARCHETYPES) {
                throw new IllegalArgumentException("too many structure archetypes");
            }
            // Duplicates are found by comparing the HashSet size with the list size; for example,
            // [RUINS, RUINS] gives 1 versus 2 and is rejected.
            if (archetypes.stream().anyMatch(Objects::isNull)
                    || new HashSet<>(archetypes).size() != archetypes.size()) {
                throw new IllegalArgumentException("structure archetypes must be non-null and unique");
            }
            requireRange("density", density, 0, 1);
            requireRange("scale", scale, 0.25, 4.0);
            requireRange("spacing", spacing, 16, 256);
        }
    }

    public enum FaunaMode { NONE, PASSIVE, HOSTILE, MIXED, AQUATIC, ALIEN }
    public enum BodyPlan { QUADRUPED, BIPED, ARTHROPOD, FLYING, AQUATIC, MIXED }
    public enum FaunaSize { TINY, NORMAL, LARGE, GIANT }
    public record Fauna(FaunaMode mode, BodyPlan bodyPlan, FaunaSize size,
                        double density, double hostility, int herdSize) {
        public Fauna {
            mode = Objects.requireNonNull(mode, "mode");
            bodyPlan = Objects.requireNonNull(bodyPlan, "bodyPlan");
            size = Objects.requireNonNull(size, "size");
            requireRange("density", density, 0, 1);
            requireRange("hostility", hostility, 0, 1);
            requireRange("herdSize", herdSize, 1, 16);
        }
        /**
         * Placeholder with zero density and hostility and a herd size of 1, the smallest allowed.
         */
        public static Fauna none() {
            return new Fauna(FaunaMode.NONE, BodyPlan.QUADRUPED, FaunaSize.NORMAL, 0.0, 0.0, 1);
        }
    }

    public enum MaterialTheme {
        NATURAL, STONE, SAND, ICE, VOLCANIC, METAL, CONCRETE, CRYSTAL, ORGANIC, MONOCHROME
    }
    public enum SurfacePattern { SOLID, LAYERED, CHECKERED, VEINED, PATCHY }
    public record Surface(MaterialTheme material, SurfacePattern pattern,
                          int textureScale, double emissiveStrength) {
        public Surface {
            material = Objects.requireNonNull(material, "material");
            pattern = Objects.requireNonNull(pattern, "pattern");
            requireRange("textureScale", textureScale, 1, 16);
            requireRange("emissiveStrength", emissiveStrength, 0, 1);
        }
    }

    public enum CaveMode { NONE, ROOMS, TUNNELS, MIXED }
    public enum ObjectShape {
        BOX, TOWER, SPHERE, PYRAMID, ARCH, RING, SPIRE, TREE, PLATFORM
    }

    /** Bounded landform parameters. */
    public record Landscape(double featureScale, double roughness, double erosion,
                            int terraces, double islandDensity) {
        public Landscape {
            requireRange("featureScale", featureScale, 0.15, 8.0);
            requireRange("roughness", roughness, 0, 1);
            requireRange("erosion", erosion, 0, 1);
            requireRange("terraces", terraces, 0, 32);
            requireRange("islandDensity", islandDensity, 0, 1);
        }
    }

    /** Separately controllable cave topology and vertical placement. */
    public record Caves(CaveMode mode, double size, double frequency, double connectivity,
                        int minimumY, int maximumY) {
        /**
         * Size and frequency have small nonzero floors (0.2 and 0.15). Both Y limits are checked
         * against the global bounds, not a Verticality band, and minimumY may equal maximumY.
         */
        public Caves {
            mode = Objects.requireNonNull(mode, "mode");
            requireRange("caveSize", size, 0.2, 6.0);
            requireRange("caveFrequency", frequency, 0.15, 6.0);
            requireRange("caveConnectivity", connectivity, 0, 1);
            requireRange("caveMinimumY", minimumY, MIN_GENERATED_Y, MAX_GENERATED_Y);
            requireRange("caveMaximumY", maximumY, MIN_GENERATED_Y, MAX_GENERATED_Y);
            if (maximumY < minimumY) {
                throw new IllegalArgumentException("cave maximum Y must not be below minimum Y");
            }
        }
    }

    public record BlockPalette(String surfaceBlock, String fillerBlock,
                               String deepBlock, String accentBlock) {
        /**
         * Each field stores the normalized id returned by requireBlockId rather than the string as
         * passed.
         */
        public BlockPalette {
            surfaceBlock = requireBlockId(surfaceBlock, "surfaceBlock");
            fillerBlock = requireBlockId(fillerBlock, "fillerBlock");
            deepBlock = requireBlockId(deepBlock, "deepBlock");
            accentBlock = requireBlockId(accentBlock, "accentBlock");
        }
    }

    public record Physics(double gravityStrength) {
        public Physics { requireRange("gravityStrength", gravityStrength, 0, 3); }
    }

    /**
     * Zero suns or moons are allowed. Sizes range over 0.25..4 and day length over 0.25..8.
     */
    public record Celestial(int suns, int moons, double sunSize, double moonSize, double dayLength) {
        public Celestial {
            requireRange("suns", suns, 0, 4);
            requireRange("moons", moons, 0, 4);
            requireRange("sunSize", sunSize, 0.25, 4.0);
            requireRange("moonSize", moonSize, 0.25, 4.0);
            requireRange("dayLength", dayLength, 0.25, 8.0);
        }
    }

    /** A bounded procedural placement primitive. */
    public record ProceduralObject(
            ObjectShape shape,
            String material,
            int width,
            int height,
            int depth,
            boolean hollow,
            double density,
            int spacing,
            int floatingOffset) {
        /**
         * The footprint is at most 15 by 15, with height up to 96. floatingOffset may go down to
         * -32 and up to 160.
         */
        public ProceduralObject {
            shape = Objects.requireNonNull(shape, "shape");
            material = requireBlockId(material, "object material");
            requireRange("object width", width, 1, 15);
            requireRange("object height", height, 1, 96);
            requireRange("object depth", depth, 1, 15);
            requireRange("object density", density, 0, 1);
            requireRange("object spacing", spacing, 16, 512);
            requireRange("floatingOffset", floatingOffset, -32, 160);
        }
    }

    public record WorldRules(
            Landscape landscape,
            Caves caves,
            BlockPalette blocks,
            Physics physics,
            Celestial celestial,
            List<ProceduralObject> objects) {
        public WorldRules {
            landscape = Objects.requireNonNull(landscape, "landscape");
            caves = Objects.requireNonNull(caves, "caves");
            blocks = Objects.requireNonNull(blocks, "blocks");
            physics = Objects.requireNonNull(physics, "physics");
            celestial = Objects.requireNonNull(celestial, "celestial");
            // Copied like Structures.archetypes, so the stored list is unmodifiable and the count
            // check applies to the copy.
            objects = List.copyOf(Objects.requireNonNull(objects, "objects"));
            if (objects.size() > MAX_PROCEDURAL_OBJECTS) {
                throw new IllegalArgumentException("too many procedural objects");
            }
            if (objects.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("procedural objects must be non-null");
            }
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT before matching, so " Minecraft:Stone " is stored as
     * "minecraft:stone". A null value throws NullPointerException with the field name as its
     * message.
     */
    private static String requireBlockId(String value, String name) {
        String id = Objects.requireNonNull(value, name).trim().toLowerCase(Locale.ROOT);
        if (!BLOCK_ID.matcher(id).matches()) {
            throw new IllegalArgumentException(name + " must be a namespaced block id");
        }
        return id;
    }
}
