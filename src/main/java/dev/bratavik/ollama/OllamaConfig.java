/*
 * Loads and checks the Ollama settings from one JSON file in the given folder and returns an
 * object that cannot change after it is built. load parses the file if it exists, or starts from
 * an empty object if it does not. Each field then goes through the string or integer helper. A
 * helper returns the default when the key is absent, and throws ConfigException naming the field
 * when the type or range is wrong. Only load creates instances, so every accessor returns a value
 * that has already passed these checks.
 */
package dev.bratavik.ollama;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Settings read from bratavik-ollama.json in the config folder; a missing file gives the defaults. */
public final class OllamaConfig {
  public static final String FILE_NAME = "bratavik-ollama.json";

  private final URI baseUrl;
  private final String model;
  private final int concurrency;
  private final int queueCapacity;
  private final Duration requestTimeout;

  private OllamaConfig(
      URI baseUrl, String model, int concurrency, int queueCapacity, Duration requestTimeout) {
    this.baseUrl = baseUrl;
    this.model = model;
    this.concurrency = concurrency;
    this.queueCapacity = queueCapacity;
    this.requestTimeout = requestTimeout;
  }

  /**
   * Every field is optional. Malformed JSON, a wrong type or an out-of-range value throws with a
   * message naming the field.
   */
  public static OllamaConfig load(Path configDirectory) throws ConfigException {
    Path file = configDirectory.resolve(FILE_NAME);
    JsonObject root = new JsonObject();
    // A missing file gives the defaults. A file that exists but cannot be read falls to the
    // IOException branch.
    if (Files.exists(file)) {
      try {
        JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        if (!parsed.isJsonObject()) {
          // This exception is thrown inside the try but is not caught by it, because the catch
          // names only IOException and JsonParseException.
          throw new ConfigException(FILE_NAME + " must hold a JSON object");
        }
        root = parsed.getAsJsonObject();
      } catch (IOException | JsonParseException exception) {
        throw new ConfigException(FILE_NAME + " is not valid JSON: " + exception.getMessage());
      }
    }
    String url = string(root, "baseUrl", "http://127.0.0.1:11434");
    URI baseUrl;
    try {
      baseUrl = new URI(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
    } catch (URISyntaxException exception) {
      throw new ConfigException("baseUrl is not a valid URL: " + url);
    }
    if (!"http".equals(baseUrl.getScheme()) && !"https".equals(baseUrl.getScheme())
        || baseUrl.getHost() == null) {
      throw new ConfigException("baseUrl must be an http or https URL with a host: " + url);
    }
    String model = string(root, "model", "qwen3:4b");
    if (model.isBlank()) {
      throw new ConfigException("model must not be blank");
    }
    return new OllamaConfig(
        baseUrl,
        model,
        integer(root, "concurrency", 1, 1, 16),
        integer(root, "queueCapacity", 8, 0, 256),
        Duration.ofSeconds(integer(root, "requestTimeoutSeconds", 300, 1, 3600)));
  }

  public URI baseUrl() {
    return baseUrl;
  }

  public String model() {
    return model;
  }

  public int concurrency() {
    return concurrency;
  }

  /** 0 means direct hand-off: a request is taken only when a worker is idle. */
  public int queueCapacity() {
    return queueCapacity;
  }

  public Duration requestTimeout() {
    return requestTimeout;
  }

  private static String string(JsonObject root, String name, String fallback)
      throws ConfigException {
    JsonElement value = root.get(name);
    if (value == null) {
      return fallback;
    }
    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
      throw new ConfigException(name + " must be a string");
    }
    // Values are trimmed, so a model made only of spaces becomes empty and is refused as blank in
    // load.
    return value.getAsString().trim();
  }

  private static int integer(JsonObject root, String name, int fallback, int minimum, int maximum)
      throws ConfigException {
    JsonElement value = root.get(name);
    if (value == null) {
      return fallback;
    }
    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
      throw new ConfigException(name + " must be a number");
    }
    // Reading the value as a double lets one test reject fractions. 1.5 differs from rint(1.5),
    // which is 2.0, so it fails; 300.0 passes and casts to 300. Both bounds are inclusive.
    double raw = value.getAsJsonPrimitive().getAsDouble();
    if (raw != Math.rint(raw) || raw < minimum || raw > maximum) {
      throw new ConfigException(
          name + " must be a whole number between " + minimum + " and " + maximum);
    }
    return (int) raw;
  }

  /** Checked, so a broken config file is always handled where the service starts. */
  public static final class ConfigException extends Exception {
    public ConfigException(String message) {
      super(message);
    }
  }
}
