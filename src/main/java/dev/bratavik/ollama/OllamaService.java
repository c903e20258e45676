/*
 * Runs prompt-interpretation requests against an OllamaClient on a fixed-size worker pool with a
 * bounded queue, and gives each caller a Submission whose future carries a Result value instead of
 * an exception. start loads the configuration and builds the client and pool, after first tearing
 * down any previous ones. submit wraps each request in a FutureTask and tracks its future in the
 * pending set. stop and close shut the pool down and complete the pending futures as cancelled.
 * Public methods run under the instance lock, while workers touch only the concurrent pending set
 * and the future.
 */
package dev.bratavik.ollama;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Bounded, cancellable, and safe to stop from any lifecycle impulse. */
public final class OllamaService implements AutoCloseable {
  /**
   * Pairs the caller-visible future with the worker task. accepted is false when the service was
   * not running or the queue was full, and in both cases the future is already complete.
   */
  public static final class Submission {
    private final boolean accepted;
    private final CompletableFuture<OllamaClient.Result> future;
    private final java.util.concurrent.Future<?> task;

    private Submission(
        boolean accepted,
        CompletableFuture<OllamaClient.Result> future,
        java.util.concurrent.Future<?> task) {
      this.accepted = accepted;
      this.future = Objects.requireNonNull(future, "future");
      this.task = task;
    }

    /**
     * A rejection has no task, and its future is already done, so cancel returns false.
     */
    private static Submission rejected(OllamaClient.Result result) {
      return new Submission(false, CompletableFuture.completedFuture(result), null);
    }

    public boolean accepted() {
      return accepted;
    }

    public CompletableFuture<OllamaClient.Result> future() {
      return future;
    }

    /** Completes the observable future and stops a still-running request where practicable. */
    public boolean cancel() {
      // A finished future, including any rejection, is left unchanged, so a late cancel never
      // overwrites a real result.
      if (future.isDone()) {
        return false;
      }
      // complete returns false if a worker finished between the isDone check and here, and that
      // value is what cancel reports.
      boolean completed =
          future.complete(
              OllamaClient.Result.failure(
                  OllamaClient.ErrorCode.CANCELLED, "Ollama request cancelled"));
      // The CancellableResultFuture path also removes a still-queued task from the executor, so it
      // never takes a worker. The plain-task fallback only interrupts it.
      if (future instanceof CancellableResultFuture cancellable) {
        cancellable.interruptTask();
      } else if (task != null) {
        task.cancel(true);
      }
      return completed;
    }
  }

  private static final String INTERPRETER_VERSION = WorldBlueprintSchema.VERSION;

  /**
   * Futures not yet completed, so stopLocked can finish queued and running work. Entries leave
   * through the whenComplete callback, the worker's finally block, or the rejection path.
   */
  private final Set<CancellableResultFuture> pending = ConcurrentHashMap.newKeySet();
  private ThreadPoolExecutor executor;
  private OllamaClient client;
  private OllamaConfig config;
  /**
   * Message from the last failed start; reset to null after a successful one.
   */
  private String configError;

  public synchronized void start(Path configDirectory) {
    Objects.requireNonNull(configDirectory, "configDirectory");
    // Stops first, so a restart cancels requests bound to the old pool before the fields are
    // replaced. If loading then fails, the service stays stopped.
    stopLocked();
    try {
      this.config = OllamaConfig.load(configDirectory);
      this.client = new OllamaClient(config);
      // A capacity of 0 means hand-off only. With concurrency 2 and both workers busy, a third
      // execute is rejected at once. Otherwise up to queueCapacity tasks wait.
      BlockingQueue<Runnable> queue =
          config.queueCapacity() == 0
              ? new SynchronousQueue<>()
              : new ArrayBlockingQueue<>(config.queueCapacity());
      // Core size equals maximum size, so the pool never grows past concurrency. AbortPolicy
      // throws RejectedExecutionException on overflow, which submit turns into BUSY.
      this.executor =
          new ThreadPoolExecutor(
              config.concurrency(),
              config.concurrency(),
              0L,
              TimeUnit.MILLISECONDS,
              queue,
              new WorkerThreadFactory(),
              new ThreadPoolExecutor.AbortPolicy());
      this.configError = null;
    } catch (OllamaConfig.ConfigException | RuntimeException exception) {
      this.config = null;
      this.client = null;
      this.executor = null;
      this.configError = safeMessage(exception);
    }
  }

  public synchronized Submission submit(String prompt, String normalizedPrompt) {
    Objects.requireNonNull(prompt, "prompt");
    Objects.requireNonNull(normalizedPrompt, "normalizedPrompt");
    if (executor == null || client == null) {
      String detail = configError == null ? "Ollama service is not running" : configError;
      return Submission.rejected(
          OllamaClient.Result.failure(OllamaClient.ErrorCode.CONFIG_ERROR, detail));
    }

    // Captured in locals so the worker keeps the client and executor from submit time, even if
    // stop or start later replace the fields.
    OllamaClient requestClient = client;
    ThreadPoolExecutor requestExecutor = executor;
    CancellableResultFuture future = new CancellableResultFuture();
    pending.add(future);
    // Covers completions from other threads, such as cancel, stop or the BUSY path, which never
    // run the worker's finally block.
    future.whenComplete((ignored, throwable) -> pending.remove(future));
    Runnable operation =
        () -> {
          try {
            // Skips the model call when the future was completed, for example by cancellation,
            // while the task waited in the queue.
            if (future.isDone()) {
              return;
            }
            // If the future was cancelled mid-request, complete does nothing, so a late result
            // never replaces CANCELLED.
            future.complete(requestClient.interpret(prompt, normalizedPrompt));
          } catch (RuntimeException exception) {
            future.complete(
                OllamaClient.Result.failure(
                    OllamaClient.ErrorCode.INVALID_RESPONSE, safeMessage(exception)));
          } finally {
            pending.remove(future);
          }
        };
    // An explicit FutureTask is passed to execute so that the same object is attached for cancel
    // and ThreadPoolExecutor.remove. remove only finds the exact queued instance.
    java.util.concurrent.FutureTask<Void> task =
        new java.util.concurrent.FutureTask<>(operation, null);
    // Attached before execute, so a cancel racing with queueing can already reach the task.
    future.attach(task, requestExecutor);
    try {
      requestExecutor.execute(task);
      return new Submission(true, future, task);
    } catch (java.util.concurrent.RejectedExecutionException exception) {
      pending.remove(future);
      future.complete(
          OllamaClient.Result.failure(OllamaClient.ErrorCode.BUSY, "Ollama worker queue is full"));
      return new Submission(false, future, null);
    }
  }

  public synchronized String interpreterId() {
    // Without a loaded config, a fixed default model name is used, giving an id such as
    // ollama/<model>/world-blueprint-v4.
    String model = config == null ? "qwen3:4b" : config.model();
    return "ollama/" + model + "/" + INTERPRETER_VERSION;
  }

  public synchronized boolean isRunning() {
    return executor != null && !executor.isShutdown();
  }

  public synchronized String startupError() {
    return configError;
  }

  public synchronized void stop() {
    stopLocked();
  }

  @Override
  public void close() {
    stop();
  }

  /**
   * Callers hold the instance lock. The fields are cleared first, so isRunning and submit see the
   * service as stopped even before shutdown finishes.
   */
  private void stopLocked() {
    ThreadPoolExecutor oldExecutor = executor;
    executor = null;
    client = null;
    config = null;
    if (oldExecutor != null) {
      // shutdownNow interrupts running workers and drains queued tasks. Those tasks' futures are
      // still in pending and are completed below.
      oldExecutor.shutdownNow();
    }
    OllamaClient.Result cancelled =
        OllamaClient.Result.failure(OllamaClient.ErrorCode.CANCELLED, "Ollama service stopped");
    // Each future is completed before its task is interrupted, so the worker's own complete
    // becomes a no-op. The concurrent key set tolerates removals by callbacks during this loop.
    for (CancellableResultFuture future : pending) {
      future.complete(cancelled);
      future.interruptTask();
    }
    pending.clear();
  }

  /**
   * Reduces an exception message to one line of at most 512 characters. A null or blank message
   * falls back to the class's simple name, such as IllegalStateException.
   */
  private static String safeMessage(Throwable throwable) {
    String message = throwable.getMessage();
    if (message == null || message.isBlank()) {
      return throwable.getClass().getSimpleName();
    }
    String singleLine = message.replace('\r', ' ').replace('\n', ' ').trim();
    return singleLine.length() <= 512 ? singleLine : singleLine.substring(0, 512);
  }

  /** Result future that can interrupt and dequeue the worker task running its request. */
  private static final class CancellableResultFuture
      extends CompletableFuture<OllamaClient.Result> {
    /**
     * Volatile because attach runs on the submitting thread, while cancel and stop may run on
     * other threads.
     */
    private volatile java.util.concurrent.FutureTask<?> task;
    private volatile ThreadPoolExecutor executor;

    void attach(java.util.concurrent.FutureTask<?> task, ThreadPoolExecutor executor) {
      this.task = task;
      this.executor = executor;
      // Covers a cancel() that ran before attach, when interruptTask had no task to act on.
      if (isCancelled()) {
        interruptTask();
      }
    }

    void interruptTask() {
      java.util.concurrent.FutureTask<?> current = task;
      if (current != null) {
        // cancel(true) interrupts a running worker. remove then drops an unstarted task from the
        // queue, freeing a slot for new submissions.
        current.cancel(true);
        ThreadPoolExecutor owner = executor;
        if (owner != null) {
          owner.remove(current);
        }
      }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      boolean cancelled = super.cancel(mayInterruptIfRunning);
      if (cancelled && mayInterruptIfRunning) {
        interruptTask();
      }
      return cancelled;
    }
  }

  /**
   * Numbered daemon threads, so workers never keep the JVM alive. Exceptions escaping a task are
   * discarded by the empty handler.
   */
  private static final class WorkerThreadFactory implements ThreadFactory {
    private final AtomicInteger sequence = new AtomicInteger();

    @Override
    public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, "bratavik-ollama-" + sequence.incrementAndGet());
      thread.setDaemon(true);
      thread.setUncaughtExceptionHandler((ignored, throwable) -> {});
      return thread;
    }
  }
}
