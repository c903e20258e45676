/*
 * Turns a requested block id into the default state of a registered block, returning the caller's
 * fallback when the id does not parse, is not registered, or names a rejected block. The palette
 * uses it to apply blueprint-requested blocks slot by slot.
 */
package dev.bratavik.world;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Resolves requested block ids, falling back when the block is unknown or unsafe. */
final class SafeBlockResolver {
    /**
     * Explicit deny list, checked in resolve together with the class and state tests.
     */
    private static final Set<Block> FORBIDDEN = Set.of(
            Blocks.f_50016_, Blocks.f_50627_, Blocks.f_50626_, Blocks.f_49990_, Blocks.f_49991_,
            Blocks.f_50083_, Blocks.f_50084_, Blocks.f_50375_, Blocks.f_50454_,
            Blocks.f_50677_, Blocks.f_50678_, Blocks.f_50272_,
            Blocks.f_50448_, Blocks.f_50447_, Blocks.f_50142_,
            Blocks.f_50257_, Blocks.f_50258_, Blocks.f_50110_, Blocks.f_50085_);

    private SafeBlockResolver() {}

    static BlockState resolve(String rawId, BlockState fallback) {
        ResourceLocation id = ResourceLocation.m_135820_(rawId);
        // A null parse result or an id missing from the block registry gives the fallback.
        if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) return fallback;
        Block block = BuiltInRegistries.f_256975_.m_7745_(id);
        BlockState state = block.m_49966_();
        // Falling blocks, deny-listed blocks and those whose default state passes m_155947_ or
        // m_60823_, or whose m_60819_ state fails m_76178_, all give the fallback instead.
        if (FORBIDDEN.contains(block) || block instanceof FallingBlock
                || state.m_155947_() || state.m_60823_() || !state.m_60819_().m_76178_()) {
            return fallback;
        }
        return state;
    }
}
