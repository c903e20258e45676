// Stand-in for the host class ServerLevel (Minecraft 1.20.1): a dimension on the server. Each tick it
// generates the chunks tickets and players need, ticks and ages its entities, drops removed ones, despawns
// far mobs and now and then spawns creatures near players from its generator's spawn lists.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final int NATURAL_SPAWN_INTERVAL = 200;
    private static final int NATURAL_SPAWN_CAP = 8;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final Path folder;
    private final long seed;
    private final BlockPos spawn;
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Random random;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height, ChunkGenerator generator,
                       long seed, BlockPos spawn, Path folder) {
        super(dimension, false, minY, height);
        this.server = server;
        this.seed = seed;
        this.spawn = spawn;
        this.folder = folder;
        this.random = new Random(seed ^ dimension.m_135782_().hashCode());
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return spawn;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) {
            return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        }
        return chunkSource.getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_8055_(pos);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, so no neighbour updates or client syncing happen; Minecraft
        // decides both from these flags.
        return chunkSource.getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_6978_(pos, state, false) != null;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // Minecraft returns the minimum build height when the chunk is not loaded; here the chunk
        // is generated first.
        return chunkSource.getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        // A fixed instance here; Minecraft derives it from the difficulty, the day time, the moon
        // phase and the chunk's inhabited time.
        return DifficultyInstance.NORMAL;
    }

    @Override
    public boolean m_7967_(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.m_20148_()) != null) {
            return false;
        }
        entity.setLevel(this);
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        } else {
            entities.add(entity);
        }
        return true;
    }

    public void addPlayer(ServerPlayer player) {
        m_7967_(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public @Nullable Entity getEntity(UUID uuid) {
        for (Entity entity : allEntities()) {
            if (entity.m_20148_().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(players);
        all.addAll(entities);
        return all;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        // A copy, whereas Minecraft's players() returns the level's live list.
        return List.copyOf(players);
    }

    @Override
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only reported to the console; Minecraft sends a sound packet to nearby players other
        // than the excepted one.
        server.report("sound " + sound + " at " + pos);
    }

    /** sendParticles to every player */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        server.report(String.format(Locale.ROOT, "particles %s x%d at (%.1f, %.1f, %.1f)", particle, count, x, y, z));
        // Counts every player regardless of distance; Minecraft counts only the players the packet
        // reached, within 32 blocks.
        return players.size();
    }

    /** sendParticles to one player */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean longDistance, double x,
                                                       double y, double z, int count, double dx, double dy, double dz,
                                                       double speed) {
        server.report(String.format(Locale.ROOT, "particles %s x%d for %s", particle, count, player.m_36316_().getName()));
        // Always true here; Minecraft returns false when the player is beyond 32 blocks, or beyond
        // 512 with longDistance.
        return true;
    }

    public void tick() {
        // Weather, day time and block and fluid ticks do not advance here as they do in Minecraft.
        gameTime++;
        chunkSource.tick();
        for (ServerPlayer player : List.copyOf(players)) {
            player.f_19797_++;
            player.m_8119_();
        }
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.f_19797_++;
                entity.m_8119_();
            }
        }
        despawnFarMobs();
        if (gameTime % NATURAL_SPAWN_INTERVAL == 0) {
            spawnNaturally();
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Mobs that may despawn are removed when every player of the level is far, as the host's despawn check does. */
    private void despawnFarMobs() {
        if (players.isEmpty()) {
            return;
        }
        for (Entity entity : entities) {
            if (entity instanceof Mob mob && !mob.isRemoved()) {
                double nearest = players.stream().mapToDouble(player -> player.m_20182_().distanceTo(mob.m_20182_()))
                        .min().orElse(Double.MAX_VALUE);
                // Only the far check of Minecraft's despawn; mobs idling between 32 and 128 blocks
                // away are not randomly despawned here.
                if (nearest > 128.0D && mob.m_6785_(nearest * nearest)) {
                    mob.m_146870_();
                }
            }
        }
    }

    /** One try per player and mob category: a group from the generator's spawn list, 24 to 40 blocks away. */
    private void spawnNaturally() {
        ChunkGenerator generator = chunkSource.getGenerator();
        for (ServerPlayer player : List.copyOf(players)) {
            for (MobCategory category : MobCategory.values()) {
                if (category == MobCategory.MISC || m_6443_(Mob.class, player.m_20191_().m_82400_(64.0D),
                        mob -> mob.getType().m_20674_() == category).size() >= NATURAL_SPAWN_CAP) {
                    continue;
                }
                double angle = random.nextDouble() * Math.PI * 2.0D;
                int distance = 24 + random.nextInt(17);
                int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * distance);
                int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * distance);
                boolean water = category.name().contains("WATER") || category == MobCategory.AXOLOTLS;
                int y = m_6924_(water ? Heightmap.Types.OCEAN_FLOOR : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos pos = new BlockPos(x, y, z);
                Holder<Biome> biome = generator.getBiomeSource().biomeAt(x, y, z);
                WeightedRandomList<MobSpawnSettings.SpawnerData> spawns =
                        generator.m_223133_(biome, new StructureManager(), category, pos);
                spawns.getRandom(random).ifPresent(data -> spawnGroup(data, pos, water));
            }
        }
    }

    private void spawnGroup(MobSpawnSettings.SpawnerData data, BlockPos pos, boolean water) {
        int count = data.minCount + random.nextInt(Math.max(1, data.maxCount - data.minCount + 1));
        for (int i = 0; i < count; i++) {
            BlockPos at = pos.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
            at = new BlockPos(at.m_123341_(), m_6924_(water ? Heightmap.Types.OCEAN_FLOOR : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.m_123341_(), at.m_123343_()), at.m_123343_());
            // As the host's spawn placements: water mobs in water, the others on a solid block.
            if (water ? !m_6425_(at).m_205070_(net.minecraft.tags.FluidTags.f_13131_) : !m_8055_(at.m_7495_()).blocksMotion()) {
                continue;
            }
            Entity entity = data.type.m_20615_(this);
            if (!(entity instanceof Mob mob)) {
                continue;
            }
            mob.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            if (m_45786_(mob)) {
                mob.m_6518_(this, m_6436_(at), MobSpawnType.NATURAL, null, null);
                m_7967_(mob);
            }
        }
    }

    /** Writes the level's non-player entities and its saved data. */
    public void save() {
        ListTag saved = new ListTag();
        for (Entity entity : entities) {
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.m_7981_(entity.getType());
            if (!entity.isRemoved() && type != null) {
                CompoundTag tag = entity.saveWithoutId(new CompoundTag());
                tag.m_128359_("id", type.toString());
                saved.add(tag);
            }
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Entities", saved);
        try {
            // Minecraft keeps entities in region files under an entities folder, so a world it
            // saved has no entities.dat for loadEntities to read.
            NbtIo.writeCompressed(root, folder.resolve("entities.dat"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        dataStorage.save();
    }

    /** Reads back the entities written by save. */
    public void loadEntities() {
        Path file = folder.resolve("entities.dat");
        if (!Files.exists(file)) {
            return;
        }
        try {
            ListTag saved = NbtIo.readCompressed(file).m_128437_("Entities", 10);
            for (int i = 0; i < saved.size(); i++) {
                CompoundTag tag = saved.m_128728_(i);
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("id")));
                Entity entity = type == null ? null : type.m_20615_(this);
                if (entity != null) {
                    entity.load(tag);
                    m_7967_(entity);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
