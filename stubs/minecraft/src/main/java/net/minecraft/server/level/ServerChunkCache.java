// Stand-in for the host class ServerChunkCache (Minecraft 1.20.1): the chunks of one server level. A chunk
// that is asked for and missing is generated through the level's generator; region tickets have their
// chunks generated on the level's next tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.biome.BiomeManager;

import org.jetbrains.annotations.Nullable;

public class ServerChunkCache extends ChunkSource {
    /** Chunks generated around each player, in chunks each way. */
    private static final int PLAYER_RADIUS = 2;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final StructureManager structures = new StructureManager();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Ticket, Integer> tickets = new LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    @Override
    public @Nullable LevelChunk m_7131_(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        return chunk != null && chunk.status() == LevelChunk.Status.FULL ? chunk : null;
    }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        // Adding the same ticket twice counts it twice here, so it takes two removals; Minecraft
        // keeps a single copy, which one removal drops.
        tickets.merge(new Ticket(type, pos, radius, value), 1, Integer::sum);
    }

    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.computeIfPresent(new Ticket(type, pos, radius, value), (ticket, count) -> count > 1 ? count - 1 : null);
    }

    /** Generates what tickets and players ask for. */
    public void tick() {
        for (Ticket ticket : new ArrayList<>(tickets.keySet())) {
            loadAround(ticket.pos.f_45578_, ticket.pos.f_45579_, ticket.radius);
        }
        for (ServerPlayer player : level.m_6907_()) {
            // Minecraft loads chunks around players out to the server's view distance, not a fixed
            // radius of two.
            loadAround(player.m_146903_() >> 4, player.m_146907_() >> 4, PLAYER_RADIUS);
        }
    }

    private void loadAround(int chunkX, int chunkZ, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                getChunk(chunkX + dx, chunkZ + dz);
            }
        }
    }

    /** The chunk, fully generated first if it is not yet. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = noiseChunk(x, z);
        if (chunk.status() == LevelChunk.Status.FULL) {
            return chunk;
        }
        List<LevelChunk> region = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                region.add(noiseChunk(x + dx, z + dz));
            }
        }
        WorldGenRegion worldGenRegion = new WorldGenRegion(level, chunk, region);
        chunk.setStatus(LevelChunk.Status.FULL);
        generator.m_213609_(worldGenRegion, chunk, structures);
        generator.m_6929_(worldGenRegion);
        return chunk;
    }

    /** The chunk filled from noise and surfaced, without decoration yet. */
    private LevelChunk noiseChunk(int x, int z) {
        LevelChunk chunk = chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(new ChunkPos(x, z), level));
        if (chunk.status() == LevelChunk.Status.EMPTY) {
            chunk.setStatus(LevelChunk.Status.NOISE);
            generator.m_213974_(Runnable::run, new Blender(), randomState, structures, chunk).join();
            WorldGenRegion own = new WorldGenRegion(level, chunk, List.of(chunk));
            generator.m_214194_(own, structures, randomState, chunk);
            generator.m_213679_(own, level.m_7328_(), randomState, new BiomeManager(), structures, chunk, GenerationStep.Carving.AIR);
        }
        return chunk;
    }

    private record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value) {
        Ticket {
            Objects.requireNonNull(value, "value");
        }
    }
}
