package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickContainerAccess;

/**
 * Stand-in for Minecraft 1.21.1's {@code LevelChunk}: a full chunk of a level, made from a finished proto chunk
 * whose sections (and entities, kept as saved data) it takes over. Plain; written from Ultra Fast Pregen's calls.
 */
public class LevelChunk extends ChunkAccess {
    private final ServerLevel level;
    private final List<CompoundTag> entities;
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    /** The full chunk of {@code proto}; {@code postLoad} (nullable) is not run by this stand-in. */
    public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
        super(proto.getPos(), proto.getMinBuildHeight(), proto.getSections());
        this.level = level;
        this.entities = new CopyOnWriteArrayList<>(proto.getEntities());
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

    /** The chunk's entities, as saved data. */
    public List<CompoundTag> getEntities() {
        return entities;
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

    /**
     * Makes the ticks saved with the chunk due relative to {@code gameTime}. Chunks here carry no saved ticks (proto
     * chunks and chunk data keep none), so there is nothing to move.
     */
    public void unpackTicks(long gameTime) {
    }

    /** Block entities here do not tick, so there are no tickers to register with the level. */
    public void registerAllBlockEntitiesAfterLevelLoad() {
    }

    /**
     * Schedules a block tick in the level, due now, at each position the generator marked (where it left a fluid to
     * settle), then drops the marks; server thread.
     */
    public void postProcessGeneration() {
        ShortList[] marks = getPostProcessing();
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] != null) {
                for (short packed : marks[i]) {
                    BlockPos pos = new BlockPos(getPos().getMinBlockX() + (packed & 15),
                        (getSectionYFromSectionIndex(i) << 4) + (packed >> 4 & 15),
                        getPos().getMinBlockZ() + (packed >> 8 & 15));
                    // Minecraft ticks the fluid at once, reshapes the block from its neighbours
                    // and creates pending block entities; this stub only schedules a block tick.
                    level.getBlockTicks().schedule(new ScheduledTick<>(getBlockState(pos).getBlock(), pos,
                        level.getGameTime()));
                }
                marks[i] = null;
            }
        }
    }

    /** Work run on a chunk once it is loaded into its level. */
    public interface PostLoadProcessor {
    }
}
