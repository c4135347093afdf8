package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft 1.21.1's {@code DimensionType}: a dimension's build height, and where it is stored. Plain. */
public record DimensionType(int minY, int height) {
    /** The overworld in the world folder, the nether in {@code DIM-1}, others in {@code dimensions/<ns>/<path>}. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension.equals(Level.OVERWORLD)) {
            return worldFolder;
        }
        if (dimension.equals(Level.NETHER)) {
            return worldFolder.resolve("DIM-1");
        }
        // The End lands here; Minecraft uses DIM1.
        return worldFolder.resolve("dimensions").resolve(dimension.location().namespace())
            .resolve(dimension.location().path());
    }
}
