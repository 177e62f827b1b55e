// Stand-in for Minecraft's Blocks (host API, not the real code).
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

/** The vanilla blocks the project names or generates, and the vanilla block tags over them. */
public final class Blocks {
    public static final Block AIR = reg("air", of().noCollision().replaceable().strength(0f));
    public static final Block WATER = reg("water", new LiquidBlock(of().strength(100f)));
    public static final Block LAVA = reg("lava", new LiquidBlock(of().strength(100f)));
    public static final Block BEDROCK = full("bedrock", -1f);

    public static final Block STONE = full("stone", 1.5f);
    public static final Block GRANITE = full("granite", 1.5f);
    public static final Block DIORITE = full("diorite", 1.5f);
    public static final Block ANDESITE = full("andesite", 1.5f);
    public static final Block TUFF = full("tuff", 1.5f);
    public static final Block CALCITE = full("calcite", 0.75f);
    public static final Block DRIPSTONE_BLOCK = full("dripstone_block", 1.5f);
    public static final Block DEEPSLATE = full("deepslate", 3f);
    public static final Block COBBLESTONE = full("cobblestone", 2f);
    public static final Block COBBLED_DEEPSLATE = full("cobbled_deepslate", 3.5f);
    public static final Block STONE_BRICKS = full("stone_bricks", 1.5f);
    public static final Block BRICKS = full("bricks", 2f);
    public static final Block SANDSTONE = full("sandstone", 0.8f);
    public static final Block NETHERRACK = full("netherrack", 0.4f);
    public static final Block END_STONE = full("end_stone", 3f);

    public static final Block GRASS_BLOCK = full("grass_block", 0.6f);
    public static final Block MYCELIUM = full("mycelium", 0.6f);
    public static final Block DIRT = full("dirt", 0.5f);
    public static final Block COARSE_DIRT = full("coarse_dirt", 0.5f);
    public static final Block PODZOL = full("podzol", 0.5f);
    public static final Block ROOTED_DIRT = full("rooted_dirt", 0.5f);
    public static final Block DIRT_PATH = reg("dirt_path", of().partial().strength(0.65f));
    public static final Block FARMLAND = reg("farmland", of().partial().strength(0.6f));
    /**
     * Mud and soul sand are full cubes here, unlike Minecraft, where their collision box is 14/16
     * of a block tall.
     */
    public static final Block MUD = full("mud", 0.5f);
    public static final Block MOSS_BLOCK = full("moss_block", 0.1f);
    public static final Block CLAY = full("clay", 0.6f);
    public static final Block SAND = full("sand", 0.5f);
    public static final Block RED_SAND = full("red_sand", 0.5f);
    public static final Block GRAVEL = full("gravel", 0.6f);
    public static final Block SOUL_SAND = full("soul_sand", 0.5f);
    public static final Block SOUL_SOIL = full("soul_soil", 0.5f);
    public static final Block SCULK = full("sculk", 0.2f);

    public static final Block ICE = reg("ice", of().translucent().strength(0.5f));
    public static final Block FROSTED_ICE = reg("frosted_ice", of().translucent().strength(0.5f));
    public static final Block PACKED_ICE = full("packed_ice", 0.5f);
    public static final Block BLUE_ICE = full("blue_ice", 2.8f);
    public static final Block SNOW = reg("snow", of().noCollision().replaceable().strength(0.1f));
    public static final Block SNOW_BLOCK = full("snow_block", 0.2f);
    public static final Block POWDER_SNOW = reg("powder_snow", of().noCollision().strength(0.25f));

    public static final Block OAK_LOG = full("oak_log", 2f);
    public static final Block SPRUCE_LOG = full("spruce_log", 2f);
    public static final Block OAK_LEAVES = reg("oak_leaves", of().translucent().strength(0.2f));
    public static final Block SPRUCE_LEAVES = reg("spruce_leaves", of().translucent().strength(0.2f));
    public static final Block OAK_PLANKS = full("oak_planks", 2f);
    /**
     * These blocks carry only the properties listed, unlike Minecraft, where stairs also have half
     * and shape, slabs have type, fences have four side connections, and doors, gates and
     * trapdoors have open, powered and half or hinge, so open doors and gates still collide here.
     */
    public static final Block OAK_STAIRS = reg("oak_stairs", of().partial().strength(2f).stateProperties(HORIZONTAL_FACING, WATERLOGGED));
    public static final Block OAK_SLAB = reg("oak_slab", of().partial().strength(2f).stateProperties(WATERLOGGED));
    public static final Block OAK_FENCE = reg("oak_fence", of().partial().strength(2f).stateProperties(WATERLOGGED));
    public static final Block OAK_FENCE_GATE = reg("oak_fence_gate", of().partial().strength(2f).stateProperties(HORIZONTAL_FACING));
    public static final Block OAK_DOOR = reg("oak_door", of().partial().strength(3f).stateProperties(HORIZONTAL_FACING));
    public static final Block OAK_TRAPDOOR = reg("oak_trapdoor", of().partial().strength(3f).stateProperties(HORIZONTAL_FACING, WATERLOGGED));
    public static final Block OAK_PRESSURE_PLATE = reg("oak_pressure_plate", of().noCollision().strength(0.5f));
    public static final Block OAK_BUTTON = reg("oak_button", of().noCollision().strength(0.5f).stateProperties(HORIZONTAL_FACING));
    public static final Block WHITE_WOOL = full("white_wool", 0.8f);
    public static final Block WHITE_CARPET = reg("white_carpet", of().partial().strength(0.1f));
    public static final Block MOSS_CARPET = reg("moss_carpet", of().partial().strength(0.1f));

    public static final Block SHORT_GRASS = flora("short_grass", true);
    public static final Block TALL_GRASS = flora("tall_grass", true);
    public static final Block FERN = flora("fern", true);
    public static final Block LARGE_FERN = flora("large_fern", true);
    public static final Block DEAD_BUSH = flora("dead_bush", true);
    public static final Block SEAGRASS = flora("seagrass", true);
    public static final Block TALL_SEAGRASS = flora("tall_seagrass", true);
    /**
     * The true flag makes dandelion, poppy and rose bush replaceable, unlike Minecraft, where
     * flowers cannot be replaced, which the REPLACEABLE tag below still matches.
     */
    public static final Block DANDELION = flora("dandelion", true);
    public static final Block POPPY = flora("poppy", true);
    public static final Block ROSE_BUSH = flora("rose_bush", true);
    public static final Block PINK_PETALS = flora("pink_petals", false);
    public static final Block OAK_SAPLING = flora("oak_sapling", false);
    public static final Block WHEAT = flora("wheat", false);
    public static final Block SUGAR_CANE = flora("sugar_cane", false);
    public static final Block SWEET_BERRY_BUSH = flora("sweet_berry_bush", false);
    public static final Block KELP = flora("kelp", false);
    public static final Block KELP_PLANT = flora("kelp_plant", false);
    public static final Block LILY_PAD = reg("lily_pad", of().partial().strength(0f));

    public static final Block VINE = reg("vine", of().noCollision().replaceable().strength(0.2f));
    public static final Block GLOW_LICHEN = reg("glow_lichen", of().noCollision().replaceable().strength(0.2f));
    public static final Block HANGING_ROOTS = reg("hanging_roots", of().noCollision().replaceable().strength(0f));
    /**
     * The nether and cave vines take 0.2 to break and never fail canSurvive, unlike Minecraft,
     * where they break instantly and need a block to hang from.
     */
    public static final Block WEEPING_VINES = vines("weeping_vines");
    public static final Block WEEPING_VINES_PLANT = vines("weeping_vines_plant");
    public static final Block TWISTING_VINES = vines("twisting_vines");
    public static final Block TWISTING_VINES_PLANT = vines("twisting_vines_plant");
    public static final Block CAVE_VINES = vines("cave_vines");
    public static final Block CAVE_VINES_PLANT = vines("cave_vines_plant");

    static {
        // Tags are bound in code when the class loads, unlike Minecraft, which fills block tags
        // from data pack files.
        bind(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG);
        bind(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES);
        bind(BlockTags.REPLACEABLE, AIR, WATER, LAVA, SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN, DEAD_BUSH,
                SEAGRASS, TALL_SEAGRASS, SNOW, VINE, GLOW_LICHEN, HANGING_ROOTS);
        bind(BlockTags.PLANKS, OAK_PLANKS);
        bind(BlockTags.WOODEN_STAIRS, OAK_STAIRS);
        bind(BlockTags.WOODEN_SLABS, OAK_SLAB);
        bind(BlockTags.WOOL, WHITE_WOOL);
        bind(BlockTags.WOOL_CARPETS, WHITE_CARPET);
        bind(BlockTags.WOODEN_DOORS, OAK_DOOR);
        bind(BlockTags.WOODEN_TRAPDOORS, OAK_TRAPDOOR);
        bind(BlockTags.WOODEN_FENCES, OAK_FENCE);
        bind(BlockTags.WOODEN_PRESSURE_PLATES, OAK_PRESSURE_PLATE);
        bind(BlockTags.WOODEN_BUTTONS, OAK_BUTTON);
        bind(BlockTags.FENCE_GATES, OAK_FENCE_GATE);
        bind(BlockTags.SMALL_FLOWERS, DANDELION, POPPY);
        bind(BlockTags.TALL_FLOWERS, ROSE_BUSH);
        bind(BlockTags.SAPLINGS, OAK_SAPLING);
        bind(BlockTags.CROPS, WHEAT);
    }

    private Blocks() {}

    /** Forces the registration above (it runs once, in the static init). */
    public static void bootstrap() {}

    private static Block.Properties of() { return Block.Properties.of(); }

    private static Block full(String id, float strength) { return reg(id, of().strength(strength)); }

    /** Plants: no collision, need ground under them, broken instantly. */
    private static Block flora(String id, boolean replaceable) {
        // plant() lets canSurvive accept any full-cube block below, unlike Minecraft, where each
        // plant needs its own ground (farmland for wheat, water for kelp and seagrass).
        Block.Properties p = of().noCollision().plant().strength(0f);
        return reg(id, replaceable ? p.replaceable() : p);
    }

    private static Block vines(String id) { return reg(id, of().noCollision().strength(0.2f)); }

    private static Block reg(String id, Block.Properties p) { return reg(id, new Block(p)); }

    private static Block reg(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
    }

    private static void bind(TagKey<Block> tag, Block... blocks) {
        Registry<Block> registry = BuiltInRegistries.BLOCK;
        for (Block b : blocks) registry.bindTag(tag, b);
    }
}
