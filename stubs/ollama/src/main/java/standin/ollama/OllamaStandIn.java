/*
 * A stand-in for the Ollama model server, which cannot be installed here. It answers the chat
 * endpoint (POST /api/chat, non-streaming, with a JSON-schema "format") that the mod's
 * OllamaClient calls. The reply is computed from the request's schema, system guidance and the
 * player's prompt by BlueprintComposer; nothing is canned.
 */
package standin.ollama;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Serves Ollama's chat endpoint on 127.0.0.1 until closed. */
public final class OllamaStandIn implements AutoCloseable {
  public static final int DEFAULT_PORT = 11434;
  private static final String CHAT_PATH = "/api/chat";
  private static final int MAX_BODY_BYTES = 1 << 20;
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private final HttpServer server;
  private final ExecutorService executor;
  private final AtomicBoolean closed = new AtomicBoolean();

  private OllamaStandIn(HttpServer server, ExecutorService executor) {
    this.server = server;
    this.executor = executor;
  }

  /**
   * Binds 127.0.0.1 on the given port (0 picks a free one) and starts serving.
   *
   * @throws IOException if the port cannot be bound
   */
  public static OllamaStandIn start(int port) throws IOException {
    if (port < 0 || port > 65535) {
      throw new IllegalArgumentException("port must be between 0 and 65535: " + port);
    }
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    ExecutorService executor =
        Executors.newFixedThreadPool(
            4,
            task -> {
              Thread thread = new Thread(task, "ollama-standin");
              thread.setDaemon(true);
              return thread;
            });
    OllamaStandIn standIn = new OllamaStandIn(server, executor);
    server.createContext("/", standIn::handle);
    server.setExecutor(executor);
    server.start();
    return standIn;
  }

  /** The port actually bound. */
  public int port() {
    return server.getAddress().getPort();
  }

  /** Stops serving; calling it again does nothing. */
  @Override
  public void close() {
    if (closed.compareAndSet(false, true)) {
      server.stop(0);
      executor.shutdownNow();
    }
  }

  /** Usage: {@code java standin.ollama.OllamaStandIn [--port N]}; runs until killed. */
  public static void main(String[] args) throws Exception {
    int port = DEFAULT_PORT;
    if (args.length == 2 && args[0].equals("--port")) {
      try {
        port = Integer.parseInt(args[1]);
      } catch (NumberFormatException exception) {
        port = -1;
      }
    } else if (args.length != 0) {
      port = -1;
    }
    if (port < 0 || port > 65535) {
      System.err.println("usage: OllamaStandIn [--port N]   (default port " + DEFAULT_PORT + ")");
      System.exit(2);
    }
    OllamaStandIn standIn = start(port);
    Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
    System.out.println("Ollama stand-in listening on http://127.0.0.1:" + standIn.port());
    Thread.currentThread().join();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      // Any path other than the chat endpoint gets a 404 here, while Ollama also serves other
      // routes such as /api/generate and /api/tags, and answers GET on the root path with a
      // plain-text running message.
      if (!CHAT_PATH.equals(path)) {
        sendError(exchange, 404, "not found: " + path);
      } else if (!"POST".equals(exchange.getRequestMethod())) {
        exchange.getResponseHeaders().set("Allow", "POST");
        sendError(exchange, 405, "method not allowed: " + exchange.getRequestMethod());
      } else {
        byte[] body = readBody(exchange.getRequestBody());
        if (body == null) {
          sendError(exchange, 413, "request body exceeds " + MAX_BODY_BYTES + " bytes");
        } else {
          chat(exchange, new String(body, StandardCharsets.UTF_8));
        }
      }
    } catch (RuntimeException exception) {
      sendError(exchange, 500, "internal error: " + exception);
    } finally {
      exchange.close();
    }
  }

  private void chat(HttpExchange exchange, String body) throws IOException {
    ChatRequest request;
    JsonObject content;
    try {
      request = ChatRequest.parse(body);
      content = BlueprintComposer.compose(request.format, request.guidance, request.prompt);
    } catch (IllegalArgumentException exception) {
      sendError(exchange, 400, exception.getMessage());
      return;
    }
    JsonObject message = new JsonObject();
    message.addProperty("role", "assistant");
    message.addProperty("content", GSON.toJson(content));
    JsonObject reply = new JsonObject();
    // Any non-blank model name is echoed back and answered, whereas Ollama looks the model up and
    // replies with an error when it has not been pulled. The reply also leaves out the timing and
    // token-count fields that Ollama adds to a finished non-streaming reply.
    reply.addProperty("model", request.model);
    reply.addProperty("created_at", Instant.now().toString());
    reply.add("message", message);
    reply.addProperty("done", true);
    reply.addProperty("done_reason", "stop");
    send(exchange, 200, reply);
  }

  /** Reads the whole body, or returns null if it is larger than the limit. */
  private static byte[] readBody(InputStream input) throws IOException {
    byte[] body = input.readNBytes(MAX_BODY_BYTES + 1);
    return body.length > MAX_BODY_BYTES ? null : body;
  }

  private static void sendError(HttpExchange exchange, int status, String reason) throws IOException {
    JsonObject error = new JsonObject();
    error.addProperty("error", reason);
    send(exchange, status, error);
  }

  private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
    byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  /** The parts of an Ollama chat request the stand-in uses; parse rejects anything else with a reason. */
  private static final class ChatRequest {
    final String model;
    final String guidance;
    final String prompt;
    final JsonObject format;

    private ChatRequest(String model, String guidance, String prompt, JsonObject format) {
      this.model = model;
      this.guidance = guidance;
      this.prompt = prompt;
      this.format = format;
    }

    static ChatRequest parse(String body) {
      JsonElement root;
      try (JsonReader reader = new JsonReader(new StringReader(body))) {
        // TypeAdapter.read keeps the reader strict, unlike JsonParser, which turns leniency on.
        root = GSON.getAdapter(JsonElement.class).read(reader);
        if (reader.peek() != JsonToken.END_DOCUMENT) {
          throw new IllegalArgumentException("request body has trailing content after the JSON value");
        }
      } catch (IOException | JsonParseException | IllegalStateException exception) {
        throw new IllegalArgumentException("request body is not valid JSON");
      }
      if (root == null || !root.isJsonObject()) {
        throw new IllegalArgumentException("request body must be a JSON object");
      }
      JsonObject request = root.getAsJsonObject();

      String model = string(request.get("model"));
      if (model == null || model.isBlank()) {
        throw new IllegalArgumentException("model is required");
      }
      // Ollama streams unless told otherwise, so an absent "stream" is a streaming request too.
      JsonElement stream = request.get("stream");
      if (stream == null || !stream.isJsonPrimitive() || !stream.getAsJsonPrimitive().isBoolean()
          || stream.getAsBoolean()) {
        throw new IllegalArgumentException("only non-streaming requests are supported; send \"stream\": false");
      }

      JsonElement messages = request.get("messages");
      if (messages == null || !messages.isJsonArray()) {
        throw new IllegalArgumentException("messages must be an array");
      }
      StringBuilder guidance = new StringBuilder();
      String prompt = null;
      // Only system and user messages are read. System text is joined into the guidance and only
      // the last user message becomes the prompt, whereas Ollama passes the whole conversation,
      // assistant turns included, to the model.
      for (JsonElement element : (JsonArray) messages) {
        String role = element.isJsonObject() ? string(element.getAsJsonObject().get("role")) : null;
        String content = element.isJsonObject() ? string(element.getAsJsonObject().get("content")) : null;
        if (role == null || content == null) {
          throw new IllegalArgumentException("every message needs a string role and content");
        }
        if (role.equals("system")) {
          guidance.append(content).append('\n');
        } else if (role.equals("user")) {
          prompt = content; // the latest user message is the prompt
        }
      }
      if (prompt == null) {
        throw new IllegalArgumentException("messages hold no user message");
      }

      // Ollama treats format as optional and also accepts the plain string "json". Here it is
      // required and must be an object schema with properties.
      JsonElement format = request.get("format");
      if (format == null || !format.isJsonObject()
          || !"object".equals(string(format.getAsJsonObject().get("type")))
          || !(format.getAsJsonObject().get("properties") instanceof JsonObject)) {
        throw new IllegalArgumentException("format must be a JSON schema of type object with properties");
      }
      return new ChatRequest(model, guidance.toString(), prompt, format.getAsJsonObject());
    }

    private static String string(JsonElement element) {
      return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
          ? element.getAsString()
          : null;
    }
  }
}
