/*
 * Turns a player's prompt into a WorldBlueprint by asking an Ollama server over HTTP. interpret
 * builds a chat body with the model name, stream off, a system message from
 * WorldBlueprintSchema.systemGuidance, the user prompt and the blueprint schema as format. It
 * posts that body to baseUrl plus /api/chat and blocks until the reply arrives. A transport
 * failure, a non-200 status, a reply without message.content or a decoder rejection each becomes a
 * failed Result with an ErrorCode; only a decoded blueprint becomes a success. The config's
 * timeout is used twice: as the connect timeout of the one HttpClient built per instance, and as
 * the limit on each whole request.
 */
package dev.bratavik.ollama;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.bratavik.world.WorldBlueprint;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Sends one non-streaming chat request per prompt and decodes the reply into a blueprint. */
public final class OllamaClient {
  private final OllamaConfig config;
  private final HttpClient http;

  public OllamaClient(OllamaConfig config) {
    this.config = Objects.requireNonNull(config, "config");
    this.http = HttpClient.newBuilder().connectTimeout(config.requestTimeout()).build();
  }

  /** Blocks the calling worker; an interrupt (a cancel) ends the request as CANCELLED. */
  public Result interpret(String prompt, String normalizedPrompt) {
    JsonObject body = new JsonObject();
    body.addProperty("model", config.model());
    // With stream false, Ollama sends the whole answer as one JSON object, which the single parse
    // below depends on.
    body.addProperty("stream", false);
    JsonArray messages = new JsonArray();
    messages.add(message("system", WorldBlueprintSchema.systemGuidance()));
    messages.add(message("user", prompt));
    body.add("messages", messages);
    // format carries the schema, so the model's content is held to the shape that
    // OllamaWorldBlueprintDecoder then checks.
    body.add("format", WorldBlueprintSchema.create());
    HttpRequest request =
        HttpRequest.newBuilder(URI.create(config.baseUrl() + "/api/chat"))
            .timeout(config.requestTimeout())
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
            .build();

    HttpResponse<String> response;
    try {
      response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    } catch (InterruptedException exception) {
      // Setting the interrupt flag again lets the code that owns the worker still see the cancel
      // after this method returns.
      Thread.currentThread().interrupt();
      return Result.failure(ErrorCode.CANCELLED, "Ollama request interrupted");
    } catch (HttpTimeoutException exception) {
      return Result.failure(ErrorCode.TIMEOUT, "Ollama did not answer within " + config.requestTimeout());
    } catch (IOException exception) {
      return Result.failure(
          ErrorCode.UNAVAILABLE, "Ollama is not reachable at " + config.baseUrl() + ": " + exception);
    }
    if (response.statusCode() != 200) {
      // The server's body goes into the detail text, so the status and any error text Ollama sent
      // reach the log.
      return Result.failure(
          ErrorCode.HTTP_ERROR, "Ollama answered " + response.statusCode() + ": " + response.body());
    }

    String content;
    try {
      // A body that is not an object makes getAsJsonObject throw IllegalStateException. A missing
      // message returns null, so the next get throws NullPointerException. All of these are caught
      // below as INVALID_RESPONSE. A missing or JSON-null content becomes null and is left to the
      // decoder to reject.
      JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
      JsonElement text = reply.getAsJsonObject("message").get("content");
      content = text == null || text.isJsonNull() ? null : text.getAsString();
    } catch (JsonParseException | IllegalStateException | ClassCastException | NullPointerException exception) {
      return Result.failure(ErrorCode.INVALID_RESPONSE, "Ollama reply is not a chat response");
    }
    // The seed is a placeholder: UniverseManager.getOrCreate replaces it with the universe's
    // identity seed.
    OllamaWorldBlueprintDecoder.DecodeResult decoded =
        OllamaWorldBlueprintDecoder.decode(content, normalizedPrompt, 0L);
    if (!decoded.isSuccess()) {
      // Only the first of the decoder's errors reaches the detail, joined as code, field and
      // message.
      OllamaWorldBlueprintDecoder.ValidationError first = decoded.errors().get(0);
      return Result.failure(
          ErrorCode.INVALID_RESPONSE,
          first.code() + " " + first.field() + ": " + first.message());
    }
    return Result.success(decoded.blueprint());
  }

  /**
   * Builds one chat message in the role-and-content shape that the chat endpoint reads.
   */
  private static JsonObject message(String role, String content) {
    JsonObject message = new JsonObject();
    message.addProperty("role", role);
    message.addProperty("content", content);
    return message;
  }

  /**
   * Each code carries a message key. CONFIG_ERROR, UNAVAILABLE and HTTP_ERROR share create_failed,
   * so players see the same text for all three, and only Error.detail tells them apart.
   */
  public enum ErrorCode {
    CANCELLED("message.bratavik.ollama.cancelled"),
    CONFIG_ERROR("message.bratavik.create_failed"),
    INVALID_RESPONSE("message.bratavik.ollama.invalid_response"),
    BUSY("message.bratavik.ollama.busy"),
    TIMEOUT("message.bratavik.ollama.timeout"),
    UNAVAILABLE("message.bratavik.create_failed"),
    HTTP_ERROR("message.bratavik.create_failed");

    private final String messageKey;

    ErrorCode(String messageKey) {
      this.messageKey = messageKey;
    }
  }

  /**
   * messageKey reads the enum's private field, which is allowed because both types are nested in
   * OllamaClient.
   */
  public record Error(ErrorCode code, String detail) {
    public String messageKey() {
      return code.messageKey;
    }
  }

  /** Exactly one of blueprint and error is set. */
  public record Result(WorldBlueprint blueprint, Error error) {
    public static Result success(WorldBlueprint blueprint) {
      return new Result(Objects.requireNonNull(blueprint, "blueprint"), null);
    }

    public static Result failure(ErrorCode code, String detail) {
      return new Result(null, new Error(code, detail));
    }

    /**
     * Success is judged by blueprint alone; this holds because success refuses a null blueprint
     * and failure always sets it to null.
     */
    public boolean isSuccess() {
      return blueprint != null;
    }
  }
}
