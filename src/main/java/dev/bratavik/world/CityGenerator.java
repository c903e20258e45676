/*
 * Turns world coordinates into a procedural city of abstract block types, with no mutable state:
 * every result is a pure function of the blueprint, the seed and the coordinates. Each column is
 * resolved into a ColumnPlan from its position on a 48-block grid and from a PlotPlan that planFor
 * builds by hashing the plot indices with the mixed seed. voxelAt then stacks the layers in a
 * fixed order: bedrock, subway tunnels, stone, foundation, street surface, street furniture, plot
 * contents and finally flood water. Callers that fill whole columns can build a ColumnPlan once
 * with columnPlanAt, then query heights from generationTopY downward, which bounds the highest
 * block any plot kind can place.
 */
package dev.bratavik.world;

import java.util.Objects;

/**
 * Pure voxel evaluator for the blueprint-authored urban layer.
 *
 * <p>Every block, tree, landmark and vehicle is derived from a stable grid
 * coordinate and the world seed. The generated street level is
 * {@link #groundY()}, with foundation and stone below it; plot layout and
 * heights are driven by the authored {@link WorldBlueprint.City} and
 * {@link WorldBlueprint.Structures}. The evaluator holds only immutable state
 * and has no dependency on Minecraft or Forge.
 */
public final class CityGenerator {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    public static final int DEFAULT_GROUND_Y = 64;
    /**
     * Grid period for both roads and plots: road centre lines sit where the local coordinate is a
     * multiple of this value, and each plot fills one such block.
     */
    public static final int CITY_BLOCK_SIZE = 48;
    /**
     * Blocks per storey; floor slabs, window rows, partitions, ceiling lights and the subway depth
     * all count in steps of this value.
     */
    private static final int FLOOR_HEIGHT = 4;

    /**
     * Each salt is XORed into the seed so that hashes of the same coordinates in different domains
     * (districts, plots, details, water, landmarks) give independent values.
     */
    private static final long CITY_SALT = 0x63D4A3191C52EF31L;
    private static final long DISTRICT_SALT = 0xB4B82E39A6A1D5A7L;
    private static final long PLOT_SALT = 0xA24BAED4963EE407L;
    private static final long DETAIL_SALT = 0x9FB21C651E98DF25L;
    private static final long OCEAN_SALT = 0xE5B47A91C30D682FL;
    private static final long LANDMARK_SALT = 0x7A31F5C2D84906EBL;

    private final WorldBlueprint blueprint;
    private final WorldSpec spec;
    private final WorldBlueprint.City city;
    private final WorldBlueprint.Structures structures;
    private final long seed;
    private final int originX;
    private final int originZ;
    private final int minimumY;
    private final int maximumY;
    private final int groundY;
    private final int roadHalfWidth;
    private final int sidewalkHalfWidth;
    private final int maximumBuildingHeight;
    private final boolean landmarksEnabled;
    private final WorldBlueprint.StructureArchetype landmarkArchetype;

    public CityGenerator(WorldBlueprint blueprint, int originX, int originZ) {
        this.blueprint = Objects.requireNonNull(blueprint, "blueprint");
        this.spec = blueprint.base();
        this.city = blueprint.city();
        this.structures = blueprint.structures();
        // The blueprint seed is mixed once with the city salt; every later hash derives from this
        // value, so the same blueprint always reproduces the same city.
        this.seed = mix64(spec.seed() ^ CITY_SALT);
        this.originX = originX;
        this.originZ = originZ;
        this.minimumY = blueprint.verticality().floorY();
        this.maximumY = blueprint.verticality().ceilingY();
        // Keeps at least 16 levels below the street for foundation, stone and the subway (whose
        // floor is 13 below ground), and 24 above it. Example: baseY 64 with a floor of -64 and a
        // ceiling of 319 stays 64. If the range is too narrow, clamp lets the lower bound win.
        this.groundY = clamp(blueprint.verticality().baseY(), minimumY + 16, maximumY - 24);
        // Roads cover offsets -roadHalfWidth..roadHalfWidth around each grid line. A roadWidth of
        // 7 gives 3, so the road is 7 wide; a width of 8 also gives 3, and widths of 1 or 2 give
        // the minimum of 1, so roads are never narrower than 3.
        this.roadHalfWidth = Math.max(1, (city.roadWidth() - 1) / 2);
        this.sidewalkHalfWidth = roadHalfWidth + 3;
        // The storey cap is turned into blocks and then limited to leave 8 levels under the
        // ceiling. Example: 30 floors gives 120, and with groundY 64 and a ceiling of 319 the cap
        // is min(120, 247) = 120. The result is never below 8.
        this.maximumBuildingHeight = Math.max(8, Math.min(city.maximumFloors() * FLOOR_HEIGHT, maximumY - groundY - 8));
        // Landmarks need at least one archetype and a positive density; when this is false,
        // isLandmarkPlot rejects every plot.
        this.landmarksEnabled = !structures.archetypes().isEmpty() && structures.density() > 0.0;
        // Only the first listed archetype shapes every landmark in the city. TOWERS is just a
        // placeholder for an empty list, and an empty list disables landmarks anyway.
        this.landmarkArchetype = structures.archetypes().isEmpty()
            ? WorldBlueprint.StructureArchetype.TOWERS : structures.archetypes().get(0);
    }

    /** Deterministic block query. */
    public Voxel voxelAt(int x, int y, int z) {
        // Heights outside the blueprint's vertical range, or a city with mode NONE, always give
        // air.
        if (!isEnabled() || y < minimumY || y > maximumY) {
            return Voxel.AIR;
        }
        // Builds a fresh ColumnPlan, including its plot plan and flood test, on every call. When
        // many heights of one column are needed, the ColumnPlan overload avoids repeating that
        // work.
        return voxelAt(columnAt(x, z), y);
    }

    public int topY(int x, int z) {
        if (!isEnabled()) {
            return minimumY;
        }
        return topY(columnAt(x, z));
    }

    /**
     * Returns the highest non-air level by scanning down from generationTopY. Because voxelAt
     * makes bedrock at minimumY, an enabled city always finds a block, at the latest at minimumY.
     */
    public int topY(ColumnPlan column) {
        Objects.requireNonNull(column, "column");
        if (!isEnabled()) {
            return minimumY;
        }
        // Starting at generationTopY rather than maximumY is valid only because maximumPossibleY
        // bounds every structure that planFor and the voxel methods can place.
        for (int y = generationTopY(column); y >= minimumY; y--) {
            if (voxelAt(column, y) != Voxel.AIR) {
                return y;
            }
        }
        return minimumY;
    }

    public int generationTopY(ColumnPlan column) {
        Objects.requireNonNull(column, "column");
        return isEnabled() ? maximumPossibleY(column) : minimumY;
    }

    public int groundY() {
        return groundY;
    }

    public boolean isEnabled() {
        return city.mode() != WorldBlueprint.CityMode.NONE;
    }

    public int minimumY() {
        return minimumY;
    }

    public int maximumY() {
        return maximumY;
    }

    /**
     * The subtraction is done in long so that coordinates near the int limits cannot overflow.
     * floorDiv makes negative coordinates fall into negative plots: with origin 0, x = -1 belongs
     * to plot -1, not plot 0.
     */
    public PlotPlan plotAt(int x, int z) {
        long localX = (long) x - originX;
        long localZ = (long) z - originZ;
        return planFor(Math.floorDiv(localX, CITY_BLOCK_SIZE), Math.floorDiv(localZ, CITY_BLOCK_SIZE));
    }

    /**
     * Uses the same test as the roadX and roadZ flags in columnAt, so a column reported here as
     * road also gets road surface from voxelAt.
     */
    public boolean isRoad(int x, int z) {
        long localX = (long) x - originX;
        long localZ = (long) z - originZ;
        return Math.abs(gridOffset(localX)) <= roadHalfWidth || Math.abs(gridOffset(localZ)) <= roadHalfWidth;
    }

    public ColumnPlan columnPlanAt(int x, int z) {
        return columnAt(x, z);
    }

    private ColumnPlan columnAt(int x, int z) {
        long localX = (long) x - originX;
        long localZ = (long) z - originZ;
        // Offsets range from -23 to 24, measured from the nearest grid line, so the road test can
        // use the absolute value on both sides of a line.
        int offsetX = gridOffset(localX);
        int offsetZ = gridOffset(localZ);
        boolean roadX = Math.abs(offsetX) <= roadHalfWidth;
        boolean roadZ = Math.abs(offsetZ) <= roadHalfWidth;
        // Sidewalk marks columns outside every road but within sidewalkHalfWidth of either grid
        // line. Road columns are never sidewalk, so each column gets exactly one of road, sidewalk
        // or plot content in voxelAt.
        boolean nearRoad = !roadX && !roadZ
            && (Math.abs(offsetX) <= sidewalkHalfWidth || Math.abs(offsetZ) <= sidewalkHalfWidth);
        // The plot is the grid block that contains the column, so the road centre line at local 0
        // is the low-x and low-z edge of plot 0. A plot's own bounds, set by planFor, are inset
        // from those edges.
        long plotX = Math.floorDiv(localX, CITY_BLOCK_SIZE);
        long plotZ = Math.floorDiv(localZ, CITY_BLOCK_SIZE);
        return new ColumnPlan(x, z, localX, localZ, offsetX, offsetZ, roadX, roadZ, nearRoad,
            isFloodedColumn(localX, localZ), planFor(plotX, plotZ));
    }

    private PlotPlan planFor(long plotX, long plotZ) {
        // A single per-plot hash feeds every choice below through different bit shifts: kind,
        // development, the four insets, the podium, orientation and variant. unsignedInt remixes
        // each slice, so the choices do not move in step.
        long mixed = coordinateHash(seed ^ PLOT_SALT, plotX, plotZ);
        // Plots are grouped into 5×5 districts; the district hash is XORed into the storey roll
        // below.
        long districtHash = coordinateHash(seed ^ DISTRICT_SALT,
            Math.floorDiv(plotX, 5L), Math.floorDiv(plotZ, 5L));
        // Roll in 0..99, matched against the per-style percentage thresholds in kindForStyle.
        int kindRoll = unsignedInt(mixed, 100);
        PlotKind kind;
        // The landmark test runs first, so a landmark plot stays a landmark even where coverage
        // would leave the plot undeveloped.
        if (isLandmarkPlot(plotX, plotZ)) {
            kind = PlotKind.LANDMARK;
        } else if (!isDevelopedPlot(plotX, plotZ, mixed)) {
            // Undeveloped plots become plazas when the hash's low two bits are both zero, roughly
            // one in four, and parks otherwise.
            kind = (mixed & 3L) == 0L ? PlotKind.PLAZA : PlotKind.PARK;
        } else {
            // A style roll of LANDMARK becomes TOWER, so landmarks come only from isLandmarkPlot's
            // spacing and layout rules.
            kind = kindForStyle(kindRoll);
            if (kind == PlotKind.LANDMARK) {
                kind = PlotKind.TOWER;
            }
        }

        StyleProfile style = StyleProfile.forStyle(city.style());
        long blockMinX = originX + plotX * CITY_BLOCK_SIZE;
        long blockMinZ = originZ + plotZ * CITY_BLOCK_SIZE;
        // Each side gets its own inset of 9 plus 0..3 plus the style adjustment, clamped to 6..15.
        // MODERN (adjustment 0) gives 9..12, FUTURISTIC (+2) gives 11..14, BRUTALIST (-3) gives
        // 6..9. With both x insets at 9, the bounds run from block start + 9 to block start + 39,
        // 31 blocks inclusive.
        int insetWest = clamp(9 + unsignedInt(mixed >>> 3, 4) + style.insetAdjustment, 6, 15);
        int insetEast = clamp(9 + unsignedInt(mixed >>> 11, 4) + style.insetAdjustment, 6, 15);
        int insetNorth = clamp(9 + unsignedInt(mixed >>> 19, 4) + style.insetAdjustment, 6, 15);
        int insetSouth = clamp(9 + unsignedInt(mixed >>> 27, 4) + style.insetAdjustment, 6, 15);
        long minX = blockMinX + insetWest;
        long maxX = blockMinX + CITY_BLOCK_SIZE - insetEast;
        long minZ = blockMinZ + insetNorth;
        long maxZ = blockMinZ + CITY_BLOCK_SIZE - insetSouth;

        // Assumes maximumFloors is at least minimumFloors; a range of zero would make the unsigned
        // remainder in unsignedInt divide by zero.
        int floorRange = city.maximumFloors() - city.minimumFloors() + 1;
        int selectedFloors = city.minimumFloors() + unsignedInt(mixed ^ districtHash, floorRange);
        // The style scales both the ceiling and the rolled count. Example: max 20, min 2 and
        // MEDIEVAL (0.65) give a styled max of round(13.0) = 13, and a rolled 10 becomes
        // round(6.5) = 7. Both are then kept between minimumFloors and the styled max.
        int styledMaximumFloors = clamp((int) Math.round(city.maximumFloors() * style.heightScale),
            city.minimumFloors(), city.maximumFloors());
        int styledSelectedFloors = clamp((int) Math.round(selectedFloors * style.heightScale),
            city.minimumFloors(), styledMaximumFloors);
        // Storeys per kind. Open plots have none. Industrial is capped at min + the style's extra
        // floors. Courtyard uses two thirds of the roll. Stepped uses the roll. Tower uses the
        // average of the roll and the styled max. Landmark uses the styled max.
        int floors = switch (kind) {
            case PARK, PLAZA -> 0;
            case INDUSTRIAL -> Math.min(styledSelectedFloors, city.minimumFloors() + style.industrialExtraFloors);
            case COURTYARD -> Math.max(city.minimumFloors(), styledSelectedFloors * 2 / 3);
            case STEPPED -> Math.max(city.minimumFloors(), styledSelectedFloors);
            case TOWER -> Math.max(city.minimumFloors(), (styledSelectedFloors + styledMaximumFloors) / 2);
            case LANDMARK -> styledMaximumFloors;
        };
        // Building and landmark plots get at least minimumFloors storeys of height, but never more
        // than the city's building cap.
        int minimumHeight = (kind == PlotKind.PARK || kind == PlotKind.PLAZA)
            ? 0 : Math.min(maximumBuildingHeight, city.minimumFloors() * FLOOR_HEIGHT);
        int requestedHeight = floors * FLOOR_HEIGHT;
        // Only landmarks are stretched by the structures scale, before the final clamp to the
        // building cap.
        if (kind == PlotKind.LANDMARK) {
            requestedHeight = (int) Math.round(requestedHeight * structures.scale());
        }
        int height = clamp(requestedHeight, minimumHeight, maximumBuildingHeight);
        // Only towers get a podium: the style's podium floors plus 0..2, in blocks. It is cut to
        // leave at least two storeys of shaft above it. Example: MODERN (2) with a roll of 1 gives
        // 12, and at height 40 the podium is min(32, 12) = 12.
        int podiumHeight = kind == PlotKind.TOWER
            ? Math.max(0, Math.min(height - FLOOR_HEIGHT * 2,
                FLOOR_HEIGHT * (style.podiumFloors + unsignedInt(mixed >>> 44, 3))))
            : 0;
        // Orientation is 0..3 and picks the entrance side and the landmark axis; variant is 0..7
        // and its bits toggle park, roof and partition details.
        return new PlotPlan(plotX, plotZ, kind, minX, maxX, minZ, maxZ, height,
            podiumHeight, unsignedInt(mixed >>> 50, 4), unsignedInt(mixed >>> 56, 8));
    }

    /**
     * Development is a hash draw in [0,1) compared with coverage, so coverage 1.0 in the default
     * mode develops every plot. REGIONAL fades coverage linearly with Chebyshev distance from plot
     * (0,0) and reaches zero at 36 plots: plot (18,-5) keeps half. SCATTERED keeps 65%.
     */
    private boolean isDevelopedPlot(long plotX, long plotZ, long mixed) {
        double coverage = city.coverage();
        if (city.mode() == WorldBlueprint.CityMode.REGIONAL) {
            double radial = Math.max(Math.abs((double) plotX), Math.abs((double) plotZ));
            coverage *= Math.max(0.0, 1.0 - radial / 36.0);
        } else if (city.mode() == WorldBlueprint.CityMode.SCATTERED) {
            coverage *= 0.65;
        }
        return unitDouble(mixed ^ 0xD6E8FEB86659FD93L) < coverage;
    }

    /**
     * A plot must first pass the density draw. Plot (0,0) is then accepted outright; any other
     * plot must be the one randomly chosen anchor plot of its spacing cell and must also satisfy
     * the layout rule.
     */
    private boolean isLandmarkPlot(long plotX, long plotZ) {
        if (!landmarksEnabled) {
            return false;
        }
        long acceptance = coordinateHash(seed ^ LANDMARK_SALT, plotX, plotZ);
        if (unitDouble(acceptance) >= structures.density()) {
            return false;
        }
        if (plotX == 0L && plotZ == 0L) {
            return true;
        }
        // The spacing in blocks is rounded up to whole plots. Example: a spacing of 200 gives
        // (200+47)/48 = 5, so cells are 5×5 plots with one anchor each at offset 0..4 per axis.
        int spacingPlots = Math.max(1, (structures.spacing() + CITY_BLOCK_SIZE - 1) / CITY_BLOCK_SIZE);
        long cellX = Math.floorDiv(plotX, spacingPlots);
        long cellZ = Math.floorDiv(plotZ, spacingPlots);
        long cell = coordinateHash(seed ^ LANDMARK_SALT ^ 0x41C64E6DL, cellX, cellZ);
        long anchorX = cellX * spacingPlots + unsignedInt(cell, spacingPlots);
        long anchorZ = cellZ * spacingPlots + unsignedInt(cell >>> 19, spacingPlots);
        if (plotX != anchorX || plotZ != anchorZ) {
            return false;
        }
        // Layouts filter cells by their cell indices. LINES keeps rows and columns of cells at a
        // seed-fixed phase modulo 5. RINGS keeps square rings around the origin cell whose
        // Chebyshev distance matches a phase modulo 6. CLUSTERED keeps the 3×3 cells around one
        // random centre in each 5×5 block of cells.
        return switch (structures.layout()) {
            case SCATTERED -> true;
            case LINES -> {
                int period = 5;
                int phase = unsignedInt(seed ^ LANDMARK_SALT, period);
                yield Math.floorMod(cellX - phase, period) == 0L
                    || Math.floorMod(cellZ - phase, period) == 0L;
            }
            case RINGS -> {
                int period = 6;
                long ring = Math.max(Math.abs(cellX), Math.abs(cellZ));
                int phase = unsignedInt(seed ^ LANDMARK_SALT ^ 0x71A6L, period);
                yield Math.floorMod(ring - phase, period) == 0L;
            }
            case CLUSTERED -> {
                int period = 5;
                long macroX = Math.floorDiv(cellX, period);
                long macroZ = Math.floorDiv(cellZ, period);
                long clusterHash = coordinateHash(seed ^ LANDMARK_SALT ^ 0x0C1057E2L, macroX, macroZ);
                long centerX = macroX * period + unsignedInt(clusterHash, period);
                long centerZ = macroZ * period + unsignedInt(clusterHash >>> 23, period);
                yield Math.abs(cellX - centerX) <= 1L && Math.abs(cellZ - centerZ) <= 1L;
            }
        };
    }

    /**
     * The thresholds are cumulative percentages. For MODERN a roll of 0–7 is park, 8–12 plaza,
     * 13–16 landmark (turned into a tower by planFor), 17–30 industrial, 31–48 courtyard, 49–72
     * stepped and 73–99 tower.
     */
    private PlotKind kindForStyle(int roll) {
        return switch (city.style()) {
            case MEDIEVAL -> thresholdKind(roll, 7, 12, 16, 23, 58, 84);
            case MODERN -> thresholdKind(roll, 8, 13, 17, 31, 49, 73);
            case INDUSTRIAL -> thresholdKind(roll, 3, 6, 9, 50, 64, 80);
            case FUTURISTIC -> thresholdKind(roll, 5, 10, 20, 27, 38, 59);
            case BRUTALIST -> thresholdKind(roll, 3, 7, 12, 32, 44, 60);
            case ANCIENT -> thresholdKind(roll, 11, 20, 30, 38, 72, 90);
            case ORGANIC -> thresholdKind(roll, 14, 20, 26, 31, 60, 87);
        };
    }

    /**
     * Thresholds must be non-decreasing in argument order; equal neighbours leave a kind with no
     * rolls.
     */
    private static PlotKind thresholdKind(int roll, int park, int plaza, int landmark,
                                          int industrial, int courtyard, int stepped) {
        if (roll < park) return PlotKind.PARK;
        if (roll < plaza) return PlotKind.PLAZA;
        if (roll < landmark) return PlotKind.LANDMARK;
        if (roll < industrial) return PlotKind.INDUSTRIAL;
        if (roll < courtyard) return PlotKind.COURTYARD;
        if (roll < stepped) return PlotKind.STEPPED;
        return PlotKind.TOWER;
    }

    /**
     * Water appears only where the sea level is above the street, since flood water fills only air
     * above groundY.
     */
    private boolean isFloodedColumn(long localX, long localZ) {
        WorldBlueprint.Ocean ocean = blueprint.ocean();
        if (ocean.mode() == WorldBlueprint.OceanMode.NONE
            || ocean.coverage() <= 0.0 || ocean.seaLevel() <= groundY) {
            return false;
        }
        // Full global coverage skips the hash, so every column is flooded.
        if (ocean.mode() == WorldBlueprint.OceanMode.GLOBAL && ocean.coverage() >= 1.0) {
            return true;
        }
        // Water is decided per square cell whose size depends on the mode. The mode's ordinal is
        // mixed into the hash, so changing modes rearranges which cells are wet.
        int cellSize = switch (ocean.mode()) {
            case SHALLOW -> 32;
            case DEEP -> 96;
            case GLOBAL -> 128;
            case LAKES -> 64;
            case BELOW_SKYLANDS -> 48;
            case NONE -> 32;
        };
        long cellX = Math.floorDiv(localX, cellSize);
        long cellZ = Math.floorDiv(localZ, cellSize);
        long waterHash = coordinateHash(seed ^ OCEAN_SALT ^ ocean.mode().ordinal(), cellX, cellZ);
        if (unitDouble(waterHash) >= ocean.coverage()) {
            return false;
        }
        // Every mode except LAKES floods its whole accepted cell.
        if (ocean.mode() != WorldBlueprint.OceanMode.LAKES) {
            return true;
        }
        // A lake is a disc inside its 64-block cell. The centre is 12 + 0..39 on each axis, and
        // the radius is 9 + round(15 × coverage): coverage 0.4 gives 15. The test uses in-cell
        // coordinates, so a disc that reaches past the cell edge is cut off there.
        long inLocalX = Math.floorMod(localX, cellSize);
        long inLocalZ = Math.floorMod(localZ, cellSize);
        long centerX = 12L + unsignedInt(waterHash >>> 13, cellSize - 24);
        long centerZ = 12L + unsignedInt(waterHash >>> 29, cellSize - 24);
        long deltaX = inLocalX - centerX;
        long deltaZ = inLocalZ - centerZ;
        long lakeRadius = 9L + Math.round(15.0 * ocean.coverage());
        return deltaX * deltaX + deltaZ * deltaZ <= lakeRadius * lakeRadius;
    }

    public Voxel voxelAt(ColumnPlan column, int y) {
        if (!isEnabled() || y < minimumY || y > maximumY) {
            return Voxel.AIR;
        }
        // The bottom level is bedrock even under a subway or water.
        if (y == minimumY) {
            return Voxel.BEDROCK;
        }
        // Tunnels are checked before the stone and foundation layers so that they can hollow them
        // out. The tunnel floor and ceiling, 13 and 6 below the street, both lie under the
        // foundation band, which starts 4 below it.
        Voxel underground = subwayVoxel(column, y);
        if (underground != null) {
            return underground;
        }
        // Stone fills everything under the lowest foundation level; foundation fills the four
        // levels just below the street.
        if (y < groundY - FLOOR_HEIGHT) {
            return Voxel.STONE;
        }
        if (y < groundY) {
            return Voxel.FOUNDATION;
        }
        if (y == groundY) {
            return surfaceVoxel(column);
        }

        int dy = y - groundY;
        // Lamps and cars come first, so they stand on roads and sidewalks, where plot content is
        // never drawn.
        Voxel street = streetVoxel(column, dy);
        if (street != Voxel.AIR) {
            return street;
        }
        Voxel surfaceObject = Voxel.AIR;
        // Plot content is drawn only off roads and sidewalks. This keeps buildings whose insets
        // reach the sidewalk band from covering it.
        if (!column.roadX && !column.roadZ && !column.sidewalk) {
            surfaceObject = switch (column.plan.kind) {
                case PARK -> parkVoxel(column, dy);
                case PLAZA -> plazaVoxel(column, dy);
                case INDUSTRIAL, COURTYARD, STEPPED, TOWER -> buildingVoxel(column, dy);
                case LANDMARK -> landmarkVoxel(column, dy);
            };
        }
        if (surfaceObject != Voxel.AIR) {
            return surfaceObject;
        }
        // Water fills only levels that are still air after structures are drawn, from groundY + 1
        // up to sea level, so buildings and trees stand in the water instead of being erased by
        // it.
        if (column.flooded && y <= blueprint.ocean().seaLevel()) {
            return Voxel.WATER;
        }
        return Voxel.AIR;
    }

    /**
     * Tunnels run under every grid line, five blocks wide (offsets -2..2), and cross at
     * intersections. They return null outside their span so that voxelAt falls through to the
     * normal layers.
     */
    private Voxel subwayVoxel(ColumnPlan column, int y) {
        boolean alongX = Math.abs(column.offsetX) <= 2;
        boolean alongZ = Math.abs(column.offsetZ) <= 2;
        if (!alongX && !alongZ) {
            return null;
        }
        int tunnelBottom = groundY - 13;
        int tunnelTop = groundY - 6;
        if (y < tunnelBottom || y > tunnelTop) {
            return null;
        }
        // Example with groundY 64: the tunnel spans 51..58. Level 51 on the centre line (offset 0)
        // is a metal rail, the rest of levels 51 and 58 are foundation, and 52..57 are air.
        if (y == tunnelBottom || y == tunnelTop) {
            return y == tunnelBottom && (column.offsetX == 0 || column.offsetZ == 0)
                ? Voxel.METAL : Voxel.FOUNDATION;
        }
        return Voxel.AIR;
    }

    private Voxel surfaceVoxel(ColumnPlan column) {
        if (column.roadX || column.roadZ) {
            return isRoadMarking(column) ? Voxel.ROAD_MARKING : Voxel.ROAD;
        }
        if (column.sidewalk) {
            return Voxel.SIDEWALK;
        }
        return switch (column.plan.kind) {
            case PARK -> parkSurface(column);
            case PLAZA, LANDMARK -> Voxel.TILE;
            // Building plots put floor under the base footprint, minus any courtyard hole, and
            // tile on the setback around it.
            case INDUSTRIAL, COURTYARD, STEPPED, TOWER -> insideBaseFootprint(column.plan, column.x, column.z)
                ? Voxel.FLOOR : Voxel.TILE;
        };
    }

    private boolean isRoadMarking(ColumnPlan column) {
        // At intersections, columns at least 2 from a grid line are marked except where the other
        // relative coordinate is 1 modulo 3. This gives striped bands near the edges of the
        // crossing.
        if (column.roadX && column.roadZ) {
            boolean crossingZ = Math.abs(column.offsetX) >= 2
                && Math.floorMod(column.relativeZ, 3L) != 1L;
            boolean crossingX = Math.abs(column.offsetZ) >= 2
                && Math.floorMod(column.relativeX, 3L) != 1L;
            return crossingZ || crossingX;
        }
        // On a plain road only the centre line is marked, 5 blocks on and 5 off along its length.
        if (column.roadX) {
            return column.offsetX == 0 && Math.floorMod(column.relativeZ, 10L) < 5L;
        }
        return column.offsetZ == 0 && Math.floorMod(column.relativeX, 10L) < 5L;
    }

    private Voxel streetVoxel(ColumnPlan column, int dy) {
        if (dy <= 0) {
            return Voxel.AIR;
        }
        // Lamps stand on the outer edge of the sidewalk, every 16 blocks where the relative
        // coordinate is 8 modulo 16. The column must be more than one block past the other
        // sidewalk band, which keeps them out of corners.
        boolean lampCorner = !column.roadX && !column.roadZ
            && ((Math.abs(column.offsetX) == sidewalkHalfWidth
                && Math.abs(column.offsetZ) > sidewalkHalfWidth + 1
                && Math.floorMod(column.relativeZ, 16L) == 8L)
            || (Math.abs(column.offsetZ) == sidewalkHalfWidth
                && Math.abs(column.offsetX) > sidewalkHalfWidth + 1
                && Math.floorMod(column.relativeX, 16L) == 8L));
        if (lampCorner) {
            if (dy <= 4) return Voxel.METAL;
            if (dy == 5) return Voxel.LIGHT;
        }
        // Cars appear only where one road runs alone; intersections, which have both flags, never
        // get cars.
        if ((column.roadX ^ column.roadZ) && isCarColumn(column)) {
            if (dy == 1) return Voxel.ACCENT;
            if (dy == 2 && isCarCabin(column)) return Voxel.DARK_GLASS;
        }
        return Voxel.AIR;
    }

    private boolean isCarColumn(ColumnPlan column) {
        if (column.roadX) {
            // Adding half a block before floorDiv rounds to the nearest grid line. Example:
            // relativeX -2 gives floorDiv(22, 48) = 0, and 30 gives floorDiv(54, 48) = 1.
            long streetIndex = Math.floorDiv(column.relativeX + CITY_BLOCK_SIZE / 2L, CITY_BLOCK_SIZE);
            long block = Math.floorDiv(column.relativeZ, CITY_BLOCK_SIZE);
            long mixed = coordinateHash(seed ^ DETAIL_SALT, streetIndex, block);
            // Each pairing of road and block has one car slot, filled with a probability of 36%.
            if (unsignedInt(mixed, 100) >= 36) {
                return false;
            }
            long streetX = streetIndex * CITY_BLOCK_SIZE;
            // The car takes two lanes' worth of columns on one side of the centre line, offsets
            // -2..-1 or 2..3. Its 4-block length starts 19..28 blocks into the block.
            int laneOffset = ((mixed >>> 9) & 1L) == 0L ? -2 : 2;
            long carStart = block * CITY_BLOCK_SIZE + 19L + unsignedInt(mixed >>> 12, 10);
            return column.x >= originX + streetX + laneOffset
                && column.x <= originX + streetX + laneOffset + 1L
                && column.z >= originZ + carStart && column.z <= originZ + carStart + 3L;
        }
        // Mirror of the branch above for roads that run along the x axis: the street index comes
        // from relativeZ, and the car's length lies along x.
        long block = Math.floorDiv(column.relativeX, CITY_BLOCK_SIZE);
        long streetIndex = Math.floorDiv(column.relativeZ + CITY_BLOCK_SIZE / 2L, CITY_BLOCK_SIZE);
        long mixed = coordinateHash(seed ^ DETAIL_SALT, block, streetIndex);
        if (unsignedInt(mixed, 100) >= 36) {
            return false;
        }
        long carStart = block * CITY_BLOCK_SIZE + 19L + unsignedInt(mixed >>> 12, 10);
        long streetZ = streetIndex * CITY_BLOCK_SIZE;
        int laneOffset = ((mixed >>> 9) & 1L) == 0L ? -2 : 2;
        return column.x >= originX + carStart && column.x <= originX + carStart + 3L
            && column.z >= originZ + streetZ + laneOffset
            && column.z <= originZ + streetZ + laneOffset + 1L;
    }

    /**
     * Recomputes the same hash and start as isCarColumn so that the two stay aligned. The cabin is
     * the two inner blocks, start + 1 and start + 2, and the two end blocks stay one block tall.
     */
    private boolean isCarCabin(ColumnPlan column) {
        if (column.roadX) {
            long block = Math.floorDiv(column.relativeZ, CITY_BLOCK_SIZE);
            long mixed = coordinateHash(seed ^ DETAIL_SALT,
                Math.floorDiv(column.relativeX + CITY_BLOCK_SIZE / 2L, CITY_BLOCK_SIZE), block);
            long carStart = block * CITY_BLOCK_SIZE + 19L + unsignedInt(mixed >>> 12, 10);
            return column.relativeZ > carStart && column.relativeZ < carStart + 3L;
        }
        long block = Math.floorDiv(column.relativeX, CITY_BLOCK_SIZE);
        long mixed = coordinateHash(seed ^ DETAIL_SALT,
            block, Math.floorDiv(column.relativeZ + CITY_BLOCK_SIZE / 2L, CITY_BLOCK_SIZE));
        long carStart = block * CITY_BLOCK_SIZE + 19L + unsignedInt(mixed >>> 12, 10);
        return column.relativeX > carStart && column.relativeX < carStart + 3L;
    }

    private Voxel parkSurface(ColumnPlan column) {
        long centerX = plotCenterX(column.plan);
        long centerZ = plotCenterZ(column.plan);
        long deltaX = column.x - centerX;
        long deltaZ = column.z - centerZ;
        // A three-wide cross of paths passes through the plot centre and takes priority over the
        // pond.
        if (Math.abs(deltaX) <= 1 || Math.abs(deltaZ) <= 1) {
            return Voxel.PATH;
        }
        // Odd variants add a pond of squared radius up to 20 around the centre; the path cross
        // splits it into four quarters.
        if ((column.plan.variant & 1) != 0 && deltaX * deltaX + deltaZ * deltaZ <= 20L) {
            return Voxel.WATER;
        }
        return Voxel.GRASS;
    }

    private Voxel parkVoxel(ColumnPlan column, int dy) {
        if (dy <= 0) {
            return Voxel.AIR;
        }
        PlotPlan plot = column.plan;
        long centerX = plotCenterX(plot);
        long centerZ = plotCenterZ(plot);
        // Even variants get a ring of foundation at the first level (squared radius 12..24) and a
        // centre lamp post: accent for three levels with a light on top.
        if ((plot.variant & 1) == 0) {
            long deltaX = column.x - centerX;
            long deltaZ = column.z - centerZ;
            long radiusSquared = deltaX * deltaX + deltaZ * deltaZ;
            if (dy == 1 && radiusSquared >= 12L && radiusSquared <= 24L) {
                return Voxel.FOUNDATION;
            }
            if (deltaX == 0L && deltaZ == 0L && dy <= FLOOR_HEIGHT) {
                return dy == FLOOR_HEIGHT ? Voxel.LIGHT : Voxel.ACCENT;
            }
        }

        // Up to four trees stand 5 blocks inside the plot's corners. Bit 0 of the index picks the
        // x side and bit 1 the z side. Each tree is kept with a probability of 82%, using its own
        // hash from plotX × 4 + index.
        for (int candidate = 0; candidate < 4; candidate++) {
            long treeHash = coordinateHash(seed ^ DETAIL_SALT, plot.plotX * 4L + candidate, plot.plotZ);
            if (unsignedInt(treeHash, 100) >= 82) {
                continue;
            }
            long treeX = ((candidate & 1) == 0) ? plot.minX + 5L : plot.maxX - 5L;
            long treeZ = ((candidate & 2) == 0) ? plot.minZ + 5L : plot.maxZ - 5L;
            // Trunks are 4..6 tall. The crown spans from one level below the trunk top to two
            // above it, limited to a 5×5 square and a diamond of Manhattan radius 4. The trunk
            // test comes first, so wood wins over foliage.
            int trunkHeight = 4 + unsignedInt(treeHash >>> 11, 3);
            long deltaX = column.x - treeX;
            long deltaZ = column.z - treeZ;
            if (deltaX == 0L && deltaZ == 0L && dy <= trunkHeight) {
                return Voxel.WOOD;
            }
            int crownY = dy - trunkHeight;
            if (crownY >= -1 && crownY <= 2
                && Math.abs(deltaX) <= 2L && Math.abs(deltaZ) <= 2L
                && Math.abs(deltaX) + Math.abs(deltaZ) + Math.abs(crownY) <= 4L) {
                return Voxel.FOLIAGE;
            }
        }

        // Benches are three-block bars at the first level, three blocks from the centre on each of
        // the four sides.
        boolean bench = dy == 1
            && (Math.abs(column.x - centerX) == 3L && Math.abs(column.z - centerZ) <= 1L
            || Math.abs(column.z - centerZ) == 3L && Math.abs(column.x - centerX) <= 1L);
        return bench ? Voxel.WOOD : Voxel.AIR;
    }

    private Voxel plazaVoxel(ColumnPlan column, int dy) {
        if (dy <= 0) {
            return Voxel.AIR;
        }
        long deltaX = column.x - plotCenterX(column.plan);
        long deltaZ = column.z - plotCenterZ(column.plan);
        long radiusSquared = deltaX * deltaX + deltaZ * deltaZ;
        // Fountain: an accent rim at squared radius 12..25 and water inside it, both at the first
        // level. Because the water test runs first, the centre post is water at level 1 and metal
        // only from level 2, with a light at level 6.
        if (dy == 1 && radiusSquared >= 12L && radiusSquared <= 25L) {
            return Voxel.ACCENT;
        }
        if (dy == 1 && radiusSquared < 12L) {
            return Voxel.WATER;
        }
        if (deltaX == 0L && deltaZ == 0L && dy <= FLOOR_HEIGHT + 2) {
            return dy == FLOOR_HEIGHT + 2 ? Voxel.LIGHT : Voxel.METAL;
        }
        return Voxel.AIR;
    }

    private Voxel landmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        // Landmarks never go above the plot height, which matches the bound maximumPossibleY gives
        // for landmark plots.
        if (dy <= 0 || dy > plot.height) {
            return Voxel.AIR;
        }
        return switch (landmarkArchetype) {
            case TOWERS -> towerLandmarkVoxel(column, dy);
            case MONOLITHS -> monolithLandmarkVoxel(column, dy);
            case ARCHES -> archLandmarkVoxel(column, dy);
            case CRYSTALS -> crystalLandmarkVoxel(column, dy);
            case GIANT_FUNGI -> fungusLandmarkVoxel(column, dy);
            case MEGATREES -> megatreeLandmarkVoxel(column, dy);
            case MACHINES -> machineLandmarkVoxel(column, dy);
            case FLOATING_PLATFORMS -> floatingPlatformLandmarkVoxel(column, dy);
            case RUINS -> ruinedLandmarkVoxel(column, dy);
            case TEMPLES -> templeLandmarkVoxel(column, dy);
        };
    }

    private Voxel towerLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long deltaX = column.x - plotCenterX(plot);
        long deltaZ = column.z - plotCenterZ(plot);
        // Plots up to 24 high are all body. Taller ones end the body 16 below the top, but never
        // below 24. Example: height 60 gives a body to 44 and a spire from 45 to 60.
        int mainHeight = plot.height <= 24 ? plot.height : Math.max(24, plot.height - 16);
        if (dy > mainHeight) {
            // The spire radius drops by one every 5 levels. In the example it is 3 for 45..48, 2
            // for 49..53, 1 for 54..58 and 0 for 59..60, and the single centre block at 60 is the
            // light.
            int spireRadius = Math.max(0, 3 - (dy - mainHeight) / 5);
            if (deltaX * deltaX + deltaZ * deltaZ > (long) spireRadius * spireRadius) {
                return Voxel.AIR;
            }
            return dy == plot.height ? Voxel.LIGHT : Voxel.ACCENT;
        }
        int baseRadius = landmarkRadius(plot);
        // The body keeps its full radius up to two thirds of its height, then narrows by one per 8
        // levels, never below 5. Example: radius 13 with a body of 44 starts to narrow above 29
        // and is 12 at level 44.
        int levelRadius = Math.max(5, baseRadius - Math.max(0, dy - mainHeight * 2 / 3) / 8);
        long outerRadiusSquared = (long) levelRadius * levelRadius;
        long radiusSquared = deltaX * deltaX + deltaZ * deltaZ;
        if (radiusSquared > outerRadiusSquared) {
            return Voxel.AIR;
        }
        // Slabs are drawn every storey and as a roof at the body top. The centre column stays
        // scaffolding through the slabs below the roof, forming a shaft.
        if (dy == mainHeight || dy % FLOOR_HEIGHT == 0) {
            if (deltaX == 0L && deltaZ == 0L && dy < mainHeight) {
                return Voxel.SCAFFOLDING;
            }
            return dy == mainHeight ? Voxel.ROOF : Voxel.FLOOR;
        }
        // The wall is a one-block ring between (radius-1)² and radius². A three-wide, three-high
        // doorway is cut on the negative-z side.
        boolean wall = radiusSquared >= (long) (levelRadius - 1) * (levelRadius - 1);
        if (wall) {
            if (dy <= 3 && deltaZ <= -levelRadius + 1L && Math.abs(deltaX) <= 1L) {
                return Voxel.AIR;
            }
            return isWindowBand(column.x, column.z, dy) ? Voxel.WINDOW : Voxel.WALL;
        }
        if (deltaX == 0L && deltaZ == 0L) {
            return Voxel.SCAFFOLDING;
        }
        if (Math.abs(deltaX) <= 1L && Math.abs(deltaZ) <= 1L) {
            return Voxel.ACCENT;
        }
        return ceilingLight(column.x, column.z, dy) ? Voxel.LIGHT : Voxel.AIR;
    }

    private Voxel ruinedLandmarkVoxel(ColumnPlan column, int dy) {
        Voxel intact = towerLandmarkVoxel(column, dy);
        if (intact == Voxel.AIR || intact == Voxel.SCAFFOLDING || intact == Voxel.LIGHT) {
            return intact;
        }
        // The dy/2 term changes the erosion hash every two levels, so holes come in two-high
        // patches. Removal is 0.18 + 0.35 × decay: a decay of 0.5 removes about 35.5% of the
        // blocks.
        long erosion = coordinateHash(seed ^ DETAIL_SALT ^ (dy / 2L), column.x, column.z);
        double removal = 0.18 + city.decay() * 0.35;
        // Above three fifths of the height, 3 of every 8 diagonal steps of x + z + dy are also cut
        // away. Surviving blocks at levels that are multiples of 11 turn to foliage.
        boolean brokenEdge = dy > column.plan.height * 3 / 5 && ((column.x + column.z + dy) & 7) < 3;
        if (unitDouble(erosion) < removal || brokenEdge) {
            return Voxel.AIR;
        }
        return dy % 11 == 0 ? Voxel.FOLIAGE : intact;
    }

    private Voxel templeLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long deltaX = column.x - plotCenterX(plot);
        long deltaZ = column.z - plotCenterZ(plot);
        int baseRadius = landmarkRadius(plot);
        // The stepped body is three levels per step of radius, up to max(6, 3 × radius) and never
        // above the plot. Example: radius 13 on a 52-high plot gives 39 tiered levels and a 3×3
        // spire above them, topped by a light.
        int tiers = Math.min(plot.height, Math.max(6, baseRadius * 3));
        if (dy > tiers) {
            if (Math.abs(deltaX) > 1L || Math.abs(deltaZ) > 1L) {
                return Voxel.AIR;
            }
            return dy == plot.height ? Voxel.LIGHT : Voxel.ACCENT;
        }
        // Square tiers, measured by Chebyshev distance, lose one block of radius every three
        // levels, down to 2. Levels 1..3 use 13 and levels 4..6 use 12 in the example.
        int levelRadius = Math.max(2, baseRadius - (dy - 1) / 3);
        long edge = Math.max(Math.abs(deltaX), Math.abs(deltaZ));
        if (edge > levelRadius) {
            return Voxel.AIR;
        }
        // The first level of each tier and the top level are solid slabs. Between them only the
        // outer ring is drawn, as wall with an accent on every fifth diagonal and a three-wide
        // doorway on the negative-z side below level 4.
        if (dy % 3 == 1 || dy == tiers) {
            return Voxel.FLOOR;
        }
        if (edge != levelRadius) {
            return Voxel.AIR;
        }
        if (deltaZ == -levelRadius && Math.abs(deltaX) <= 1L && dy <= 3) {
            return Voxel.AIR;
        }
        return Math.floorMod(column.x + column.z, 5) == 0 ? Voxel.ACCENT : Voxel.WALL;
    }

    private Voxel monolithLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long deltaX = Math.abs(column.x - plotCenterX(plot));
        long deltaZ = Math.abs(column.z - plotCenterZ(plot));
        // Even orientations run the slab's long side along z. The footprint is 7 blocks across by
        // 13 long, from the absolute deltas of at most 3 and 6.
        long crossAxis = (plot.orientation & 1) == 0 ? deltaX : deltaZ;
        long length = (plot.orientation & 1) == 0 ? deltaZ : deltaX;
        if (crossAxis > 3L || length > 6L) {
            return Voxel.AIR;
        }
        if (dy == plot.height) {
            return crossAxis <= 1L && length <= 1L ? Voxel.LIGHT : Voxel.ROOF;
        }
        // Levels that are multiples of 8 are solid accent bands across the whole footprint; this
        // test comes before the floor slabs every 4 levels, so those levels stay accent.
        if (dy % 8 == 0) {
            return Voxel.ACCENT;
        }
        boolean edge = crossAxis == 3L || length == 6L;
        if (!edge) {
            return dy % FLOOR_HEIGHT == 0 ? Voxel.FLOOR : Voxel.AIR;
        }
        // Side faces alternate two wall levels with three dark-glass levels (dy modulo 5); the end
        // faces at length 6 are all wall.
        return (dy % 5 < 2 || length >= 6L) ? Voxel.WALL : Voxel.DARK_GLASS;
    }

    private Voxel archLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long rawX = column.x - plotCenterX(plot);
        long rawZ = column.z - plotCenterZ(plot);
        long horizontal = (plot.orientation & 1) == 0 ? rawX : rawZ;
        long lateral = (plot.orientation & 1) == 0 ? rawZ : rawX;
        // Piers three blocks thick and five wide stand at ±rise along the chosen axis, up to the
        // crown level, where crown is two thirds of the plot height but at least 8.
        int rise = Math.max(5, landmarkRadius(plot) - 2);
        int crown = Math.min(plot.height, Math.max(8, plot.height * 2 / 3));
        boolean leftPier = Math.abs(horizontal + rise) <= 1L && Math.abs(lateral) <= 2L && dy <= crown;
        boolean rightPier = Math.abs(horizontal - rise) <= 1L && Math.abs(lateral) <= 2L && dy <= crown;
        int verticalFromCrown = crown - dy;
        // The curve keeps points within 3 × rise of the circle of radius rise centred on the axis
        // at crown level, for levels from crown - rise up to crown. Example: rise 11 accepts |h² +
        // v² - 121| ≤ 33.
        boolean curve = verticalFromCrown >= 0 && verticalFromCrown <= rise
            && Math.abs(lateral) <= 2L
            && Math.abs(horizontal * horizontal
            + (long) verticalFromCrown * verticalFromCrown - (long) rise * rise) <= rise * 3L;
        if (!leftPier && !rightPier && !curve) {
            // Above the crown, a single centre column of metal rises to the plot height, with a
            // light on top.
            return horizontal == 0L && lateral == 0L && dy > crown && dy <= plot.height
                ? (dy == plot.height ? Voxel.LIGHT : Voxel.METAL) : Voxel.AIR;
        }
        return dy == crown || dy % 7 == 0 ? Voxel.ACCENT : Voxel.WALL;
    }

    private Voxel crystalLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long deltaX = Math.abs(column.x - plotCenterX(plot));
        long deltaZ = Math.abs(column.z - plotCenterZ(plot));
        int baseRadius = landmarkRadius(plot);
        // The diamond's radius shrinks linearly from the base radius at level 1 to ceil(radius /
        // height) at the top. Example: radius 13 and height 52 give ceil(13 × 26 / 52) = 7 at
        // level 27.
        int radius = Math.max(0, (int) Math.ceil(baseRadius * (plot.height - dy + 1.0) / plot.height));
        long diamond = deltaX + deltaZ;
        if (diamond <= radius) {
            if (dy == plot.height) {
                return Voxel.LIGHT;
            }
            // The outer one-block layer of each diamond is accent and the core is dark glass.
            return diamond >= Math.max(0, radius - 1) ? Voxel.ACCENT : Voxel.DARK_GLASS;
        }
        int shardHeight = Math.max(FLOOR_HEIGHT, plot.height * 2 / 5);
        // Shards are small diamonds of Manhattan radius 2 centred at |dx| = radius - 3, |dz| = 2
        // and the swapped position. Using absolute deltas mirrors them into all four quadrants.
        // They rise to two fifths of the height, at least 4 levels.
        boolean shard = dy <= shardHeight
            && ((Math.abs(deltaX - baseRadius + 3L) + Math.abs(deltaZ - 2L)) <= 2L
            || (Math.abs(deltaZ - baseRadius + 3L) + Math.abs(deltaX - 2L)) <= 2L);
        return shard ? Voxel.ACCENT : Voxel.AIR;
    }

    private Voxel fungusLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long deltaX = column.x - plotCenterX(plot);
        long deltaZ = column.z - plotCenterZ(plot);
        // The stem, of squared radius up to 5, rises to three fifths of the height, with a light
        // ring every 9 levels.
        int stemHeight = Math.max(4, plot.height * 3 / 5);
        if (dy <= stemHeight && deltaX * deltaX + deltaZ * deltaZ <= 5L) {
            return dy % 9 == 0 ? Voxel.LIGHT : Voxel.WOOD;
        }
        int capDepth = Math.max(2, plot.height - stemHeight);
        int relative = dy - stemHeight;
        // The cap's radius is largest halfway through its depth and shrinks in proportion to the
        // distance from there. Example: height 40 gives a stem of 24 and a depth of 16, with the
        // full radius at relative 8 and half of it at relative 16, where the top layer is light.
        int centerDistance = Math.abs(relative - capDepth / 2);
        int baseRadius = landmarkRadius(plot);
        int radius = Math.max(1, baseRadius - centerDistance * baseRadius / capDepth);
        if (relative <= 0 || deltaX * deltaX + deltaZ * deltaZ > (long) radius * radius) {
            return Voxel.AIR;
        }
        return relative == capDepth ? Voxel.LIGHT : Voxel.FOLIAGE;
    }

    private Voxel megatreeLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long deltaX = column.x - plotCenterX(plot);
        long deltaZ = column.z - plotCenterZ(plot);
        int crownBase = Math.max(FLOOR_HEIGHT, plot.height / 2);
        // The trunk is radius 3 below the crown base and 2 above it, and stops two levels below
        // the top so that the crown closes over it.
        int trunkRadius = dy < crownBase ? 3 : 2;
        if (dy <= plot.height - 2 && deltaX * deltaX + deltaZ * deltaZ <= (long) trunkRadius * trunkRadius) {
            return Voxel.WOOD;
        }
        if (dy >= crownBase) {
            int center = (crownBase + plot.height) / 2;
            // Crown discs are widest midway between the crown base and the top and lose one block
            // of radius per two levels away from there, at least 2. The top disc is light.
            int radius = Math.max(2, landmarkRadius(plot) - Math.abs(dy - center) / 2);
            if (deltaX * deltaX + deltaZ * deltaZ <= (long) radius * radius) {
                return dy == plot.height ? Voxel.LIGHT : Voxel.FOLIAGE;
            }
        }
        // Branches are three-wide arms along both axes, reaching the landmark radius and spanning
        // from three levels below the crown base to two above it. Crown discs are tested first and
        // cover them where they overlap.
        boolean branch = dy >= crownBase - 3 && dy <= crownBase + 2
            && (Math.abs(deltaX) <= landmarkRadius(plot) && Math.abs(deltaZ) <= 1L
            || Math.abs(deltaZ) <= landmarkRadius(plot) && Math.abs(deltaX) <= 1L);
        return branch ? Voxel.WOOD : Voxel.AIR;
    }

    private Voxel machineLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long deltaX = Math.abs(column.x - plotCenterX(plot));
        long deltaZ = Math.abs(column.z - plotCenterZ(plot));
        int frameRadius = Math.max(FLOOR_HEIGHT, landmarkRadius(plot) - 2);
        // Metal lines lie where the x or z distance equals frameRadius. They are kept for the
        // bottom two levels, the top two levels, and the full height where both distances equal
        // it, the four posts.
        boolean frame = (deltaX == frameRadius || deltaZ == frameRadius)
            && (dy <= 2 || dy >= plot.height - 1 || deltaX == frameRadius && deltaZ == frameRadius);
        // Every 8 levels, max(4, 8), the whole square at Chebyshev distance frameRadius becomes a
        // metal ring.
        boolean ring = dy % Math.max(4, FLOOR_HEIGHT * 2) == 0
            && Math.max(deltaX, deltaZ) == frameRadius;
        if (frame || ring) {
            return Voxel.METAL;
        }
        if (deltaX > 2L || deltaZ > 2L) {
            return Voxel.AIR;
        }
        // The central 5×5 core is accent, with light on every sixth level and at the top.
        return dy == plot.height ? Voxel.LIGHT : (dy % 6 == 0 ? Voxel.LIGHT : Voxel.ACCENT);
    }

    private Voxel floatingPlatformLandmarkVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        long deltaX = column.x - plotCenterX(plot);
        long deltaZ = column.z - plotCenterZ(plot);
        long radius2 = deltaX * deltaX + deltaZ * deltaZ;
        int baseRadius = landmarkRadius(plot);
        // Three platforms sit at the lower level (a third of the height, at least 3), the upper
        // level (two thirds, at least lower + 2) and the top. Example: height 45 gives levels 15,
        // 30 and 45.
        int lower = Math.max(3, plot.height / 3);
        int upper = Math.max(lower + 2, plot.height * 2 / 3);
        boolean platform = (dy == lower || dy == upper || dy == plot.height)
            && radius2 <= (long) baseRadius * baseRadius;
        // Just below the lower two platforms is a slightly smaller roof layer, radius - 2.
        boolean underside = (dy == lower - 1 || dy == upper - 1)
            && radius2 <= (long) (baseRadius - 2) * (baseRadius - 2);
        if (platform) {
            return radius2 >= (long) (baseRadius - 1) * (baseRadius - 1)
                ? Voxel.ACCENT : Voxel.FLOOR;
        }
        if (underside) {
            return Voxel.ROOF;
        }
        // Four corner posts at (±(r-2), ±(r-2)) and a centre column of metal carry the platforms,
        // with lights at the top level.
        if ((Math.abs(deltaX) == baseRadius - 2L && Math.abs(deltaZ) == baseRadius - 2L)
            || deltaX == 0L && deltaZ == 0L) {
            return dy == plot.height ? Voxel.LIGHT : Voxel.METAL;
        }
        return Voxel.AIR;
    }

    /**
     * Half of the plot's smaller span, capped at 13. Example: spans of 30 and 27 give min(15, 13,
     * 13) = 13.
     */
    private static int landmarkRadius(PlotPlan plot) {
        return (int) Math.min(13L, Math.min((plot.maxX - plot.minX) / 2L, (plot.maxZ - plot.minZ) / 2L));
    }

    private Voxel buildingVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        if (dy <= 0) {
            return Voxel.AIR;
        }
        // Everything above the roof level is handled by rooftopVoxel, which may call back into
        // this method at the roof level.
        if (dy > plot.height) {
            return rooftopVoxel(column, dy);
        }
        // The footprint can shrink with height for towers above their podium and for stepped
        // buildings, so containment is tested per level.
        Footprint footprint = footprintAt(plot, dy);
        if (!footprint.contains(column.x, column.z)) {
            return Voxel.AIR;
        }
        if (plot.kind == PlotKind.COURTYARD && insideCourtyard(plot, column.x, column.z)) {
            return Voxel.AIR;
        }
        if (dy == plot.height) {
            return Voxel.ROOF;
        }

        // The centre of the current level's footprint holds a scaffolding shaft from level 1 up to
        // just under the roof; it comes before the slab test, so the shaft passes through every
        // floor.
        long centerX = (footprint.minX + footprint.maxX) / 2L;
        long centerZ = (footprint.minZ + footprint.maxZ) / 2L;
        if (column.x == centerX && column.z == centerZ) {
            return Voxel.SCAFFOLDING;
        }
        if (dy % FLOOR_HEIGHT == 0) {
            return Voxel.FLOOR;
        }
        if (footprint.isPerimeter(column.x, column.z)) {
            if (isEntrance(plot, footprint, column.x, column.z, dy)) {
                return Voxel.AIR;
            }
            // Decay knocks holes in outer walls above level 2, with probability 0.22 × decay per
            // block, using a hash that changes with every level.
            if (city.decay() > 0.0 && dy > 2 && unitDouble(
                coordinateHash(seed ^ DETAIL_SALT ^ dy, column.x, column.z)) < city.decay() * 0.22) {
                return Voxel.AIR;
            }
            // Accent goes on corners, on the lowest row of every storey, and on the three wall
            // rows of every fourth storey, where the storey index modulo 4 is 3 (levels 13..15,
            // 29..31, …).
            if (isCorner(footprint, column.x, column.z)
                || dy % FLOOR_HEIGHT == 1
                || Math.floorMod(dy / FLOOR_HEIGHT, 4) == 3) {
                return Voxel.ACCENT;
            }
            return isWindowBand(column.x, column.z, dy) ? Voxel.WINDOW : Voxel.WALL;
        }
        // A 3×3 metal core surrounds the scaffolding shaft; partitions and ceiling lights fill the
        // rest of the interior.
        if (Math.abs(column.x - centerX) <= 1L && Math.abs(column.z - centerZ) <= 1L) {
            return Voxel.METAL;
        }
        if (isRoomPartition(plot, footprint, column.x, column.z, dy)) {
            return Voxel.INNER_WALL;
        }
        return ceilingLight(column.x, column.z, dy) ? Voxel.LIGHT : Voxel.AIR;
    }

    private Voxel rooftopVoxel(ColumnPlan column, int dy) {
        PlotPlan plot = column.plan;
        int heightAboveRoof = dy - plot.height;
        // Uses the footprint at the roof level, so on towers the mast and fixtures centre on the
        // narrowed top, not the podium.
        Footprint roof = footprintAt(plot, plot.height);
        long centerX = (roof.minX + roof.maxX) / 2L;
        long centerZ = (roof.minZ + roof.maxZ) / 2L;
        long deltaX = column.x - centerX;
        long deltaZ = column.z - centerZ;
        // Towers and stepped buildings get an 8-high mast with a light on top. Industrial roofs
        // get two 3×5 blocks, 3 high with metal tops, either side of the centre. Variant bit 1
        // adds a 9×9 hedge outline where the roof lies under it.
        if ((plot.kind == PlotKind.TOWER || plot.kind == PlotKind.STEPPED)
            && deltaX == 0L && deltaZ == 0L && heightAboveRoof <= FLOOR_HEIGHT * 2) {
            return heightAboveRoof == FLOOR_HEIGHT * 2 ? Voxel.LIGHT : Voxel.METAL;
        }
        if (plot.kind == PlotKind.INDUSTRIAL && heightAboveRoof <= 3
            && Math.abs(deltaX) >= 3L && Math.abs(deltaX) <= 5L && Math.abs(deltaZ) <= 2L) {
            return heightAboveRoof == 3 ? Voxel.METAL : Voxel.ACCENT;
        }
        if ((plot.variant & 2) != 0 && heightAboveRoof == 1
            && Math.abs(deltaX) <= 4L && Math.abs(deltaZ) <= 4L
            && (Math.abs(deltaX) == 4L || Math.abs(deltaZ) == 4L)
            && buildingVoxel(column, plot.height) == Voxel.ROOF) {
            return Voxel.FOLIAGE;
        }
        return Voxel.AIR;
    }

    private Footprint footprintAt(PlotPlan plot, int dy) {
        int inset;
        // Above the podium, towers step in by a style-specific amount: MODERN uses 4 + variant %
        // 3, so 4..6 on each side. Levels at or below the podium height use the full plot.
        if (plot.kind == PlotKind.TOWER && dy > plot.podiumHeight) {
            inset = switch (city.style()) {
                case MEDIEVAL -> 3 + plot.variant % 2;
                case MODERN -> 4 + plot.variant % 3;
                case INDUSTRIAL -> 2 + plot.variant % 2;
                case FUTURISTIC -> 6 + plot.variant % 3;
                case BRUTALIST -> 2;
                case ANCIENT -> 3 + plot.variant % 2;
                case ORGANIC -> 5 + plot.variant % 3;
            };
        } else if (plot.kind == PlotKind.STEPPED) {
            int step = switch (city.style()) {
                case FUTURISTIC -> 3;
                case INDUSTRIAL, BRUTALIST -> 1;
                default -> 2;
            };
            int maximumInset = city.style() == WorldBlueprint.CityStyle.FUTURISTIC ? 9 : 7;
            // Stepped buildings step in once every 16 levels (four storeys), capped at 7, or 9 for
            // FUTURISTIC. Example: the default step of 2 at level 35 gives 35/16 × 2 = 4.
            inset = Math.min(maximumInset, (dy / (FLOOR_HEIGHT * 4)) * step);
        } else {
            inset = 0;
        }
        return new Footprint(plot.minX + inset, plot.maxX - inset,
            plot.minZ + inset, plot.maxZ - inset);
    }

    private static boolean insideBaseFootprint(PlotPlan plot, int x, int z) {
        return x >= plot.minX && x <= plot.maxX && z >= plot.minZ && z <= plot.maxZ
            && (plot.kind != PlotKind.COURTYARD || !insideCourtyard(plot, x, z));
    }

    private static boolean insideCourtyard(PlotPlan plot, int x, int z) {
        long centerX = plotCenterX(plot);
        long centerZ = plotCenterZ(plot);
        // Half-size of the courtyard is a fifth of the smaller plot span, at least 3. Example:
        // spans of 30 and 35 give 6, a 13×13 open square in the middle.
        int courtyard = Math.max(3, (int) Math.min((plot.maxX - plot.minX) / 5L, (plot.maxZ - plot.minZ) / 5L));
        return Math.abs(x - centerX) <= courtyard && Math.abs(z - centerZ) <= courtyard;
    }

    private static boolean isEntrance(PlotPlan plot, Footprint footprint, int x, int z, int dy) {
        // Entrances occupy levels 1..3, one storey below the first slab.
        if (dy > FLOOR_HEIGHT - 1) {
            return false;
        }
        long centerX = (footprint.minX + footprint.maxX) / 2L;
        long centerZ = (footprint.minZ + footprint.maxZ) / 2L;
        // The orientation picks the side for a three-wide opening at that side's middle: 0 is the
        // minZ side, 1 maxX, 2 maxZ and 3 minX.
        return switch (plot.orientation) {
            case 0 -> z == footprint.minZ && Math.abs(x - centerX) <= 1L;
            case 1 -> x == footprint.maxX && Math.abs(z - centerZ) <= 1L;
            case 2 -> z == footprint.maxZ && Math.abs(x - centerX) <= 1L;
            default -> x == footprint.minX && Math.abs(z - centerZ) <= 1L;
        };
    }

    private static boolean isCorner(Footprint footprint, int x, int z) {
        return (x == footprint.minX || x == footprint.maxX)
            && (z == footprint.minZ || z == footprint.maxZ);
    }

    private static boolean isRoomPartition(PlotPlan plot, Footprint footprint,
                                           int x, int z, int dy) {
        // Partitions skip the slab level and the top row of each storey, where ceiling lights sit,
        // so they are two blocks high.
        if (dy % FLOOR_HEIGHT == 0 || dy % FLOOR_HEIGHT == FLOOR_HEIGHT - 1) {
            return false;
        }
        int floor = dy / FLOOR_HEIGHT;
        long centerX = (footprint.minX + footprint.maxX) / 2L;
        long centerZ = (footprint.minZ + footprint.maxZ) / 2L;
        // The floor index plus the variant alternates the wall between the x and z axes from
        // storey to storey. A gap within one block of the centre leaves room for the core.
        if (((floor + plot.variant) & 1) == 0) {
            return x == centerX && Math.abs(z - centerZ) > 1L;
        }
        return z == centerZ && Math.abs(x - centerX) > 1L;
    }

    private static boolean isWindowBand(int x, int z, int dy) {
        // Windows fill the upper two wall rows of each storey; every fourth diagonal (x + z ≡ 0
        // mod 4) stays wall as a mullion.
        return (dy % FLOOR_HEIGHT == 2 || dy % FLOOR_HEIGHT == 3)
            && Math.floorMod(x + z, 4) != 0;
    }

    private static boolean ceilingLight(int x, int z, int dy) {
        // Lights hang in the top row of each storey on a fixed 6-block world grid, so they line up
        // across plots.
        return dy % FLOOR_HEIGHT == FLOOR_HEIGHT - 1
            && Math.floorMod(x, 6) == 0
            && Math.floorMod(z, 6) == 0;
    }

    private int maximumPossibleY(ColumnPlan column) {
        // Upper bound of what each kind can place. Parks reach 8 (tallest tree crown). Plazas
        // reach 6 (the fountain light). Landmarks reach their plot height. Buildings reach their
        // roof plus 8 for a mast. Raising any of these shapes requires updating this bound, or
        // topY will miss blocks.
        int cityTop = column.plan.kind == PlotKind.PARK
            ? groundY + FLOOR_HEIGHT * 2
            : column.plan.kind == PlotKind.PLAZA ? groundY + FLOOR_HEIGHT + 2
            : column.plan.kind == PlotKind.LANDMARK ? groundY + column.plan.height
            : groundY + column.plan.height + FLOOR_HEIGHT * 2;
        // Flooded columns must reach sea level even over low plots, so that the water layer is
        // scanned.
        if (column.flooded) {
            cityTop = Math.max(cityTop, blueprint.ocean().seaLevel());
        }
        return Math.min(maximumY, cityTop);
    }

    private static long plotCenterX(PlotPlan plot) {
        return (plot.minX + plot.maxX) / 2L;
    }

    private static long plotCenterZ(PlotPlan plot) {
        return (plot.minZ + plot.maxZ) / 2L;
    }

    private static int gridOffset(long local) {
        // Maps the local coordinate to -23..24 around the nearest grid line. Examples: 50 gives 2,
        // 30 gives 30 - 48 = -18, and -1 gives floorMod 47, so -1.
        int withinBlock = Math.floorMod(local, CITY_BLOCK_SIZE);
        return withinBlock <= CITY_BLOCK_SIZE / 2 ? withinBlock : withinBlock - CITY_BLOCK_SIZE;
    }

    /**
     * Each axis is multiplied by its own constant and mixed separately before XOR, so swapping x
     * and z, or hashing (a, b) against (b, a), gives different values.
     */
    private static long coordinateHash(long seed, long x, long z) {
        long value = seed;
        value ^= mix64(x * 0x9E3779B97F4A7C15L);
        value ^= mix64(z * 0xC2B2AE3D27D4EB4FL);
        return mix64(value);
    }

    /**
     * The value is remixed before reduction, so callers can pass shifted slices of one hash and
     * still get independent rolls. Returns 0..bound-1; a bound of zero makes
     * Long.remainderUnsigned throw ArithmeticException.
     */
    private static int unsignedInt(long value, int bound) {
        return (int) Long.remainderUnsigned(mix64(value), bound);
    }

    private static double unitDouble(long value) {
        // Keeps the top 53 bits of the mixed value and scales them into [0, 1), so a comparison
        // with 1.0 always passes and one with 0.0 never does.
        return (mix64(value) >>> 11) * 0x1.0p-53;
    }

    /**
     * Xor-shift and odd-constant multiply rounds; each step is invertible, so distinct inputs stay
     * distinct while neighbouring inputs give unrelated outputs.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * If minimum exceeds maximum, the minimum wins because the max is applied last.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Abstract material categories returned for every queried block; AIR is the only value meaning
     * nothing is placed.
     */
    public enum Voxel {
        AIR,
        BEDROCK,
        STONE,
        FOUNDATION,
        ROAD,
        ROAD_MARKING,
        SIDEWALK,
        TILE,
        GRASS,
        PATH,
        WATER,
        WALL,
        INNER_WALL,
        ACCENT,
        WINDOW,
        DARK_GLASS,
        FLOOR,
        ROOF,
        METAL,
        LIGHT,
        SCAFFOLDING,
        WOOD,
        FOLIAGE
    }

    /**
     * PARK and PLAZA are open plots with height 0; LANDMARK comes only from isLandmarkPlot; the
     * other four are buildings drawn by buildingVoxel.
     */
    public enum PlotKind {
        PARK,
        PLAZA,
        INDUSTRIAL,
        COURTYARD,
        STEPPED,
        TOWER,
        LANDMARK
    }

    /**
     * Complete immutable description of a stable city-grid cell.
     */
    public record PlotPlan(
        long plotX,
        long plotZ,
        PlotKind kind,
        long minX,
        long maxX,
        long minZ,
        long maxZ,
        int height,
        int podiumHeight,
        int orientation,
        int variant
    ) {
        /**
         * Only kind is checked; the bounds and heights are trusted as planFor produced them.
         */
        public PlotPlan {
            Objects.requireNonNull(kind, "kind");
        }
    }

    /**
     * relativeX and relativeZ are positions relative to the grid origin, and the offsets run
     * -23..24 from the nearest grid line. sidewalk is never set together with a road flag.
     */
    public record ColumnPlan(int x, int z, long relativeX, long relativeZ,
                             int offsetX, int offsetZ, boolean roadX, boolean roadZ,
                             boolean sidewalk, boolean flooded, PlotPlan plan) {}

    /**
     * Per-style tuning: the inset added to each plot side, the scale for storey counts, the extra
     * storeys allowed for industrial plots, and the base podium storeys for towers.
     */
    private record StyleProfile(int insetAdjustment, double heightScale,
                                int industrialExtraFloors, int podiumFloors) {
        private static StyleProfile forStyle(WorldBlueprint.CityStyle style) {
            return switch (style) {
                case MEDIEVAL -> new StyleProfile(-1, 0.65, 2, 1);
                case MODERN -> new StyleProfile(0, 1.00, 3, 2);
                case INDUSTRIAL -> new StyleProfile(-2, 0.68, 5, 1);
                case FUTURISTIC -> new StyleProfile(2, 1.15, 4, 3);
                case BRUTALIST -> new StyleProfile(-3, 0.88, 4, 2);
                case ANCIENT -> new StyleProfile(-1, 0.58, 2, 1);
                case ORGANIC -> new StyleProfile(1, 0.82, 3, 2);
            };
        }
    }

    /**
     * Bounds are inclusive on both ends.
     */
    private record Footprint(long minX, long maxX, long minZ, long maxZ) {
        private boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Meaningful only for points already inside the footprint, where it picks the outer ring.
         */
        private boolean isPerimeter(int x, int z) {
            return x == minX || x == maxX || z == minZ || z == maxZ;
        }
    }
}
