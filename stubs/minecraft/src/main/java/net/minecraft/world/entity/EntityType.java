// Stand-in for the host class EntityType (Minecraft 1.20.1): a factory, size and spawn category per entity
// kind. The vanilla creatures the mod spawns are plain mobs here.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.server.level.ServerPlayer> PLAYER =
            vanilla("player", (type, level) -> null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<PathfinderMob> f_20517_ = animal("rabbit", MobCategory.CREATURE, 0.4F, 0.5F);
    public static final EntityType<PathfinderMob> f_20555_ = animal("chicken", MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<PathfinderMob> f_20557_ = animal("cow", MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<PathfinderMob> f_20520_ = animal("sheep", MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<PathfinderMob> f_20510_ = animal("pig", MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<PathfinderMob> f_147035_ = animal("goat", MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<PathfinderMob> f_20457_ = animal("horse", MobCategory.CREATURE, 1.4F, 1.6F);
    public static final EntityType<PathfinderMob> f_243976_ = animal("camel", MobCategory.CREATURE, 1.7F, 2.375F);
    public static final EntityType<PathfinderMob> f_271264_ = animal("sniffer", MobCategory.CREATURE, 1.9F, 1.75F);
    public static final EntityType<PathfinderMob> f_20550_ = animal("bee", MobCategory.CREATURE, 0.7F, 0.6F);
    public static final EntityType<PathfinderMob> f_20549_ = animal("bat", MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<PathfinderMob> f_20508_ = animal("parrot", MobCategory.CREATURE, 0.5F, 0.9F);
    public static final EntityType<PathfinderMob> f_217014_ = animal("allay", MobCategory.CREATURE, 0.35F, 0.6F);
    public static final EntityType<PathfinderMob> f_20556_ = animal("cod", MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
    public static final EntityType<PathfinderMob> f_20519_ = animal("salmon", MobCategory.WATER_AMBIENT, 0.7F, 0.4F);
    public static final EntityType<PathfinderMob> f_20516_ = animal("pufferfish", MobCategory.WATER_AMBIENT, 0.7F, 0.7F);
    public static final EntityType<PathfinderMob> f_147039_ = animal("axolotl", MobCategory.AXOLOTLS, 0.75F, 0.42F);
    public static final EntityType<PathfinderMob> f_20480_ = animal("squid", MobCategory.WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<PathfinderMob> f_147034_ = animal("glow_squid", MobCategory.UNDERGROUND_WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<PathfinderMob> f_20559_ = animal("dolphin", MobCategory.WATER_CREATURE, 0.9F, 0.6F);
    public static final EntityType<PathfinderMob> f_20523_ = animal("silverfish", MobCategory.MONSTER, 0.4F, 0.3F);
    public static final EntityType<PathfinderMob> f_20567_ = animal("endermite", MobCategory.MONSTER, 0.4F, 0.3F);
    public static final EntityType<PathfinderMob> f_20554_ = animal("cave_spider", MobCategory.MONSTER, 0.7F, 0.5F);
    public static final EntityType<PathfinderMob> f_20479_ = animal("spider", MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<PathfinderMob> f_20501_ = animal("zombie", MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<PathfinderMob> f_20458_ = animal("husk", MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<PathfinderMob> f_20524_ = animal("skeleton", MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<PathfinderMob> f_20481_ = animal("stray", MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<PathfinderMob> f_20512_ = animal("piglin_brute", MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<PathfinderMob> f_20493_ = animal("vindicator", MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<PathfinderMob> f_20456_ = animal("hoglin", MobCategory.MONSTER, 1.4F, 1.4F);
    public static final EntityType<PathfinderMob> f_20500_ = animal("zoglin", MobCategory.MONSTER, 1.4F, 1.4F);
    public static final EntityType<PathfinderMob> f_20518_ = animal("ravager", MobCategory.MONSTER, 1.95F, 2.2F);
    public static final EntityType<PathfinderMob> f_20491_ = animal("vex", MobCategory.MONSTER, 0.4F, 0.8F);
    public static final EntityType<PathfinderMob> f_20509_ = animal("phantom", MobCategory.MONSTER, 0.9F, 0.5F);
    public static final EntityType<PathfinderMob> f_20562_ = animal("drowned", MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<PathfinderMob> f_20455_ = animal("guardian", MobCategory.MONSTER, 0.85F, 0.85F);
    public static final EntityType<PathfinderMob> f_20566_ = animal("enderman", MobCategory.MONSTER, 0.6F, 2.9F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final String descriptionId;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, String descriptionId) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.descriptionId = descriptionId;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category,
                                                             float width, float height) {
        EntityType<T> type = new EntityType<>(factory, category, EntityDimensions.m_20395_(width, height), "entity.minecraft." + name);
        return BuiltInRegistries.ENTITY_TYPE.register(new ResourceLocation(name), type);
    }

    private static EntityType<PathfinderMob> animal(String name, MobCategory category, float width, float height) {
        return vanilla(name, PathfinderMob::new, category, width, height);
    }

    /** create: a new entity of this type in the level, or null when the type cannot be built. */
    public @Nullable T m_20615_(Level level) {
        // Builds every time, while the host returns null when the type's feature flags are not
        // enabled in the level.
        return factory.create(this, level);
    }

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    @Override
    public String toString() {
        // Gives the registry id when registered, while the host's toString gives the description
        // id.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.m_7981_(this);
        return id == null ? descriptionId : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange: the stand-in has one client and tracks everything. */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        /** updateInterval: the stand-in syncs every tick. */
        public Builder<T> m_20717_(int interval) {
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String id) {
            ResourceLocation location = new ResourceLocation(id);
            return new EntityType<>(factory, category, dimensions,
                    "entity." + location.m_135827_() + "." + location.m_135815_());
        }
    }
}
