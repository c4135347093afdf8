package com.example.pregen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * One stand-in server per test JVM, on the loader's game folder, with an operator (alice) and a player (bob) online,
 * and a way to type commands into it.
 */
final class TestServer {
    /**
     * PreGenSaveFileTest loads progress with this seed so that it matches the server's world.
     */
    static final long SEED = 20_261_210L;
    private static DedicatedServer server;

    private TestServer() {
    }

    /**
     * synchronized so that concurrent callers share a single server.
     */
    static synchronized DedicatedServer get() {
        if (server == null) {
            server = new DedicatedServer(FabricLoader.getInstance().getGameDir(), "world", SEED);
            server.start();
            // alice at level 4 is an operator and bob at 0 is not. The boss-bar check tells them
            // apart.
            server.addPlayer("alice", 4);
            server.addPlayer("bob", 0);
        }
        return server;
    }

    static ServerLevel overworld() {
        return get().getLevel(Level.OVERWORLD);
    }

    /** Runs a command as an operator and returns its feedback, one message a line. */
    static String run(String command) {
        return run(4, command);
    }

    /**
     * Runs a {@code /pregen start}, {@code resume} or {@code reset} once the task before it has ended: a run's task
     * still releases its memory for a moment after its last log line.
     */
    static String whenIdle(String command) throws InterruptedException {
        String answer;
        while ((answer = run(command)).contains("already currently running")
                || answer.contains("Stop the running task")) {
            // The command is retried every 100 ms until the refusal clears.
            Thread.sleep(100);
        }
        return answer;
    }

    static String run(int permissionLevel, String command) {
        List<String> feedback = new ArrayList<>();
        DedicatedServer running = get();
        running.runCommand(running.createCommandSourceStack(permissionLevel, feedback::add), command);
        return String.join("\n", feedback);
    }
}
