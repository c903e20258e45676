// Stand-in for the host class LeavesBlock (Minecraft 1.20.1).
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    /** PERSISTENT: placed leaves that never decay. */
    public static final BooleanProperty f_54419_ = BooleanProperty.create("persistent");

    public LeavesBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected Map<Property<?>, Comparable<?>> stateDefaults() {
        return Map.of(f_54419_, false);
    }

    /** Only leaves that may decay tick randomly. */
    @Override
    public boolean isRandomlyTicking(BlockState state) {
        return !state.m_61143_(f_54419_);
    }
}
