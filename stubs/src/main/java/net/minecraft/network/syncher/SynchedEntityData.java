// Stand-in for the host's net.minecraft.network.syncher.SynchedEntityData: holds only what the mod uses.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** An entity's synced values by accessor. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(Map<EntityDataAccessor<?>, Object> values) {
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.merge(owner, 1, Integer::sum);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) {
            throw new IllegalStateException("Unknown data accessor " + accessor);
        }
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        get(accessor);
        values.put(accessor, value);
    }

    /** One synced value as sent to clients: the accessor's id, its serializer and the value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    /**
     * The values a spawn sends after the entity: here all of them (the stand-in keeps no
     * defaults, and a default assigned again changes nothing).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public java.util.List<DataValue<?>> getNonDefaultValues() {
        java.util.List<DataValue<?>> out = new java.util.ArrayList<>();
        values.forEach((accessor, value) -> out.add(new DataValue(accessor.id(), accessor.serializer(), value)));
        return out;
    }

    /** Takes the values a client receives, each into the accessor of the same id and serializer (which must be defined). */
    public void assignValues(java.util.List<DataValue<?>> received) {
        for (DataValue<?> value : received) {
            EntityDataAccessor<?> accessor = new EntityDataAccessor<>(value.id(), value.serializer());
            get(accessor);
            values.put(accessor, value.value());
        }
    }

    public static class Builder {
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values);
        }
    }
}
