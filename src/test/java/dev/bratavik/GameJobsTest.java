/*
 * End-to-end tests that act as a player would: open the menu, type prompts, click tabs and
 * buttons, then check the screen text, the output lines and the UniverseManager state. Each test
 * starts its own TestGame in a fresh temporary folder, which writes an Ollama config pointing at a
 * local chat server, and closes it with try-with-resources. Because of this, neither worlds nor
 * config carry over from one test to the next. Waits go through tickUntil, which ticks the game
 * until a condition holds and fails after ten seconds.
 */
package dev.bratavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.bratavik.client.screen.DimensionPromptScreen;
import dev.bratavik.registry.ModItems;
import dev.bratavik.world.UniverseManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 7 and 15, played through the stand-in game as a player would. */
class GameJobsTest {
    @TempDir Path dir;

    @Test
    void modLoadsItsRegistrationsAsForgeCallsIt() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            assertTrue(BuiltInRegistries.ITEM.m_7804_(new ResourceLocation("bratavik:portal_gun")));
            for (String sound : List.of("portal_gun_fire", "portal_open", "portal_close")) {
                assertTrue(BuiltInRegistries.SOUND_EVENT.m_7804_(new ResourceLocation("bratavik", sound)));
            }
            for (String entity : List.of("rick_portal", "procedural_creature", "portal_projectile")) {
                assertTrue(BuiltInRegistries.ENTITY_TYPE.m_7804_(new ResourceLocation("bratavik", entity)));
                assertTrue(test.game.renderers().containsKey(new ResourceLocation("bratavik", entity)));
            }
            assertTrue(BuiltInRegistries.CHUNK_GENERATOR.m_7804_(new ResourceLocation("bratavik:prompt")));
            // The bratavik:main channel must hold exactly six message types; adding or removing a
            // packet changes this count.
            assertEquals(6, NetworkRegistry.channels().get(new ResourceLocation("bratavik:main")).messages().size());
            assertEquals(List.of(ModItems.PORTAL_GUN.get()), test.game.mods().tabs().get(CreativeModeTabs.f_256869_));
            assertNotNull(test.game.server().m_129880_(RicksPortalGunMod.GENERATED_WORLD));
        }
    }

    @Test
    void brokenConfigIsLoggedAndTheServerKeepsRunning() throws Exception {
        PrintStream console = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer before the game starts, so the startup log about the
        // broken config is captured. The finally puts the console back even if an assertion fails.
        System.setErr(new PrintStream(log, true));
        // A string given for queueCapacity makes OllamaConfig.load throw. The log line must name
        // the field, and the server must keep running.
        try (TestGame test = TestGame.start(dir, "{\"queueCapacity\": \"many\"}")) {
            assertTrue(log.toString().contains("Ollama integration is disabled; check"), log::toString);
            assertTrue(log.toString().contains("queueCapacity"));
            test.openMenu();
            test.requestWorld("a world");
            // With the integration disabled, a request must still end in failure text on the
            // screen and not hang.
            test.tickUntil(() -> test.screen().contains("Could not create the world"));
        } finally {
            System.setErr(console);
        }
    }

    @Test
    void tooltipShowsItsThreeLines() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            assertEquals(List.of("Portal Gun", "Opens portals into worlds designed from your words.",
                    "Use: fire a portal to the selected world", "Sneak + use: open the world menu"), test.game.tooltip());
        }
    }

    @Test
    void sneakUseOpensTheMenuWithTheMainDimensions() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            // openMenu calls use(true) and then ticks once.
            test.openMenu();

            assertInstanceOf(DimensionPromptScreen.class, test.game.client().f_91080_);
            test.game.click("Main world");
            String screen = test.screen();
            assertTrue(screen.contains("Overworld [minecraft]") && screen.contains("The nether [minecraft]")
                    && screen.contains("The end [minecraft]"), screen);
            // The generated dimension that holds the prompt worlds must not appear among the main
            // dimensions.
            assertFalse(screen.contains("generated_world"), screen);
        }
    }

    @Test
    void promptCreatesASavedWorldAndTheSamePromptReusesIt() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            // The typed text must count as no description, which gives "Describe a world first".
            test.game.type("\u200B");
            test.game.key("enter");
            test.tickUntil(() -> test.screen().contains("Describe a world first"));
            test.requestWorld("a desert world with lava seas");
            // A second request right after the first must be refused with the wait message.
            test.tickUntil(() -> test.screen().contains("Wait a moment before asking again"));

            // Forty ticks pass before the request that is expected to succeed.
            test.game.tick(40);
            UniverseManager.Universe universe = test.createWorld("a desert world with lava seas");
            test.game.click("Find");
            assertTrue(test.screen().contains("World saved"));
            test.game.tick(40);
            // A different capital letter and a doubled space must reach the same universe, and the
            // count check confirms that no second world was saved.
            assertEquals(universe, test.createWorld("A  desert world with lava seas"));
            assertEquals(1, test.universes().listUniverses().size());
        }
    }

    @Test
    void selectingAWorldOrAMainDimensionStoresTheTarget() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("frozen toxic world");
            test.game.click("Main world");
            test.game.click("Select");
            test.tickUntil(() -> test.said("[action bar] World selected"));
            assertEquals(UniverseManager.OVERWORLD_TARGET, test.universes().getSelectedTargetId(test.playerId()));

            test.game.click("Worlds");
            test.game.click("Select");
            // The stored target changes on the server, so the test ticks until it matches the
            // universe id.
            test.tickUntil(() -> universe.id().equals(test.universes().getSelectedTargetId(test.playerId())));
            assertTrue(test.screen().contains("Target: frozen toxic world"));
        }
    }

    @Test
    void renameStoresAValidNameAndRefusesAnInvalidOne() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            test.openMenu();
            UniverseManager.Universe universe = test.createWorld("endless city");
            // Outer spaces are dropped and inner runs are collapsed: " Grid  Town " is stored as
            // "Grid Town".
            test.rename(" Grid  Town ");
            test.tickUntil(() -> test.said("[action bar] World renamed"));
            assertEquals("Grid Town", test.universes().getWorldName(test.playerId(), universe.id()));
            assertTrue(test.screen().contains("drew \"Grid Town\""));

            test.game.tick(5);
            // A name made only of these characters must be refused, and the stored name must stay
            // "Grid Town".
            test.rename("\uFDFA\uFDFA");
            test.tickUntil(() -> test.said("[action bar] Invalid world name"));
            assertEquals("Grid Town", test.universes().getWorldName(test.playerId(), universe.id()));
        }
    }

    @Test
    void loggingOutCancelsTheQueuedRequest() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The handler counts requests and holds each one
        // until release or for twenty seconds, so the first request keeps the only worker busy.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.setExecutor(Executors.newCachedThreadPool());
        held.createContext("/api/chat", exchange -> {
            requests.incrementAndGet();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        held.start();
        String config = "{\"baseUrl\": \"http://127.0.0.1:" + held.getAddress().getPort()
                + "\", \"concurrency\": 1, \"queueCapacity\": 0}";
        try (TestGame test = TestGame.start(dir, config)) {
            test.openMenu();
            test.requestWorld("first world");
            test.tickUntil(() -> requests.get() == 1);

            // Logging out must cancel the held request and free its worker.
            test.game.logout();
            // The interrupted worker thread needs a moment to return to the pool.
            Thread.sleep(300);
            test.game.login();
            test.openMenu();
            test.requestWorld("second world");
            // Had the first request kept its worker, this one would be refused as busy.
            test.tickUntil(() -> requests.get() == 2);
            assertFalse(test.said("busy"));
        } finally {
            // Opening the latch lets the held handler threads finish before the server stops.
            release.countDown();
            held.stop(0);
        }
    }
}
