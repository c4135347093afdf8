package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stand-in for Minecraft 1.21.1's {@code MinecraftServer}: the levels, players and folders, and the server thread,
 * which runs the tasks given to {@link #execute} and {@link #submit} in order and ticks the levels every 50 ms.
 * Plain.
 */
public abstract class MinecraftServer implements Executor {
    protected static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private final Path serverDirectory;
    private final Path worldDirectory;
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private volatile Thread serverThread;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        serverThread = new Thread(task, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });
    private volatile boolean running;

    protected MinecraftServer(Path serverDirectory, Path worldDirectory) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = worldDirectory;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    /** The loaded level of that dimension, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs {@code task} on the server thread: at once when called there, else after the tasks queued before it. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
            return;
        }
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOGGER.error("Error executing task on the server thread", e);
            }
        });
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    protected void startServerThread() {
        running = true;
        thread.scheduleAtFixedRate(() -> levels.values().forEach(ServerLevel::tick), 50, 50, TimeUnit.MILLISECONDS);
    }

    /** Takes no more tasks, and waits until the queued ones have run. */
    protected void stopServerThread() throws InterruptedException {
        running = false;
        thread.shutdown();
        thread.awaitTermination(1, TimeUnit.MINUTES);
    }
}
