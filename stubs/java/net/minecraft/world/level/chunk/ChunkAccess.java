package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkAccess}: a chunk's sections, heightmaps, block entities, structure
 * starts and references, post-processing marks and flags. Plain; written from Ultra Fast Pregen's calls.
 */
public abstract class ChunkAccess implements LightChunk {
    private final ChunkPos pos;
    private final int minBuildHeight;
    private final LevelChunkSection[] sections;
    private final ShortList[] postProcessing;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntityNbts = new HashMap<>();
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();
    private BlendingData blendingData;
    private NoiseChunk noiseChunk;
    private long inhabitedTime;
    private boolean lightCorrect;
    private volatile boolean unsaved;

    /** A chunk over the given sections, the lowest at {@code minBuildHeight}. */
    protected ChunkAccess(ChunkPos pos, int minBuildHeight, LevelChunkSection[] sections) {
        this.pos = pos;
        this.minBuildHeight = minBuildHeight;
        this.sections = sections;
        this.postProcessing = new ShortList[sections.length];
    }

    /** Empty sections for a chunk {@code height} blocks high. */
    protected static LevelChunkSection[] emptySections(int height) {
        LevelChunkSection[] sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
        return sections;
    }

    public abstract ChunkStatus getPersistedStatus();

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    /**
     * Unlike Minecraft, a missing heightmap is made unprimed here instead of being primed from the
     * chunk's blocks.
     */
    public int getMaxBuildHeight() {
        return minBuildHeight + sections.length * 16;
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (minBuildHeight >> 4);
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + (minBuildHeight >> 4);
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** The state at a block of this chunk; air outside its height. */
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        return index < 0 || index >= sections.length
            ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
            : sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Sets a block of this chunk and updates the heightmaps its status keeps; outside its height nothing changes.
     *
     * @return the previous state, or null outside the chunk's height
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState previous = sections[index].setBlockState(x, pos.getY() & 15, z, state, false);
        for (Heightmap.Types type : getPersistedStatus().heightmapsAfter()) {
            getOrCreateHeightmapUnprimed(type).update(x, pos.getY(), z, state);
        }
        return previous;
    }

    /** The biome at quart (4-block) coordinates, clamped into the chunk's height. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int index = Math.max(0, Math.min(sections.length - 1, (quartY >> 2) - (minBuildHeight >> 4)));
        return sections[index].getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }

    /** The y of the highest block the heightmap counts in a column (local or world x, z), or one below the chunk. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(data);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return Collections.unmodifiableSet(heightmaps.entrySet());
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(starts);
    }

    /**
     * Unlike Minecraft, setting the starts does not mark the chunk unsaved.
     */
    public void setAllStarts(Map<Structure, StructureStart> all) {
        starts.clear();
        starts.putAll(all);
    }

    public Map<Structure, LongSet> getAllReferences() {
        return Collections.unmodifiableMap(references);
    }

    /**
     * Unlike Minecraft, setting the references does not mark the chunk unsaved.
     */
    public void setAllReferences(Map<Structure, LongSet> all) {
        references.clear();
        references.putAll(all);
    }

    /** Per section, the packed local positions (x | y << 4 | z << 8) marked for post-processing, or null. */
    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public void markPosForPostprocessing(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index >= 0 && index < postProcessing.length) {
            if (postProcessing[index] == null) {
                postProcessing[index] = new ShortArrayList();
            }
            postProcessing[index].add((short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8));
        }
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** Block entity data not yet turned into block entities, by position. */
    public Map<BlockPos, CompoundTag> getBlockEntityNbts() {
        return blockEntityNbts;
    }

    /** Positions holding a block entity or its pending data. */
    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> all = new HashSet<>(blockEntityNbts.keySet());
        all.addAll(blockEntities.keySet());
        return all;
    }

    public void setBlockEntity(BlockEntity entity) {
        blockEntities.put(entity.getBlockPos(), entity);
    }

    /** Keeps block entity data, at the position its {@code x}, {@code y}, {@code z} fields name. */
    public void setBlockEntityNbt(CompoundTag tag) {
        blockEntityNbts.put(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
        blockEntityNbts.remove(pos);
    }

    public BlendingData getBlendingData() {
        return blendingData;
    }

    public void setBlendingData(BlendingData data) {
        blendingData = data;
    }

    /** The chunk's noise chunk, made by {@code factory} on first use. */
    public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> factory) {
        if (noiseChunk == null) {
            noiseChunk = factory.apply(this);
        }
        return noiseChunk;
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void setInhabitedTime(long time) {
        inhabitedTime = time;
    }

    /** The light engine finds the emitting blocks itself whenever it lights the chunk: nothing to collect. */
    public void initializeLightSources() {
    }

    public boolean isLightCorrect() {
        return lightCorrect;
    }

    public void setLightCorrect(boolean correct) {
        lightCorrect = correct;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean value) {
        unsaved = value;
    }
}
