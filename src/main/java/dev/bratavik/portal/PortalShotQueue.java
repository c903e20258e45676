/*
 * Defers portal-pair creation for a shot until the target chunk is available. enqueue resolves the
 * selected id to a level and block column, which is either a generated universe or another
 * dimension. It then adds a chunk ticket keyed by a rotating token and stores one Job per player,
 * capped at MAX_JOBS. tick polls each job until the chunk lookup returns a chunk, then calls
 * PortalManager.finishPortalPair and reports its message key. It gives up on player loss, a
 * replaced level or after TIMEOUT_TICKS. Each removal path in tick, cancelAll and clear runs
 * removeTicket, and the ticketAdded flag keeps a ticket from being removed twice.
 */
package dev.bratavik.portal;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.world.UniverseManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Defers projectile portal creation until the target chunk is loaded. */
public final class PortalShotQueue {

    private static final int MAX_JOBS = 16;
    /**
     * Compared against the server tick counter stored in startedTick.
     */
    private static final int TIMEOUT_TICKS = 280;
    /**
     * The same radius must be passed to both adding and removing the ticket so the removal matches
     * the ticket that was added.
     */
    private static final int TICKET_RADIUS = 0;
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * Only ever read through & 0xFFF, so after int overflow the token still stays in 0 to 4095.
     */
    private static int nextTicketToken;

    private PortalShotQueue() {
    }

    public static boolean enqueue(final ServerPlayer player, final String universeId,
                                  final PortalManager.SourceTarget source) {
        final UUID playerId = player.m_20148_();
        // A duplicate request and a full queue share the same shot_busy message.
        if (JOBS.containsKey(playerId) || JOBS.size() >= MAX_JOBS) {
            player.m_5661_(Component.m_237115_("message.bratavik.shot_busy"), true);
            return false;
        }
        final MinecraftServer server = player.m_20194_();
        final UniverseManager universes = UniverseManager.get(server.m_129783_());
        final Target target = resolveTarget(server, universes, universeId);
        if (target == null) {
            player.m_5661_(Component.m_237115_("message.bratavik.no_selected_world"), true);
            return false;
        }

        final int blockX = target.x;
        final int blockZ = target.z;
        // The arithmetic shift floor-divides by 16, so block x = -1 gives chunk -1 and x = 37
        // gives chunk 2.
        final ChunkPos chunk = new ChunkPos(blockX >> 4, blockZ >> 4);
        // The token goes into the ticket key, keeping tickets from consecutive jobs on the same
        // chunk distinct for up to 4096 allocations.
        final BlockPos ticketAnchor = allocateTicketToken(blockX, blockZ);
        final Job job = new Job(
                playerId,
                target,
                source,
                chunk,
                ticketAnchor,
                server.m_129921_());
        try {
            // If adding the ticket throws, no job is stored and ticketAdded stays false, so
            // nothing is removed later.
            target.world.m_7726_().m_8387_(
                    TicketType.f_9447_,
                    chunk,
                    TICKET_RADIUS,
                    ticketAnchor);
        } catch (final RuntimeException exception) {
            RicksPortalGunMod.LOGGER.error(
                    "Could not prepare a portal target chunk for {}",
                    playerId,
                    exception);
            player.m_5661_(Component.m_237115_("message.bratavik.create_failed"), true);
            return false;
        }
        // Set only after the ticket was really added, so removeTicket never removes a ticket that
        // does not exist.
        job.ticketAdded = true;
        JOBS.put(playerId, job);
        return true;
    }

    /**
     * removeTicket runs before each iterator removal, so finished, failed and thrown jobs all
     * release their chunk ticket.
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
                        "Portal shot failed for player {}",
                        job.playerUuid,
                        exception);
                notifyFailure(server, job, "message.bratavik.create_failed");
                remove = true;
            }
            if (remove) {
                removeTicket(job);
                iterator.remove();
            }
        }
    }

    public static void cancelAll(final UUID playerUuid) {
        final Job job = JOBS.remove(playerUuid);
        if (job != null) {
            removeTicket(job);
        }
    }

    public static void clear() {
        JOBS.values().forEach(PortalShotQueue::removeTicket);
        JOBS.clear();
    }

    private static boolean tickJob(final MinecraftServer server, final Job job) {
        final ServerPlayer player = server.m_6846_().m_11259_(job.playerUuid);
        // A missing player ends the job silently; the caller still removes the ticket.
        if (player == null || player.m_9232_()) {
            return true;
        }
        // If the server's level under this key is no longer the same object, the stored level is
        // stale and the job fails.
        if (server.m_129880_(job.target.world.m_46472_()) != job.target.world) {
            notifyFailure(server, job, "message.bratavik.missing_dimension");
            return true;
        }
        if (server.m_129921_() - job.startedTick >= TIMEOUT_TICKS) {
            notifyFailure(server, job, "message.bratavik.create_failed");
            return true;
        }
        // A null chunk from m_7131_ means the chunk is not ready yet, so the job waits until the
        // timeout.
        if (job.target.world.m_7726_().m_7131_(
                job.chunkPos.f_45578_,
                job.chunkPos.f_45579_) == null) {
            return false;
        }
        final PortalManager.CreationResult result = PortalManager.finishPortalPair(
                player,
                job.target.world,
                job.sourceTarget,
                job.target.x,
                job.target.z,
                job.target.yHint);
        // Sends the result's key whether creation succeeded or failed.
        player.m_5661_(Component.m_237115_(result.messageKey()), true);
        return true;
    }

    private static void notifyFailure(final MinecraftServer server,
                                      final Job job,
                                      final String messageKey) {
        final ServerPlayer player = server.m_6846_().m_11259_(job.playerUuid);
        if (player != null && !player.m_9232_()) {
            player.m_5661_(Component.m_237115_(messageKey), true);
        }
    }

    private static void removeTicket(final Job job) {
        if (!job.ticketAdded) {
            return;
        }
        // The flag is cleared before the removal attempt, so a throwing removal is logged once and
        // never retried.
        job.ticketAdded = false;
        try {
            job.target.world.m_7726_().m_8438_(
                    TicketType.f_9447_,
                    job.chunkPos,
                    TICKET_RADIUS,
                    job.ticketToken);
        } catch (final RuntimeException exception) {
            RicksPortalGunMod.LOGGER.warn(
                    "Could not remove projectile portal ticket for {}",
                    job.playerUuid,
                    exception);
        }
    }

    private static BlockPos allocateTicketToken(final int blockX, final int blockZ) {
        // Ticket dedupe is keyed by this value, so rotate across the 12-bit token space.
        final int token = nextTicketToken++ & 0xFFF;
        // Stores the token in the y slot of the anchor, so x and z stay the target column.
        return new BlockPos(blockX, token, blockZ);
    }

    private static Target resolveTarget(final MinecraftServer server,
                                        final UniverseManager universes,
                                        final String targetId) {
        // A universe id wins over a dimension key: the target is the generated world four blocks
        // past the universe center on x and z, with the height taken from the heightmap.
        final UniverseManager.Universe universe = universes.findById(targetId);
        if (universe != null) {
            final ServerLevel generated = server.m_129880_(RicksPortalGunMod.GENERATED_WORLD);
            return generated == null
                    ? null
                    : new Target(
                            generated,
                            universe.centerX() + 4,
                            Integer.MIN_VALUE,
                            universe.centerZ() + 4);
        }
        final ResourceKey<Level> world = UniverseManager.dimensionKeyForTarget(targetId);
        // The generated world is reachable only through a universe id, never by its dimension key.
        if (world == null || RicksPortalGunMod.GENERATED_WORLD.equals(world)) {
            return null;
        }
        final ServerLevel level = server.m_129880_(world);
        if (level == null) {
            return null;
        }
        // Spawn always comes from the level returned by server.m_129783_(), whatever the target
        // world is.
        final BlockPos spawn = server.m_129783_().m_220360_();
        if (Level.f_46428_.equals(world)) {
            return new Target(level, spawn.m_123341_(), Integer.MIN_VALUE, spawn.m_123343_());
        }
        if (Level.f_46429_.equals(world)) {
            // Spawn x and z are floor-divided by 8 with a fixed y of 64, so spawn x of -12 gives
            // -2, not -1.
            return new Target(
                    level,
                    Math.floorDiv(spawn.m_123341_(), 8),
                    64,
                    Math.floorDiv(spawn.m_123343_(), 8));
        }
        if (Level.f_46430_.equals(world)) {
            // Fixed column (100, 0) with y hint 50.
            return new Target(level, 100, 50, 0);
        }
        // Any other dimension uses the spawn column with the height from its heightmap.
        return new Target(level, spawn.m_123341_(), Integer.MIN_VALUE, spawn.m_123343_());
    }

    /**
     * yHint of Integer.MIN_VALUE tells finishPortalPair to use the heightmap.
     */
    private record Target(ServerLevel world, int x, int yHint, int z) {
    }

    /**
     * One per player; ticketAdded is the only mutable field and tracks whether the chunk ticket is
     * still held.
     */
    private static final class Job {

        private final UUID playerUuid;
        private final Target target;
        private final PortalManager.SourceTarget sourceTarget;
        private final ChunkPos chunkPos;
        private final BlockPos ticketToken;
        private final int startedTick;
        private boolean ticketAdded;

        private Job(final UUID playerUuid,
                    final Target target,
                    final PortalManager.SourceTarget sourceTarget,
                    final ChunkPos chunkPos,
                    final BlockPos ticketToken,
                    final int startedTick) {
            this.playerUuid = playerUuid;
            this.target = target;
            this.sourceTarget = sourceTarget;
            this.chunkPos = chunkPos;
            this.ticketToken = ticketToken;
            this.startedTick = startedTick;
        }
    }
}
