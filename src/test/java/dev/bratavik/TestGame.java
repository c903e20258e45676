package dev.bratavik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Game;
import net.minecraft.resources.ResourceLocation;

import standin.ollama.OllamaStandIn;

/** The stand-in game with the Ollama stand-in on a free port, ticking as fast as it can. */
final class TestGame implements AutoCloseable {
    final List<String> out = new CopyOnWriteArrayList<>();
    final OllamaStandIn ollama;
    final Game game;

    private TestGame(Path gameDir, String config) throws IOException {
        ollama = OllamaStandIn.start(0);
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bratavik-ollama.json"),
                config != null ? config : "{\"baseUrl\": \"http://127.0.0.1:" + ollama.port() + "\"}");
        game = new Game(gameDir, 1L, new ResourceLocation("bratavik", "portal_gun"), 0L, out::add);
    }

    static TestGame start(Path gameDir) throws IOException {
        return new TestGame(gameDir, null);
    }

    static TestGame start(Path gameDir, String config) throws IOException {
        return new TestGame(gameDir, config);
    }

    /** Ticks until the condition holds, for at most ten seconds. */
    void tickUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out; output so far: " + out);
            }
            game.tick(1);
            Thread.sleep(2);
        }
    }

    /** Backspace until the focused text field is empty. */
    void clearField() {
        while (game.requireScreen().getFocused() instanceof EditBox field && !field.m_94155_().isEmpty()) {
            game.key("backspace");
        }
    }

    String screen() {
        return String.join("\n", game.describeScreen());
    }

    boolean said(String text) {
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
