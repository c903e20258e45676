package dev.bratavik.world;

import dev.bratavik.RicksPortalGunMod;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side tick that applies the gravity, environmental effects and weather visuals of the
 * generated world each player stands in.
 */
public final class WorldEffects {
    private static final int ENVIRONMENT_INTERVAL = 40;
    private static final int STATUS_DURATION = 100;
    private static final double VELOCITY_EPSILON = 0.0001D;
    private static final double LOW_GRAVITY_SCALE = 0.78D;
    private static final double HIGH_GRAVITY_DELTA = -0.025D;
    private static final double UNSTABLE_GRAVITY_DELTA = 0.022D;
    private static final double UNSTABLE_ANGULAR_SPEED = 0.045D;

    private WorldEffects() {}

    /**
     * Runs on every server tick for this level, so the per-player work below relies on the
     * interval and offset checks to stay cheap.
     */
    public static void tickWorld(ServerLevel world) {
        // Only the generated-world dimension carries these effects.
        if (!world.m_46472_().equals(RicksPortalGunMod.GENERATED_WORLD)) return;
        FaunaGenerator.tickWorld(world);
        // Which world a player is "in" is a pure function of where they stand, not a recorded membership.
        Set<UUID> gravityAdjusted = new HashSet<>();
        for (ServerPlayer player : world.m_6907_()) {
            UniverseManager.Universe universe = UniverseManager.findRuntimeAtBlock(player.m_146903_(), player.m_146907_());
            if (universe == null) continue; // not standing inside a generated world
            WorldBlueprint blueprint = universe.blueprint();

            applyGravity(world, player, blueprint);
            gravityAdjusted.add(player.m_20148_());

            // Nearby non-player mobs get the gravity of the world they stand in; each entity is
            // adjusted at most once per tick.
            for (LivingEntity entity : world.m_6443_(
                    LivingEntity.class,
                    player.m_20191_().m_82400_(64.0D),
                    candidate -> !(candidate instanceof ServerPlayer) && candidate.m_6084_())) {
                // Set.add returns false for an entity already handled this tick, so a mob within
                // 64 blocks of several players gets its gravity changed only once.
                if (gravityAdjusted.add(entity.m_20148_())) {
                    UniverseManager.Universe entityUniverse =
                            UniverseManager.findRuntimeAtBlock(entity.m_146903_(), entity.m_146907_());
                    if (entityUniverse != null) applyGravity(world, entity, entityUniverse.blueprint());
                }
            }

            applyEnvironment(world, player, blueprint);
            applyVisuals(world, player, blueprint);
        }
    }

    private static void applyVisuals(ServerLevel world, ServerPlayer player, WorldBlueprint blueprint) {
        // Clear worlds send nothing; precipitating worlds only spawn particles on the player's own
        // slot every five ticks, and only under open sky.
        WorldSpec spec = blueprint.base();
        long time = world.m_46467_();
        if (spec.weather() == WorldSpec.Weather.CLEAR) return;
        // Uses the same per-player offset as the environment pulse, so different players' particle
        // bursts land on different ticks.
        if (Math.floorMod(time + environmentOffset(player), 5L) != 0L) return;
        if (!isExposedToSky(world, player)) return;
        SimpleParticleType particle = switch (spec.weather()) {
            case RAIN -> ParticleTypes.f_123761_;
            case SNOW -> ParticleTypes.f_175821_;
            case ACID -> ParticleTypes.f_123748_;
            // This case is never reached after the early return above, but the switch expression
            // must cover every constant.
            case CLEAR -> ParticleTypes.f_123761_;
        };
        world.m_8624_(player, particle, false, player.m_20185_(), player.m_20186_() + 5.0D, player.m_20189_(),
                12, 6.0D, 2.0D, 6.0D, 0.02D);
    }

    private static void applyGravity(ServerLevel world, LivingEntity entity, WorldBlueprint blueprint) {
        WorldSpec spec = blueprint.base();
        if (!canAdjustGravity(entity)) return;
        Vec3 velocity = entity.m_20184_();
        double adjustedY = velocity.f_82480_;

        // Blueprints from generation version 3 on use the continuous strength from their rules.
        // Older ones keep the enum-based behaviour below.
        if (blueprint.generationVersion() >= 3) {
            // Scale gravity through the neutral point, not toward zero, so strengths around 1x
            // span low, normal and heavier-than-normal gravity.
            double strength = blueprint.rules().physics().gravityStrength();
            // For example, strength 0.5 adds 0.04 upward per tick, 1.5 subtracts 0.04, and 1.0
            // leaves velocity unchanged.
            adjustedY += 0.08D * (1.0D - strength);
            // Low gravity also scales the accumulated fall distance.
            if (strength < 1.0D) {
                // The floor at zero stops a negative strength from flipping the sign of the fall
                // distance; it zeroes it instead.
                entity.f_19789_ *= (float) Math.max(0.0D, strength);
            }
        } else {
            if (spec.gravity() == WorldSpec.Gravity.NORMAL) return;
            switch (spec.gravity()) {
                case LOW -> {
                    // Only falling is slowed, so jumps keep their normal upward speed.
                    if (velocity.f_82480_ < 0.0D) {
                        adjustedY *= LOW_GRAVITY_SCALE;
                        entity.f_19789_ *= (float) LOW_GRAVITY_SCALE;
                    }
                }
                case HIGH -> adjustedY += HIGH_GRAVITY_DELTA;
                case UNSTABLE -> {
                    // Takes 16 seed bits (bits 11 to 26) and maps them onto 0 to 2π, so each
                    // world's wave starts at its own phase.
                    double seedPhase = ((spec.seed() >>> 11) & 0xFFFFL) * (Math.PI * 2.0D / 65536.0D);
                    double wave = Math.sin(world.m_46467_() * UNSTABLE_ANGULAR_SPEED + seedPhase);
                    // The wave swings between -1 and 1, so vertical speed shifts by up to 0.022
                    // per tick, with one full cycle about every 140 ticks.
                    adjustedY -= wave * UNSTABLE_GRAVITY_DELTA;
                }
                case NORMAL -> { }
            }
        }

        // Only the difference is added as a push, which leaves horizontal motion untouched.
        // Changes of 0.0001 or less are skipped. The mark sends the motion to the client, which
        // moves its own player.
        double deltaY = adjustedY - velocity.f_82480_;
        if (Math.abs(deltaY) > VELOCITY_EPSILON) {
            entity.m_5997_(0.0D, deltaY, 0.0D);
            entity.f_19864_ = true;
        }
    }

    private static boolean canAdjustGravity(LivingEntity entity) {
        if (entity instanceof ServerPlayer player && (player.m_5833_() || player.m_150110_().f_35935_)) return false;
        return !entity.m_20096_()
                && !entity.m_21255_()
                && !entity.m_6069_()
                && !entity.m_20069_()
                && !entity.m_20077_()
                && !entity.m_6147_()
                && !entity.m_20159_();
    }

    private static void applyEnvironment(ServerLevel world, ServerPlayer player, WorldBlueprint blueprint) {
        if (player.m_7500_() || player.m_5833_()) return;
        WorldSpec spec = blueprint.base();
        long shiftedTime = world.m_46467_() + environmentOffset(player);
        // Each player gets one pulse every 40 ticks, shifted by their offset so that not all
        // players are processed on the same tick.
        if (Math.floorMod(shiftedTime, ENVIRONMENT_INTERVAL) != 0L) return;
        long pulse = Math.floorDiv(shiftedTime, ENVIRONMENT_INTERVAL);
        boolean toxic = spec.atmosphere() == WorldSpec.Atmosphere.TOXIC;
        boolean acidRain = spec.weather() == WorldSpec.Weather.ACID && isExposedToSky(world, player);
        // Acid oceans only apply to generation version 2 and later.
        boolean acidOcean = blueprint.generationVersion() >= 2
                && blueprint.ocean().fluid() == WorldBlueprint.OceanFluid.ACID
                && player.m_20069_();
        // Acid takes precedence. Toxic damage applies only on even pulses without acid, which is
        // 0.5 every 80 ticks.
        if (acidRain || acidOcean) {
            damageSafely(player, 1.0F);
        } else if (toxic && (pulse & 1L) == 0L) {
            damageSafely(player, 0.5F);
        }

        if (toxic) applyOrRenewStatus(player, MobEffects.f_19613_);
        if (spec.atmosphere() == WorldSpec.Atmosphere.FROZEN && (pulse & 1L) == 0L) {
            applyOrRenewStatus(player, MobEffects.f_19597_);
        }
    }

    /**
     * Mixes both UUID halves into a value that is fixed for a player across ticks, always in 0 to
     * 39, and varies between players.
     */
    private static long environmentOffset(ServerPlayer player) {
        long value = player.m_20148_().getMostSignificantBits()
                ^ Long.rotateLeft(player.m_20148_().getLeastSignificantBits(), 23);
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return Math.floorMod(value, ENVIRONMENT_INTERVAL);
    }

    private static boolean isExposedToSky(ServerLevel world, ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        int surfaceY = world.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
        // Standing at or above the motion-blocking surface counts as open sky.
        return pos.m_123342_() >= surfaceY;
    }

    private static void damageSafely(ServerPlayer player, float requestedDamage) {
        // Never kill a player: stop one health point short of death.
        float damage = Math.min(requestedDamage, player.m_21223_() - 1.0F);
        if (damage > 0.0F) player.m_6469_(player.m_269291_().m_269425_(), damage);
    }

    private static void applyOrRenewStatus(ServerPlayer player, MobEffect effect) {
        MobEffectInstance existing = player.m_21124_(effect);
        // Renewing once 80 or fewer ticks remain keeps a 100-tick effect from lapsing between
        // pulses up to 80 ticks apart, without reapplying it on every pulse.
        if (existing == null || existing.m_19557_() <= 80) {
            player.m_7292_(new MobEffectInstance(effect, STATUS_DURATION, 0, true, false));
        }
    }
}
