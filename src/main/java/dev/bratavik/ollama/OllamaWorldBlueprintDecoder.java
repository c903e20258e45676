/*
 * Turns a language model's text reply into a WorldBlueprint, or into a list of every validation
 * error found. The reply first loses an optional json code fence. The nested strict reader then
 * parses it into maps, lists, Doubles, Booleans, Strings and a null marker. Each field is then
 * checked against a fixed schema: the legacy world fields are required, the six expansion modules
 * must appear together or not at all, and rules are accepted only alongside them. The private
 * helpers share one error list passed down from decode; each records its problems there and
 * returns null, and decode checks the list at set points before building anything.
 */
package dev.bratavik.ollama;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.bratavik.world.WorldBlueprint;
import dev.bratavik.world.WorldSpec;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Validates a single-object schema bridging legacy worlds to generation-v2 and generation-v3 blueprints. */
public final class OllamaWorldBlueprintDecoder {

  /**
   * Limit on the reply's UTF-8 size, 65536 bytes, checked in unwrapJson before trimming or
   * parsing; a reply of 30000 characters that each take three bytes is 90000 bytes and is refused
   * even though it has fewer characters than the limit.
   */
  public static final int MAX_RESPONSE_BYTES = 64 * 1024;

  /**
   * Top-level fields every reply must carry; decode passes this set to validateFields as the
   * required set, and each value feeds one WorldSpec constructor argument.
   */
  private static final Set<String> LEGACY_FIELDS =
      Set.of(
          "terrain",
          "palette",
          "atmosphere",
          "civilization",
          "gravity",
          "sky",
          "weather",
          "vegetation",
          "water_level",
          "terrain_scale",
          "giant_features");
  /**
   * Expansion modules that decode accepts only as a complete group: with one to five of them
   * present, each absent one is reported as MISSING_FIELD.
   */
  private static final Set<String> V2_FIELDS =
      Set.of("verticality", "ocean", "city", "structures", "fauna", "surface");
  /**
   * Only field of the newest schema; decode accepts it only when all V2_FIELDS are present as
   * well.
   */
  private static final Set<String> V3_FIELDS = Set.of("rules");
  /**
   * Union of the three groups, used as the allowed set at the top level, so any other key is
   * reported as EXTRA_FIELD.
   */
  private static final Set<String> TOP_LEVEL_FIELDS = fields(LEGACY_FIELDS, V2_FIELDS, V3_FIELDS);

  /**
   * Namespaced id: 1 to 64 characters of lowercase letters, digits, underscore, dot or hyphen,
   * then a colon, then 1 to 96 characters that may also contain slashes; minecraft:stone matches,
   * while Minecraft:Stone, stone and minecraft:oak_stairs[facing=north] do not.
   */
  private static final Pattern BLOCK_ID =
      Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,96}");

  /** Corrects common material-item mistakes to the block a model intended. */
  private static final Map<String, String> MATERIAL_ITEM_TO_BLOCK =
      Map.ofEntries(
          Map.entry("minecraft:gold_ingot", "minecraft:gold_block"),
          Map.entry("minecraft:gold_nugget", "minecraft:gold_block"),
          Map.entry("minecraft:iron_ingot", "minecraft:iron_block"),
          Map.entry("minecraft:iron_nugget", "minecraft:iron_block"),
          Map.entry("minecraft:diamond", "minecraft:diamond_block"),
          Map.entry("minecraft:emerald", "minecraft:emerald_block"),
          Map.entry("minecraft:copper_ingot", "minecraft:copper_block"),
          Map.entry("minecraft:netherite_ingot", "minecraft:netherite_block"),
          Map.entry("minecraft:coal", "minecraft:coal_block"),
          Map.entry("minecraft:redstone", "minecraft:redstone_block"),
          Map.entry("minecraft:lapis_lazuli", "minecraft:lapis_block"),
          Map.entry("minecraft:quartz", "minecraft:quartz_block"));

  private OllamaWorldBlueprintDecoder() {}

  /**
   * Returns a failure as soon as a stage has errors, in this order: fencing, JSON syntax, root
   * type, top-level schema and legacy values, expansion modules, and the final WorldBlueprint
   * constructor. Within a stage every field is checked, so one reply can yield many errors.
   * normalizedPrompt and seed are not read from the reply and go straight into the WorldSpec. A
   * null normalizedPrompt throws NullPointerException, while a null modelOutput becomes an
   * EMPTY_RESPONSE failure.
   */
  public static DecodeResult decode(String modelOutput, String normalizedPrompt, long seed) {
    Objects.requireNonNull(normalizedPrompt, "normalizedPrompt");
    List<ValidationError> errors = new ArrayList<>();
    // unwrapJson reports problems through errors and returns an empty string on failure, so the
    // list, not the return value, decides whether to go on.
    String json = unwrapJson(modelOutput, errors);
    if (!errors.isEmpty()) {
      return DecodeResult.failure(errors);
    }

    final Object root;
    try {
      // Yields a Map, List, Double, Boolean, String or the NullValue marker; syntax problems, size
      // limits and repeated keys arrive as one StrictJsonFailure carrying its own code and path.
      root = StrictJson.read(json);
    } catch (StrictJsonFailure exception) {
      return DecodeResult.failure(
          new ValidationError(exception.code, exception.path, exception.getMessage()));
    }
    // A bare array, number or string is valid JSON but not a blueprint, so it gets its own error
    // code.
    if (!(root instanceof Map<?, ?> rawRoot)) {
      return DecodeResult.failure(
          new ValidationError(ErrorCode.ROOT_NOT_OBJECT, "", "Response root must be a JSON object"));
    }

    // StrictJson builds every object as a LinkedHashMap keyed by field names, so this cast matches
    // what it produced.
    @SuppressWarnings("unchecked")
    Map<String, Object> object = (Map<String, Object>) rawRoot;
    // Legacy fields are required here; expansion and rules keys are only allowed, and the rules
    // for their presence are checked just below.
    validateFields(object, LEGACY_FIELDS, TOP_LEVEL_FIELDS, "", errors);
    // Counts how many of the six module names appear: 0 means a legacy-only reply and 6 means a
    // full expansion reply.
    long expansionCount = V2_FIELDS.stream().filter(object::containsKey).count();
    // Example: a reply with ocean and city but none of the other four modules gives a count of 2,
    // so each of the four absent names is reported.
    if (expansionCount != 0L && expansionCount != V2_FIELDS.size()) {
      for (String field : V2_FIELDS) {
        if (!object.containsKey(field)) {
          errors.add(
              new ValidationError(
                  ErrorCode.MISSING_FIELD, field, "A blueprint response must contain every expansion module"));
        }
      }
    }
    // A rules object with zero or only some modules is an error even when the partial case was
    // reported above, so one reply can get both messages.
    if (object.containsKey("rules") && expansionCount != V2_FIELDS.size()) {
      errors.add(
          new ValidationError(ErrorCode.MISSING_FIELD, "rules", "Generation-v3 rules require every generation-v2 module"));
    }

    // Each helper returns null without a new error when the key is absent, because validateFields
    // has already reported it; otherwise it records WRONG_TYPE, INVALID_ENUM or OUT_OF_RANGE.
    WorldSpec.Terrain terrain = enumValue(object, "terrain", WorldSpec.Terrain::valueOf, "", errors);
    WorldSpec.Palette palette = enumValue(object, "palette", WorldSpec.Palette::valueOf, "", errors);
    WorldSpec.Atmosphere atmosphere =
        enumValue(object, "atmosphere", WorldSpec.Atmosphere::valueOf, "", errors);
    WorldSpec.Civilization civilization =
        enumValue(object, "civilization", WorldSpec.Civilization::valueOf, "", errors);
    WorldSpec.Gravity gravity = enumValue(object, "gravity", WorldSpec.Gravity::valueOf, "", errors);
    WorldSpec.Sky sky = enumValue(object, "sky", WorldSpec.Sky::valueOf, "", errors);
    WorldSpec.Weather weather = enumValue(object, "weather", WorldSpec.Weather::valueOf, "", errors);
    // Bounds come from WorldSpec constants, so changing a range there changes what replies may
    // carry.
    Double vegetation =
        numberValue(
            object, "vegetation", WorldSpec.MIN_VEGETATION, WorldSpec.MAX_VEGETATION, "", errors);
    Double waterLevel =
        numberValue(
            object,
            "water_level",
            WorldSpec.MIN_WATER_LEVEL,
            WorldSpec.MAX_WATER_LEVEL,
            "",
            errors);
    Double terrainScale =
        numberValue(
            object,
            "terrain_scale",
            WorldSpec.MIN_TERRAIN_SCALE,
            WorldSpec.MAX_TERRAIN_SCALE,
            "",
            errors);
    Boolean giantFeatures = booleanValue(object, "giant_features", "", errors);
    // Stops before the WorldSpec constructor, so it never receives a null from a failed or missing
    // field; errors from extra fields or an incomplete module group also stop here.
    if (!errors.isEmpty()) {
      return DecodeResult.failure(errors);
    }

    WorldSpec base =
        new WorldSpec(
            normalizedPrompt,
            seed,
            terrain,
            palette,
            atmosphere,
            civilization,
            gravity,
            sky,
            weather,
            vegetation,
            waterLevel,
            terrainScale,
            giantFeatures);
    // A reply with no modules is built entirely from the legacy values.
    if (expansionCount == 0L) {
      return DecodeResult.success(WorldBlueprint.fromLegacy(base));
    }

    // Supplies the rules when the reply has none; the module decoders below run for each key the
    // reply contains.
    WorldBlueprint defaults = WorldBlueprint.fromLegacy(base);
    // Every module decoder runs even after an earlier one fails, so all module errors are gathered
    // before the check that follows them.
    WorldBlueprint.Verticality verticality =
        object.containsKey("verticality")
            ? decodeVerticality(object.get("verticality"), errors)
            : defaults.verticality();
    WorldBlueprint.Ocean ocean =
        object.containsKey("ocean") ? decodeOcean(object.get("ocean"), errors) : defaults.ocean();
    WorldBlueprint.City city =
        object.containsKey("city") ? decodeCity(object.get("city"), errors) : defaults.city();
    WorldBlueprint.Structures structures =
        object.containsKey("structures")
            ? decodeStructures(object.get("structures"), errors)
            : defaults.structures();
    WorldBlueprint.Fauna fauna =
        object.containsKey("fauna") ? decodeFauna(object.get("fauna"), errors) : defaults.fauna();
    WorldBlueprint.Surface surface =
        object.containsKey("surface")
            ? decodeSurface(object.get("surface"), errors)
            : defaults.surface();
    WorldBlueprint.WorldRules rules =
        object.containsKey("rules") ? decodeRules(object.get("rules"), errors) : defaults.rules();
    // Each decoder returns null only after an error has been added for it, so an empty list here
    // means none of the values used below is null.
    if (!errors.isEmpty()) {
      return DecodeResult.failure(errors);
    }
    try {
      // With rules, the constructor taking a rules object is used; without them, the same modules
      // go to the constructor that takes the literal 2 in place of rules.
      WorldBlueprint blueprint =
          object.containsKey("rules")
              ? new WorldBlueprint(base, verticality, ocean, city, structures, fauna, surface, rules)
              : new WorldBlueprint(base, verticality, ocean, city, structures, fauna, surface, 2);
      return DecodeResult.success(blueprint);
    } catch (IllegalArgumentException exception) {
      return DecodeResult.failure(
          new ValidationError(ErrorCode.INVALID_COMBINATION, "", exception.getMessage()));
    }
  }

  /**
   * Reads six required fields, with each y bound fixed here rather than taken from WorldBlueprint
   * constants. An IllegalArgumentException from the Verticality constructor becomes
   * INVALID_COMBINATION at verticality.
   */
  private static WorldBlueprint.Verticality decodeVerticality(
      Object value, List<ValidationError> errors) {
    String path = "verticality";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields =
        Set.of("floor_y", "ceiling_y", "base_y", "relief", "cave_density", "ceiling_terrain");
    validateFields(object, fields, fields, path, errors);
    // floor_y may be -64 to 287 and ceiling_y -32 to 319, so a floor of 200 with a ceiling of 100
    // passes these separate range checks; this method itself never compares the two.
    Integer floor = integerValue(object, "floor_y", -64, 287, path, errors);
    Integer ceiling = integerValue(object, "ceiling_y", -32, 319, path, errors);
    Integer base = integerValue(object, "base_y", -63, 318, path, errors);
    Double relief = numberValue(object, "relief", 0.0, 1.0, path, errors);
    Double caves = numberValue(object, "cave_density", 0.0, 1.0, path, errors);
    Boolean ceilingTerrain = booleanValue(object, "ceiling_terrain", path, errors);
    // A null here means a field was missing or invalid and its error is already recorded, so
    // returning null adds nothing new.
    if (hasNull(floor, ceiling, base, relief, caves, ceilingTerrain)) {
      return null;
    }
    try {
      return new WorldBlueprint.Verticality(floor, ceiling, base, relief, caves, ceilingTerrain);
    } catch (IllegalArgumentException exception) {
      errors.add(new ValidationError(ErrorCode.INVALID_COMBINATION, path, exception.getMessage()));
      return null;
    }
  }

  /**
   * sea_level uses the shared generated-height bounds from WorldBlueprint; average_depth must be a
   * whole number from 1 to 128.
   */
  private static WorldBlueprint.Ocean decodeOcean(Object value, List<ValidationError> errors) {
    String path = "ocean";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("mode", "fluid", "sea_level", "coverage", "average_depth", "frozen_surface");
    validateFields(object, fields, fields, path, errors);
    WorldBlueprint.OceanMode mode = enumValue(object, "mode", WorldBlueprint.OceanMode::valueOf, path, errors);
    WorldBlueprint.OceanFluid fluid = enumValue(object, "fluid", WorldBlueprint.OceanFluid::valueOf, path, errors);
    Integer seaLevel =
        integerValue(
            object,
            "sea_level",
            WorldBlueprint.MIN_GENERATED_Y,
            WorldBlueprint.MAX_GENERATED_Y,
            path,
            errors);
    Double coverage = numberValue(object, "coverage", 0.0, 1.0, path, errors);
    Integer depth = integerValue(object, "average_depth", 1, 128, path, errors);
    Boolean frozen = booleanValue(object, "frozen_surface", path, errors);
    if (hasNull(mode, fluid, seaLevel, coverage, depth, frozen)) {
      return null;
    }
    return new WorldBlueprint.Ocean(mode, fluid, seaLevel, coverage, depth, frozen);
  }

  /**
   * enumValue accepts any constant that parses, but this decoder then narrows mode to none or
   * endless and layout to grid, reporting anything else as INVALID_ENUM. The empty-list check uses
   * the list shared with decode, so an error left by an earlier module, such as ocean, also makes
   * this return null; decode fails in that case anyway.
   */
  private static WorldBlueprint.City decodeCity(Object value, List<ValidationError> errors) {
    String path = "city";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields =
        Set.of(
            "mode", "style", "layout", "coverage", "minimum_floors", "maximum_floors", "road_width", "decay");
    validateFields(object, fields, fields, path, errors);
    WorldBlueprint.CityMode mode = enumValue(object, "mode", WorldBlueprint.CityMode::valueOf, path, errors);
    WorldBlueprint.CityStyle style = enumValue(object, "style", WorldBlueprint.CityStyle::valueOf, path, errors);
    WorldBlueprint.CityLayout layout = enumValue(object, "layout", WorldBlueprint.CityLayout::valueOf, path, errors);
    Double coverage = numberValue(object, "coverage", 0.0, 1.0, path, errors);
    // minimum_floors and maximum_floors have separate ranges, 1 to 32 and 1 to 64, and are not
    // compared with each other here.
    Integer minimumFloors = integerValue(object, "minimum_floors", 1, 32, path, errors);
    Integer maximumFloors = integerValue(object, "maximum_floors", 1, 64, path, errors);
    Integer roadWidth = integerValue(object, "road_width", 3, 15, path, errors);
    Double decay = numberValue(object, "decay", 0.0, 1.0, path, errors);
    if (hasNull(mode, style, layout, coverage, minimumFloors, maximumFloors, roadWidth, decay)) {
      return null;
    }
    // Runs only after all eight fields have decoded. Example: mode none with layout grid passes
    // both checks, while any layout other than grid adds one error even when mode is valid.
    if (mode != WorldBlueprint.CityMode.NONE
        && mode != WorldBlueprint.CityMode.ENDLESS) {
      errors.add(new ValidationError(ErrorCode.INVALID_ENUM, field(path, "mode"), "Supported city modes are none and endless"));
    }
    if (layout != WorldBlueprint.CityLayout.GRID) {
      errors.add(new ValidationError(ErrorCode.INVALID_ENUM, field(path, "layout"), "Supported city layout is grid"));
    }
    if (!errors.isEmpty()) {
      return null;
    }
    try {
      return new WorldBlueprint.City(mode, style, layout, coverage, minimumFloors, maximumFloors, roadWidth, decay);
    } catch (IllegalArgumentException exception) {
      errors.add(new ValidationError(ErrorCode.INVALID_COMBINATION, path, exception.getMessage()));
      return null;
    }
  }

  /**
   * archetypes is an array of unique enum names, at most MAX_STRUCTURE_ARCHETYPES long. enumList
   * returns its partial list even when some items failed, so hasNull only catches a missing or
   * wrongly typed array; item errors still fail decode at its next error check. Any
   * IllegalArgumentException from the Structures constructor is reported as DUPLICATE_VALUE on
   * archetypes.
   */
  private static WorldBlueprint.Structures decodeStructures(Object value, List<ValidationError> errors) {
    String path = "structures";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("archetypes", "layout", "density", "scale", "spacing");
    validateFields(object, fields, fields, path, errors);
    List<WorldBlueprint.StructureArchetype> archetypes =
        enumList(
            object,
            "archetypes",
            WorldBlueprint.StructureArchetype::valueOf,
            WorldBlueprint.MAX_STRUCTURE_ARCHETYPES,
            path,
            errors);
    WorldBlueprint.StructureLayout layout = enumValue(object, "layout", WorldBlueprint.StructureLayout::valueOf, path, errors);
    Double density = numberValue(object, "density", 0.0, 1.0, path, errors);
    Double scale = numberValue(object, "scale", 0.25, 4.0, path, errors);
    Integer spacing = integerValue(object, "spacing", 16, 256, path, errors);
    if (hasNull(archetypes, layout, density, scale, spacing)) {
      return null;
    }
    try {
      return new WorldBlueprint.Structures(archetypes, layout, density, scale, spacing);
    } catch (IllegalArgumentException exception) {
      errors.add(new ValidationError(ErrorCode.DUPLICATE_VALUE, field(path, "archetypes"), exception.getMessage()));
      return null;
    }
  }

  /**
   * Six required fields with no cross-field check here: the two fractions run from 0 to 1 and
   * herd_size is a whole number from 1 to 16.
   */
  private static WorldBlueprint.Fauna decodeFauna(Object value, List<ValidationError> errors) {
    String path = "fauna";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("mode", "body_plan", "size", "density", "hostility", "herd_size");
    validateFields(object, fields, fields, path, errors);
    WorldBlueprint.FaunaMode mode = enumValue(object, "mode", WorldBlueprint.FaunaMode::valueOf, path, errors);
    WorldBlueprint.BodyPlan bodyPlan = enumValue(object, "body_plan", WorldBlueprint.BodyPlan::valueOf, path, errors);
    WorldBlueprint.FaunaSize size = enumValue(object, "size", WorldBlueprint.FaunaSize::valueOf, path, errors);
    Double density = numberValue(object, "density", 0.0, 1.0, path, errors);
    Double hostility = numberValue(object, "hostility", 0.0, 1.0, path, errors);
    Integer herdSize = integerValue(object, "herd_size", 1, 16, path, errors);
    if (hasNull(mode, bodyPlan, size, density, hostility, herdSize)) {
      return null;
    }
    return new WorldBlueprint.Fauna(mode, bodyPlan, size, density, hostility, herdSize);
  }

  /**
   * material and pattern are enum names; texture_scale is a whole number from 1 to 16 and
   * emissive_strength a fraction from 0 to 1.
   */
  private static WorldBlueprint.Surface decodeSurface(Object value, List<ValidationError> errors) {
    String path = "surface";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("material", "pattern", "texture_scale", "emissive_strength");
    validateFields(object, fields, fields, path, errors);
    WorldBlueprint.MaterialTheme material =
        enumValue(object, "material", WorldBlueprint.MaterialTheme::valueOf, path, errors);
    WorldBlueprint.SurfacePattern pattern =
        enumValue(object, "pattern", WorldBlueprint.SurfacePattern::valueOf, path, errors);
    Integer textureScale = integerValue(object, "texture_scale", 1, 16, path, errors);
    Double emissive = numberValue(object, "emissive_strength", 0.0, 1.0, path, errors);
    if (hasNull(material, pattern, textureScale, emissive)) {
      return null;
    }
    return new WorldBlueprint.Surface(material, pattern, textureScale, emissive);
  }

  /**
   * All six sub-decoders run even when earlier ones fail, so one pass reports every problem under
   * rules. A missing sub-object yields two errors: MISSING_FIELD from validateFields and
   * WRONG_TYPE from the sub-decoder, because object.get returns null for it.
   */
  private static WorldBlueprint.WorldRules decodeRules(Object value, List<ValidationError> errors) {
    String path = "rules";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("landscape", "caves", "blocks", "physics", "celestial", "objects");
    validateFields(object, fields, fields, path, errors);
    WorldBlueprint.Landscape landscape = decodeLandscape(object.get("landscape"), errors);
    WorldBlueprint.Caves caves = decodeCaves(object.get("caves"), errors);
    WorldBlueprint.BlockPalette blocks = decodeBlocks(object.get("blocks"), errors);
    WorldBlueprint.Physics physics = decodePhysics(object.get("physics"), errors);
    WorldBlueprint.Celestial celestial = decodeCelestial(object.get("celestial"), errors);
    List<WorldBlueprint.ProceduralObject> objects = decodeObjects(object.get("objects"), errors);
    if (hasNull(landscape, caves, blocks, physics, celestial, objects)) {
      return null;
    }
    try {
      return new WorldBlueprint.WorldRules(landscape, caves, blocks, physics, celestial, objects);
    } catch (IllegalArgumentException exception) {
      errors.add(new ValidationError(ErrorCode.INVALID_COMBINATION, path, exception.getMessage()));
      return null;
    }
  }

  /**
   * Paths start with rules., so errors name nested fields such as rules.landscape.erosion.
   */
  private static WorldBlueprint.Landscape decodeLandscape(Object value, List<ValidationError> errors) {
    String path = "rules.landscape";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("feature_scale", "roughness", "erosion", "terraces", "island_density");
    validateFields(object, fields, fields, path, errors);
    Double scale = numberValue(object, "feature_scale", 0.15, 8.0, path, errors);
    Double roughness = numberValue(object, "roughness", 0.0, 1.0, path, errors);
    Double erosion = numberValue(object, "erosion", 0.0, 1.0, path, errors);
    Integer terraces = integerValue(object, "terraces", 0, 32, path, errors);
    Double islands = numberValue(object, "island_density", 0.0, 1.0, path, errors);
    return hasNull(scale, roughness, erosion, terraces, islands)
        ? null
        : new WorldBlueprint.Landscape(scale, roughness, erosion, terraces, islands);
  }

  /**
   * minimum_y and maximum_y share one range and are not ordered here; a pair such as 100 and 20
   * reaches the Caves constructor, and whatever it throws becomes INVALID_COMBINATION at
   * rules.caves.
   */
  private static WorldBlueprint.Caves decodeCaves(Object value, List<ValidationError> errors) {
    String path = "rules.caves";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("mode", "size", "frequency", "connectivity", "minimum_y", "maximum_y");
    validateFields(object, fields, fields, path, errors);
    WorldBlueprint.CaveMode mode = enumValue(object, "mode", WorldBlueprint.CaveMode::valueOf, path, errors);
    Double size = numberValue(object, "size", 0.2, 6.0, path, errors);
    Double frequency = numberValue(object, "frequency", 0.15, 6.0, path, errors);
    Double connectivity = numberValue(object, "connectivity", 0.0, 1.0, path, errors);
    Integer minimumY =
        integerValue(
            object,
            "minimum_y",
            WorldBlueprint.MIN_GENERATED_Y,
            WorldBlueprint.MAX_GENERATED_Y,
            path,
            errors);
    Integer maximumY =
        integerValue(
            object,
            "maximum_y",
            WorldBlueprint.MIN_GENERATED_Y,
            WorldBlueprint.MAX_GENERATED_Y,
            path,
            errors);
    if (hasNull(mode, size, frequency, connectivity, minimumY, maximumY)) {
      return null;
    }
    try {
      return new WorldBlueprint.Caves(mode, size, frequency, connectivity, minimumY, maximumY);
    } catch (IllegalArgumentException exception) {
      errors.add(new ValidationError(ErrorCode.INVALID_COMBINATION, path, exception.getMessage()));
      return null;
    }
  }

  /**
   * Each of the four slots must be a namespaced block id; blockIdValue also swaps a listed item id
   * for its block, so an accent of minecraft:diamond comes back as minecraft:diamond_block.
   */
  private static WorldBlueprint.BlockPalette decodeBlocks(Object value, List<ValidationError> errors) {
    String path = "rules.blocks";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("surface", "filler", "deep", "accent");
    validateFields(object, fields, fields, path, errors);
    String surface = blockIdValue(object, "surface", path, errors);
    String filler = blockIdValue(object, "filler", path, errors);
    String deep = blockIdValue(object, "deep", path, errors);
    String accent = blockIdValue(object, "accent", path, errors);
    return hasNull(surface, filler, deep, accent)
        ? null
        : new WorldBlueprint.BlockPalette(surface, filler, deep, accent);
  }

  /**
   * gravity_strength runs from 0 to 3 inclusive, so 0.0 is accepted.
   */
  private static WorldBlueprint.Physics decodePhysics(Object value, List<ValidationError> errors) {
    String path = "rules.physics";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("gravity_strength");
    validateFields(object, fields, fields, path, errors);
    Double gravity = numberValue(object, "gravity_strength", 0.0, 3.0, path, errors);
    return gravity == null ? null : new WorldBlueprint.Physics(gravity);
  }

  /**
   * Counts are whole numbers from 0 to 4; sizes may start at 0, so a zero size is legal only for a
   * body whose count is 0.
   */
  private static WorldBlueprint.Celestial decodeCelestial(Object value, List<ValidationError> errors) {
    String path = "rules.celestial";
    Map<String, Object> object = objectValue(value, path, errors);
    if (object == null) {
      return null;
    }
    Set<String> fields = Set.of("suns", "moons", "sun_size", "moon_size", "day_length");
    validateFields(object, fields, fields, path, errors);
    Integer suns = integerValue(object, "suns", 0, 4, path, errors);
    Integer moons = integerValue(object, "moons", 0, 4, path, errors);
    Double sunSize = numberValue(object, "sun_size", 0.0, 4.0, path, errors);
    Double moonSize = numberValue(object, "moon_size", 0.0, 4.0, path, errors);
    Double dayLength = numberValue(object, "day_length", 0.25, 8.0, path, errors);
    if (hasNull(suns, moons, sunSize, moonSize, dayLength)) {
      return null;
    }
    // A body that is present needs a size of at least 0.25; absent bodies default to 1.0.
    if (suns > 0 && sunSize < 0.25) {
      errors.add(new ValidationError(ErrorCode.INVALID_COMBINATION, path + ".sun_size",
           "A visible sun must have a non-zero size"));
      return null;
    }
    // Reached only when the sun check passed, because that check returns early, so a reply with
    // both sizes wrong reports only the sun.
    if (moons > 0 && moonSize < 0.25) {
      errors.add(new ValidationError(ErrorCode.INVALID_COMBINATION, path + ".moon_size",
           "A visible moon must have a non-zero size"));
      return null;
    }
    // Example: suns 0, sun_size 0.0, moons 1 and moon_size 0.5 give stored sizes of 1.0 and 0.5.
    return new WorldBlueprint.Celestial(
        suns, moons,
        suns == 0 ? 1.0 : sunSize,
        moons == 0 ? 1.0 : moonSize,
        dayLength);
  }

  /**
   * Unlike the other decoders, this one expects an array rather than an object, at most
   * MAX_PROCEDURAL_OBJECTS long; the parser's 128-entry cap on arrays applies first. Each element
   * is checked on its own under an indexed path such as rules.objects[2].width.
   */
  private static List<WorldBlueprint.ProceduralObject> decodeObjects(
      Object value, List<ValidationError> errors) {
    String path = "rules.objects";
    if (!(value instanceof List<?> values)) {
      errors.add(new ValidationError(ErrorCode.WRONG_TYPE, path, "Field must be an array"));
      return null;
    }
    if (values.size() > WorldBlueprint.MAX_PROCEDURAL_OBJECTS) {
      errors.add(new ValidationError(ErrorCode.OUT_OF_RANGE, path, "Array contains too many values"));
      return null;
    }
    List<WorldBlueprint.ProceduralObject> result = new ArrayList<>(values.size());
    for (int index = 0; index < values.size(); index++) {
      String itemPath = path + "[" + index + "]";
      Map<String, Object> object = objectValue(values.get(index), itemPath, errors);
      // A non-object element is recorded and skipped, and the loop goes on so later elements are
      // still checked.
      if (object == null) {
        continue;
      }
      Set<String> fields =
          Set.of("shape", "material", "width", "height", "depth", "hollow", "density", "spacing", "floating_offset");
      validateFields(object, fields, fields, itemPath, errors);
      WorldBlueprint.ObjectShape shape =
          enumValue(object, "shape", WorldBlueprint.ObjectShape::valueOf, itemPath, errors);
      String material = blockIdValue(object, "material", itemPath, errors);
      Integer width = integerValue(object, "width", 1, 15, itemPath, errors);
      Integer height = integerValue(object, "height", 1, 96, itemPath, errors);
      Integer depth = integerValue(object, "depth", 1, 15, itemPath, errors);
      Boolean hollow = booleanValue(object, "hollow", itemPath, errors);
      Double density = numberValue(object, "density", 0.0, 1.0, itemPath, errors);
      Integer spacing = integerValue(object, "spacing", 16, 512, itemPath, errors);
      Integer offset = integerValue(object, "floating_offset", -32, 160, itemPath, errors);
      // Incomplete elements are left out of the result, but their errors are in the shared list,
      // so a shortened list never reaches a successful decode.
      if (!hasNull(shape, material, width, height, depth, hollow, density, spacing, offset)) {
        result.add(
            new WorldBlueprint.ProceduralObject(
                shape, material, width, height, depth, hollow, density, spacing, offset));
      }
    }
    return result;
  }

  /**
   * Accepts bare text, or one fenced block whose opening line holds ``` and an optional json label
   * in any case, and whose text ends with ```. Example: ```json, a newline, {...}, a newline, then
   * ``` gives the trimmed text between the first newline and the closing backticks. Each failure
   * adds one error and returns an empty string.
   */
  private static String unwrapJson(String modelOutput, List<ValidationError> errors) {
    if (modelOutput == null || modelOutput.isBlank()) {
      errors.add(new ValidationError(ErrorCode.EMPTY_RESPONSE, "", "Response is empty"));
      return "";
    }
    // Measured in UTF-8 bytes on the untrimmed text, so surrounding whitespace counts toward the
    // limit.
    if (modelOutput.getBytes(StandardCharsets.UTF_8).length > MAX_RESPONSE_BYTES) {
      errors.add(new ValidationError(ErrorCode.RESPONSE_TOO_LARGE, "", "Response exceeds 64 KiB"));
      return "";
    }
    String trimmed = modelOutput.trim();
    // Text that does not start with a fence is passed on as it is; any prose around the JSON is
    // left for the parser to reject.
    if (!trimmed.startsWith("```")) {
      return trimmed;
    }
    // A single-line reply such as ```{}``` has no newline after the opening backticks and is
    // refused as unclosed.
    int headerEnd = trimmed.indexOf('\n');
    if (headerEnd < 0 || !trimmed.endsWith("```")) {
      errors.add(new ValidationError(ErrorCode.MALFORMED_FENCE, "", "JSON fence is not closed"));
      return "";
    }
    // The header is everything between the opening backticks and the first newline, so ```JSON
    // passes while ```yaml fails.
    String language = trimmed.substring(3, headerEnd).trim();
    if (!language.isEmpty() && !language.equalsIgnoreCase("json")) {
      errors.add(new ValidationError(ErrorCode.MALFORMED_FENCE, "", "Only an optional json fence label is allowed"));
      return "";
    }
    // The first newline always comes before the three closing backticks, so the start index never
    // passes the end index; an empty body is returned and then refused by the parser.
    String body = trimmed.substring(headerEnd + 1, trimmed.length() - 3).trim();
    // Catches a second block or stray backticks inside the body, which would otherwise reach the
    // parser as text.
    if (body.contains("```")) {
      errors.add(new ValidationError(ErrorCode.MALFORMED_FENCE, "", "Nested or trailing fences are not allowed"));
      return "";
    }
    return body;
  }

  /**
   * Adds WRONG_TYPE for anything but a parsed object, including JSON null, which arrives as
   * NullValue rather than Java null, and a missing key, which arrives as null.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> objectValue(Object value, String path, List<ValidationError> errors) {
    if (value instanceof Map<?, ?> rawObject) {
      return (Map<String, Object>) rawObject;
    }
    errors.add(new ValidationError(ErrorCode.WRONG_TYPE, path, "Field must be a JSON object"));
    return null;
  }

  /**
   * Reports, without stopping, each required name that is absent and each present name outside
   * allowed; the value helpers then return null for absent names without adding a second error.
   */
  private static void validateFields(
      Map<String, Object> object,
      Set<String> required,
      Set<String> allowed,
      String path,
      List<ValidationError> errors) {
    for (String name : required) {
      if (!object.containsKey(name)) {
        errors.add(new ValidationError(ErrorCode.MISSING_FIELD, field(path, name), "Required field is missing"));
      }
    }
    for (String name : object.keySet()) {
      if (!allowed.contains(name)) {
        errors.add(new ValidationError(ErrorCode.EXTRA_FIELD, field(path, name), "Field is not in the blueprint schema"));
      }
    }
  }

  /**
   * Accepts only a string already in lower case, then upper-cases it for the parser: endless
   * becomes ENDLESS for CityMode::valueOf, while Endless is refused before parsing. The parser's
   * IllegalArgumentException turns into INVALID_ENUM.
   */
  private static <T> T enumValue(
      Map<String, Object> object,
      String name,
      Function<String, T> parser,
      String path,
      List<ValidationError> errors) {
    Object raw = object.get(name);
    String fullPath = field(path, name);
    if (!object.containsKey(name)) {
      return null;
    }
    if (!(raw instanceof String value)) {
      errors.add(new ValidationError(ErrorCode.WRONG_TYPE, fullPath, "Field must be a string"));
      return null;
    }
    if (!value.equals(value.toLowerCase(Locale.ROOT))) {
      errors.add(new ValidationError(ErrorCode.INVALID_ENUM, fullPath, "Enum must use lowercase snake_case"));
      return null;
    }
    try {
      return parser.apply(value.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException exception) {
      errors.add(new ValidationError(ErrorCode.INVALID_ENUM, fullPath, "Unknown enum: " + value));
      return null;
    }
  }

  /**
   * Each item goes through the same lower-case and parse steps as enumValue, under an indexed
   * path. Bad items and repeats are reported and left out, but the list of good ones is still
   * returned; for a valid name x, [x, x] gives a one-entry list and DUPLICATE_VALUE at [1].
   */
  private static <T> List<T> enumList(
      Map<String, Object> object,
      String name,
      Function<String, T> parser,
      int maximumSize,
      String path,
      List<ValidationError> errors) {
    String fullPath = field(path, name);
    if (!object.containsKey(name)) {
      return null;
    }
    Object raw = object.get(name);
    if (!(raw instanceof List<?> values)) {
      errors.add(new ValidationError(ErrorCode.WRONG_TYPE, fullPath, "Field must be an array"));
      return null;
    }
    // Size is checked before any item, so an oversized array gets one error and no per-item
    // errors.
    if (values.size() > maximumSize) {
      errors.add(new ValidationError(ErrorCode.OUT_OF_RANGE, fullPath, "Array contains too many values"));
      return null;
    }
    List<T> decoded = new ArrayList<>(values.size());
    for (int index = 0; index < values.size(); index++) {
      Object rawValue = values.get(index);
      if (!(rawValue instanceof String value)) {
        errors.add(new ValidationError(ErrorCode.WRONG_TYPE, fullPath + "[" + index + "]", "Array value must be a string"));
      } else if (!value.equals(value.toLowerCase(Locale.ROOT))) {
        errors.add(
            new ValidationError(
                ErrorCode.INVALID_ENUM,
                fullPath + "[" + index + "]",
                "Enum must use lowercase snake_case"));
      } else {
        try {
          T decodedValue = parser.apply(value.toUpperCase(Locale.ROOT));
          // Duplicates are judged on the parsed values using equals, not on the raw strings.
          if (decoded.contains(decodedValue)) {
            errors.add(
                new ValidationError(
                    ErrorCode.DUPLICATE_VALUE,
                    fullPath + "[" + index + "]",
                    "Array values must be unique"));
          } else {
            decoded.add(decodedValue);
          }
        } catch (IllegalArgumentException exception) {
          errors.add(new ValidationError(ErrorCode.INVALID_ENUM, fullPath + "[" + index + "]", "Unknown enum: " + value));
        }
      }
    }
    return decoded;
  }

  /**
   * Every JSON number arrives as a Double because StrictJson parses numbers that way, so an
   * integer literal like 3 passes this test as 3.0. Bounds are inclusive, and a number that
   * overflowed to infinity, such as 1e999, fails the finiteness test as OUT_OF_RANGE.
   */
  private static Double numberValue(
      Map<String, Object> object,
      String name,
      double minimum,
      double maximum,
      String path,
      List<ValidationError> errors) {
    String fullPath = field(path, name);
    if (!object.containsKey(name)) {
      return null;
    }
    Object raw = object.get(name);
    if (!(raw instanceof Double value)) {
      errors.add(new ValidationError(ErrorCode.WRONG_TYPE, fullPath, "Field must be a number"));
      return null;
    }
    if (!Double.isFinite(value) || value < minimum || value > maximum) {
      errors.add(
          new ValidationError(
              ErrorCode.OUT_OF_RANGE, fullPath, "Number must be between " + minimum + " and " + maximum));
      return null;
    }
    return value;
  }

  /**
   * Range is checked first through numberValue, then whole-number form: with range 1 to 16, 0.5 is
   * OUT_OF_RANGE, 2.5 is WRONG_TYPE and 3.0 returns 3. Because the bounds are ints, an accepted
   * value always fits in an int.
   */
  private static Integer integerValue(
      Map<String, Object> object,
      String name,
      int minimum,
      int maximum,
      String path,
      List<ValidationError> errors) {
    Double number = numberValue(object, name, minimum, maximum, path, errors);
    if (number == null) {
      return null;
    }
    if (number != Math.rint(number)) {
      errors.add(new ValidationError(ErrorCode.WRONG_TYPE, field(path, name), "Field must be an integer"));
      return null;
    }
    return number.intValue();
  }

  /**
   * Only JSON true or false pass; the string "true" and the NullValue marker are WRONG_TYPE.
   */
  private static Boolean booleanValue(
      Map<String, Object> object, String name, String path, List<ValidationError> errors) {
    if (!object.containsKey(name)) {
      return null;
    }
    Object raw = object.get(name);
    if (raw instanceof Boolean value) {
      return value;
    }
    errors.add(new ValidationError(ErrorCode.WRONG_TYPE, field(path, name), "Field must be a boolean"));
    return null;
  }

  /**
   * Checks the id against BLOCK_ID, then swaps a listed item id for its block, so
   * minecraft:iron_ingot comes back as minecraft:iron_block and ids not in the map come back
   * unchanged. A failed pattern match is reported as INVALID_ENUM.
   */
  private static String blockIdValue(
      Map<String, Object> object, String name, String path, List<ValidationError> errors) {
    String fullPath = field(path, name);
    if (!object.containsKey(name)) {
      return null;
    }
    Object raw = object.get(name);
    if (!(raw instanceof String value)) {
      errors.add(new ValidationError(ErrorCode.WRONG_TYPE, fullPath, "Field must be a string"));
      return null;
    }
    if (!BLOCK_ID.matcher(value).matches()) {
      errors.add(
          new ValidationError(
              ErrorCode.INVALID_ENUM,
              fullPath,
              "Block must be a lowercase namespaced id without block-state properties"));
      return null;
    }
    return MATERIAL_ITEM_TO_BLOCK.getOrDefault(value, value);
  }


  /**
   * True as soon as one argument is null; decoders use it to stop before a constructor, because
   * each helper signals any problem by returning null.
   */
  private static boolean hasNull(Object... values) {
    for (Object value : values) {
      if (value == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds dotted paths and gives the name alone at the top level: field("", "sky") is sky and
   * field("rules.caves", "mode") is rules.caves.mode.
   */
  private static String field(String path, String name) {
    return path.isEmpty() ? name : path + "." + name;
  }

  /**
   * Merges the sets into an unmodifiable copy; a name found in several sets appears once.
   */
  @SafeVarargs
  private static Set<String> fields(Set<String>... sets) {
    Set<String> result = new LinkedHashSet<>();
    for (Set<String> fieldSet : sets) {
      result.addAll(fieldSet);
    }
    return Set.copyOf(result);
  }

  /**
   * MALFORMED_JSON and DUPLICATE_FIELD come only from the strict parser; the other codes are set
   * by decode and its helpers.
   */
  public enum ErrorCode {
    EMPTY_RESPONSE,
    RESPONSE_TOO_LARGE,
    MALFORMED_FENCE,
    MALFORMED_JSON,
    ROOT_NOT_OBJECT,
    DUPLICATE_FIELD,
    MISSING_FIELD,
    EXTRA_FIELD,
    WRONG_TYPE,
    INVALID_ENUM,
    OUT_OF_RANGE,
    DUPLICATE_VALUE,
    INVALID_COMBINATION
  }

  /**
   * code is required; a null field or message is stored as an empty string, and an empty field
   * means the whole reply.
   */
  public record ValidationError(ErrorCode code, String field, String message) {
    public ValidationError {
      Objects.requireNonNull(code, "code");
      field = field == null ? "" : field;
      message = message == null ? "" : message;
    }
  }

  /**
   * Exactly one case holds: a blueprint with no errors, or errors with no blueprint, and the
   * constructor throws IllegalArgumentException for both or neither. errors is copied with
   * List.copyOf, so later changes to the caller's list don't show here, and a null entry throws.
   */
  public record DecodeResult(WorldBlueprint blueprint, List<ValidationError> errors) {
    public DecodeResult {
      errors = List.copyOf(errors);
      if ((blueprint == null) == errors.isEmpty()) {
        throw new IllegalArgumentException("success requires a blueprint and failure requires errors");
      }
    }

    public static DecodeResult success(WorldBlueprint blueprint) {
      return new DecodeResult(Objects.requireNonNull(blueprint, "blueprint"), List.of());
    }

    public static DecodeResult failure(ValidationError error) {
      return failure(List.of(error));
    }

    /**
     * Checks for emptiness first, giving a plainer message than the constructor's combined one.
     */
    public static DecodeResult failure(List<ValidationError> errors) {
      if (errors.isEmpty()) {
        throw new IllegalArgumentException("failure requires at least one error");
      }
      return new DecodeResult(null, errors);
    }

    /**
     * By the record's invariant, this is the same as errors being empty.
     */
    public boolean isSuccess() {
      return blueprint != null;
    }
  }

  /** Small strict parser that rejects duplicate fields and bounds nesting, container size and string length. */
  private static final class StrictJson {
    /**
     * The root value is read at depth 0 and each container hands depth + 1 to its children, so any
     * value inside 17 nested containers is refused.
     */
    private static final int MAX_DEPTH = 16;
    /**
     * Checked before each new entry, so 128 entries pass and the 129th is refused.
     */
    private static final int MAX_CONTAINER_ENTRIES = 128;
    /**
     * Counted in Java chars and applied to both field names and string values.
     */
    private static final int MAX_STRING_LENGTH = 4096;

    /**
     * Errors carry a code and path: size limits and syntax problems come as MALFORMED_JSON and
     * repeated keys as DUPLICATE_FIELD. Exceptions from Gson's reader are replaced by one generic
     * message with an empty path.
     */
    static Object read(String input) throws StrictJsonFailure {
      try (JsonReader reader = new JsonReader(new StringReader(input))) {
        // Strict mode refuses comments, single quotes, unquoted names and the other extensions
        // that Gson's lenient mode accepts.
        reader.setLenient(false);
        Object value = readValue(reader, 0, "");
        if (reader.peek() != JsonToken.END_DOCUMENT) {
          throw malformed("", "Trailing JSON content is not allowed");
        }
        return value;
      } catch (StrictJsonFailure exception) {
        throw exception;
      } catch (IOException | IllegalStateException | NumberFormatException exception) {
        // Covers Gson syntax errors, which are IOExceptions, token-kind mismatches, and number
        // text that parseDouble cannot read.
        throw malformed("", "Response is not valid JSON");
      }
    }

    /**
     * Each JSON null becomes NullValue.INSTANCE so map lookups can tell a null field from a
     * missing one. Numbers are read as text and parsed into a Double, so 7 and 7.0 both become
     * 7.0.
     */
    private static Object readValue(JsonReader reader, int depth, String path)
        throws IOException, StrictJsonFailure {
      if (depth > MAX_DEPTH) {
        throw malformed(path, "JSON nesting is too deep");
      }
      return switch (reader.peek()) {
        case BEGIN_OBJECT -> readObject(reader, depth + 1, path);
        case BEGIN_ARRAY -> readArray(reader, depth + 1, path);
        case STRING -> boundedString(reader.nextString(), path);
        case NUMBER -> Double.parseDouble(reader.nextString());
        case BOOLEAN -> reader.nextBoolean();
        case NULL -> {
          reader.nextNull();
          yield NullValue.INSTANCE;
        }
        default -> throw malformed(path, "Unexpected JSON token");
      };
    }

    /**
     * Keys are kept in reply order in a LinkedHashMap; a repeated key aborts parsing with
     * DUPLICATE_FIELD at its path rather than one value overwriting the other.
     */
    private static Map<String, Object> readObject(JsonReader reader, int depth, String path)
        throws IOException, StrictJsonFailure {
      reader.beginObject();
      Map<String, Object> object = new LinkedHashMap<>();
      while (reader.hasNext()) {
        if (object.size() >= MAX_CONTAINER_ENTRIES) {
          throw malformed(path, "JSON object has too many fields");
        }
        String name = boundedString(reader.nextName(), path);
        String childPath = field(path, name);
        if (object.containsKey(name)) {
          throw new StrictJsonFailure(ErrorCode.DUPLICATE_FIELD, childPath, "Duplicate JSON field");
        }
        // Children get the same depth as this container, which already received depth + 1 from
        // readValue.
        object.put(name, readValue(reader, depth, childPath));
      }
      reader.endObject();
      return object;
    }

    /**
     * Element paths take the index, as in rules.objects[0]; arrays share the entry limit with
     * objects.
     */
    private static java.util.List<Object> readArray(JsonReader reader, int depth, String path)
        throws IOException, StrictJsonFailure {
      reader.beginArray();
      java.util.List<Object> array = new java.util.ArrayList<>();
      while (reader.hasNext()) {
        if (array.size() >= MAX_CONTAINER_ENTRIES) {
          throw malformed(path, "JSON array has too many values");
        }
        array.add(readValue(reader, depth, path + "[" + array.size() + "]"));
      }
      reader.endArray();
      return array;
    }

    private static String boundedString(String value, String path) throws StrictJsonFailure {
      if (value.length() > MAX_STRING_LENGTH) {
        throw malformed(path, "JSON string is too long");
      }
      return value;
    }

    private static StrictJsonFailure malformed(String path, String message) {
      return new StrictJsonFailure(ErrorCode.MALFORMED_JSON, path, message);
    }
  }

  /**
   * Marker stored for JSON null; every typed helper rejects it as the wrong type, so a null field
   * is an error rather than an absent one.
   */
  private enum NullValue {
    INSTANCE
  }

  /**
   * Checked exception that carries a code and a field path beside the message; decode copies all
   * three into a single ValidationError.
   */
  private static final class StrictJsonFailure extends Exception {
    private final ErrorCode code;
    private final String path;

    private StrictJsonFailure(ErrorCode code, String path, String message) {
      super(message);
      this.code = code;
      this.path = path;
    }
  }
}
