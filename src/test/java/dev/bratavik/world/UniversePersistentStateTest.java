/*
 * Exercises UniversePersistentState without a running game. It places universes on a grid and
 * looks them up by block, then saves to NBT, corrupts one entry and loads again.
 */
package dev.bratavik.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class UniversePersistentStateTest {
    private static final WorldBlueprint BLUEPRINT = WorldBlueprint.fromLegacy(WorldSpec.defaults("hills", 3L));

    @Test
    void universesTakeSpiralCellsAndOwnOnlyTheirSafeSquare() {
        UniversePersistentState state = new UniversePersistentState();
        UniverseManager.Universe first = state.getOrCreate("first", "First", BLUEPRINT);
        UniverseManager.Universe second = state.getOrCreate("second", "Second", BLUEPRINT);

        // The first universe is centred at x 16384 and the second at z 16384. getOrCreate with a
        // known id returns the same object and ignores the new name.
        assertEquals(16384, first.centerX());
        assertEquals(0, first.centerZ());
        assertEquals(16384, second.centerZ());
        assertSame(first, state.getOrCreate("first", "Other", BLUEPRINT));
        // Ownership reaches 7679 from the centre on each axis: offset 7679 and z -7680 resolve,
        // offset 7680 does not, and the origin belongs to no universe.
        assertSame(first, state.findAtBlock(16384 + 7679, -7680));
        assertNull(state.findAtBlock(16384 + 7680, 0));
        assertNull(state.findAtBlock(0, 0));
    }

    @Test
    void aCorruptEntryIsDroppedWithTheSelectionsAndNamesThatPointAtIt() {
        UniversePersistentState state = new UniversePersistentState();
        UniverseManager.Universe kept = state.getOrCreate("kept", "Kept", BLUEPRINT);
        UniverseManager.Universe broken = state.getOrCreate("broken", "Broken", BLUEPRINT);
        UUID player = UUID.randomUUID();
        state.selectUniverse(player, broken.id());
        state.renameUniverse(player, broken.id(), "Mine");
        CompoundTag saved = state.m_7176_(new CompoundTag());
        ListTag universes = saved.m_128437_("Universes", 10);
        // CellX 1 << 20 on the saved entry at index 1 makes loading drop it, along with the
        // player's selection and name that point at it.
        universes.m_128728_(1).m_128405_("CellX", 1 << 20);

        UniversePersistentState loaded = UniversePersistentState.fromNbt(saved);

        assertEquals(kept, loaded.findById("kept"));
        assertNull(loaded.findById("broken"));
        assertNull(loaded.getSelectedTargetId(player));
        assertNull(loaded.getWorldName(player, broken.id()));
    }
}
