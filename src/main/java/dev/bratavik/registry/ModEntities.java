/*
 * Declares three entity types in one deferred register tied to the mod id, and register hooks both
 * that register and an attribute listener onto the mod event bus. Each type is built lazily from
 * its constructor reference and mob category, and only the creature type is given attributes.
 */
package dev.bratavik.registry;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.entity.PortalProjectileEntity;
import dev.bratavik.entity.ProceduralCreatureEntity;
import dev.bratavik.entity.RickPortalEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds the mod's entity types under the "bratavik" namespace. A type exists only after this
 * deferred register has been attached to the mod event bus in register().
 */
public final class ModEntities {
    /**
     * Declared above the public fields so it is already initialised when their static initialisers
     * call register on it; moved below them, it would still be null at that point.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
            ForgeRegistries.ENTITY_TYPES,
            RicksPortalGunMod.MOD_ID);

    public static final RegistryObject<EntityType<RickPortalEntity>> RICK_PORTAL =
            ENTITY_TYPES.register("rick_portal", () -> EntityType.Builder
                    .<RickPortalEntity>m_20704_(RickPortalEntity::new, MobCategory.MISC)
                    .m_20699_(1.45F, 2.8F)
                    .m_20702_(96)
                    .m_20717_(10)
                    .m_20712_("bratavik:rick_portal"));

    /**
     * The only type here in the CREATURE category, and the only one registerAttributes supplies
     * attributes for.
     */
    public static final RegistryObject<EntityType<ProceduralCreatureEntity>> PROCEDURAL_CREATURE =
            ENTITY_TYPES.register("procedural_creature", () -> EntityType.Builder
                    .<ProceduralCreatureEntity>m_20704_(ProceduralCreatureEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.9F, 1.35F)
                    .m_20702_(80)
                    .m_20717_(3)
                    .m_20712_("bratavik:procedural_creature"));

    public static final RegistryObject<EntityType<PortalProjectileEntity>> PORTAL_PROJECTILE =
            ENTITY_TYPES.register("portal_projectile", () -> EntityType.Builder
                    .<PortalProjectileEntity>m_20704_(PortalProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.32F, 0.32F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("bratavik:portal_projectile"));

    private ModEntities() {
    }

    /**
     * Attaches the register and the attribute listener to the same bus, so one call at mod setup
     * activates both.
     */
    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
        modEventBus.addListener(ModEntities::registerAttributes);
    }

    /**
     * Calls get() on the registry object, so it relies on the creature type having been registered
     * before this event is posted. The value stored is what m_22265_ returns on the
     * createAttributes result.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(PROCEDURAL_CREATURE.get(), ProceduralCreatureEntity.createAttributes().m_22265_());
    }
}
