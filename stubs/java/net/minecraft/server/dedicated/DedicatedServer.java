package net.minecraft.server.dedicated;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * Stand-in for Minecraft 1.21.1's {@code DedicatedServer}: the world {@code serverDir/worldName} with an overworld
 * (y -64..191) and a nether (y 0..127), each with a noise-based generator, the commands and the players. At start
 * the overworld's spawn chunks (full within {@link #SPAWN_RADIUS} of chunk 0, 0; the chunk loading leaves a ring
 * around them at lower statuses) are generated and held; {@link #stop} saves the held chunks. Plain.
 */
public final class DedicatedServer extends MinecraftServer {
    /** The spawn chunks held full: this many chunks around chunk 0, 0. */
    public static final int SPAWN_RADIUS = 2;

    private final long seed;
    private Commands commands;

    public DedicatedServer(Path serverDir, String worldName, long seed) {
        super(serverDir, serverDir.resolve(worldName));
        this.seed = seed;
    }

    /** Creates the levels and the commands (mods register theirs now) and starts the server thread. */
    public void start() {
        LOGGER.info("Starting minecraft server");
        long started = System.nanoTime();
        // Minecraft's overworld is 384 high and reaches y 319; this one stops at 191.
        addLevel(Level.OVERWORLD, new DimensionType(-64, 256), NoiseGeneratorSettings.overworld());
        // Minecraft's nether is 256 high, with a logical height of 128.
        addLevel(Level.NETHER, new DimensionType(0, 128), NoiseGeneratorSettings.nether());
        commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() { });
        startServerThread();
        LOGGER.info("Preparing spawn area");
        ServerChunkCache spawn = getLevel(Level.OVERWORLD).getChunkSource();
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++) {
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++) {
                spawn.getChunk(x, z, ChunkStatus.FULL, true);
            }
        }
        LOGGER.info("Done ({}s)!", String.format("%.3f", (System.nanoTime() - started) / 1e9));
    }

    private void addLevel(ResourceKey<Level> dimension, DimensionType type, NoiseGeneratorSettings settings) {
        levels.put(dimension, new ServerLevel(this, dimension, type,
            new NoiseBasedChunkGenerator(Holder.direct(settings)), seed));
    }

    /** Lets a player join, standing at the overworld's spawn, and sends it the chunks it sees; once started. */
    public void addPlayer(String name, int permissionLevel) {
        ServerLevel overworld = getLevel(Level.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("Start the server before players join");
        }
        ServerPlayer player = new ServerPlayer(overworld, name, permissionLevel);
        submit(() -> {
            getPlayerList().getPlayers().add(player);
            LOGGER.info("{} joined the game", name);
            overworld.getChunkSource().chunkMap.sendChunksTo(player);
            return null;
        }).join();
    }

    /** Stops the server thread, then closes the chunk storages, which save the held chunks and write the queue. */
    public void stop() {
        LOGGER.info("Stopping server");
        try {
            stopServerThread();
            for (ServerLevel level : levels.values()) {
                level.getChunkSource().close();
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Failed to stop the server cleanly", e);
        }
    }

    public Commands getCommands() {
        return commands;
    }

    /** A command source in the overworld; {@code feedback} gets each message as plain text. */
    public CommandSourceStack createCommandSourceStack(int permissionLevel, Consumer<String> feedback) {
        return new CommandSourceStack(this, getLevel(Level.OVERWORLD), permissionLevel, feedback);
    }

    /** Runs a command line ({@code /} optional) on the server thread and waits; errors become failures and 0. */
    public int runCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return submit(() -> {
            try {
                return commands.getDispatcher().execute(command, source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            } catch (RuntimeException e) {
                LOGGER.error("Command '{}' failed", command, e);
                source.sendFailure(Component.literal("An unexpected error occurred running that command: " + e));
            }
            return 0;
        }).join();
    }
}
