// Stand-in for the host class MinecraftServer (Minecraft 1.20.1): its levels, players and tick, with Forge's
// tick events posted around each level's tick. Work handed to it runs at the start of its next tick.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Path worldFolder;
    private final long seed;
    private final long startTime;
    private final Consumer<String> events;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    /** A world folder's saved seed and time win over the given seed. */
    public MinecraftServer(Path worldFolder, long newWorldSeed, Consumer<String> events) {
        this.worldFolder = worldFolder;
        this.events = events;
        CompoundTag saved = readLevelData();
        this.seed = saved.m_128441_("Seed") ? saved.m_128454_("Seed") : newWorldSeed;
        this.startTime = saved.m_128454_("Time");
    }

    public Path worldFolder() {
        return worldFolder;
    }

    public long seed() {
        return seed;
    }

    public void addLevel(ServerLevel level) {
        level.setGameTime(startTime);
        levels.put(level.m_46472_(), level);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel */
    public @Nullable ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        // Returns a copy, whereas Minecraft's getAllLevels returns the live values view of its
        // level map.
        return List.copyOf(levels.values());
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    private synchronized Runnable nextTask() {
        return tasks.poll();
    }

    /** A sound or particle the levels sent, for the console. */
    public void report(String event) {
        events.accept(event);
    }

    public void tick() {
        tickCount++;
        Runnable task;
        while ((task = nextTask()) != null) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Writes the seed, the time, every level's entities and the saved data. */
    public void save() {
        CompoundTag data = new CompoundTag();
        data.m_128356_("Seed", seed);
        data.m_128356_("Time", m_129783_().m_46467_());
        try {
            NbtIo.writeCompressed(data, worldFolder.resolve("level.dat"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (ServerLevel level : m_129785_()) {
            level.save();
        }
    }

    private CompoundTag readLevelData() {
        Path file = worldFolder.resolve("level.dat");
        try {
            return Files.exists(file) ? NbtIo.readCompressed(file) : new CompoundTag();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
