// Stand-in for the host class SynchedEntityData (Minecraft 1.20.1): an entity's synced values; a change calls
// the entity's onSyncedDataUpdated.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: ids continue after those of the superclasses. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int last = -1;
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            Integer known = LAST_ID_BY_CLASS.get(type);
            if (known != null) {
                last = known;
                break;
            }
        }
        // No cap here; Minecraft throws once an id would pass 254.
        int id = last + 1;
        LAST_ID_BY_CLASS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** The values by id, for the stand-in's entity listing. */
    public Map<Integer, Object> values() {
        return new java.util.TreeMap<>(values);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (values.containsKey(accessor.getId())) {
            throw new IllegalArgumentException("Duplicate id value for " + accessor.getId() + "!");
        }
        values.put(accessor.getId(), value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.getId())) {
            throw new IllegalArgumentException("Unknown synced data id " + accessor.getId());
        }
        return (T) values.get(accessor.getId());
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        Object previous = m_135370_(accessor);
        if (!Objects.equals(previous, value)) {
            // Only stores and notifies; Minecraft also marks the value dirty so it is sent to
            // tracking clients.
            values.put(accessor.getId(), value);
            entity.m_7350_(accessor);
        }
    }
}
