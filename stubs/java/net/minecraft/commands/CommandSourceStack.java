package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for Minecraft 1.21.1's {@code CommandSourceStack}: who runs a command, with which permission level and in
 * which level. Success and failure messages go to a feedback sink as plain text, {@code §} codes removed. Plain.
 */
public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final int permissionLevel;
    private final Consumer<String> feedback;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, int permissionLevel,
                              Consumer<String> feedback) {
        this.server = server;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** {@code broadcastToOps} is ignored: the stand-in has no other ops to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        feedback.accept(plain(message.get()));
    }

    public void sendFailure(Component message) {
        feedback.accept(plain(message));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    private static String plain(Component message) {
        return message.getString().replaceAll("§.", "");
    }
}
