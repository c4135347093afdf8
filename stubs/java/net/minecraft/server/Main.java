package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;

/**
 * Stand-in for Minecraft 1.21.1's server {@code Main}: starts a {@link DedicatedServer} from the options
 * {@code --universe DIR} (default {@code run}), {@code --world NAME} (default {@code world}), {@code --seed N} and
 * {@code --player NAME:LEVEL} (repeatable) and {@code --io-worker vanilla|c2me} (C2ME's IO worker in place of
 * Minecraft's, through {@link ChunkStorage#IO_WORKER}), then runs each line of standard input as a console command
 * (permission level 4) until {@code stop} or the end of input, and stops. Plain.
 */
public final class Main {
    private static final long DEFAULT_SEED = 8_675_309L;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path universe = Path.of("run");
        String world = "world";
        long seed = DEFAULT_SEED;
        Map<String, Integer> players = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (i + 1 == args.length) {
                throw new IllegalArgumentException("Missing value for " + option);
            }
            String value = args[++i];
            switch (option) {
                case "--universe" -> universe = Path.of(value);
                case "--world" -> world = value;
                case "--seed" -> seed = Long.parseLong(value);
                case "--player" -> players.put(value.split(":")[0], Integer.valueOf(value.split(":")[1]));
                case "--io-worker" -> System.setProperty(ChunkStorage.IO_WORKER, value);
                default -> throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        DedicatedServer server = new DedicatedServer(universe, world, seed);
        server.start();
        players.forEach(server::addPlayer);
        CommandSourceStack console = server.createCommandSourceStack(4, System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String command = line.strip();
            // stop is handled here rather than dispatched, whereas in Minecraft it is a registered
            // command.
            if (command.equals("stop") || command.equals("/stop")) {
                break;
            }
            if (!command.isEmpty()) {
                server.runCommand(console, command);
            }
        }
        server.stop();
        System.exit(0);
    }
}
