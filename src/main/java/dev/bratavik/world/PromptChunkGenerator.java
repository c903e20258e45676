/*
 * Fills chunks for prompt-built universes: UniverseManager maps each column to the universe that
 * owns it, and a GenerationContext for that universe holds a terrain sampler, a resolved block
 * palette and, in endless city mode, a city writer. The context is built once per universe id and
 * cached in a map shared by all instances until clearRuntimeCaches runs. Chunk filling, heightmap
 * queries and noise columns all pick blocks the same way, through stateAt or the city writer, so
 * they agree on each column. Positions outside any universe get no blocks, and their height is
 * reported at -64. Decoration and mob placement go to ProceduralFeatures and FaunaGenerator.
 */
package dev.bratavik.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class PromptChunkGenerator extends ChunkGenerator {
    /**
     * The codec stores only the biome holder, read through RegistryOps.m_254866_ for
     * Biomes.f_48202_; all universe data is looked up at generation time, so none of it is saved
     * with the generator.
     */
    public static final Codec<PromptChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegistryOps.m_254866_(Biomes.f_48202_)).apply(instance, PromptChunkGenerator::new));
    private final Holder<Biome> biome;
    /**
     * Static and shared by every generator instance, keyed by universe id; it is a concurrent map
     * because chunks are filled on executor threads. Entries stay until clearRuntimeCaches, so a
     * universe whose blueprint changes under the same id keeps its old context until then.
     */
    private static final ConcurrentHashMap<String, GenerationContext> CONTEXTS = new ConcurrentHashMap<>();

    public PromptChunkGenerator(Holder<Biome> biome) {
        // A FixedBiomeSource gives every position this one biome; terrain variety comes from the
        // blueprint, not from biomes.
        super(new FixedBiomeSource(biome));
        this.biome = biome;
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() { return CODEC; }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(
            Executor executor, Blender blender, RandomState noiseConfig, StructureManager structures, ChunkAccess chunk
    ) {
        // The chunk is filled in place on the given executor, and the future completes with that
        // same object; the blender, noise config and structures are not used.
        return CompletableFuture.supplyAsync(() -> {
            fillChunk(chunk);
            return chunk;
        }, executor);
    }

    /** Looks up the universe at the chunk's centre column and fills the chunk from it. */
    private void fillChunk(ChunkAccess chunk) {
        // Block coordinates of the chunk's minimum corner, e.g. chunk x 2 starts at block x 32.
        int startX = chunk.m_7697_().m_45604_();
        int startZ = chunk.m_7697_().m_45605_();
        // Sampling at +8 picks the centre column (block 40 for a chunk at 32), so a chunk that
        // straddles a universe border is filled wholly from one universe.
        UniverseManager.Universe universe = UniverseManager.findRuntimeAtBlock(startX + 8, startZ + 8);
        // With no universe the chunk is returned untouched.
        if (universe == null) return;
        GenerationContext context = contextFor(universe);
        if (usesCityGenerator(context.blueprint)) {
            context.city.fillChunk(chunk);
            return;
        }
        TerrainSampler sampler = context.terrain;
        PaletteBlocks palette = context.palette;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            int x = startX + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int z = startZ + localZ;
                // The surface is computed once per column and passed to the range bounds and to
                // stateAt, so only the generated range is visited, not all 384 heights.
                int surface = sampler.surfaceHeight(x, z);
                int highest = sampler.maximumGeneratedY(x, z, surface);
                int lowest = sampler.minimumGeneratedY(x, z, surface);
                for (int y = lowest; y <= highest; y++) {
                    BlockState state = stateAt(sampler, palette, x, y, z, surface);
                    // States that m_60795_ accepts are not written, so those positions keep
                    // whatever the chunk already holds.
                    if (!state.m_60795_()) chunk.m_6978_(pos.m_122178_(x, y, z), state, false);
                }
            }
        }
    }

    /**
     * Solid is tested first, and the bedrock-level check applies only inside solid ground;
     * non-solid positions get fluid where the sampler allows it, else the default block.
     * fillChunk, the height query and the noise column all call this, which keeps them consistent.
     */
    private static BlockState stateAt(TerrainSampler sampler, PaletteBlocks palette, int x, int y, int z, int surface) {
        if (sampler.isSolid(x, y, z, surface)) {
            if (sampler.isBedrockLevel(y)) return Blocks.f_50752_.m_49966_();
            return palette.solidAt(x, y, z, surface, sampler.isCeilingTerrainAt(x, y, z));
        }
        if (sampler.canFillFluidAtKnownAir(x, y, z)) return palette.fluidAt(y, sampler.seaLevel());
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types heightmap, LevelHeightAccessor world, RandomState noiseConfig) {
        UniverseManager.Universe universe = UniverseManager.findRuntimeAtBlock(x, z);
        if (universe == null) return m_142062_();
        GenerationContext context = contextFor(universe);
        if (usesCityGenerator(context.blueprint)) {
            CityChunkWriter writer = context.city;
            CityGenerator generator = writer.generator();
            CityGenerator.ColumnPlan column = generator.columnPlanAt(x, z);
            // City columns are scanned from the plan's top Y down to the generator's minimum,
            // using the same writer states that fillChunk places.
            for (int y = generator.generationTopY(column); y >= generator.minimumY(); y--) {
                if (heightmap.m_64299_().test(writer.stateAt(column, y))) return y + 1;
            }
            return m_142062_();
        }
        TerrainSampler sampler = context.terrain;
        int surface = sampler.surfaceHeight(x, z);
        PaletteBlocks palette = context.palette;
        int minimum = sampler.minimumGeneratedY(x, z, surface);
        int maximum = sampler.maximumGeneratedY(x, z, surface);
        for (int y = maximum; y >= minimum; y--) {
            BlockState state = stateAt(sampler, palette, x, y, z, surface);
            if (heightmap.m_64299_().test(state)) return y + 1;
        }
        return m_142062_();
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor world, RandomState noiseConfig) {
        // One entry per height from -64 up; index y - (-64) puts y -64 at 0 and y 319 at 383, and
        // unset heights stay at the default block.
        BlockState[] states = new BlockState[m_6331_()];
        Arrays.fill(states, Blocks.f_50016_.m_49966_());
        UniverseManager.Universe universe = UniverseManager.findRuntimeAtBlock(x, z);
        if (universe == null) return new NoiseColumn(m_142062_(), states);
        GenerationContext context = contextFor(universe);
        if (usesCityGenerator(context.blueprint)) {
            CityChunkWriter writer = context.city;
            CityGenerator generator = writer.generator();
            CityGenerator.ColumnPlan column = generator.columnPlanAt(x, z);
            // Capping at 319 keeps the top index at 319 + 64 = 383, the last slot of the 384-entry
            // array.
            int highest = Math.min(319, generator.generationTopY(column));
            for (int y = generator.minimumY(); y <= highest; y++) states[y - m_142062_()] = writer.stateAt(column, y);
            return new NoiseColumn(m_142062_(), states);
        }
        TerrainSampler sampler = context.terrain;
        PaletteBlocks palette = context.palette;
        int surface = sampler.surfaceHeight(x, z);
        int lowest = sampler.minimumGeneratedY(x, z, surface);
        int highest = sampler.maximumGeneratedY(x, z, surface);
        for (int y = lowest; y <= highest; y++) {
            states[y - m_142062_()] = stateAt(sampler, palette, x, y, z, surface);
        }
        return new NoiseColumn(m_142062_(), states);
    }

    /**
     * There is no separate surface pass: fillChunk has already chosen top, filler and deep blocks.
     */
    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState noiseConfig, ChunkAccess chunk) {}

    /**
     * Carving is skipped, so caves come only from what the sampler reports as non-solid.
     */
    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState noiseConfig, BiomeManager biomeAccess,
                          StructureManager structures, ChunkAccess chunk, GenerationStep.Carving carverStep) {}

    @Override
    public void m_213609_(WorldGenLevel world, ChunkAccess chunk, StructureManager structures) {
        ProceduralFeatures.generate(world, chunk);
    }

    /**
     * Mob placement during generation is handed wholly to FaunaGenerator.
     */
    @Override
    public void m_6929_(WorldGenRegion region) { FaunaGenerator.populate(region); }

    /** Blueprints from generation version 2 on use their own spawn pools. */
    @Override
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(
            Holder<Biome> biome, StructureManager structures, MobCategory group, BlockPos pos
    ) {
        // The universe is looked up by the position's x and z; without one, or on version 1
        // blueprints, the pool comes from the superclass.
        UniverseManager.Universe universe = UniverseManager.findRuntimeAtBlock(pos.m_123341_(), pos.m_123343_());
        if (universe != null && universe.blueprint().generationVersion() >= 2) {
            return FaunaGenerator.spawnPool(universe.blueprint(), group, pos);
        }
        return super.m_223133_(biome, structures, group, pos);
    }

    /**
     * Lowest Y and array offset for noise columns; together with the height of 384 it covers y -64
     * to 319.
     */
    @Override
    public int m_142062_() { return -64; }

    @Override
    public int m_6331_() { return 384; }

    @Override
    public int m_6337_() { return 63; }

    /**
     * Adds a debug line naming the terrain of the universe at the position, lower-cased with
     * Locale.ROOT so the player's locale cannot change the letters.
     */
    @Override
    public void m_213600_(List<String> text, RandomState noiseConfig, BlockPos pos) {
        UniverseManager.Universe universe = UniverseManager.findRuntimeAtBlock(pos.m_123341_(), pos.m_123343_());
        text.add(universe == null ? "Rick universe: unallocated"
                : "Rick universe: " + universe.spec().terrain().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Both conditions must hold, so version 1 blueprints never use the city path whatever their
     * city mode.
     */
    private static boolean usesCityGenerator(WorldBlueprint blueprint) {
        return blueprint.generationVersion() >= 2
                && blueprint.city().mode() == WorldBlueprint.CityMode.ENDLESS;
    }

    /** Drops all cached generation contexts. */
    static void clearRuntimeCaches() { CONTEXTS.clear(); }

    /**
     * computeIfAbsent builds the context at most once per id, even when several threads ask at
     * once; the key is the id only, so a different Universe object with the same id reuses the old
     * context.
     */
    private static GenerationContext contextFor(UniverseManager.Universe universe) {
        return CONTEXTS.computeIfAbsent(universe.id(), ignored -> new GenerationContext(universe));
    }

    /**
     * Everything a universe needs to place blocks, built once from its blueprint and centre.
     */
    private static final class GenerationContext {
        private final WorldBlueprint blueprint;
        private final TerrainSampler terrain;
        private final PaletteBlocks palette;
        private final CityChunkWriter city;

        private GenerationContext(UniverseManager.Universe universe) {
            this.blueprint = universe.blueprint();
            this.terrain = new TerrainSampler(blueprint, universe.centerX(), universe.centerZ());
            this.palette = PaletteBlocks.forBlueprint(blueprint);
            // city is null outside endless city mode; callers read it only after usesCityGenerator
            // returns true for the same blueprint, so it is never read as null.
            this.city = usesCityGenerator(blueprint)
                    ? new CityChunkWriter(blueprint, universe.centerX(), universe.centerZ()) : null;
        }
    }

    /** Block choices resolved once per blueprint. */
    private record PaletteBlocks(
            BlockState top, BlockState filler, BlockState stone, BlockState accent, BlockState fluid,
            BlockState frozenFluid, WorldBlueprint.SurfacePattern pattern, int textureScale,
            int emissiveThreshold, boolean legacy
    ) {
        /**
         * The material array is ordered top, filler, deep, accent. Version 2 uses the surface
         * material alone, version 1 replaces it from the base spec's palette, and version 3 onward
         * lets requested block ids override each slot, falling back to that slot's material block.
         */
        private static PaletteBlocks forBlueprint(WorldBlueprint blueprint) {
            WorldSpec spec = blueprint.base();
            // WATER and ACID map to the same fluid block.
            BlockState fluid = switch (blueprint.ocean().fluid()) {
                case WATER, ACID -> Blocks.f_49990_.m_49966_();
                case LAVA -> Blocks.f_49991_.m_49966_();
            };
            WorldBlueprint.Surface surface = blueprint.surface();
            BlockState[] material = switch (surface.material()) {
                case NATURAL -> new BlockState[]{Blocks.f_50440_.m_49966_(), Blocks.f_50493_.m_49966_(),
                        Blocks.f_50069_.m_49966_(), Blocks.f_152544_.m_49966_()};
                case STONE -> new BlockState[]{Blocks.f_50069_.m_49966_(), Blocks.f_50334_.m_49966_(),
                        Blocks.f_152550_.m_49966_(), Blocks.f_152497_.m_49966_()};
                case SAND -> new BlockState[]{Blocks.f_49992_.m_49966_(), Blocks.f_50062_.m_49966_(),
                        Blocks.f_50394_.m_49966_(), Blocks.f_50064_.m_49966_()};
                case ICE -> new BlockState[]{Blocks.f_50127_.m_49966_(), Blocks.f_50354_.m_49966_(),
                        Blocks.f_50568_.m_49966_(), Blocks.f_50126_.m_49966_()};
                case VOLCANIC -> new BlockState[]{Blocks.f_50730_.m_49966_(), Blocks.f_50137_.m_49966_(),
                        Blocks.f_152550_.m_49966_(), Blocks.f_50450_.m_49966_()};
                case METAL -> new BlockState[]{Blocks.f_50075_.m_49966_(), Blocks.f_152510_.m_49966_(),
                        Blocks.f_152550_.m_49966_(), Blocks.f_152501_.m_49966_()};
                case CONCRETE -> new BlockState[]{Blocks.f_50498_.m_49966_(), Blocks.f_50497_.m_49966_(),
                        Blocks.f_50069_.m_49966_(), Blocks.f_50542_.m_49966_()};
                case CRYSTAL -> new BlockState[]{Blocks.f_152490_.m_49966_(), Blocks.f_50492_.m_49966_(),
                        Blocks.f_50080_.m_49966_(), Blocks.f_50386_.m_49966_()};
                case ORGANIC -> new BlockState[]{Blocks.f_50451_.m_49966_(), Blocks.f_50134_.m_49966_(),
                        Blocks.f_50452_.m_49966_(), Blocks.f_50701_.m_49966_()};
                case MONOCHROME -> new BlockState[]{Blocks.f_50542_.m_49966_(), Blocks.f_152497_.m_49966_(),
                        Blocks.f_50730_.m_49966_(), Blocks.f_50505_.m_49966_()};
            };
            if (blueprint.generationVersion() == 1) {
                material = switch (spec.palette()) {
                    case EARTH -> new BlockState[]{Blocks.f_50440_.m_49966_(), Blocks.f_50493_.m_49966_(),
                            Blocks.f_50069_.m_49966_(), Blocks.f_152544_.m_49966_()};
                    case ICE -> new BlockState[]{Blocks.f_50127_.m_49966_(), Blocks.f_50354_.m_49966_(),
                            Blocks.f_50568_.m_49966_(), Blocks.f_50126_.m_49966_()};
                    case DESERT -> new BlockState[]{Blocks.f_49992_.m_49966_(), Blocks.f_50062_.m_49966_(),
                            Blocks.f_50394_.m_49966_(), Blocks.f_50064_.m_49966_()};
                    case ALIEN -> new BlockState[]{Blocks.f_50492_.m_49966_(), Blocks.f_50259_.m_49966_(),
                            Blocks.f_50080_.m_49966_(), Blocks.f_152490_.m_49966_()};
                    case MEAT -> new BlockState[]{Blocks.f_50451_.m_49966_(), Blocks.f_50134_.m_49966_(),
                            Blocks.f_50452_.m_49966_(), Blocks.f_50701_.m_49966_()};
                    case MONOCHROME -> new BlockState[]{Blocks.f_50542_.m_49966_(), Blocks.f_152497_.m_49966_(),
                            Blocks.f_50730_.m_49966_(), Blocks.f_50505_.m_49966_()};
                };
            }
            if (blueprint.generationVersion() >= 3) {
                WorldBlueprint.BlockPalette requested = blueprint.rules().blocks();
                // A fresh array is built on every call, so writing slots here cannot change
                // another blueprint's palette.
                material[0] = SafeBlockResolver.resolve(requested.surfaceBlock(), material[0]);
                material[1] = SafeBlockResolver.resolve(requested.fillerBlock(), material[1]);
                material[2] = SafeBlockResolver.resolve(requested.deepBlock(), material[2]);
                material[3] = SafeBlockResolver.resolve(requested.accentBlock(), material[3]);
            }
            // Scaled to compare with hash values 0 to 1023: a strength of 0.25 gives 256, so about
            // a quarter of deep and ceiling blocks become accent; 0 turns it off and 1 or more
            // gives 1024, making them all accent.
            int emissiveThreshold = (int) Math.round(surface.emissiveStrength() * 1024.0);
            boolean legacy = blueprint.generationVersion() == 1;
            // Legacy ICE palettes replace the fluid with f_50126_, the same block used for frozen
            // surfaces.
            if (legacy && spec.palette() == WorldSpec.Palette.ICE) fluid = Blocks.f_50126_.m_49966_();
            // Without a frozen surface this is simply the fluid, so fluidAt gives one block at
            // every height.
            BlockState frozenFluid = blueprint.ocean().frozenSurface() ? Blocks.f_50126_.m_49966_() : fluid;
            return new PaletteBlocks(material[0], material[1], material[2], material[3], fluid, frozenFluid,
                    surface.pattern(), surface.textureScale(), emissiveThreshold, legacy);
        }

        /**
         * Legacy palettes use height alone: for surfaceY 70, y 70 is top, 66 to 69 filler, 65 and
         * below stone. Otherwise ceiling terrain and ground more than four below the surface are
         * stone with emissive accent specks, the four-block band below uses filler, and the
         * surface follows the pattern.
         */
        private BlockState solidAt(int x, int y, int z, int surfaceY, boolean ceilingTerrain) {
            if (legacy) {
                if (y == surfaceY) return top;
                return y >= surfaceY - 4 ? filler : stone;
            }
            if (ceilingTerrain) {
                return emissiveThreshold > 0 && hash(x, y, z) < emissiveThreshold ? accent : stone;
            }
            if (y < surfaceY - 4) {
                return emissiveThreshold > 0 && hash(x, y, z) < emissiveThreshold ? accent : stone;
            }
            if (y < surfaceY) {
                // floorMod keeps layers regular below y 0; textureScale must be positive, or
                // floorMod throws ArithmeticException.
                return pattern == WorldBlueprint.SurfacePattern.LAYERED && Math.floorMod(y, textureScale) == 0
                        ? accent : filler;
            }
            boolean useAccent = switch (pattern) {
                case SOLID -> false;
                case LAYERED -> Math.floorMod(y, textureScale) == 0;
                // Alternates squares of textureScale blocks: with scale 4, cells x 0 to 3 and z 0
                // to 3 sum to 0, which is even, so they get the accent.
                case CHECKERED -> Math.floorMod(Math.floorDiv(x, textureScale) + Math.floorDiv(z, textureScale), 2) == 0;
                // Diagonal stripes covering about one seventh of columns: with scale 2, x 1 and z
                // 0 give 31 mod 14 = 3, which is not below 2, so that column keeps top.
                case VEINED -> Math.floorMod(x * 31 + z * 17, textureScale * 7) < textureScale;
                // One hash per textureScale cell, at y 0, so whole patches switch together; 340 of
                // 1024 gives about a third of the cells accent.
                case PATCHY -> hash(Math.floorDiv(x, textureScale), 0, Math.floorDiv(z, textureScale)) < 340;
            };
            return useAccent ? accent : top;
        }

        /** The sea-level layer uses the frozen surface block outside legacy palettes. */
        private BlockState fluidAt(int y, int seaLevel) {
            return y == seaLevel && !legacy ? frozenFluid : fluid;
        }

        /**
         * Deterministic mix of the three coordinates through multiply and xor-shift rounds; the
         * mask keeps the low 10 bits, so results run from 0 to 1023, the scale used by
         * emissiveThreshold and the patch test.
         */
        private static int hash(int x, int y, int z) {
            long value = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779B9L;
            value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
            value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
            return (int) ((value ^ (value >>> 31)) & 1023);
        }
    }
}
