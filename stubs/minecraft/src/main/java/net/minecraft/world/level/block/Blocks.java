// Stand-in for the host class Blocks (Minecraft 1.20.1): the vanilla blocks the mod names, plus the
// ones its blueprints and the model may name by id. Field names follow the host's spelling.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers 133 blocks under their game ids, a small share of the game's blocks. Each carries only
 * the stub's flags: hardness, sound, light level and the game's other block settings have no
 * counterpart here. A plain Block here has a single state.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(Block.Properties.of().air()));
    public static final Block f_50627_ = register("cave_air", new Block(Block.Properties.of().air()));
    public static final Block f_50626_ = register("void_air", new Block(Block.Properties.of().air()));
    /**
     * Water here is a plain Block, not a LiquidBlock as in the game.
     */
    public static final Block f_49990_ = register("water", new Block(Block.Properties.of().liquid(Fluids.WATER)));
    /**
     * Lava is a plain Block without randomTicks, so isRandomlyTicking gives false. In the game,
     * lava is a LiquidBlock that random-ticks to spread fire.
     */
    public static final Block f_49991_ = register("lava", new Block(Block.Properties.of().liquid(Fluids.LAVA)));
    public static final FallingBlock f_49992_ = register("sand", new FallingBlock(Block.Properties.of()));
    public static final FallingBlock f_49994_ = register("gravel", new FallingBlock(Block.Properties.of()));
    /**
     * Logs and the pillar blocks below (basalt, purpur pillar, stems, hyphae) have one state here,
     * while the game gives them an axis property with three values.
     */
    public static final Block f_49999_ = register("oak_log", new Block(Block.Properties.of()));
    public static final Block f_50000_ = register("spruce_log", new Block(Block.Properties.of()));
    public static final Block f_50001_ = register("birch_log", new Block(Block.Properties.of()));
    public static final Block f_50003_ = register("acacia_log", new Block(Block.Properties.of()));
    public static final Block f_50008_ = register("stripped_acacia_log", new Block(Block.Properties.of()));
    /**
     * These leaves get no randomTicks in their properties, while the game's leaves properties
     * include it.
     */
    public static final LeavesBlock f_50050_ = register("oak_leaves", new LeavesBlock(Block.Properties.of().noOcclusion()));
    public static final LeavesBlock f_50051_ = register("spruce_leaves", new LeavesBlock(Block.Properties.of().noOcclusion()));
    public static final LeavesBlock f_152470_ = register("azalea_leaves", new LeavesBlock(Block.Properties.of().noOcclusion()));
    public static final Block f_50058_ = register("glass", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50062_ = register("sandstone", new Block(Block.Properties.of()));
    public static final Block f_50063_ = register("chiseled_sandstone", new Block(Block.Properties.of()));
    public static final Block f_50064_ = register("cut_sandstone", new Block(Block.Properties.of()));
    public static final Block f_50069_ = register("stone", new Block(Block.Properties.of()));
    public static final Block f_50075_ = register("iron_block", new Block(Block.Properties.of()));
    public static final Block f_50076_ = register("bricks", new Block(Block.Properties.of()));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Block.Properties.of()));
    public static final Block f_50080_ = register("obsidian", new Block(Block.Properties.of()));
    public static final Block f_50083_ = register("fire", new Block(Block.Properties.of().noCollision()));
    public static final Block f_50084_ = register("soul_fire", new Block(Block.Properties.of().noCollision()));
    public static final Block f_50085_ = register("spawner", new Block(Block.Properties.of().noOcclusion().blockEntity()));
    public static final Block f_50110_ = register("moving_piston", new Block(Block.Properties.of().noCollision().blockEntity()));
    public static final Block f_50126_ = register("ice", new Block(Block.Properties.of().noOcclusion().randomTicks()));
    public static final Block f_50127_ = register("snow_block", new Block(Block.Properties.of()));
    public static final Block f_50128_ = register("cactus", new Block(Block.Properties.of().noOcclusion().randomTicks()));
    public static final Block f_50134_ = register("netherrack", new Block(Block.Properties.of()));
    public static final Block f_50137_ = register("basalt", new Block(Block.Properties.of()));
    public static final Block f_50138_ = register("polished_basalt", new Block(Block.Properties.of()));
    public static final Block f_50141_ = register("glowstone", new Block(Block.Properties.of()));
    /**
     * The game's nether portal has randomTicks and an axis property; here it has neither.
     */
    public static final Block f_50142_ = register("nether_portal", new Block(Block.Properties.of().noCollision()));
    public static final Block f_50147_ = register("white_stained_glass", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50180_ = register("brown_mushroom_block", new Block(Block.Properties.of()));
    public static final Block f_50181_ = register("red_mushroom_block", new Block(Block.Properties.of()));
    public static final Block f_50182_ = register("mushroom_stem", new Block(Block.Properties.of()));
    public static final Block f_50183_ = register("iron_bars", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50184_ = register("chain", new Block(Block.Properties.of().noOcclusion()));
    /**
     * The game's panes carry four connection properties and a waterlogged one; these have a single
     * state.
     */
    public static final Block f_50202_ = register("magenta_stained_glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50203_ = register("light_blue_stained_glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50204_ = register("yellow_stained_glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50207_ = register("gray_stained_glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50209_ = register("cyan_stained_glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50210_ = register("purple_stained_glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50214_ = register("red_stained_glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50215_ = register("black_stained_glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50222_ = register("stone_bricks", new Block(Block.Properties.of()));
    public static final Block f_50257_ = register("end_portal", new Block(Block.Properties.of().noCollision().blockEntity()));
    public static final Block f_50258_ = register("end_portal_frame", new Block(Block.Properties.of()));
    public static final Block f_50259_ = register("end_stone", new Block(Block.Properties.of()));
    public static final Block f_50261_ = register("redstone_lamp", new Block(Block.Properties.of()));
    public static final Block f_50272_ = register("command_block", new Block(Block.Properties.of().blockEntity()));
    public static final Block f_50288_ = register("orange_terracotta", new Block(Block.Properties.of()));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(Block.Properties.of()));
    public static final Block f_50333_ = register("quartz_block", new Block(Block.Properties.of()));
    public static final Block f_50334_ = register("andesite", new Block(Block.Properties.of()));
    public static final Block f_50354_ = register("packed_ice", new Block(Block.Properties.of()));
    public static final Block f_50375_ = register("barrier", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50386_ = register("sea_lantern", new Block(Block.Properties.of()));
    public static final Block f_50387_ = register("polished_andesite", new Block(Block.Properties.of()));
    public static final Block f_50394_ = register("red_sandstone", new Block(Block.Properties.of()));
    public static final Block f_50440_ = register("grass_block", new Block(Block.Properties.of().randomTicks()));
    public static final Block f_50441_ = register("purpur_pillar", new Block(Block.Properties.of()));
    public static final Block f_50443_ = register("end_stone_bricks", new Block(Block.Properties.of()));
    public static final Block f_50447_ = register("chain_command_block", new Block(Block.Properties.of().blockEntity()));
    public static final Block f_50448_ = register("repeating_command_block", new Block(Block.Properties.of().blockEntity()));
    public static final Block f_50450_ = register("magma_block", new Block(Block.Properties.of()));
    public static final Block f_50451_ = register("nether_wart_block", new Block(Block.Properties.of()));
    public static final Block f_50452_ = register("red_nether_bricks", new Block(Block.Properties.of()));
    public static final Block f_50454_ = register("structure_void", new Block(Block.Properties.of().noCollision()));
    public static final Block f_50470_ = register("smooth_stone", new Block(Block.Properties.of()));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(Block.Properties.of()));
    public static final Block f_50472_ = register("smooth_quartz", new Block(Block.Properties.of()));
    public static final Block f_50489_ = register("end_rod", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50492_ = register("purpur_block", new Block(Block.Properties.of()));
    public static final Block f_50493_ = register("dirt", new Block(Block.Properties.of()));
    public static final Block f_50494_ = register("yellow_concrete", new Block(Block.Properties.of()));
    public static final Block f_50497_ = register("gray_concrete", new Block(Block.Properties.of()));
    public static final Block f_50498_ = register("light_gray_concrete", new Block(Block.Properties.of()));
    public static final Block f_50499_ = register("cyan_concrete", new Block(Block.Properties.of()));
    public static final Block f_50505_ = register("black_concrete", new Block(Block.Properties.of()));
    public static final Block f_50542_ = register("white_concrete", new Block(Block.Properties.of()));
    public static final Block f_50568_ = register("blue_ice", new Block(Block.Properties.of()));
    public static final Block f_50616_ = register("scaffolding", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50652_ = register("cobblestone", new Block(Block.Properties.of()));
    public static final Block f_50655_ = register("crimson_planks", new Block(Block.Properties.of()));
    public static final Block f_50656_ = register("warped_planks", new Block(Block.Properties.of()));
    public static final Block f_50677_ = register("structure_block", new Block(Block.Properties.of().blockEntity()));
    public static final Block f_50678_ = register("jigsaw", new Block(Block.Properties.of().blockEntity()));
    public static final Block f_50681_ = register("lantern", new Block(Block.Properties.of().noOcclusion()));
    public static final Block f_50686_ = register("warped_stem", new Block(Block.Properties.of()));
    public static final Block f_50690_ = register("warped_nylium", new Block(Block.Properties.of().randomTicks()));
    public static final Block f_50692_ = register("warped_wart_block", new Block(Block.Properties.of()));
    public static final Block f_50695_ = register("crimson_stem", new Block(Block.Properties.of()));
    public static final Block f_50697_ = register("crimson_hyphae", new Block(Block.Properties.of()));
    public static final Block f_50699_ = register("crimson_nylium", new Block(Block.Properties.of().randomTicks()));
    public static final Block f_50701_ = register("shroomlight", new Block(Block.Properties.of()));
    public static final Block f_50705_ = register("oak_planks", new Block(Block.Properties.of()));
    public static final Block f_50723_ = register("crying_obsidian", new Block(Block.Properties.of()));
    public static final Block f_50730_ = register("blackstone", new Block(Block.Properties.of()));
    public static final Block f_50734_ = register("polished_blackstone", new Block(Block.Properties.of()));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Block.Properties.of()));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(Block.Properties.of()));
    public static final Block f_50752_ = register("bedrock", new Block(Block.Properties.of()));
    public static final Block f_152490_ = register("amethyst_block", new Block(Block.Properties.of()));
    public static final Block f_152497_ = register("calcite", new Block(Block.Properties.of()));
    public static final Block f_152501_ = register("copper_block", new Block(Block.Properties.of().randomTicks()));
    public static final Block f_152510_ = register("cut_copper", new Block(Block.Properties.of().randomTicks()));
    public static final Block f_152544_ = register("moss_block", new Block(Block.Properties.of()));
    public static final Block f_152550_ = register("deepslate", new Block(Block.Properties.of()));
    public static final Block f_152555_ = register("polished_deepslate", new Block(Block.Properties.of()));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(Block.Properties.of()));

    static {
        register("granite", new Block(Block.Properties.of()));
        register("diorite", new Block(Block.Properties.of()));
        register("tuff", new Block(Block.Properties.of()));
        register("gold_block", new Block(Block.Properties.of()));
        register("diamond_block", new Block(Block.Properties.of()));
        register("emerald_block", new Block(Block.Properties.of()));
        register("lapis_block", new Block(Block.Properties.of()));
        register("coal_block", new Block(Block.Properties.of()));
        register("redstone_block", new Block(Block.Properties.of()));
        register("netherite_block", new Block(Block.Properties.of()));
        register("terracotta", new Block(Block.Properties.of()));
        register("prismarine", new Block(Block.Properties.of()));
        register("budding_amethyst", new Block(Block.Properties.of().randomTicks()));
        register("red_sand", new FallingBlock(Block.Properties.of()));
        register("white_concrete_powder", new FallingBlock(Block.Properties.of()));
        register("chest", new Block(Block.Properties.of().noOcclusion().blockEntity()));
        register("furnace", new Block(Block.Properties.of().blockEntity()));
    }

    private Blocks() {
    }

    private static <T extends Block> T register(String name, T block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(name), block);
    }
}
