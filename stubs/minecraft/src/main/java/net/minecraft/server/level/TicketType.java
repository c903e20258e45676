// Stand-in for the host class TicketType (Minecraft 1.20.1): why a chunk is kept loaded.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public final class TicketType<T> {
    /** portal */
    public static final TicketType<BlockPos> f_9447_ = new TicketType<>("portal");

    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
