// Stand-in for the host class BlockState (Minecraft 1.20.1): a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() {
        return block;
    }

    /** isAir */
    public boolean m_60795_() {
        return block.properties().isAir();
    }

    /** getFluidState */
    public FluidState m_60819_() {
        // Every state of a block gives the same fluid state here, read from the block alone,
        // unlike Minecraft, where a waterlogged state gives water and its dry form gives none.
        return block.properties().fluid().defaultFluidState();
    }

    /** hasBlockEntity */
    public boolean m_155947_() {
        return block.properties().hasBlockEntity();
    }

    /** isRandomlyTicking */
    public boolean m_60823_() {
        return block.isRandomlyTicking(this);
    }

    /** getCollisionShape: a full cube or nothing. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return blocksMotion() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** A full, opaque cube that can carry what stands on it. */
    public boolean m_60796_(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision() && block.properties().isOpaque();
    }

    public boolean blocksMotion() {
        return block.properties().hasCollision();
    }

    public boolean isLeaves() {
        return block instanceof LeavesBlock;
    }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    @Override
    public String toString() {
        // Minecraft prints the owner as Block{id} before the brackets; this stub prints the bare
        // registry id.
        String id = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(block));
        if (values.isEmpty()) {
            return id;
        }
        StringBuilder text = new StringBuilder(id).append('[');
        values.forEach((property, value) -> text.append(property.getName()).append('=').append(value).append(','));
        text.setCharAt(text.length() - 1, ']');
        return text.toString();
    }
}
