// Stand-in for the host enum Direction (Minecraft 1.20.1).
package net.minecraft.core;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y),
    UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X),
    EAST(1, 0, 0, Axis.X);

    private final Vec3i normal;
    private final Axis axis;

    Direction(int x, int y, int z, Axis axis) {
        this.normal = new Vec3i(x, y, z);
        this.axis = axis;
    }

    /** get3DDataValue: the ordinal, DOWN 0 to EAST 5. */
    public int m_122411_() {
        return ordinal();
    }

    /** from3DDataValue; values wrap around. */
    public static Direction m_122376_(int value) {
        // Negative values wrap with floorMod here, so -1 gives EAST; Minecraft takes the absolute
        // value of the remainder, so -1 gives UP.
        return values()[Math.floorMod(value, 6)];
    }

    public Axis m_122434_() {
        return axis;
    }

    public Vec3i m_122436_() {
        return normal;
    }

    /** The lower-case name stored in NBT. */
    public String m_122433_() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static @Nullable Direction m_122402_(@Nullable String name) {
        for (Direction direction : values()) {
            if (direction.m_122433_().equals(name)) {
                return direction;
            }
        }
        return null;
    }

    public enum Axis {
        X, Y, Z;

        public boolean m_122478_() {
            return this == Y;
        }
    }
}
