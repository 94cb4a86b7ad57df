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

    RandomSource fork();

    /**
     * Wraps java.util.Random; the game's own sources are separate classes, such as
     * LegacyRandomSource, not this record.
     */
    record Simple(Random random) implements RandomSource {
        public int nextInt() { return random.nextInt(); }
        public int nextInt(int bound) { return random.nextInt(bound); }
        public long nextLong() { return random.nextLong(); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
        public RandomSource fork() { return new Simple(new Random(random.nextLong())); }
    }
}
