// Stand-in for the host class DimensionDataStorage (Minecraft 1.20.1): saved data read from and written to
// data/NAME.dat in the world folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** computeIfAbsent: the cached data, else the saved file loaded, else a new one. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        Path file = file(name);
        T data;
        try {
            data = Files.exists(file) ? loader.apply(NbtIo.readCompressed(file).m_128469_("data")) : factory.get();
        } catch (IOException exception) {
            // A read failure throws here, whereas Minecraft logs it and hands back a new instance
            // from the factory.
            throw new UncheckedIOException("Could not read " + file, exception);
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.m_77764_()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                NbtIo.writeCompressed(root, file(entry.getKey()));
            } catch (IOException exception) {
                // A write failure throws here, whereas Minecraft logs it; Minecraft also stores a
                // DataVersion next to data, which this stub omits.
                throw new UncheckedIOException("Could not write " + file(entry.getKey()), exception);
            }
            data.setDirty(false);
        }
    }

    private Path file(String name) {
        return folder.resolve(name + ".dat");
    }
}
