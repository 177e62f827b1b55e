// Stand-in for the dedicated server's start-up and console (host side, not the real code).
package standin.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.slf4j.Logger;
import standin.loader.ModLoading;

/** One server with the mods loaded, one world and one player; commands run as the console. */
public final class StandinServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final ServerPlayer player;

    private StandinServer(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher, ServerPlayer player) {
        this.server = server;
        this.dispatcher = dispatcher;
        this.player = player;
    }

    public static StandinServer start(Path dir, long seed, String playerName, boolean withSpore) {
        LOGGER.info("Starting server in {}", dir.toAbsolutePath());
        ModLoading.load(Dist.DEDICATED_SERVER, withSpore);
        ModLoading.loadConfigs(dir);
        MinecraftServer server = new MinecraftServer(dir, seed);
        // The dispatcher starts empty, so only commands added by RegisterCommandsEvent listeners
        // exist here; on a real NeoForge server the vanilla commands are already registered when
        // that event fires.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        ResourceManager resources = new ResourceManager(dir);
        for (PreparableReloadListener l : reload.getListeners()) l.reload(resources, ProfilerFiller.INACTIVE);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        // The one player joins during start-up, before ServerStartedEvent, whereas a real
        // dedicated server lets players connect over the network only after it has started.
        ServerPlayer player = server.getPlayerList().placeNewPlayer(playerName);
        LOGGER.info("{} joined the game", playerName);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Done! Type a command, or stop");
        return new StandinServer(server, dispatcher, player);
    }

    /** Runs one console command (a leading '/' is dropped); returns the lines printed meanwhile. */
    public List<String> run(String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        List<String> printed = server.printed();
        int from = printed.size();
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        // The source sits at the centre of the spawn block, while vanilla's console source sits at
        // its lower corner.
        Vec3 at = new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        try {
            dispatcher.execute(input, new CommandSourceStack(server, server.overworld(), at, null, 4, "Server"));
        } catch (CommandSyntaxException e) {
            server.print(e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", input, e);
            server.print("An unexpected error occurred trying to execute that command");
        }
        return List.copyOf(printed.subList(from, printed.size()));
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }

    public void stop() {
        LOGGER.info("Stopping the server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player() { return player; }

    /** Console server: {@code <worldDir> [seed] [player] [--no-spore]}; 20 ticks a second, one command a line. */
    public static void main(String[] args) throws InterruptedException {
        List<String> plain = java.util.Arrays.stream(args).filter(a -> !a.equals("--no-spore")).toList();
        if (plain.isEmpty()) {
            System.err.println("usage: <worldDir> [seed] [player] [--no-spore]");
            System.exit(2);
        }
        long seed = plain.size() > 1 ? parseSeed(plain.get(1)) : new java.util.Random().nextLong();
        String name = plain.size() > 2 ? plain.get(2) : "Player";
        StandinServer s = start(Path.of(plain.get(0)), seed, name, plain.size() == args.length);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                LOGGER.error("Console input failed", e);
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                line = line.strip();
                if (line.equals("stop") || line.equals("/stop")) {
                    s.stop();
                    System.exit(0);
                }
                if (!line.isEmpty()) s.run(line);
            }
            s.tick(1);
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            // Falling over two seconds behind resets the schedule silently, where vanilla logs a
            // "Can't keep up!" warning.
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            else if (wait < -TimeUnit.SECONDS.toNanos(2)) next = System.nanoTime();
        }
    }

    private static long parseSeed(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s.hashCode();
        }
    }
}
