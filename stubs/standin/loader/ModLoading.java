// Stand-in for FML's mod loading (host side, not the real code): finds, builds and wires the mods.
package standin.loader;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;

public final class ModLoading {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static boolean loaded;

    private ModLoading() {}

    /** Builds every {@code @Mod} found on the class path, once per JVM; later calls do nothing. */
    public static synchronized void load(Dist dist, boolean withSpore) {
        if (loaded) return;
        loaded = true;
        List<Class<?>> classes = scan();
        Map<String, String> versions = versions();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null || mod.value().equals("spore") && !withSpore) continue;
            String id = mod.value();
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(id, versions.getOrDefault(id, "0.0.0"));
            try {
                // FML accepts a mod constructor with any subset of its injectable parameters, such
                // as Dist, or none; this stub requires exactly (IEventBus, ModContainer).
                c.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, container);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Mod " + id + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + id + " has no (IEventBus, ModContainer) constructor", e);
            }
            for (Class<?> s : classes) {
                EventBusSubscriber sub = s.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !sub.modid().equals(id) || !Arrays.asList(sub.value()).contains(dist)) continue;
                (sub.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS).register(s);
            }
            MOD_BUSES.add(bus);
            MODS.add(container);
            LOGGER.info("Loaded mod {} {}", id, container.getModInfo().getVersion());
        }
        // FML posts a RegisterEvent for each registry; this stub posts a single one.
        postModBus(new RegisterEvent());
        postModBus(new EntityAttributeCreationEvent());
    }

    /** Posts the event on every mod bus, in load order. */
    public static void postModBus(Event e) {
        for (IEventBus bus : MOD_BUSES) bus.post(e);
    }

    /** Loads (or writes) each mod's registered configs under {@code <serverDir>/config}. */
    public static void loadConfigs(Path serverDir) {
        for (ModContainer mod : MODS) for (ModConfig config : mod.getConfigs()) config.load(serverDir);
    }

    /** Every class in a class path directory that loads (not initialised), sorted by name. */
    private static List<Class<?>> scan() {
        // FML discovers mods in jars listed with their mods.toml; this stub only loads classes
        // from class path directories, so a mod packed in a jar is not found.
        ClassLoader loader = ModLoading.class.getClassLoader();
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator))
            if (!entry.isEmpty() && Files.isDirectory(Path.of(entry))) roots.add(Path.of(entry).toAbsolutePath());
        try {
            for (URL url : Collections.list(loader.getResources("")))
                if (url.getProtocol().equals("file")) roots.add(Path.of(url.toURI()).toAbsolutePath());
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<String> names = new ArrayList<>();
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                files.map(f -> root.relativize(f).toString().replace('\\', '/'))
                        .filter(n -> n.endsWith(".class") && !n.endsWith("module-info.class") && !n.endsWith("package-info.class"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names.stream().distinct().sorted().toList()) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (Throwable t) {
                // not loadable here: not a mod class
            }
        }
        return classes;
    }

    /** Mod id → version from every {@code META-INF/neoforge.mods.toml} ({@code [[mods]]} modId/version). */
    private static Map<String, String> versions() {
        Map<String, String> versions = new HashMap<>();
        try {
            for (URL url : Collections.list(ModLoading.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> mods = new TomlParser().parse(r).getOrElse("mods", List.of());
                    for (Config m : mods)
                        if (m.get("modId") instanceof String id) versions.putIfAbsent(id, String.valueOf(m.<Object>getOrElse("version", "0.0.0")));
                } catch (RuntimeException e) {
                    LOGGER.warn("Unreadable mods file {}: {}", url, e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return versions;
    }
}
