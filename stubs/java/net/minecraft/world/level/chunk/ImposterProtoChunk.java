package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Stand-in for Minecraft 1.21.1's {@code ImposterProtoChunk}: a full chunk shown as a proto chunk, sharing its
 * sections. Plain.
 */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;

    public ImposterProtoChunk(LevelChunk wrapped) {
        // Only the sections are shared here; Minecraft forwards every call to the wrapped chunk.
        super(wrapped.getPos(), wrapped.getMinBuildHeight(), wrapped.getSections(), ChunkStatus.FULL);
        this.wrapped = wrapped;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }
}
