package com.example.pregen.terrain;

/** An {@code ImprovedNoise} that carries a {@link FastImprovedNoise} mirror of its tables. */
public interface FastNoiseSource {
    /**
     * The mirror of this noise's tables that PerlinNoise samples through while fast noise is
     * enabled.
     */
    FastImprovedNoise pregen$getFastNoise();
}
