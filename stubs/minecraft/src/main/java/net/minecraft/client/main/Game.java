// Stand-in game: the host's start (not a Minecraft class). It loads the mods as Forge does, runs a server with
// the overworld, nether, end and the mods' data-pack dimensions, and a client whose one player joins holding
// the configured item. Each method is one thing a player does, and what the player would see goes to `out`.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

public final class Game {
    public static final String PLAYER_NAME = "Player";
    private static final Holder.Reference<Biome> PLAINS = new Holder.Reference<>(Biomes.f_48202_, new Biome(MobSpawnSettings.EMPTY));

    private final Path gameDir;
    private final long seed;
    private final ResourceLocation heldItem;
    private final long tickMillis;
    private final Consumer<String> out;
    private final ModLoader mods;
    private final Minecraft client;
    private final Map<ResourceLocation, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private MinecraftServer server;
    private @Nullable ServerPlayer player;
    private @Nullable GuiGraphics lastFrame;

    /** tickMillis paces the ticks as a server does (50 for 20 a second); 0 runs them back to back. */
    public Game(Path gameDir, long seed, ResourceLocation heldItem, long tickMillis, Consumer<String> out) {
        this.gameDir = gameDir;
        this.seed = seed;
        this.heldItem = heldItem;
        this.tickMillis = tickMillis;
        this.out = out;
        FMLPaths.loadAbsolutePaths(gameDir);
        this.mods = ModLoader.load(out);
        this.client = new Minecraft(out);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(client.font());
        mods.renderers().forEach((type, provider) ->
                renderers.put(BuiltInRegistries.ENTITY_TYPE.m_7981_(type), provider.create(context)));
        startServer();
        login();
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft client() {
        return client;
    }

    public ModLoader mods() {
        return mods;
    }

    public @Nullable ServerPlayer player() {
        return player;
    }

    public ServerPlayer requirePlayer() {
        if (player == null) {
            throw new CommandException("no player is logged in (type login)");
        }
        return player;
    }

    // ---------------------------------------------------------------- server and player lifecycle

    private void startServer() {
        Path world = gameDir.resolve("world");
        server = new MinecraftServer(world, seed, out);
        server.addLevel(flatLevel(Level.f_46428_, world, FlatLevelSource.layers(
                Blocks.f_50752_, 1, Blocks.f_50069_, 123, Blocks.f_50493_, 3, Blocks.f_50440_, 1)));
        server.addLevel(flatLevel(Level.f_46429_, world.resolve("DIM-1"), FlatLevelSource.layers(
                Blocks.f_50752_, 1, Blocks.f_50134_, 127)));
        server.addLevel(flatLevel(Level.f_46430_, world.resolve("DIM1"), FlatLevelSource.layers(
                Blocks.f_50752_, 1, Blocks.f_50259_, 113)));
        Map<ResourceLocation, JsonObject> dimensionTypes = mods.data("dimension_type");
        mods.data("dimension").forEach((id, dimension) -> server.addLevel(dataPackLevel(world, id, dimension, dimensionTypes)));
        for (ServerLevel level : server.m_129785_()) {
            level.loadEntities();
        }
        // Only the started event is posted; Forge also fires about-to-start and starting events
        // before it.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        out.accept("[server] started with " + levelNames() + ", seed " + server.seed());
    }

    private ServerLevel flatLevel(ResourceKey<Level> key, Path folder, List<BlockState> layers) {
        return new ServerLevel(server, key, -64, 384, new FlatLevelSource(PLAINS, -64, layers), server.seed(),
                new BlockPos(0, -64 + layers.size(), 0), folder);
    }

    /** A mod dimension: its generator built by the codec registered under the generator's type. */
    private ServerLevel dataPackLevel(Path world, ResourceLocation id, JsonObject dimension,
                                      Map<ResourceLocation, JsonObject> dimensionTypes) {
        JsonObject generator = dimension.getAsJsonObject("generator");
        ResourceLocation generatorType = new ResourceLocation(generator.get("type").getAsString());
        Codec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.m_7745_(generatorType);
        if (codec == null) {
            throw new IllegalStateException("Dimension " + id + " uses unknown generator " + generatorType);
        }
        // Only the plains key resolves and any other biome gives null, where the host's registry
        // ops find every registered biome.
        RegistryOps<com.google.gson.JsonElement> ops = new RegistryOps<>(JsonOps.INSTANCE,
                key -> key.equals(Biomes.f_48202_) ? PLAINS : null);
        ChunkGenerator chunkGenerator = codec.parse(ops, generator).getOrThrow();
        JsonObject type = dimensionTypes.get(new ResourceLocation(dimension.get("type").getAsString()));
        // A type not among the mods' data falls back to -64 and 384 here, where the host reads
        // every dimension type from its registry.
        int minY = type == null ? -64 : type.get("min_y").getAsInt();
        int height = type == null ? 384 : type.get("height").getAsInt();
        return new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, id), minY, height, chunkGenerator,
                server.seed(), new BlockPos(0, 64, 0),
                world.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_()));
    }

    private String levelNames() {
        List<String> names = new ArrayList<>();
        server.m_129785_().forEach(level -> names.add(level.m_46472_().m_135782_().toString()));
        return String.join(", ", names);
    }

    private void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.save();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        out.accept("[server] stopped and saved");
    }

    public void login() {
        if (player != null) {
            throw new CommandException("already logged in");
        }
        ServerLevel overworld = server.m_129783_();
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        ServerPlayer joined = new ServerPlayer(server, overworld, profile);
        Item item = BuiltInRegistries.ITEM.m_7745_(heldItem);
        joined.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.f_41583_ : new ItemStack(item));
        BlockPos spawn = overworld.m_220360_();
        joined.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        Connection connection = new Connection(joined, client);
        joined.setConnection(connection);
        client.connect(connection, overworld, profile);
        // No PlayerLoggedInEvent is posted, though logout posts the logged-out event and the
        // host's player list fires both.
        server.m_6846_().add(joined);
        overworld.addPlayer(joined);
        player = joined;
        out.accept("[server] " + PLAYER_NAME + " joined holding " + joined.m_21205_());
    }

    public void logout() {
        ServerPlayer leaving = requirePlayer();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        server.m_6846_().remove(leaving);
        leaving.serverLevel().removePlayer(leaving);
        if (leaving.connection() != null) {
            leaving.connection().close();
        }
        leaving.disconnect();
        client.disconnect();
        player = null;
        out.accept("[server] " + PLAYER_NAME + " left");
    }

    /** Save, stop, and start again from the saved world folder. */
    public void restart() {
        boolean wasPlaying = player != null;
        if (wasPlaying) {
            logout();
        }
        stopServer();
        startServer();
        if (wasPlaying) {
            login();
        }
    }

    public void quit() {
        if (player != null) {
            logout();
        }
        stopServer();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            long next = System.nanoTime() + tickMillis * 1_000_000L;
            // Server and client tick in turn on this thread, where the host runs the integrated
            // server on a thread of its own.
            server.tick();
            client.tick();
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- the held item

    /** Uses the main-hand item, as the server does when the client asks: not while it cools down. */
    public void use(boolean sneaking) {
        ServerPlayer user = requirePlayer();
        ItemStack stack = user.m_21205_();
        if (stack.m_41619_()) {
            throw new CommandException("the main hand is empty");
        }
        if (user.m_36335_().isOnCooldown(stack.m_41720_())) {
            out.accept("[game] " + stack.m_41720_() + " is cooling down");
            return;
        }
        user.setShiftKeyDown(sneaking);
        try {
            // The returned result is dropped, so the hand keeps its stack; the host's server puts
            // the returned stack in the hand and refuses spectators first.
            stack.m_41720_().m_7203_(user.m_9236_(), user, InteractionHand.MAIN_HAND);
        } finally {
            user.setShiftKeyDown(false);
        }
    }

    public List<String> tooltip() {
        ItemStack stack = requirePlayer().m_21205_();
        List<Component> lines = new ArrayList<>();
        if (!stack.m_41619_()) {
            // Only the name and the item's own lines, where the host's tooltip also lists
            // enchantments, attribute modifiers and, for advanced tooltips, the item id.
            lines.add(Component.m_237115_(stack.m_41720_().getDescriptionId()));
            stack.m_41720_().m_7373_(stack, player.m_9236_(), lines, TooltipFlag.NORMAL);
        }
        return lines.stream().map(Component::getString).toList();
    }

    // ---------------------------------------------------------------- the open screen

    public Screen requireScreen() {
        if (client.f_91080_ == null) {
            throw new CommandException("no screen is open");
        }
        return client.f_91080_;
    }

    /** Renders the open screen once and describes it: title, widgets, and the strings it drew. */
    public List<String> describeScreen() {
        Screen screen = requireScreen();
        lastFrame = new GuiGraphics();
        screen.m_88315_(lastFrame, 0, 0, 0.0F);
        List<String> lines = new ArrayList<>();
        lines.add("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        for (AbstractWidget widget : screen.widgets()) {
            lines.add("  " + widget.describe());
        }
        lastFrame.strings().forEach(text -> lines.add("  drew \"" + text + "\""));
        return lines;
    }

    public void type(String text) {
        Screen screen = requireScreen();
        if (screen.getFocused() == null) {
            throw new CommandException("nothing on the screen has focus");
        }
        text.chars().forEach(character -> screen.charTyped((char) character, 0));
    }

    /** Clicks the first active widget whose text is the given one. */
    public void click(String text) {
        Screen screen = requireScreen();
        List<AbstractWidget> named = screen.widgets().stream()
                .filter(widget -> widget.getMessage().getString().equalsIgnoreCase(text)).toList();
        AbstractWidget target = named.stream().filter(widget -> widget.f_93623_).findFirst().orElseThrow(() ->
                new CommandException(named.isEmpty() ? "no widget says \"" + text + "\"" : "\"" + text + "\" is not active"));
        screen.mouseClicked(target.centerX(), target.centerY(), 0);
    }

    public void key(String name) {
        int code = switch (name.toLowerCase(Locale.ROOT)) {
            case "enter" -> 257;
            case "escape" -> 256;
            case "backspace" -> 259;
            case "tab" -> 258;
            default -> throw new CommandException("unknown key " + name + " (enter, escape, backspace, tab)");
        };
        requireScreen().m_7933_(code, 0, 0);
    }

    public void scroll(boolean up) {
        requireScreen().m_6050_(Minecraft.GUI_WIDTH / 2.0D, Minecraft.GUI_HEIGHT / 2.0D, up ? 1.0D : -1.0D);
    }

    // ---------------------------------------------------------------- moving and looking around

    public void look(float yaw, float pitch) {
        ServerPlayer looking = requirePlayer();
        looking.setYRot(yaw);
        looking.setXRot(pitch);
    }

    public void teleport(double x, double y, double z, @Nullable ResourceLocation dimension) {
        ServerPlayer moving = requirePlayer();
        ServerLevel target = dimension == null ? moving.serverLevel()
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
        if (target == null) {
            throw new CommandException("no dimension " + dimension);
        }
        moving.m_264318_(target, x, y, z, java.util.Set.of(), moving.m_146908_(), moving.m_146909_());
    }

    public List<String> where() {
        ServerPlayer here = requirePlayer();
        ServerLevel level = here.serverLevel();
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "%s at %s facing yaw %.1f pitch %.1f", level.m_46472_().m_135782_(),
                here.m_20182_(), here.m_146908_(), here.m_146909_()));
        StringBuilder hud = new StringBuilder(health(here));
        here.activeEffects().forEach(effect -> hud.append("; ").append(effect));
        lines.add(hud.toString());
        ChunkGenerator generator = level.m_7726_().getGenerator();
        generator.m_213600_(lines, level.m_7726_().randomState(), here.m_20183_());
        return lines;
    }

    private static String health(LivingEntity living) {
        return String.format(Locale.ROOT, "health %.1f/%.1f", living.m_21223_(), living.getMaxHealth());
    }

    /** The blocks of one column, top down, with runs of the same block collapsed. */
    public List<String> column(int x, int z) {
        ServerLevel level = requirePlayer().serverLevel();
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "column %d %d in %s: heightmap top %d (motion blocking %d)", x, z,
                level.m_46472_().m_135782_(), level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z)));
        BlockState run = null;
        int runTop = 0;
        for (int y = level.m_151558_() - 1; y >= level.m_141937_() - 1; y--) {
            BlockState state = y >= level.m_141937_() ? level.m_8055_(new BlockPos(x, y, z)) : null;
            if (state != run) {
                if (run != null && !(run.m_60795_() && runTop == level.m_151558_() - 1)) {
                    lines.add(String.format(Locale.ROOT, "  %4d..%-4d %s", y + 1, runTop, run));
                }
                run = state;
                runTop = y;
            }
        }
        return lines;
    }

    public List<String> entities(double radius) {
        ServerPlayer looking = requirePlayer();
        List<String> lines = new ArrayList<>();
        for (Entity entity : looking.serverLevel().allEntities()) {
            if (entity == looking || entity.m_20182_().distanceTo(looking.m_20182_()) > radius) {
                continue;
            }
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%s #%d at %s yaw %.0f",
                    entity.getType(), entity.m_19879_(), entity.m_20182_(), entity.m_146908_()));
            if (entity instanceof LivingEntity living) {
                line.append(' ').append(health(living));
            }
            if (entity instanceof Mob mob && mob.getTarget() != null) {
                line.append(" targeting ").append(mob.getTarget().getType());
            }
            line.append(" data ").append(entity.syncedValues());
            lines.add(line.toString());
        }
        if (lines.isEmpty()) {
            lines.add("no entities within " + radius);
        }
        return lines;
    }

    /** Draws every entity near the player with its registered renderer into recording buffers. */
    public List<String> render(double radius) {
        ServerPlayer viewer = requirePlayer();
        List<String> lines = new ArrayList<>();
        for (Entity entity : viewer.serverLevel().allEntities()) {
            EntityRenderer<?> renderer = renderers.get(BuiltInRegistries.ENTITY_TYPE.m_7981_(entity.getType()));
            if (renderer == null || entity.m_20182_().distanceTo(viewer.m_20182_()) > radius) {
                continue;
            }
            RecordingBufferSource buffers = renderEntity(renderer, entity, viewer);
            lines.add(entity.getType() + " #" + entity.m_19879_() + " drawn by " + renderer.getClass().getSimpleName());
            buffers.summary().forEach(summary -> lines.add("  " + summary));
        }
        if (lines.isEmpty()) {
            lines.add("nothing to render within " + radius);
        }
        return lines;
    }

    /** One frame of one entity, positioned relative to the viewer as the entity render dispatcher does. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> RecordingBufferSource renderEntity(EntityRenderer<T> renderer, Entity entity, Entity viewer) {
        // Unlike the host's dispatcher, the offset is from the viewer's feet rather than the
        // camera, partial tick and light are fixed, and no shadow, flames or hitbox are drawn.
        PoseStack pose = new PoseStack();
        pose.m_85837_(entity.m_20185_() - viewer.m_20185_(), entity.m_20186_() - viewer.m_20186_(),
                entity.m_20189_() - viewer.m_20189_());
        RecordingBufferSource buffers = new RecordingBufferSource();
        renderer.m_7392_((T) entity, entity.m_146908_(), 0.0F, pose, buffers, 15728880);
        return buffers;
    }

    public Map<ResourceLocation, EntityRenderer<?>> renderers() {
        return renderers;
    }

    /** A command that does not apply now; its message says why. */
    public static final class CommandException extends RuntimeException {
        public CommandException(String message) {
            super(message);
        }
    }
}
