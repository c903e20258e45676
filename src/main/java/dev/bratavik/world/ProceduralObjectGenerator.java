/*
 * Places at most one procedural object per spacing cell into the chunk being generated, stamping
 * its shape around the chunk centre. generate walks the blueprint's objects in list order and
 * gives each a shared write budget. placeCandidate decides from the seed, object index and cell
 * whether this chunk is the chosen one, clamps the base height into the allowed vertical band, and
 * writes only blocks that ProceduralObjectGeometry reports as inside the shape and that fall
 * within this chunk.
 */
package dev.bratavik.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class ProceduralObjectGenerator {
    private static final long OBJECT_SALT = 0x4f424a4543545633L;
    /**
     * Shared by all objects in one chunk; once it is used up, later objects are skipped.
     */
    private static final int MAX_WRITES_PER_CHUNK = 24_000;
    private static final int FLAGS = 18;

    private ProceduralObjectGenerator() {
    }

    static void generate(WorldGenLevel world, ChunkPos chunkPos, WorldBlueprint blueprint) {
        // Blueprints below generation version 3 place no objects.
        if (blueprint.generationVersion() < 3 || blueprint.rules().objects().isEmpty()) {
            return;
        }
        int remaining = MAX_WRITES_PER_CHUNK;
        int objectIndex = 0;
        for (WorldBlueprint.ProceduralObject object : blueprint.rules().objects()) {
            if (remaining <= 0) {
                return;
            }
            // objectIndex feeds the hash, so reordering the object list moves where objects
            // appear.
            remaining -= placeCandidate(world, chunkPos, blueprint, object, objectIndex++, remaining);
        }
    }

    private static int placeCandidate(
            WorldGenLevel world,
            ChunkPos chunkPos,
            WorldBlueprint blueprint,
            WorldBlueprint.ProceduralObject object,
            int objectIndex,
            int budget
    ) {
        if (object.density() <= 0.0) {
            return 0;
        }
        // One candidate chunk per spacing cell; only that chunk may place the object.
        int spacingChunks = Math.max(1, (object.spacing() + 15) / 16);
        int cellX = Math.floorDiv(chunkPos.f_45578_, spacingChunks);
        int cellZ = Math.floorDiv(chunkPos.f_45579_, spacingChunks);
        long entropy = mix64(
                blueprint.base().seed()
                        ^ OBJECT_SALT
                        ^ ((long) objectIndex * 0x9e3779b97f4a7c15L)
                        ^ ((long) cellX * -3335678366873096957L)
                        ^ ((long) cellZ * 0x94d049bb133111ebL)
        );
        int candidateX = cellX * spacingChunks + unsignedInt(entropy, spacingChunks);
        // Different rotations of the one hash pick the X offset, Z offset and density roll, so the
        // three choices use different bits.
        int candidateZ = cellZ * spacingChunks + unsignedInt(Long.rotateLeft(entropy, 27), spacingChunks);
        if (chunkPos.f_45578_ != candidateX
                || chunkPos.f_45579_ != candidateZ
                || unit(Long.rotateLeft(entropy, 41)) >= object.density()) {
            return 0;
        }

        int centerX = chunkPos.m_45604_() + 8;
        int centerZ = chunkPos.m_45605_() + 8;
        int topY = world.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, centerX, centerZ);
        int baseY = topY + object.floatingOffset();
        int minimumY = Math.max(WorldBlueprint.MIN_GENERATED_Y, blueprint.verticality().floorY());
        int maximumY = Math.min(WorldBlueprint.MAX_GENERATED_Y, blueprint.verticality().ceilingY());
        // Keeps the object's top at or below maximumY; if the object is taller than the band,
        // minimumY wins and the per-layer check below drops the layers above maximumY.
        baseY = Math.max(minimumY, Math.min(maximumY - object.height() + 1, baseY));

        // The object's own material falls back to the accent block, which in turn falls back to a
        // fixed default block.
        BlockState material = SafeBlockResolver.resolve(
                object.material(),
                SafeBlockResolver.resolve(blueprint.rules().blocks().accentBlock(), Blocks.f_50069_.m_49966_())
        );
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int writes = 0;
        // Loops run from -half to +half, so width 4 covers five columns, the same bound
        // ProceduralObjectGeometry checks.
        int halfWidth = object.width() / 2;
        int halfDepth = object.depth() / 2;
        for (int dy = 0; dy < object.height() && writes < budget; dy++) {
            int y = baseY + dy;
            if (y < minimumY || y > maximumY) {
                continue;
            }
            for (int dx = -halfWidth; dx <= halfWidth && writes < budget; dx++) {
                int x = centerX + dx;
                // The object is centred in this chunk and nothing beyond the chunk's edges is
                // written, so objects wider than 16 blocks are cut off.
                if (x < chunkPos.m_45604_() || x > chunkPos.m_45608_()) {
                    continue;
                }
                for (int dz = -halfDepth; dz <= halfDepth && writes < budget; dz++) {
                    int z = centerZ + dz;
                    if (z < chunkPos.m_45605_()
                            || z > chunkPos.m_45609_()
                            || !ProceduralObjectGeometry.contains(
                            object.shape(), dx, dy, dz, object.width(), object.height(), object.depth(), object.hollow()
                    )) {
                        continue;
                    }
                    world.m_7731_(pos.m_122178_(x, y, z), material, FLAGS);
                    writes++;
                }
            }
        }
        // Never exceeds budget, so remaining in generate cannot go below zero.
        return writes;
    }

    private static int unsignedInt(long value, int bound) {
        return (int) Long.remainderUnsigned(value, bound);
    }

    // Maps a 64-bit value to [0, 1).
    private static double unit(long value) {
        return (value >>> 11) * 0x1.0p-53;
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
