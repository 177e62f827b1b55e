// Stand-in for Minecraft's ChunkGenerator (host API, not the real code).
package net.minecraft.world.level.chunk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Terrain from the seed alone, so any chunk comes out the same whenever it is made: bedrock, deepslate
 * below 0, stone, dirt and grass on a gently rolling surface; water below sea level with sand shores
 * and a gravel bed; cold patches with snow on the grass and ice on the water; oak trees (spruce where
 * cold), grass and flowers.
 */
public class ChunkGenerator {
    private static final int SEA_LEVEL = 63;
    private final long seed;
    private final int bedrock, deepslate, stone, dirt, grass, sand, gravel, water, ice, snow,
            shortGrass, dandelion, poppy, oakLog, oakLeaves, spruceLog, spruceLeaves;

    public ChunkGenerator(long seed) {
        this.seed = seed;
        bedrock = id(Blocks.BEDROCK);
        deepslate = id(Blocks.DEEPSLATE);
        stone = id(Blocks.STONE);
        dirt = id(Blocks.DIRT);
        grass = id(Blocks.GRASS_BLOCK);
        sand = id(Blocks.SAND);
        gravel = id(Blocks.GRAVEL);
        water = id(Blocks.WATER);
        ice = id(Blocks.ICE);
        snow = id(Blocks.SNOW);
        shortGrass = id(Blocks.SHORT_GRASS);
        dandelion = id(Blocks.DANDELION);
        poppy = id(Blocks.POPPY);
        oakLog = id(Blocks.OAK_LOG);
        oakLeaves = id(Blocks.OAK_LEAVES);
        spruceLog = id(Blocks.SPRUCE_LOG);
        spruceLeaves = id(Blocks.SPRUCE_LEAVES);
    }

    private static int id(Block block) {
        return LevelChunk.idOf(block.defaultBlockState());
    }

    /** The y of the top solid block of the column. */
    public int surfaceHeight(int x, int z) {
        double n = 9.0 * noise(x, z, 96, 1) + 4.0 * noise(x, z, 32, 2) + 1.5 * noise(x, z, 11, 3);
        return 66 + (int) Math.floor(n);
    }

    /** Whether the column lies in a cold biome. */
    public boolean isCold(int x, int z) {
        return noise(x, z, 256, 4) < -0.4;
    }

    /** Whether an undisturbed tree trunk stands in the column. */
    public boolean hasTree(int x, int z) {
        return (hash(x, z, 5) & 1023) < 10 && surfaceHeight(x, z) > SEA_LEVEL;
    }

    /** A loaded chunk: read from its saved tag when there is one, else generated. */
    public LevelChunk makeChunk(Level level, ChunkPos pos, CompoundTag saved) {
        LevelChunk c = new LevelChunk(level, pos);
        if (saved != null) {
            c.load(saved);
            return c;
        }
        int bx = pos.x << 4, bz = pos.z << 4;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) column(c, lx, lz, bx + lx, bz + lz);
        }
        // Trees standing up to 2 blocks outside reach in with their leaves.
        for (int x = bx - 2; x < bx + 18; x++) {
            for (int z = bz - 2; z < bz + 18; z++) {
                if (hasTree(x, z)) tree(c, bx, bz, x, z);
            }
        }
        c.finish();
        return c;
    }

    private void column(LevelChunk c, int lx, int lz, int x, int z) {
        int h = surfaceHeight(x, z);
        boolean cold = isCold(x, z);
        c.setRaw(lx, -64, lz, bedrock);
        for (int y = -63; y < h - 3; y++) c.setRaw(lx, y, lz, y < 0 ? deepslate : stone);
        int top, under;
        if (h > SEA_LEVEL) {
            top = grass;
            under = dirt;
        } else if (h >= SEA_LEVEL - 3) {
            top = under = sand;
        } else {
            top = gravel;
            under = dirt;
        }
        for (int y = h - 3; y < h; y++) c.setRaw(lx, y, lz, under);
        c.setRaw(lx, h, lz, top);
        for (int y = h + 1; y < SEA_LEVEL; y++) c.setRaw(lx, y, lz, cold && y == SEA_LEVEL - 1 ? ice : water);
        if (top != grass) return;
        if (cold) {
            c.setRaw(lx, h + 1, lz, snow);
            return;
        }
        int r = (int) (hash(x, z, 6) & 255);
        if (r < 32) c.setRaw(lx, h + 1, lz, r < 26 ? shortGrass : r < 29 ? dandelion : poppy);
    }

    private void tree(LevelChunk c, int bx, int bz, int x, int z) {
        int h = surfaceHeight(x, z);
        boolean cold = isCold(x, z);
        int log = cold ? spruceLog : oakLog, leaves = cold ? spruceLeaves : oakLeaves;
        int top = h + 4 + (int) ((hash(x, z, 7) & 255) % 3);
        for (int y = top - 2; y <= top + 1; y++) {
            int r = y < top ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    if (y == top + 1 && Math.abs(dx) + Math.abs(dz) > 1) continue;
                    int lx = x + dx - bx, lz = z + dz - bz;
                    if (lx < 0 || lx > 15 || lz < 0 || lz > 15) continue;
                    int cur = c.get(lx, y, lz);
                    if (cur == 0 || cur == shortGrass || cur == dandelion || cur == poppy || cur == snow) {
                        c.setRaw(lx, y, lz, leaves);
                    }
                }
            }
        }
        int lx = x - bx, lz = z - bz;
        if (lx < 0 || lx > 15 || lz < 0 || lz > 15) return;
        c.setRaw(lx, h, lz, dirt);
        for (int y = h + 1; y <= top; y++) c.setRaw(lx, y, lz, log);
    }

    /** Smooth value noise in [-1, 1) with lattice cells of the given size. */
    private double noise(int x, int z, double scale, int salt) {
        double fx = x / scale, fz = z / scale;
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double tx = fx - ix, tz = fz - iz;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = lattice(ix, iz, salt), b = lattice(ix + 1, iz, salt);
        double c = lattice(ix, iz + 1, salt), d = lattice(ix + 1, iz + 1, salt);
        return a + (b - a) * tx + (c - a) * tz + (a - b - c + d) * tx * tz;
    }

    private double lattice(int x, int z, int salt) {
        return (hash(x, z, salt) >>> 11) * 0x1.0p-52 - 1.0;
    }

    private long hash(int x, int z, int salt) {
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xD1B54A32D192ED03L + x * 0x94D049BB133111EBL + z * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 31)) * 0x7FB5D329728EA185L;
        h = (h ^ (h >>> 27)) * 0x81DADEF4BC2DD44DL;
        return h ^ (h >>> 33);
    }
}
