/*
 * Checks that a universe built from a prompt is written into the generated level exactly as the
 * mod's own planners describe it. Each test rebuilds a TerrainSampler or CityChunkWriter from the
 * same blueprint and centre, or reads the ocean settings, then compares the result with the blocks
 * the server placed. visit moves the player to the universe centre so its chunks exist before
 * reading. The last test restarts the game and checks that universes, selection, names and the
 * portal entity come back.
 */
package dev.bratavik.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bratavik.TestGame;
import dev.bratavik.entity.RickPortalEntity;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10 and 13: universes become terrain in bratavik:generated_world and survive a restart. */
class GeneratedWorldTest {
    @TempDir Path dir;

    @Test
    void namedSurfaceBlockTopsTheTerrainAtTheCentre() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("a world of solid diamond block plains");
            assertEquals("minecraft:diamond_block", universe.blueprint().rules().blocks().surfaceBlock());
            ServerLevel level = visit(test, universe);

            // A sampler with the same blueprint and centre reproduces the generator's heights, so
            // the expected surface comes from the code rather than a fixed y.
            TerrainSampler sampler = new TerrainSampler(universe.blueprint(), universe.centerX(), universe.centerZ());
            int x = universe.centerX() + 1;
            int z = universe.centerZ() + 1;
            int surface = sampler.surfaceHeight(x, z);
            // The column one block off the centre on both axes must have f_50016_ just above the
            // surface and the named block at the surface.
            assertEquals(Blocks.f_50016_, level.m_8055_(new BlockPos(x, surface + 1, z)).m_60734_());
            assertEquals(new ResourceLocation("minecraft:diamond_block"),
                    BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(new BlockPos(x, surface, z)).m_60734_()));
            // MOTION_BLOCKING reports one above the highest blocking block, hence surface + 1.
            assertEquals(surface + 1, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z));
            // Below the platform's slab this terrain stays solid.
            assertNotEquals(Blocks.f_50016_, level.m_8055_(new BlockPos(x, surface - 7, z)).m_60734_());
        }
    }

    @Test
    void floatingIslandsAroundThePlatformKeepTheirUnderside() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("sky islands with no ocean and relief 1");
            assertEquals(WorldSpec.Terrain.FLOATING_ISLANDS, universe.spec().terrain());
            ServerLevel level = visit(test, universe);

            TerrainSampler sampler = new TerrainSampler(universe.blueprint(), universe.centerX(), universe.centerZ());
            // Twelve blocks east of the centre, every y from generatedMinY up to the surface that
            // the sampler calls solid must be placed. A cut-away island underside would fail here.
            int x = universe.centerX() + 12;
            int z = universe.centerZ();
            for (int y = sampler.generatedMinY(); y <= sampler.surfaceHeight(x, z); y++) {
                if (sampler.isSolid(x, y, z)) {
                    assertNotEquals(Blocks.f_50016_, level.m_8055_(new BlockPos(x, y, z)).m_60734_(), "air at " + y);
                }
            }
        }
    }

    @Test
    void cityBlueprintBuildsTheCityItsGeneratorPlans() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("an endless modern city");
            assertEquals(WorldBlueprint.CityMode.ENDLESS, universe.blueprint().city().mode());
            ServerLevel level = visit(test, universe);

            // The writer's generator decides for each column whether it is road and up to which y
            // it builds. stateAt gives the expected state, compared with the placed one for 16
            // columns crossing the centre at z + 3.
            CityChunkWriter writer = new CityChunkWriter(universe.blueprint(), universe.centerX(), universe.centerZ());
            CityGenerator city = writer.generator();
            int roads = 0;
            for (int x = universe.centerX() - 8; x < universe.centerX() + 8; x++) {
                int z = universe.centerZ() + 3;
                CityGenerator.ColumnPlan column = city.columnPlanAt(x, z);
                for (int y = city.minimumY(); y <= city.generationTopY(column); y++) {
                    assertEquals(writer.stateAt(column, y), level.m_8055_(new BlockPos(x, y, z)), "at " + x + " " + y + " " + z);
                }
                roads += city.isRoad(x, z) ? 1 : 0;
            }
            // At least one of those 16 columns must be road.
            assertTrue(roads > 0, "no road crosses the centre");
        }
    }

    @Test
    void oceanBlueprintFillsItsFluidUpToSeaLevel() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("a global lava ocean world");
            WorldBlueprint.Ocean ocean = universe.blueprint().ocean();
            assertEquals(WorldBlueprint.OceanFluid.LAVA, ocean.fluid());
            ServerLevel level = visit(test, universe);

            TerrainSampler sampler = new TerrainSampler(universe.blueprint(), universe.centerX(), universe.centerZ());
            int found = 0;
            for (int x = universe.centerX() - 16; x < universe.centerX() + 16; x++) {
                // floorMod(x * 7, 32) moves z through 0 to 31 as x changes, so the 32 samples
                // scatter over the square instead of one row. For example, x = 5 gives 35 mod 32 =
                // 3, so z = centre - 13.
                int z = universe.centerZ() - 16 + Math.floorMod(x * 7, 32);
                int seaLevel = ocean.seaLevel();
                // Only columns where the sampler finds open, fillable space at sea level are
                // checked. There, f_49991_ must sit at sea level with f_50016_ above.
                if (!sampler.isSolid(x, seaLevel, z) && sampler.canFillFluidAtKnownAir(x, seaLevel, z)) {
                    assertEquals(Blocks.f_49991_, level.m_8055_(new BlockPos(x, seaLevel, z)).m_60734_());
                    assertEquals(Blocks.f_50016_, level.m_8055_(new BlockPos(x, seaLevel + 1, z)).m_60734_());
                    found++;
                }
            }
            assertTrue(found > 0, "no open sea near the centre");
        }
    }

    @Test
    void restartKeepsUniversesSelectionNamesAndThePortalPair() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("rolling hills");
            test.rename("Home");
            test.tickUntil(() -> test.said("World renamed"));
            test.game.key("escape");
            // Pitch 70 lands the portal close enough to fall inside the player's box grown by 8
            // blocks.
            test.game.look(0.0F, 70.0F);
            test.game.use(false);
            test.tickUntil(() -> test.said("Portal ready"));
            UUID portal = test.game.server().m_129783_().m_6443_(RickPortalEntity.class,
                    test.game.requirePlayer().m_20191_().m_82400_(8.0D), entity -> true).get(0).m_20148_();

            test.game.restart();
            test.game.tick(1);

            // After the restart the loaded universe must be equal, not merely present, and the
            // selection and name for this player id must survive.
            assertEquals(universe, test.universes().findById(universe.id()));
            assertEquals(universe.id(), test.universes().getSelectedTargetId(test.playerId()));
            assertEquals("Home", test.universes().getWorldName(test.playerId(), universe.id()));
            // The saved pair is still the active one, so the reloaded portal is not discarded.
            assertNotNull(test.game.server().m_129783_().getEntity(portal));
        }
    }

    /** Moves the player to the universe centre and lets its chunks generate. */
    private static ServerLevel visit(TestGame test, UniverseManager.Universe universe) {
        // Entering at y 250 and one tick is what the callers rely on for the centre column to be
        // generated.
        ServerPlayer player = test.enter(universe, 250.0D);
        test.game.tick(1);
        return player.serverLevel();
    }
}
