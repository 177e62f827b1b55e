// Stand-in for the Spore mod: the blocks, tags, mobs, marker effect and CDU the add-on finds by id.
package standin.spore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("spore")
public final class SporeStandin {
    /** Set on growths that hang under a ceiling. */
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");

    private static final String[] SOLID = {"biomass_block", "calcified_biomass_block",
            "sicken_biomass_block", "gastric_biomass_block", "rooted_biomass", "rooted_mycelium",
            "mycelium_block", "fungal_shell", "organite", "crusted_bile", "rotten_log", "rotten_planks",
            "infested_bricks", "infested_clay", "infested_cobbled_deepslate", "infested_cobblestone",
            "infested_deepslate", "infested_dirt", "infested_end_stone", "infested_gravel",
            "infested_netherrack", "infested_red_sand", "infested_sand", "infested_soul_sand",
            "infested_stone", "infested_stone_bricks"};
    /** Collision, but not a full cube: stalks, the slab and the scrap heap. */
    private static final String[] PARTIAL = {"fungal_stem", "fungal_stem_top", "underwater_fungal_stem",
            "underwater_fungal_stem_top", "rotten_slab", "rotten_scraps"};
    /** Growths that stand on a full block. */
    private static final String[] GROUND = {"growth_mycelium", "fungal_clamp", "biomass_bulb",
            "biomass_lump", "fang_lump", "bile_lump", "exploding_lump", "fungal_stem_sapling",
            "rotten_grass", "rotten_fern", "rotten_bush", "rotten_crops"};
    /** Ground growths that also grow under water. */
    private static final String[] WATERLOGGABLE = {"growths_small", "growths_big", "poisoning_lump",
            "drowned_lump"};
    /** Growths on the ground or hanging from a ceiling. */
    private static final String[] HANGING_GROWTHS = {"fungal_roots", "lungs", "acidic_sack", "hand",
            "glowshroom", "blomfung", "bloomfung2"};
    /** Growths on a wall, facing away from it. */
    private static final String[] WALL = {"wall_growths", "wall_growths_big", "wall_growths_fleshy",
            "vocals", "rotten_branch"};

    /** Block tags: the tag name first, then its members. */
    private static final String[][] TAGS = {
            {"ground_foliage", "growths_small", "growths_big", "growth_mycelium", "mycelium_veins",
                    "fungal_clamp", "biomass_bulb", "biomass_lump", "blomfung", "bloomfung2", "fang_lump",
                    "bile_lump", "exploding_lump", "fungal_stem_sapling"},
            {"foliage", "growths_small", "growths_big", "rotten_grass", "rotten_fern", "rotten_bush",
                    "rotten_crops"},
            {"ground_decoration", "biomass_bulb", "biomass_lump", "fang_lump", "bile_lump", "exploding_lump"},
            {"wall_foliage", "wall_growths", "wall_growths_big", "wall_growths_fleshy", "vocals"},
            {"wall_decoration", "vocals", "rotten_branch"},
            {"roof_foliage", "fungal_roots", "lungs", "acidic_sack", "hand", "glowshroom", "blomfung",
                    "bloomfung2"},
            {"ceiling_foliage", "fungal_roots", "glowshroom", "hand"},
            {"underwater_blocks", "growths_small", "growths_big", "poisoning_lump", "drowned_lump"},
            {"underwater_foliage", "growths_small", "growths_big"},
            {"fungal_blocks", "biomass_block", "calcified_biomass_block", "sicken_biomass_block",
                    "gastric_biomass_block", "rooted_biomass", "rooted_mycelium", "mycelium_block",
                    "fungal_shell", "membrane_block", "organite"}};

    private static final String[] MOBS = {"scent", "proto",
            "inf_human", "inf_pillager", "inf_villager", "inf_witch", "inf_husk", "inf_drowned",
            "inf_diseased_villager", "inf_hazmat", "inf_wanderer", "inf_player", "bairn",
            "bloater", "brute", "chemist", "conductor", "gargoyle", "gorgon", "griefer", "howler",
            "inebriater", "inf_evoker", "inf_vindicator", "jagd", "knight", "leaper", "mephitic", "naiad",
            "scamper", "scavenger", "slasher", "spitter", "stalker", "thorn", "volatile", "braiomil",
            "protector", "busser", "nuclea",
            "brot", "grober", "hevoker", "hvindicator", "inquisitor", "ogre", "wendigo", "hollen",
            "biobloob", "lacerator", "plagued", "saugling",
            "hivetumor", "vigil", "usurper", "umarmed", "mound", "braurei", "verva", "delusioner",
            "reconstructor"};

    public SporeStandin(IEventBus modBus, ModContainer container) {
        for (String s : SOLID) block(s, Block.Properties.of());
        for (String s : PARTIAL) block(s, Block.Properties.of().partial());
        block("rotten_stair", Block.Properties.of().partial()
                .stateProperties(BlockStateProperties.HORIZONTAL_FACING));
        block("membrane_block", Block.Properties.of().translucent());
        for (String s : GROUND) block(s, growth().plant());
        block("mycelium_veins", growth().plant().stateProperties(BlockStateProperties.UP));
        for (String s : WATERLOGGABLE) block(s, growth().plant().stateProperties(BlockStateProperties.WATERLOGGED));
        for (String s : HANGING_GROWTHS) block(s, growth().plant().stateProperties(HANGING));
        for (String s : WALL) block(s, growth().stateProperties(BlockStateProperties.HORIZONTAL_FACING));
        // Bile is registered as a bare liquid block with no fluid behind it, whereas in Minecraft
        // a LiquidBlock is built around a flowing fluid that spreads and can be picked up with a
        // bucket.
        BuiltInRegistries.BLOCK.register(id("bile"), new LiquidBlock(Block.Properties.of()));
        BuiltInRegistries.BLOCK.register(id("cdu"), new Cdu());

        // In Minecraft, block and entity tags come from data pack files that other packs can add
        // to; here each tag is bound in code to the members listed above when the mod is
        // constructed.
        for (String[] tag : TAGS) {
            TagKey<Block> key = TagKey.create(Registries.BLOCK, id(tag[0]));
            for (int i = 1; i < tag.length; i++) {
                BuiltInRegistries.BLOCK.bindTag(key, BuiltInRegistries.BLOCK.get(id(tag[i])));
            }
        }

        TagKey<EntityType<?>> fungus = TagKey.create(Registries.ENTITY_TYPE, id("fungus_entities"));
        for (String s : MOBS) {
            EntityType<SporeMob> type = BuiltInRegistries.ENTITY_TYPE.register(id(s),
                    EntityType.Builder.of(SporeMob::new, MobCategory.MONSTER).build("spore:" + s));
            BuiltInRegistries.ENTITY_TYPE.bindTag(fungus, type);
        }

        BuiltInRegistries.MOB_EFFECT.register(id("marker"), new MobEffect());
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("spore", path);
    }

    private static Block.Properties growth() {
        return Block.Properties.of().noCollision().replaceable();
    }

    private static void block(String path, Block.Properties props) {
        BuiltInRegistries.BLOCK.register(id(path), new Block(props));
    }

    /** The CDU: it runs while it stands unlit; a lit CDU is idle. */
    private static final class Cdu extends Block {
        Cdu() {
            super(Block.Properties.of().stateProperties(BlockStateProperties.LIT));
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new CduEntity(pos, state);
        }
    }

    /** Public, with a public isRunning(), as the add-on looks it up by reflection. */
    public static final class CduEntity extends BlockEntity {
        public CduEntity(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        public boolean isRunning() {
            BlockState s = getBlockState();
            return getLevel() != null && s.getBlock() instanceof Cdu
                    && !s.getValue(BlockStateProperties.LIT);
        }
    }
}
