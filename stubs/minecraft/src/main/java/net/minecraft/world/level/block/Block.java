// Stand-in for the host class Block (Minecraft 1.20.1): a block type with the behaviour flags the mod asks about.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final Properties properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> entry : stateDefaults().entrySet()) {
            defaults.put(entry.getKey(), entry.getValue());
        }
        this.defaultState = state(defaults);
    }

    /** The properties this block's states carry, with their default values. */
    protected Map<Property<?>, Comparable<?>> stateDefaults() {
        return Map.of();
    }

    /** The one state object for these property values. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        // Creates a state on first request for any value map, with one object per distinct map.
        // The game instead builds the full, fixed set of states up front from the block's declared
        // properties and rejects properties the block does not have.
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(this, key));
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    public Properties properties() {
        return properties;
    }

    public boolean isRandomlyTicking(BlockState state) {
        return properties.randomTicks;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }

    /** Behaviour flags, set by the host when it registers the vanilla blocks. */
    public static final class Properties {
        boolean air;
        boolean collision = true;
        boolean opaque = true;
        boolean randomTicks;
        boolean blockEntity;
        Fluid fluid = Fluids.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            this.air = true;
            return noCollision();
        }

        public Properties noCollision() {
            this.collision = false;
            this.opaque = false;
            return this;
        }

        public Properties noOcclusion() {
            this.opaque = false;
            return this;
        }

        public Properties randomTicks() {
            this.randomTicks = true;
            return this;
        }

        /**
         * The game has no such setter: there a block has a block entity when it implements
         * EntityBlock, and its fluid comes from its state.
         */
        public Properties blockEntity() {
            this.blockEntity = true;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return noCollision();
        }

        public boolean isAir() {
            return air;
        }

        public boolean hasCollision() {
            return collision;
        }

        public boolean isOpaque() {
            return opaque;
        }

        public boolean hasBlockEntity() {
            return blockEntity;
        }

        public Fluid fluid() {
            return fluid;
        }
    }
}
