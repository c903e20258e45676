/*
 * Keeps a registry of prompt-generated universes in a saved UniversePersistentState and maps
 * dimension ids to selectable target strings. get loads the state and publishes it in a volatile
 * static field, which the static lookups (findRuntimeAtBlock, shouldDiscardPortalPair) read. Those
 * lookups see nothing until get has run and again after clearRuntime. Instance methods check their
 * arguments for null and then delegate to the state. Universe identity comes from the canonical
 * prompt, the interpreter id and the level seed, so findExisting and getOrCreate resolve the same
 * prompt to the same id.
 */
package dev.bratavik.world;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class UniverseManager {
    public static final int CELL_SIZE = 16384;
    public static final int GUARD = 512;
    public static final int MAX_WORLD_NAME_CODE_POINTS = 32;
    public static final String OVERWORLD_TARGET = "main:overworld";
    public static final String NETHER_TARGET = "main:nether";
    public static final String END_TARGET = "main:end";
    public static final String DIMENSION_TARGET_PREFIX = "dimension:";
    /**
     * Shared by the static helpers; it is null before the first get and after clearRuntime, and
     * volatile so a newly loaded state is seen by other threads.
     */
    private static volatile UniversePersistentState activeState;

    private final UniversePersistentState state;

    private UniverseManager(UniversePersistentState state) {
        this.state = state;
    }

    /**
     * The state is read from storageWorld through m_164861_, using fromNbt as the loader, the
     * no-arg constructor as the factory and SAVE_KEY as the name. Each call replaces activeState,
     * so the static helpers use whichever state was loaded last.
     */
    public static UniverseManager get(ServerLevel overworld) {
        Objects.requireNonNull(overworld, "overworld");
        ServerLevel storageWorld = overworld.m_7654_().m_129783_();
        UniversePersistentState state = storageWorld.m_8895_().m_164861_(
                UniversePersistentState::fromNbt, UniversePersistentState::new, UniversePersistentState.SAVE_KEY);
        activeState = state;
        return new UniverseManager(state);
    }

    /**
     * Returns null while no state is active, so callers must handle a missing state as well as a
     * missing universe.
     */
    public static @Nullable Universe findRuntimeAtBlock(int x, int z) {
        UniversePersistentState current = activeState;
        return current == null ? null : current.findAtBlock(x, z);
    }

    /**
     * Also drops the chunk generator's runtime caches, so cached data is not reused after the
     * state is cleared.
     */
    public static void clearRuntime() {
        activeState = null;
        PromptChunkGenerator.clearRuntimeCaches();
    }

    /**
     * Derives the id exactly as getOrCreate does. Prompts with the same canonical form,
     * interpreter and seed therefore find the universe that getOrCreate stored.
     */
    public @Nullable Universe findExisting(String prompt, long levelSeed, String interpreterId) {
        String canonicalPrompt = PromptNormalizer.canonicalPrompt(prompt);
        UniverseIdentity identity = UniverseIdentity.derive(canonicalPrompt, interpreterId, levelSeed);
        return this.state.findById(identity.id());
    }

    /**
     * The model form of the prompt is stored as the universe's prompt, while the canonical form
     * drives both the identity and the spec. The rebuilt spec replaces the interpreted base's
     * prompt and seed with the canonical prompt and the identity seed.
     */
    public Universe getOrCreate(String prompt, WorldBlueprint interpreted, long levelSeed, String interpreterId) {
        Objects.requireNonNull(interpreted, "interpreted");
        String sourcePrompt = PromptNormalizer.modelPrompt(prompt);
        String canonicalPrompt = PromptNormalizer.canonicalPrompt(prompt);
        UniverseIdentity identity = UniverseIdentity.derive(canonicalPrompt, interpreterId, levelSeed);
        WorldSpec spec = rebuildSpec(interpreted.base(), canonicalPrompt, identity.seed());
        WorldBlueprint blueprint = interpreted.withBase(spec);

        return this.state.getOrCreate(identity.id(), sourcePrompt, blueprint);
    }

    public @Nullable Universe findAtBlock(int x, int z) {
        return this.state.findAtBlock(x, z);
    }

    public @Nullable Universe findById(String id) {
        return this.state.findById(id);
    }

    public List<Universe> listUniverses() {
        return this.state.listUniverses();
    }

    public @Nullable Universe getSelectedUniverse(UUID playerUuid) {
        return this.state.getSelectedUniverse(Objects.requireNonNull(playerUuid, "playerUuid"));
    }

    public @Nullable String getSelectedTargetId(UUID playerUuid) {
        return this.state.getSelectedTargetId(Objects.requireNonNull(playerUuid, "playerUuid"));
    }

    public boolean selectUniverse(UUID playerUuid, String universeId) {
        return this.state.selectUniverse(Objects.requireNonNull(playerUuid, "playerUuid"), Objects.requireNonNull(universeId, "universeId"));
    }

    public boolean selectTarget(UUID playerUuid, String targetId) {
        return this.state.selectTarget(Objects.requireNonNull(playerUuid, "playerUuid"), Objects.requireNonNull(targetId, "targetId"));
    }

    /**
     * True for the three main targets and for any "dimension:" target that dimensionIdForTarget
     * can turn into a location.
     */
    public static boolean isMainWorldTarget(String targetId) {
        return dimensionIdForTarget(targetId) != null;
    }

    public static String dimensionTargetId(ResourceKey<Level> worldKey) {
        Objects.requireNonNull(worldKey, "worldKey");
        return dimensionTargetId(worldKey.m_135782_());
    }

    /**
     * Vanilla dimensions get the short main targets; any other id is prefixed. For example,
     * mymod:sky becomes "dimension:mymod:sky", and dimensionIdForTarget reverses this mapping.
     */
    public static String dimensionTargetId(ResourceLocation dimensionId) {
        Objects.requireNonNull(dimensionId, "dimensionId");
        if ("minecraft:overworld".equals(dimensionId.toString())) {
            return OVERWORLD_TARGET;
        }
        if ("minecraft:the_nether".equals(dimensionId.toString())) {
            return NETHER_TARGET;
        }
        if ("minecraft:the_end".equals(dimensionId.toString())) {
            return END_TARGET;
        }
        return DIMENSION_TARGET_PREFIX + dimensionId;
    }

    /**
     * Returns null for a null target and for any string that matches no main target and lacks the
     * prefix, such as a universe id.
     */
    public static @Nullable ResourceLocation dimensionIdForTarget(@Nullable String targetId) {
        if (OVERWORLD_TARGET.equals(targetId)) {
            return new ResourceLocation("minecraft", "overworld");
        }
        if (NETHER_TARGET.equals(targetId)) {
            return new ResourceLocation("minecraft", "the_nether");
        }
        if (END_TARGET.equals(targetId)) {
            return new ResourceLocation("minecraft", "the_end");
        }
        if (targetId != null && targetId.startsWith(DIMENSION_TARGET_PREFIX)) {
            return ResourceLocation.m_135820_(targetId.substring(DIMENSION_TARGET_PREFIX.length()));
        }
        return null;
    }

    public static @Nullable ResourceKey<Level> dimensionKeyForTarget(@Nullable String targetId) {
        ResourceLocation identifier = dimensionIdForTarget(targetId);
        return identifier == null ? null : ResourceKey.m_135785_(Registries.f_256858_, identifier);
    }

    public @Nullable String getWorldName(UUID playerUuid, String universeId) {
        return this.state.getWorldName(Objects.requireNonNull(playerUuid, "playerUuid"), Objects.requireNonNull(universeId, "universeId"));
    }

    public boolean renameUniverse(UUID playerUuid, String universeId, String name) {
        return this.state.renameUniverse(Objects.requireNonNull(playerUuid, "playerUuid"), Objects.requireNonNull(universeId, "universeId"), Objects.requireNonNull(name, "name"));
    }

    public void setActivePortalPair(UUID ownerUuid, UUID pairUuid) {
        this.state.setActivePortalPair(Objects.requireNonNull(ownerUuid, "ownerUuid"), Objects.requireNonNull(pairUuid, "pairUuid"));
    }

    public boolean isActivePortalPair(UUID ownerUuid, UUID pairUuid) {
        return this.state.isActivePortalPair(ownerUuid, pairUuid);
    }

    /**
     * Returns false while no state is active, so portal pairs are kept until get has loaded one.
     * The null UUIDs are passed to the state unchecked.
     */
    public static boolean shouldDiscardPortalPair(@Nullable UUID ownerUuid, @Nullable UUID pairUuid) {
        UniversePersistentState current = activeState;
        return current != null && !current.isActivePortalPair(ownerUuid, pairUuid);
    }

    /**
     * Copies every other field of the spec unchanged and replaces only the prompt and the seed, so
     * the interpreted terrain, palette and other settings survive.
     */
    public static WorldSpec rebuildSpec(WorldSpec spec, String canonicalPrompt, long seed) {
        Objects.requireNonNull(spec, "spec");
        Objects.requireNonNull(canonicalPrompt, "canonicalPrompt");
        return new WorldSpec(canonicalPrompt, seed, spec.terrain(), spec.palette(), spec.atmosphere(), spec.civilization(), spec.gravity(), spec.sky(), spec.weather(), spec.vegetation(), spec.waterLevel(), spec.terrainScale(), spec.giantFeatures());
    }

    /**
     * Only id, prompt and blueprint are checked for null here; the cell and center coordinates are
     * stored as given.
     */
    public record Universe(String id, String prompt, WorldBlueprint blueprint, int cellX, int cellZ, int centerX, int centerZ) {
        public Universe {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(prompt, "prompt");
            Objects.requireNonNull(blueprint, "blueprint");
        }

        public WorldSpec spec() {
            return this.blueprint.base();
        }
    }
}
