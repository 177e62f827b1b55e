// Stand-in for Minecraft's LevelChunk (host API, not the real code).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 16 x 384 x 16 blocks (y -64..319) in 24 sections of 16^3 state ids (a null section is all air),
 * three heightmaps kept up to date on every change, and the block entities.
 */
public class LevelChunk extends ChunkAccess {
    static final int MIN_Y = -64, SECTIONS = 24, HAS_BLOCK_ENTITY = 8;

    // Every block state seen, by id; AIR is id 0. FLAGS: bit n = counted by Heightmap.Types ordinal n.
    private static final List<BlockState> STATES = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();
    private static byte[] flags = new byte[64];

    static {
        idOf(Blocks.AIR.defaultBlockState());
    }

    private final Level level;
    private final ChunkPos pos;
    private final short[][] sections = new short[SECTIONS][];
    /**
     * Only three heightmaps are kept here; the real chunk also tracks plain motion blocking.
     */
    private final int[] heights = new int[3 * 256];
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /**
     * Ids are handed out in the order that states are first seen while running, so they can differ
     * from run to run; the real game fixes every state's id in a registry at startup.
     */
    static synchronized int idOf(BlockState state) {
        Integer id = IDS.get(state);
        if (id != null) return id;
        int n = STATES.size();
        STATES.add(state);
        IDS.put(state, n);
        if (n >= flags.length) flags = Arrays.copyOf(flags, n * 2);
        boolean motion = state.blocksMotion();
        flags[n] = (byte) ((state.isAir() ? 0 : 1) | (motion ? 2 : 0)
                | ((motion || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES) ? 4 : 0)
                | (state.getBlock().newBlockEntity(new BlockPos(0, 0, 0), state) != null ? HAS_BLOCK_ENTITY : 0));
        return n;
    }

    private static synchronized BlockState stateOf(int id) {
        return STATES.get(id);
    }

    @Override
    public ChunkPos getPos() { return pos; }

    /** True when the blocks differ from what the generator makes (changed, or read from the save). */
    public boolean isUnsaved() { return unsaved; }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heights[type.ordinal() * 256 + (z << 4) + x] - 1;
    }

    int get(int x, int y, int z) {
        // A y outside -64..319 indexes past the sections array and throws here, whereas the real
        // chunk answers air for such a y.
        short[] s = sections[(y - MIN_Y) >> 4];
        return s == null ? 0 : s[((y & 15) << 8) | (z << 4) | x];
    }

    void setRaw(int x, int y, int z, int id) {
        int si = (y - MIN_Y) >> 4;
        short[] s = sections[si];
        if (s == null) {
            if (id == 0) return;
            s = sections[si] = new short[4096];
        }
        s[((y & 15) << 8) | (z << 4) | x] = (short) id;
    }

    public BlockState getBlockState(BlockPos p) {
        return stateOf(get(p.getX() & 15, p.getY(), p.getZ() & 15));
    }

    /** Sets a block; returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        // Unlike the real chunk, this calls no removal or placement hooks on the old and new
        // states; it only swaps the id and updates the heightmaps and the block entities.
        int x = p.getX() & 15, y = p.getY(), z = p.getZ() & 15;
        int old = get(x, y, z), id = idOf(state);
        if (old == id) return null;
        setRaw(x, y, z, id);
        unsaved = true;
        int f = flags[id];
        for (int t = 0; t < 3; t++) {
            int i = t * 256 + (z << 4) + x;
            if ((f >> t & 1) != 0) {
                if (y >= heights[i]) heights[i] = y + 1;
            } else if (y == heights[i] - 1) {
                heights[i] = scanDown(t, x, z, y - 1);
            }
        }
        BlockState previous = stateOf(old);
        if (previous.getBlock() != state.getBlock()) {
            BlockPos key = new BlockPos(p.getX(), y, p.getZ());
            blockEntities.remove(key);
            if ((f & HAS_BLOCK_ENTITY) != 0) addBlockEntity(key, state);
        }
        return previous;
    }

    private void addBlockEntity(BlockPos pos, BlockState state) {
        BlockEntity be = state.getBlock().newBlockEntity(pos, state);
        if (be == null) return;
        be.setLevel(level);
        blockEntities.put(pos, be);
    }

    private int scanDown(int type, int x, int z, int from) {
        for (int y = from; y >= MIN_Y; y--) {
            if ((flags[get(x, y, z)] >> type & 1) != 0) return y + 1;
        }
        return MIN_Y;
    }

    /** Rebuilds the heightmaps and block entities from the blocks (after generation or loading). */
    void finish() {
        int top = MIN_Y - 1;
        for (int si = SECTIONS - 1; si >= 0; si--) {
            if (sections[si] != null) {
                top = MIN_Y + si * 16 + 15;
                break;
            }
        }
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < 256; i++) heights[t * 256 + i] = scanDown(t, i & 15, i >> 4, top);
        }
        for (int si = 0; si < SECTIONS; si++) {
            short[] s = sections[si];
            if (s == null) continue;
            for (int i = 0; i < 4096; i++) {
                if ((flags[s[i]] & HAS_BLOCK_ENTITY) == 0) continue;
                BlockPos p = new BlockPos((pos.x << 4) + (i & 15), MIN_Y + si * 16 + (i >> 8), (pos.z << 4) + ((i >> 4) & 15));
                addBlockEntity(p, stateOf(s[i]));
            }
        }
    }

    /** The blocks as NBT: a palette of states and, per section, one palette index or packed indices. */
    public CompoundTag save() {
        // The real class has no save or load of its own, and the game's chunk format is not this
        // palette, bits and u/d layout, so tags written here are not game chunk data.
        int[] local = new int[STATES.size()];
        Arrays.fill(local, -1);
        local[0] = 0;
        ListTag palette = new ListTag();
        palette.add(NbtUtils.writeBlockState(stateOf(0)));
        for (short[] s : sections) {
            if (s == null) continue;
            for (short id : s) {
                if (local[id] < 0) {
                    local[id] = palette.size();
                    palette.add(NbtUtils.writeBlockState(stateOf(id)));
                }
            }
        }
        int bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(palette.size() - 1)), perLong = 64 / bits;
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.x);
        tag.putInt("z", pos.z);
        tag.put("palette", palette);
        tag.putInt("bits", bits);
        for (int si = 0; si < SECTIONS; si++) {
            short[] s = sections[si];
            if (s == null) continue;
            boolean uniform = true;
            for (int i = 1; i < 4096 && uniform; i++) uniform = s[i] == s[0];
            if (uniform) {
                if (s[0] != 0) tag.putInt("u" + si, local[s[0]]);
                continue;
            }
            long[] packed = new long[(4096 + perLong - 1) / perLong];
            for (int i = 0; i < 4096; i++) packed[i / perLong] |= (long) local[s[i]] << (i % perLong * bits);
            tag.put("d" + si, new LongArrayTag(packed));
        }
        return tag;
    }

    /** Reads what save wrote. */
    void load(CompoundTag tag) {
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        int[] ids = new int[palette.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = idOf(NbtUtils.readBlockState(palette.getCompound(i)));
        int bits = Math.max(1, tag.getInt("bits")), perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        for (int si = 0; si < SECTIONS; si++) {
            if (tag.contains("u" + si)) {
                int id = ids[tag.getInt("u" + si)];
                if (id != 0) Arrays.fill(sections[si] = new short[4096], (short) id);
            } else if (tag.contains("d" + si)) {
                long[] packed = tag.getLongArray("d" + si);
                short[] s = sections[si] = new short[4096];
                for (int i = 0; i < 4096; i++) s[i] = (short) ids[(int) (packed[i / perLong] >>> (i % perLong * bits) & mask)];
            }
        }
        unsaved = true;
        finish();
    }
}
