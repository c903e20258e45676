// Stand-in for the host class Level (Minecraft 1.20.1): blocks, entities and time of one dimension.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final WorldBorder border = new WorldBorder();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** playSound */
    public abstract void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    /** addParticle: client-side effects, which a server level has none of. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public WorldBorder m_6857_() {
        return border;
    }

    /** noCollision: no block in the box stops movement. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Treats a cell as blocking when its state's blocksMotion is true, testing whole cells: a
        // box from x 0.5 to 2.0 visits cells 0 and 1. The game's check instead uses each block's
        // collision shape. It also fails on colliding entities and, for a non-null entity, on the
        // world border. Here the entity argument is ignored.
        return !anyBlock(box, state -> state.blocksMotion());
    }

    /** noCollision for the entity's own box */
    public boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    /** containsAnyLiquid */
    public boolean m_46855_(AABB box) {
        return anyBlock(box, state -> !state.m_60819_().m_76178_());
    }

    private boolean anyBlock(AABB box, Predicate<BlockState> test) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.m_14107_(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = Mth.m_14107_(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = Mth.m_14107_(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (test.test(m_8055_(pos.m_122178_(x, y, z)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** getEntitiesOfClass, leaving out spectators */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> !entity.m_5833_());
    }

    /** getEntities of a class whose box meets the given one */
    public abstract <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);

    /** players */
    public abstract List<? extends Player> m_6907_();

    /** getChunkSource */
    public abstract ChunkSource m_7726_();
}
