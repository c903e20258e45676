/*
 * Drives a full game through TestGame: pick a generated world in the menu, fire the gun with use,
 * and check the portal entities that appear in the server's m_129783_ level and in
 * GENERATED_WORLD. Selecting, firing and listing portals are shared helpers. Every test opens its
 * own game in a fresh temporary directory, which try-with-resources closes.
 */
package dev.bratavik.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.TestGame;
import dev.bratavik.entity.PortalProjectileEntity;
import dev.bratavik.entity.RickPortalEntity;
import dev.bratavik.world.UniverseManager;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 and 9: firing the gun opens a portal pair, and walking in carries the player across. */
class PortalTravelTest {
    /**
     * The box spans ±3.0E7 blocks across and ±512 in height, so entity queries search the whole
     * level rather than an area near the player.
     */
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -512, -3.0E7, 3.0E7, 512, 3.0E7);

    @TempDir Path dir;

    @Test
    void withoutASelectionNothingIsFired() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.game.use(false);
            // One tick lets the server handle the use. Afterwards neither a projectile nor a
            // portal may exist.
            test.game.tick(1);

            assertTrue(test.said("[action bar] No world selected"));
            assertTrue(portals(test.game.server().m_129783_()).isEmpty());
            assertTrue(test.game.server().m_129783_().m_6443_(PortalProjectileEntity.class, EVERYWHERE, e -> true).isEmpty());
        }
    }

    @Test
    void shotOpensAPortalWhereItHitsAndAReturnPortalAtTheLandingSpot() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            UniverseManager.Universe universe = selectWorld(test);

            fire(test);

            RickPortalEntity outgoing = portals(test.game.server().m_129783_()).get(0);
            assertEquals(Direction.UP, outgoing.getFacing());
            // Pitch 30 from selectWorld aims the shot down at the ground ahead. At yaw 0 that
            // gives an UP-facing portal at y 64.075, between 2 and 4 blocks along +z.
            assertEquals(64.075D, outgoing.m_20186_(), 1.0E-6D);
            assertTrue(outgoing.m_20189_() > 2.0D && outgoing.m_20189_() < 4.0D, outgoing.toString());
            ServerLevel generated = test.game.server().m_129880_(RicksPortalGunMod.GENERATED_WORLD);
            RickPortalEntity back = portals(generated).get(0);
            // The return portal stands 4.5 blocks from the universe centre on both axes, faces
            // DOWN, and has block f_50470_ three blocks under its block position.
            assertEquals(universe.centerX() + 4.5D, back.m_20185_(), 1.0E-6D);
            assertEquals(universe.centerZ() + 4.5D, back.m_20189_(), 1.0E-6D);
            assertEquals(Direction.DOWN, back.getFacing());
            BlockPos pad = BlockPos.m_274446_(back.m_20182_()).offset(0, -3, 0);
            assertEquals(Blocks.f_50470_, generated.m_8055_(pad).m_60734_());
            assertEquals(back.m_20148_(), outgoing.getLinkedPortalUuid());

            // A second use straight after the shot is refused with a cooldown message.
            test.game.use(false);
            assertTrue(test.said("is cooling down"));
        }
    }

    @Test
    void walkingInCarriesThePlayerToASafeBlockAndThePairCloses() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            selectWorld(test);
            fire(test);
            RickPortalEntity outgoing = portals(test.game.server().m_129783_()).get(0);

            // Placing the player at the portal and ticking until their level is GENERATED_WORLD is
            // the crossing. tickUntil waits for it instead of using a fixed count.
            test.game.teleport(outgoing.m_20185_(), 64.0D, outgoing.m_20189_(), null);
            test.tickUntil(() -> test.game.requirePlayer().m_9236_().m_46472_().equals(RicksPortalGunMod.GENERATED_WORLD));

            ServerPlayer player = test.game.requirePlayer();
            BlockPos support = player.m_20183_().m_7495_();
            // The block under the arrival position must pass m_60796_ in the player's level.
            assertTrue(player.m_9236_().m_8055_(support).m_60796_(player.m_9236_(), support));
            // After LIFETIME_TICKS more ticks, both ends must be gone from both levels.
            test.game.tick(RickPortalEntity.LIFETIME_TICKS);
            assertTrue(portals(test.game.server().m_129783_()).isEmpty());
            assertTrue(portals(player.serverLevel()).isEmpty());
        }
    }

    @Test
    void aNewPairDiscardsTheOldOne() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            selectWorld(test);
            fire(test);
            RickPortalEntity first = portals(test.game.server().m_129783_()).get(0);
            test.out.clear();

            // The 12 ticks let the cooldown run out, and yaw 90 aims the second shot at a
            // different spot.
            test.game.tick(12);
            test.game.look(90.0F, 30.0F);
            fire(test);
            test.game.tick(1);

            // The first portal is gone by UUID and exactly one remains, so firing again replaces
            // the pair rather than adding to it.
            assertNull(test.game.server().m_129783_().getEntity(first.m_20148_()));
            assertEquals(1, portals(test.game.server().m_129783_()).size());
        }
    }

    /**
     * Opens the menu, creates a world from a prompt, closes the menu and pitches down 30 degrees
     * so later shots hit nearby ground.
     */
    private static UniverseManager.Universe selectWorld(TestGame test) throws InterruptedException {
        test.openMenu();
        UniverseManager.Universe universe = test.createWorld("green hills");
        test.game.key("escape");
        test.game.look(0.0F, 30.0F);
        return universe;
    }

    private static void fire(TestGame test) throws InterruptedException {
        test.game.use(false);
        test.tickUntil(() -> test.said("[action bar] Portal ready"));
    }

    private static List<RickPortalEntity> portals(ServerLevel level) {
        return level.m_6443_(RickPortalEntity.class, EVERYWHERE, portal -> true);
    }
}
