// Stand-in for the host class AABB (Minecraft 1.20.1): an axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** inflate */
    public AABB m_82400_(double amount) {
        return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    /** deflate */
    public AABB m_82406_(double amount) {
        return m_82400_(-amount);
    }

    /** intersects */
    public boolean m_82381_(AABB other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(minX + Math.min(0, dx), minY + Math.min(0, dy), minZ + Math.min(0, dz),
                maxX + Math.max(0, dx), maxY + Math.max(0, dy), maxZ + Math.max(0, dz));
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2.0D, (minY + maxY) / 2.0D, (minZ + maxZ) / 2.0D);
    }

    /** The first point where the segment from start to end enters this box. */
    public Optional<Vec3> clip(Vec3 start, Vec3 end) {
        double[] range = {0.0D, 1.0D};
        if (!slab(start.f_82479_, end.f_82479_ - start.f_82479_, minX, maxX, range)
                || !slab(start.f_82480_, end.f_82480_ - start.f_82480_, minY, maxY, range)
                || !slab(start.f_82481_, end.f_82481_ - start.f_82481_, minZ, maxZ, range)) {
            return Optional.empty();
        }
        return Optional.of(start.m_82549_(end.subtract(start).m_82490_(range[0])));
    }

    private static boolean slab(double origin, double delta, double min, double max, double[] range) {
        if (Math.abs(delta) < 1.0E-9D) {
            return origin >= min && origin <= max;
        }
        double t1 = (min - origin) / delta;
        double t2 = (max - origin) / delta;
        range[0] = Math.max(range[0], Math.min(t1, t2));
        range[1] = Math.min(range[1], Math.max(t1, t2));
        return range[0] <= range[1];
    }

    @Override
    public String toString() {
        // Minecraft prints AABB[minX, minY, minZ] -> [maxX, maxY, maxZ] at full precision; this
        // stub rounds to two decimals in its own format.
        return String.format(java.util.Locale.ROOT, "box[%.2f, %.2f, %.2f -> %.2f, %.2f, %.2f]",
                minX, minY, minZ, maxX, maxY, maxZ);
    }
}
