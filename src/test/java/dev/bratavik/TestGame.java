package dev.bratavik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import dev.bratavik.world.UniverseManager;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Game;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import standin.ollama.OllamaStandIn;

/** The stand-in game with the Ollama stand-in on a free port, ticking as fast as it can. */
public final class TestGame implements AutoCloseable {
    public final List<String> out = new CopyOnWriteArrayList<>();
    public final OllamaStandIn ollama;
    public final Game game;

    private TestGame(Path gameDir, String config) throws IOException {
        ollama = OllamaStandIn.start(0);
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bratavik-ollama.json"),
                config != null ? config : "{\"baseUrl\": \"http://127.0.0.1:" + ollama.port() + "\"}");
        game = new Game(gameDir, 1L, new ResourceLocation("bratavik", "portal_gun"), 0L, out::add);
    }

    public static TestGame start(Path gameDir) throws IOException {
        return new TestGame(gameDir, null);
    }

    public static TestGame start(Path gameDir, String config) throws IOException {
        return new TestGame(gameDir, config);
    }

    /** Ticks until the condition holds, for at most ten seconds. */
    public void tickUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out; output so far: " + out);
            }
            game.tick(1);
            Thread.sleep(2);
        }
    }

    public void openMenu() {
        game.use(true);
        game.tick(1);
    }

    /** Types the prompt into the Find tab and presses Enter. */
    public void requestWorld(String prompt) {
        if (!screen().contains("EditBox")) {
            game.click("Find");
        }
        clearField();
        game.type(prompt);
        game.key("enter");
    }

    /** Asks for a world in the open menu and waits until it is saved and selected. */
    public UniverseManager.Universe createWorld(String prompt) throws InterruptedException {
        requestWorld(prompt);
        tickUntil(() -> screen().contains("Button \"Rename\""));
        UniverseManager.Universe selected = universes().getSelectedUniverse(playerId());
        if (selected == null) {
            throw new AssertionError("no world was selected: " + screen());
        }
        return selected;
    }

    /** Renames the first world of the Worlds tab: Rename, a fresh name, Enter. */
    public void rename(String name) {
        game.click("Rename");
        clearField();
        game.type(name);
        game.key("enter");
    }

    /** Moves the player above the universe's centre in bratavik:generated_world. */
    public ServerPlayer enter(UniverseManager.Universe universe, double y) {
        game.teleport(universe.centerX() + 0.5D, y, universe.centerZ() + 0.5D, RicksPortalGunMod.GENERATED_WORLD.m_135782_());
        return game.requirePlayer();
    }

    public UniverseManager universes() {
        return UniverseManager.get(game.server().m_129783_());
    }

    public UUID playerId() {
        return game.requirePlayer().m_20148_();
    }

    /** Backspace until the focused text field is empty. */
    public void clearField() {
        while (game.requireScreen().getFocused() instanceof EditBox field && !field.m_94155_().isEmpty()) {
            game.key("backspace");
        }
    }

    public String screen() {
        return String.join("\n", game.describeScreen());
    }

    public boolean said(String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() {
        try {
            game.quit();
        } finally {
            ollama.close();
        }
    }
}
