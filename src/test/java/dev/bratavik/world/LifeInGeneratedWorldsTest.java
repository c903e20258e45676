/*
 * Checks that a universe's blueprint acts on the game once the player is in the generated level.
 * Low gravity shortens a fall, a toxic atmosphere damages the player and applies an effect, and
 * creatures take the fauna module's body plan and size, keep them across a restart and spawn only
 * outside fluid. Each test first asserts the decoded spec or blueprint, so a prompt that decodes
 * differently fails there rather than at the behaviour check.
 */
package dev.bratavik.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.TestGame;
import dev.bratavik.entity.ProceduralCreatureEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 and 12: a universe's gravity and atmosphere act on players, and its fauna spawns. */
class LifeInGeneratedWorldsTest {
    @TempDir Path dir;

    @Test
    void lowGravityLessensAFall() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            // The baseline fall is measured before any universe is entered, from 0.5, 120, 0.5.
            test.game.teleport(0.5D, 120.0D, 0.5D, null);
            double normalFall = fall(test);
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("low gravity floating islands");
            assertTrue(universe.blueprint().rules().physics().gravityStrength() < 1.0D);
            // Both falls run 15 ticks from rest, so their difference shows the gravity change; low
            // gravity must shorten the fall by more than one block.
            ServerPlayer player = test.enter(universe, 318.0D);

            double lowFall = fall(test);

            // The client moves its own player, so this holds only when the push reaches it.
            assertTrue(lowFall > 0.0D && lowFall < normalFall - 1.0D, lowFall + " vs " + normalFall);
            // The fall distance that counts for damage is scaled down too, below the blocks fallen.
            assertTrue(player.f_19789_ < lowFall, player.f_19789_ + " vs " + lowFall);
        }
    }

    /** How far the player falls in 15 ticks from rest where it is. */
    private static double fall(TestGame test) {
        // Motion is reset with Vec3.f_82478_ so each fall starts from rest.
        test.game.requirePlayer().m_20256_(Vec3.f_82478_);
        double start = test.game.requirePlayer().m_20186_();
        test.game.tick(15);
        return start - test.game.requirePlayer().m_20186_();
    }

    @Test
    void toxicAtmosphereHurtsAndWeakens() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("a toxic atmosphere world");
            assertEquals(WorldSpec.Atmosphere.TOXIC, universe.spec().atmosphere());
            ServerPlayer player = test.enter(universe, 318.0D);

            // After 80 ticks the player must have lost health but kept at least 1, and must carry
            // effect f_19613_.
            test.game.tick(80);

            assertTrue(player.m_21223_() < 20.0F);
            assertTrue(player.m_21223_() >= 1.0F);
            assertNotNull(player.m_21124_(MobEffects.f_19613_));
        }
    }

    @Test
    void creaturesSpawnWithTheBlueprintsBodyPlanAndKeepItWhenReloaded() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("an alien world of dense flying creatures");
            WorldBlueprint.Fauna fauna = universe.blueprint().fauna();
            assertEquals(WorldBlueprint.FaunaMode.ALIEN, fauna.mode());
            test.enter(universe, 318.0D);

            // Spawning has no fixed timing, so the test ticks until any creature exists in the
            // generated level.
            test.tickUntil(() -> !creatures(test).isEmpty());
            ProceduralCreatureEntity creature = creatures(test).get(0);
            assertEquals(fauna.bodyPlan(), creature.getBodyPlan());
            assertEquals(fauna.size(), creature.getPhenotypeSize());

            test.game.restart();
            // After the restart the creature is fetched again by UUID. The cast fails if another
            // entity type comes back, and its body plan and max health must match.
            ProceduralCreatureEntity reloaded = (ProceduralCreatureEntity) generated(test).getEntity(creature.m_20148_());
            assertEquals(fauna.bodyPlan(), reloaded.getBodyPlan());
            assertEquals(creature.getMaxHealth(), reloaded.getMaxHealth());
        }
    }

    @Test
    void landCreaturesSpawnOnlyOnDryGround() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            // Sea level 100 lies above base y 90, so much of the flat land is under water. Density
            // 0.9 makes spawning frequent within the 400 ticks.
            UniverseManager.Universe universe = test.createWorld("flat plains in a global water ocean with sea level 100,"
                    + " base y 90, floor y 0, ceiling y 200 and alien quadruped creatures of density 0.9");
            assertEquals(WorldBlueprint.BodyPlan.QUADRUPED, universe.blueprint().fauna().bodyPlan());
            test.enter(universe, 300.0D);

            test.game.tick(400);

            for (ProceduralCreatureEntity creature : creatures(test)) {
                // The fluid state at each creature's block must pass m_76178_. If no creature
                // spawned, the loop checks nothing.
                assertTrue(generated(test).m_6425_(creature.m_20183_()).m_76178_(), "in the sea at " + creature.m_20183_());
            }
        }
    }

    private static ServerLevel generated(TestGame test) {
        return test.game.server().m_129880_(RicksPortalGunMod.GENERATED_WORLD);
    }

    private static List<ProceduralCreatureEntity> creatures(TestGame test) {
        // The same whole-level box as in the portal tests.
        return generated(test).m_6443_(ProceduralCreatureEntity.class,
                new AABB(-3.0E7, -512, -3.0E7, 3.0E7, 512, 3.0E7), creature -> true);
    }
}
