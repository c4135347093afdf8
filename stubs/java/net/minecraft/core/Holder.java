package net.minecraft.core;

/** Stand-in for Minecraft 1.21.1's {@code Holder}: a reference to a value. Plain. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of a value that belongs to no registry. */
    record Direct<T>(T value) implements Holder<T> {
    }
}
