// Stand-in for the host class Entity (Minecraft 1.20.1): position, motion, box, synced data, save and load.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** tickCount: the level adds one before each tick. */
    public int f_19797_;
    /** noPhysics */
    public boolean f_19794_;
    /** fallDistance */
    public float f_19789_;
    /** hurtMarked: the motion is sent to the client on the next tick. */
    public boolean f_19864_;
    /** entityData */
    protected final SynchedEntityData f_19804_;

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB boundingBox;
    private EntityDimensions dimensions;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private int portalCooldown;
    private @Nullable RemovalReason removalReason;
    private @Nullable Entity vehicle;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.boundingBox = dimensions.m_20393_(position);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    /** defineSynchedData */
    protected abstract void m_8097_();

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag tag);

    public EntityType<?> getType() {
        return type;
    }

    public java.util.Map<Integer, Object> syncedValues() {
        return f_19804_.values();
    }

    /** tick */
    public void m_8119_() {
        // Only the portal cooldown counts down here, while the host's tick also handles fire,
        // fluids, portals and more.
        if (portalCooldown > 0) {
            portalCooldown--;
        }
    }

    /** onSyncedDataUpdated */
    public void m_7350_(EntityDataAccessor<?> accessor) {
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public int m_19879_() {
        return id;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public @Nullable MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    public int m_146903_() {
        return Mth.m_14107_(position.f_82479_);
    }

    public int m_146907_() {
        return Mth.m_14107_(position.f_82481_);
    }

    public double getEyeY() {
        return position.f_82480_ + dimensions.height * 0.85D;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.boundingBox = dimensions.m_20393_(position);
    }

    /** moveTo */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        setPos(x, y, z);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** push: adds to the motion. */
    public void m_5997_(double dx, double dy, double dz) {
        this.deltaMovement = deltaMovement.m_82520_(dx, dy, dz);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        // Clamps pitch to plus or minus 90, while the host stores any finite value unclamped and
        // ignores non-finite ones.
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    /** getViewYRot */
    public float m_5675_(float partialTick) {
        // Ignores partialTick, while the host blends the previous and current yaw for partial
        // ticks.
        return yRot;
    }

    public AABB m_20191_() {
        return boundingBox;
    }

    public void m_20011_(AABB box) {
        this.boundingBox = box;
    }

    public float m_20205_() {
        return dimensions.width;
    }

    public float m_20206_() {
        return dimensions.height;
    }

    public Pose m_20089_() {
        // Always standing in this stub, while the host reads the pose from synced data.
        return Pose.STANDING;
    }

    /** getDimensions */
    public EntityDimensions m_6972_(Pose pose) {
        return type.getDimensions();
    }

    /** refreshDimensions */
    public void m_6210_() {
        this.dimensions = m_6972_(m_20089_());
        this.boundingBox = dimensions.m_20393_(position);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    /** isInWater: the feet block holds water. */
    public boolean m_20069_() {
        // Checks only the fluid in the feet block on each call, while the host reports a flag it
        // updates each tick from fluid touching the bounding box.
        return level.m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    /** isInLava */
    public boolean m_20077_() {
        return level.m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.LAVA);
    }

    /** isSwimming */
    public boolean m_6069_() {
        return false;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    /** stopRiding */
    public void m_8127_() {
        this.vehicle = null;
    }

    public boolean m_20092_() {
        return portalCooldown > 0;
    }

    /** setPortalCooldown */
    public void m_287199_(int ticks) {
        this.portalCooldown = ticks;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /** Projectiles can hit it. */
    public boolean isPickable() {
        return false;
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** remove: the level drops the entity at the end of its tick. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            // Only records the first reason, while the host also dismounts riders and tells the
            // level of the removal.
            this.removalReason = reason;
        }
    }

    /** The entity's saved form, without its type id. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(position.f_82479_, position.f_82480_, position.f_82481_));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        // Yaw and Pitch are separate floats here, while the host saves a two-float Rotation list
        // and more fields such as fire and air.
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128405_("Age", f_19797_);
        tag.m_128405_("PortalCooldown", portalCooldown);
        tag.m_128362_("UUID", uuid);
        m_7380_(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        this.yRot = tag.m_128457_("Yaw");
        this.xRot = tag.m_128457_("Pitch");
        // Loads any values as read, while the host zeroes motion components beyond 10 and throws
        // on a non-finite position or rotation.
        setPos(number(pos, 0), number(pos, 1), number(pos, 2));
        this.deltaMovement = new Vec3(number(motion, 0), number(motion, 1), number(motion, 2));
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.onGround = tag.m_128471_("OnGround");
        this.noGravity = tag.m_128471_("NoGravity");
        this.invulnerable = tag.m_128471_("Invulnerable");
        this.f_19797_ = tag.m_128451_("Age");
        this.portalCooldown = tag.m_128451_("PortalCooldown");
        if (tag.m_128403_("UUID")) {
            this.uuid = tag.m_128342_("UUID");
        }
        m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) {
            list.add(NumericTag.ofDouble(value));
        }
        return list;
    }

    private static double number(ListTag list, int index) {
        return index < list.size() && list.get(index) instanceof NumericTag numeric ? numeric.value().doubleValue() : 0.0D;
    }

    @Override
    public String toString() {
        return getType() + "#" + id + " " + position;
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        CHANGED_DIMENSION
    }
}
