package net.minecraft.server.level;

/** Stand-in for Minecraft 1.21.1's {@code ColumnPos}: a block column. Plain. */
public record ColumnPos(int x, int z) {
}
