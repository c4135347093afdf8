package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Stand-in for Minecraft 1.21.1's {@code ProtoChunk}: a chunk while it is generated, with its status. Plain. */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status;
    private LevelLightEngine lightEngine;
    private final List<CompoundTag> entities = new CopyOnWriteArrayList<>();

    /** An empty chunk {@code height} blocks high, at status empty. */
    public ProtoChunk(ChunkPos pos, int minBuildHeight, int height) {
        this(pos, minBuildHeight, emptySections(height), ChunkStatus.EMPTY);
    }

    ProtoChunk(ChunkPos pos, int minBuildHeight, LevelChunkSection[] sections, ChunkStatus status) {
        super(pos, minBuildHeight, sections);
        this.status = status;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        // Unlike Minecraft, this does not mark the chunk unsaved.
        this.status = status;
    }

    /** Adds an entity, as its saved data, to the chunk. */
    public void addEntity(CompoundTag entity) {
        entities.add(entity);
    }

    /** The entities the chunk holds, as saved data. */
    public List<CompoundTag> getEntities() {
        return entities;
    }

    public void setLightEngine(LevelLightEngine engine) {
        lightEngine = engine;
    }
}
