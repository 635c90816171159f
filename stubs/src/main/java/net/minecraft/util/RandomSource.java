// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.util;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** A seeded source of random numbers. */
public interface RandomSource {
    static RandomSource create() { return new Seeded(ThreadLocalRandom.current().nextLong()); }
    static RandomSource create(long seed) { return new Seeded(seed); }
    /**
     * Both return the same synchronized Seeded kind as create(), where Minecraft hands out
     * distinct single-thread and thread-safe generators.
     */
    static RandomSource createNewThreadLocalInstance() { return create(); }
    static RandomSource createThreadSafe() { return create(); }

    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextInt(int min, int maxExclusive) {
        if (min >= maxExclusive) throw new IllegalArgumentException("bound - origin is non positive");
        return min + nextInt(maxExclusive - min);
    }
    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }
    default float triangle(float center, float spread) { return center + spread * (nextFloat() - nextFloat()); }
    default void consumeCount(int count) { for (int i = 0; i < count; i++) nextInt(); }

    /** The plain seeded generator. */
    final class Seeded implements RandomSource {
        private final Random random;
        public Seeded(long seed) { this.random = new Random(seed); }
        @Override public RandomSource fork() { return new Seeded(random.nextLong()); }
        @Override public synchronized void setSeed(long seed) { random.setSeed(seed); }
        @Override public synchronized int nextInt() { return random.nextInt(); }
        @Override public synchronized int nextInt(int bound) { return random.nextInt(bound); }
        @Override public synchronized long nextLong() { return random.nextLong(); }
        @Override public synchronized boolean nextBoolean() { return random.nextBoolean(); }
        @Override public synchronized float nextFloat() { return random.nextFloat(); }
        @Override public synchronized double nextDouble() { return random.nextDouble(); }
        @Override public synchronized double nextGaussian() { return random.nextGaussian(); }
    }
}
