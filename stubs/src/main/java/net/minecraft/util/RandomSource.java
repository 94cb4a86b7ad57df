// Stand-in for the host's net.minecraft.util.RandomSource: holds only what the mod uses.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return new Simple(new Random());
    }

    static RandomSource create(long seed) {
        return new Simple(new Random(seed));
    }

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    double nextGaussian();

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    default int nextInt(int min, int max) {
        return min >= max ? min : nextInt(max - min) + min;
    }

    default double triangle(double center, double spread) {
        return center + spread * (nextDouble() - nextDouble());
    }

    void setSeed(long seed);

    RandomSource fork();

    record Simple(Random random) implements RandomSource {
        public int nextInt() { return random.nextInt(); }
        public int nextInt(int bound) { return random.nextInt(bound); }
        public long nextLong() { return random.nextLong(); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
        public double nextGaussian() { return random.nextGaussian(); }
        public void setSeed(long seed) { random.setSeed(seed); }
        public RandomSource fork() { return new Simple(new Random(random.nextLong())); }
    }
}
