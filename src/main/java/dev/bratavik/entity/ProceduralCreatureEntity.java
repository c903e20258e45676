/*
 * A pathfinding mob whose body plan, size, two colors and hostility are held in five synced data
 * entries. configure fills them from a WorldBlueprint, and the getters read them back, clamping
 * enum ordinals into range. Size drives both the box from m_6972_ (through phenotypeScale) and the
 * health set in configure. The hostility flag gates the player-targeting goal. All five entries
 * are saved and loaded under named keys, and m_6210_ is called after both bulk updates.
 */
package dev.bratavik.entity;

import dev.bratavik.world.WorldBlueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ProceduralCreatureEntity extends PathfinderMob {
	/**
	 * Enum values are stored as ordinals, so reordering BodyPlan or FaunaSize changes how existing
	 * saved and synced values decode.
	 */
	private static final EntityDataAccessor<Integer> BODY_PLAN = SynchedEntityData.m_135353_(ProceduralCreatureEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> SIZE = SynchedEntityData.m_135353_(ProceduralCreatureEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> PRIMARY_COLOR = SynchedEntityData.m_135353_(ProceduralCreatureEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Integer> ACCENT_COLOR = SynchedEntityData.m_135353_(ProceduralCreatureEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Boolean> HOSTILE = SynchedEntityData.m_135353_(ProceduralCreatureEntity.class, EntityDataSerializers.f_135035_);

	public ProceduralCreatureEntity(EntityType<? extends ProceduralCreatureEntity> type, Level world) {
		super(type, world);
		this.f_21364_ = 3;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22279_, 0.23D).m_22268_(Attributes.f_22281_, 3.0D).m_22268_(Attributes.f_22277_, 24.0D);
	}

	@Override
	protected void m_8099_() {
		this.f_21345_.m_25352_(0, new FloatGoal(this));
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1D, false));
		this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
		// The anonymous subclass checks isHostilePhenotype before super.m_8036_, so a non-hostile
		// creature never starts this goal. The flag is reread on each call, so a later configure
		// or load takes effect without rebuilding goals.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<Player>(this, Player.class, true) {
			@Override
			public boolean m_8036_() {
				return ProceduralCreatureEntity.this.isHostilePhenotype() && super.m_8036_();
			}
		});
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// These defaults (quadruped, normal size, two fixed colors, non-hostile) hold until
		// configure or m_7378_ overwrite them.
		this.f_19804_.m_135372_(BODY_PLAN, WorldBlueprint.BodyPlan.QUADRUPED.ordinal());
		this.f_19804_.m_135372_(SIZE, WorldBlueprint.FaunaSize.NORMAL.ordinal());
		this.f_19804_.m_135372_(PRIMARY_COLOR, 0x65B86A);
		this.f_19804_.m_135372_(ACCENT_COLOR, 0xD5F28A);
		this.f_19804_.m_135372_(HOSTILE, false);
	}

	public void configure(WorldBlueprint blueprint) {
		WorldBlueprint.Fauna fauna = blueprint.fauna();
		this.f_19804_.m_135381_(BODY_PLAN, fauna.bodyPlan().ordinal());
		this.f_19804_.m_135381_(SIZE, fauna.size().ordinal());
		// Colors depend only on the surface material and the base seed, so blueprints that share
		// both produce identical coloring.
		int[] colors = colorsFor(blueprint.surface().material(), blueprint.base().seed());
		this.f_19804_.m_135381_(PRIMARY_COLOR, colors[0]);
		this.f_19804_.m_135381_(ACCENT_COLOR, colors[1]);
		// The threshold is inclusive: a hostility of 0.5 yields a hostile creature, while 0.49
		// does not.
		this.f_19804_.m_135381_(HOSTILE, fauna.hostility() >= 0.5D);
		this.m_6210_();
		// The switch must cover every FaunaSize: TINY gives 8, NORMAL 20, LARGE 32, GIANT 48. The
		// attribute base is set first, then m_21153_ receives the same value as a float.
		double health = switch (fauna.size()) {
			case TINY -> 8.0D;
			case NORMAL -> 20.0D;
			case LARGE -> 32.0D;
			case GIANT -> 48.0D;
		};
		this.m_21051_(Attributes.f_22276_).m_22100_(health);
		this.m_21153_((float) health);
	}

	public WorldBlueprint.BodyPlan getBodyPlan() {
		int value = this.f_19804_.m_135370_(BODY_PLAN);
		WorldBlueprint.BodyPlan[] values = WorldBlueprint.BodyPlan.values();
		// Out-of-range stored ordinals are clamped rather than thrown on: negatives map to the
		// first value and anything too large maps to the last.
		return values[Math.max(0, Math.min(values.length - 1, value))];
	}

	public WorldBlueprint.FaunaSize getPhenotypeSize() {
		int value = this.f_19804_.m_135370_(SIZE);
		WorldBlueprint.FaunaSize[] values = WorldBlueprint.FaunaSize.values();
		// FaunaSize has four values, so for example a stored 7 reads as GIANT and -1 reads as
		// TINY.
		return values[Math.max(0, Math.min(values.length - 1, value))];
	}

	public int getPrimaryColor() {
		return this.f_19804_.m_135370_(PRIMARY_COLOR);
	}

	public int getAccentColor() {
		return this.f_19804_.m_135370_(ACCENT_COLOR);
	}

	public boolean isHostilePhenotype() {
		return this.f_19804_.m_135370_(HOSTILE);
	}

	public float phenotypeScale() {
		return switch (this.getPhenotypeSize()) {
			case TINY -> 0.55F;
			case NORMAL -> 1.0F;
			case LARGE -> 1.45F;
			case GIANT -> 2.0F;
		};
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		float scale = this.phenotypeScale();
		// The base box of 0.9 by 1.35 is scaled uniformly regardless of pose. For example, GIANT
		// gives 1.8 by 2.7, and TINY about 0.495 by 0.7425.
		return EntityDimensions.m_20395_(0.9F * scale, 1.35F * scale);
	}

	@Override
	public boolean m_6785_(double distanceSquared) {
		// 2304 is 48 squared, so this returns true only for distances beyond 48.
		return distanceSquared > 2304.0D;
	}

	@Override
	public void m_7380_(CompoundTag nbt) {
		super.m_7380_(nbt);
		nbt.m_128405_("BodyPlan", this.f_19804_.m_135370_(BODY_PLAN));
		nbt.m_128405_("PhenotypeSize", this.f_19804_.m_135370_(SIZE));
		nbt.m_128405_("PrimaryColor", this.f_19804_.m_135370_(PRIMARY_COLOR));
		nbt.m_128405_("AccentColor", this.f_19804_.m_135370_(ACCENT_COLOR));
		nbt.m_128379_("Hostile", this.f_19804_.m_135370_(HOSTILE));
	}

	@Override
	public void m_7378_(CompoundTag nbt) {
		super.m_7378_(nbt);
		// Values are restored without range checks; the enum getters clamp them when read.
		this.f_19804_.m_135381_(BODY_PLAN, nbt.m_128451_("BodyPlan"));
		this.f_19804_.m_135381_(SIZE, nbt.m_128451_("PhenotypeSize"));
		this.f_19804_.m_135381_(PRIMARY_COLOR, nbt.m_128451_("PrimaryColor"));
		this.f_19804_.m_135381_(ACCENT_COLOR, nbt.m_128451_("AccentColor"));
		this.f_19804_.m_135381_(HOSTILE, nbt.m_128471_("Hostile"));
		this.m_6210_();
	}

	private static int[] colorsFor(WorldBlueprint.MaterialTheme theme, long seed) {
		// Each case allocates a fresh array, so mutating colors[0] below never alters another
		// call's result.
		int[] colors = switch (theme) {
			case NATURAL -> new int[] { 0x5FA85B, 0xD6C46A };
			case STONE -> new int[] { 0x7F8790, 0xC6D0D8 };
			case SAND -> new int[] { 0xD7B66D, 0x845C35 };
			case ICE -> new int[] { 0x8CD9F7, 0xEAFBFF };
			case VOLCANIC -> new int[] { 0x302A31, 0xFF5A24 };
			case METAL -> new int[] { 0x7C91A4, 0x56E6D8 };
			case CONCRETE -> new int[] { 0x909090, 0xF2B84B };
			case CRYSTAL -> new int[] { 0xA56BDE, 0x76F3FF };
			case ORGANIC -> new int[] { 0xA52D42, 0xF0A35D };
			case MONOCHROME -> new int[] { 0xE5E5E5, 0x222222 };
		};
		// Seed-dependent tint applied to the primary color only
		int variation = (int) ((seed >>> 17) & 0x0F0F0F);
		colors[0] = (colors[0] ^ variation) & 0xFFFFFF;
		return colors;
	}
}
