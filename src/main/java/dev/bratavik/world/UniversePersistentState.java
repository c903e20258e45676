/*
 * Keeps the registry of generated universes, each placed on its own grid cell, together with
 * per-player world selections, per-player world names and owner-to-pair portal links, and saves
 * all of it to and loads it from CompoundTag data. Mutating methods are synchronized and change
 * the plain LinkedHashMaps, then rebuild immutable copies published through volatile fields, so
 * findAtBlock, findById, listUniverses and isActivePortalPair read without taking the lock.
 * fromNbt parses each list entry in its own try block, so a bad entry is dropped instead of
 * failing the whole load. Stored blueprints pass a strict shape check and otherwise fall back to
 * one derived from the legacy spec. New universes take cells from a square spiral whose position
 * is kept in nextCellIndex.
 */
package dev.bratavik.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class UniversePersistentState extends SavedData {
    public static final String SAVE_KEY = "bratavik_universes";
    /**
     * Written under "Version" on every save; fromNbt does not read it back, and each section is
     * recognised by its own keys and per-entry fields instead.
     */
    private static final int FORMAT_VERSION = 7;
    /**
     * findAtBlock accepts a block only when its offset from the universe centre lies in the
     * half-open range [-7680, 7680) on both axes, a 15360-block square.
     */
    private static final int SAFE_HALF_SIZE = 7_680;

    /**
     * Source of truth for registered universes, keyed by id in insertion order, which is also the
     * order they are saved in; only changed while holding the instance lock.
     */
    private final Map<String, UniverseManager.Universe> universes = new LinkedHashMap<>();
    /**
     * One pair per owner; setting a new pair for the same owner replaces the old one.
     */
    private final Map<UUID, UUID> activePortalPairs = new LinkedHashMap<>();
    /**
     * Maps a player to a target id that is either a registered universe id or a value accepted by
     * UniverseManager.isMainWorldTarget.
     */
    private final Map<UUID, String> selectedUniverses = new LinkedHashMap<>();
    /**
     * Personal names per player, then per universe id; unlike the other maps it has no published
     * copy, so getWorldName reads it under the lock.
     */
    private final Map<UUID, Map<String, String>> worldNames = new LinkedHashMap<>();
    /**
     * Next spiral index to probe; it starts at 1 and only grows, so allocateCell never hands out
     * index 0, the cell (0, 0).
     */
    private int nextCellIndex = 1;

    /**
     * These three fields are replaced wholesale and never mutated, so a reader that copies the
     * reference once sees one consistent version.
     */
    private volatile Snapshot snapshot = Snapshot.EMPTY;
    private volatile Map<UUID, UUID> activePortalPairsSnapshot = Map.of();
    private volatile Map<UUID, String> selectedUniversesSnapshot = Map.of();

    /**
     * Rebuilds the state from saved data, reading universes first because the later selection and
     * name sections check ids against the loaded universes.
     */
    public static UniversePersistentState fromNbt(CompoundTag root) {
        UniversePersistentState state = new UniversePersistentState();
        ListTag entries = root.m_128437_("Universes", 10);
        for (int i = 0; i < entries.size(); i++) {
            try {
                UniverseManager.Universe universe = readUniverse(entries.m_128728_(i));
                // The first entry with a given id wins; a later entry with the same id is ignored.
                if (universe != null && !state.universes.containsKey(universe.id())) {
                    state.universes.put(universe.id(), universe);
                }
            } catch (RuntimeException ignored) {
                // Corrupt entries are skipped so one invalid universe cannot remove the whole registry.
            }
        }
        // An entry lacking either Owner or Pair is skipped, and putIfAbsent keeps the first
        // pairing stored for an owner.
        ListTag pairs = root.m_128437_("ActivePortalPairs", 10);
        for (int i = 0; i < pairs.size(); i++) {
            try {
                CompoundTag pair = pairs.m_128728_(i);
                if (pair.m_128403_("Owner") && pair.m_128403_("Pair")) {
                    state.activePortalPairs.putIfAbsent(pair.m_128342_("Owner"), pair.m_128342_("Pair"));
                }
            } catch (RuntimeException ignored) {
                // Invalid pairing entries are discarded.
            }
        }
        // Selections are read after universes because isSelectableTarget looks in state.universes;
        // a missing Universe string becomes "" and then fails that check.
        ListTag selections = root.m_128437_("SelectedUniverses", 10);
        for (int i = 0; i < selections.size(); i++) {
            try {
                CompoundTag selection = selections.m_128728_(i);
                String targetId = stringOr(selection, "Universe", "");
                // Only a target that is a loaded universe or a main-world target is kept, and the
                // first selection stored for a player wins.
                if (selection.m_128403_("Player") && state.isSelectableTarget(targetId)) {
                    state.selectedUniverses.putIfAbsent(selection.m_128342_("Player"), targetId);
                }
            } catch (RuntimeException ignored) {
                // Invalid player selections are discarded without affecting registered worlds.
            }
        }
        ListTag names = root.m_128437_("WorldNames", 10);
        for (int i = 0; i < names.size(); i++) {
            try {
                CompoundTag entry = names.m_128728_(i);
                String universeId = stringOr(entry, "Universe", "");
                // The name is trimmed before the checks, so "  Home  " is kept as "Home" and a
                // name of only spaces is dropped as blank.
                String name = stringOr(entry, "Name", "").trim();
                // An entry is skipped when it has no Player, names a universe that was not loaded,
                // or exceeds MAX_WORLD_NAME_CODE_POINTS counted in code points rather than chars.
                if (!entry.m_128403_("Player") || !state.universes.containsKey(universeId) || name.isBlank()
                    || name.codePointCount(0, name.length()) > UniverseManager.MAX_WORLD_NAME_CODE_POINTS) {
                    continue;
                }
                // The player's inner map is created lazily, and for each player and universe only
                // the first name read is kept.
                state.worldNames.computeIfAbsent(entry.m_128342_("Player"), ignored -> new LinkedHashMap<>())
                    .putIfAbsent(universeId, name);
            } catch (RuntimeException ignored) {
                // Invalid personal names are discarded without affecting the world registry.
            }
        }
        // Without a stored value the index defaults to one past the universe count, for example 4
        // after loading 3 universes; allocateCell skips occupied cells anyway, so a low value only
        // costs extra probes.
        int storedNext = numberOr(root, "NextCellIndex", state.universes.size() + 1);
        // A stored zero or negative value is raised to 1, which keeps the allocation loop running
        // and cell (0, 0) unallocated.
        state.nextCellIndex = Math.max(1, storedNext);
        // Published copies are built last so lock-free readers see exactly the maps that were just
        // loaded.
        state.rebuildSnapshot();
        state.rebuildPortalPairSnapshot();
        state.rebuildSelectionSnapshot();
        return state;
    }

    /**
     * Writes the whole registry under the lock so no mutator can change the maps part-way through;
     * every section is rebuilt from scratch on each call.
     */
    @Override
    public synchronized CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("Version", FORMAT_VERSION);
        root.m_128405_("NextCellIndex", this.nextCellIndex);
        ListTag entries = new ListTag();
        for (UniverseManager.Universe universe : this.universes.values()) {
            entries.add(writeUniverse(universe));
        }
        root.m_128365_("Universes", entries);
        ListTag pairs = new ListTag();
        for (Map.Entry<UUID, UUID> pair : this.activePortalPairs.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", pair.getKey());
            entry.m_128362_("Pair", pair.getValue());
            pairs.add(entry);
        }
        root.m_128365_("ActivePortalPairs", pairs);
        ListTag selections = new ListTag();
        for (Map.Entry<UUID, String> selection : this.selectedUniverses.entrySet()) {
            // A selection whose target no longer passes isSelectableTarget is left out of the
            // saved data.
            if (!isSelectableTarget(selection.getValue())) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", selection.getKey());
            entry.m_128359_("Universe", selection.getValue());
            selections.add(entry);
        }
        root.m_128365_("SelectedUniverses", selections);
        ListTag names = new ListTag();
        for (Map.Entry<UUID, Map<String, String>> player : this.worldNames.entrySet()) {
            for (Map.Entry<String, String> name : player.getValue().entrySet()) {
                // Names for universe ids that are not registered are not written, matching the
                // check fromNbt applies on load.
                if (!this.universes.containsKey(name.getKey())) {
                    continue;
                }
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("Player", player.getKey());
                entry.m_128359_("Universe", name.getKey());
                entry.m_128359_("Name", name.getValue());
                names.add(entry);
            }
        }
        root.m_128365_("WorldNames", names);
        return root;
    }

    synchronized UniverseManager.Universe getOrCreate(String id, String displayPrompt, WorldBlueprint blueprint) {
        // Universes are keyed by id. An existing universe is returned as it is, and the display
        // prompt and blueprint passed here are ignored.
        UniverseManager.Universe existing = this.snapshot.byId.get(id);
        if (existing != null) {
            return existing;
        }
        // The cell is chosen under the lock, and allocateCell reads the published cell map that
        // the previous rebuild left current.
        Cell cell = allocateCell();
        // multiplyExact throws ArithmeticException when the centre would overflow an int, instead
        // of wrapping to a wrong coordinate.
        int centerX = Math.multiplyExact(cell.x, UniverseManager.CELL_SIZE);
        int centerZ = Math.multiplyExact(cell.z, UniverseManager.CELL_SIZE);
        UniverseManager.Universe universe = new UniverseManager.Universe(
            id, displayPrompt, blueprint, cell.x, cell.z, centerX, centerZ);
        // The new universe is put into the map and the lookup copy rebuilt before returning, so
        // findById and findAtBlock see it at once; m_77762_ follows the change.
        this.universes.put(id, universe);
        rebuildSnapshot();
        m_77762_();
        return universe;
    }

    /**
     * Lock-free lookup of the universe whose safe square contains block column (x, z), or null
     * when the cell is empty or the block lies outside that square.
     */
    @Nullable
    UniverseManager.Universe findAtBlock(int x, int z) {
        // The snapshot is read once into a local so the cell lookup and the centre check use the
        // same version.
        Snapshot current = this.snapshot;
        // The 8192 offset is added in long arithmetic, so x near Integer.MAX_VALUE cannot
        // overflow, and floorDiv rounds toward negative infinity: x = -8193 gives -1 and cell -1,
        // while x = -8192 gives 0 and cell 0.
        int cellX = (int) Math.floorDiv(x + 8192L, UniverseManager.CELL_SIZE);
        int cellZ = (int) Math.floorDiv(z + 8192L, UniverseManager.CELL_SIZE);
        UniverseManager.Universe universe = current.byCell.get(cellKey(cellX, cellZ));
        if (universe == null) {
            return null;
        }
        // Offsets are computed as longs because subtracting a large centre from a large negative
        // block coordinate can overflow an int.
        long relativeX = (long) x - universe.centerX();
        long relativeZ = (long) z - universe.centerZ();
        // The bounds are half-open: an offset of -7680 or 7679 is accepted, while 7680 is
        // rejected.
        return relativeX >= -SAFE_HALF_SIZE && relativeX < SAFE_HALF_SIZE
            && relativeZ >= -SAFE_HALF_SIZE && relativeZ < SAFE_HALF_SIZE ? universe : null;
    }

    /**
     * Null ids are answered with null without touching the map.
     */
    @Nullable
    UniverseManager.Universe findById(@Nullable String id) {
        return id == null ? null : this.snapshot.byId.get(id);
    }

    /**
     * Returns an immutable copy in registration order, leaving out universes that rebuildSnapshot
     * dropped for sharing a cell.
     */
    List<UniverseManager.Universe> listUniverses() {
        return List.copyOf(this.snapshot.byId.values());
    }

    /**
     * Goes through findById, so a selection pointing at a main-world target that is not a
     * registered universe id yields null here.
     */
    @Nullable
    UniverseManager.Universe getSelectedUniverse(UUID playerId) {
        return findById(this.selectedUniversesSnapshot.get(playerId));
    }

    /**
     * Synchronized because isSelectableTarget reads the unpublished universes map; a stored target
     * that no longer qualifies is reported as null.
     */
    @Nullable
    synchronized String getSelectedTargetId(UUID playerId) {
        String targetId = this.selectedUniversesSnapshot.get(playerId);
        return isSelectableTarget(targetId) ? targetId : null;
    }

    /**
     * Accepts only ids in the published universe map, whereas selectTarget also accepts main-world
     * targets.
     */
    synchronized boolean selectUniverse(UUID playerId, String universeId) {
        if (!this.snapshot.byId.containsKey(universeId)) {
            return false;
        }
        return storeSelection(playerId, universeId);
    }

    synchronized boolean selectTarget(UUID playerId, String targetId) {
        if (!isSelectableTarget(targetId)) {
            return false;
        }
        return storeSelection(playerId, targetId);
    }

    /**
     * Must be called with the lock held, as both callers do. It stores the target and returns true
     * every time, but rebuilds the published copy and calls m_77762_ only when the value actually
     * changed.
     */
    private boolean storeSelection(UUID playerId, String targetId) {
        String previous = this.selectedUniverses.put(playerId, targetId);
        if (!targetId.equals(previous)) {
            rebuildSelectionSnapshot();
            m_77762_();
        }
        return true;
    }

    /**
     * Reads the universes map directly, so it may only run under the lock or while fromNbt is
     * still building an unpublished instance.
     */
    private boolean isSelectableTarget(@Nullable String targetId) {
        return targetId != null && (this.universes.containsKey(targetId) || UniverseManager.isMainWorldTarget(targetId));
    }

    /**
     * Null either when the player has no names at all or has none for this universe.
     */
    @Nullable
    synchronized String getWorldName(UUID playerId, String universeId) {
        Map<String, String> byUniverse = this.worldNames.get(playerId);
        return byUniverse == null ? null : byUniverse.get(universeId);
    }

    /**
     * The name is stored exactly as passed; the trim, blank and length filters exist only in
     * fromNbt, so a name failing them is dropped on the next load. Returns false only for an
     * unregistered universe.
     */
    synchronized boolean renameUniverse(UUID playerId, String universeId, String name) {
        if (!this.snapshot.byId.containsKey(universeId)) {
            return false;
        }
        // The player's map is created on first rename, and put returns the old name so an
        // unchanged rename does not call m_77762_.
        String previous = this.worldNames.computeIfAbsent(playerId, ignored -> new LinkedHashMap<>()).put(universeId, name);
        if (!name.equals(previous)) {
            m_77762_();
        }
        return true;
    }

    synchronized void setActivePortalPair(UUID ownerId, UUID pairId) {
        // Replaces any previous pair for this owner; the published copy is rebuilt only when the
        // pair differs.
        UUID previous = this.activePortalPairs.put(ownerId, pairId);
        if (!pairId.equals(previous)) {
            rebuildPortalPairSnapshot();
            m_77762_();
        }
    }

    /**
     * Lock-free check against the published copy; a null on either side is always false.
     */
    boolean isActivePortalPair(@Nullable UUID ownerId, @Nullable UUID pairId) {
        return ownerId != null && pairId != null && pairId.equals(this.activePortalPairsSnapshot.get(ownerId));
    }

    /**
     * Probes spiral indices from nextCellIndex upward and returns the first free cell.
     */
    private Cell allocateCell() {
        Map<Long, UniverseManager.Universe> occupied = this.snapshot.byCell;
        // The loop ends when the increment wraps nextCellIndex past Integer.MAX_VALUE to a
        // negative value, which leads to the exhaustion exception.
        while (this.nextCellIndex >= 0) {
            // The index advances past every probe, including the one returned, so the next
            // allocation starts after it and occupied cells, such as those loaded from disk, are
            // skipped.
            Cell candidate = spiralCell(this.nextCellIndex++);
            if (!occupied.containsKey(cellKey(candidate.x, candidate.z))) {
                return candidate;
            }
        }
        throw new IllegalStateException("Universe cell index exhausted");
    }

    /**
     * Builds both lookup maps from the universes map, keeping the first universe for each id and
     * each cell.
     */
    private void rebuildSnapshot() {
        Map<String, UniverseManager.Universe> byId = new LinkedHashMap<>();
        Map<Long, UniverseManager.Universe> byCell = new LinkedHashMap<>();
        for (UniverseManager.Universe universe : this.universes.values()) {
            long key = cellKey(universe.cellX(), universe.cellZ());
            // A universe whose cell is already taken by an earlier one stays in the universes map,
            // and is still saved, but is absent from both lookup maps.
            if (byId.containsKey(universe.id()) || byCell.containsKey(key)) {
                continue;
            }
            byId.put(universe.id(), universe);
            byCell.put(key, universe);
        }
        // Wrapped unmodifiable and published through the volatile field in one assignment, so
        // readers never see one map updated and the other not.
        this.snapshot = new Snapshot(Collections.unmodifiableMap(byId), Collections.unmodifiableMap(byCell));
    }

    private void rebuildPortalPairSnapshot() {
        this.activePortalPairsSnapshot = Collections.unmodifiableMap(new LinkedHashMap<>(this.activePortalPairs));
    }

    private void rebuildSelectionSnapshot() {
        this.selectedUniversesSnapshot = Collections.unmodifiableMap(new LinkedHashMap<>(this.selectedUniverses));
    }

    /**
     * Maps an index to a cell on a square spiral around (0, 0). Ring r holds indices from (2r-1)^2
     * to (2r+1)^2 - 1, and offset counts backwards from the last index of the ring across four
     * sides of length 2r.
     */
    private static Cell spiralCell(int index) {
        if (index == 0) {
            return new Cell(0, 0);
        }
        // For index 1, sqrt(2) - 1 = 0.414, halved to 0.207 and rounded up, gives ring 1, which
        // covers indices 1 to 8.
        int ring = (int) Math.ceil((Math.sqrt(index + 1.0D) - 1.0D) / 2.0D);
        long side = 2L * ring;
        long maximum = (2L * ring + 1L) * (2L * ring + 1L) - 1L;
        long offset = maximum - index;
        // Tracing ring 1, where side is 2 and maximum is 8: index 8 gives offset 0 and (1, -1),
        // index 7 gives (0, -1), index 6 gives (-1, -1) and index 5 gives (-1, 0).
        if (offset < side) {
            return new Cell((int) (ring - offset), -ring);
        }
        if (offset < side * 2L) {
            return new Cell(-ring, (int) (-ring + offset - side));
        }
        if (offset < side * 3L) {
            return new Cell((int) (-ring + offset - side * 2L), ring);
        }
        // Continuing ring 1: index 4 gives (-1, 1), index 3 gives (0, 1), index 2 gives offset 6
        // and (1, 1), and index 1 gives offset 7 and (1, 0).
        return new Cell(ring, (int) (ring - offset + side * 3L));
    }

    private static long cellKey(int cellX, int cellZ) {
        // cellX fills the high 32 bits and cellZ the low 32. The mask stops a negative z from
        // sign-extending: (1, -1) packs to 0x00000001FFFFFFFF, whereas without the mask the XOR
        // would produce 0xFFFFFFFEFFFFFFFF.
        return ((long) cellX << 32) ^ ((long) cellZ & 0xFFFFFFFFL);
    }

    /**
     * Writes both the legacy Spec and the full Blueprint, because readBlueprint only accepts a
     * blueprint whose Base matches the Spec read alongside it.
     */
    private static CompoundTag writeUniverse(UniverseManager.Universe universe) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Id", universe.id());
        entry.m_128359_("Prompt", universe.prompt());
        entry.m_128405_("CellX", universe.cellX());
        entry.m_128405_("CellZ", universe.cellZ());
        entry.m_128405_("CenterX", universe.centerX());
        entry.m_128405_("CenterZ", universe.centerZ());
        entry.m_128365_("Spec", writeSpec(universe.spec()));
        entry.m_128365_("Blueprint", writeBlueprint(universe.blueprint()));
        return entry;
    }

    /**
     * Returns null for a missing or blank Id so fromNbt skips the entry; other bad values either
     * fall back to defaults or throw, in which case fromNbt drops the entry.
     */
    @Nullable
    private static UniverseManager.Universe readUniverse(CompoundTag entry) {
        String id = stringOr(entry, "Id", "");
        if (id.isBlank()) {
            return null;
        }
        String prompt = stringOr(entry, "Prompt", "");
        // Missing cell coordinates default to 0, placing the universe at cell (0, 0).
        int cellX = numberOr(entry, "CellX", 0);
        int cellZ = numberOr(entry, "CellZ", 0);
        // The centre is always derived from the cell; multiplyExact throws on overflow, and
        // fromNbt's per-entry catch then drops that universe.
        int expectedCenterX = Math.multiplyExact(cellX, UniverseManager.CELL_SIZE);
        int expectedCenterZ = Math.multiplyExact(cellZ, UniverseManager.CELL_SIZE);
        int centerX = numberOr(entry, "CenterX", expectedCenterX);
        int centerZ = numberOr(entry, "CenterZ", expectedCenterZ);
        // A stored centre that disagrees with the cell is discarded, so the saved centre never
        // moves a universe away from its cell.
        if (centerX != expectedCenterX || centerZ != expectedCenterZ) {
            centerX = expectedCenterX;
            centerZ = expectedCenterZ;
        }
        CompoundTag specTag = entry.m_128425_("Spec", 10) ? entry.m_128469_("Spec") : new CompoundTag();
        WorldSpec legacySpec = readSpec(specTag, prompt);
        // The spec-derived blueprint is the default, used when no Blueprint compound exists or
        // when readBlueprint rejects the stored one.
        WorldBlueprint blueprint = WorldBlueprint.fromLegacy(legacySpec);
        if (entry.m_128425_("Blueprint", 10)) {
            try {
                blueprint = readBlueprint(entry.m_128469_("Blueprint"), prompt, legacySpec);
            } catch (RuntimeException ignored) {
                // An invalid stored blueprint falls back to the one derived from the legacy spec.
            }
        }
        return new UniverseManager.Universe(id, prompt, blueprint, cellX, cellZ, centerX, centerZ);
    }

    /**
     * Enum values are stored by name() so readBlueprint can restore them with valueOf, and the
     * enum checks reject names no longer declared.
     */
    private static CompoundTag writeBlueprint(WorldBlueprint blueprint) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("GenerationVersion", blueprint.generationVersion());
        tag.m_128365_("Base", writeSpec(blueprint.base()));
        WorldBlueprint.Verticality verticality = blueprint.verticality();
        CompoundTag verticalityTag = new CompoundTag();
        verticalityTag.m_128405_("FloorY", verticality.floorY());
        verticalityTag.m_128405_("CeilingY", verticality.ceilingY());
        verticalityTag.m_128405_("BaseY", verticality.baseY());
        verticalityTag.m_128347_("Relief", verticality.relief());
        verticalityTag.m_128347_("CaveDensity", verticality.caveDensity());
        verticalityTag.m_128379_("CeilingTerrain", verticality.ceilingTerrain());
        tag.m_128365_("Verticality", verticalityTag);
        WorldBlueprint.Ocean ocean = blueprint.ocean();
        CompoundTag oceanTag = new CompoundTag();
        oceanTag.m_128359_("Mode", ocean.mode().name());
        oceanTag.m_128359_("Fluid", ocean.fluid().name());
        oceanTag.m_128405_("SeaLevel", ocean.seaLevel());
        oceanTag.m_128347_("Coverage", ocean.coverage());
        oceanTag.m_128405_("AverageDepth", ocean.averageDepth());
        oceanTag.m_128379_("FrozenSurface", ocean.frozenSurface());
        tag.m_128365_("Ocean", oceanTag);
        WorldBlueprint.City city = blueprint.city();
        CompoundTag cityTag = new CompoundTag();
        cityTag.m_128359_("Mode", city.mode().name());
        cityTag.m_128359_("Style", city.style().name());
        cityTag.m_128359_("Layout", city.layout().name());
        cityTag.m_128347_("Coverage", city.coverage());
        cityTag.m_128405_("MinimumFloors", city.minimumFloors());
        cityTag.m_128405_("MaximumFloors", city.maximumFloors());
        cityTag.m_128405_("RoadWidth", city.roadWidth());
        cityTag.m_128347_("Decay", city.decay());
        tag.m_128365_("City", cityTag);
        WorldBlueprint.Structures structures = blueprint.structures();
        CompoundTag structuresTag = new CompoundTag();
        ListTag archetypes = new ListTag();
        for (WorldBlueprint.StructureArchetype archetype : structures.archetypes()) {
            archetypes.add(StringTag.m_129297_(archetype.name()));
        }
        structuresTag.m_128365_("Archetypes", archetypes);
        structuresTag.m_128359_("Layout", structures.layout().name());
        structuresTag.m_128347_("Density", structures.density());
        structuresTag.m_128347_("Scale", structures.scale());
        structuresTag.m_128405_("Spacing", structures.spacing());
        tag.m_128365_("Structures", structuresTag);
        WorldBlueprint.Fauna fauna = blueprint.fauna();
        CompoundTag faunaTag = new CompoundTag();
        faunaTag.m_128359_("Mode", fauna.mode().name());
        faunaTag.m_128359_("BodyPlan", fauna.bodyPlan().name());
        faunaTag.m_128359_("Size", fauna.size().name());
        faunaTag.m_128347_("Density", fauna.density());
        faunaTag.m_128347_("Hostility", fauna.hostility());
        faunaTag.m_128405_("HerdSize", fauna.herdSize());
        tag.m_128365_("Fauna", faunaTag);
        WorldBlueprint.Surface surface = blueprint.surface();
        CompoundTag surfaceTag = new CompoundTag();
        surfaceTag.m_128359_("Material", surface.material().name());
        surfaceTag.m_128359_("Pattern", surface.pattern().name());
        surfaceTag.m_128405_("TextureScale", surface.textureScale());
        surfaceTag.m_128347_("EmissiveStrength", surface.emissiveStrength());
        tag.m_128365_("Surface", surfaceTag);
        // Rules are written only from generation version 3 on, matching readBlueprint, which
        // requires them only for such versions.
        if (blueprint.generationVersion() >= 3) {
            tag.m_128365_("Rules", writeRules(blueprint.rules()));
        }
        return tag;
    }

    /**
     * Every field written here is read back by readRules without fallbacks, so any key renamed
     * here must also be renamed in readRules and requireRulesV3Shape.
     */
    private static CompoundTag writeRules(WorldBlueprint.WorldRules rules) {
        CompoundTag tag = new CompoundTag();

        CompoundTag landscape = new CompoundTag();
        landscape.m_128347_("FeatureScale", rules.landscape().featureScale());
        landscape.m_128347_("Roughness", rules.landscape().roughness());
        landscape.m_128347_("Erosion", rules.landscape().erosion());
        landscape.m_128405_("Terraces", rules.landscape().terraces());
        landscape.m_128347_("IslandDensity", rules.landscape().islandDensity());
        tag.m_128365_("Landscape", landscape);

        CompoundTag caves = new CompoundTag();
        caves.m_128359_("Mode", rules.caves().mode().name());
        caves.m_128347_("Size", rules.caves().size());
        caves.m_128347_("Frequency", rules.caves().frequency());
        caves.m_128347_("Connectivity", rules.caves().connectivity());
        caves.m_128405_("MinimumY", rules.caves().minimumY());
        caves.m_128405_("MaximumY", rules.caves().maximumY());
        tag.m_128365_("Caves", caves);

        CompoundTag blocks = new CompoundTag();
        blocks.m_128359_("Surface", rules.blocks().surfaceBlock());
        blocks.m_128359_("Filler", rules.blocks().fillerBlock());
        blocks.m_128359_("Deep", rules.blocks().deepBlock());
        blocks.m_128359_("Accent", rules.blocks().accentBlock());
        tag.m_128365_("Blocks", blocks);

        CompoundTag physics = new CompoundTag();
        physics.m_128347_("GravityStrength", rules.physics().gravityStrength());
        tag.m_128365_("Physics", physics);

        CompoundTag celestial = new CompoundTag();
        celestial.m_128405_("Suns", rules.celestial().suns());
        celestial.m_128405_("Moons", rules.celestial().moons());
        celestial.m_128347_("SunSize", rules.celestial().sunSize());
        celestial.m_128347_("MoonSize", rules.celestial().moonSize());
        celestial.m_128347_("DayLength", rules.celestial().dayLength());
        tag.m_128365_("Celestial", celestial);

        ListTag objects = new ListTag();
        for (WorldBlueprint.ProceduralObject object : rules.objects()) {
            CompoundTag objectTag = new CompoundTag();
            objectTag.m_128359_("Shape", object.shape().name());
            objectTag.m_128359_("Material", object.material());
            objectTag.m_128405_("Width", object.width());
            objectTag.m_128405_("Height", object.height());
            objectTag.m_128405_("Depth", object.depth());
            objectTag.m_128379_("Hollow", object.hollow());
            objectTag.m_128347_("Density", object.density());
            objectTag.m_128405_("Spacing", object.spacing());
            objectTag.m_128405_("FloatingOffset", object.floatingOffset());
            objects.add(objectTag);
        }
        tag.m_128365_("Objects", objects);

        return tag;
    }

    /**
     * Restores a stored blueprint or throws, and readUniverse catches the throw and keeps the
     * spec-derived blueprint. A missing GenerationVersion counts as 1.
     */
    private static WorldBlueprint readBlueprint(CompoundTag tag, String prompt, WorldSpec legacySpec) {
        int generationVersion = numberOr(tag, "GenerationVersion", 1);
        if (generationVersion <= 1) {
            return WorldBlueprint.fromLegacy(legacySpec);
        }
        // Every section must be present with the right types before anything is read; a single
        // missing field rejects the whole blueprint instead of mixing stored and default values.
        requireBlueprintV2Shape(tag);
        WorldSpec storedBase = readSpec(tag.m_128469_("Base"), prompt);
        // Both specs come from readSpec with the same prompt, so they differ only when the stored
        // Base disagrees with the stored Spec, and such a blueprint is rejected.
        if (!storedBase.equals(legacySpec)) {
            throw new IllegalArgumentException("Blueprint Base does not match the legacy Spec");
        }
        WorldSpec base = legacySpec;
        // A blueprint built on the same base with null sections supplies the fallback value for
        // each field read below.
        WorldBlueprint defaults = new WorldBlueprint(base, null, null, null, null, null, null);
        CompoundTag verticalityTag = compoundOrEmpty(tag, "Verticality");
        WorldBlueprint.Verticality defaultVerticality = defaults.verticality();
        WorldBlueprint.Verticality verticality = new WorldBlueprint.Verticality(
            numberOr(verticalityTag, "FloorY", defaultVerticality.floorY()),
            numberOr(verticalityTag, "CeilingY", defaultVerticality.ceilingY()),
            numberOr(verticalityTag, "BaseY", defaultVerticality.baseY()),
            doubleOr(verticalityTag, "Relief", defaultVerticality.relief()),
            doubleOr(verticalityTag, "CaveDensity", defaultVerticality.caveDensity()),
            booleanOr(verticalityTag, "CeilingTerrain", defaultVerticality.ceilingTerrain()));
        CompoundTag oceanTag = compoundOrEmpty(tag, "Ocean");
        WorldBlueprint.Ocean defaultOcean = defaults.ocean();
        WorldBlueprint.Ocean ocean = new WorldBlueprint.Ocean(
            enumOr(oceanTag, "Mode", WorldBlueprint.OceanMode.class, defaultOcean.mode()),
            enumOr(oceanTag, "Fluid", WorldBlueprint.OceanFluid.class, defaultOcean.fluid()),
            numberOr(oceanTag, "SeaLevel", defaultOcean.seaLevel()),
            doubleOr(oceanTag, "Coverage", defaultOcean.coverage()),
            numberOr(oceanTag, "AverageDepth", defaultOcean.averageDepth()),
            booleanOr(oceanTag, "FrozenSurface", defaultOcean.frozenSurface()));
        CompoundTag cityTag = compoundOrEmpty(tag, "City");
        WorldBlueprint.City defaultCity = defaults.city();
        WorldBlueprint.City city = new WorldBlueprint.City(
            enumOr(cityTag, "Mode", WorldBlueprint.CityMode.class, defaultCity.mode()),
            enumOr(cityTag, "Style", WorldBlueprint.CityStyle.class, defaultCity.style()),
            enumOr(cityTag, "Layout", WorldBlueprint.CityLayout.class, defaultCity.layout()),
            doubleOr(cityTag, "Coverage", defaultCity.coverage()),
            numberOr(cityTag, "MinimumFloors", defaultCity.minimumFloors()),
            numberOr(cityTag, "MaximumFloors", defaultCity.maximumFloors()),
            numberOr(cityTag, "RoadWidth", defaultCity.roadWidth()),
            doubleOr(cityTag, "Decay", defaultCity.decay()));
        CompoundTag structuresTag = compoundOrEmpty(tag, "Structures");
        WorldBlueprint.Structures defaultStructures = defaults.structures();
        WorldBlueprint.Structures structures = new WorldBlueprint.Structures(
            enumListOr(structuresTag, "Archetypes", WorldBlueprint.StructureArchetype.class, defaultStructures.archetypes()),
            enumOr(structuresTag, "Layout", WorldBlueprint.StructureLayout.class, defaultStructures.layout()),
            doubleOr(structuresTag, "Density", defaultStructures.density()),
            doubleOr(structuresTag, "Scale", defaultStructures.scale()),
            numberOr(structuresTag, "Spacing", defaultStructures.spacing()));
        CompoundTag faunaTag = compoundOrEmpty(tag, "Fauna");
        WorldBlueprint.Fauna defaultFauna = defaults.fauna();
        WorldBlueprint.Fauna fauna = new WorldBlueprint.Fauna(
            enumOr(faunaTag, "Mode", WorldBlueprint.FaunaMode.class, defaultFauna.mode()),
            enumOr(faunaTag, "BodyPlan", WorldBlueprint.BodyPlan.class, defaultFauna.bodyPlan()),
            enumOr(faunaTag, "Size", WorldBlueprint.FaunaSize.class, defaultFauna.size()),
            doubleOr(faunaTag, "Density", defaultFauna.density()),
            doubleOr(faunaTag, "Hostility", defaultFauna.hostility()),
            numberOr(faunaTag, "HerdSize", defaultFauna.herdSize()));
        CompoundTag surfaceTag = compoundOrEmpty(tag, "Surface");
        WorldBlueprint.Surface defaultSurface = defaults.surface();
        WorldBlueprint.Surface surface = new WorldBlueprint.Surface(
            enumOr(surfaceTag, "Material", WorldBlueprint.MaterialTheme.class, defaultSurface.material()),
            enumOr(surfaceTag, "Pattern", WorldBlueprint.SurfacePattern.class, defaultSurface.pattern()),
            numberOr(surfaceTag, "TextureScale", defaultSurface.textureScale()),
            doubleOr(surfaceTag, "EmissiveStrength", defaultSurface.emissiveStrength()));
        // Version 2 blueprints carry no Rules section; the constructor without rules is used for
        // them.
        if (generationVersion < 3) {
            return new WorldBlueprint(base, verticality, ocean, city, structures, fauna, surface, generationVersion);
        }
        // Rules are validated first because readRules reads every field without fallbacks.
        requireRulesV3Shape(tag);
        WorldBlueprint.WorldRules rules = readRules(tag.m_128469_("Rules"));
        return new WorldBlueprint(base, verticality, ocean, city, structures, fauna, surface, rules, generationVersion);
    }

    /**
     * Reads every field directly and relies on requireRulesV3Shape having passed; without it,
     * valueOf on a missing Mode or Shape would throw.
     */
    private static WorldBlueprint.WorldRules readRules(CompoundTag tag) {
        CompoundTag landscapeTag = tag.m_128469_("Landscape");
        WorldBlueprint.Landscape landscape = new WorldBlueprint.Landscape(
            landscapeTag.m_128459_("FeatureScale"), landscapeTag.m_128459_("Roughness"),
            landscapeTag.m_128459_("Erosion"), landscapeTag.m_128451_("Terraces"),
            landscapeTag.m_128459_("IslandDensity"));
        CompoundTag cavesTag = tag.m_128469_("Caves");
        WorldBlueprint.Caves caves = new WorldBlueprint.Caves(
            WorldBlueprint.CaveMode.valueOf(cavesTag.m_128461_("Mode")), cavesTag.m_128459_("Size"),
            cavesTag.m_128459_("Frequency"), cavesTag.m_128459_("Connectivity"),
            cavesTag.m_128451_("MinimumY"), cavesTag.m_128451_("MaximumY"));
        CompoundTag blocksTag = tag.m_128469_("Blocks");
        WorldBlueprint.BlockPalette blocks = new WorldBlueprint.BlockPalette(
            blocksTag.m_128461_("Surface"), blocksTag.m_128461_("Filler"),
            blocksTag.m_128461_("Deep"), blocksTag.m_128461_("Accent"));
        CompoundTag physicsTag = tag.m_128469_("Physics");
        WorldBlueprint.Physics physics = new WorldBlueprint.Physics(physicsTag.m_128459_("GravityStrength"));
        CompoundTag celestialTag = tag.m_128469_("Celestial");
        WorldBlueprint.Celestial celestial = new WorldBlueprint.Celestial(
            celestialTag.m_128451_("Suns"), celestialTag.m_128451_("Moons"),
            celestialTag.m_128459_("SunSize"), celestialTag.m_128459_("MoonSize"),
            celestialTag.m_128459_("DayLength"));
        // The shape check has already limited this list to at most 4 compound entries.
        ListTag objectTags = tag.m_128437_("Objects", 10);
        List<WorldBlueprint.ProceduralObject> objects = new ArrayList<>(objectTags.size());
        for (int i = 0; i < objectTags.size(); i++) {
            CompoundTag object = objectTags.m_128728_(i);
            objects.add(new WorldBlueprint.ProceduralObject(
                WorldBlueprint.ObjectShape.valueOf(object.m_128461_("Shape")),
                object.m_128461_("Material"), object.m_128451_("Width"),
                object.m_128451_("Height"), object.m_128451_("Depth"),
                object.m_128471_("Hollow"), object.m_128459_("Density"),
                object.m_128451_("Spacing"), object.m_128451_("FloatingOffset")));
        }
        return new WorldBlueprint.WorldRules(landscape, caves, blocks, physics, celestial, objects);
    }

    /**
     * Throws IllegalArgumentException on the first missing or mistyped rules field, which
     * readBlueprint propagates to readUniverse's fallback.
     */
    private static void requireRulesV3Shape(CompoundTag blueprint) {
        CompoundTag tag = requireCompound(blueprint, "Rules");
        CompoundTag landscape = requireCompound(tag, "Landscape");
        requireNumber(landscape, "FeatureScale"); requireNumber(landscape, "Roughness"); requireNumber(landscape, "Erosion");
        requireNumber(landscape, "Terraces"); requireNumber(landscape, "IslandDensity");
        CompoundTag caves = requireCompound(tag, "Caves");
        requireEnum(caves, "Mode", WorldBlueprint.CaveMode.class); requireNumber(caves, "Size");
        requireNumber(caves, "Frequency"); requireNumber(caves, "Connectivity");
        requireNumber(caves, "MinimumY"); requireNumber(caves, "MaximumY");
        CompoundTag blocks = requireCompound(tag, "Blocks");
        requireString(blocks, "Surface"); requireString(blocks, "Filler");
        requireString(blocks, "Deep"); requireString(blocks, "Accent");
        CompoundTag physics = requireCompound(tag, "Physics");
        requireNumber(physics, "GravityStrength");
        CompoundTag celestial = requireCompound(tag, "Celestial");
        requireNumber(celestial, "Suns"); requireNumber(celestial, "Moons"); requireNumber(celestial, "SunSize");
        requireNumber(celestial, "MoonSize"); requireNumber(celestial, "DayLength");
        Tag rawObjects = tag.m_128423_("Objects");
        // The list must exist, be empty or hold compounds of the type requireCompound checks for,
        // and contain no more than 4 objects.
        if (!(rawObjects instanceof ListTag objects) || (!objects.isEmpty() && objects.m_7264_() != 10) || objects.size() > 4) {
            throw new IllegalArgumentException("Missing or invalid procedural objects");
        }
        for (int i = 0; i < objects.size(); i++) {
            CompoundTag object = objects.m_128728_(i);
            requireEnum(object, "Shape", WorldBlueprint.ObjectShape.class); requireString(object, "Material");
            requireNumber(object, "Width"); requireNumber(object, "Height"); requireNumber(object, "Depth");
            requireNumber(object, "Hollow"); requireNumber(object, "Density"); requireNumber(object, "Spacing");
            requireNumber(object, "FloatingOffset");
        }
    }

    /**
     * Checks the version 2 layout of Base and the six sections, throwing on the first missing
     * field or unknown enum name.
     */
    private static void requireBlueprintV2Shape(CompoundTag tag) {
        requireNumber(tag, "GenerationVersion");
        CompoundTag base = requireCompound(tag, "Base");
        requireString(base, "NormalizedPrompt"); requireNumber(base, "Seed");
        requireEnum(base, "Terrain", WorldSpec.Terrain.class); requireEnum(base, "Palette", WorldSpec.Palette.class);
        requireEnum(base, "Atmosphere", WorldSpec.Atmosphere.class); requireEnum(base, "Civilization", WorldSpec.Civilization.class);
        requireEnum(base, "Gravity", WorldSpec.Gravity.class); requireEnum(base, "Sky", WorldSpec.Sky.class);
        requireEnum(base, "Weather", WorldSpec.Weather.class); requireNumber(base, "Vegetation");
        requireNumber(base, "WaterLevel"); requireNumber(base, "TerrainScale"); requireNumber(base, "GiantFeatures");

        CompoundTag verticality = requireCompound(tag, "Verticality");
        requireNumber(verticality, "FloorY"); requireNumber(verticality, "CeilingY"); requireNumber(verticality, "BaseY");
        requireNumber(verticality, "Relief"); requireNumber(verticality, "CaveDensity"); requireNumber(verticality, "CeilingTerrain");

        CompoundTag ocean = requireCompound(tag, "Ocean");
        requireEnum(ocean, "Mode", WorldBlueprint.OceanMode.class); requireEnum(ocean, "Fluid", WorldBlueprint.OceanFluid.class);
        requireNumber(ocean, "SeaLevel"); requireNumber(ocean, "Coverage"); requireNumber(ocean, "AverageDepth");
        requireNumber(ocean, "FrozenSurface");

        CompoundTag city = requireCompound(tag, "City");
        requireEnum(city, "Mode", WorldBlueprint.CityMode.class); requireEnum(city, "Style", WorldBlueprint.CityStyle.class);
        requireEnum(city, "Layout", WorldBlueprint.CityLayout.class); requireNumber(city, "Coverage");
        requireNumber(city, "MinimumFloors"); requireNumber(city, "MaximumFloors");
        requireNumber(city, "RoadWidth"); requireNumber(city, "Decay");

        CompoundTag structures = requireCompound(tag, "Structures");
        requireStringList(structures, "Archetypes", WorldBlueprint.StructureArchetype.class);
        requireEnum(structures, "Layout", WorldBlueprint.StructureLayout.class);
        requireNumber(structures, "Density"); requireNumber(structures, "Scale"); requireNumber(structures, "Spacing");

        CompoundTag fauna = requireCompound(tag, "Fauna");
        requireEnum(fauna, "Mode", WorldBlueprint.FaunaMode.class); requireEnum(fauna, "BodyPlan", WorldBlueprint.BodyPlan.class);
        requireEnum(fauna, "Size", WorldBlueprint.FaunaSize.class);
        requireNumber(fauna, "Density"); requireNumber(fauna, "Hostility"); requireNumber(fauna, "HerdSize");

        CompoundTag surface = requireCompound(tag, "Surface");
        requireEnum(surface, "Material", WorldBlueprint.MaterialTheme.class); requireEnum(surface, "Pattern", WorldBlueprint.SurfacePattern.class);
        requireNumber(surface, "TextureScale"); requireNumber(surface, "EmissiveStrength");
    }

    /**
     * Throws when the key is absent or of another type, otherwise returns the nested compound for
     * further checks.
     */
    private static CompoundTag requireCompound(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 10)) {
            throw new IllegalArgumentException("Missing or invalid compound " + key);
        }
        return tag.m_128469_(key);
    }

    private static void requireString(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 8)) {
            throw new IllegalArgumentException("Missing or invalid string " + key);
        }
    }

    /**
     * The finiteness check goes by key name alone, whichever compound holds it, so a Density in
     * fauna, structures or a procedural object is checked the same way, while unlisted keys such
     * as GravityStrength are not.
     */
    private static void requireNumber(CompoundTag tag, String key) {
        if (!tag.m_128425_(key, 99)) {
            throw new IllegalArgumentException("Missing or invalid number " + key);
        }
        if ((key.equals("Vegetation") || key.equals("WaterLevel") || key.equals("TerrainScale")
            || key.equals("Relief") || key.equals("CaveDensity") || key.equals("Coverage") || key.equals("Density")
            || key.equals("Scale") || key.equals("Hostility") || key.equals("Decay")
            || key.equals("EmissiveStrength")) && !Double.isFinite(tag.m_128459_(key))) {
            throw new IllegalArgumentException("Non-finite number " + key);
        }
    }

    /**
     * Rethrows with the key in the message so a failed load names the offending field.
     */
    private static <E extends Enum<E>> void requireEnum(CompoundTag tag, String key, Class<E> type) {
        requireString(tag, key);
        try {
            Enum.valueOf(type, tag.m_128461_(key));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid enum " + key, exception);
        }
    }

    /**
     * An empty list passes; a non-empty one must hold strings, the type requireString checks for,
     * each naming a constant of type.
     */
    private static <E extends Enum<E>> void requireStringList(CompoundTag tag, String key, Class<E> type) {
        Tag element = tag.m_128423_(key);
        if (!(element instanceof ListTag list) || (!list.isEmpty() && list.m_7264_() != 8)) {
            throw new IllegalArgumentException("Missing or invalid list " + key);
        }
        for (int i = 0; i < list.size(); i++) {
            try {
                Enum.valueOf(type, list.m_128778_(i));
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid list value " + key, exception);
            }
        }
    }

    /**
     * Field names here are the ones requireBlueprintV2Shape checks for in a blueprint's Base.
     */
    private static CompoundTag writeSpec(WorldSpec spec) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("NormalizedPrompt", spec.normalizedPrompt());
        tag.m_128356_("Seed", spec.seed());
        tag.m_128359_("Terrain", spec.terrain().name());
        tag.m_128359_("Palette", spec.palette().name());
        tag.m_128359_("Atmosphere", spec.atmosphere().name());
        tag.m_128359_("Civilization", spec.civilization().name());
        tag.m_128359_("Gravity", spec.gravity().name());
        tag.m_128359_("Sky", spec.sky().name());
        tag.m_128359_("Weather", spec.weather().name());
        tag.m_128347_("Vegetation", spec.vegetation());
        tag.m_128347_("WaterLevel", spec.waterLevel());
        tag.m_128347_("TerrainScale", spec.terrainScale());
        tag.m_128379_("GiantFeatures", spec.giantFeatures());
        return tag;
    }

    /**
     * The stored NormalizedPrompt, or the prompt when it is absent, is canonicalized again, so two
     * specs read with the same prompt compare equal unless their stored fields differ. A missing
     * Seed becomes 0, and missing fields come from WorldSpec.defaults for that prompt and seed.
     */
    private static WorldSpec readSpec(CompoundTag tag, String prompt) {
        String normalizedPrompt = PromptNormalizer.canonicalPrompt(stringOr(tag, "NormalizedPrompt", PromptNormalizer.canonicalPrompt(prompt)));
        long seed = longOr(tag, "Seed", 0L);
        WorldSpec defaults = WorldSpec.defaults(normalizedPrompt, seed);
        return new WorldSpec(
            normalizedPrompt,
            seed,
            enumOr(tag, "Terrain", WorldSpec.Terrain.class, defaults.terrain()),
            enumOr(tag, "Palette", WorldSpec.Palette.class, defaults.palette()),
            enumOr(tag, "Atmosphere", WorldSpec.Atmosphere.class, defaults.atmosphere()),
            enumOr(tag, "Civilization", WorldSpec.Civilization.class, defaults.civilization()),
            enumOr(tag, "Gravity", WorldSpec.Gravity.class, defaults.gravity()),
            enumOr(tag, "Sky", WorldSpec.Sky.class, defaults.sky()),
            enumOr(tag, "Weather", WorldSpec.Weather.class, defaults.weather()),
            doubleOr(tag, "Vegetation", defaults.vegetation()),
            doubleOr(tag, "WaterLevel", defaults.waterLevel()),
            doubleOr(tag, "TerrainScale", defaults.terrainScale()),
            booleanOr(tag, "GiantFeatures", defaults.giantFeatures())
        );
    }

    private static String stringOr(CompoundTag tag, String key, String fallback) {
        return tag.m_128425_(key, 8) ? tag.m_128461_(key) : fallback;
    }

    private static int numberOr(CompoundTag tag, String key, int fallback) {
        return tag.m_128425_(key, 99) ? tag.m_128451_(key) : fallback;
    }

    private static long longOr(CompoundTag tag, String key, long fallback) {
        return tag.m_128425_(key, 99) ? tag.m_128454_(key) : fallback;
    }

    /**
     * A value that is NaN or infinite is replaced by the fallback, just like a missing one.
     */
    private static double doubleOr(CompoundTag tag, String key, double fallback) {
        if (!tag.m_128425_(key, 99)) {
            return fallback;
        }
        double value = tag.m_128459_(key);
        return Double.isFinite(value) ? value : fallback;
    }

    private static boolean booleanOr(CompoundTag tag, String key, boolean fallback) {
        return tag.m_128425_(key, 99) ? tag.m_128471_(key) : fallback;
    }

    private static CompoundTag compoundOrEmpty(CompoundTag tag, String key) {
        return tag.m_128425_(key, 10) ? tag.m_128469_(key) : new CompoundTag();
    }

    /**
     * One unknown name replaces the whole list with the fallback rather than dropping that single
     * element.
     */
    private static <E extends Enum<E>> List<E> enumListOr(CompoundTag tag, String key, Class<E> type, List<E> fallback) {
        if (!tag.m_128425_(key, 9)) {
            return fallback;
        }
        ListTag values = tag.m_128437_(key, 8);
        List<E> result = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            try {
                result.add(Enum.valueOf(type, values.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
        return result;
    }

    /**
     * A missing or mistyped key, or a name not declared in type, yields the fallback instead of
     * throwing.
     */
    private static <E extends Enum<E>> E enumOr(CompoundTag tag, String key, Class<E> type, E fallback) {
        if (!tag.m_128425_(key, 8)) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, tag.m_128461_(key));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private record Cell(int x, int z) {
    }

    /**
     * An immutable pair of lookup maps rebuilt together; EMPTY serves until fromNbt or the first
     * rebuild replaces it.
     */
    private record Snapshot(Map<String, UniverseManager.Universe> byId, Map<Long, UniverseManager.Universe> byCell) {
        private static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of());
    }
}
