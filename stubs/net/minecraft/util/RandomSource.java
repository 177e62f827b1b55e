// Stand-in for Minecraft's RandomSource (host API, not the real code).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new SeededRandom(new Random().nextLong()); }
    static RandomSource create(long seed) { return new SeededRandom(seed); }

    int nextInt(int bound);
    long nextLong();
    double nextDouble();
    float nextFloat();
    boolean nextBoolean();
}

/** java.util.Random already has every method with the same meaning; the same seed gives the same sequence. */
final class SeededRandom extends Random implements RandomSource {
    SeededRandom(long seed) { super(seed); }
}
