package net.minecraft.network.chat;

/** Stand-in for Minecraft 1.21.1's {@code Component}: chat text, {@code §} formatting codes included. Plain. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
