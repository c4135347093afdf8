package com.example.pregen.terrain;

/** A dense per-{@code Block} index, assigned in construction order from 0. */
public interface BlockIndex {
    /**
     * Indices start at 0 with no gaps, so they can index an array sized to the block count.
     */
    int pregen$blockIndex();
}
