/*
 * Computes a deterministic block field: a surface height for any column, and whether any block is
 * solid or fluid, all from hashed value noise seeded by the world spec. Two paths exist. The
 * legacy path is driven only by WorldSpec and runs when no blueprint is given or the blueprint's
 * generation version is 1. The V2 path reads sea level, vertical bounds, ocean mode, caves and
 * landscape controls from the WorldBlueprint. Callers can sample surfaceHeight once per column and
 * pass it to the four-argument isSolid and isFluid overloads. Both paths force a flat platform
 * around the center and blend it into natural terrain across a surrounding ring, and each query
 * recomputes its noise from the final fields set in the constructor.
 */
package dev.bratavik.world;

import java.util.Objects;

/** Deterministic terrain density function. */
public final class TerrainSampler {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    /**
     * Measured with centerDistance, which takes the larger of the x and z offsets, so the platform
     * is a 13 by 13 square of columns.
     */
    public static final int SAFE_PLATFORM_RADIUS = 6;

    private static final int MIN_SEA_LEVEL = 48;
    private static final int MAX_SEA_LEVEL = 88;
    /**
     * Columns at distance 7 through 23 blend from the platform height toward natural terrain; from
     * distance 24 on, terrain is purely natural.
     */
    private static final int SAFE_TRANSITION_RADIUS = 24;
    /**
     * Legacy "no surface" marker. It equals MIN_Y, so any column whose height is MIN_Y is read as
     * empty.
     */
    private static final int LEGACY_NO_SURFACE = MIN_Y;
    /**
     * V2 "no surface" marker, one below MIN_Y.
     */
    private static final int V2_NO_SURFACE = MIN_Y - 1;

    /**
     * Per-feature salts added to the seed, so that the continent, detail, ridge, cave, island and
     * ocean fields are decorrelated from one another.
     */
    private static final long CONTINENT_SALT = 2611923443488327891L;
    private static final long DETAIL_SALT = 1376283091369227076L;
    private static final long RIDGE_SALT = -6626703657320631856L;
    private static final long CAVE_SALT = 589684135938649225L;
    private static final long ISLAND_SALT = 4983270260364809079L;
    private static final long OCEAN_SALT = -4732044268327596948L;

    private final WorldSpec spec;
    /**
     * A null blueprint selects the legacy path in every public query.
     */
    private final WorldBlueprint blueprint;
    /**
     * The spec seed already mixed with the terrain type.
     */
    private final long seed;
    private final int centerX;
    private final int centerZ;
    private final int seaLevel;
    private final int safeSurfaceY;
    /**
     * Every noise frequency is divided by this value, so larger values stretch features
     * horizontally.
     */
    private final double horizontalScale;
    private final double verticalScale;
    private final int generatedMinY;
    private final int generatedMaxY;

    public TerrainSampler(WorldSpec spec, int centerX, int centerZ) {
        this(spec, null, centerX, centerZ);
    }

    public TerrainSampler(WorldBlueprint blueprint, int centerX, int centerZ) {
        // A version 1 blueprint is reduced to its base spec and a null blueprint, so it generates
        // exactly like the legacy constructor.
        this(Objects.requireNonNull(blueprint, "blueprint").base(), blueprint.generationVersion() == 1 ? null : blueprint, centerX, centerZ);
    }

    private TerrainSampler(WorldSpec spec, WorldBlueprint blueprint, int centerX, int centerZ) {
        this.spec = Objects.requireNonNull(spec, "spec");
        this.blueprint = blueprint;
        // XOR-ing the terrain ordinal times an odd constant before mixing gives the same numeric
        // seed a different field for each terrain type.
        this.seed = mix64(spec.seed() ^ ((long) spec.terrain().ordinal() * 0x9e3779b97f4a7c15L));
        this.centerX = centerX;
        this.centerZ = centerZ;
        // The square root damps the scale and the floor of 0.5 stops features from shrinking
        // further; terrainScale 4 gives 2.0, while 0.1 gives about 0.316, raised to 0.5.
        double baseHorizontalScale = Math.max(0.5D, Math.sqrt(spec.terrainScale()));
        // From generation version 3 on, the landscape feature scale multiplies the horizontal
        // stretch.
        this.horizontalScale = blueprint != null && blueprint.generationVersion() >= 3
                ? baseHorizontalScale * blueprint.rules().landscape().featureScale()
                : baseHorizontalScale;
        if (blueprint == null) {
            // Water level interpolates sea level between 48 and 88; for example, 0.5 gives 68.
            this.seaLevel = (int) Math.round(lerp(MIN_SEA_LEVEL, MAX_SEA_LEVEL, spec.waterLevel()));
            this.verticalScale = Math.sqrt(spec.terrainScale()) * (spec.giantFeatures() ? 1.2D : 1.0D);
            this.safeSurfaceY = safeSurfaceFor(spec.terrain(), seaLevel);
            this.generatedMinY = MIN_Y;
            this.generatedMaxY = MAX_Y;
        } else {
            this.seaLevel = blueprint.ocean().seaLevel();
            // Relief 0 gives a vertical scale of 0.25 and relief 1 gives 2.0.
            this.verticalScale = 0.25D + blueprint.verticality().relief() * 1.75D;
            this.generatedMinY = blueprint.verticality().floorY();
            this.generatedMaxY = blueprint.verticality().ceilingY();
            // With fluid present, the platform is raised to at least 4 above sea level so it never
            // sits underwater.
            int dryBase = hasFluid() ? Math.max(blueprint.verticality().baseY(), seaLevel + 4) : blueprint.verticality().baseY();
            // The clamp keeps the platform and its 6-block slab above the floor and leaves
            // headroom below the ceiling; with floor -64 and ceiling 319 the allowed range is -57
            // to 311.
            this.safeSurfaceY = clamp(dryBase, generatedMinY + SAFE_PLATFORM_RADIUS + 1, generatedMaxY - SAFE_PLATFORM_RADIUS - 2);
        }
    }

    /**
     * Resolves the column's top solid height: the platform inside the safe radius, a smooth blend
     * in the ring, and natural terrain outside it.
     */
    public int surfaceHeight(int x, int z) {
        if (blueprint != null) {
            return surfaceHeightV2(x, z);
        }
        int naturalHeight = naturalSurfaceHeight(x, z);
        long distance = centerDistance(x, z);
        if (spec.terrain() == WorldSpec.Terrain.VOID) {
            // Void terrain has no surface except on the platform.
            return distance <= SAFE_PLATFORM_RADIUS ? safeSurfaceY : LEGACY_NO_SURFACE;
        }
        if (distance <= SAFE_PLATFORM_RADIUS) {
            return safeSurfaceY;
        }
        if (distance < SAFE_TRANSITION_RADIUS) {
            // Where the natural column is empty, the ring slopes down to 18 below the platform
            // instead of to the sentinel.
            int transitionTarget = naturalHeight == LEGACY_NO_SURFACE ? safeSurfaceY - 18 : naturalHeight;
            // For example, distance 15 gives (15 - 6) / 18 = 0.5; smoothStep keeps 0.5, so the
            // height lands halfway between the platform and the target.
            double progress = (distance - SAFE_PLATFORM_RADIUS) / (double) (SAFE_TRANSITION_RADIUS - SAFE_PLATFORM_RADIUS);
            int blended = roundToInt(lerp(safeSurfaceY, transitionTarget, smoothStep(progress)));
            return clampHeight(blended);
        }
        return naturalHeight;
    }

    /**
     * Same platform and ring blend as the legacy path, but it uses the V2 sentinel and clamps to
     * the blueprint's vertical bounds. For sparse terrains the natural height already includes the
     * ocean bed.
     */
    private int surfaceHeightV2(int x, int z) {
        int naturalHeight = naturalSurfaceHeightV2(x, z);
        long distance = centerDistance(x, z);
        if (distance <= SAFE_PLATFORM_RADIUS) {
            return safeSurfaceY;
        }
        if (distance < SAFE_TRANSITION_RADIUS) {
            int transitionTarget = naturalHeight == V2_NO_SURFACE ? safeSurfaceY - 18 : naturalHeight;
            double progress = (distance - SAFE_PLATFORM_RADIUS) / (double) (SAFE_TRANSITION_RADIUS - SAFE_PLATFORM_RADIUS);
            int blended = roundToInt(lerp(safeSurfaceY, transitionTarget, smoothStep(progress)));
            return clampGeneratedHeight(blended);
        }
        return naturalHeight;
    }

    public boolean isSolid(int x, int y, int z) {
        // Samples the surface on every call; the four-argument overload avoids that cost when a
        // column is queried many times.
        return isSolid(x, y, z, surfaceHeight(x, z));
    }

    /** Always returns false. */
    public boolean isCeilingTerrainAt(int x, int y, int z) {
        return false;
    }

    /** Uses a precomputed surface value to avoid repeated noise evaluation. */
    public boolean isSolid(int x, int y, int z, int sampledSurfaceHeight) {
        if (blueprint != null) {
            return isSolidV2(x, y, z, sampledSurfaceHeight);
        }
        // Anything above the sampled surface, or in a column with no surface, is air.
        if (y < MIN_Y || y > MAX_Y || sampledSurfaceHeight == LEGACY_NO_SURFACE || y > sampledSurfaceHeight) {
            return false;
        }

        long centerDistance = centerDistance(x, z);
        if (centerDistance <= SAFE_PLATFORM_RADIUS) {
            // && binds tighter than ||. Non-sparse terrains are solid all the way down under the
            // platform, while floating islands and void keep only the top seven layers,
            // safeSurfaceY - 6 through the surface.
            return spec.terrain() != WorldSpec.Terrain.FLOATING_ISLANDS
                    && spec.terrain() != WorldSpec.Terrain.VOID
                    || y >= safeSurfaceY - 6;
        }

        if (spec.terrain() == WorldSpec.Terrain.VOID) {
            return false;
        }
        if (spec.terrain() == WorldSpec.Terrain.FLOATING_ISLANDS) {
            int thickness = floatingIslandThickness(x, z, centerDistance);
            // An island is a slab hanging down `thickness` blocks from its top; a thickness of 0
            // means no island block in this column.
            return thickness > 0 && y >= sampledSurfaceHeight - thickness;
        }
        // The bottom four layers and the top four layers under the surface are never carved, so
        // caverns cannot open into the surface or the world floor.
        if (spec.terrain() == WorldSpec.Terrain.CAVERNS && y > MIN_Y + 4 && y < sampledSurfaceHeight - 4) {
            return !isCave(x, y, z);
        }
        return true;
    }

    private boolean isSolidV2(int x, int y, int z, int sampledSurfaceHeight) {
        if (y < generatedMinY || y > generatedMaxY) {
            return false;
        }
        long distance = centerDistance(x, z);
        if (distance <= SAFE_PLATFORM_RADIUS) {
            // Sparse terrains get a 7-block slab; all other terrains are solid from the generated
            // floor up to the platform top.
            return isSparseTerrain() ? y >= safeSurfaceY - 6 && y <= safeSurfaceY : y <= safeSurfaceY;
        }
        if (spec.terrain() == WorldSpec.Terrain.FLOATING_ISLANDS) {
            // For floating islands the sampled height is the higher of island top and ocean bed,
            // so outside the ring the island top is derived again. Inside the ring the blended
            // height is the island top.
            int islandTop = distance < SAFE_TRANSITION_RADIUS ? sampledSurfaceHeight : floatingIslandSurfaceV2(x, z);
            if (islandTop != V2_NO_SURFACE) {
                int thickness = floatingIslandThicknessV2(x, z, distance);
                if (thickness > 0 && y >= islandTop - thickness && y <= islandTop) {
                    // The top three and bottom three layers of an island form a shell that caves
                    // never carve.
                    return y > islandTop - 3 || y < islandTop - thickness + 3 || !isCaveV2(x, y, z);
                }
            }
            // Below or beside islands, an ocean bed, when present, is solid from the floor up to
            // the bed height.
            int bed = oceanBedHeight(x, z);
            return bed != V2_NO_SURFACE && y <= bed;
        }
        if (spec.terrain() == WorldSpec.Terrain.VOID) {
            // Inside the ring, void terrain keeps a 7-block slab under the blended surface,
            // continuing the platform outward.
            if (distance < SAFE_TRANSITION_RADIUS && sampledSurfaceHeight != V2_NO_SURFACE
                    && y >= sampledSurfaceHeight - 6 && y <= sampledSurfaceHeight) {
                return true;
            }
            int bed = oceanBedHeight(x, z);
            return bed != V2_NO_SURFACE && y <= bed;
        }
        if (sampledSurfaceHeight == V2_NO_SURFACE || y > sampledSurfaceHeight) {
            return false;
        }
        // A 4-block crust at the floor and under the surface stays solid; only the interior is
        // tested for caves.
        if (y <= generatedMinY + 4 || y >= sampledSurfaceHeight - 4) {
            return true;
        }
        return !isCaveV2(x, y, z);
    }

    public boolean isWater(int x, int y, int z) {
        return isWater(x, y, z, surfaceHeight(x, z));
    }

    public boolean isWater(int x, int y, int z, int sampledSurfaceHeight) {
        // Water and fluid are the same query; the fluid type comes from fluid().
        return isFluid(x, y, z, sampledSurfaceHeight);
    }

    /** Returns whether the deterministic field contains fluid at a specific position. */
    public boolean isFluid(int x, int y, int z) {
        return isFluid(x, y, z, surfaceHeight(x, z));
    }

    public boolean isFluid(int x, int y, int z, int sampledSurfaceHeight) {
        // The cheap eligibility check runs first and short-circuits the noise-based solidity test
        // for positions that can never hold fluid.
        return canFillFluidAtKnownAir(x, y, z) && !isSolid(x, y, z, sampledSurfaceHeight);
    }

    /** Returns whether non-solid space at this position is part of an ocean rather than air. */
    public boolean canFillFluidAtKnownAir(int x, int y, int z) {
        if (blueprint != null) {
            // V2 fluid needs a y within both the generated bounds and sea level, a column outside
            // the platform, and the column's ocean mask.
            return y >= generatedMinY && y <= seaLevel && y <= generatedMaxY
                    && centerDistance(x, z) > SAFE_PLATFORM_RADIUS && hasFluidAt(x, z);
        }
        // A water level at or below 0.001 counts as no water.
        if (spec.waterLevel() <= 0.001D || y < MIN_Y || y > seaLevel) {
            return false;
        }
        if (spec.terrain() == WorldSpec.Terrain.FLOATING_ISLANDS || spec.terrain() == WorldSpec.Terrain.VOID) {
            return false;
        }
        return centerDistance(x, z) > SAFE_PLATFORM_RADIUS;
    }

    public boolean hasFluid() {
        if (blueprint == null) {
            return spec.waterLevel() > 0.001D
                    && spec.terrain() != WorldSpec.Terrain.FLOATING_ISLANDS
                    && spec.terrain() != WorldSpec.Terrain.VOID;
        }
        // Reports whether fluid exists anywhere in the world, not in a given column; hasFluidAt
        // answers per column.
        return blueprint.ocean().mode() != WorldBlueprint.OceanMode.NONE;
    }

    public boolean hasFluidAt(int x, int z) {
        if (blueprint == null) {
            return hasFluid();
        }
        WorldBlueprint.OceanMode mode = blueprint.ocean().mode();
        if (mode == WorldBlueprint.OceanMode.NONE) return false;
        // Global and below-skylands oceans cover every column; the other modes use a noise mask
        // against the coverage fraction.
        if (mode == WorldBlueprint.OceanMode.GLOBAL || mode == WorldBlueprint.OceanMode.BELOW_SKYLANDS) return true;
        double coverage = blueprint.ocean().coverage();
        if (coverage <= 0.0D) return false;
        if (coverage >= 1.0D) return true;
        // Lakes use a finer mask than the other partial modes, giving smaller, more numerous
        // basins.
        double frequency = mode == WorldBlueprint.OceanMode.LAKES ? 0.012D : 0.0032D;
        // fbm2 stays within [-1, 1), so this maps the mask into [0, 1).
        double mask = (fbm2(x, z, frequency / horizontalScale, 3, OCEAN_SALT) + 1.0D) * 0.5D;
        // Deep oceans widen coverage by 0.12 up to 1, while lakes shrink it to 72%. For example,
        // coverage 0.5 in DEEP mode accepts columns whose mask is below 0.62.
        double threshold = switch (mode) {
            case DEEP -> Math.min(1.0D, coverage + 0.12D);
            case SHALLOW -> coverage;
            case LAKES -> coverage * 0.72D;
            default -> coverage;
        };
        return mask < threshold;
    }

    public WorldBlueprint.OceanFluid fluid() {
        return blueprint == null ? WorldBlueprint.OceanFluid.WATER : blueprint.ocean().fluid();
    }

    public WorldBlueprint.OceanMode oceanMode() {
        if (blueprint != null) return blueprint.ocean().mode();
        // Legacy worlds with water report SHALLOW and those without report NONE.
        return hasFluid() ? WorldBlueprint.OceanMode.SHALLOW : WorldBlueprint.OceanMode.NONE;
    }

    public boolean hasFrozenFluidSurface() {
        // A legacy world never has a frozen surface.
        return blueprint != null && hasFluid() && blueprint.ocean().frozenSurface();
    }

    public int seaLevel() {
        return seaLevel;
    }

    public int generatedMinY() {
        return generatedMinY;
    }

    public int generatedMaxY() {
        return generatedMaxY;
    }

    boolean isBedrockLevel(int y) {
        // Only the single generated floor layer counts as bedrock.
        return y == generatedMinY;
    }

    /**
     * Returns the lowest y at which the column can hold solid or fluid blocks, given the same
     * sampled surface passed to isSolid.
     */
    public int minimumGeneratedY(int x, int z, int sampledSurfaceHeight) {
        if (blueprint != null) {
            long distance = centerDistance(x, z);
            // Only sparse terrains keep the platform a slab; the others are solid below it.
            if (distance <= SAFE_PLATFORM_RADIUS) return isSparseTerrain() ? safeSurfaceY - SAFE_PLATFORM_RADIUS : generatedMinY;
            // Starting above the ceiling marks "nothing found yet".
            int lowest = generatedMaxY + 1;
            if (isSparseTerrain()) {
                int bed = oceanBedHeight(x, z);
                // An ocean bed is solid from the floor up, so the column reaches the floor.
                if (bed != V2_NO_SURFACE) lowest = generatedMinY;
                if (spec.terrain() == WorldSpec.Terrain.FLOATING_ISLANDS) {
                    // The same island top isSolidV2 uses: the blended surface in the transition ring.
                    int islandTop = distance < SAFE_TRANSITION_RADIUS ? sampledSurfaceHeight : floatingIslandSurfaceV2(x, z);
                    if (islandTop != V2_NO_SURFACE) {
                        lowest = Math.min(lowest, islandTop - floatingIslandThicknessV2(x, z, distance));
                    }
                }
            } else {
                lowest = generatedMinY;
            }
            // If no content was found, the floor is returned.
            return lowest > generatedMaxY ? generatedMinY : Math.max(generatedMinY, lowest);
        }
        // An empty legacy column returns the sentinel, which equals MIN_Y.
        if (sampledSurfaceHeight == LEGACY_NO_SURFACE) {
            return LEGACY_NO_SURFACE;
        }
        long distance = centerDistance(x, z);
        if (spec.terrain() == WorldSpec.Terrain.VOID) {
            return distance <= SAFE_PLATFORM_RADIUS ? safeSurfaceY - SAFE_PLATFORM_RADIUS : LEGACY_NO_SURFACE;
        }
        if (spec.terrain() == WorldSpec.Terrain.FLOATING_ISLANDS) {
            // On the platform, floating islands use the 6-block platform depth as the thickness.
            int thickness = distance <= SAFE_PLATFORM_RADIUS ? SAFE_PLATFORM_RADIUS : floatingIslandThickness(x, z, distance);
            return Math.max(LEGACY_NO_SURFACE, sampledSurfaceHeight - thickness);
        }
        // The remaining legacy terrains are solid from MIN_Y, which is the same value as the
        // sentinel.
        return LEGACY_NO_SURFACE;
    }

    /**
     * Returns the highest y at which the column can hold solid or fluid blocks: the surface, or
     * sea level where fluid can reach higher.
     */
    public int maximumGeneratedY(int x, int z, int sampledSurfaceHeight) {
        if (blueprint == null) {
            return Math.max(sampledSurfaceHeight, hasFluid() ? seaLevel : sampledSurfaceHeight);
        }
        if (centerDistance(x, z) <= SAFE_PLATFORM_RADIUS) {
            // The platform never holds fluid, so its top is the maximum.
            return safeSurfaceY;
        }
        int highest = sampledSurfaceHeight;
        if (hasFluidAt(x, z)) highest = Math.max(highest, seaLevel);
        return highest;
    }

    private int naturalSurfaceHeight(int x, int z) {
        // Legacy natural heights. Each terrain mixes broad and detail fBm around sea level, scaled
        // by verticalScale and clamped to the world limits.
        double broadFrequency = 0.0038D / horizontalScale;
        double detailFrequency = 0.013D / horizontalScale;

        return switch (spec.terrain()) {
            case ARCHIPELAGO -> {
                double continent = fbm2(x, z, broadFrequency, 4, CONTINENT_SALT);
                double detail = fbm2(x, z, detailFrequency, 2, DETAIL_SALT);
                // Negative land is cut to zero, so ocean floors sit flat at seaLevel - 15. For
                // example, continent 0.2 and detail 0.1 give land 0.402, which at verticalScale 1
                // adds 18.5, reaching about 3.5 above sea level.
                double land = Math.max(0.0D, continent + detail * 0.22D + 0.18D);
                yield clampHeight(roundToInt(seaLevel - 15.0D + land * 46.0D * verticalScale));
            }
            case MOUNTAINS -> {
                double continent = fbm2(x, z, broadFrequency * 0.65D, 3, CONTINENT_SALT);
                // 1 - |noise| peaks where the noise crosses zero, forming ridge lines; squaring
                // the result below sharpens them.
                double ridge = 1.0D - Math.abs(fbm2(x, z, broadFrequency * 1.8D, 4, RIDGE_SALT));
                double detail = fbm2(x, z, detailFrequency, 2, DETAIL_SALT);
                double height = seaLevel + 5.0D + (continent + 1.0D) * 7.0D
                        + ridge * ridge * 56.0D * verticalScale + detail * 5.0D;
                yield clampHeight(roundToInt(height));
            }
            // Flat terrain varies by about ±1.5 around sea level plus 4.
            case FLAT -> clampHeight(seaLevel + 4 + roundToInt(fbm2(x, z, detailFrequency * 0.55D, 2, DETAIL_SALT) * 1.5D));
            case FLOATING_ISLANDS -> floatingIslandSurface(x, z);
            case CAVERNS -> {
                double broad = fbm2(x, z, broadFrequency, 3, CONTINENT_SALT);
                double detail = fbm2(x, z, detailFrequency, 2, DETAIL_SALT);
                yield clampHeight(roundToInt(seaLevel + 19.0D + broad * 11.0D * verticalScale + detail * 3.0D));
            }
            case DUNES -> {
                double duneNoise = fbm2(x, z, broadFrequency * 1.8D, 3, RIDGE_SALT);
                double dune = 1.0D - Math.abs(duneNoise);
                double detail = fbm2(x, z, detailFrequency * 1.5D, 2, DETAIL_SALT);
                yield clampHeight(roundToInt(seaLevel + 4.0D + dune * dune * 22.0D * verticalScale + detail * 2.0D));
            }
            case FROZEN_WASTES -> {
                double broad = fbm2(x, z, broadFrequency, 3, CONTINENT_SALT);
                double ridge = 1.0D - Math.abs(fbm2(x, z, detailFrequency * 0.65D, 2, RIDGE_SALT));
                yield clampHeight(roundToInt(seaLevel + 2.0D + broad * 9.0D * verticalScale + ridge * 5.0D));
            }
            case VOID -> LEGACY_NO_SURFACE;
        };
    }

    /**
     * V2 natural heights follow the legacy shapes, but are centered on the blueprint's base height
     * with an amplitude driven by relief, then passed through the landscape controls.
     */
    private int naturalSurfaceHeightV2(int x, int z) {
        double broadFrequency = 0.0038D / horizontalScale;
        double detailFrequency = 0.013D / horizontalScale;
        int baseY = blueprint.verticality().baseY();
        double relief = blueprint.verticality().relief();
        // For example, relief 0.5 gives an amplitude of 33.5.
        double amplitude = 3.0D + relief * 61.0D;
        int sampled = switch (spec.terrain()) {
            case ARCHIPELAGO -> {
                double continent = fbm2(x, z, broadFrequency, 4, CONTINENT_SALT);
                double detail = fbm2(x, z, detailFrequency, 2, DETAIL_SALT);
                // Ocean coverage and depth, with depth capped at 48, sink the archipelago;
                // coverage 0.5 with depth 20 lowers land by 7.2.
                double oceanBias = hasFluid()
                        ? blueprint.ocean().coverage() * Math.min(48.0D, blueprint.ocean().averageDepth()) * 0.72D
                        : 0.0D;
                double land = Math.max(0.0D, continent + detail * 0.22D + 0.18D);
                yield clampGeneratedHeight(roundToInt(baseY - oceanBias + land * amplitude * 0.92D));
            }
            case MOUNTAINS -> {
                double continent = fbm2(x, z, broadFrequency * 0.65D, 3, CONTINENT_SALT);
                double ridge = 1.0D - Math.abs(fbm2(x, z, broadFrequency * 1.8D, 4, RIDGE_SALT));
                double detail = fbm2(x, z, detailFrequency, 2, DETAIL_SALT);
                double height = baseY + continent * amplitude * 0.22D + ridge * ridge * amplitude + detail * amplitude * 0.08D;
                yield clampGeneratedHeight(roundToInt(height));
            }
            case FLAT -> clampGeneratedHeight(baseY + roundToInt(
                    fbm2(x, z, detailFrequency * 0.55D, 2, DETAIL_SALT) * (0.75D + relief * 2.25D)));
            case FLOATING_ISLANDS -> {
                int island = floatingIslandSurfaceV2(x, z);
                int bed = oceanBedHeight(x, z);
                // Takes the higher of island top and ocean bed; when both are absent the sentinel
                // remains.
                yield Math.max(island, bed);
            }
            case CAVERNS -> {
                double broad = fbm2(x, z, broadFrequency, 3, CONTINENT_SALT);
                double detail = fbm2(x, z, detailFrequency, 2, DETAIL_SALT);
                yield clampGeneratedHeight(roundToInt(baseY + broad * amplitude * 0.36D + detail * amplitude * 0.10D));
            }
            case DUNES -> {
                double duneNoise = fbm2(x, z, broadFrequency * 1.8D, 3, RIDGE_SALT);
                double dune = 1.0D - Math.abs(duneNoise);
                double detail = fbm2(x, z, detailFrequency * 1.5D, 2, DETAIL_SALT);
                yield clampGeneratedHeight(roundToInt(baseY + dune * dune * amplitude * 0.48D + detail * 2.0D));
            }
            case FROZEN_WASTES -> {
                double broad = fbm2(x, z, broadFrequency, 3, CONTINENT_SALT);
                double ridge = 1.0D - Math.abs(fbm2(x, z, detailFrequency * 0.65D, 2, RIDGE_SALT));
                yield clampGeneratedHeight(roundToInt(baseY + broad * amplitude * 0.28D + ridge * amplitude * 0.11D));
            }
            // Void terrain has only an ocean bed, where there is one.
            case VOID -> oceanBedHeight(x, z);
        };
        return applyLandscapeControls(x, z, sampled);
    }

    /**
     * Generation version 3 reshapes the height relative to base Y: erosion flattens it, roughness
     * adds fine noise, and terraces quantize it. Empty columns pass through unchanged.
     */
    private int applyLandscapeControls(int x, int z, int sampledHeight) {
        if (blueprint.generationVersion() < 3 || sampledHeight == V2_NO_SURFACE) return sampledHeight;
        WorldBlueprint.Landscape landscape = blueprint.rules().landscape();
        int baseY = blueprint.verticality().baseY();
        double relative = sampledHeight - baseY;
        // Erosion 1 keeps 38% of the height above or below base Y.
        relative *= 1.0D - landscape.erosion() * 0.62D;
        double detail = fbm2(x, z, 0.031D / Math.max(0.15D, horizontalScale), 3,
                6870457192645279752L);
        relative += detail * landscape.roughness() * (2.0D + blueprint.verticality().relief() * 12.0D);
        int height = roundToInt(baseY + relative);
        if (landscape.terraces() > 0) {
            int usableRange = Math.max(1, generatedMaxY - generatedMinY);
            // For example, a range of 383 with 8 terraces gives a step of 47. Base 64 then maps
            // height 100 to 64 and height 120 to 111. floorDiv rounds below-base heights downward.
            int step = Math.max(1, usableRange / landscape.terraces());
            height = baseY + Math.floorDiv(height - baseY, step) * step;
        }
        return clampGeneratedHeight(height);
    }

    private int floatingIslandSurfaceV2(int x, int z) {
        double density = floatingIslandDensity(x, z);
        // Island density 0.5 gives 0.62 - 0.70 = -0.08, matching the fixed threshold used before
        // version 3; higher density settings admit more columns.
        double threshold = blueprint.generationVersion() >= 3
                ? 0.62D - blueprint.rules().landscape().islandDensity() * 1.40D
                : -0.08D;
        if (density < threshold) return V2_NO_SURFACE;
        double elevation = fbm2(x, z, 0.0027D / horizontalScale, 3, DETAIL_SALT);
        double range = 5.0D + blueprint.verticality().relief() * 35.0D;
        return clampGeneratedHeight(roundToInt(blueprint.verticality().baseY() + elevation * range));
    }

    private int floatingIslandThicknessV2(int x, int z, long centerDistance) {
        double density = floatingIslandDensity(x, z);
        // Thickness grows with density and relief, with a minimum of 3. Density 0.3 and relief 0
        // give (0.5 × 10) = 5.
        int natural = Math.max(3, roundToInt((density + 0.20D) * (10.0D + blueprint.verticality().relief() * 22.0D)));
        if (centerDistance < SAFE_TRANSITION_RADIUS) {
            double progress = (centerDistance - SAFE_PLATFORM_RADIUS)
                    / (double) (SAFE_TRANSITION_RADIUS - SAFE_PLATFORM_RADIUS);
            // In the ring, thickness eases from 6 at the platform edge toward the natural value,
            // so islands join the platform slab without a step.
            return Math.max(3, roundToInt(lerp(SAFE_PLATFORM_RADIUS, natural, smoothStep(Math.max(0.0D, progress)))));
        }
        return natural;
    }

    /**
     * Only sparse terrains with fluid in this column get an ocean bed. Its depth below sea level
     * varies by up to the smaller of 10 and 22% of the average depth.
     */
    private int oceanBedHeight(int x, int z) {
        if (!hasFluidAt(x, z) || !isSparseTerrain()) return V2_NO_SURFACE;
        double variation = fbm2(x, z, 0.007D / horizontalScale, 3, OCEAN_SALT);
        int depth = blueprint.ocean().averageDepth();
        // For example, sea level 64 and depth 20 give a bed between about 40 and 48.
        int bed = roundToInt(seaLevel - depth + variation * Math.min(10.0D, depth * 0.22D));
        int maximumBed = Math.min(seaLevel - 1, generatedMaxY - 1);
        // If the bounds leave no room between floor and sea level, there is no bed.
        if (maximumBed < generatedMinY + 1) return V2_NO_SURFACE;
        return clamp(bed, generatedMinY + 1, maximumBed);
    }

    private boolean isSparseTerrain() {
        return spec.terrain() == WorldSpec.Terrain.FLOATING_ISLANDS || spec.terrain() == WorldSpec.Terrain.VOID;
    }

    /**
     * Decides whether a block is carved out. Version 3 blends thin tunnel fields with a coarse
     * chamber field under the cave rules; earlier versions use fixed tunnel and chamber thresholds
     * scaled by the blueprint's cave density.
     */
    private boolean isCaveV2(int x, int y, int z) {
        double density = blueprint.verticality().caveDensity();
        if (blueprint.generationVersion() >= 3) {
            WorldBlueprint.Caves caves = blueprint.rules().caves();
            if (caves.mode() == WorldBlueprint.CaveMode.NONE
                    || y < caves.minimumY() || y > caves.maximumY()) return false;
            // Connectivity and size can only raise the density, never lower it below the
            // blueprint's cave density.
            density = Math.max(density, 0.12D + caves.connectivity() * 0.38D
                    + Math.min(6.0D, caves.size()) * 0.025D);
            double sizeScale = Math.sqrt(caves.size());
            // Larger caves and wider horizontal scale lower the frequency; the divisor floor of
            // 0.15 stops the frequency from blowing up.
            double frequency = 0.027D * caves.frequency() / Math.max(0.15D, horizontalScale * sizeScale);
            // |noise| near zero traces thin sheets where the field changes sign, and these become
            // passages.
            double tunnelField = Math.abs(fbm3(x, y, z, frequency, 3, CAVE_SALT));
            // A second field, sampled on skewed coordinates with its own salt, crosses the first
            // at other angles so tunnels link up. The shifts use integer division.
            double crossingField = Math.abs(fbm3(x + z, y - x / 3, z - y / 4, frequency * 0.83D, 2,
                    6664118907676277434L));
            double chamberField = fbm3(x, y, z, frequency * 0.34D, 2, 5787630623303999863L);
            // For example, density 0.3, connectivity 0.5 and size 1 give a passage threshold of
            // 0.0935, a crossing threshold of 0.0617 and a chamber threshold of 0.70.
            double passageThreshold = clampDouble(0.012D + density * 0.055D
                    + caves.connectivity() * 0.13D + (caves.size() - 1.0D) * 0.012D, 0.008D, 0.30D);
            boolean tunnel = tunnelField < passageThreshold
                    || crossingField < passageThreshold * (0.42D + caves.connectivity() * 0.48D);
            double chamberThreshold = clampDouble(0.82D - density * 0.25D
                    - Math.min(6.0D, caves.size()) * 0.045D, 0.25D, 0.90D);
            boolean room = chamberField > chamberThreshold;
            // NONE was already rejected above; the case exists because the switch must cover every
            // mode.
            return switch (caves.mode()) {
                case NONE -> false;
                case TUNNELS -> tunnel;
                case ROOMS -> room;
                case MIXED -> tunnel || room;
            };
        }
        // Generation version 2 caves use only the blueprint's cave density.
        if (density <= 0.0D) return false;
        double frequency = 0.027D / horizontalScale;
        double tunnels = Math.abs(fbm3(x, y, z, frequency, 3, CAVE_SALT));
        double chambers = fbm3(x, y, z, frequency * 0.42D, 2, DETAIL_SALT);
        return tunnels < 0.018D + density * 0.145D || chambers > 0.84D - density * 0.38D;
    }

    private static double clampDouble(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Legacy islands center on y 132, spread by ±24 × verticalScale, and appear only where density
     * reaches -0.08.
     */
    private int floatingIslandSurface(int x, int z) {
        double density = floatingIslandDensity(x, z);
        if (density < -0.08D) {
            return LEGACY_NO_SURFACE;
        }
        double elevation = fbm2(x, z, 0.0027D / horizontalScale, 3, DETAIL_SALT);
        return clampHeight(roundToInt(132.0D + elevation * 24.0D * verticalScale));
    }

    private int floatingIslandThickness(int x, int z, long centerDistance) {
        if (centerDistance < SAFE_TRANSITION_RADIUS) {
            double progress = (centerDistance - SAFE_PLATFORM_RADIUS)
                    / (double) (SAFE_TRANSITION_RADIUS - SAFE_PLATFORM_RADIUS);
            int natural = Math.max(3, roundToInt((floatingIslandDensity(x, z) + 0.20D) * 14.0D));
            return Math.max(3, roundToInt(lerp(SAFE_PLATFORM_RADIUS, natural, smoothStep(Math.max(0.0D, progress)))));
        }
        // Outside the ring, thickness can reach 0, which leaves the column without island blocks;
        // density just above -0.08 gives round(0.12 × 14) = 2.
        return Math.max(0, roundToInt((floatingIslandDensity(x, z) + 0.20D) * 14.0D));
    }

    /**
     * A broad island field plus a 22% detail field, so the result ranges roughly over ±1.22.
     */
    private double floatingIslandDensity(int x, int z) {
        return fbm2(x, z, 0.0042D / horizontalScale, 4, ISLAND_SALT)
                + fbm2(x, z, 0.016D / horizontalScale, 2, DETAIL_SALT) * 0.22D;
    }

    private boolean isCave(int x, int y, int z) {
        double frequency = 0.027D / horizontalScale;
        double tunnels = Math.abs(fbm3(x, y, z, frequency, 3, CAVE_SALT));
        double chambers = fbm3(x, y, z, frequency * 0.42D, 2, DETAIL_SALT);
        // Legacy caves use fixed thresholds: tunnels where |noise| < 0.105 and chambers where
        // noise > 0.58.
        return tunnels < 0.105D || chambers > 0.58D;
    }

    /**
     * Sums octaves, doubling the frequency and halving the amplitude each time, then divides by
     * the amplitude total so the result stays within [-1, 1). Three octaves divide by 1.75. Each
     * octave gets its own seed from seed + salt + octave.
     */
    private double fbm2(int x, int z, double frequency, int octaves, long salt) {
        double total = 0.0D;
        double amplitude = 1.0D;
        double amplitudeSum = 0.0D;
        double octaveFrequency = frequency;
        for (int octave = 0; octave < octaves; octave++) {
            total += valueNoise2(x * octaveFrequency, z * octaveFrequency,
                    seed + salt + octave) * amplitude;
            amplitudeSum += amplitude;
            amplitude *= 0.5D;
            octaveFrequency *= 2.0D;
        }
        return total / amplitudeSum;
    }

    private double fbm3(int x, int y, int z, double frequency, int octaves, long salt) {
        double total = 0.0D;
        double amplitude = 1.0D;
        double amplitudeSum = 0.0D;
        double octaveFrequency = frequency;
        for (int octave = 0; octave < octaves; octave++) {
            total += valueNoise3(x * octaveFrequency, y * octaveFrequency, z * octaveFrequency,
                    seed + salt + octave) * amplitude;
            amplitudeSum += amplitude;
            amplitude *= 0.5D;
            octaveFrequency *= 2.0D;
        }
        return total / amplitudeSum;
    }

    /**
     * Bilinear value noise: the four lattice corners around the point are hashed, with y fixed at
     * 0, and blended with smoothstep weights so the field has no creases at cell edges.
     */
    private static double valueNoise2(double x, double z, long seed) {
        long x0 = fastFloor(x);
        long z0 = fastFloor(z);
        double tx = smoothStep(x - x0);
        double tz = smoothStep(z - z0);
        double near = lerp(hashUnit(seed, x0, 0, z0), hashUnit(seed, x0 + 1, 0, z0), tx);
        double far = lerp(hashUnit(seed, x0, 0, z0 + 1), hashUnit(seed, x0 + 1, 0, z0 + 1), tx);
        return lerp(near, far, tz);
    }

    /**
     * The trilinear counterpart: eight hashed corners blended along x, then y, then z.
     */
    private static double valueNoise3(double x, double y, double z, long seed) {
        long x0 = fastFloor(x);
        long y0 = fastFloor(y);
        long z0 = fastFloor(z);
        double tx = smoothStep(x - x0);
        double ty = smoothStep(y - y0);
        double tz = smoothStep(z - z0);

        double x00 = lerp(hashUnit(seed, x0, y0, z0), hashUnit(seed, x0 + 1, y0, z0), tx);
        double x10 = lerp(hashUnit(seed, x0, y0 + 1, z0), hashUnit(seed, x0 + 1, y0 + 1, z0), tx);
        double x01 = lerp(hashUnit(seed, x0, y0, z0 + 1), hashUnit(seed, x0 + 1, y0, z0 + 1), tx);
        double x11 = lerp(hashUnit(seed, x0, y0 + 1, z0 + 1), hashUnit(seed, x0 + 1, y0 + 1, z0 + 1), tx);
        return lerp(lerp(x00, x10, ty), lerp(x01, x11, ty), tz);
    }

    /**
     * Folds the coordinates into the seed with odd multipliers, scrambles them with mix64, and
     * turns the top 53 bits into a double in [0, 1), then rescales it to [-1, 1).
     */
    private static double hashUnit(long seed, long x, long y, long z) {
        long hash = seed;
        hash ^= x * 0x9e3779b97f4a7c15L;
        hash ^= y * 0xc2b2ae3d27d4eb4fL;
        hash ^= z * 0x165667b19e3779f9L;
        hash = mix64(hash);
        return ((hash >>> 11) * (1.0D / (1L << 53)) * 2.0D) - 1.0D;
    }

    /**
     * The SplitMix64 finalizer, which spreads every input bit across the output.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Chebyshev distance from the center; widening to long before subtracting keeps extreme
     * coordinates from overflowing.
     */
    private long centerDistance(int x, int z) {
        long dx = Math.abs((long) x - centerX);
        long dz = Math.abs((long) z - centerZ);
        return Math.max(dx, dz);
    }

    /**
     * Legacy platform heights: most terrains sit a fixed offset above sea level, while floating
     * islands and void use fixed heights.
     */
    private static int safeSurfaceFor(WorldSpec.Terrain terrain, int seaLevel) {
        return switch (terrain) {
            case ARCHIPELAGO, FLAT, FROZEN_WASTES -> seaLevel + 4;
            case MOUNTAINS -> seaLevel + 12;
            case FLOATING_ISLANDS -> 132;
            case CAVERNS -> seaLevel + 18;
            case DUNES -> seaLevel + 7;
            case VOID -> 80;
        };
    }

    private static int clampHeight(int height) {
        return Math.max(MIN_Y, Math.min(MAX_Y, height));
    }

    private int clampGeneratedHeight(int height) {
        return clamp(height, generatedMinY, generatedMaxY);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int roundToInt(double value) {
        // Math.round rounds halves toward positive infinity, so -2.5 becomes -2.
        return (int) Math.round(value);
    }

    private static long fastFloor(double value) {
        long truncated = (long) value;
        // Casting truncates toward zero, so negative non-integers step down one; for example, -1.5
        // truncates to -1 and returns -2.
        return value < truncated ? truncated - 1 : truncated;
    }

    private static double smoothStep(double value) {
        // Clamps to [0, 1] and applies 3t² - 2t³; for example, 0.25 gives 0.15625.
        double clamped = Math.max(0.0D, Math.min(1.0D, value));
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static double lerp(double start, double end, double progress) {
        // Not clamped: a progress outside [0, 1] extrapolates past the ends.
        return start + (end - start) * progress;
    }
}
