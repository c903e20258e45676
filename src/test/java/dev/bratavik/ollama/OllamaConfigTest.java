/*
 * Checks OllamaConfig.load against files written into a fresh temporary folder. One test covers
 * the defaults when no file exists, one a zero queue with a trailing-slash URL, and one each kind
 * of fault. assertReason writes a file, expects a ConfigException and checks that its message
 * names the field or the problem.
 */
package dev.bratavik.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OllamaConfigTest {
  @TempDir Path configDir;

  @Test
  void missingFileGivesDefaults() throws Exception {
    OllamaConfig config = OllamaConfig.load(configDir);

    assertEquals("qwen3:4b", config.model());
    assertEquals("http://127.0.0.1:11434", config.baseUrl().toString());
    assertEquals(1, config.concurrency());
  }

  @Test
  void directHandOffIsAllowed() throws Exception {
    // Zero is the lower bound of queueCapacity, and the trailing slash must be trimmed from
    // baseUrl.
    write("{\"queueCapacity\": 0, \"baseUrl\": \"http://127.0.0.1:9999/\"}");

    OllamaConfig config = OllamaConfig.load(configDir);

    assertEquals(0, config.queueCapacity());
    assertEquals("http://127.0.0.1:9999", config.baseUrl().toString());
  }

  @Test
  void brokenFilesNameTheirFault() throws Exception {
    // Each line triggers a different check: cut-off JSON, a string where a number belongs, a value
    // below range, a fraction, a scheme other than http, and a model that is blank after trimming.
    assertReason("{\"model\": ", "not valid JSON");
    assertReason("{\"concurrency\": \"two\"}", "concurrency");
    assertReason("{\"queueCapacity\": -1}", "queueCapacity");
    assertReason("{\"requestTimeoutSeconds\": 1.5}", "requestTimeoutSeconds");
    assertReason("{\"baseUrl\": \"ftp://host\"}", "baseUrl");
    assertReason("{\"model\": \"  \"}", "model");
  }

  private void assertReason(String json, String expected) throws IOException {
    write(json);
    OllamaConfig.ConfigException error =
        assertThrows(OllamaConfig.ConfigException.class, () -> OllamaConfig.load(configDir));
    assertTrue(error.getMessage().contains(expected), error.getMessage());
  }

  private void write(String json) throws IOException {
    Files.writeString(configDir.resolve("bratavik-ollama.json"), json);
  }
}
