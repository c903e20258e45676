// Stand-in for the host class EntityDataSerializers (Minecraft 1.20.1).
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    /**
     * Markers only; Minecraft's serializers also write, read and copy values.
     */
    public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}
