// Stand-in for Forge's mod loading: finds each mod by its META-INF/mods.toml, constructs its @Mod class with
// the mod bus set, registers its @Mod.EventBusSubscriber classes and posts the mod-bus setup events in the
// order Forge does. Mods load once per JVM, as in one game session.
package net.minecraftforge.fml;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemLike;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static final Pattern SECTION = Pattern.compile("^\\s*\\[\\[([^]]+)]]");
    /**
     * Only a double-quoted modId line inside a [[mods]] section counts; Forge parses the whole
     * TOML file and checks each mod's dependencies and version ranges, which are ignored here.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static ModLoader loaded;

    private final List<Path> roots = new ArrayList<>();
    private final Map<String, Object> mods = new LinkedHashMap<>();
    private final Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

    private ModLoader(Consumer<String> out) {
        Bootstrap.bootStrap();
        // One mod bus is shared by all mods, so each mod's listeners also see setup events meant
        // for the others; Forge gives each mod its own bus.
        IEventBus modBus = new EventBus();
        List<String> modIds = new ArrayList<>();
        try {
            Enumeration<URL> descriptors = ModLoader.class.getClassLoader().getResources("META-INF/mods.toml");
            while (descriptors.hasMoreElements()) {
                URL descriptor = descriptors.nextElement();
                Path root = rootOf(descriptor);
                roots.add(root);
                modIds.addAll(modIdsIn(root.resolve("META-INF/mods.toml")));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        modIds.forEach(Language::load);
        for (Path root : roots) {
            List<Class<?>> classes = classesIn(root);
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && modIds.contains(mod.value())) {
                    FMLJavaModLoadingContext.begin(modBus);
                    mods.put(mod.value(), construct(type));
                    out.accept("[forge] constructed mod " + mod.value() + " (" + type.getName() + ")");
                }
            }
            for (Class<?> type : classes) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // The annotation's modid is ignored, so a class is registered even when no
                // constructed mod owns it; Forge ties each subscriber to its mod.
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                    (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
                    out.accept("[forge] event subscriber " + type.getName() + " on the " + subscriber.bus() + " bus");
                }
            }
        }
        // Only these five registries get a RegisterEvent, in this fixed order; Forge posts one for
        // every registry.
        for (Registry<?> registry : List.of(BuiltInRegistries.f_256975_, BuiltInRegistries.ITEM, BuiltInRegistries.SOUND_EVENT,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.CHUNK_GENERATOR)) {
            modBus.post(new RegisterEvent(registry.key(), registry));
            List<String> added = registry.m_6566_().stream()
                    .filter(id -> mods.containsKey(id.m_135827_())).map(ResourceLocation::toString).toList();
            if (!added.isEmpty()) {
                out.accept("[forge] registered " + registry.key().m_135782_() + ": " + String.join(", ", added));
            }
        }
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        modBus.post(attributes);
        attributes.suppliers().forEach((type, supplier) -> {
            DefaultAttributes.put(type, supplier);
            out.accept("[forge] attributes for " + type + ": " + supplier.values());
        });
        // Every tab is built once at load time; Forge posts this event each time a tab's contents
        // are rebuilt.
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.allTabs()) {
            BuildCreativeModeTabContentsEvent contents = new BuildCreativeModeTabContentsEvent(tab);
            modBus.post(contents);
            tabs.put(tab, List.copyOf(contents.entries()));
            contents.entries().forEach(item -> out.accept("[forge] creative tab " + tab.m_135782_() + " took " + item));
        }
        EntityRenderersEvent.RegisterRenderers renderersEvent = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderersEvent);
        renderers.putAll(renderersEvent.providers());
        renderers.keySet().forEach(type -> out.accept("[forge] renderer registered for " + type));
        NetworkRegistry.channels().forEach((name, channel) ->
                out.accept("[forge] network channel " + name + ": " + channel.messages().size() + " messages"));
    }

    public static synchronized ModLoader load(Consumer<String> out) {
        if (loaded == null) {
            loaded = new ModLoader(out);
        }
        return loaded;
    }

    public Map<String, Object> mods() {
        return mods;
    }

    public Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs() {
        return tabs;
    }

    public Map<EntityType<?>, EntityRendererProvider<?>> renderers() {
        return renderers;
    }

    /** Every data/NAMESPACE/FOLDER/NAME.json of the mods, by NAMESPACE:NAME. */
    public Map<ResourceLocation, JsonObject> data(String folder) {
        Map<ResourceLocation, JsonObject> found = new LinkedHashMap<>();
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.toList()) {
                    Path dir = namespace.resolve(folder);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.list(dir)) {
                        for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                            String name = file.getFileName().toString().replaceFirst("\\.json$", "");
                            String namespaceName = namespace.getFileName().toString().replace("/", "");
                            // A later root overwrites an earlier one at the same id; Forge reads
                            // these files through the server's data pack resources, in pack order.
                            found.put(new ResourceLocation(namespaceName, name),
                                    JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return found;
    }

    private static Path rootOf(URL descriptor) throws IOException {
        try {
            URI uri = descriptor.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException exception) {
                    jar = FileSystems.getFileSystem(uri);
                }
                return jar.getPath("/");
            }
            return Path.of(uri).getParent().getParent();
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
    }

    private static List<String> modIdsIn(Path descriptor) throws IOException {
        List<String> ids = new ArrayList<>();
        String section = "";
        for (String line : Files.readAllLines(descriptor, StandardCharsets.UTF_8)) {
            Matcher header = SECTION.matcher(line);
            if (header.find()) {
                section = header.group(1).trim();
                continue;
            }
            Matcher id = MOD_ID.matcher(line);
            if (section.equals("mods") && id.find()) {
                ids.add(id.group(1));
            }
        }
        return ids;
    }

    /** The classes of a mod root that load; mixin classes, which need a mixin launcher, do not. */
    private static List<Class<?>> classesIn(Path root) {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                // Every class file in a root is loaded here, without running static initializers;
                // Forge finds @Mod and subscriber classes from its scan data instead.
                String name = root.relativize(file).toString().replace('/', '.').replace('\\', '.').replaceFirst("\\.class$", "");
                try {
                    classes.add(Class.forName(name, false, ModLoader.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError skipped) {
                    // Not loadable outside a mixin environment.
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return classes;
    }

    private static Object construct(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Mod " + type.getName() + " failed to construct", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Mod " + type.getName() + " cannot be constructed", exception);
        }
    }

}
