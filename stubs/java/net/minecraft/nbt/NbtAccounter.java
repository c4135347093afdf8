package net.minecraft.nbt;

/** Stand-in for Minecraft 1.21.1's {@code NbtAccounter}: the byte quota of one read; here only "unlimited". Plain. */
public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
