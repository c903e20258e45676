/*
 * Decides whether an offset (dx, dy, dz) from an object's bottom centre lies inside a procedural
 * shape. contains rejects offsets outside the bounding box, asks filled for the solid shape, and
 * for hollow BOX, TOWER, SPHERE and PYRAMID objects carves out a smaller copy to leave a shell.
 * filled scales coordinates so each horizontal half-extent maps to 1 and the height maps to [0,
 * 1].
 */
package dev.bratavik.world;

final class ProceduralObjectGeometry {
    private ProceduralObjectGeometry() {
    }

    static boolean contains(
            WorldBlueprint.ObjectShape shape,
            int dx,
            int dy,
            int dz,
            int width,
            int height,
            int depth,
            boolean hollow
    ) {
        if (dy < 0 || dy >= height || Math.abs(dx) > width / 2 || Math.abs(dz) > depth / 2) {
            return false;
        }
        boolean filled = filled(shape, dx, dy, dz, width, height, depth);
        // Only BOX, TOWER, SPHERE and PYRAMID are hollowed; the other shapes ignore the hollow
        // flag.
        if (!filled || !hollow || shape == WorldBlueprint.ObjectShape.ARCH
                || shape == WorldBlueprint.ObjectShape.RING
                || shape == WorldBlueprint.ObjectShape.SPIRE
                || shape == WorldBlueprint.ObjectShape.TREE
                || shape == WorldBlueprint.ObjectShape.PLATFORM) {
            return filled;
        }

        // Hollow shapes keep only the shell left after carving out a smaller copy of the shape.
        int innerWidth = Math.max(1, width - 2);
        int innerHeight = Math.max(1, height - 2);
        int innerDepth = Math.max(1, depth - 2);
        boolean insideInnerBounds = dy > 0
                && dy < height - 1
                && Math.abs(dx) <= innerWidth / 2
                && Math.abs(dz) <= innerDepth / 2;
        // The inner copy is shifted up one layer so the floor stays solid. Example: a hollow 5x5x5
        // box carves its 3x3x3 core at dy 1 to 3, with |dx| and |dz| up to 1.
        return !insideInnerBounds || !filled(shape, dx, dy - 1, dz, innerWidth, innerHeight, innerDepth);
    }

    private static boolean filled(
            WorldBlueprint.ObjectShape shape,
            int dx,
            int dy,
            int dz,
            int width,
            int height,
            int depth
    ) {
        double nx = normalized(dx, width);
        double nz = normalized(dz, depth);
        double ny = height <= 1 ? 0.0 : (double) dy / (height - 1);
        return switch (shape) {
            case BOX -> true;
            case TOWER -> nx * nx + nz * nz <= 1.0;
            case SPHERE -> {
                double sy = height <= 1 ? 0.0 : ny * 2.0 - 1.0;
                yield nx * nx + sy * sy + nz * nz <= 1.0;
            }
            // Each layer shrinks linearly, reaching zero width at the top layer.
            case PYRAMID -> Math.abs(nx) <= 1.0 - ny && Math.abs(nz) <= 1.0 - ny;
            case ARCH -> {
                double outer = nx * nx + Math.pow(ny - 0.52, 2.0);
                double innerX = normalized(dx, Math.max(1, width - 4));
                double innerY = height <= 4 ? 2.0 : ((double) (dy - 1) / (height - 4)) * 2.0 - 1.0;
                // The lower half keeps two legs where |nx| exceeds 0.58; the upper half keeps the
                // band inside an ellipse centred near mid-height and outside a narrower inner one,
                // all within the slab |dz| <= depth/4.
                boolean uprights = dy < height / 2 && Math.abs(nx) > 0.58;
                boolean curvedTop = dy >= height / 2
                        && outer <= 1.0
                        && innerX * innerX + innerY * innerY >= 0.72;
                yield Math.abs(dz) <= Math.max(0, depth / 4) && (uprights || curvedTop);
            }
            case RING -> {
                double sy = ny * 2.0 - 1.0;
                double radius = Math.sqrt(nx * nx + sy * sy);
                // An annulus in the X-Y plane between 0.62 and 1 of the half-size, thin along Z
                // like the arch.
                yield Math.abs(dz) <= Math.max(0, depth / 4) && radius >= 0.62 && radius <= 1.0;
            }
            // A cone that narrows with height, with its radius held at no less than 0.08.
            case SPIRE -> nx * nx + nz * nz <= Math.pow(Math.max(0.08, 1.0 - ny), 2.0);
            case TREE -> {
                int trunkRadius = Math.max(0, Math.min(width, depth) / 6);
                boolean trunk = Math.abs(dx) <= trunkRadius
                        && Math.abs(dz) <= trunkRadius
                        && dy < height * 2 / 3;
                // The crown is an ellipsoid centred at 72% of the height with a vertical
                // half-extent of 30% of the height; the trunk is a square of half-width min(width,
                // depth)/6 rising to two thirds of the height.
                double crownY = height <= 1 ? 0.0 : (dy - height * 0.72) / Math.max(1.0, height * 0.30);
                boolean crown = nx * nx + nz * nz + crownY * crownY <= 1.0;
                yield trunk || crown;
            }
            // At most the three bottom layers, shaped as a diamond with |nx| + |nz| <= 1.35.
            case PLATFORM -> dy < Math.max(1, Math.min(3, height)) && Math.abs(nx) + Math.abs(nz) <= 1.35;
        };
    }

    private static double normalized(int coordinate, int size) {
        // Example: width 4 maps dx 2 to 1.0; the 0.5 floor keeps a size of 0 or 1 from dividing by
        // zero.
        return coordinate / Math.max(0.5, size / 2.0);
    }
}
