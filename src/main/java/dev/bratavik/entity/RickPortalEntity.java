/*
 * Defines a short-lived portal entity that carries one player per use to a stored target level and
 * position. Its lifetime is an absolute expiry game time, kept in synced data so that the render
 * scale and the server update read the same clock. The server update lets the portal take players
 * only in the window between opening and closing. When the target chunk is not yet available, it
 * holds a chunk ticket and retries on later updates until the chunk appears, the player leaves, or
 * a timeout runs out. Teleports go through findSafeTarget, and the ticket is released both on
 * completion and on removal.
 */
package dev.bratavik.entity;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.registry.ModSounds;
import dev.bratavik.world.UniverseManager;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RickPortalEntity extends Entity {
    /**
     * Stored as a byte holding the direction's index; getFacing reads it back unsigned.
     */
    private static final EntityDataAccessor<Byte> FACING = SynchedEntityData.m_135353_(RickPortalEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Absolute game time at which the portal expires. A value of 0 means it has not been set yet,
     * as on a fresh client copy or after loading data that had no ExpiresAt key.
     */
    private static final EntityDataAccessor<Long> EXPIRES_AT = SynchedEntityData.m_135353_(RickPortalEntity.class, EntityDataSerializers.f_244073_);
    private static final int TARGET_CHUNK_RADIUS = 0;
    private static final int TELEPORT_LOAD_TIMEOUT = 100;
    public static final int LIFETIME_TICKS = 100;
    public static final int OPENING_TICKS = 10;
    public static final int CLOSING_TICKS = 12;
    /**
     * Heights tried in order: the requested height and up to eight blocks above it first, then
     * down to four blocks below.
     */
    private static final int[] SAFE_VERTICAL_OFFSETS = {0, 1, 2, 3, 4, 5, 6, 7, 8, -1, -2, -3, -4};

    private ResourceKey<Level> targetWorld;
    private Vec3 targetPos = Vec3.f_82478_;
    private float targetYaw;
    private UUID ownerUuid;
    private UUID pairUuid;
    private UUID linkedPortalUuid;
    /**
     * Set only while a teleport waits for the target chunk. While it is non-null, the update does
     * nothing except retry that one player.
     */
    private UUID pendingPlayerUuid;
    /**
     * Ticket key passed both when adding and when removing the ticket. It must be the same value
     * both times, or the removal will not match.
     */
    private BlockPos pendingTicketToken;
    /**
     * Countdown of retries left, starting at TELEPORT_LOAD_TIMEOUT.
     */
    private int pendingTicks;

    public RickPortalEntity(EntityType<? extends RickPortalEntity> type, Level world) {
        super(type, world);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(FACING, (byte) Direction.NORTH.m_122411_());
        this.f_19804_.m_135372_(EXPIRES_AT, 0L);
    }

    public void configure(ResourceKey<Level> targetWorld, Vec3 targetPos, float targetYaw, UUID ownerUuid, UUID pairUuid, Direction facing) {
        this.targetWorld = targetWorld;
        this.targetPos = targetPos;
        this.targetYaw = targetYaw;
        this.ownerUuid = ownerUuid;
        this.pairUuid = pairUuid;
        if (this.m_9236_() instanceof ServerLevel serverWorld) {
            // Only the server sets the expiry. It uses the same time source as the update method,
            // so the two always compare like values.
            this.f_19804_.m_135381_(EXPIRES_AT, serverWorld.m_7654_().m_129783_().m_46467_() + LIFETIME_TICKS);
        }
        this.setFacing(facing);
    }

    public void setLinkedPortalUuid(UUID linkedPortalUuid) {
        this.linkedPortalUuid = linkedPortalUuid;
    }

    public UUID getLinkedPortalUuid() {
        return linkedPortalUuid;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * Derived only from the UUID, so the value is stable for the life of the entity.
     */
    public long getVisualSeed() {
        UUID uuid = this.m_20148_();
        return uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
    }

    /**
     * Visual age is rebuilt from the expiry time. Example: 95 ticks before expiry with tickDelta
     * 0, visualAge is 5, opening is 0.5, closing clamps to 1, and progress is 0.5. The smoothstep
     * then gives 0.5 × 0.5 × (3 − 1) = 0.5. If no expiry has synced yet, the entity's own age
     * counter stands in.
     */
    public float getRenderScale(float tickDelta) {
        long expiresAt = this.f_19804_.m_135370_(EXPIRES_AT);
        float visualAge = expiresAt > 0
                ? LIFETIME_TICKS - (expiresAt - this.m_9236_().m_46467_()) + tickDelta
                : this.f_19797_ + tickDelta;
        float opening = Mth.m_14036_(visualAge / OPENING_TICKS, 0.0f, 1.0f);
        float closing = Mth.m_14036_((LIFETIME_TICKS - visualAge) / CLOSING_TICKS, 0.0f, 1.0f);
        float progress = Math.min(opening, closing);
        // Smoothstep, 3p² − 2p³, so the scale eases in and out at both ends.
        return progress * progress * (3.0f - 2.0f * progress);
    }

    public Direction getFacing() {
        return Direction.m_122376_(Byte.toUnsignedInt(this.f_19804_.m_135370_(FACING)));
    }

    private void setFacing(Direction facing) {
        this.f_19804_.m_135381_(FACING, (byte) facing.m_122411_());
        this.updatePortalBoundingBox();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> data) {
        super.m_7350_(data);
        // Rebuilds the box whenever FACING changes through data sync, so the receiving side's box
        // matches the new orientation.
        if (FACING.equals(data)) {
            this.updatePortalBoundingBox();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        this.updatePortalBoundingBox();
        if (!(this.m_9236_() instanceof ServerLevel serverWorld)) {
            return;
        }
        long gameTime = serverWorld.m_7654_().m_129783_().m_46467_();
        long expiresAt = this.f_19804_.m_135370_(EXPIRES_AT);
        if (expiresAt <= 0) {
            // Fallback when no expiry was set. It keeps whatever lifetime is left by the age
            // counter, but never less than one tick. Example: with a counter of 30, the portal
            // expires 70 ticks from now; with a counter of 100 or more, it expires 1 tick from
            // now.
            expiresAt = gameTime + Math.max(1, LIFETIME_TICKS - this.f_19797_);
            this.f_19804_.m_135381_(EXPIRES_AT, expiresAt);
        }
        // Example: 30 ticks before expiry, lifecycleAge is 100 − 30 = 70.
        int lifecycleAge = (int) Math.max(0L, LIFETIME_TICKS - (expiresAt - gameTime));
        if (gameTime >= expiresAt) {
            this.m_146870_();
            return;
        }
        // Fires once, on the first update of the closing window, when lifecycleAge is 88.
        if (expiresAt - gameTime == CLOSING_TICKS) {
            serverWorld.m_5594_(null, this.m_20183_(), ModSounds.PORTAL_CLOSE.get(), SoundSource.PLAYERS, 0.85f, 1.0f);
        }
        if (UniverseManager.shouldDiscardPortalPair(this.ownerUuid, this.pairUuid)) {
            this.m_146870_();
            return;
        }
        if (this.targetWorld == null) {
            return;
        }

        // A pending teleport takes over the update, so no new player can be picked up until it
        // finishes or is cancelled.
        if (this.pendingPlayerUuid != null) {
            tickPendingTeleport(serverWorld);
            return;
        }
        // Emits particles when the counter's low two bits are zero, which is every fourth value.
        if ((this.f_19797_ & 3) == 0) {
            serverWorld.m_8767_(ParticleTypes.f_123748_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 2,
                    this.m_20205_() * 0.35d, this.m_20206_() * 0.35d, this.m_20205_() * 0.35d, 0.01d);
        }
        // Players are taken only while lifecycleAge is from 10 to 87 inclusive, so nobody enters
        // while the portal is still opening or already closing.
        if (lifecycleAge < OPENING_TICKS || lifecycleAge >= LIFETIME_TICKS - CLOSING_TICKS) {
            return;
        }
        // Takes the first matching player in a box grown by 0.16 and returns straight away, so at
        // most one teleport starts per update.
        for (ServerPlayer player : serverWorld.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(0.16))) {
            if (player.m_20092_()) {
                continue;
            }
            beginTeleport(player);
            return;
        }
    }

    private void beginTeleport(ServerPlayer player) {
        ServerLevel destination = player.m_20194_().m_129880_(this.targetWorld);
        if (destination == null) {
            player.m_5661_(Component.m_237115_("message.bratavik.missing_dimension"), true);
            RicksPortalGunMod.LOGGER.warn("Portal {} targets missing world {}", this.m_20148_(), this.targetWorld.m_135782_());
            return;
        }

        ChunkPos destinationChunk = new ChunkPos(BlockPos.m_274446_(this.targetPos));
        // A null lookup means the target chunk is not available yet. In that case the teleport is
        // deferred and a ticket is added to bring the chunk in.
        if (destination.m_7726_().m_7131_(destinationChunk.f_45578_, destinationChunk.f_45579_) == null) {
            this.pendingPlayerUuid = player.m_20148_();
            this.pendingTicks = TELEPORT_LOAD_TIMEOUT;
            // The entity id makes the ticket key unique per portal
            this.pendingTicketToken = new BlockPos(destinationChunk.m_151390_(), this.m_19879_(), destinationChunk.m_151393_());
            // Radius 0 keeps the ticket to the single chunk that holds targetPos.
            destination.m_7726_().m_8387_(TicketType.f_9447_, destinationChunk, TARGET_CHUNK_RADIUS, this.pendingTicketToken);
            player.m_287199_(20);
            return;
        }

        completeTeleport(destination, player);
    }

    private void tickPendingTeleport(ServerLevel sourceWorld) {
        ServerPlayer player = sourceWorld.m_7654_().m_6846_().m_11259_(this.pendingPlayerUuid);
        ServerLevel destination = sourceWorld.m_7654_().m_129880_(this.targetWorld);
        // The cancel box is grown by 0.3, wider than the 0.16 used to trigger, so small movements
        // do not cancel the wait. Because of short-circuiting, pendingTicks is only decremented
        // when every earlier check passes; it reaches 0 on the 100th such check.
        if (player == null || destination == null || player.m_9236_() != sourceWorld
                || !player.m_20191_().m_82381_(this.m_20191_().m_82400_(0.3)) || --this.pendingTicks <= 0) {
            this.clearPendingTicket(destination);
            return;
        }

        ChunkPos destinationChunk = new ChunkPos(BlockPos.m_274446_(this.targetPos));
        // The chunk is still missing, so the ticket is kept and the check runs again next update.
        if (destination.m_7726_().m_7131_(destinationChunk.f_45578_, destinationChunk.f_45579_) == null) {
            return;
        }

        // The ticket is released before teleporting, so it is dropped even when findSafeTarget
        // fails.
        this.clearPendingTicket(destination);
        completeTeleport(destination, player);
    }

    private void completeTeleport(ServerLevel destination, ServerPlayer player) {
        Vec3 safeTarget = findSafeTarget(destination, player, this.targetPos);
        // With no safe spot, the player just stays put. The pending state has already been
        // cleared, so another attempt can start on a later update.
        if (safeTarget == null) {
            player.m_5661_(Component.m_237115_("message.bratavik.unsafe_destination"), true);
            player.m_287199_(20);
            return;
        }

        player.m_8127_();
        player.f_19789_ = 0.0f;
        // Keeps the player's current value from m_146909_ and replaces only the yaw with
        // targetYaw; the set passed is empty.
        player.m_264318_(destination, safeTarget.f_82479_, safeTarget.f_82480_, safeTarget.f_82481_, Set.of(),
                this.targetYaw, player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.m_287199_(40);
    }

    /**
     * Recomputes the chunk from targetPos, with the same radius and token used when adding, so the
     * removal matches the ticket that was added. The pending fields are reset even when
     * destination is null.
     */
    private void clearPendingTicket(ServerLevel destination) {
        if (destination != null && this.pendingTicketToken != null) {
            ChunkPos destinationChunk = new ChunkPos(BlockPos.m_274446_(this.targetPos));
            destination.m_7726_().m_8438_(TicketType.f_9447_, destinationChunk,
                    TARGET_CHUNK_RADIUS, this.pendingTicketToken);
        }
        this.pendingPlayerUuid = null;
        this.pendingTicketToken = null;
        this.pendingTicks = 0;
    }

    private void updatePortalBoundingBox() {
        Direction facing = this.getFacing();
        double halfWidth = this.m_20205_() * 0.5d;
        double halfHeight = this.m_20206_() * 0.5d;
        double thickness = 0.13d;
        double xRadius;
        double zRadius;
        double yRadius;
        // Branch for a vertical facing axis. The width and height footprint is rotated by the
        // entity's yaw into an axis-aligned extent. Example: at yaw 0 the radii are halfWidth
        // along x and halfHeight along z; at yaw 90 they swap.
        if (facing.m_122434_().m_122478_()) {
            double radians = Math.toRadians(this.m_146908_());
            xRadius = Math.abs(Math.cos(radians)) * halfWidth + Math.abs(Math.sin(radians)) * halfHeight;
            zRadius = Math.abs(Math.sin(radians)) * halfWidth + Math.abs(Math.cos(radians)) * halfHeight;
            yRadius = thickness;
        } else {
            // Otherwise the portal stands upright. It spans halfWidth along the axis across its
            // facing and 0.13 along the facing axis, and halfHeight vertically.
            xRadius = facing.m_122434_() == Direction.Axis.Z ? halfWidth : thickness;
            zRadius = facing.m_122434_() == Direction.Axis.X ? halfWidth : thickness;
            yRadius = halfHeight;
        }
        this.m_20011_(new AABB(this.m_20185_() - xRadius, this.m_20186_() - yRadius, this.m_20189_() - zRadius,
                this.m_20185_() + xRadius, this.m_20186_() + yRadius, this.m_20189_() + zRadius));
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Releases a ticket still held for a pending teleport when the entity is removed.
        if (this.pendingPlayerUuid != null && this.m_20194_() != null && this.targetWorld != null) {
            this.clearPendingTicket(this.m_20194_().m_129880_(this.targetWorld));
        }
        super.m_142687_(reason);
    }

    /**
     * Returns the first offset whose box passes all four checks: the first two must hold, the
     * third must fail, and the block below the feet must pass m_60796_. It returns null when no
     * offset qualifies.
     */
    private static Vec3 findSafeTarget(ServerLevel world, ServerPlayer player, Vec3 requested) {
        for (int dy : SAFE_VERTICAL_OFFSETS) {
            Vec3 candidate = requested.m_82520_(0, dy, 0);
            AABB box = player.m_6972_(player.m_20089_()).m_20393_(candidate).m_82406_(0.0001);
            BlockPos feet = BlockPos.m_274446_(candidate);
            BlockPos support = feet.m_7495_();
            if (world.m_6857_().m_61935_(box)
                    && world.m_45756_(player, box)
                    && !world.m_46855_(box)
                    && world.m_8055_(support).m_60796_(world, support)) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    protected void m_7378_(CompoundTag nbt) {
        // An absent or unparsable TargetWorld leaves targetWorld unchanged. While it stays null,
        // the update returns before any teleport logic runs.
        if (nbt.m_128441_("TargetWorld")) {
            ResourceLocation id = ResourceLocation.m_135820_(nbt.m_128461_("TargetWorld"));
            if (id != null) {
                this.targetWorld = ResourceKey.m_135785_(Registries.f_256858_, id);
            }
        }
        this.targetPos = new Vec3(nbt.m_128459_("TargetX"), nbt.m_128459_("TargetY"), nbt.m_128459_("TargetZ"));
        this.targetYaw = nbt.m_128457_("TargetYaw");
        this.ownerUuid = nbt.m_128403_("Owner") ? nbt.m_128342_("Owner") : null;
        this.pairUuid = nbt.m_128403_("Pair") ? nbt.m_128342_("Pair") : null;
        this.linkedPortalUuid = nbt.m_128403_("LinkedPortal") ? nbt.m_128342_("LinkedPortal") : null;
        // A missing ExpiresAt loads as 0, which triggers the expiry fallback on the next server
        // update.
        this.f_19804_.m_135381_(EXPIRES_AT, nbt.m_128441_("ExpiresAt") ? nbt.m_128454_("ExpiresAt") : 0L);
        Direction facing = Direction.m_122402_(nbt.m_128461_("Facing"));
        // Falls back to NORTH when Facing is missing or not a known name. Going through setFacing
        // also rebuilds the box.
        this.setFacing(facing == null ? Direction.NORTH : facing);
    }

    @Override
    protected void m_7380_(CompoundTag nbt) {
        // targetWorld is omitted when null; the other values are always written.
        if (this.targetWorld != null) {
            nbt.m_128359_("TargetWorld", this.targetWorld.m_135782_().toString());
        }
        nbt.m_128347_("TargetX", this.targetPos.f_82479_);
        nbt.m_128347_("TargetY", this.targetPos.f_82480_);
        nbt.m_128347_("TargetZ", this.targetPos.f_82481_);
        nbt.m_128350_("TargetYaw", this.targetYaw);
        if (this.ownerUuid != null) {
            nbt.m_128362_("Owner", this.ownerUuid);
        }
        if (this.pairUuid != null) {
            nbt.m_128362_("Pair", this.pairUuid);
        }
        if (this.linkedPortalUuid != null) {
            nbt.m_128362_("LinkedPortal", this.linkedPortalUuid);
        }
        nbt.m_128356_("ExpiresAt", this.f_19804_.m_135370_(EXPIRES_AT));
        nbt.m_128359_("Facing", this.getFacing().m_122433_());
    }
}
