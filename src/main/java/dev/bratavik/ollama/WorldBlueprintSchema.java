/*
 * Builds, once at class load, a JSON Schema as a Gson JsonObject for the world blueprint the model
 * must return, along with guidance text for rules the schema cannot express. buildSchema assembles
 * nested object schemas from small helper methods. Each object forbids unknown keys and lists all
 * of its keys as required. Enum fields take their values from WorldSpec and WorldBlueprint
 * constants, lower-cased, so adding a constant widens the accepted strings. create hands out deep
 * copies of the single shared schema, and VERSION labels it in OllamaService's interpreter id.
 */
package dev.bratavik.ollama;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.bratavik.world.WorldBlueprint;
import dev.bratavik.world.WorldSpec;

import java.util.Arrays;
import java.util.Locale;

public final class WorldBlueprintSchema {
  /**
   * This is a plain label that is not derived from the schema contents, so editing a field does
   * not change the value by itself.
   */
  public static final String VERSION = "world-blueprint-v4";

  /**
   * Built once during class initialization and never exposed directly; create returns copies.
   */
  private static final JsonObject SCHEMA = buildSchema();

  private WorldBlueprintSchema() {}

  public static JsonObject create() {
    // Each call allocates a full deep copy, so a caller can modify its schema without affecting
    // SCHEMA or other callers.
    return SCHEMA.deepCopy();
  }

  /**
   * Carries cross-field rules that per-field ranges cannot enforce. For example, floor_y 100 and
   * ceiling_y 120 each pass the schema, but they break the rule of at least 32 blocks between
   * floor and ceiling.
   */
  public static String systemGuidance() {
    return """
        Interpret the description as one coherent Minecraft world blueprint.
        A request that the world consists of an endless/infinite city (for example,
        "мир состоящий из бесконечного города") must use city.mode=endless,
        city.layout=grid, city.coverage=1, flat terrain, and vegetation at most 0.1 unless
        the user explicitly asks for nature reclaiming the city. Choose floor counts and
        decay from the requested city style and keep them inside the verticality range.
        Always keep floor_y < base_y < ceiling_y with at least 32 blocks between floor and
        ceiling. Always set ceiling_terrain to false; it is a reserved compatibility field,
        not a requestable terrain feature. A non-none ocean sea_level must be inside that range. Ocean coverage and
        city coverage are independent; a flooded city needs sea_level above base_y. Use
        below_skylands for an ocean underneath floating islands. Aquatic fauna needs a
        non-lava ocean. Acid is a supported finite fluid preset, not arbitrary code.
        Configure every explicit measurement from the user's wording. Map cave adjectives
        consistently: tiny=0.2..0.6, small=0.6..1.2, medium=1.2..2.5,
        large=2.5..4, huge/giant=4..6. Connected caves need tunnels or mixed mode and
        connectivity at least 0.8. If the user names a Minecraft block, put its exact
        vanilla namespaced id in rules.blocks and object materials, for example
        minecraft:diamond_block. Materials must be placeable full blocks: gold means
        minecraft:gold_block, never minecraft:gold_ingot. Never output entity ids,
        filenames, URLs, commands, code,
        block-state properties, or prose. Use procedural objects to express requested shapes
        and dimensions instead of ignoring them.
        Every field in the supplied schema is required.
        """;
  }

  /**
   * Top-level fields mix enum presets, legacy numeric knobs and nested sections. requireAll runs
   * only after the last add, so every key becomes required.
   */
  private static JsonObject buildSchema() {
    JsonObject root = objectSchema();
    var properties = new JsonObject();
    properties.add(
        "terrain", enumProperty(WorldSpec.Terrain.class, "Primary land geometry; endless cities normally use flat"));
    properties.add(
        "palette", enumProperty(WorldSpec.Palette.class, "Broad color palette used by compatible generator modules"));
    properties.add("atmosphere", enumProperty(WorldSpec.Atmosphere.class, "Atmosphere preset"));
    properties.add(
        "civilization",
        enumProperty(
            WorldSpec.Civilization.class,
            "Legacy landmark preset; city configuration controls actual urban coverage"));
    properties.add("gravity", enumProperty(WorldSpec.Gravity.class, "Entity gravity preset"));
    properties.add(
        "sky",
        enumProperty(
            WorldSpec.Sky.class,
            "Sky appearance preference; time always follows the normal day-night cycle"));
    properties.add("weather", enumProperty(WorldSpec.Weather.class, "Weather preset"));
    // Bounds come from WorldSpec constants, so the schema follows those limits without repeating
    // them.
    properties.add(
        "vegetation",
        numberProperty(WorldSpec.MIN_VEGETATION, WorldSpec.MAX_VEGETATION, "Plant coverage"));
    properties.add(
        "water_level",
        numberProperty(
            WorldSpec.MIN_WATER_LEVEL,
            WorldSpec.MAX_WATER_LEVEL,
            "Legacy water coverage used during gradual migration"));
    properties.add(
        "terrain_scale",
        numberProperty(
            WorldSpec.MIN_TERRAIN_SCALE,
            WorldSpec.MAX_TERRAIN_SCALE,
            "Legacy horizontal and vertical terrain scale"));
    properties.add("giant_features", booleanProperty("Whether landmarks use giant variants"));
    properties.add("verticality", verticalitySchema());
    properties.add("ocean", oceanSchema());
    properties.add("city", citySchema());
    properties.add("structures", structuresSchema());
    properties.add("fauna", faunaSchema());
    properties.add("surface", surfaceSchema());
    properties.add("rules", rulesSchema());
    root.add("properties", properties);
    // requireAll snapshots the key set as it stands now, so any property added after this call
    // would be optional.
    requireAll(root, properties);
    return root;
  }

  /**
   * The ranges leave room for the 32-block gap at both ends. floor_y 287 pairs with ceiling_y 319,
   * and ceiling_y -32 pairs with floor_y -64. base_y runs from -63 to 318, one block inside each
   * end.
   */
  private static JsonObject verticalitySchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    properties.add("floor_y", integerProperty(-64, 287, "Lowest Y used by this world's terrain"));
    properties.add("ceiling_y", integerProperty(-32, 319, "Highest Y used by this world's terrain"));
    properties.add("base_y", integerProperty(-63, 318, "Typical ground or island height"));
    properties.add("relief", numberProperty(0.0, 1.0, "Vertical relief, from nearly level to extreme"));
    properties.add("cave_density", numberProperty(0.0, 1.0, "Underground cave density"));
    // Accepts only false through falseProperty's single-value enum.
    properties.add(
        "ceiling_terrain",
        falseProperty("Reserved compatibility field; must always be false"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject oceanSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    properties.add(
        "mode",
        enumProperty(
            WorldBlueprint.OceanMode.class,
            "Ocean topology; below_skylands puts ocean beneath floating land"));
    properties.add("fluid", enumProperty(WorldBlueprint.OceanFluid.class, "Finite fluid module used by the generator"));
    // Only the generated-Y limits bound this value here. Keeping it inside floor_y..ceiling_y is
    // left to the description and the guidance.
    properties.add(
        "sea_level",
        integerProperty(
            WorldBlueprint.MIN_GENERATED_Y,
            WorldBlueprint.MAX_GENERATED_Y,
            "Top fluid block Y; must be inside the verticality range unless mode is none"));
    properties.add("coverage", numberProperty(0.0, 1.0, "Approximate horizontal fluid coverage"));
    properties.add("average_depth", integerProperty(1, 128, "Average ocean depth in blocks"));
    properties.add("frozen_surface", booleanProperty("Whether exposed fluid surfaces freeze"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject citySchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    // Fixed literals rather than an enum class, so only none and endless pass validation.
    properties.add(
        "mode",
        stringEnumProperty(
            new String[] {"none", "endless"},
            "Implemented city mode: endless for continuous generation, or none"));
    properties.add("style", enumProperty(WorldBlueprint.CityStyle.class, "Finite building facade and shape kit"));
    // A one-value enum, so any schema-conforming output has layout set to grid.
    properties.add(
        "layout",
        stringEnumProperty(
            new String[] {"grid"}, "Implemented endless-city street layout is grid"));
    properties.add(
        "coverage",
        numberProperty(0.0, 1.0, "Share of buildable land occupied by city districts"));
    properties.add("minimum_floors", integerProperty(1, 32, "Minimum building floors"));
    // The two floor ranges overlap from 1 to 32, and the schema alone does not enforce
    // maximum_floors >= minimum_floors.
    properties.add(
        "maximum_floors",
        integerProperty(1, 64, "Maximum building floors; must not be below minimum_floors"));
    properties.add("road_width", integerProperty(3, 15, "Road width in blocks"));
    properties.add(
        "decay", numberProperty(0.0, 1.0, "Damage and abandonment from pristine to ruined"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject structuresSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    // An empty list is allowed, and uniqueItems rejects a repeated archetype. The upper count
    // comes from WorldBlueprint.MAX_STRUCTURE_ARCHETYPES.
    var archetypes = new JsonObject();
    archetypes.addProperty("type", "array");
    archetypes.addProperty("minItems", 0);
    archetypes.addProperty("maxItems", WorldBlueprint.MAX_STRUCTURE_ARCHETYPES);
    archetypes.addProperty("uniqueItems", true);
    // Each array element must be one of the lower-cased StructureArchetype names.
    archetypes.add(
        "items", enumProperty(WorldBlueprint.StructureArchetype.class, "Trusted modular structure archetype"));
    properties.add("archetypes", archetypes);
    properties.add(
        "layout", enumProperty(WorldBlueprint.StructureLayout.class, "Large-object placement pattern"));
    properties.add("density", numberProperty(0.0, 1.0, "Large-object density"));
    properties.add("scale", numberProperty(0.25, 4.0, "Large-object scale"));
    properties.add("spacing", integerProperty(16, 256, "Average spacing in blocks"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject faunaSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    properties.add(
        "mode",
        enumProperty(
            WorldBlueprint.FaunaMode.class,
            "Finite spawning profile backed by a trusted vanilla-creature whitelist"));
    properties.add(
        "body_plan",
        enumProperty(
            WorldBlueprint.BodyPlan.class,
            "Body-family filter used to choose compatible whitelisted creatures"));
    properties.add("size", enumProperty(WorldBlueprint.FaunaSize.class, "Creature size class"));
    properties.add("density", numberProperty(0.0, 1.0, "Creature spawn density"));
    properties.add(
        "hostility", numberProperty(0.0, 1.0, "Share of generated creatures that are hostile"));
    properties.add("herd_size", integerProperty(1, 16, "Maximum creatures in a group"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject surfaceSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    properties.add(
        "material",
        enumProperty(WorldBlueprint.MaterialTheme.class, "Finite block and procedural texture material kit"));
    properties.add(
        "pattern", enumProperty(WorldBlueprint.SurfacePattern.class, "Deterministic procedural texture pattern"));
    properties.add("texture_scale", integerProperty(1, 16, "Pattern scale in blocks"));
    properties.add(
        "emissive_strength",
        numberProperty(0.0, 1.0, "Share of accents using supported luminous blocks"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject rulesSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    properties.add("landscape", landscapeSchema());
    properties.add("caves", cavesSchema());
    properties.add("blocks", blocksSchema());
    properties.add("physics", physicsSchema());
    properties.add("celestial", celestialSchema());
    // Up to WorldBlueprint.MAX_PROCEDURAL_OBJECTS entries are allowed, each validated by
    // proceduralObjectSchema; duplicates are allowed.
    var objects = new JsonObject();
    objects.addProperty("type", "array");
    objects.addProperty("minItems", 0);
    objects.addProperty("maxItems", WorldBlueprint.MAX_PROCEDURAL_OBJECTS);
    objects.add("items", proceduralObjectSchema());
    properties.add("objects", objects);
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject landscapeSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    properties.add(
        "feature_scale",
        numberProperty(
            0.15,
            8.0,
            "Horizontal size of continents, mountains and dunes; larger means broader features"));
    properties.add("roughness", numberProperty(0.0, 1.0, "Amount of fine terrain detail"));
    properties.add("erosion", numberProperty(0.0, 1.0, "How strongly sharp terrain is smoothed"));
    // 0 gives smooth terrain, and higher counts give more elevation steps, up to 32.
    properties.add("terraces", integerProperty(0, 32, "Number of discrete elevation steps; zero is smooth"));
    properties.add(
        "island_density",
        numberProperty(0.0, 1.0, "Horizontal coverage of floating islands or archipelago land"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject cavesSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    properties.add(
        "mode",
        enumProperty(
            WorldBlueprint.CaveMode.class,
            "none, rooms, connected tunnels, or mixed rooms and tunnels"));
    // The range 0.2 to 6.0 spans the guidance's cave adjectives, from tiny (0.2) to huge/giant (up
    // to 6).
    properties.add("size", numberProperty(0.2, 6.0, "Physical cave and passage width multiplier"));
    properties.add("frequency", numberProperty(0.15, 6.0, "How often cave features repeat spatially"));
    properties.add(
        "connectivity",
        numberProperty(0.0, 1.0, "Chance and thickness of passages connecting cave rooms"));
    properties.add(
        "minimum_y",
        integerProperty(
            WorldBlueprint.MIN_GENERATED_Y, WorldBlueprint.MAX_GENERATED_Y, "Lowest cave Y"));
    // Both ends share the same bounds, and minimum_y <= maximum_y is stated only in the
    // description.
    properties.add(
        "maximum_y",
        integerProperty(
            WorldBlueprint.MIN_GENERATED_Y,
            WorldBlueprint.MAX_GENERATED_Y,
            "Highest cave Y; must not be below minimum_y"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject blocksSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    // One description is shared by all four block slots, which use the same id pattern.
    String description = "Vanilla namespaced block id such as minecraft:diamond_block";
    properties.add("surface", blockIdProperty(description));
    properties.add("filler", blockIdProperty(description));
    properties.add("deep", blockIdProperty(description));
    properties.add("accent", blockIdProperty(description));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject physicsSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    // The description sets the scale: 0 is weightless, 1 is normal gravity, and the maximum is 3.
    properties.add(
        "gravity_strength",
        numberProperty(
            0.0, 3.0, "Gravity multiplier: 0 is weightless, 1 normal, above 1 stronger"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject celestialSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    properties.add("suns", integerProperty(0, 4, "Number of visible suns"));
    properties.add("moons", integerProperty(0, 4, "Number of visible moons"));
    // The rule that zero size requires zero suns links two fields, so the schema range alone still
    // accepts suns 2 with sun_size 0.
    properties.add(
        "sun_size",
        numberProperty(0.0, 4.0, "Sun angular size multiplier; zero is accepted only when suns is zero"));
    properties.add(
        "moon_size",
        numberProperty(0.0, 4.0, "Moon angular size multiplier; zero is accepted only when moons is zero"));
    properties.add("day_length", numberProperty(0.25, 8.0, "Day duration multiplier"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  private static JsonObject proceduralObjectSchema() {
    JsonObject schema = objectSchema();
    var properties = new JsonObject();
    // Width and depth are capped at 15 blocks, while height may reach 96.
    properties.add("shape", enumProperty(WorldBlueprint.ObjectShape.class, "Bounded voxel primitive"));
    properties.add("material", blockIdProperty("Vanilla namespaced block id such as minecraft:diamond_block"));
    properties.add("width", integerProperty(1, 15, "Object width in blocks"));
    properties.add("height", integerProperty(1, 96, "Object height in blocks"));
    properties.add("depth", integerProperty(1, 15, "Object depth in blocks"));
    properties.add("hollow", booleanProperty("Whether the inside is empty"));
    properties.add("density", numberProperty(0.0, 1.0, "Placement probability"));
    properties.add("spacing", integerProperty(16, 512, "Average spacing in blocks"));
    // Negative values down to -32 place the object below the terrain, and positive values up to
    // 160 lift it.
    properties.add(
        "floating_offset",
        integerProperty(-32, 160, "Vertical offset from terrain; positive values float"));
    schema.add("properties", properties);
    requireAll(schema, properties);
    return schema;
  }

  /**
   * additionalProperties false makes any unexpected key fail validation, in every nested object
   * built from this helper.
   */
  private static JsonObject objectSchema() {
    JsonObject schema = new JsonObject();
    schema.addProperty("type", "object");
    schema.addProperty("additionalProperties", false);
    return schema;
  }

  /**
   * Constant names are lower-cased with Locale.ROOT, so a constant named BELOW_SKYLANDS becomes
   * below_skylands whatever the default locale.
   */
  private static JsonObject enumProperty(Class<? extends Enum<?>> enumType, String description) {
    var property = new JsonObject();
    property.addProperty("type", "string");
    var values = new JsonArray();
    Arrays.stream(enumType.getEnumConstants())
        .map(value -> value.name().toLowerCase(Locale.ROOT))
        .forEach(values::add);
    property.add("enum", values);
    property.addProperty("description", description);
    return property;
  }

  /**
   * Values are used exactly as given, with no case change.
   */
  private static JsonObject stringEnumProperty(String[] enumValues, String description) {
    var property = new JsonObject();
    property.addProperty("type", "string");
    var values = new JsonArray();
    Arrays.stream(enumValues).forEach(values::add);
    property.add("enum", values);
    property.addProperty("description", description);
    return property;
  }

  /**
   * JSON Schema minimum and maximum are inclusive, so both end values are valid.
   */
  private static JsonObject numberProperty(double minimum, double maximum, String description) {
    var property = new JsonObject();
    property.addProperty("type", "number");
    property.addProperty("minimum", minimum);
    property.addProperty("maximum", maximum);
    property.addProperty("description", description);
    return property;
  }

  /**
   * The integer type rejects fractional values, such as 2.5 for road_width.
   */
  private static JsonObject integerProperty(int minimum, int maximum, String description) {
    var property = new JsonObject();
    property.addProperty("type", "integer");
    property.addProperty("minimum", minimum);
    property.addProperty("maximum", maximum);
    property.addProperty("description", description);
    return property;
  }

  private static JsonObject booleanProperty(String description) {
    var property = new JsonObject();
    property.addProperty("type", "boolean");
    property.addProperty("description", description);
    return property;
  }

  /**
   * Adds a single-value enum on top of the boolean type, so true fails validation.
   */
  private static JsonObject falseProperty(String description) {
    JsonObject property = booleanProperty(description);
    var values = new JsonArray();
    values.add(false);
    property.add("enum", values);
    return property;
  }

  /**
   * Requires lower-case namespace:path. minecraft:gold_block matches, while Gold_Block fails on
   * both case and the missing colon. A minLength of 3 fits the shortest match, such as a:b.
   */
  private static JsonObject blockIdProperty(String description) {
    var property = new JsonObject();
    property.addProperty("type", "string");
    property.addProperty("minLength", 3);
    property.addProperty("maxLength", 161);
    property.addProperty("pattern", "^[a-z0-9_.-]+:[a-z0-9_./-]+$");
    property.addProperty("description", description);
    return property;
  }

  /**
   * Required keys follow the properties' insertion order and cover only the keys present at call
   * time.
   */
  private static void requireAll(JsonObject schema, JsonObject properties) {
    var required = new JsonArray();
    properties.keySet().forEach(required::add);
    schema.add("required", required);
  }
}
