// Stand-in game start (not a Minecraft class): reads typed commands, one a line, from standard input and prints
// what the player sees. Sounds and particles of a command are printed once each at its end, with a count.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Main {
    private static final String HELP = """
            commands: use | sneak-use | tooltip | screen | type <text> | click <button text> | key enter|escape|backspace
              | scroll up|down | tick [n] | look <yaw> <pitch> | tp <x> <y> <z> [dimension] | where
              | column <x> <z> | entities [radius] | render [radius] | logout | login | restart | help | quit""";

    private final Map<String, Integer> effects = new LinkedHashMap<>();
    private Game game;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        long seed = 1L;
        ResourceLocation held = new ResourceLocation("bratavik", "portal_gun");
        long tickMillis = 50L;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--seed" -> seed = Long.parseLong(args[i + 1]);
                case "--hold" -> held = new ResourceLocation(args[i + 1]);
                case "--tickMillis" -> tickMillis = Long.parseLong(args[i + 1]);
                // An unknown option throws here, whereas the game's own launcher lets unrecognised
                // options through and only reports them as ignored.
                default -> throw new IllegalArgumentException(
                        "unknown option " + args[i] + " (--gameDir, --seed, --hold, --tickMillis)");
            }
        }
        new Main().run(gameDir, seed, held, tickMillis);
    }

    private void run(Path gameDir, long seed, ResourceLocation held, long tickMillis) throws IOException {
        game = new Game(gameDir, seed, held, tickMillis, this::print);
        flushEffects();
        System.out.println(HELP);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                execute(line);
            } catch (Game.CommandException | IllegalArgumentException exception) {
                System.out.println("[game] " + exception.getMessage());
            }
            flushEffects();
        }
        game.quit();
        flushEffects();
    }

    private void execute(String line) {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).strip();
        switch (words[0]) {
            case "use" -> game.use(false);
            case "sneak-use" -> game.use(true);
            case "tooltip" -> game.tooltip().forEach(System.out::println);
            case "screen" -> game.describeScreen().forEach(System.out::println);
            case "type" -> game.type(rest);
            case "click" -> game.click(rest);
            case "key" -> game.key(argument(words, 1));
            case "scroll" -> game.scroll("up".equals(argument(words, 1)));
            case "tick" -> game.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "look" -> game.look(Float.parseFloat(argument(words, 1)), Float.parseFloat(argument(words, 2)));
            case "tp" -> game.teleport(Double.parseDouble(argument(words, 1)), Double.parseDouble(argument(words, 2)),
                    Double.parseDouble(argument(words, 3)), words.length > 4 ? new ResourceLocation(words[4]) : null);
            case "where" -> game.where().forEach(System.out::println);
            case "column" -> game.column(Integer.parseInt(argument(words, 1)), Integer.parseInt(argument(words, 2)))
                    .forEach(System.out::println);
            case "entities" -> game.entities(words.length > 1 ? Double.parseDouble(words[1]) : 32.0D).forEach(System.out::println);
            case "render" -> game.render(words.length > 1 ? Double.parseDouble(words[1]) : 32.0D).forEach(System.out::println);
            case "logout" -> game.logout();
            case "login" -> game.login();
            case "restart" -> game.restart();
            case "help" -> System.out.println(HELP);
            default -> throw new Game.CommandException("unknown command " + words[0] + "; type help");
        }
    }

    private static String argument(String[] words, int index) {
        if (index >= words.length) {
            throw new Game.CommandException("missing argument; type help");
        }
        return words[index];
    }

    /** Sounds and particles are gathered; everything else prints at once. */
    private void print(String line) {
        if (line.startsWith("sound ") || line.startsWith("particles ")) {
            effects.merge(line, 1, Integer::sum);
        } else {
            System.out.println(line);
        }
    }

    private void flushEffects() {
        effects.forEach((line, count) -> System.out.println("[" + line + "]" + (count > 1 ? " x" + count : "")));
        effects.clear();
    }

}
