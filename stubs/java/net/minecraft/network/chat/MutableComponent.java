package net.minecraft.network.chat;

/** Stand-in for Minecraft 1.21.1's {@code MutableComponent}: a literal text. Plain. */
public final class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }
}
