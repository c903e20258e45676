/*
 * Builds a linked pair of portal entities for a shot. captureProjectileHit snapshots the hit into
 * a SourceTarget: the world key, a center just off the hit face, a return position at the player
 * and the yaws. Later, finishPortalPair clamps a landing height in the destination, clears a pad
 * there, places the outgoing portal at the captured center and the return portal near the pad. It
 * links the two by each other's UUID and a shared pair id, then spawns both and records the pair
 * as the player's active pair. If a spawn fails or throws, both entities are passed to m_146870_.
 */
package dev.bratavik.portal;

import dev.bratavik.entity.RickPortalEntity;
import dev.bratavik.registry.ModEntities;
import dev.bratavik.registry.ModSounds;
import dev.bratavik.world.UniverseManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Creates the linked portal pair on the server after the destination universe is ready. */
public final class PortalManager {

    private PortalManager() {
    }

    public static SourceTarget captureProjectileHit(final ServerPlayer player,
                                                    final ServerLevel sourceWorld,
                                                    final BlockHitResult hit) {
        final Direction surface = hit.m_82434_();
        // Offsets the center 0.075 blocks along the face's unit vector so the portal sits just in
        // front of the surface instead of inside the block.
        final Vec3 outward = Vec3.m_82528_(surface.m_122436_()).m_82490_(0.075D);
        final Vec3 center = hit.m_82450_().m_82549_(outward);
        // When the axis check on surface passes, the portal takes the player's yaw; otherwise
        // yawFor maps the face, for example a NORTH face gives 180.
        final float portalYaw = surface.m_122434_().m_122478_()
                ? player.m_146908_()
                : yawFor(surface);
        // The player's position raised by 0.1 becomes the return destination, and the player's yaw
        // is kept separately from the portal yaw.
        return new SourceTarget(
                sourceWorld.m_46472_(),
                center,
                player.m_20182_().m_82520_(0.0D, 0.1D, 0.0D),
                surface,
                portalYaw,
                player.m_146908_());
    }

    public static CreationResult finishPortalPair(final ServerPlayer player,
                                                  final ServerLevel destination,
                                                  final SourceTarget source,
                                                  final int targetX,
                                                  final int targetZ,
                                                  final int yHint) {
        final ServerLevel originWorld = player.m_20194_().m_129880_(source.sourceWorld());
        // The source world is looked up again by key because it may have gone away since the hit
        // was captured.
        if (originWorld == null) {
            return CreationResult.failure("message.bratavik.create_failed");
        }
        // Integer.MIN_VALUE is the sentinel for "no hint", which asks the destination heightmap
        // for the surface height at the target column.
        int targetY = yHint == Integer.MIN_VALUE
                ? destination.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetX, targetZ)
                : yHint;
        // Clamps the height to at least two above destination.m_141937_() and six below
        // m_151558_(); with bounds 0 and 256, a hint of 300 becomes 250 and 64 stays 64.
        targetY = Math.max(destination.m_141937_() + 2,
                Math.min(destination.m_151558_() - 6, targetY));
        prepareLanding(destination, targetX, targetY, targetZ);

        // Targets the center of the block column, 0.1 above the floor that prepareLanding places.
        final Vec3 targetPosition = new Vec3(targetX + 0.5D, targetY + 0.1D, targetZ + 0.5D);
        final Direction returnFacing = returnFacing(source.facing());
        final Vec3 returnCenter = returnPortalPosition(targetPosition, source.facing(), source.portalYaw());
        final UUID pairId = UUID.randomUUID();

        final RickPortalEntity outgoing = new RickPortalEntity(ModEntities.RICK_PORTAL.get(), originWorld);
        outgoing.m_7678_(source.portalCenter().f_82479_, source.portalCenter().f_82480_, source.portalCenter().f_82481_, source.portalYaw(), 0.0F);
        outgoing.configure(
                destination.m_46472_(),
                targetPosition,
                source.playerYaw(),
                player.m_20148_(),
                pairId,
                source.facing());

        final RickPortalEntity returnPortal = new RickPortalEntity(ModEntities.RICK_PORTAL.get(), destination);
        // Horizontal faces give a NORTH return facing; the axis check decides whether the return
        // portal reuses the source yaw or takes the fixed 180, which matches yawFor(NORTH).
        final float returnPortalYaw = returnFacing.m_122434_().m_122478_() ? source.portalYaw() : 180.0F;
        returnPortal.m_7678_(returnCenter.f_82479_, returnCenter.f_82480_, returnCenter.f_82481_, returnPortalYaw, 0.0F);
        returnPortal.configure(
                source.sourceWorld(),
                source.safeReturnPos(),
                source.playerYaw(),
                player.m_20148_(),
                pairId,
                returnFacing);
        // Each portal stores the other's UUID, and both share pairId, before either is spawned.
        outgoing.setLinkedPortalUuid(returnPortal.m_20148_());
        returnPortal.setLinkedPortalUuid(outgoing.m_20148_());

        boolean outgoingSpawned = false;
        boolean returnSpawned = false;
        try {
            // The return portal is only spawned after the outgoing one succeeds, so a first
            // failure never leaves a lone return portal.
            outgoingSpawned = originWorld.m_7967_(outgoing);
            if (outgoingSpawned) {
                returnSpawned = destination.m_7967_(returnPortal);
            }
            if (outgoingSpawned && returnSpawned) {
                // The active pair is recorded only when both spawns succeed.
                UniverseManager.get(player.m_20194_().m_129783_()).setActivePortalPair(player.m_20148_(), pairId);
                playPortalOpening(originWorld, source.portalCenter());
                playPortalOpening(destination, returnCenter);
                return CreationResult.success("message.bratavik.portal_ready");
            }
        } catch (final RuntimeException exception) {
            // Both entities are discarded before rethrowing, so a throwing spawn leaves no
            // half-built pair; the queue's tick catches the exception.
            outgoing.m_146870_();
            returnPortal.m_146870_();
            throw exception;
        }

        outgoing.m_146870_();
        returnPortal.m_146870_();
        return CreationResult.failure("message.bratavik.create_failed");
    }

    /**
     * Unconditionally overwrites a 5 by 5 area centered on (x, z): the layer at y minus 1 gets the
     * Blocks.f_50470_ state and the five layers from y to y plus 4 get Blocks.f_50016_, so 150
     * block sets in total.
     */
    private static void prepareLanding(final ServerLevel level, final int x, final int y, final int z) {
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.m_46597_(cursor.m_122178_(x + dx, y - 1, z + dz), Blocks.f_50470_.m_49966_());
                for (int dy = 0; dy <= 4; dy++) {
                    level.m_46597_(cursor.m_122178_(x + dx, y + dy, z + dz), Blocks.f_50016_.m_49966_());
                }
            }
        }
    }

    /**
     * UP places the return portal 2.15 above the target and DOWN 0.08 above. Any other facing
     * moves it 2.2 blocks horizontally along the yaw and 1.35 up, so yaw 0 gives offset (0, 1.35,
     * 2.2) and yaw 90 gives (-2.2, 1.35, about 0).
     */
    private static Vec3 returnPortalPosition(final Vec3 destination, final Direction sourceFacing, final float portalYaw) {
        if (sourceFacing == Direction.UP) {
            return destination.m_82520_(0.0D, 2.15D, 0.0D);
        }
        if (sourceFacing == Direction.DOWN) {
            return destination.m_82520_(0.0D, 0.08D, 0.0D);
        }
        final double yawRadians = Math.toRadians(portalYaw);
        return destination.m_82520_(
                -Math.sin(yawRadians) * 2.2D,
                1.35D,
                Math.cos(yawRadians) * 2.2D);
    }

    /**
     * UP and DOWN swap; every other facing maps to NORTH.
     */
    private static Direction returnFacing(final Direction sourceFacing) {
        if (sourceFacing == Direction.UP) {
            return Direction.DOWN;
        }
        if (sourceFacing == Direction.DOWN) {
            return Direction.UP;
        }
        return Direction.NORTH;
    }

    /**
     * Plays the opening sound at the block containing the center, then two particle bursts of 36
     * and 24 particles with the given spreads and speeds.
     */
    private static void playPortalOpening(final ServerLevel level, final Vec3 center) {
        final BlockPos soundPos = BlockPos.m_274446_(center);
        level.m_5594_(null, soundPos, ModSounds.PORTAL_OPEN.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_, 36, 0.65D, 0.9D, 0.65D, 0.12D);
        level.m_8767_(ParticleTypes.f_123748_, center.f_82479_, center.f_82480_, center.f_82481_, 24, 0.55D, 0.8D, 0.55D, 0.04D);
    }

    private static float yawFor(final Direction direction) {
        return switch (direction) {
            case NORTH -> 180.0F;
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case EAST -> -90.0F;
            // UP and DOWN fall through to 0.
            default -> 0.0F;
        };
    }

    /**
     * Keeps the world as a key rather than a level, so finishPortalPair must resolve it again and
     * can fail if the world is gone.
     */
    public record SourceTarget(ResourceKey<Level> sourceWorld,
                               Vec3 portalCenter,
                               Vec3 safeReturnPos,
                               Direction facing,
                               float portalYaw,
                               float playerYaw) {
    }

    public record CreationResult(boolean success, String messageKey) {

        public static CreationResult success(final String messageKey) {
            return new CreationResult(true, messageKey);
        }

        public static CreationResult failure(final String messageKey) {
            return new CreationResult(false, messageKey);
        }
    }
}
