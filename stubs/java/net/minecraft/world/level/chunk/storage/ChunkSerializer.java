/*
 * Writes and reads a reduced chunk NBT: unlike Minecraft's serializer it leaves out block and
 * fluid ticks, post-processing lists and upgrade data, and on reading it restores neither light
 * nor structures.
 */
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkSerializer}: a chunk to and from the documented chunk NBT ({@code
 * DataVersion}, {@code xPos}, {@code zPos}, {@code yPos}, {@code Status}, {@code sections} with {@code Y},
 * {@code block_states} and {@code biomes} as palette and packed {@code data}, {@code SkyLight} and {@code BlockLight},
 * {@code Heightmaps}, {@code isLightOn}, {@code block_entities}, {@code entities}, {@code structures}). Palette
 * indices are packed into longs at {@code max(4, bits)} bits for blocks and {@code bits} for biomes, entries not
 * spanning longs. Plain; written from Ultra Fast Pregen's calls.
 */
public final class ChunkSerializer {
    /** Minecraft 1.21.1's data version. */
    public static final int DATA_VERSION = 3955;

    private ChunkSerializer() {
    }

    /** The chunk's data, with the light its level's light engine keeps for it. */
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        ChunkPos pos = chunk.getPos();
        tag.putInt("DataVersion", DATA_VERSION);
        tag.putInt("xPos", pos.x);
        tag.putInt("yPos", chunk.getMinBuildHeight() >> 4);
        tag.putInt("zPos", pos.z);
        tag.putLong("LastUpdate", level.getGameTime());
        tag.putLong("InhabitedTime", chunk.getInhabitedTime());
        tag.putString("Status", chunk.getPersistedStatus().toString());
        tag.putBoolean("isLightOn", chunk.isLightCorrect());
        ListTag sections = new ListTag();
        // Light is written only for the chunk's own sections; Minecraft also stores the light
        // sections just below and above the build range.
        for (int i = 0; i < chunk.getSectionsCount(); i++) {
            LevelChunkSection section = chunk.getSection(i);
            CompoundTag sectionTag = new CompoundTag();
            sectionTag.put("Y", new ByteTag((byte) chunk.getSectionYFromSectionIndex(i)));
            sectionTag.put("block_states", palette(4096, 4, index -> section.getBlockState(
                index & 15, index >> 8, index >> 4 & 15), NbtUtils::writeBlockState));
            sectionTag.put("biomes", palette(64, 0, index -> section.getNoiseBiome(
                index & 3, index >> 4, index >> 2 & 3), biome -> new StringTag(biome.value().toString())));
            putLight(level, chunk, i, sectionTag);
            sections.add(sectionTag);
        }
        tag.put("sections", sections);
        CompoundTag heightmaps = new CompoundTag();
        for (var entry : chunk.getHeightmaps()) {
            if (chunk.getPersistedStatus().heightmapsAfter().contains(entry.getKey())) {
                heightmaps.put(entry.getKey().name(), new LongArrayTag(entry.getValue().getRawData().clone()));
            }
        }
        tag.put("Heightmaps", heightmaps);
        ListTag blockEntities = new ListTag();
        chunk.getBlockEntityNbts().values().forEach(blockEntities::add);
        tag.put("block_entities", blockEntities);
        ListTag entities = new ListTag();
        if (chunk instanceof ProtoChunk proto) {
            proto.getEntities().forEach(entities::add);
        } else if (chunk instanceof LevelChunk full) {
            full.getEntities().forEach(entities::add);
        }
        tag.put("entities", entities);
        CompoundTag structures = new CompoundTag();
        CompoundTag starts = new CompoundTag();
        chunk.getAllStarts().forEach((structure, start) -> {
            // A start keeps only its id and this chunk's coordinates, where Minecraft also stores
            // the structure's pieces and its reference count.
            CompoundTag startTag = new CompoundTag();
            startTag.putString("id", structure.toString());
            startTag.putInt("ChunkX", pos.x);
            startTag.putInt("ChunkZ", pos.z);
            starts.put(structure.toString(), startTag);
        });
        CompoundTag references = new CompoundTag();
        chunk.getAllReferences().forEach((structure, chunks) ->
            references.put(structure.toString(), new LongArrayTag(chunks.toLongArray())));
        structures.put("starts", starts);
        structures.put("References", references);
        tag.put("structures", structures);
        return tag;
    }

    /** The chunk stored in {@code tag}: blocks, biomes, heightmaps, status, flags and pending block entities. */
    public static ProtoChunk read(ServerLevel level, PoiManager poi, RegionStorageInfo info, ChunkPos pos,
                                  CompoundTag tag) {
        // Always a proto chunk, even for data at full status; Minecraft returns a full chunk
        // wrapped in an ImposterProtoChunk in that case.
        ProtoChunk chunk = new ProtoChunk(pos, level.getMinBuildHeight(),
            level.getMaxBuildHeight() - level.getMinBuildHeight());
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag sectionTag = sections.getCompound(i);
            int index = chunk.getSectionIndex(sectionTag.getByte("Y") << 4);
            if (index < 0 || index >= chunk.getSectionsCount()) {
                continue;
            }
            LevelChunkSection section = chunk.getSection(index);
            CompoundTag states = sectionTag.getCompound("block_states");
            ListTag palette = states.getList("palette", Tag.TAG_COMPOUND);
            int[] blocks = unpack(states.getLongArray("data"), Math.max(4, bits(palette.size())), 4096);
            for (int block = 0; block < 4096; block++) {
                BlockState state = palette.isEmpty() ? Blocks.AIR.defaultBlockState()
                    : NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), palette.getCompound(blocks[block]));
                section.setBlockState(block & 15, block >> 8, block >> 4 & 15, state, false);
            }
            CompoundTag biomes = sectionTag.getCompound("biomes");
            ListTag biomePalette = biomes.getList("palette", Tag.TAG_STRING);
            int[] biomeIndices = unpack(biomes.getLongArray("data"), bits(biomePalette.size()), 64);
            for (int biome = 0; biome < 64 && !biomePalette.isEmpty(); biome++) {
                section.setNoiseBiome(biome & 3, biome >> 4, biome >> 2 & 3,
                    Biome.byId(((StringTag) biomePalette.get(biomeIndices[biome])).value()));
            }
        }
        CompoundTag heightmaps = tag.getCompound("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (heightmaps.contains(type.name(), Tag.TAG_LONG_ARRAY)) {
                chunk.setHeightmap(type, heightmaps.getLongArray(type.name()));
            }
        }
        chunk.setPersistedStatus(statusOf(tag.getString("Status")));
        chunk.setLightCorrect(tag.getBoolean("isLightOn"));
        chunk.setInhabitedTime(tag.getLong("InhabitedTime"));
        ListTag blockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            chunk.setBlockEntityNbt(blockEntities.getCompound(i));
        }
        ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            chunk.addEntity(entities.getCompound(i));
        }
        return chunk;
    }

    /** The status a {@code Status} string names; empty if unknown. */
    private static ChunkStatus statusOf(String name) {
        for (ChunkStatus status : ChunkStatus.values()) {
            if (status.toString().equals(name) || status.toString().equals("minecraft:" + name)) {
                return status;
            }
        }
        return ChunkStatus.EMPTY;
    }

    private static void putLight(ServerLevel level, ChunkAccess chunk, int index, CompoundTag section) {
        var engine = level.getChunkSource().getLightEngine();
        byte[] sky = engine.getLightSection(true, chunk.getPos(), index);
        byte[] block = engine.getLightSection(false, chunk.getPos(), index);
        if (sky != null) {
            section.put("SkyLight", new ByteArrayTag(sky));
        }
        if (block != null) {
            section.put("BlockLight", new ByteArrayTag(block));
        }
    }

    /** A palette container: the distinct values in order of first use, and the packed indices if more than one. */
    private static <T> CompoundTag palette(int count, int minBits, java.util.function.IntFunction<T> values,
                                           java.util.function.Function<T, Tag> encode) {
        List<T> palette = new ArrayList<>();
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            T value = values.apply(i);
            int at = palette.indexOf(value);
            if (at < 0) {
                at = palette.size();
                palette.add(value);
            }
            indices[i] = at;
        }
        CompoundTag container = new CompoundTag();
        ListTag paletteTag = new ListTag();
        palette.forEach(value -> paletteTag.add(encode.apply(value)));
        container.put("palette", paletteTag);
        if (palette.size() > 1) {
            container.put("data", new LongArrayTag(pack(indices, Math.max(minBits, bits(palette.size())))));
        }
        return container;
    }

    /** Bits needed for indices into a palette of that size. */
    private static int bits(int size) {
        return size <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(size - 1);
    }

    private static long[] pack(int[] indices, int bits) {
        int perLong = 64 / bits;
        long[] data = new long[(indices.length + perLong - 1) / perLong];
        for (int i = 0; i < indices.length; i++) {
            data[i / perLong] |= (long) indices[i] << (i % perLong * bits);
        }
        return data;
    }

    private static int[] unpack(long[] data, int bits, int count) {
        int[] indices = new int[count];
        if (bits == 0 || data.length == 0) {
            return indices;
        }
        int perLong = 64 / bits;
        for (int i = 0; i < count && i / perLong < data.length; i++) {
            indices[i] = (int) (data[i / perLong] >>> (i % perLong * bits) & (1L << bits) - 1);
        }
        return indices;
    }
}
