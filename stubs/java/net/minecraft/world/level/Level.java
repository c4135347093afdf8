package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;

/** Stand-in for Minecraft 1.21.1's {@code Level}: a dimension, its height and its clock. Plain. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.parse("minecraft:overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(ResourceLocation.parse("minecraft:the_nether"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    /** Ticks since the level was created; the server thread advances it. */
    protected volatile long gameTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Minecraft's Level reads the game time from its level data; here it is just this field, which
     * subclasses set.
     */
    public long getGameTime() {
        return gameTime;
    }

    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public int getMaxBuildHeight() {
        return dimensionType.minY() + dimensionType.height();
    }

    public int getMinSection() {
        return dimensionType.minY() >> 4;
    }

    public int getSectionsCount() {
        return dimensionType.height() >> 4;
    }
}
