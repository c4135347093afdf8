package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.ticks.LevelTicks;

/**
 * Stand-in for Minecraft 1.21.1's {@code ServerLevel}: one dimension of the server, with its seed, chunk source
 * (regions in {@code <storage folder>/region}), scheduled ticks and points of interest. Plain.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type,
                       ChunkGenerator generator, long seed) {
        super(dimension, type);
        this.server = server;
        this.seed = seed;
        Path world = server.getWorldPath(LevelResource.ROOT);
        Path regions = DimensionType.getStorageFolder(dimension, world).resolve("region");
        this.chunkSource = new ServerChunkCache(this, generator, world.getFileName().toString(), regions);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** One server tick: the level's clock advances. */
    public void tick() {
        // Minecraft's level tick takes a time-limit check and also runs weather, entities, chunks
        // and the scheduled block and fluid ticks; this stub only advances the clock and never
        // drains those tick queues.
        gameTime++;
    }
}
