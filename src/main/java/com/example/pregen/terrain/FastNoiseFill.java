/*
 * Fills a chunk with terrain block states from its NoiseChunk, one noise cell at a time. fill
 * first builds a Plan that checks whether the material rules and the last cell cache have the
 * shape this path handles. It then walks X columns, Z columns and Y cells from the top down. For
 * each cell it compiles density bounds and takes one of three routes: write nothing for proven
 * air, write stone for proven solid, or interpolate block by block. The NoiseChunk must be driven
 * in a fixed order: initializeForFirstCellX, advanceCellX, selectCellYZ, updateForY/X/Z,
 * swapSlices after each X column, and stopInterpolation at the end. Each call adds its per-route
 * cell counts to shared static counters.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.CacheAllInCellAccessor;
import com.example.pregen.mixin.NoiseChunkAccessor;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

/**
 * Fills a chunk from its noise like vanilla, but uses density bounds per cell
 * to skip the per-block interpolation of cells proven to be all air or all
 * solid. Only the remaining cells are evaluated block by block.
 */
public final class FastNoiseFill {
    /**
     * noVein treats a cell as vein-free when it lies wholly below VEIN_MIN_Y or wholly above
     * VEIN_MAX_Y. A cell that touches the band at either end is still checked.
     */
    private static final int VEIN_MIN_Y = -60;
    private static final int VEIN_MAX_Y = 50;
    private static final double VEIN_THRESHOLD = 0.3999990059604645;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    public static volatile boolean enabled = true;
    /**
     * Running totals across all fill calls and threads. Each call adds its local tallies once, at
     * the end.
     */
    public static final LongAdder AIR_CELLS = new LongAdder();
    public static final LongAdder SOLID_CELLS = new LongAdder();
    public static final LongAdder BLOCK_CELLS = new LongAdder();

    private FastNoiseFill() {
    }

    /**
     * Returns air, solid and block-by-block totals in that order. Each sum is read separately, so
     * the three values are not a single atomic snapshot.
     */
    public static long[] cellCounts() {
        return new long[]{AIR_CELLS.sum(), SOLID_CELLS.sum(), BLOCK_CELLS.sum()};
    }

    /**
     * Returns null and writes nothing when Plan.of rejects the noise setup; otherwise it returns
     * the same chunk, filled.
     */
    public static ChunkAccess fill(NoiseChunk noise, RandomState random, BlockState stone,
                                   ChunkAccess chunk, int minNoiseCellY, int cellCountY) {
        NoiseChunkAccessor accessor = (NoiseChunkAccessor) noise;
        Plan plan = Plan.of(accessor, random);
        if (plan == null) {
            return null;
        }
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        ChunkPos pos = chunk.getPos();
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        Aquifer aquifer = noise.aquifer();
        // Without this proof no cell can take the all-air route, because non-positive density
        // alone does not rule out aquifer fluid.
        AquiferAirProof proof = aquifer instanceof AquiferAirProof p ? p : null;
        boolean voidTerrain = SharedConstants.debugVoidTerrain(pos);
        // Interpolation must be initialised before the first advanceCellX in the loop below.
        noise.initializeForFirstCellX();
        BlockPos.MutableBlockPos fluidPos = new BlockPos.MutableBlockPos();

        int sx = accessor.pregen$getCellWidth();
        int sy = accessor.pregen$getCellHeight();
        // Cells per chunk edge; the cell width serves X and Z alike. Example: sx = 4 gives 16 / 4
        // = 4 cells along each axis.
        int cellsX = 16 / sx;
        int cellsZ = 16 / sx;
        // Blocks per cell, used to advance the interpolation counter for skipped cells. Example:
        // sx = 4, sy = 8 gives 128.
        long volume = (long) sx * sx * sy;

        DensityBounds live = plan.bounds;
        int air = 0;
        int solid = 0;
        int blocks = 0;
        for (int cx = 0; cx < cellsX; cx++) {
            noise.advanceCellX(cx);
            for (int cz = 0; cz < cellsZ; cz++) {
                // The section cache restarts at the top section for every column, since cy counts
                // down from the top cell.
                int lastSection = chunk.getSectionsCount() - 1;
                LevelChunkSection section = chunk.getSection(lastSection);
                for (int cy = cellCountY - 1; cy >= 0; cy--) {
                    int x0 = minX + cx * sx;
                    // Block Y of the cell's bottom. Example: minNoiseCellY = -8, sy = 8, cy = 0
                    // gives -64.
                    int y0 = (minNoiseCellY + cy) * sy;
                    int z0 = minZ + cz * sx;
                    // Recomputes the shared bounds for this cell; the allNonPositive and
                    // allPositive checks below read this result, so they must follow this call.
                    live.evaluate(cy, cz, x0, y0, z0, sx, sy);
                    // The chunk's last cell (last X, last Z, bottom Y) never takes a shortcut; it
                    // is always interpolated block by block.
                    boolean boundary = cx == cellsX - 1 && cz == cellsZ - 1 && cy == 0;
                    // The aquifer proof is consulted only after the cheaper density test passes.
                    boolean allAir = !boundary && proof != null && live.allNonPositive()
                        && proof.pregen$airAtNonPositiveDensity(x0, y0, z0, sx, sy);
                    // Skipped when the cell is already proven air. A solid cell must also be free
                    // of ore veins, which could change its block states.
                    boolean allSolid = !allAir && !boundary && live.allPositive()
                        && noVein(plan, cy, cz, x0, y0, z0, sx, sy);
                    if (allAir || allSolid) {
                        // Skipped cells still advance the accessor's counters: the array counter
                        // by 2 and the block counter by the cell volume.
                        accessor.pregen$setArrayInterpolationCounter(accessor.pregen$getArrayInterpolationCounter() + 2L);
                        accessor.pregen$setInterpolationCounter(accessor.pregen$getInterpolationCounter() + volume);
                        if (allAir) {
                            air++;
                        } else {
                            solid++;
                        }
                        // Air cells, an air stone and debug void terrain leave the section
                        // unwritten.
                        if (allAir || stone == AIR || voidTerrain) {
                            continue;
                        }
                        for (int ly = sy - 1; ly >= 0; ly--) {
                            int worldY = y0 + ly;
                            // Local Y inside the section. Example: -61 & 15 = 3, since -61 = -64 +
                            // 3.
                            int lowerY = worldY & 15;
                            int sectionIndex = chunk.getSectionIndex(worldY);
                            // The section is fetched again only when worldY crosses into a
                            // different section.
                            if (lastSection != sectionIndex) {
                                lastSection = sectionIndex;
                                section = chunk.getSection(sectionIndex);
                            }
                            for (int lx = 0; lx < sx; lx++) {
                                int lowerX = (x0 + lx) & 15;
                                for (int lz = 0; lz < sx; lz++) {
                                    int lowerZ = (z0 + lz) & 15;
                                    section.setBlockState(lowerX, lowerY, lowerZ, stone, false);
                                    oceanFloor.update(lowerX, worldY, lowerZ, stone);
                                    worldSurface.update(lowerX, worldY, lowerZ, stone);
                                }
                            }
                        }
                    } else {
                        blocks++;
                        // Selects the cell's Y/Z slices before updateForY, updateForX and
                        // updateForZ move within it.
                        noise.selectCellYZ(cy, cz);
                        for (int ly = sy - 1; ly >= 0; ly--) {
                            int worldY = y0 + ly;
                            int lowerY = worldY & 15;
                            int sectionIndex = chunk.getSectionIndex(worldY);
                            if (lastSection != sectionIndex) {
                                lastSection = sectionIndex;
                                section = chunk.getSection(sectionIndex);
                            }
                            // Fraction of the way through the cell. Example: ly = 3, sy = 8 gives
                            // 0.375.
                            double yFromInterval = (double) ly / sy;
                            noise.updateForY(worldY, yFromInterval);
                            for (int lx = 0; lx < sx; lx++) {
                                int worldX = x0 + lx;
                                int lowerX = worldX & 15;
                                double xFromInterval = (double) lx / sx;
                                noise.updateForX(worldX, xFromInterval);
                                for (int lz = 0; lz < sx; lz++) {
                                    int worldZ = z0 + lz;
                                    int lowerZ = worldZ & 15;
                                    double zFromInterval = (double) lz / sx;
                                    noise.updateForZ(worldZ, zFromInterval);
                                    BlockState state = accessor.pregen$getInterpolatedState();
                                    // A null interpolated state is written as the chunk's stone.
                                    if (state == null) {
                                        state = stone;
                                    }
                                    if (state == AIR || voidTerrain) {
                                        continue;
                                    }
                                    section.setBlockState(lowerX, lowerY, lowerZ, state, false);
                                    oceanFloor.update(lowerX, worldY, lowerZ, state);
                                    worldSurface.update(lowerX, worldY, lowerZ, state);
                                    // Cells holding fluid are marked for post-processing only when
                                    // the aquifer asks for fluid updates.
                                    if (aquifer.shouldScheduleFluidUpdate() && !state.getFluidState().isEmpty()) {
                                        fluidPos.set(worldX, worldY, worldZ);
                                        chunk.markPosForPostprocessing(fluidPos);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Called once per X column, after all its Z and Y cells are done.
            noise.swapSlices();
        }
        noise.stopInterpolation();
        // Local counts are published once per call, to keep contention on the shared adders low.
        AIR_CELLS.add(air);
        SOLID_CELLS.add(solid);
        BLOCK_CELLS.add(blocks);
        return chunk;
    }

    /**
     * Whether the cell can hold no ore vein: true outside the vein band or when
     * veins are off, otherwise only when the vein toggle's bounds stay below the
     * vein threshold.
     */
    private static boolean noVein(Plan plan, int cy, int cz, int x0, int y0, int z0, int sx, int sy) {
        // Example: y0 = -72, sy = 8 gives a top of -65, below VEIN_MIN_Y, so the cell is
        // vein-free. y0 = 48 does not exceed VEIN_MAX_Y, so that cell must be checked.
        if (!plan.veins || y0 > VEIN_MAX_Y || y0 + sy - 1 < VEIN_MIN_Y) {
            return true;
        }
        if (plan.veinToggle == null) {
            // Veins are on but no compiled toggle exists, so a vein cannot be ruled out.
            return false;
        }
        plan.veinToggle.evaluate(cy, cz, x0, y0, z0, sx, sy);
        // Only a magnitude bound over the whole cell that stays below the threshold proves no
        // block reaches it.
        return plan.veinToggle.maxAbs() < VEIN_THRESHOLD;
    }

    /**
     * Compiled density bounds for the noise filler, whether veins are active, and optional bounds
     * for the vein toggle.
     */
    private record Plan(DensityBounds bounds, boolean veins, DensityBounds veinToggle) {
        static Plan of(NoiseChunkAccessor accessor, RandomState random) {
            if (!(accessor.pregen$getBlockStateRule() instanceof MaterialRuleList rules)) {
                return null;
            }
            int count = rules.materialRuleList().size();
            // One rule means noise only; two means a vein rule is present as well. Any other rule
            // shape is rejected.
            if (count < 1 || count > 2) {
                return null;
            }
            List<?> caches = accessor.pregen$getCellCaches();
            // The last cell cache must expose a noise filler that is a sum with the beardifier;
            // otherwise its bounds would not match the density in use.
            if (caches.isEmpty() || !(caches.get(caches.size() - 1) instanceof CacheAllInCellAccessor cache)) {
                return null;
            }
            DensityFunction noiseFiller = cache.pregen$getNoiseFiller();
            if (!DensityBounds.isSumWith(noiseFiller, accessor.pregen$getBeardifier())) {
                return null;
            }
            DensityBounds bounds = DensityBounds.compile(noiseFiller, accessor.pregen$getBlender());
            DensityBounds veinToggle = null;
            if (count == 2) {
                // Sizes are recorded before wrapping, so any interpolators or caches added by the
                // wrap can be detected.
                int interpolators = accessor.pregen$getInterpolators().size();
                int cellCaches = caches.size();
                DensityFunction wrappedVeinToggle = random.router().veinToggle().mapAll(accessor::pregen$wrap);
                // Only usable when wrapping added no interpolators or cell caches of its own.
                if (accessor.pregen$getInterpolators().size() == interpolators
                    && accessor.pregen$getCellCaches().size() == cellCaches) {
                    veinToggle = DensityBounds.compile(wrappedVeinToggle, accessor.pregen$getBlender());
                }
            }
            return new Plan(bounds, count == 2, veinToggle);
        }
    }
}
