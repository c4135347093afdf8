package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

/**
 * Stand-in for Minecraft 1.21.1's {@code LevelChunk}: a full chunk of a level, made from a finished proto chunk
 * whose sections it takes over. Plain; written from Ultra Fast Pregen's calls.
 */
public class LevelChunk extends ChunkAccess {
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    /** The full chunk of {@code proto}; {@code postLoad} (nullable) is not run by this stand-in. */
    public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
        super(proto.getPos(), proto.getMinBuildHeight(), proto.getSections());
        for (var entry : proto.getHeightmaps()) {
            setHeightmap(entry.getKey(), entry.getValue().getRawData());
        }
        setAllStarts(proto.getAllStarts());
        setAllReferences(proto.getAllReferences());
        System.arraycopy(proto.getPostProcessing(), 0, getPostProcessing(), 0, getSectionsCount());
        getBlockEntities().putAll(proto.getBlockEntities());
        getBlockEntityNbts().putAll(proto.getBlockEntityNbts());
        setInhabitedTime(proto.getInhabitedTime());
        setLightCorrect(proto.isLightCorrect());
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    public void clearAllBlockEntities() {
        getBlockEntities().clear();
    }

    public TickContainerAccess<Block> getBlockTicks() {
        return blockTicks;
    }

    public TickContainerAccess<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    /** Moves the chunk's saved ticks into the level, relative to {@code gameTime}. */
    public void unpackTicks(long gameTime) {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }

    public void registerAllBlockEntitiesAfterLevelLoad() {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }

    public void postProcessGeneration() {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }

    /** Work run on a chunk once it is loaded into its level. */
    public interface PostLoadProcessor {
    }
}
