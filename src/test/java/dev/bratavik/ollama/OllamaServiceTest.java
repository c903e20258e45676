/*
 * Tests OllamaService against local HTTP servers. OllamaStandIn supplies full answers, a closed
 * port stands for an unreachable host, and the HttpServer built by serve either sends a fixed body
 * or holds every request until the shared release latch opens. configure writes the config file
 * and starts the service. tearDown stops the service, opens the latch so held handlers can finish,
 * and then stops the test server. submit asserts that the request was accepted and waits up to 30
 * seconds for the result.
 */
package dev.bratavik.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.bratavik.world.PromptNormalizer;
import dev.bratavik.world.WorldBlueprint;
import dev.bratavik.world.WorldSpec;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ollama.OllamaStandIn;

class OllamaServiceTest {
  @TempDir Path configDir;
  private final OllamaService service = new OllamaService();
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer testServer;

  @AfterEach
  void tearDown() {
    service.stop();
    release.countDown();
    if (testServer != null) {
      testServer.stop(0);
    }
  }

  @Test
  void promptComesBackAsABlueprintFollowingItsWords() throws Exception {
    try (OllamaStandIn ollama = OllamaStandIn.start(0)) {
      configure("{\"baseUrl\": \"http://127.0.0.1:" + ollama.port() + "\"}");

      OllamaClient.Result result = submit("A desert world under two suns with a lava ocean");

      assertTrue(result.isSuccess(), () -> result.error().toString());
      WorldBlueprint blueprint = result.blueprint();
      assertEquals(WorldSpec.Palette.DESERT, blueprint.base().palette());
      assertEquals(WorldSpec.Sky.TWO_SUNS, blueprint.base().sky());
      assertEquals(WorldBlueprint.OceanFluid.LAVA, blueprint.ocean().fluid());
      assertEquals("ollama/qwen3:4b/world-blueprint-v4", service.interpreterId());
    }
  }

  @Test
  void unreachableServerFailsWithItsMessage() throws Exception {
    int closedPort;
    // Binding port 0 and then closing the socket yields a port with no listener, so the connect
    // fails with an IOException, which maps to UNAVAILABLE.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    configure("{\"baseUrl\": \"http://127.0.0.1:" + closedPort + "\"}");

    OllamaClient.Result result = submit("anything");

    assertEquals(OllamaClient.ErrorCode.UNAVAILABLE, result.error().code());
    assertEquals("message.bratavik.create_failed", result.error().messageKey());
  }

  @Test
  void replyTheDecoderRejectsIsAnInvalidResponse() throws Exception {
    // The reply is a proper chat response whose content the decoder rejects, so the failure comes
    // from decoding, not from chat parsing.
    serve("{\"message\": {\"role\": \"assistant\", \"content\": \"{\\\"terrain\\\": \\\"flat\\\"}\"}}", false);

    OllamaClient.Result result = submit("flat");

    assertEquals(OllamaClient.ErrorCode.INVALID_RESPONSE, result.error().code());
    assertEquals("message.bratavik.ollama.invalid_response", result.error().messageKey());
  }

  @Test
  void fullQueueIsBusyAndCancelOrStopEndsRequests() throws Exception {
    // A held server skips configure, so the next line sets one worker and a zero queue itself.
    serve("{}", true);
    configure("{\"baseUrl\": \"http://127.0.0.1:" + testServer.getAddress().getPort()
        + "\", \"concurrency\": 1, \"queueCapacity\": 0}");
    OllamaService.Submission first = service.submit("one", "one");
    assertTrue(first.accepted());

    // With the only worker held and no queue, the second submission is refused, and its future
    // finishes as BUSY.
    OllamaService.Submission second = service.submit("two", "two");
    assertFalse(second.accepted());
    assertEquals(OllamaClient.ErrorCode.BUSY, second.future().get(5, TimeUnit.SECONDS).error().code());

    assertTrue(first.cancel());
    assertEquals(OllamaClient.ErrorCode.CANCELLED, first.future().get(5, TimeUnit.SECONDS).error().code());
    // The cancel interrupted the worker, so it takes the next request, which stop then ends.
    OllamaService.Submission third = awaitAccepted("three");
    service.stop();
    assertEquals(OllamaClient.ErrorCode.CANCELLED, third.future().get(5, TimeUnit.SECONDS).error().code());
  }

  @Test
  void brokenConfigDisablesTheServiceWithItsReason() throws Exception {
    // Zero is below the minimum concurrency of 1. start keeps the reason as startupError instead
    // of throwing, and every submission then finishes with CONFIG_ERROR.
    configure("{\"concurrency\": 0}");

    assertNotNull(service.startupError());
    assertTrue(service.startupError().contains("concurrency"));
    OllamaClient.Result result = service.submit("x", "x").future().get(5, TimeUnit.SECONDS);
    assertEquals(OllamaClient.ErrorCode.CONFIG_ERROR, result.error().code());
    assertTrue(result.error().detail().contains("concurrency"));
  }

  private OllamaService.Submission awaitAccepted(String prompt) throws InterruptedException {
    // Tries again every 50 ms, up to 100 times (about five seconds), because the cancelled worker
    // needs time to return to the pool.
    for (int attempt = 0; attempt < 100; attempt++) {
      OllamaService.Submission submission = service.submit(prompt, prompt);
      if (submission.accepted()) {
        return submission;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the worker never became free");
  }

  private OllamaClient.Result submit(String prompt) throws Exception {
    // The model-facing prompt and the canonical prompt are passed in the same order that
    // OllamaClient.interpret takes them.
    OllamaService.Submission submission =
        service.submit(PromptNormalizer.modelPrompt(prompt), PromptNormalizer.canonicalPrompt(prompt));
    assertTrue(submission.accepted());
    return submission.future().get(30, TimeUnit.SECONDS);
  }

  private void configure(String json) throws IOException {
    Files.writeString(configDir.resolve("bratavik-ollama.json"), json);
    service.start(configDir);
  }

  /** A test-only chat endpoint answering a fixed reply, or holding every request until released. */
  private void serve(String reply, boolean hold) throws IOException {
    testServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    testServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    testServer.createContext("/api/chat", exchange -> {
      exchange.getRequestBody().readAllBytes();
      try {
        if (hold) {
          // A held request waits until tearDown opens the latch, or for at most 30 seconds.
          release.await(30, TimeUnit.SECONDS);
        }
      } catch (InterruptedException exception) {
        Thread.currentThread().interrupt();
      }
      byte[] body = reply.getBytes(StandardCharsets.UTF_8);
      // The length given is the byte count of the UTF-8 body, not its character count.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    testServer.start();
    // A held server is configured by its test, which needs its own concurrency and queue settings.
    if (!hold) {
      configure("{\"baseUrl\": \"http://127.0.0.1:" + testServer.getAddress().getPort() + "\"}");
    }
  }
}
