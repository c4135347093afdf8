package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.terrain.BlockIndex;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tags every {@link Block} instance with a sequential index, assigned once at construction,
 * implementing {@link BlockIndex}.
 */
@Mixin(Block.class)
public abstract class BlockMixin implements BlockIndex {
    /**
     * The counter is static and shared by every Block and subclass, so indices are unique across
     * all blocks, not per type.
     */
    @Unique
    private static final AtomicInteger PREGEN$NEXT_INDEX = new AtomicInteger();

    @Unique
    private int pregen$blockIndex;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$numberBlock(CallbackInfo ci) {
        // getAndIncrement keeps indices unique even when blocks are built on several threads; the
        // first block gets 0, the next 1.
        pregen$blockIndex = PREGEN$NEXT_INDEX.getAndIncrement();
    }

    @Override
    public int pregen$blockIndex() {
        return pregen$blockIndex;
    }

    /**
     * On a {@link InMemoryChunkGrid.WorkerThread} the answer comes from that worker instead of the
     * vanilla body; on any other thread the vanilla body runs.
     */
    @Inject(method = "isShapeFullBlock", at = @At("HEAD"), cancellable = true)
    private static void pregen$isShapeFullBlockPerWorker(VoxelShape shape, CallbackInfoReturnable<Boolean> cir) {
        // The pattern only matches on worker threads; elsewhere nothing is set and the vanilla
        // body computes the result.
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread thread) {
            cir.setReturnValue(thread.isShapeFullBlock(shape));
        }
    }
}
