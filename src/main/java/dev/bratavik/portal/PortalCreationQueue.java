/*
 * Holds at most one pending universe-creation job per player in a static insertion-ordered map,
 * capped at MAX_JOBS entries across all players. enqueue either attaches an already existing
 * universe found by prompt, seed and interpreter id, or submits the prompt to the Ollama service
 * and stores the returned submission. tick polls every job and drops each one once it finishes,
 * fails, times out or loses its player, where finishing selects the universe and sends status plus
 * catalog, and failing cancels the submission and sends a failure status. cancel, cancelAll and
 * clear remove jobs without any message and cancel their pending submissions. The map has no
 * locking, so every entry point relies on being called from one thread.
 */
package dev.bratavik.portal;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.network.ModNetworking;
import dev.bratavik.ollama.OllamaClient;
import dev.bratavik.ollama.OllamaService;
import dev.bratavik.registry.ModItems;
import dev.bratavik.world.PromptNormalizer;
import dev.bratavik.world.UniverseManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Tracks one cancelable server-thread job per player that joins interpretation and universe creation. */
public final class PortalCreationQueue {

    /**
     * Global cap across all players; enqueue answers with the busy message once this many jobs are
     * stored.
     */
    public static final int MAX_JOBS = 16;
    /**
     * Measured from Job construction with System.nanoTime differences, so wall-clock changes do
     * not shorten or extend the 320 second limit.
     */
    private static final long INTERPRET_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(320L);
    /**
     * Keyed by player UUID, which is what limits each player to one job; insertion order makes
     * tick visit jobs in the order they were enqueued.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();

    private PortalCreationQueue() {
    }

    /** Prepares prompt inputs before asynchronous submission. */
    public static EnqueueResult enqueue(final ServerPlayer player, final int requestId, final String rawPrompt) {
        final UUID playerUuid = player.m_20148_();
        // Checked before the size cap, so a player who already has a job gets the cooldown message
        // even when the queue is full.
        if (JOBS.containsKey(playerUuid)) {
            return EnqueueResult.failure("message.bratavik.cooldown");
        }
        if (JOBS.size() >= MAX_JOBS) {
            return EnqueueResult.failure("message.bratavik.ollama.busy");
        }
        final MinecraftServer server = player.m_20194_();
        // displayPrompt is both the model prompt and the lookup key for existing universes, while
        // canonicalPrompt is only handed to submit.
        final String displayPrompt = PromptNormalizer.modelPrompt(rawPrompt);
        final String canonicalPrompt = PromptNormalizer.canonicalPrompt(rawPrompt);
        // The seed and interpreter id are captured now so that the second lookup in tickJob uses
        // the same key as this one.
        final long seed = server.m_129783_().m_7328_();
        final String interpreterId = RicksPortalGunMod.OLLAMA.interpreterId();
        final Job job = new Job(playerUuid, requestId, displayPrompt, seed, interpreterId);

        // Reuse an existing universe for this prompt without asking Ollama again.
        final UniverseManager universes = UniverseManager.get(server.m_129783_());
        final UniverseManager.Universe existing =
                universes.findExisting(displayPrompt, seed, interpreterId);
        // A ready job carries no submission; the next tick finishes it, but only after re-checking
        // that the player is present and still holding the gun.
        if (existing != null) {
            job.readyUniverse = existing;
            JOBS.put(playerUuid, job);
            return EnqueueResult.queued();
        }

        final OllamaService.Submission submission =
                RicksPortalGunMod.OLLAMA.submit(displayPrompt, canonicalPrompt);
        // A rejected submission stores no job, so the player can retry right away.
        if (!submission.accepted()) {
            return EnqueueResult.failure(rejectedMessageKey(submission));
        }
        job.submission = submission;
        JOBS.put(playerUuid, job);
        return EnqueueResult.queued();
    }

    /**
     * Uses an explicit iterator so finished jobs are removed in place while iterating. A
     * RuntimeException from one job is logged, turned into a create_failed status and that job is
     * dropped, so the remaining jobs still get their tick.
     */
    public static void tick(final MinecraftServer server) {
        final Iterator<Job> iterator = JOBS.values().iterator();
        while (iterator.hasNext()) {
            final Job job = iterator.next();
            boolean remove;
            try {
                remove = tickJob(server, job);
            } catch (final RuntimeException exception) {
                RicksPortalGunMod.LOGGER.error(
                        "Universe creation job failed for player {}",
                        job.playerUuid,
                        exception);
                fail(server, job, "message.bratavik.create_failed");
                remove = true;
            }
            if (remove) {
                iterator.remove();
            }
        }
    }

    public static void cancel(final UUID playerUuid, final int expectedRequestId) {
        final Job job = JOBS.get(playerUuid);
        // The request id must match so that a stale cancel for an earlier request cannot remove a
        // newer job from the same player.
        if (job == null || job.requestId != expectedRequestId) {
            return;
        }
        JOBS.remove(playerUuid);
        cleanup(job);
    }

    /**
     * Unlike cancel, this ignores the request id and drops whatever job the player has.
     */
    public static void cancelAll(final UUID playerUuid) {
        final Job job = JOBS.remove(playerUuid);
        if (job != null) {
            cleanup(job);
        }
    }

    public static void clear(final MinecraftServer server) {
        // Cancels every pending submission before the map is emptied.
        JOBS.values().forEach(PortalCreationQueue::cleanup);
        JOBS.clear();
    }

    /**
     * Checks run in a fixed order: player present, gun held, ready universe, submission present,
     * timeout, future done. Because the timeout comes before the done check, a result that arrives
     * after 320 seconds is still reported as a timeout.
     */
    private static boolean tickJob(final MinecraftServer server, final Job job) {
        final ServerPlayer player = server.m_6846_().m_11259_(job.playerUuid);
        // No message is sent here because there is no player to receive it; cleanup only cancels
        // the submission.
        if (player == null || player.m_9232_()) {
            cleanup(job);
            return true;
        }
        if (!isHoldingPortalGun(player)) {
            fail(server, job, "message.bratavik.hold_gun");
            return true;
        }
        if (job.readyUniverse != null) {
            finish(server, player, job, job.readyUniverse);
            return true;
        }
        final OllamaService.Submission submission = job.submission;
        if (submission == null) {
            fail(server, job, "message.bratavik.create_failed");
            return true;
        }
        if (System.nanoTime() - job.interpretationStartedNanos >= INTERPRET_TIMEOUT_NANOS) {
            fail(server, job, "message.bratavik.ollama.timeout");
            return true;
        }
        if (!submission.future().isDone()) {
            // Returning false keeps the job for the next tick.
            return false;
        }
        final OllamaClient.Result result;
        try {
            // After isDone this never blocks; a cancelled future throws CancellationException and
            // a failed one CompletionException, which are mapped to separate message keys.
            result = submission.future().getNow(null);
        } catch (final CancellationException exception) {
            fail(server, job, "message.bratavik.ollama.cancelled");
            return true;
        } catch (final CompletionException exception) {
            RicksPortalGunMod.LOGGER.error(
                    "Ollama request completed exceptionally for player {}", job.playerUuid, exception);
            fail(server, job, "message.bratavik.ollama.invalid_response");
            return true;
        }
        // Clearing the field means a later cleanup will not call cancel on a submission that has
        // already completed.
        job.submission = null;
        if (result == null || !result.isSuccess()) {
            // A null result or one without an error falls back to invalid_response; otherwise the
            // error's own key is shown and its code and detail are logged.
            final String messageKey = result == null || result.error() == null
                    ? "message.bratavik.ollama.invalid_response"
                    : result.error().messageKey();
            if (result != null && result.error() != null) {
                RicksPortalGunMod.LOGGER.warn(
                        "Ollama interpretation failed for player {}: {} ({})",
                        job.playerUuid,
                        result.error().code(),
                        result.error().detail());
            }
            fail(server, job, messageKey);
            return true;
        }

        // Another job may have created this universe while Ollama was working.
        final UniverseManager universes = UniverseManager.get(server.m_129783_());
        // findExisting is tried first so that two jobs for the same prompt, seed and interpreter
        // end up in one universe; only a miss creates a new one from the blueprint.
        UniverseManager.Universe universe =
                universes.findExisting(job.prompt, job.levelSeed, job.interpreterId);
        if (universe == null) {
            universe = universes.getOrCreate(
                    job.prompt,
                    result.blueprint(),
                    job.levelSeed,
                    job.interpreterId);
        }
        finish(server, player, job, universe);
        return true;
    }

    /** Selects the universe for the player and sends the status and the updated catalog. */
    private static void finish(final MinecraftServer server, final ServerPlayer player,
                               final Job job, final UniverseManager.Universe universe) {
        // The universe is selected under the player's UUID before the success status and catalog
        // are sent.
        UniverseManager.get(server.m_129783_()).selectUniverse(player.m_20148_(), universe.id());
        ModNetworking.sendStatus(player, job.requestId, true, "message.bratavik.world_saved");
        ModNetworking.sendCatalog(player, false);
    }

    /** Reads the error message of a rejected submission, falling back to the busy message. */
    private static String rejectedMessageKey(final OllamaService.Submission submission) {
        // Never blocks: a rejected submission may already carry an error result whose key is
        // shown; no result, no error or a cancelled or failed future all map to the busy message.
        try {
            final OllamaClient.Result result = submission.future().getNow(null);
            if (result == null || result.error() == null) {
                return "message.bratavik.ollama.busy";
            }
            return result.error().messageKey();
        } catch (final CancellationException | CompletionException ignored) {
            return "message.bratavik.ollama.busy";
        }
    }

    private static void fail(final MinecraftServer server, final Job job, final String messageKey) {
        // Runs cleanup before the player lookup, so the submission is cancelled even when the
        // player is gone and no status can be sent.
        cleanup(job);
        final ServerPlayer player = server.m_6846_().m_11259_(job.playerUuid);
        if (player != null && !player.m_9232_()) {
            ModNetworking.sendStatus(player, job.requestId, false, messageKey);
        }
    }

    private static void cleanup(final Job job) {
        // The field is cleared before cancel, so repeated cleanup calls on one job cancel at most
        // once.
        final OllamaService.Submission submission = job.submission;
        job.submission = null;
        if (submission != null) {
            submission.cancel();
        }
    }

    private static boolean isHoldingPortalGun(final ServerPlayer player) {
        // Either hand counts: the gun may sit in the item from m_21205_ or from m_21206_.
        return player.m_21205_().m_150930_(ModItems.PORTAL_GUN.get())
                || player.m_21206_().m_150930_(ModItems.PORTAL_GUN.get());
    }

    /**
     * messageKey is empty on success and holds a translation key on failure.
     */
    public record EnqueueResult(boolean accepted, String messageKey) {

        public static EnqueueResult queued() {
            return new EnqueueResult(true, "");
        }

        public static EnqueueResult failure(final String messageKey) {
            return new EnqueueResult(false, messageKey);
        }
    }

    /**
     * Stored jobs always have exactly one of submission or readyUniverse set by enqueue; tickJob
     * later sets submission to null once its result is read.
     */
    private static final class Job {

        private final UUID playerUuid;
        private final int requestId;
        /**
         * Holds the display prompt from enqueue, which is the universe lookup key.
         */
        private final String prompt;
        private final long levelSeed;
        private final String interpreterId;
        /**
         * Starts at construction, so time spent before submission counts toward the timeout;
         * ready-universe jobs finish before the timeout is checked.
         */
        private final long interpretationStartedNanos = System.nanoTime();
        private OllamaService.Submission submission;
        private UniverseManager.Universe readyUniverse;

        private Job(final UUID playerUuid,
                    final int requestId,
                    final String prompt,
                    final long levelSeed,
                    final String interpreterId) {
            this.playerUuid = playerUuid;
            this.requestId = requestId;
            this.prompt = prompt;
            this.levelSeed = levelSeed;
            this.interpreterId = interpreterId;
        }
    }
}
