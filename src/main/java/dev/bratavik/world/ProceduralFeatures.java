/*
 * Decorates one chunk at a time with seed-driven structures and vegetation for whichever universe
 * the chunk falls in. generate finds the universe and then takes one of two paths. The blueprint
 * path runs ProceduralObjectGenerator, then places at most one structure per qualifying cell and a
 * few plants. The older spec path places a rare civilization structure, then plants. All
 * randomness comes from HashRandom streams seeded by the world seed, a salt and chunk or cell
 * coordinates, so a given seed and position always draw the same numbers. In both paths structures
 * are placed before plants, so the plant air checks avoid blocks that structures already wrote.
 */
package dev.bratavik.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Chunk-local, deterministic structures and vegetation derived entirely from the world seed. */
public final class ProceduralFeatures {
    /**
     * Flag value passed with every block write in set and setIfAir, so all placements in this
     * class share one update mode.
     */
    private static final int FLAGS = 18;
    /**
     * Sentinel returned by usableSurface and findFoundationY when a spot is rejected. A real
     * result can't equal it, because usableSurface rejects any height at or below its lower bound.
     */
    private static final int NO_SITE = Integer.MIN_VALUE;
    /**
     * XORed into the seed so that, for the same chunk, the vegetation stream and the civilization
     * stream draw different numbers.
     */
    private static final long VEGETATION_SALT = 5700357409661599745L;
    private static final long CIVILIZATION_SALT = -7723592293110705685L;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ProceduralFeatures() {
    }

    /**
     * Entry point for one chunk. A chunk outside every universe is left untouched. Otherwise
     * universe.blueprint().generationVersion() picks the blueprint path or the spec path, and a
     * sampler built around the universe centre supplies the terrain heights the placers work from.
     */
    public static void generate(WorldGenLevel level, ChunkAccess chunk) {
        // The universe lookup uses a block position derived from the chunk position, so the whole
        // chunk is judged by that single point.
        ChunkPos chunkPos = chunk.m_7697_();
        UniverseManager.Universe universe =
                UniverseManager.findRuntimeAtBlock(chunkPos.m_151390_(), chunkPos.m_151393_());
        // No universe owns this position, so there is nothing to generate.
        if (universe == null) {
            return;
        }

        WorldBlueprint blueprint = universe.blueprint();
        // Blueprints above version 1 use the blueprint-aware placers, which respect the
        // blueprint's vertical floor and ceiling and its structure settings.
        if (blueprint.generationVersion() > 1) {
            ProceduralObjectGenerator.generate(level, chunkPos, blueprint);
            // In ENDLESS city mode only the object generator runs; blueprint structures and
            // vegetation are skipped entirely.
            if (blueprint.city().mode() == WorldBlueprint.CityMode.ENDLESS) {
                return;
            }
            // The sampler is built from the blueprint, so surface and fluid queries match the
            // terrain this blueprint produced.
            TerrainSampler sampler = new TerrainSampler(blueprint, universe.centerX(), universe.centerZ());
            generateBlueprintStructures(level, chunkPos, sampler, blueprint);
            generateBlueprintVegetation(level, chunkPos, sampler, blueprint);
            return;
        }

        // Spec path, for blueprints at version 1 or lower: it reads the base WorldSpec and ignores
        // blueprint structure settings.
        WorldSpec spec = universe.spec();
        TerrainSampler sampler = new TerrainSampler(spec, universe.centerX(), universe.centerZ());
        // Civilization runs before vegetation so that placeTree and placeFungus find structure
        // blocks in their air checks and refuse to overlap them.
        generateCivilization(level, chunkPos, sampler, spec);
        generateVegetation(level, chunkPos, sampler, spec);
    }

    /**
     * Blueprint variant of generateVegetation. The logic is the same, but surfaces are bounded by
     * the blueprint's vertical floor and ceiling and rejected over any fluid rather than only
     * water.
     */
    private static void generateBlueprintVegetation(
            WorldGenLevel level, ChunkPos chunkPos, TerrainSampler sampler, WorldBlueprint blueprint) {
        WorldSpec spec = blueprint.base();
        if (spec.vegetation() <= 0.0 || spec.terrain() == WorldSpec.Terrain.VOID) {
            return;
        }

        // Per-chunk stream: the same seed and chunk always yield the same attempt count and
        // positions.
        HashRandom random = randomFor(spec.seed(), chunkPos, VEGETATION_SALT);
        // The expected plant count is vegetation × 3. For example, vegetation 0.5 gives 1.5:
        // attempts starts at 1 and becomes 2 with probability 0.5.
        double expected = spec.vegetation() * 3.0;
        int attempts = (int) expected;
        // The fractional bump applies only below 3. Vegetation 1.2 gives 3.6, so attempts stays 3
        // with no random draw, which also shifts every later draw in this stream.
        if (attempts < 3 && random.nextDouble() < expected - attempts) {
            attempts++;
        }

        int placed = 0;
        // Each wanted plant gets three tries. A rejected site or a blocked placement spends a try
        // without adding to placed, so crowded chunks simply end up with fewer plants.
        int tries = attempts * 3;
        while (placed < attempts && tries-- > 0) {
            // Columns are offset 4 to 11 from the value m_45604_ returns, so a crown reaching one
            // block sideways stays 3 to 12 from it.
            int x = chunkPos.m_45604_() + 4 + random.nextInt(8);
            int z = chunkPos.m_45605_() + 4 + random.nextInt(8);
            // Clearance 6 covers the tallest tree: a 4-block trunk plus the plus-shaped layer
            // above the crown.
            int y = usableSurface(level, sampler, x, z, 6,
                    blueprint.verticality().floorY(), blueprint.verticality().ceilingY());
            if (y == NO_SITE) {
                continue;
            }
            // The exhaustive switch over the palette enum fails to compile if a palette constant
            // has no case. Each placer returns false without writing when its space is blocked.
            boolean success = switch (spec.palette()) {
                case EARTH -> placeTree(level, random, x, y + 1, z, Blocks.f_49999_.m_49966_(),
                        persistentLeaves(Blocks.f_50050_.m_49966_()));
                case ICE -> placeTree(level, random, x, y + 1, z, Blocks.f_50000_.m_49966_(),
                        Blocks.f_50354_.m_49966_());
                case DESERT -> placeCactus(level, random, x, y + 1, z);
                case ALIEN -> placeFungus(level, random, x, y + 1, z,
                        Blocks.f_50686_.m_49966_(), Blocks.f_50692_.m_49966_());
                case MEAT -> placeFungus(level, random, x, y + 1, z,
                        Blocks.f_50695_.m_49966_(), Blocks.f_50451_.m_49966_());
                case MONOCHROME -> placeTree(level, random, x, y + 1, z, Blocks.f_50001_.m_49966_(),
                        Blocks.f_50147_.m_49966_());
            };
            // Only successful placements count toward attempts; failures just spend tries.
            if (success) {
                placed++;
            }
        }
    }

    /**
     * Cell-based placement: the world is divided into square cells of spacingChunks chunks, and
     * each cell that passes the layout filter gets at most one structure, in one chunk chosen at
     * random. The order of random draws (chunk X, chunk Z, density roll, archetype, centre
     * offsets, then the placer's own draws) decides the world, so reordering them changes every
     * generated world.
     */
    private static void generateBlueprintStructures(
            WorldGenLevel level, ChunkPos chunkPos, TerrainSampler sampler, WorldBlueprint blueprint) {
        WorldBlueprint.Structures structures = blueprint.structures();
        // With no archetypes, zero density or void terrain there is nothing to place; this also
        // keeps nextInt away from a zero bound below.
        if (structures.archetypes().isEmpty() || structures.density() <= 0.0
                || blueprint.base().terrain() == WorldSpec.Terrain.VOID) {
            return;
        }

        // Spacing in blocks is rounded up to whole chunks: spacing 40 gives (40 + 15) / 16 = 3
        // chunks. Spacing 0 gives 0, which is raised to 1.
        int spacingChunks = Math.max(1, (structures.spacing() + 15) / 16);
        // floorDiv keeps negative cells correct: chunk coordinate -1 with 3-chunk spacing falls in
        // cell -1, not cell 0.
        int cellX = Math.floorDiv(chunkPos.f_45578_, spacingChunks);
        int cellZ = Math.floorDiv(chunkPos.f_45579_, spacingChunks);
        // The layout filter depends only on seed and cell, so every chunk of a cell reaches the
        // same verdict.
        if (!layoutAllows(structures.layout(), blueprint.base().seed(), cellX, cellZ)) {
            return;
        }
        // Seeded by cell rather than chunk, so every chunk in the cell computes the same chosen
        // chunk and only that one continues. Spacing is mixed into the salt, so changing the
        // spacing reshuffles all cells.
        HashRandom random = randomForCell(blueprint.base().seed(), cellX, cellZ,
                0x94D0_49BB_1331_11EBL ^ ((long) structures.spacing() << 32));
        // The chosen chunk lies inside the cell: cellX 2 with spacing 3 picks chunk 6, 7 or 8.
        int chosenChunkX = cellX * spacingChunks + random.nextInt(spacingChunks);
        int chosenChunkZ = cellZ * spacingChunks + random.nextInt(spacingChunks);
        // The density roll happens only in the chosen chunk, so density is the chance that a cell
        // gets a structure at all.
        if (chunkPos.f_45578_ != chosenChunkX || chunkPos.f_45579_ != chosenChunkZ
                || random.nextDouble() >= structures.density()) {
            return;
        }

        // Every archetype in the list is equally likely, and duplicates in the list raise an
        // archetype's odds.
        WorldBlueprint.StructureArchetype archetype =
                structures.archetypes().get(random.nextInt(structures.archetypes().size()));
        BlueprintShape shape = shapeFor(archetype);
        // The centre is offset 6 to 9, so a footprint of radius 3 spans offsets 3 to 12 from the
        // same base.
        int centerX = chunkPos.m_45604_() + 6 + random.nextInt(4);
        int centerZ = chunkPos.m_45605_() + 6 + random.nextInt(4);
        // The height is clamped per shape (see scaledHeight), and the foundation check then asks
        // for height + 2 blocks of headroom above each column.
        int height = scaledHeight(shape, structures.scale());
        // The square searched is the shape's radius, so towers test 5×5 columns, monoliths 3×3 and
        // the rest 7×7.
        int foundation = findFoundationY(level, sampler, centerX, centerZ, shape.radius, height + 2,
                blueprint.verticality().floorY(), blueprint.verticality().ceilingY());
        if (foundation == NO_SITE) {
            return;
        }
        // The structure palette follows the base spec's palette, not the blueprint.
        StructurePalette palette = StructurePalette.forSpec(blueprint.base());

        // TEMPLE and MONOLITH are built one block shorter than the scaled height, with floors of 3
        // and 2. Floating platforms take no sampler because they build no support square.
        switch (shape) {
            case RUINS -> placeRuins(level, random, sampler, centerX, foundation, centerZ, palette, height);
            case TEMPLE -> placeTemple(level, sampler, centerX, foundation, centerZ, palette, Math.max(3, height - 1));
            case MONOLITH -> placeMonolith(level, sampler, centerX, foundation, centerZ, palette, Math.max(2, height - 1));
            case ARCH -> placeArch(level, sampler, centerX, foundation, centerZ, palette, height);
            case FLOATING_PLATFORM -> placeFloatingPlatform(level, centerX, foundation, centerZ, palette, height);
            case MACHINE -> placeMachine(level, sampler, centerX, foundation, centerZ, palette, height);
            case GIANT_FUNGUS -> placeGiantFungus(level, sampler, centerX, foundation, centerZ, blueprint.base(), height);
            case TOWER -> placeTower(level, sampler, centerX, foundation, centerZ, palette, height);
            case CRYSTAL -> placeCrystalCluster(level, random, sampler, centerX, foundation, centerZ, blueprint.base(), height);
            case MEGATREE -> placeMegatree(level, sampler, centerX, foundation, centerZ, blueprint.base(), height);
        }
    }

    /**
     * Decides from the seed and cell coordinates alone whether a cell may hold a structure.
     * SCATTERED allows every cell; the other layouts thin cells into patterns.
     */
    private static boolean layoutAllows(WorldBlueprint.StructureLayout layout, long seed, int cellX, int cellZ) {
        return switch (layout) {
            case SCATTERED -> true;
            case LINES -> {
                // The phase comes from cell (0, 0) with a fixed salt, so all cells share it. This
                // makes one set of full lines per seed rather than a per-cell choice.
                HashRandom phase = randomForCell(seed, 0, 0, -7723592293110710203L);
                int xPhase = phase.nextInt(5);
                int zPhase = phase.nextInt(5);
                // Every fifth column or row of cells is allowed. For example, xPhase 2 allows
                // cellX …, -3, 2, 7, … along their whole length.
                yield Math.floorMod(cellX - xPhase, 5) == 0
                        || Math.floorMod(cellZ - zPhase, 5) == 0;
            }
            case RINGS -> {
                // Chebyshev ring index, so rings are square around cell (0, 0). Cell (3, -5) lies
                // on ring 5.
                int ring = Math.max(Math.abs(cellX), Math.abs(cellZ));
                // Every sixth ring is allowed, starting at a seed-fixed phase of 0 to 5.
                int phase = randomForCell(seed, 0, 0, -7723592293110685619L).nextInt(6);
                yield Math.floorMod(ring - phase, 6) == 0;
            }
            case CLUSTERED -> {
                // Cells are grouped into 5×5 blocks, and each block gets its own hub cell.
                int groupX = Math.floorDiv(cellX, 5);
                int groupZ = Math.floorDiv(cellZ, 5);
                HashRandom random = randomForCell(seed, groupX, groupZ, -7723592292910414327L);
                // The hub is one random cell inside the group, drawn from a stream seeded by the
                // group.
                int hubX = groupX * 5 + random.nextInt(5);
                int hubZ = groupZ * 5 + random.nextInt(5);
                // Only the 3×3 around the hub passes, so at most 9 of a group's 25 cells. A hub on
                // the group edge gets a clipped cluster, because the neighbouring cells belong to
                // another group and are tested against that group's hub.
                yield Math.abs(cellX - hubX) <= 1 && Math.abs(cellZ - hubZ) <= 1;
            }
        };
    }

    /**
     * One-to-one mapping from the archetype enum to placement shapes; the exhaustive switch forces
     * a case for each new archetype.
     */
    private static BlueprintShape shapeFor(WorldBlueprint.StructureArchetype archetype) {
        return switch (archetype) {
            case RUINS -> BlueprintShape.RUINS;
            case TEMPLES -> BlueprintShape.TEMPLE;
            case MONOLITHS -> BlueprintShape.MONOLITH;
            case TOWERS -> BlueprintShape.TOWER;
            case ARCHES -> BlueprintShape.ARCH;
            case CRYSTALS -> BlueprintShape.CRYSTAL;
            case GIANT_FUNGI -> BlueprintShape.GIANT_FUNGUS;
            case MEGATREES -> BlueprintShape.MEGATREE;
            case MACHINES -> BlueprintShape.MACHINE;
            case FLOATING_PLATFORMS -> BlueprintShape.FLOATING_PLATFORM;
        };
    }

    /**
     * round(baseHeight × scale) is capped at 20 and then raised to the shape's minimum. Tower at
     * scale 1.5 gives 18; at scale 0.3 it gives 4, which is raised to 7.
     */
    private static int scaledHeight(BlueprintShape shape, double scale) {
        return Math.max(shape.minimumHeight, Math.min(20, (int) Math.round(shape.baseHeight * scale)));
    }

    /**
     * Four pillars on the axes at distance 3, topped by two crossing curves whose lift rises
     * toward the centre, so the apex sits at y + springLine + 3.
     */
    private static void placeArch(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette palette, int height) {
        supportSquare(level, sampler, x, y, z, 3, palette.base);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // With height 8 the spring line is 5 and the apex reaches y + 8. Small heights keep at
        // least 2 pillar blocks.
        int springLine = Math.max(2, height - 3);
        for (int i = 1; i <= springLine; i++) {
            set(level, pos, x - 3, y + i, z, palette.wall);
            set(level, pos, x + 3, y + i, z, palette.wall);
            set(level, pos, x, y + i, z - 3, palette.wall);
            set(level, pos, x, y + i, z + 3, palette.wall);
        }
        for (int offset = -3; offset <= 3; offset++) {
            // Lift by distance from centre: 0 at the pillar tops, 1, 2, then 3 at the apex,
            // forming a stepped curve.
            int lift = switch (Math.abs(offset)) {
                case 3 -> 0;
                case 2 -> 1;
                case 1 -> 2;
                default -> 3;
            };
            // The middle three blocks of each curve use the accent block; the outer ones match the
            // pillars.
            BlockState curve = Math.abs(offset) <= 1 ? palette.accent : palette.wall;
            set(level, pos, x + offset, y + springLine + lift, z, curve);
            set(level, pos, x, y + springLine + lift, z + offset, curve);
        }
    }

    /**
     * Builds a hovering diamond deck joined to the ground only by a one-block central post below
     * it and a mast above. No support square is filled under it.
     */
    private static void placeFloatingPlatform(WorldGenLevel level, int x, int baseY, int z,
            StructurePalette palette, int height) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The deck height is half the height, clamped between 3 and height - 2. Height 9 gives
        // min(7, 5) = 5; height 6 gives min(4, 3) = 3.
        int platformY = baseY + Math.max(3, Math.min(height - 2, (height + 1) / 2));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Manhattan distance 4 or less gives a diamond deck, checkered by the parity of dx
                // + dz.
                int distance = Math.abs(dx) + Math.abs(dz);
                if (distance <= 4) {
                    set(level, pos, x + dx, platformY, z + dz,
                            Math.floorMod(dx + dz, 2) == 0 ? palette.base : palette.wall);
                }
                // A smaller accent diamond (distance 3 or less, inside 5×5) hangs one layer below
                // the deck.
                if (Math.abs(dx) <= 2 && Math.abs(dz) <= 2 && distance <= 3) {
                    set(level, pos, x + dx, platformY - 1, z + dz, palette.accent);
                }
            }
        }
        set(level, pos, x, platformY - 2, z, palette.accent);
        // The mast starts one block above the deck and ends at baseY + height. Height 9 with deck
        // offset 5 fills baseY + 6 to baseY + 9.
        for (int y = platformY - baseY + 1; y <= height; y++) {
            set(level, pos, x, baseY + y, z, palette.accent);
        }
        // The railing follows only the outer ring at Manhattan distance exactly 4, one block above
        // the deck edge.
        int railingY = platformY + 1;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (Math.abs(dx) + Math.abs(dz) == 4) {
                    set(level, pos, x + dx, railingY, z + dz, palette.wall);
                }
            }
        }
    }

    /**
     * Builds a pad, a central column with a four-sided sleeve, and a cross of rotor arms partway
     * up with three-block caps at the arm ends.
     */
    private static void placeMachine(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette palette, int height) {
        supportSquare(level, sampler, x, y, z, 3, palette.base);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Rotor height is half the structure height, at least 3. Height 10 puts the arms at y + 5.
        int rotorY = y + Math.max(3, height / 2);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (Math.abs(dx) + Math.abs(dz) <= 4) {
                    set(level, pos, x + dx, y + 1, z + dz, palette.base);
                }
            }
        }
        // The column starts at y + 2 because y + 1 is the pad just written.
        for (int i = 2; i <= height; i++) {
            // Every third level of the central column uses the accent block, giving banded
            // stripes.
            BlockState beam = Math.floorMod(i, 3) == 0 ? palette.accent : palette.wall;
            set(level, pos, x, y + i, z, beam);
            // The sleeve stops two levels below the top, so the last two blocks of the column
            // stand bare.
            if (i < height - 1) {
                set(level, pos, x + 1, y + i, z, palette.wall);
                set(level, pos, x - 1, y + i, z, palette.wall);
                set(level, pos, x, y + i, z + 1, palette.wall);
                set(level, pos, x, y + i, z - 1, palette.wall);
            }
        }
        // Arm ends at ±3 get a distinct block, and the caps below build around it.
        for (int offset = -3; offset <= 3; offset++) {
            BlockState rotor = Math.abs(offset) == 3 ? Blocks.f_50261_.m_49966_() : palette.accent;
            set(level, pos, x + offset, rotorY, z, rotor);
            set(level, pos, x, rotorY, z + offset, rotor);
        }
        // i = 0 rewrites the arm end with the same block it already holds; i = ±1 adds different
        // blocks above and below it.
        for (int i = -1; i <= 1; i++) {
            BlockState corner = i == 0 ? Blocks.f_50261_.m_49966_() : Blocks.f_50075_.m_49966_();
            set(level, pos, x - 3, rotorY + i, z, corner);
            set(level, pos, x + 3, rotorY + i, z, corner);
            set(level, pos, x, rotorY + i, z - 3, corner);
            set(level, pos, x, rotorY + i, z + 3, corner);
        }
    }

    /**
     * Stem, a gill layer under a two-layer cap, and four light blocks set into the gills. The gill
     * layer is written at the stem's top level, so it replaces the stem's top block.
     */
    private static void placeGiantFungus(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            WorldSpec spec, int height) {
        FungusPalette palette = FungusPalette.forSpec(spec);
        supportSquare(level, sampler, x, y, z, 1, palette.stem);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Height 10 gives a stem from y + 1 to y + 8.
        for (int i = 1; i <= height - 2; i++) {
            set(level, pos, x, y + i, z, palette.stem);
            // Only the lower half of the stem is thickened, on the +x and +z sides: up to y + 4
            // when height is 10.
            if (i <= (height - 2) / 2) {
                set(level, pos, x + 1, y + i, z, palette.stem);
                set(level, pos, x, y + i, z + 1, palette.stem);
            }
        }
        // The cap sits at the stem's last level. Height 10 puts gills at y + 8, the cap at y + 9
        // and the dome at y + 10.
        int capY = y + height - 2;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                int d2 = dx * dx + dz * dz;
                // d2 ≤ 10 gives a rounded 7×7: (3, 1) is in at 9 + 1 = 10, while (3, 2) at 13 and
                // the corners are out.
                if (d2 <= 10) {
                    set(level, pos, x + dx, capY, z + dz, palette.gills);
                    set(level, pos, x + dx, capY + 1, z + dz, palette.cap);
                }
                // d2 ≤ 4 gives the top dome: the centre, rings out to (1, 1) and the axis points
                // at distance 2.
                if (d2 <= 4) {
                    set(level, pos, x + dx, capY + 2, z + dz, palette.cap);
                }
            }
        }
        set(level, pos, x + 2, capY, z, palette.light);
        set(level, pos, x - 2, capY, z, palette.light);
        set(level, pos, x, capY, z + 2, palette.light);
        set(level, pos, x, capY, z - 2, palette.light);
    }

    /**
     * Hollow square tower of radius 2 with a doorway, floors every fourth level, a narrower top,
     * then a 3×3 roof with corner accents above it.
     */
    private static void placeTower(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette palette, int height) {
        supportSquare(level, sampler, x, y, z, 2, palette.base);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Levels run from 1 to height - 1; the roof is written separately at height - 1 and the
        // corner accents at height.
        for (int i = 1; i < height; i++) {
            // The top three levels narrow to radius 1. Height 12 narrows levels 9 to 11.
            int radius = i >= height - 3 ? 1 : 2;
            for (int offset = -radius; offset <= radius; offset++) {
                // The doorway is two blocks tall, centred on the z - radius wall at full radius.
                boolean gate = i <= 2 && offset == 0 && radius == 2;
                BlockState wall = Math.floorMod(i, 4) == 0 ? palette.accent : palette.wall;
                if (!gate) {
                    set(level, pos, x + offset, y + i, z - radius, wall);
                }
                set(level, pos, x + offset, y + i, z + radius, wall);
                set(level, pos, x - radius, y + i, z + offset, wall);
                set(level, pos, x + radius, y + i, z + offset, wall);
            }
            // Every fourth level gets accent walls and a floor.
            if (Math.floorMod(i, 4) == 0) {
                // Radius - 1 fills the 3×3 interior at radius 2, or only the centre block at
                // radius 1.
                fillSquare(level, x, y + i, z, radius - 1, palette.base);
            }
        }
        // Roof at height - 1, which overwrites that level's radius-1 ring and its centre.
        fillSquare(level, x, y + height - 1, z, 1, palette.base);
        // Only the four diagonal neighbours get accents, leaving the axis positions open.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (Math.abs(dx) == 1 && Math.abs(dz) == 1) {
                    set(level, pos, x + dx, y + height, z + dz, palette.accent);
                }
            }
        }
    }

    /**
     * Seven spikes at fixed offsets. The first is full height; the others are shorter by a random
     * amount drawn from the structure's own random stream.
     */
    private static void placeCrystalCluster(WorldGenLevel level, HashRandom random, TerrainSampler sampler, int x, int baseY, int z,
            WorldSpec spec, int height) {
        CrystalPalette palette = CrystalPalette.forSpec(spec);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Offsets reach 3 from the centre, inside the 7×7 area findFoundationY checked.
        int[][] offsets = {{0, 0}, {-2, -1}, {2, 1}, {-1, 2}, {2, -2}, {-3, 1}, {1, 3}};
        for (int i = 0; i < offsets.length; i++) {
            int dx = offsets[i][0];
            int dz = offsets[i][1];
            // Height 9: 9 / 3 = 3, nextInt(4) gives 0 to 3, so side spikes are 4 to 7 tall, never
            // below 2.
            int spikeHeight = i == 0
                    ? height
                    : Math.max(2, height - 2 - random.nextInt(Math.max(1, height / 3) + 1));
            // Each spike gets its own pedestal from its local sampled surface up to baseY, so
            // spikes over lower ground don't float. Where the surface is at or above baseY the
            // loop writes nothing.
            int surface = sampler.surfaceHeight(x + dx, z + dz);
            for (int y = surface + 1; y <= baseY; y++) {
                set(level, pos, x + dx, y, z + dz, palette.base);
            }
            // The crystal body fills levels 1 to spikeHeight - 1; the tip block caps it at
            // spikeHeight.
            for (int j = 1; j < spikeHeight; j++) {
                set(level, pos, x + dx, baseY + j, z + dz, palette.crystal);
                // Only the central spike gets a collar of base blocks on its four sides for its
                // lowest two levels.
                if (i == 0 && j <= 2) {
                    set(level, pos, x + dx + 1, baseY + j, z + dz, palette.base);
                    set(level, pos, x + dx - 1, baseY + j, z + dz, palette.base);
                    set(level, pos, x + dx, baseY + j, z + dz + 1, palette.base);
                    set(level, pos, x + dx, baseY + j, z + dz - 1, palette.base);
                }
            }
            set(level, pos, x + dx, baseY + spikeHeight, z + dz, palette.tip);
        }
    }

    /**
     * Trunk, a cross of branches at its top, and three shrinking crown layers placed with
     * setIfAir, so leaves never replace the trunk or branches.
     */
    private static void placeMegatree(WorldGenLevel level, TerrainSampler sampler, int x, int baseY, int z,
            WorldSpec spec, int height) {
        MegaTreePalette palette = MegaTreePalette.forSpec(spec);
        supportSquare(level, sampler, x, baseY, z, 1, palette.trunk);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Height 14 gives an 11-block trunk and a crown at baseY + 11 with leaves up to baseY +
        // 14.
        int trunkHeight = height - 3;
        for (int i = 1; i <= trunkHeight; i++) {
            set(level, pos, x, baseY + i, z, palette.trunk);
            // Integer math: 11 × 2 / 3 = 7, so the +x and +z thickening stops at level 7.
            if (i <= trunkHeight * 2 / 3) {
                set(level, pos, x + 1, baseY + i, z, palette.trunk);
                set(level, pos, x, baseY + i, z + 1, palette.trunk);
            }
        }
        int crownY = baseY + trunkHeight;
        // Branches extend 3 blocks along both axes in the trunk block.
        for (int offset = -3; offset <= 3; offset++) {
            set(level, pos, x + offset, crownY, z, palette.trunk);
            set(level, pos, x, crownY, z + offset, palette.trunk);
        }
        // Crown layers use d2 ≤ 10, 5 and 2: a rounded 7×7, then a 5×5 without corners, then a
        // 3×3.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 <= 10) {
                    setIfAir(level, pos, x + dx, crownY + 1, z + dz, palette.crown);
                }
                if (d2 <= 5) {
                    setIfAir(level, pos, x + dx, crownY + 2, z + dz, palette.crown);
                }
                if (d2 <= 2) {
                    setIfAir(level, pos, x + dx, crownY + 3, z + dz, palette.crown);
                }
            }
        }
    }

    /**
     * Spec-path vegetation. It matches generateBlueprintVegetation draw for draw, but uses the
     * sampler's fixed bounds and rejects only water above the surface.
     */
    private static void generateVegetation(WorldGenLevel level, ChunkPos chunkPos, TerrainSampler sampler,
            WorldSpec spec) {
        if (spec.vegetation() <= 0.0 || spec.terrain() == WorldSpec.Terrain.VOID) {
            return;
        }

        // Same salt as the blueprint variant, so a chunk draws the same sequence on either path.
        HashRandom random = randomFor(spec.seed(), chunkPos, VEGETATION_SALT);
        double expected = spec.vegetation() * 3.0;
        int attempts = (int) expected;
        if (attempts < 3 && random.nextDouble() < expected - attempts) {
            attempts++;
        }

        int placed = 0;
        int tries = attempts * 3;
        while (placed < attempts && tries-- > 0) {
            int x = chunkPos.m_45604_() + 4 + random.nextInt(8);
            int z = chunkPos.m_45605_() + 4 + random.nextInt(8);
            // The unbounded usableSurface checks against TerrainSampler.MIN_Y and MAX_Y.
            int y = usableSurface(level, sampler, x, z, 6);
            if (y == NO_SITE) {
                continue;
            }
            boolean success = switch (spec.palette()) {
                case EARTH -> placeTree(level, random, x, y + 1, z, Blocks.f_49999_.m_49966_(),
                        persistentLeaves(Blocks.f_50050_.m_49966_()));
                case ICE -> placeTree(level, random, x, y + 1, z, Blocks.f_50000_.m_49966_(),
                        Blocks.f_50354_.m_49966_());
                case DESERT -> placeCactus(level, random, x, y + 1, z);
                case ALIEN -> placeFungus(level, random, x, y + 1, z,
                        Blocks.f_50686_.m_49966_(), Blocks.f_50692_.m_49966_());
                case MEAT -> placeFungus(level, random, x, y + 1, z,
                        Blocks.f_50695_.m_49966_(), Blocks.f_50451_.m_49966_());
                case MONOCHROME -> placeTree(level, random, x, y + 1, z, Blocks.f_50001_.m_49966_(),
                        Blocks.f_50147_.m_49966_());
            };
            if (success) {
                placed++;
            }
        }
    }

    /**
     * Spec-path structure: at most one per chunk, with the type fixed by the spec's civilization
     * setting.
     */
    private static void generateCivilization(WorldGenLevel level, ChunkPos chunkPos, TerrainSampler sampler,
            WorldSpec spec) {
        if (spec.civilization() == WorldSpec.Civilization.NONE
                || spec.terrain() == WorldSpec.Terrain.VOID) {
            return;
        }

        // Civilization has its own salt, so its rarity roll doesn't share draws with vegetation in
        // the same chunk.
        HashRandom random = randomFor(spec.seed(), chunkPos, CIVILIZATION_SALT);
        // A chunk gets a structure with chance 1 in 12 when giant features are on, otherwise 1 in
        // 20, before any site check.
        int rarity = spec.giantFeatures() ? 12 : 20;
        if (random.nextInt(rarity) != 0) {
            return;
        }

        // The centre is offset 6 to 9 so a radius-3 footprint stays 3 to 12 from the same base.
        int centerX = chunkPos.m_45604_() + 6 + random.nextInt(4);
        int centerZ = chunkPos.m_45605_() + 6 + random.nextInt(4);
        // Monoliths need only a 3×3 site but more headroom (9); the rest need 7×7 with 7.
        int radius = spec.civilization() == WorldSpec.Civilization.MONOLITHS ? 1 : 3;
        int clearance = spec.civilization() == WorldSpec.Civilization.MONOLITHS ? 9 : 7;
        int y = findFoundationY(level, sampler, centerX, centerZ, radius, clearance);
        if (y == NO_SITE) {
            return;
        }
        StructurePalette palette = StructurePalette.forSpec(spec);

        // NONE already returned above; default only absorbs any other constants.
        switch (spec.civilization()) {
            case RUINS -> placeRuins(level, random, sampler, centerX, y, centerZ, palette);
            case VILLAGES -> placeHut(level, sampler, centerX, y, centerZ, palette);
            case TEMPLES -> placeTemple(level, sampler, centerX, y, centerZ, palette);
            case MONOLITHS -> placeMonolith(level, sampler, centerX, y, centerZ, palette, spec.giantFeatures());
            default -> {
            }
        }
    }

    /**
     * Trunk of 3 or 4 blocks with a leaf ring at its top and a plus shape above. Returns false
     * without writing if the column isn't clear.
     */
    private static boolean placeTree(WorldGenLevel level, HashRandom random, int x, int y, int z,
            BlockState trunk, BlockState leaves) {
        // The air check covers the trunk plus the two crown levels: height 3 tests y to y + 4.
        // Only the centre column is tested, and side leaves rely on setIfAir instead.
        int height = 3 + random.nextInt(2);
        if (!isAirColumn(level, x, y, z, height + 2)) {
            return false;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < height; i++) {
            set(level, pos, x, y + i, z, trunk);
        }
        // The crown ring shares the trunk's top level, so the trunk shows at its centre. Height 3
        // puts the ring at y + 2 and the plus shape at y + 3.
        int crownY = y + height - 1;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    setIfAir(level, pos, x + dx, crownY, z + dz, leaves);
                }
            }
        }
        setIfAir(level, pos, x, crownY + 1, z, leaves);
        setIfAir(level, pos, x + 1, crownY + 1, z, leaves);
        setIfAir(level, pos, x - 1, crownY + 1, z, leaves);
        setIfAir(level, pos, x, crownY + 1, z + 1, leaves);
        setIfAir(level, pos, x, crownY + 1, z - 1, leaves);
        return true;
    }

    /**
     * Stem of 2 or 3 blocks with a 3×3 cap directly above it, whose corners are random, and one
     * block on top. Returns false without writing if the column isn't clear.
     */
    private static boolean placeFungus(WorldGenLevel level, HashRandom random, int x, int y, int z,
            BlockState stem, BlockState cap) {
        int height = 2 + random.nextInt(2);
        if (!isAirColumn(level, x, y, z, height + 2)) {
            return false;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < height; i++) {
            set(level, pos, x, y + i, z, stem);
        }
        // The cap sits one above the stem. Height 2 gives stem y to y + 1, cap y + 2 and top y +
        // 3, all inside the 4-block air check.
        int capY = y + height;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Short-circuit evaluation means only the four corners draw a number, each kept
                // with chance 2/3. The centre and edge blocks always get the cap and consume no
                // draws.
                if (Math.abs(dx) + Math.abs(dz) < 2 || random.nextInt(3) != 0) {
                    setIfAir(level, pos, x + dx, capY, z + dz, cap);
                }
            }
        }
        setIfAir(level, pos, x, capY + 1, z, cap);
        return true;
    }

    /**
     * Cactus of 2 or 3 blocks. Each level and its four side neighbours must pass the same
     * per-block check isAirColumn uses; otherwise nothing is written.
     */
    private static boolean placeCactus(WorldGenLevel level, HashRandom random, int x, int y, int z) {
        int height = 2 + random.nextInt(2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < height; i++) {
            // The position is reset at the start of every level, because the checks below move it.
            pos.m_122178_(x, y + i, z);
            // The centre must be read before the later checks move pos to the neighbours, so the
            // order of these conditions matters.
            if (!level.m_8055_(pos).m_60795_()
                    || !level.m_8055_(pos.m_122178_(x + 1, y + i, z)).m_60795_()
                    || !level.m_8055_(pos.m_122178_(x - 1, y + i, z)).m_60795_()
                    || !level.m_8055_(pos.m_122178_(x, y + i, z + 1)).m_60795_()
                    || !level.m_8055_(pos.m_122178_(x, y + i, z - 1)).m_60795_()) {
                return false;
            }
        }
        // Writing starts only after every level has passed, so a rejection leaves no partial
        // cactus.
        for (int i = 0; i < height; i++) {
            set(level, pos, x, y + i, z, Blocks.f_50128_.m_49966_());
        }
        return true;
    }

    /**
     * The spec path uses a fixed pillar cap of 4.
     */
    private static void placeRuins(WorldGenLevel level, HashRandom random, TerrainSampler sampler,
            int x, int y, int z, StructurePalette p) {
        placeRuins(level, random, sampler, x, y, z, p, 4);
    }

    /**
     * Support square, two broken walls on the -z and -x edges, and four corner pillars of random
     * height. Wall draws interleave two per step before the pillar draws, so reordering changes
     * the layout.
     */
    private static void placeRuins(WorldGenLevel level, HashRandom random, TerrainSampler sampler,
            int x, int y, int z, StructurePalette p, int maximumHeight) {
        supportSquare(level, sampler, x, y, z, 3, p.base);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each wall block survives with chance 3/4. The -z wall uses accent blocks and the -x wall
        // uses base blocks.
        for (int i = -3; i <= 3; i++) {
            if (random.nextInt(4) != 0) {
                set(level, pos, x + i, y + 1, z - 3, p.accent);
            }
            if (random.nextInt(4) != 0) {
                set(level, pos, x - 3, y + 1, z + i, p.base);
            }
        }
        // A step of 6 from -3 visits only -3 and 3, giving exactly the four corners.
        for (int cx = -3; cx <= 3; cx += 6) {
            for (int cz = -3; cz <= 3; cz += 6) {
                // nextInt(max(1, maximumHeight - 1)) yields 0 to maximumHeight - 2, so pillars are
                // 2 to maximumHeight tall. A cap of 4 gives 2 to 4, and a cap of 2 or less always
                // gives 2.
                int pillar = 2 + random.nextInt(Math.max(1, maximumHeight - 1));
                for (int i = 1; i <= pillar; i++) {
                    set(level, pos, x + cx, y + i, z + cz, p.accent);
                }
            }
        }
    }

    /**
     * Spec-path huts always have 3-block walls.
     */
    private static void placeHut(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette p) {
        placeHut(level, sampler, x, y, z, p, 3);
    }

    /**
     * Square walls of radius 2 with a two-block doorway on the -z side, then a flat 7×7 roof one
     * block above the walls that overhangs them by one.
     */
    private static void placeHut(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette p, int wallHeight) {
        supportSquare(level, sampler, x, y, z, 2, p.base);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= wallHeight; i++) {
            for (int s = -2; s <= 2; s++) {
                // Only the centre of the -z wall is left open, on levels 1 and 2.
                boolean doorway = s == 0 && i <= 2;
                if (!doorway) {
                    set(level, pos, x + s, y + i, z - 2, p.wall);
                }
                set(level, pos, x + s, y + i, z + 2, p.wall);
                set(level, pos, x - 2, y + i, z + s, p.wall);
                set(level, pos, x + 2, y + i, z + s, p.wall);
            }
        }
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                set(level, pos, x + dx, y + wallHeight + 1, z + dz, p.accent);
            }
        }
    }

    /**
     * Spec-path temples always use height 5.
     */
    private static void placeTemple(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette p) {
        placeTemple(level, sampler, x, y, z, p, 5);
    }

    /**
     * Stepped base (7×7 support, 5×5, then a 3×3 accent), four pillars at the diagonals, and a 3×3
     * accent roof at y + height + 1. With height below 3 the pillar loop writes nothing and the
     * roof sits directly on the steps.
     */
    private static void placeTemple(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette p, int height) {
        supportSquare(level, sampler, x, y, z, 3, p.base);
        fillSquare(level, x, y + 1, z, 2, p.base);
        fillSquare(level, x, y + 2, z, 1, p.accent);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                for (int i = 3; i <= height; i++) {
                    set(level, pos, x + dx, y + i, z + dz, p.wall);
                }
            }
        }
        fillSquare(level, x, y + height + 1, z, 1, p.accent);
    }

    /**
     * Giant features give a 7-block shaft, otherwise 5.
     */
    private static void placeMonolith(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette p, boolean giant) {
        placeMonolith(level, sampler, x, y, z, p, giant ? 7 : 5);
    }

    /**
     * One-block accent shaft on a 3×3 support, capped by a wall block at y + height + 1.
     */
    private static void placeMonolith(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            StructurePalette p, int height) {
        supportSquare(level, sampler, x, y, z, 1, p.base);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= height; i++) {
            set(level, pos, x, y + i, z, p.accent);
        }
        set(level, pos, x, y + height + 1, z, p.wall);
    }

    /**
     * Returns the sampled surface height only if the column is inside the sampler's bounds with
     * room for the clearance, has no water just above, and the level agrees there is a block at
     * that height and empty space above.
     */
    private static int usableSurface(WorldGenLevel level, TerrainSampler sampler, int x, int z, int clearance) {
        int y = sampler.surfaceHeight(x, z);
        // y + clearance must fit under MAX_Y: a surface 6 below the limit with clearance 6 passes,
        // one higher fails.
        if (y <= TerrainSampler.MIN_Y || y + clearance > TerrainSampler.MAX_Y
                || sampler.isWater(x, y + 1, z, y)) {
            return NO_SITE;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        // The level is checked as well as the sampler, so blocks written earlier by this class or
        // by the object pass can make a column unusable. The second check moves pos by (0, 1, 0).
        return !level.m_8055_(pos).m_60795_()
                && level.m_8055_(pos.m_122184_(0, 1, 0)).m_60795_() ? y : NO_SITE;
    }

    /**
     * Blueprint variant: the bounds come from the blueprint's vertical floor and ceiling, and any
     * fluid above the surface rejects the column.
     */
    private static int usableSurface(WorldGenLevel level, TerrainSampler sampler, int x, int z,
            int clearance, int minimumY, int maximumY) {
        int y = sampler.surfaceHeight(x, z);
        // The fluid check uses the same column and height arguments as the isWater check in the
        // other variant.
        if (y <= minimumY || y + clearance > maximumY || sampler.isFluid(x, y + 1, z, y)) {
            return NO_SITE;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        return !level.m_8055_(pos).m_60795_()
                && level.m_8055_(pos.m_122184_(0, 1, 0)).m_60795_() ? y : NO_SITE;
    }

    /**
     * Every column of the (2 × radius + 1)² square must be usable, and surfaces may differ by at
     * most 2. The result is one above the highest column, and supportSquare later fills the gaps
     * below it.
     */
    private static int findFoundationY(WorldGenLevel level, TerrainSampler sampler, int centerX,
            int centerZ, int radius, int clearance) {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int y = usableSurface(level, sampler, centerX + dx, centerZ + dz, clearance);
                if (y == NO_SITE) {
                    return NO_SITE;
                }
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        // Surfaces 64 to 66 give a foundation at 67; 64 to 67 give NO_SITE. The first unusable
        // column returns immediately.
        return highest - lowest <= 2 ? highest + 1 : NO_SITE;
    }

    /**
     * Same search as the other findFoundationY, using the bounded usableSurface so blueprint
     * limits apply to every column.
     */
    private static int findFoundationY(WorldGenLevel level, TerrainSampler sampler, int centerX,
            int centerZ, int radius, int clearance, int minimumY, int maximumY) {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int y = usableSurface(level, sampler, centerX + dx, centerZ + dz, clearance,
                        minimumY, maximumY);
                if (y == NO_SITE) {
                    return NO_SITE;
                }
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        // The same two-block spread rule and highest + 1 result as the unbounded search.
        return highest - lowest <= 2 ? highest + 1 : NO_SITE;
    }

    /**
     * Fills each column of the square from its sampled surface + 1 up to and including y. Because
     * y is one above the highest surface, every column gets at least the top block.
     */
    private static void supportSquare(WorldGenLevel level, TerrainSampler sampler, int x, int y, int z,
            int radius, BlockState state) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Heights come from the sampler, not the level, so anything already standing in
                // those cells is overwritten.
                int surface = sampler.surfaceHeight(x + dx, z + dz);
                // If a column's sampled surface is already at or above y, this loop writes nothing
                // there.
                for (int py = surface + 1; py <= y; py++) {
                    set(level, pos, x + dx, py, z + dz, state);
                }
            }
        }
    }

    /**
     * A single flat layer of (2 × radius + 1)² blocks. Radius 0 writes one block and a negative
     * radius writes none.
     */
    private static void fillSquare(WorldGenLevel level, int x, int y, int z, int radius, BlockState state) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                set(level, pos, x + dx, y, z + dz, state);
            }
        }
    }

    /**
     * Checks height positions from y upward, starting at y itself, and stops at the first one that
     * fails.
     */
    private static boolean isAirColumn(WorldGenLevel level, int x, int y, int z, int height) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < height; i++) {
            if (!level.m_8055_(pos.m_122178_(x, y + i, z)).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes only into empty positions, so foliage never replaces trunks, stems or structure
     * blocks. The caller's pos is left at (x, y, z).
     */
    private static void setIfAir(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z,
            BlockState state) {
        pos.m_122178_(x, y, z);
        if (level.m_8055_(pos).m_60795_()) {
            level.m_7731_(pos, state, FLAGS);
        }
    }

    /**
     * Unconditional write. Callers pass one mutable position that this moves, so its previous
     * value isn't preserved across calls.
     */
    private static void set(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z,
            BlockState state) {
        level.m_7731_(pos.m_122178_(x, y, z), state, FLAGS);
    }

    /**
     * Returns the given state with the f_54419_ property of LeavesBlock set to true. Earth trees
     * and the earth and ice megatrees use it.
     */
    private static BlockState persistentLeaves(BlockState state) {
        return state.m_61124_(LeavesBlock.f_54419_, true);
    }

    /**
     * The same inputs always give the same stream. Each chunk coordinate is multiplied by a
     * different odd constant and XORed in, then mix64 spreads the bits so neighbouring chunks get
     * unrelated seeds.
     */
    private static HashRandom randomFor(long seed, ChunkPos chunkPos, long salt) {
        long value = seed ^ salt;
        // The int coordinate widens to long before multiplying, so negative coordinates contribute
        // full 64-bit values.
        value ^= chunkPos.f_45578_ * 0x9E3779B97F4A7C15L;
        value ^= chunkPos.f_45579_ * 0xC2B2AE3D27D4EB4FL;
        return new HashRandom(mix64(value));
    }

    /**
     * Same formula as randomFor but with arbitrary integers, so randomFor(seed, pos, salt) equals
     * randomForCell(seed, pos.f_45578_, pos.f_45579_, salt).
     */
    private static HashRandom randomForCell(long seed, int x, int z, long salt) {
        long value = seed ^ salt;
        value ^= x * 0x9E3779B97F4A7C15L;
        value ^= z * 0xC2B2AE3D27D4EB4FL;
        return new HashRandom(mix64(value));
    }

    /**
     * Alternating xor-right-shifts with multiplication by odd constants; each step is invertible
     * on 64-bit values, so distinct inputs map to distinct outputs.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }

    /**
     * Per-shape sizing. The height is scaled from baseHeight, floored at minimumHeight, and radius
     * sets the half-width of the foundation square that findFoundationY checks.
     */
    private enum BlueprintShape {
        RUINS(4, 2, 3),
        TEMPLE(6, 4, 3),
        MONOLITH(7, 3, 1),
        ARCH(8, 6, 3),
        FLOATING_PLATFORM(9, 6, 3),
        MACHINE(10, 6, 3),
        GIANT_FUNGUS(10, 6, 3),
        TOWER(12, 7, 2),
        CRYSTAL(11, 5, 3),
        MEGATREE(14, 8, 3);

        /**
         * Scaled by the structure scale, and the product is capped at 20 in scaledHeight.
         */
        private final int baseHeight;
        /**
         * Applied after the cap of 20, so it always wins.
         */
        private final int minimumHeight;
        /**
         * Affects only the site search; each placer uses its own fixed offsets for the blocks it
         * writes.
         */
        private final int radius;

        BlueprintShape(int baseHeight, int minimumHeight, int radius) {
            this.baseHeight = baseHeight;
            this.minimumHeight = minimumHeight;
            this.radius = radius;
        }
    }

    /**
     * Three block roles for structures: base for supports and floors, accent for trims and
     * pillars, wall for walls. forSpec picks one set per palette constant.
     */
    private record StructurePalette(BlockState base, BlockState accent, BlockState wall) {
        private static StructurePalette forSpec(WorldSpec spec) {
            return switch (spec.palette()) {
                case EARTH -> new StructurePalette(Blocks.f_50652_.m_49966_(),
                        Blocks.f_50079_.m_49966_(), Blocks.f_50705_.m_49966_());
                case ICE -> new StructurePalette(Blocks.f_50354_.m_49966_(),
                        Blocks.f_50568_.m_49966_(), Blocks.f_50127_.m_49966_());
                case DESERT -> new StructurePalette(Blocks.f_50062_.m_49966_(), Blocks.f_50063_.m_49966_(),
                        Blocks.f_50471_.m_49966_());
                case ALIEN -> new StructurePalette(Blocks.f_50443_.m_49966_(), Blocks.f_50441_.m_49966_(),
                        Blocks.f_50492_.m_49966_());
                case MEAT -> new StructurePalette(Blocks.f_50452_.m_49966_(), Blocks.f_50451_.m_49966_(),
                        Blocks.f_50697_.m_49966_());
                case MONOCHROME -> new StructurePalette(Blocks.f_50735_.m_49966_(), Blocks.f_50333_.m_49966_(),
                        Blocks.f_50542_.m_49966_());
            };
        }
    }

    /**
     * Block roles for the giant fungus: stem, cap, the gill layer under the cap, and light blocks
     * set into the gill layer.
     */
    private record FungusPalette(BlockState stem, BlockState cap, BlockState gills, BlockState light) {
        private static FungusPalette forSpec(WorldSpec spec) {
            return switch (spec.palette()) {
                case EARTH -> new FungusPalette(Blocks.f_50182_.m_49966_(), Blocks.f_50181_.m_49966_(),
                        Blocks.f_50180_.m_49966_(), Blocks.f_50701_.m_49966_());
                case ICE -> new FungusPalette(Blocks.f_50354_.m_49966_(), Blocks.f_50568_.m_49966_(),
                        Blocks.f_50127_.m_49966_(), Blocks.f_50386_.m_49966_());
                case DESERT -> new FungusPalette(Blocks.f_50182_.m_49966_(), Blocks.f_50291_.m_49966_(),
                        Blocks.f_50471_.m_49966_(), Blocks.f_50141_.m_49966_());
                case ALIEN -> new FungusPalette(Blocks.f_50686_.m_49966_(), Blocks.f_50692_.m_49966_(),
                        Blocks.f_50723_.m_49966_(), Blocks.f_50701_.m_49966_());
                case MEAT -> new FungusPalette(Blocks.f_50695_.m_49966_(), Blocks.f_50451_.m_49966_(),
                        Blocks.f_50452_.m_49966_(), Blocks.f_50701_.m_49966_());
                case MONOCHROME -> new FungusPalette(Blocks.f_50001_.m_49966_(), Blocks.f_50542_.m_49966_(),
                        Blocks.f_50498_.m_49966_(), Blocks.f_50386_.m_49966_());
            };
        }
    }

    /**
     * Block roles for crystal clusters: base for pedestals and the central collar, crystal for
     * spike bodies, tip for the top block.
     */
    private record CrystalPalette(BlockState base, BlockState crystal, BlockState tip) {
        private static CrystalPalette forSpec(WorldSpec spec) {
            return switch (spec.palette()) {
                case EARTH -> new CrystalPalette(Blocks.f_152497_.m_49966_(), Blocks.f_152490_.m_49966_(),
                        Blocks.f_50210_.m_49966_());
                case ICE -> new CrystalPalette(Blocks.f_50354_.m_49966_(), Blocks.f_50568_.m_49966_(),
                        Blocks.f_50386_.m_49966_());
                case DESERT -> new CrystalPalette(Blocks.f_50062_.m_49966_(), Blocks.f_50204_.m_49966_(),
                        Blocks.f_50141_.m_49966_());
                case ALIEN -> new CrystalPalette(Blocks.f_50723_.m_49966_(), Blocks.f_152490_.m_49966_(),
                        Blocks.f_50210_.m_49966_());
                case MEAT -> new CrystalPalette(Blocks.f_50452_.m_49966_(), Blocks.f_50214_.m_49966_(),
                        Blocks.f_50701_.m_49966_());
                case MONOCHROME -> new CrystalPalette(Blocks.f_50734_.m_49966_(), Blocks.f_50147_.m_49966_(),
                        Blocks.f_50386_.m_49966_());
            };
        }
    }

    /**
     * Block roles for the megatree: the trunk block also forms the crown branches, and crown
     * blocks are placed only into empty positions.
     */
    private record MegaTreePalette(BlockState trunk, BlockState crown) {
        private static MegaTreePalette forSpec(WorldSpec spec) {
            return switch (spec.palette()) {
                case EARTH -> new MegaTreePalette(Blocks.f_49999_.m_49966_(),
                        persistentLeaves(Blocks.f_50050_.m_49966_()));
                case ICE -> new MegaTreePalette(Blocks.f_50000_.m_49966_(),
                        persistentLeaves(Blocks.f_50051_.m_49966_()));
                case DESERT -> new MegaTreePalette(Blocks.f_50008_.m_49966_(),
                        Blocks.f_50288_.m_49966_());
                case ALIEN -> new MegaTreePalette(Blocks.f_50686_.m_49966_(),
                        Blocks.f_50692_.m_49966_());
                case MEAT -> new MegaTreePalette(Blocks.f_50695_.m_49966_(),
                        Blocks.f_50451_.m_49966_());
                case MONOCHROME -> new MegaTreePalette(Blocks.f_50001_.m_49966_(),
                        Blocks.f_50147_.m_49966_());
            };
        }
    }

    /** Small deterministic RNG built on the SplitMix64 mixer. */
    private static final class HashRandom {
        /**
         * Advanced by a fixed odd increment on every draw; each output is mix64 of the new state.
         */
        private long state;

        private HashRandom(long state) {
            this.state = state;
        }

        /**
         * The increment is the same odd constant randomFor uses for X, so successive states step
         * through all 64-bit values before repeating.
         */
        private long nextLong() {
            state += 0x9E3779B97F4A7C15L;
            return mix64(state);
        }

        /**
         * Unsigned remainder of the 64-bit draw, giving 0 to bound - 1. A zero bound throws
         * ArithmeticException, which is why callers wrap bounds in Math.max(1, ...).
         */
        private int nextInt(int bound) {
            return (int) Long.remainderUnsigned(nextLong(), bound);
        }

        /**
         * The top 53 bits scaled by 2^-53 give a value in [0, 1) with full double precision.
         */
        private double nextDouble() {
            return (nextLong() >>> 11) * 0x1.0p-53;
        }
    }
}
