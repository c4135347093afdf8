/*
 * Samples 3D gradient noise. noise shifts the input by the offsets fixed at construction, splits
 * it into an integer lattice cell and a fractional part, and can snap the y fraction down to a
 * multiple of yFactor. sample then hashes the eight cell corners through the doubled permutation,
 * dots each corner offset with a gradient row from the simplex table, and blends the results with
 * smoothstep weights. The table and offsets are never changed after the constructor.
 */
package com.example.pregen.terrain;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * An improved-noise sampler over a given permutation and coordinate offsets,
 * using the vanilla simplex gradient table.
 */
public final class FastImprovedNoise {
    /** Vanilla gradient table, indexed by {@code hash & 15}. */
    private static final int[][] GRADIENT = VanillaGradients.TABLE;

    /** Exposes the protected gradient table of {@link SimplexNoise}; never instantiated. */
    private static final class VanillaGradients extends SimplexNoise {
        /**
         * The nested subclass exists so that this static initialiser can read the protected
         * gradient field inherited from SimplexNoise.
         */
        static final int[][] TABLE = VanillaGradients.GRADIENT;

        private VanillaGradients() {
            super(null);
        }
    }

    /**
     * The 256 values are stored twice, so hash sums such as p[x0] + y0 + 1 (at most 255 + 255 + 1
     * = 511) index the array without wrapping.
     */
    private final int[] permutation = new int[512];
    private final double xo;
    private final double yo;
    private final double zo;

    /**
     * Builds the doubled permutation table from the given 256 bytes, with the
     * given coordinate offsets.
     */
    public FastImprovedNoise(byte[] permutationBytes, double xo, double yo, double zo) {
        this.xo = xo;
        this.yo = yo;
        this.zo = zo;

        for (int i = 0; i < 256; i++) {
            // & 255 turns each signed byte into a value from 0 to 255.
            int value = permutationBytes[i] & 255;
            this.permutation[i + 256] = value;
            this.permutation[i] = value;
        }
    }

    public double noise(double x, double y, double z) {
        return this.noise(x, y, z, 0.0, 0.0);
    }

    public double noise(double xIn, double yIn, double zIn, double yFactor, double yMax) {
        double x = xIn + this.xo;
        double y = yIn + this.yo;
        double z = zIn + this.zo;
        int intX = Mth.floor(x);
        int intY = Mth.floor(y);
        int intZ = Mth.floor(z);
        double dx = x - intX;
        double dy = y - intY;
        double dz = z - intZ;

        double yFactorScaled;
        if (yFactor != 0.0) {
            // Example: dy 0.7, negative yMax, yFactor 0.25: the floor of 0.7 / 0.25 plus the small
            // constant is 2, so the snap is 0.5 and the y offset for the dots is 0.2. A yMax in
            // [0, dy) replaces dy as the limit.
            double clippingLimit = yMax >= 0.0 && yMax < dy ? yMax : dy;
            yFactorScaled = Mth.floor(clippingLimit / yFactor + 1.0E-7F) * yFactor;
        } else {
            yFactorScaled = 0.0;
        }

        // The snapped dy feeds the gradient dots, while the unsnapped dy is passed as fadeY and
        // drives the y blend weight.
        return this.sample(intX, intY, intZ, dx, dy - yFactorScaled, dz, dy);
    }

    private double sample(int x, int y, int z, double dx, double dy, double dz, double fadeY) {
        final int[] p = this.permutation;
        // Lattice coordinates wrap at 256; the mask maps negatives into range, e.g. -1 becomes
        // 255.
        final int x0 = x & 255;
        final int y0 = y & 255;
        final int z0 = z & 255;
        final int x1 = p[x0] + y0;
        final int x1y0 = p[x1] + z0;
        final int x1y1 = p[x1 + 1] + z0;
        final int x2 = p[x0 + 1] + y0;
        final int x2y0 = p[x2] + z0;
        final int x2y1 = p[x2 + 1] + z0;

        // Each corner's dot uses the offset from that corner to the sample point, subtracting 1 on
        // each axis where the corner lies on the high side.
        final double m000 = dot(p[x1y0], dx, dy, dz);
        final double m100 = dot(p[x2y0], dx - 1.0, dy, dz);
        final double m010 = dot(p[x1y1], dx, dy - 1.0, dz);
        final double m110 = dot(p[x2y1], dx - 1.0, dy - 1.0, dz);
        final double m001 = dot(p[x1y0 + 1], dx, dy, dz - 1.0);
        final double m101 = dot(p[x2y0 + 1], dx - 1.0, dy, dz - 1.0);
        final double m011 = dot(p[x1y1 + 1], dx, dy - 1.0, dz - 1.0);
        final double m111 = dot(p[x2y1 + 1], dx - 1.0, dy - 1.0, dz - 1.0);

        // Trilinear interpolation in the operation order of Mth.lerp3.
        final double fx = Mth.smoothstep(dx);
        final double fy = Mth.smoothstep(fadeY);
        final double fz = Mth.smoothstep(dz);
        final double x00 = m000 + fx * (m100 - m000);
        final double x10 = m010 + fx * (m110 - m010);
        final double x01 = m001 + fx * (m101 - m001);
        final double x11 = m011 + fx * (m111 - m011);
        final double xy0 = x00 + fy * (x10 - x00);
        final double xy1 = x01 + fy * (x11 - x01);
        return xy0 + fz * (xy1 - xy0);
    }

    private static double dot(int hash, double x, double y, double z) {
        // Only the low four bits of the hash select a row, so just 16 rows of the table are
        // reachable.
        int[] grad = GRADIENT[hash & 15];
        return grad[0] * x + grad[1] * y + grad[2] * z;
    }

}
