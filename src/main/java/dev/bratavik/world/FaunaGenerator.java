/*
 * Places vanilla mobs and a procedural creature into universes described by a WorldBlueprint,
 * driving every random choice from the blueprint seed. populate works on a chunk's generation
 * region, tickWorld runs against a live server level and tries one creature per player at
 * staggered intervals, and the two spawnPool overloads build weighted lists for natural spawning.
 * Entropy comes from mix64 over the seed mixed with chunk coordinates, player UUID bits or a tick
 * bucket, with a distinct salt XORed in for each decision so those decisions do not share a hash.
 * Species lookup runs through speciesPool into commonPool, alienPool or aquaticPool, which return
 * shared static arrays indexed by hashed entropy.
 */
package dev.bratavik.world;

import dev.bratavik.entity.ProceduralCreatureEntity;
import dev.bratavik.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FaunaGenerator {
    /**
     * Each salt is XORed into the entropy before a particular decision, so density, hostility,
     * count, species and natural-spawn gating read different hashes of one seed; changing any
     * value reshuffles fauna in every world.
     */
    private static final long FAUNA_SALT = 0x4641554E_415F5632L;
    private static final long CHANCE_SALT = 0x6A09E667_F3BCC909L;
    private static final long HOSTILITY_SALT = 0xBB67AE85_84CAA73BL;
    private static final long COUNT_SALT = 0x3C6EF372_FE94F82BL;
    private static final long SPECIES_SALT = 0xA54FF53A_5F1D36F1L;
    private static final long NATURAL_SPAWN_SALT = 0x510E527F_ADE682D1L;
    private static final int CHUNK_SIZE = 16;
    private static final int SAFE_MARGIN = 3;
    /**
     * Equals 16 - 2*3 = 10, so nextInt(LOCAL_SPAN) + SAFE_MARGIN gives in-chunk offsets 3..12.
     */
    private static final int LOCAL_SPAN = CHUNK_SIZE - SAFE_MARGIN * 2;
    /**
     * Skipped cells (portal area or no spawn point) still use up an attempt, so a planned group
     * can end smaller than groupSize.
     */
    private static final int MAX_PLACEMENT_ATTEMPTS = 24;
    /**
     * Upper bound for maximumDepth in findWaterSpawn, whatever the ocean's averageDepth.
     */
    private static final int MAX_WATER_SCAN = 96;
    /**
     * Compared against squared distance: cells with dx*dx + dz*dz below 576 are excluded.
     */
    private static final int PORTAL_CLEAR_RADIUS = 24;
    /**
     * Each player is considered once per 80 ticks, phased by a value mixed from their UUID.
     */
    private static final int RUNTIME_INTERVAL = 80;
    /**
     * Added to the player's bounding box on every side when counting nearby mobs.
     */
    private static final int RUNTIME_RADIUS = 48;
    /**
     * Ceiling for maximumNearby in tickWorld.
     */
    private static final int RUNTIME_LOCAL_CAP = 12;

    /**
     * Only static members; no instances.
     */
    private FaunaGenerator() {
    }

    /**
     * Spawns at most one group of one species per generated chunk, chosen by the chunk's seeded
     * hash; tickWorld() adds creatures near players later. Spawn cells stay SAFE_MARGIN inside the
     * chunk and outside the portal landing area at the universe centre.
     */
    public static void populate(WorldGenRegion region) {
        ChunkPos chunk = region.m_143488_();
        UniverseManager.Universe universe =
                UniverseManager.findRuntimeAtBlock(chunk.m_151390_(), chunk.m_151393_());
        // Null means no universe was found for the chunk; blueprints with generationVersion below
        // 2 get no fauna from this path.
        if (universe == null || universe.blueprint().generationVersion() < 2) {
            return;
        }
        WorldBlueprint blueprint = universe.blueprint();
        WorldBlueprint.Fauna fauna = blueprint.fauna();
        // One hash per chunk; each later decision XORs its own salt into it, so the density,
        // hostility, species and count rolls stay independent yet repeat for the same seed and
        // chunk.
        long entropy = chunkSeed(blueprint.base().seed(), chunk.f_45578_, chunk.f_45579_);
        if (!FaunaPlanner.passesDensity(fauna, entropy)) {
            return;
        }
        boolean hostile = FaunaPlanner.choosesHostile(fauna, entropy ^ HOSTILITY_SALT);
        Species species = chooseSpecies(fauna, hostile, entropy ^ SPECIES_SALT);
        // A water species in a world without a usable ocean ends the whole chunk rather than
        // re-rolling, so such chunks stay empty.
        if (!supportsEnvironment(blueprint, species.environment())) {
            return;
        }
        int groupSize = FaunaPlanner.plannedGroupSize(fauna, entropy ^ COUNT_SALT);
        // Seeded with the same chunk entropy, so positions and yaws repeat for the same seed and
        // chunk.
        HashRandom random = new HashRandom(entropy);
        int spawned = 0;
        for (int attempt = 0; attempt < MAX_PLACEMENT_ATTEMPTS && spawned < groupSize; attempt++) {
            // With the offsets 3..12, a creature placed here keeps a margin of at least three
            // cells from the chunk edge in x and z.
            int x = chunk.m_45604_() + SAFE_MARGIN + random.nextInt(LOCAL_SPAN);
            int z = chunk.m_45605_() + SAFE_MARGIN + random.nextInt(LOCAL_SPAN);
            if (insidePortalClearArea(x, z, universe.centerX(), universe.centerZ())) {
                continue;
            }
            SpawnPoint point = findSpawnPoint(region, blueprint, species.environment(), x, z, random);
            if (point == null) {
                continue;
            }
            // A null result means the type yields no mob; every later attempt would use the same
            // type, so the group is abandoned.
            Mob mob = species.type.m_20615_(region.m_6018_());
            if (mob == null) {
                return;
            }
            // The 0.5 offsets centre the mob in the block; yaw is a seeded value in 0..360 and
            // pitch is zero.
            mob.m_7678_(point.x() + 0.5, point.y(), point.z() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            mob.m_6518_(region, region.m_6436_(mob.m_20183_()), MobSpawnType.CHUNK_GENERATION, null, null);
            region.m_47205_(mob);
            // Only placed mobs count toward groupSize.
            spawned++;
        }
    }

    /**
     * Handles each player in the level on their own phase: skips universes without fauna,
     * rate-limits by tick, caps crowding, rolls a chance scaled by density, then spawns either a
     * procedural creature (ALIEN mode) or one pooled species.
     */
    public static void tickWorld(ServerLevel world) {
        long tick = world.m_46467_();
        for (ServerPlayer player : world.m_6907_()) {
            UniverseManager.Universe universe = UniverseManager.findRuntimeAtBlock(
                    player.m_146903_(), player.m_146907_());
            if (universe == null || universe.blueprint().generationVersion() < 2) {
                continue;
            }
            WorldBlueprint blueprint = universe.blueprint();
            WorldBlueprint.Fauna fauna = blueprint.fauna();
            if (fauna.mode() == WorldBlueprint.FaunaMode.NONE || fauna.density() <= 0.0) {
                continue;
            }
            // Rotating the low UUID half before XOR spreads players across the 80 phases.
            long uuidMix = player.m_20148_().getMostSignificantBits()
                    ^ Long.rotateLeft(player.m_20148_().getLeastSignificantBits(), 19);
            // floorMod keeps the remainder in 0..79 even when tick + uuidMix is negative; a player
            // whose uuidMix is 5 mod 80 is handled on ticks 75, 155, 235 and so on.
            if (Math.floorMod(tick + uuidMix, RUNTIME_INTERVAL) != 0L) {
                continue;
            }
            // The density is positive here, so the result lies in 4..12: density 0.5 gives
            // ceil(7.5) = 8, density 1.0 gives 12, and anything higher is capped at 12.
            int maximumNearby = Math.max(2, Math.min(RUNTIME_LOCAL_CAP,
                    (int) Math.ceil(3.0 + fauna.density() * 9.0)));
            // Counts every Mob in the box that passes the m_6084_ filter, not only creatures from
            // this class, so vanilla mobs also use up the cap.
            int nearby = world.m_6443_(Mob.class,
                    player.m_20191_().m_82400_(RUNTIME_RADIUS),
                    Mob::m_6084_).size();
            if (nearby >= maximumNearby) {
                continue;
            }

            // floorDiv gives one value per 80-tick bucket, so the roll for a player changes once
            // per interval rather than every tick.
            long entropy = mix64(blueprint.base().seed()
                    ^ uuidMix
                    ^ Math.floorDiv(tick, RUNTIME_INTERVAL) * CHANCE_SALT);
            // The pass chance is max(0.18, density): density 0.05 still passes about 18% of rolls,
            // 0.5 about half, and 1.0 or more always.
            if (unitDouble(entropy) > Math.max(0.18, fauna.density())) {
                continue;
            }
            boolean hostile = unitDouble(entropy ^ HOSTILITY_SALT) < fauna.hostility();
            // In ALIEN mode about 72% of passing rolls go to the procedural creature; the other
            // rolls fall through to the pooled species, which is the only path that uses the
            // hostile flag.
            if (fauna.mode() == WorldBlueprint.FaunaMode.ALIEN
                    && unitDouble(entropy ^ 0x4352454154555245L) < 0.72) {
                spawnProceduralNearPlayer(world, player, blueprint, entropy);
                continue;
            }
            Species species = chooseSpecies(fauna, hostile, entropy ^ SPECIES_SALT);
            spawnNearPlayer(world, player, blueprint, species, entropy);
        }
    }

    /**
     * Tries up to 12 points on a ring around the player and stops after the first creature is
     * added; the environment comes from the body plan, with AQUATIC mapped to water, FLYING to air
     * and every other plan to land.
     */
    private static void spawnProceduralNearPlayer(ServerLevel world, ServerPlayer player,
                                                  WorldBlueprint blueprint, long entropy) {
        HashRandom random = new HashRandom(entropy);
        Environment environment = switch (blueprint.fauna().bodyPlan()) {
            case AQUATIC -> Environment.WATER;
            case FLYING -> Environment.AIR;
            default -> Environment.LAND;
        };
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextFloat() * Math.PI * 2.0;
            // nextInt(23) yields 0..22, so the horizontal distance is 18..40 blocks.
            int horizontal = 18 + random.nextInt(23);
            // Rounding cos/sin times distance lands on whole blocks; e.g. angle 0 and distance 30
            // gives x + 30, z + 0.
            int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * horizontal);
            int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * horizontal);
            BlockPos position = runtimeSpawnPosition(world, blueprint, environment, x, z, random);
            if (position == null) {
                continue;
            }
            ProceduralCreatureEntity creature = ModEntities.PROCEDURAL_CREATURE.get().m_20615_(world);
            // A null creature would repeat on every attempt, so the method gives up.
            if (creature == null) {
                return;
            }
            // Configured from the blueprint before placement, the m_45786_ check and the m_6518_
            // call.
            creature.configure(blueprint);
            creature.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5,
                    random.nextFloat() * 360.0F, 0.0F);
            // When this check fails, m_146870_ is called on the unused creature and the next ring
            // point is tried.
            if (world.m_45786_(creature)) {
                creature.m_6518_(world, world.m_6436_(position),
                        MobSpawnType.NATURAL, null, null);
                world.m_7967_(creature);
                return;
            }
            creature.m_146870_();
        }
    }

    /**
     * Same ring search as spawnProceduralNearPlayer, but it creates the given species' type and
     * searches for a spot suited to that species' environment.
     */
    private static void spawnNearPlayer(ServerLevel world, ServerPlayer player,
                                        WorldBlueprint blueprint, Species species,
                                        long entropy) {
        HashRandom random = new HashRandom(entropy);
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextFloat() * Math.PI * 2.0;
            int horizontal = 18 + random.nextInt(23);
            int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * horizontal);
            int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * horizontal);
            BlockPos position = runtimeSpawnPosition(world, blueprint, species.environment, x, z, random);
            if (position == null) {
                continue;
            }
            Mob mob = species.type.m_20615_(world);
            if (mob == null) {
                return;
            }
            mob.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5,
                    random.nextFloat() * 360.0F, 0.0F);
            if (world.m_45786_(mob)) {
                mob.m_6518_(world, world.m_6436_(position),
                        MobSpawnType.NATURAL, null, null);
                world.m_7967_(mob);
                return;
            }
            mob.m_146870_();
        }
    }

    /**
     * Returns null when no spot fits. WATER scans down for a water block. LAND and AIR use the
     * heightmap top and need the chosen cell and the cell above it to pass the shape check; LAND
     * also needs a solid, fluid-free cell below, since the heightmap counts fluids.
     */
    private static BlockPos runtimeSpawnPosition(ServerLevel world, WorldBlueprint blueprint,
                                                 Environment environment, int x, int z,
                                                 HashRandom random) {
        int lowerLimit = blueprint.verticality().floorY();
        int upperLimit = blueprint.verticality().ceilingY();
        if (environment == Environment.WATER) {
            // Starts one block below sea level but no higher than ceilingY - 2; with sea level 63
            // and a high ceiling it scans 62 downward for at most 48 levels, stopping above
            // floorY.
            int startY = Math.min(upperLimit - 2, blueprint.ocean().seaLevel() - 1);
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int offset = 0; offset < 48 && startY - offset > lowerLimit; offset++) {
                cursor.m_122178_(x, startY - offset, z);
                if (world.m_6425_(cursor).m_205070_(FluidTags.f_13131_)) {
                    return cursor.m_7949_();
                }
            }
            return null;
        }
        int ground = world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The ground must be strictly above floorY and at most ceilingY - 4, so the feet cell and
        // the cell above stay below the ceiling.
        if (ground <= lowerLimit || ground >= upperLimit - 3) {
            return null;
        }
        // AIR hovers 4..10 blocks over the ground, capped at ceilingY - 3; ground 70 gives 74..80.
        int y = environment == Environment.AIR
                ? Math.min(upperLimit - 3, ground + 4 + random.nextInt(7))
                : ground;
        BlockPos feet = new BlockPos(x, y, z);
        if (!world.m_8055_(feet).m_60812_(world, feet).m_83281_()
                || !world.m_8055_(feet.m_7494_()).m_60812_(world, feet.m_7494_()).m_83281_()) {
            return null;
        }
        BlockPos below = feet.m_7495_();
        // The cell below must fail the shape check that the feet and head cells pass, and hold no
        // fluid, so land mobs do not start over water or in midair.
        if (environment == Environment.LAND && (world.m_8055_(below).m_60812_(world, below).m_83281_()
                || !world.m_6425_(below).m_76178_())) {
            return null;
        }
        return feet;
    }

    /**
     * Builds up to three weighted entries for one mob category, starting at a seed-chosen
     * candidate and keeping only species whose type's m_20674_ equals the requested category.
     * Returns an empty list for version-1 blueprints, fauna mode NONE, non-positive density or
     * zero alignment.
     */
    public static WeightedRandomList<MobSpawnSettings.SpawnerData> spawnPool(
            WorldBlueprint blueprint, MobCategory spawnGroup) {
        if (blueprint.generationVersion() < 2) {
            return WeightedRandomList.m_146332_();
        }
        WorldBlueprint.Fauna fauna = blueprint.fauna();
        if (fauna.mode() == WorldBlueprint.FaunaMode.NONE || fauna.density() <= 0.0) {
            return WeightedRandomList.m_146332_();
        }
        boolean hostileGroup = spawnGroup == MobCategory.MONSTER;
        double alignment = FaunaPlanner.modeAlignment(fauna, hostileGroup);
        if (alignment <= 0.0) {
            return WeightedRandomList.m_146332_();
        }
        Species[] candidates = speciesPool(fauna, hostileGroup);
        int maximumEntries = Math.min(3, candidates.length);
        // Mixing the category ordinal in gives each category its own starting index for the same
        // seed.
        int first = unsignedInt(blueprint.base().seed()
                ^ SPECIES_SALT
                ^ spawnGroup.ordinal() * -7046029254386353131L,
                candidates.length);
        int groupMaximum = FaunaPlanner.naturalGroupMaximum(fauna);
        // The group minimum is 2 from density 0.7 up and 1 below, never above groupMaximum.
        int groupMinimum = Math.min(groupMaximum, fauna.density() >= 0.7 ? 2 : 1);
        // Density 0.5 and alignment 1.0 give round(4 + 8) = 12; the floor of 1 covers negative
        // alignment or density products.
        int weight = Math.max(1, (int) Math.round(4.0 + 16.0 * fauna.density() * alignment));
        List<MobSpawnSettings.SpawnerData> entries = new ArrayList<>(maximumEntries);
        // Offsets wrap with modulo, so each candidate is checked at most once and the scan ends
        // early once three entries exist.
        for (int offset = 0; offset < candidates.length && entries.size() < maximumEntries; offset++) {
            Species species = candidates[(first + offset) % candidates.length];
            if (species.type.m_20674_() == spawnGroup) {
                entries.add(new MobSpawnSettings.SpawnerData(species.type,
                        Math.max(1, weight - entries.size() * 2),
                        groupMinimum, groupMaximum));
            }
        }
        return entries.isEmpty() ? WeightedRandomList.m_146332_()
                : WeightedRandomList.m_146328_(entries);
    }

    /**
     * Adds a per-chunk gate in front of the plain overload, which still applies the
     * generation-version check.
     */
    public static WeightedRandomList<MobSpawnSettings.SpawnerData> spawnPool(
            WorldBlueprint blueprint, MobCategory spawnGroup, BlockPos position) {
        WorldBlueprint.Fauna fauna = blueprint.fauna();
        if (fauna.mode() == WorldBlueprint.FaunaMode.NONE || fauna.density() <= 0.0) {
            return WeightedRandomList.m_146332_();
        }
        // floorDiv maps negative coordinates correctly: x = -1 lands in chunk -1, where plain
        // division would give 0.
        int chunkX = Math.floorDiv(position.m_123341_(), CHUNK_SIZE);
        int chunkZ = Math.floorDiv(position.m_123343_(), CHUNK_SIZE);
        // XORing NATURAL_SPAWN_SALT into the seed makes this gate independent of populate's
        // density roll for the same chunk.
        long entropy = chunkSeed(blueprint.base().seed() ^ NATURAL_SPAWN_SALT, chunkX, chunkZ);
        if (!FaunaPlanner.naturalChunkEnabled(fauna, entropy)) {
            return WeightedRandomList.m_146332_();
        }
        return spawnPool(blueprint, spawnGroup);
    }

    /**
     * Every pool array is non-empty, so the hashed index 0..length-1 is always valid.
     */
    static Species chooseSpecies(WorldBlueprint.Fauna fauna, boolean hostile, long entropy) {
        Species[] pool = speciesPool(fauna, hostile);
        return pool[unsignedInt(entropy, pool.length)];
    }

    private static Species[] speciesPool(WorldBlueprint.Fauna fauna, boolean hostile) {
        // The aquatic check comes first, so an AQUATIC mode or body plan uses aquaticPool even in
        // ALIEN mode, with the alien flag passed along.
        if (fauna.mode() == WorldBlueprint.FaunaMode.AQUATIC
                || fauna.bodyPlan() == WorldBlueprint.BodyPlan.AQUATIC) {
            return aquaticPool(fauna.size(), hostile, fauna.mode() == WorldBlueprint.FaunaMode.ALIEN);
        }
        if (fauna.mode() == WorldBlueprint.FaunaMode.ALIEN) {
            return alienPool(fauna.bodyPlan(), fauna.size(), hostile);
        }
        return commonPool(fauna.bodyPlan(), fauna.size(), hostile);
    }

    /**
     * Switches without default arms compile only if they name every constant, so adding a BodyPlan
     * or FaunaSize constant requires updating them. speciesPool handles AQUATIC body plans before
     * this method; the AQUATIC arms keep the switches exhaustive.
     */
    private static Species[] commonPool(WorldBlueprint.BodyPlan bodyPlan,
                                        WorldBlueprint.FaunaSize size, boolean hostile) {
        if (hostile) {
            return switch (bodyPlan) {
                case QUADRUPED -> switch (size) {
                    case TINY -> TINY_HOSTILE_ARTHROPODS;
                    case GIANT -> GIANT_HOSTILES;
                    case LARGE -> LARGE_HOSTILE_QUADRUPEDS;
                    default -> NORMAL_HOSTILE_QUADRUPEDS;
                };
                case BIPED -> switch (size) {
                    case TINY, NORMAL -> NORMAL_HOSTILE_BIPEDS;
                    case GIANT -> GIANT_HOSTILES;
                    case LARGE -> LARGE_HOSTILE_BIPEDS;
                };
                case ARTHROPOD -> size == WorldBlueprint.FaunaSize.TINY
                        ? TINY_HOSTILE_ARTHROPODS : HOSTILE_ARTHROPODS;
                case FLYING -> size == WorldBlueprint.FaunaSize.TINY
                        ? TINY_HOSTILE_FLYERS : HOSTILE_FLYERS;
                case MIXED -> switch (size) {
                    case TINY -> TINY_MIXED_HOSTILES;
                    case GIANT -> GIANT_HOSTILES;
                    case LARGE -> LARGE_MIXED_HOSTILES;
                    default -> NORMAL_MIXED_HOSTILES;
                };
                case AQUATIC -> aquaticPool(size, true, false);
            };
        }
        return switch (bodyPlan) {
            case QUADRUPED -> switch (size) {
                case TINY -> TINY_PASSIVE_QUADRUPEDS;
                case GIANT -> GIANT_PASSIVES;
                case LARGE -> LARGE_PASSIVE_QUADRUPEDS;
                default -> NORMAL_PASSIVE_QUADRUPEDS;
            };
            case BIPED -> PASSIVE_BIPEDS;
            case ARTHROPOD -> PASSIVE_ARTHROPODS;
            case FLYING -> size == WorldBlueprint.FaunaSize.TINY
                    ? TINY_PASSIVE_FLYERS : PASSIVE_FLYERS;
            case MIXED -> switch (size) {
                case TINY -> TINY_MIXED_PASSIVES;
                case GIANT -> GIANT_PASSIVES;
                case LARGE -> LARGE_MIXED_PASSIVES;
                default -> NORMAL_MIXED_PASSIVES;
            };
            case AQUATIC -> aquaticPool(size, false, false);
        };
    }

    /**
     * Size matters only for a few hostile plans; passive BIPED and FLYING share the flyer list.
     */
    private static Species[] alienPool(WorldBlueprint.BodyPlan bodyPlan,
                                       WorldBlueprint.FaunaSize size, boolean hostile) {
        if (hostile) {
            return switch (bodyPlan) {
                case QUADRUPED -> size == WorldBlueprint.FaunaSize.GIANT
                        ? GIANT_HOSTILES : ALIEN_HOSTILE_QUADRUPEDS;
                case BIPED -> ALIEN_HOSTILE_BIPEDS;
                case ARTHROPOD -> size == WorldBlueprint.FaunaSize.TINY
                        ? TINY_ALIEN_ARTHROPODS : ALIEN_ARTHROPODS;
                case FLYING -> size == WorldBlueprint.FaunaSize.TINY
                        ? TINY_HOSTILE_FLYERS : HOSTILE_FLYERS;
                case MIXED -> ALIEN_MIXED_HOSTILES;
                case AQUATIC -> ALIEN_HOSTILE_AQUATIC;
            };
        }
        return switch (bodyPlan) {
            case QUADRUPED -> ALIEN_PASSIVE_QUADRUPEDS;
            case BIPED, FLYING -> ALIEN_PASSIVE_FLYERS;
            case ARTHROPOD -> PASSIVE_ARTHROPODS;
            case MIXED -> ALIEN_MIXED_PASSIVES;
            case AQUATIC -> ALIEN_PASSIVE_AQUATIC;
        };
    }

    /**
     * The alien flag overrides size; otherwise TINY and NORMAL share hostile pools, and LARGE and
     * GIANT share both hostile and passive pools.
     */
    private static Species[] aquaticPool(WorldBlueprint.FaunaSize size,
                                         boolean hostile, boolean alien) {
        if (hostile) {
            if (alien) {
                return ALIEN_HOSTILE_AQUATIC;
            }
            return switch (size) {
                case TINY, NORMAL -> NORMAL_HOSTILE_AQUATIC;
                case LARGE, GIANT -> LARGE_HOSTILE_AQUATIC;
            };
        }
        if (alien) {
            return ALIEN_PASSIVE_AQUATIC;
        }
        return switch (size) {
            case TINY -> TINY_PASSIVE_AQUATIC;
            case NORMAL -> NORMAL_PASSIVE_AQUATIC;
            case LARGE, GIANT -> LARGE_PASSIVE_AQUATIC;
        };
    }

    /**
     * Land and air species are accepted in every blueprint; water species need an ocean that is
     * not NONE and is not LAVA.
     */
    private static boolean supportsEnvironment(WorldBlueprint blueprint, Environment environment) {
        if (environment != Environment.WATER) {
            return true;
        }
        return blueprint.ocean().mode() != WorldBlueprint.OceanMode.NONE
                && blueprint.ocean().fluid() != WorldBlueprint.OceanFluid.LAVA;
    }

    private static SpawnPoint findSpawnPoint(WorldGenRegion region, WorldBlueprint blueprint,
                                             Environment environment, int x, int z,
                                             HashRandom random) {
        return switch (environment) {
            case LAND -> findLandSpawn(region, blueprint, x, z);
            case AIR -> findAirSpawn(region, blueprint, x, z, random);
            case WATER -> findWaterSpawn(region, blueprint, x, z, random);
        };
    }

    /**
     * The heightmap value is the first cell above the top blocking block. The block beneath must
     * fail the shape check and hold no fluid, and the feet and head cells must be clear; tops
     * within two blocks of the ceiling are rejected.
     */
    private static SpawnPoint findLandSpawn(WorldGenRegion region, WorldBlueprint blueprint,
                                            int x, int z) {
        int y = region.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (y <= blueprint.verticality().floorY()
                || y >= blueprint.verticality().ceilingY() - 2) {
            return null;
        }
        BlockPos ground = new BlockPos(x, y - 1, z);
        BlockPos feet = new BlockPos(x, y, z);
        BlockPos head = feet.m_7494_();
        BlockState groundState = region.m_8055_(ground);
        if (groundState.m_60812_(region, ground).m_83281_()
                || !region.m_6425_(ground).m_76178_()
                || !isClearCell(region, feet) || !isClearCell(region, head)) {
            return null;
        }
        return new SpawnPoint(x, y, z);
    }

    /**
     * y is 4..12 above the WORLD_SURFACE_WG height and at least floorY + 4; surface 64 gives
     * 68..76. Only the feet and head cells are checked, so the point may hang over any terrain.
     */
    private static SpawnPoint findAirSpawn(WorldGenRegion region, WorldBlueprint blueprint,
                                           int x, int z, HashRandom random) {
        int surface = region.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        int y = Math.max(blueprint.verticality().floorY() + 4,
                surface + 4 + random.nextInt(9));
        if (y >= blueprint.verticality().ceilingY() - 3) {
            return null;
        }
        BlockPos feet = new BlockPos(x, y, z);
        return isClearCell(region, feet) && isClearCell(region, feet.m_7494_())
                ? new SpawnPoint(x, y, z) : null;
    }

    private static SpawnPoint findWaterSpawn(WorldGenRegion region, WorldBlueprint blueprint,
                                             int x, int z, HashRandom random) {
        WorldBlueprint.Verticality verticality = blueprint.verticality();
        WorldBlueprint.Ocean ocean = blueprint.ocean();
        // Clamped to 4..96; averageDepth 20 gives 32 levels to scan.
        int maximumDepth = Math.min(MAX_WATER_SCAN, Math.max(4, ocean.averageDepth() + 12));
        int startY = Math.min(verticality.ceilingY() - 2, ocean.seaLevel() - 1);
        // maximumDepth is at least 4, so the bound is at least 4 and the offset is 0..7.
        int depthOffset = random.nextInt(Math.min(8, maximumDepth));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, startY - depthOffset, z);
        for (int scanned = 0; scanned < maximumDepth; scanned++) {
            // The modulo wraps the scan: with startY 62, maximumDepth 32 and offset 5, levels 57
            // down to 31 are tried, then 62 down to 58, covering every level once.
            int y = startY - ((depthOffset + scanned) % maximumDepth);
            // Levels outside the vertical band are skipped but still count as scanned.
            if (y <= verticality.floorY() || y >= verticality.ceilingY() - 1) {
                continue;
            }
            cursor.m_122178_(x, y, z);
            if (region.m_6425_(cursor).m_205070_(FluidTags.f_13131_)) {
                return new SpawnPoint(x, y, z);
            }
        }
        return null;
    }

    /**
     * A cell is clear only when it passes the shape check and contains no fluid.
     */
    private static boolean isClearCell(WorldGenRegion region, BlockPos pos) {
        return region.m_8055_(pos).m_60812_(region, pos).m_83281_()
                && region.m_6425_(pos).m_76178_();
    }

    private static boolean insidePortalClearArea(int x, int z, int centerX, int centerZ) {
        // Long arithmetic keeps the squares from overflowing for coordinates far from the centre.
        long dx = (long) x - centerX;
        long dz = (long) z - centerZ;
        return dx * dx + dz * dz < (long) PORTAL_CLEAR_RADIUS * PORTAL_CLEAR_RADIUS;
    }

    /**
     * The int coordinates are promoted to long before multiplication; overflow wraps, and the
     * final mix64 spreads neighbouring chunks apart.
     */
    private static long chunkSeed(long seed, int chunkX, int chunkZ) {
        long value = seed ^ FAUNA_SALT;
        value ^= chunkX * -7046029254386353131L;
        value ^= chunkZ * -4417276706812531889L;
        return mix64(value);
    }

    /**
     * remainderUnsigned treats the hash as unsigned, so the result is 0..bound-1 even for negative
     * hashes; the bound must be positive.
     */
    private static int unsignedInt(long value, int bound) {
        return (int) Long.remainderUnsigned(mix64(value), bound);
    }

    /**
     * The top 53 bits times 2^-53 give a double in [0, 1).
     */
    private static double unitDouble(long value) {
        return (mix64(value) >>> 11) * (1.0 / (1L << 53));
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Pools are returned and indexed directly from these shared arrays; editing one changes every
     * caller's choices, and each must stay non-empty.
     */
    private static final Species[] TINY_PASSIVE_QUADRUPEDS = {Species.RABBIT};

    private static final Species[] NORMAL_PASSIVE_QUADRUPEDS = {
            Species.COW, Species.SHEEP, Species.PIG
    };

    private static final Species[] LARGE_PASSIVE_QUADRUPEDS = {
            Species.HORSE, Species.CAMEL, Species.GOAT
    };

    private static final Species[] GIANT_PASSIVES = {Species.SNIFFER};

    private static final Species[] PASSIVE_BIPEDS = {Species.CHICKEN};
    private static final Species[] PASSIVE_ARTHROPODS = {Species.BEE};
    private static final Species[] TINY_PASSIVE_FLYERS = {Species.BAT, Species.BEE};
    private static final Species[] PASSIVE_FLYERS = {Species.PARROT, Species.ALLAY};

    private static final Species[] TINY_MIXED_PASSIVES = {
            Species.RABBIT, Species.CHICKEN, Species.BEE
    };
    private static final Species[] NORMAL_MIXED_PASSIVES = {
            Species.COW, Species.SHEEP, Species.PIG, Species.PARROT
    };
    private static final Species[] LARGE_MIXED_PASSIVES = {
            Species.HORSE, Species.CAMEL, Species.GOAT
    };

    private static final Species[] TINY_HOSTILE_ARTHROPODS = {
            Species.SILVERFISH, Species.ENDERMITE
    };
    private static final Species[] NORMAL_HOSTILE_QUADRUPEDS = {Species.HOGLIN};
    private static final Species[] LARGE_HOSTILE_QUADRUPEDS = {Species.ZOGLIN, Species.RAVAGER};
    private static final Species[] GIANT_HOSTILES = {Species.RAVAGER};
    private static final Species[] NORMAL_HOSTILE_BIPEDS = {
            Species.ZOMBIE, Species.HUSK, Species.SKELETON, Species.STRAY
    };
    private static final Species[] LARGE_HOSTILE_BIPEDS = {
            Species.PIGLIN_BRUTE, Species.VINDICATOR
    };
    private static final Species[] HOSTILE_ARTHROPODS = {Species.CAVE_SPIDER, Species.SPIDER};
    private static final Species[] TINY_HOSTILE_FLYERS = {Species.VEX};
    private static final Species[] HOSTILE_FLYERS = {Species.PHANTOM};
    private static final Species[] TINY_MIXED_HOSTILES = {
            Species.SILVERFISH, Species.ENDERMITE, Species.VEX
    };
    private static final Species[] NORMAL_MIXED_HOSTILES = {
            Species.ZOMBIE, Species.SKELETON, Species.SPIDER, Species.HOGLIN
    };
    private static final Species[] LARGE_MIXED_HOSTILES = {
            Species.ZOGLIN, Species.PIGLIN_BRUTE, Species.RAVAGER
    };

    private static final Species[] TINY_PASSIVE_AQUATIC = {
            Species.COD, Species.PUFFERFISH, Species.AXOLOTL
    };
    private static final Species[] NORMAL_PASSIVE_AQUATIC = {Species.SALMON, Species.AXOLOTL};
    private static final Species[] LARGE_PASSIVE_AQUATIC = {Species.SQUID, Species.DOLPHIN};
    private static final Species[] NORMAL_HOSTILE_AQUATIC = {
            Species.DROWNED, Species.GUARDIAN
    };
    private static final Species[] LARGE_HOSTILE_AQUATIC = {Species.GUARDIAN};
    private static final Species[] ALIEN_PASSIVE_QUADRUPEDS = {Species.SNIFFER};
    private static final Species[] ALIEN_PASSIVE_FLYERS = {Species.ALLAY};
    private static final Species[] ALIEN_PASSIVE_AQUATIC = {
            Species.GLOW_SQUID, Species.AXOLOTL
    };
    private static final Species[] ALIEN_MIXED_PASSIVES = {
            Species.SNIFFER, Species.ALLAY
    };
    private static final Species[] ALIEN_HOSTILE_QUADRUPEDS = {Species.HOGLIN, Species.ZOGLIN};
    private static final Species[] ALIEN_HOSTILE_BIPEDS = {
            Species.ENDERMAN, Species.PIGLIN_BRUTE
    };
    private static final Species[] TINY_ALIEN_ARTHROPODS = {Species.ENDERMITE};
    private static final Species[] ALIEN_ARTHROPODS = {
            Species.ENDERMITE, Species.CAVE_SPIDER
    };
    private static final Species[] ALIEN_HOSTILE_AQUATIC = {Species.GUARDIAN};
    private static final Species[] ALIEN_MIXED_HOSTILES = {
            Species.ENDERMAN, Species.ENDERMITE, Species.VEX, Species.ZOGLIN
    };

    /**
     * Pairs an entity type with the environment that decides which spawn-point search is used and
     * whether supportsEnvironment allows it.
     */
    enum Species {
        RABBIT(EntityType.f_20517_, Environment.LAND),
        CHICKEN(EntityType.f_20555_, Environment.LAND),
        COW(EntityType.f_20557_, Environment.LAND),
        SHEEP(EntityType.f_20520_, Environment.LAND),
        PIG(EntityType.f_20510_, Environment.LAND),
        GOAT(EntityType.f_147035_, Environment.LAND),
        HORSE(EntityType.f_20457_, Environment.LAND),
        CAMEL(EntityType.f_243976_, Environment.LAND),
        SNIFFER(EntityType.f_271264_, Environment.LAND),
        BEE(EntityType.f_20550_, Environment.AIR),
        BAT(EntityType.f_20549_, Environment.AIR),
        PARROT(EntityType.f_20508_, Environment.AIR),
        ALLAY(EntityType.f_217014_, Environment.AIR),
        COD(EntityType.f_20556_, Environment.WATER),
        SALMON(EntityType.f_20519_, Environment.WATER),
        PUFFERFISH(EntityType.f_20516_, Environment.WATER),
        AXOLOTL(EntityType.f_147039_, Environment.WATER),
        SQUID(EntityType.f_20480_, Environment.WATER),
        GLOW_SQUID(EntityType.f_147034_, Environment.WATER),
        DOLPHIN(EntityType.f_20559_, Environment.WATER),
        SILVERFISH(EntityType.f_20523_, Environment.LAND),
        ENDERMITE(EntityType.f_20567_, Environment.LAND),
        CAVE_SPIDER(EntityType.f_20554_, Environment.LAND),
        SPIDER(EntityType.f_20479_, Environment.LAND),
        ZOMBIE(EntityType.f_20501_, Environment.LAND),
        HUSK(EntityType.f_20458_, Environment.LAND),
        SKELETON(EntityType.f_20524_, Environment.LAND),
        STRAY(EntityType.f_20481_, Environment.LAND),
        PIGLIN_BRUTE(EntityType.f_20512_, Environment.LAND),
        VINDICATOR(EntityType.f_20493_, Environment.LAND),
        HOGLIN(EntityType.f_20456_, Environment.LAND),
        ZOGLIN(EntityType.f_20500_, Environment.LAND),
        RAVAGER(EntityType.f_20518_, Environment.LAND),
        VEX(EntityType.f_20491_, Environment.AIR),
        PHANTOM(EntityType.f_20509_, Environment.AIR),
        DROWNED(EntityType.f_20562_, Environment.WATER),
        GUARDIAN(EntityType.f_20455_, Environment.WATER),
        ENDERMAN(EntityType.f_20566_, Environment.LAND);

        private final EntityType<? extends Mob> type;
        private final Environment environment;

        Species(EntityType<? extends Mob> type, Environment environment) {
            this.type = type;
            this.environment = environment;
        }

        Environment environment() {
            return environment;
        }
    }

    /**
     * Picks the search rule for a spawn point: heightmap ground, a lifted air cell, or a water
     * scan.
     */
    enum Environment {
        LAND,
        AIR,
        WATER
    }

    /**
     * Block coordinates; populate adds 0.5 to x and z when placing.
     */
    private record SpawnPoint(int x, int y, int z) {
    }

    /**
     * Counter-based generator: each call advances the state by a fixed constant and returns mix64
     * of it, so one seed always gives the same sequence.
     */
    private static final class HashRandom {
        private long state;

        private HashRandom(long seed) {
            state = seed;
        }

        private long nextLong() {
            state += -7046029254386353131L;
            return mix64(state);
        }

        /**
         * The bound must be positive; the unsigned remainder gives 0..bound-1.
         */
        private int nextInt(int bound) {
            return (int) Long.remainderUnsigned(nextLong(), bound);
        }

        /**
         * The top 24 bits times 2^-24 give a float in [0, 1).
         */
        private float nextFloat() {
            return (nextLong() >>> 40) * 0x1.0p-24F;
        }
    }
}
