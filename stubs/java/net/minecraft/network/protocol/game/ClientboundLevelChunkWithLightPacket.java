package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Stand-in for Minecraft 1.21.1's {@code ClientboundLevelChunkWithLightPacket}: a chunk sent to a player. Plain. */
public final class ClientboundLevelChunkWithLightPacket implements Packet<Void> {
    private final ChunkPos pos;

    /**
     * Keeps only the chunk's position and ignores the light engine and bit sets; the real packet
     * also carries the chunk's blocks and light.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged,
                                                BitSet blockChanged) {
        this.pos = chunk.getPos();
    }

    @Override
    public String toString() {
        return "chunk " + pos;
    }
}
