// Stand-in for the host class Language (Minecraft 1.20.1): the English strings of the loaded mods.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();

    private Language() {
    }

    /** Reads assets/NAMESPACE/lang/en_us.json from the classpath, if there is one. */
    public static void load(String namespace) {
        // Only the English strings are read, whatever language is selected, whereas the real
        // client loads the selected language on top of English.
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream input = Language.class.getClassLoader().getResourceAsStream(path)) {
            if (input == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                STRINGS.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static boolean has(String key) {
        return STRINGS.containsKey(key);
    }

    public static String getOrDefault(String key) {
        return STRINGS.getOrDefault(key, key);
    }
}
