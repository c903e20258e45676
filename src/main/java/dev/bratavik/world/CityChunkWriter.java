/*
 * Turns a city plan into blocks. A CityGenerator built from the blueprint and spawn position sorts
 * each column and height into a Voxel, and a palette array indexed by Voxel ordinal, built once in
 * the constructor, maps each Voxel to a BlockState. fillChunk walks all 256 columns of a chunk
 * from the generator's minimum Y to a capped top and writes every non-air voxel, while the stateAt
 * overloads answer single-position queries with the same mapping. Water at sea level in a flooded
 * column of a frozen ocean is replaced by one fixed block, and blueprints of generation version 3
 * or higher swap most palette entries for four blocks taken from the blueprint's block rules.
 */
package dev.bratavik.world;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class CityChunkWriter {
    /**
     * Kept after construction because every state lookup rechecks the frozen-ocean rule against
     * it.
     */
    private final WorldBlueprint blueprint;
    private final CityGenerator generator;
    /**
     * One entry per Voxel constant, indexed by ordinal; only paletteFor fills it, so lookups never
     * recompute block choices.
     */
    private final BlockState[] states;

    /**
     * A null blueprint is rejected before the generator is built. The spawn coordinates go only to
     * the generator.
     */
    public CityChunkWriter(WorldBlueprint blueprint, int spawnX, int spawnZ) {
        this.blueprint = Objects.requireNonNull(blueprint, "blueprint");
        this.generator = new CityGenerator(blueprint, spawnX, spawnZ);
        this.states = paletteFor(blueprint);
    }

    /**
     * Returns the same generator instance fillChunk uses, so callers see the same column plans and
     * voxels that were written.
     */
    public CityGenerator generator() {
        return generator;
    }

    /**
     * When the generator is disabled this returns without touching the chunk, leaving its existing
     * contents.
     */
    public void fillChunk(ChunkAccess chunk) {
        Objects.requireNonNull(chunk, "chunk");
        if (!generator.isEnabled()) {
            return;
        }
        // The two values read from the chunk serve as the world coordinates of its first column;
        // the loops below add 0 to 15 to each.
        int startX = chunk.m_7697_().m_45604_();
        int startZ = chunk.m_7697_().m_45605_();
        // One mutable position is reset before each write, so a single object serves every block
        // in the chunk.
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            int worldX = startX + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int worldZ = startZ + localZ;
                // The column plan is computed once per column and reused for every height in it.
                CityGenerator.ColumnPlan column = generator.columnPlanAt(worldX, worldZ);
                // The generator's top is capped at WorldBlueprint.MAX_GENERATED_Y; if
                // generationTopY returns more, the cap wins, and if the result is below minimumY
                // the height loop does not run.
                int topY = Math.min(WorldBlueprint.MAX_GENERATED_Y, generator.generationTopY(column));
                for (int worldY = generator.minimumY(); worldY <= topY; worldY++) {
                    CityGenerator.Voxel voxel = generator.voxelAt(column, worldY);
                    // Air is skipped rather than written, so any position that comes out as air
                    // keeps whatever block the chunk already held.
                    if (voxel == CityGenerator.Voxel.AIR) {
                        continue;
                    }
                    // Uses the private stateAt so the frozen-surface rule applies here as it does
                    // in the public lookups.
                    chunk.m_6978_(position.m_122178_(worldX, worldY, worldZ), stateAt(column, worldY, voxel), false);
                }
            }
        }
    }

    /**
     * Builds a fresh column plan for every call. For many heights in one column, the ColumnPlan
     * overload avoids rebuilding it each time.
     */
    public BlockState stateAt(int blockX, int blockY, int blockZ) {
        CityGenerator.ColumnPlan column = generator.columnPlanAt(blockX, blockZ);
        return stateAt(column, blockY, generator.voxelAt(column, blockY));
    }

    public BlockState stateAt(CityGenerator.ColumnPlan column, int blockY) {
        Objects.requireNonNull(column, "column");
        return stateAt(column, blockY, generator.voxelAt(column, blockY));
    }

    /**
     * Raw palette lookup with no frozen-surface check, so WATER always returns the ocean fluid
     * here even where stateAt would return the frozen block.
     */
    public BlockState state(CityGenerator.Voxel voxel) {
        return states[Objects.requireNonNull(voxel, "voxel").ordinal()];
    }

    /**
     * The frozen-surface check runs before the palette, so it overrides the WATER entry only at
     * the single height it matches.
     */
    private BlockState stateAt(CityGenerator.ColumnPlan column, int blockY, CityGenerator.Voxel voxel) {
        if (freezesFloodSurface(blueprint, column, blockY, voxel)) {
            return Blocks.f_50126_.m_49966_();
        }
        return states[voxel.ordinal()];
    }

    /**
     * All four conditions must hold: the voxel is WATER, the column is flooded, the ocean has a
     * frozen surface, and the height equals sea level. With a sea level of 63, water at 63 is
     * swapped and water at 62 stays fluid.
     */
    static boolean freezesFloodSurface(WorldBlueprint blueprint, CityGenerator.ColumnPlan column,
            int blockY, CityGenerator.Voxel voxel) {
        return voxel == CityGenerator.Voxel.WATER
                && column.flooded()
                && blueprint.ocean().frozenSurface()
                && blockY == blueprint.ocean().seaLevel();
    }

    /**
     * Fills the defaults first, from surface material, base palette, ocean fluid and city style,
     * then replaces most slots when the blueprint's generation version is 3 or higher.
     */
    private static BlockState[] paletteFor(WorldBlueprint blueprint) {
        BlockState[] values = new BlockState[CityGenerator.Voxel.values().length];
        values[CityGenerator.Voxel.AIR.ordinal()] = Blocks.f_50016_.m_49966_();
        values[CityGenerator.Voxel.BEDROCK.ordinal()] = Blocks.f_50752_.m_49966_();
        values[CityGenerator.Voxel.STONE.ordinal()] = terrainStone(blueprint);
        values[CityGenerator.Voxel.FOUNDATION.ordinal()] = foundation(blueprint);
        values[CityGenerator.Voxel.ROAD.ordinal()] = Blocks.f_50497_.m_49966_();
        values[CityGenerator.Voxel.ROAD_MARKING.ordinal()] = Blocks.f_50494_.m_49966_();
        values[CityGenerator.Voxel.SIDEWALK.ordinal()] = Blocks.f_50470_.m_49966_();
        values[CityGenerator.Voxel.TILE.ordinal()] = tile(blueprint);
        values[CityGenerator.Voxel.GRASS.ordinal()] = parkGround(blueprint);
        values[CityGenerator.Voxel.PATH.ordinal()] = Blocks.f_49994_.m_49966_();
        // The WATER slot follows the ocean fluid: LAVA picks one block, and any other fluid value
        // picks the other.
        values[CityGenerator.Voxel.WATER.ordinal()] = blueprint.ocean().fluid() == WorldBlueprint.OceanFluid.LAVA
                ? Blocks.f_49991_.m_49966_()
                : Blocks.f_49990_.m_49966_();
        // City style chooses the building set; the base palette matters only for the ORGANIC
        // style.
        Architecture architecture = Architecture.forStyle(blueprint.city().style(), blueprint.base().palette());
        values[CityGenerator.Voxel.WALL.ordinal()] = architecture.wall;
        values[CityGenerator.Voxel.INNER_WALL.ordinal()] = architecture.innerWall;
        values[CityGenerator.Voxel.ACCENT.ordinal()] = architecture.accent;
        values[CityGenerator.Voxel.WINDOW.ordinal()] = architecture.window;
        values[CityGenerator.Voxel.DARK_GLASS.ordinal()] = Blocks.f_50215_.m_49966_();
        values[CityGenerator.Voxel.FLOOR.ordinal()] = architecture.floor;
        values[CityGenerator.Voxel.ROOF.ordinal()] = architecture.roof;
        values[CityGenerator.Voxel.METAL.ordinal()] = architecture.metal;
        values[CityGenerator.Voxel.LIGHT.ordinal()] = architecture.light;
        values[CityGenerator.Voxel.SCAFFOLDING.ordinal()] = Blocks.f_50616_.m_49966_();
        values[CityGenerator.Voxel.WOOD.ordinal()] = wood(blueprint);
        values[CityGenerator.Voxel.FOLIAGE.ordinal()] = foliage(blueprint);
        // The four requested blocks are resolved while the TILE, FOUNDATION, STONE and ACCENT
        // slots still hold their defaults, and each default is passed as the second argument, so
        // all four resolutions happen before any slot is overwritten. AIR, BEDROCK, WATER, WINDOW,
        // DARK_GLASS and SCAFFOLDING keep their defaults.
        if (blueprint.generationVersion() >= 3) {
            WorldBlueprint.BlockPalette requested = blueprint.rules().blocks();
            BlockState surface = SafeBlockResolver.resolve(requested.surfaceBlock(),
                    values[CityGenerator.Voxel.TILE.ordinal()]);
            BlockState filler = SafeBlockResolver.resolve(requested.fillerBlock(),
                    values[CityGenerator.Voxel.FOUNDATION.ordinal()]);
            BlockState deep = SafeBlockResolver.resolve(requested.deepBlock(),
                    values[CityGenerator.Voxel.STONE.ordinal()]);
            BlockState accent = SafeBlockResolver.resolve(requested.accentBlock(),
                    values[CityGenerator.Voxel.ACCENT.ordinal()]);
            // deep fills STONE, FOUNDATION and METAL; surface fills ROAD, TILE, GRASS and WALL;
            // filler fills SIDEWALK, PATH, INNER_WALL, FLOOR and WOOD; accent fills ROAD_MARKING,
            // ACCENT, ROOF, LIGHT and FOLIAGE.
            values[CityGenerator.Voxel.STONE.ordinal()] = deep;
            values[CityGenerator.Voxel.FOUNDATION.ordinal()] = deep;
            values[CityGenerator.Voxel.ROAD.ordinal()] = surface;
            values[CityGenerator.Voxel.ROAD_MARKING.ordinal()] = accent;
            values[CityGenerator.Voxel.SIDEWALK.ordinal()] = filler;
            values[CityGenerator.Voxel.TILE.ordinal()] = surface;
            values[CityGenerator.Voxel.GRASS.ordinal()] = surface;
            values[CityGenerator.Voxel.PATH.ordinal()] = filler;
            values[CityGenerator.Voxel.WALL.ordinal()] = surface;
            values[CityGenerator.Voxel.INNER_WALL.ordinal()] = filler;
            values[CityGenerator.Voxel.ACCENT.ordinal()] = accent;
            values[CityGenerator.Voxel.FLOOR.ordinal()] = filler;
            values[CityGenerator.Voxel.ROOF.ordinal()] = accent;
            values[CityGenerator.Voxel.METAL.ordinal()] = deep;
            values[CityGenerator.Voxel.LIGHT.ordinal()] = accent;
            values[CityGenerator.Voxel.WOOD.ordinal()] = filler;
            values[CityGenerator.Voxel.FOLIAGE.ordinal()] = accent;
        }
        return values;
    }

    /**
     * Each surface material not listed falls to the default branch. VOLCANIC and MONOCHROME share
     * one block here, as they do in foundation.
     */
    private static BlockState terrainStone(WorldBlueprint blueprint) {
        return switch (blueprint.surface().material()) {
            case SAND -> Blocks.f_50062_.m_49966_();
            case ICE -> Blocks.f_50568_.m_49966_();
            case VOLCANIC -> Blocks.f_50730_.m_49966_();
            case CRYSTAL -> Blocks.f_152490_.m_49966_();
            case METAL -> Blocks.f_50075_.m_49966_();
            case ORGANIC -> Blocks.f_50134_.m_49966_();
            case MONOCHROME -> Blocks.f_50730_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }

    /**
     * METAL uses the same block here as in terrainStone, and CRYSTAL the same block as in tile.
     */
    private static BlockState foundation(WorldBlueprint blueprint) {
        return switch (blueprint.surface().material()) {
            case SAND -> Blocks.f_50471_.m_49966_();
            case ICE -> Blocks.f_50354_.m_49966_();
            case VOLCANIC -> Blocks.f_50735_.m_49966_();
            case CRYSTAL -> Blocks.f_50492_.m_49966_();
            case METAL -> Blocks.f_50075_.m_49966_();
            case ORGANIC -> Blocks.f_50452_.m_49966_();
            case MONOCHROME -> Blocks.f_50735_.m_49966_();
            default -> Blocks.f_50222_.m_49966_();
        };
    }

    private static BlockState tile(WorldBlueprint blueprint) {
        return switch (blueprint.surface().material()) {
            case SAND -> Blocks.f_50064_.m_49966_();
            case ICE -> Blocks.f_50333_.m_49966_();
            case VOLCANIC -> Blocks.f_50138_.m_49966_();
            case CRYSTAL -> Blocks.f_50492_.m_49966_();
            case METAL -> Blocks.f_152510_.m_49966_();
            case ORGANIC -> Blocks.f_50697_.m_49966_();
            case MONOCHROME -> Blocks.f_50542_.m_49966_();
            default -> Blocks.f_50387_.m_49966_();
        };
    }

    private static BlockState parkGround(WorldBlueprint blueprint) {
        return switch (blueprint.surface().material()) {
            case SAND -> Blocks.f_152544_.m_49966_();
            case ICE -> Blocks.f_50127_.m_49966_();
            case VOLCANIC -> Blocks.f_50137_.m_49966_();
            case CRYSTAL -> Blocks.f_50690_.m_49966_();
            case METAL -> Blocks.f_152501_.m_49966_();
            case ORGANIC -> Blocks.f_50699_.m_49966_();
            case MONOCHROME -> Blocks.f_152544_.m_49966_();
            default -> Blocks.f_50440_.m_49966_();
        };
    }

    /**
     * Has no default branch, so it names all six palette values; a new Palette constant makes this
     * switch expression fail to compile until a case is added.
     */
    private static BlockState wood(WorldBlueprint blueprint) {
        return switch (blueprint.base().palette()) {
            case EARTH -> Blocks.f_49999_.m_49966_();
            case ICE -> Blocks.f_50000_.m_49966_();
            case DESERT -> Blocks.f_50003_.m_49966_();
            case MEAT -> Blocks.f_50695_.m_49966_();
            case ALIEN -> Blocks.f_50686_.m_49966_();
            case MONOCHROME -> Blocks.f_50001_.m_49966_();
        };
    }

    private static BlockState foliage(WorldBlueprint blueprint) {
        return switch (blueprint.base().palette()) {
            // Only the EARTH and DESERT choices pass through persistent; every other palette's
            // block is used unchanged.
            case EARTH -> persistent(Blocks.f_50050_.m_49966_());
            case ICE -> Blocks.f_50354_.m_49966_();
            case DESERT -> persistent(Blocks.f_152470_.m_49966_());
            case MEAT -> Blocks.f_50451_.m_49966_();
            case ALIEN -> Blocks.f_50692_.m_49966_();
            case MONOCHROME -> Blocks.f_50147_.m_49966_();
        };
    }

    /**
     * Sets LeavesBlock.f_54419_ to true only when the state has that property; a state without it
     * comes back unchanged.
     */
    private static BlockState persistent(BlockState state) {
        return state.m_61138_(LeavesBlock.f_54419_)
                ? state.m_61124_(LeavesBlock.f_54419_, true)
                : state;
    }

    /**
     * Holds the eight states for the WALL, INNER_WALL, ACCENT, WINDOW, FLOOR, ROOF, METAL and
     * LIGHT slots, in constructor order.
     */
    private record Architecture(BlockState wall, BlockState innerWall, BlockState accent, BlockState window,
                                BlockState floor, BlockState roof, BlockState metal, BlockState light) {
        /**
         * Each style except ORGANIC yields a fixed set and ignores the palette; ORGANIC defers to
         * the palette.
         */
        private static Architecture forStyle(WorldBlueprint.CityStyle style, WorldSpec.Palette palette) {
            return switch (style) {
                case MODERN -> new Architecture(
                        Blocks.f_50542_.m_49966_(),
                        Blocks.f_50498_.m_49966_(), Blocks.f_152555_.m_49966_(),
                        Blocks.f_50203_.m_49966_(), Blocks.f_50470_.m_49966_(),
                        Blocks.f_50472_.m_49966_(), Blocks.f_50183_.m_49966_(),
                        Blocks.f_50386_.m_49966_());
                case FUTURISTIC -> new Architecture(
                        Blocks.f_50333_.m_49966_(), Blocks.f_50499_.m_49966_(),
                        Blocks.f_50441_.m_49966_(), Blocks.f_50209_.m_49966_(),
                        Blocks.f_50472_.m_49966_(), Blocks.f_50075_.m_49966_(),
                        Blocks.f_50184_.m_49966_(), Blocks.f_50489_.m_49966_());
                case INDUSTRIAL -> new Architecture(
                        Blocks.f_50076_.m_49966_(), Blocks.f_50222_.m_49966_(),
                        Blocks.f_152510_.m_49966_(), Blocks.f_50207_.m_49966_(),
                        Blocks.f_50745_.m_49966_(), Blocks.f_152555_.m_49966_(),
                        Blocks.f_50183_.m_49966_(), Blocks.f_50261_.m_49966_());
                case BRUTALIST -> new Architecture(
                        Blocks.f_50497_.m_49966_(), Blocks.f_50498_.m_49966_(),
                        Blocks.f_50505_.m_49966_(), Blocks.f_50207_.m_49966_(),
                        Blocks.f_50387_.m_49966_(), Blocks.f_50470_.m_49966_(),
                        Blocks.f_50183_.m_49966_(), Blocks.f_50386_.m_49966_());
                case MEDIEVAL -> new Architecture(
                        Blocks.f_50222_.m_49966_(), Blocks.f_50652_.m_49966_(),
                        Blocks.f_49999_.m_49966_(), Blocks.f_50058_.m_49966_(),
                        Blocks.f_50705_.m_49966_(), Blocks.f_152559_.m_49966_(),
                        Blocks.f_50183_.m_49966_(), Blocks.f_50681_.m_49966_());
                case ANCIENT -> new Architecture(
                        Blocks.f_50062_.m_49966_(), Blocks.f_50079_.m_49966_(),
                        Blocks.f_50063_.m_49966_(), Blocks.f_50204_.m_49966_(),
                        Blocks.f_50064_.m_49966_(), Blocks.f_50471_.m_49966_(),
                        Blocks.f_50184_.m_49966_(), Blocks.f_50701_.m_49966_());
                case ORGANIC -> organic(palette);
            };
        }

        /**
         * MEAT and ALIEN get their own sets, and any other palette falls back to the MODERN set.
         * That call cannot loop back here, because MODERN never reaches organic.
         */
        private static Architecture organic(WorldSpec.Palette palette) {
            return switch (palette) {
                case MEAT -> new Architecture(
                        Blocks.f_50452_.m_49966_(), Blocks.f_50134_.m_49966_(),
                        Blocks.f_50451_.m_49966_(), Blocks.f_50214_.m_49966_(),
                        Blocks.f_50655_.m_49966_(), Blocks.f_50452_.m_49966_(),
                        Blocks.f_50184_.m_49966_(), Blocks.f_50701_.m_49966_());
                case ALIEN -> new Architecture(
                        Blocks.f_50492_.m_49966_(), Blocks.f_50443_.m_49966_(),
                        Blocks.f_50686_.m_49966_(), Blocks.f_50202_.m_49966_(),
                        Blocks.f_50656_.m_49966_(), Blocks.f_50492_.m_49966_(),
                        Blocks.f_50184_.m_49966_(), Blocks.f_50489_.m_49966_());
                default -> forStyle(WorldBlueprint.CityStyle.MODERN, palette);
            };
        }
    }
}
