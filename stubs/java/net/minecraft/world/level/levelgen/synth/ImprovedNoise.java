package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Stand-in for Minecraft 1.21.1's {@code ImprovedNoise}: one octave of Perlin noise, a shuffled permutation and
 * random offsets. Samples as the mod's {@code FastImprovedNoise} mirror does, with {@link SimplexNoise}'s gradient
 * table, so that both give the same values. Not final: the mod casts it to a mixin interface. Plain; written from
 * Ultra Fast Pregen's calls.
 */
public class ImprovedNoise {
    /** A bound of |{@link #noise}| without y scaling: each corner's dot product is at most 2, and lerps keep it. */
    public static final double MAX_VALUE = 2.0;

    /** Permutation of 0..255. */
    private final byte[] p = new byte[256];
    public final double xo;
    public final double yo;
    public final double zo;

    public ImprovedNoise(RandomSource random) {
        xo = offset(random);
        yo = offset(random);
        zo = offset(random);
        for (int i = 0; i < 256; i++) {
            p[i] = (byte) i;
        }
        for (int i = 0; i < 256; i++) {
            int j = i + random.nextInt(256 - i);
            byte swap = p[i];
            p[i] = p[j];
            p[j] = swap;
        }
    }

    /** A coordinate offset in [0, 256) with a resolution of 1/65536. */
    private static double offset(RandomSource random) {
        // Minecraft uses nextDouble() * 256: the same range at full double precision, so the noise
        // differs for a seed.
        return random.nextInt(1 << 24) / 65536.0;
    }

    /**
     * The noise at a point. With {@code yScale != 0} the fractional y is snapped down to a multiple of
     * {@code yScale} (below {@code yMax} if that is in [0, frac y)) for the gradients, not for the fade.
     */
    public double noise(double x, double y, double z, double yScale, double yMax) {
        double px = x + xo;
        double py = y + yo;
        double pz = z + zo;
        int ix = Mth.floor(px);
        int iy = Mth.floor(py);
        int iz = Mth.floor(pz);
        double dx = px - ix;
        double dy = py - iy;
        double dz = pz - iz;
        double snapped = 0.0;
        if (yScale != 0.0) {
            double limit = yMax >= 0.0 && yMax < dy ? yMax : dy;
            snapped = Mth.floor(limit / yScale + 1.0E-7F) * yScale;
        }
        return sample(ix, iy, iz, dx, dy - snapped, dz, dy);
    }

    private int perm(int index) {
        return p[index & 255] & 255;
    }

    private double sample(int x, int y, int z, double dx, double dy, double dz, double fadeY) {
        int x0 = x & 255;
        int y0 = y & 255;
        int z0 = z & 255;
        int a = perm(x0) + y0;
        int aa = perm(a) + z0;
        int ab = perm(a + 1) + z0;
        int b = perm(x0 + 1) + y0;
        int ba = perm(b) + z0;
        int bb = perm(b + 1) + z0;
        double c000 = grad(perm(aa), dx, dy, dz);
        double c100 = grad(perm(ba), dx - 1.0, dy, dz);
        double c010 = grad(perm(ab), dx, dy - 1.0, dz);
        double c110 = grad(perm(bb), dx - 1.0, dy - 1.0, dz);
        double c001 = grad(perm(aa + 1), dx, dy, dz - 1.0);
        double c101 = grad(perm(ba + 1), dx - 1.0, dy, dz - 1.0);
        double c011 = grad(perm(ab + 1), dx, dy - 1.0, dz - 1.0);
        double c111 = grad(perm(bb + 1), dx - 1.0, dy - 1.0, dz - 1.0);
        double fx = Mth.smoothstep(dx);
        double fy = Mth.smoothstep(fadeY);
        double fz = Mth.smoothstep(dz);
        double x00 = c000 + fx * (c100 - c000);
        double x10 = c010 + fx * (c110 - c010);
        double x01 = c001 + fx * (c101 - c001);
        double x11 = c011 + fx * (c111 - c011);
        double y0v = x00 + fy * (x10 - x00);
        double y1v = x01 + fy * (x11 - x01);
        return y0v + fz * (y1v - y0v);
    }

    private static double grad(int hash, double x, double y, double z) {
        int[] g = SimplexNoise.GRADIENT[hash & 15];
        return g[0] * x + g[1] * y + g[2] * z;
    }
}
