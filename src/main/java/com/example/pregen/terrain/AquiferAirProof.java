package com.example.pregen.terrain;

/** Lets the cell-skipping fill ask the aquifer whether a cell's non-solid blocks are all air. */
public interface AquiferAirProof {
    /**
     * True only if every block of the box {@code [minX, minX+width) x [minY, minY+height) x
     * [minZ, minZ+width)} is air wherever its density is not positive.
     */
    boolean pregen$airAtNonPositiveDensity(int minX, int minY, int minZ, int width, int height);

    /** Ends a fill, replaying a query that was answered with guessed air. */
    void pregen$endFill();
}
