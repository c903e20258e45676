/*
 * Checks the decoder that turns a model reply into a WorldBlueprint. One complete, valid JSON
 * reply serves as the fixture, and each rejection case edits a single spot in it with
 * String.replace so that exactly one rule is broken. Every call passes the same prompt "desert"
 * and seed 7. The tests inspect only the DecodeResult: its success flag, its blueprint and its
 * list of errors, each carrying a code and a field path.
 */
package dev.bratavik.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bratavik.world.WorldBlueprint;
import dev.bratavik.world.WorldSpec;

import java.util.List;

import org.junit.jupiter.api.Test;

class OllamaWorldBlueprintDecoderTest {
  /**
   * The fixture must decode cleanly and contains every top-level field and module. The item id as
   * surface block and moon_size 0.0 with zero moons are set on purpose so the first test can see
   * the decoder's corrections.
   */
  static final String BLUEPRINT =
      """
      {"terrain": "mountains", "palette": "desert", "atmosphere": "toxic", "civilization": "none",
       "gravity": "low", "sky": "two_suns", "weather": "acid", "vegetation": 0.2, "water_level": 0.4,
       "terrain_scale": 1.5, "giant_features": false,
       "verticality": {"floor_y": -40, "ceiling_y": 200, "base_y": 70, "relief": 0.6, "cave_density": 0.3,
                       "ceiling_terrain": false},
       "ocean": {"mode": "shallow", "fluid": "lava", "sea_level": 60, "coverage": 0.3, "average_depth": 12,
                 "frozen_surface": false},
       "city": {"mode": "none", "style": "modern", "layout": "grid", "coverage": 0.0, "minimum_floors": 1,
                "maximum_floors": 2, "road_width": 5, "decay": 0.0},
       "structures": {"archetypes": ["towers"], "layout": "scattered", "density": 0.2, "scale": 1.0, "spacing": 64},
       "fauna": {"mode": "alien", "body_plan": "arthropod", "size": "large", "density": 0.4, "hostility": 0.7,
                 "herd_size": 3},
       "surface": {"material": "sand", "pattern": "patchy", "texture_scale": 4, "emissive_strength": 0.0},
       "rules": {"landscape": {"feature_scale": 1.0, "roughness": 0.5, "erosion": 0.3, "terraces": 0,
                               "island_density": 0.2},
                 "caves": {"mode": "mixed", "size": 4.5, "frequency": 1.0, "connectivity": 0.9, "minimum_y": -30,
                           "maximum_y": 50},
                 "blocks": {"surface": "minecraft:gold_ingot", "filler": "minecraft:sandstone",
                            "deep": "minecraft:stone", "accent": "minecraft:obsidian"},
                 "physics": {"gravity_strength": 0.4},
                 "celestial": {"suns": 2, "moons": 0, "sun_size": 1.2, "moon_size": 0.0, "day_length": 1.0},
                 "objects": [{"shape": "spire", "material": "minecraft:obsidian", "width": 3, "height": 30,
                              "depth": 3, "hollow": false, "density": 0.5, "spacing": 64, "floating_offset": 0}]}}
      """;

  @Test
  void fencedReplyDecodesIntoTheBlueprintItDescribes() {
    // The reply is wrapped in a markdown json fence, so success also shows that the fence is
    // removed before parsing.
    OllamaWorldBlueprintDecoder.DecodeResult result =
        OllamaWorldBlueprintDecoder.decode("```json\n" + BLUEPRINT + "\n```", "desert", 7L);

    assertTrue(result.isSuccess(), () -> result.errors().toString());
    WorldBlueprint blueprint = result.blueprint();
    assertEquals(WorldSpec.Palette.DESERT, blueprint.base().palette());
    assertEquals(WorldBlueprint.OceanFluid.LAVA, blueprint.ocean().fluid());
    // The reply has no version field, so 3 comes from the decoder itself.
    assertEquals(3, blueprint.generationVersion());
    // A material item is corrected to its block; an absent moon's size falls back to 1.0.
    assertEquals("minecraft:gold_block", blueprint.rules().blocks().surfaceBlock());
    assertEquals(1.0, blueprint.rules().celestial().moonSize());
  }

  @Test
  void rejectsRepliesOutsideTheSchema() {
    // Each replace must match the fixture text exactly, spacing included. If it matched nothing,
    // the unchanged fixture would decode and assertRejected would fail on isSuccess, not on the
    // error code.
    assertRejected(BLUEPRINT.replace("\"sky\": \"two_suns\", ", ""),
        OllamaWorldBlueprintDecoder.ErrorCode.MISSING_FIELD, "sky");
    assertRejected(BLUEPRINT.replace("\"gravity\": \"low\"", "\"gravity\": \"low\", \"extra\": 1"),
        OllamaWorldBlueprintDecoder.ErrorCode.EXTRA_FIELD, "extra");
    assertRejected(BLUEPRINT.replace("\"palette\": \"desert\"", "\"palette\": \"Desert\""),
        OllamaWorldBlueprintDecoder.ErrorCode.INVALID_ENUM, "palette");
    // A fractional value in an integer field is a type error, not a range error, and nested fields
    // are reported with dotted paths.
    assertRejected(BLUEPRINT.replace("\"road_width\": 5", "\"road_width\": 5.5"),
        OllamaWorldBlueprintDecoder.ErrorCode.WRONG_TYPE, "city.road_width");
    assertRejected(BLUEPRINT.replace("\"sea_level\": 60", "\"sea_level\": 400"),
        OllamaWorldBlueprintDecoder.ErrorCode.OUT_OF_RANGE, "ocean.sea_level");
    assertRejected(BLUEPRINT.replace("\"sun_size\": 1.2", "\"sun_size\": 0.1"),
        OllamaWorldBlueprintDecoder.ErrorCode.INVALID_COMBINATION, "rules.celestial.sun_size");
    // Sea level -50 lies below the fixture's floor_y of -40. This rule spans several fields, so
    // its error carries an empty field rather than a path.
    assertRejected(BLUEPRINT.replace("\"sea_level\": 60", "\"sea_level\": -50"),
        OllamaWorldBlueprintDecoder.ErrorCode.INVALID_COMBINATION, "");
    // The repeated terrain key is rejected, so the decoder does not quietly keep one of the two
    // values.
    assertRejected(BLUEPRINT.replace("{\"terrain\": \"mountains\",", "{\"terrain\": \"mountains\", \"terrain\": \"flat\","),
        OllamaWorldBlueprintDecoder.ErrorCode.DUPLICATE_FIELD, "terrain");
    // Text before the JSON makes the whole reply MALFORMED_JSON with an empty field, unlike a
    // fence.
    assertRejected("Sure! " + BLUEPRINT, OllamaWorldBlueprintDecoder.ErrorCode.MALFORMED_JSON, "");
  }

  @Test
  void expansionModulesAreAllOrNothing() {
    // The pattern [^}]* stops at the first closing brace. That is enough here only because fauna
    // has no nested object. The trailing comma goes too, so the rest stays valid JSON.
    String withoutFauna = BLUEPRINT.replaceAll("\"fauna\": \\{[^}]*},", "");

    OllamaWorldBlueprintDecoder.DecodeResult result =
        OllamaWorldBlueprintDecoder.decode(withoutFauna, "desert", 7L);

    assertFalse(result.isSuccess());
    // Other errors may accompany this one; only the fauna MISSING_FIELD is required.
    assertTrue(result.errors().stream().anyMatch(error -> error.field().equals("fauna")
        && error.code() == OllamaWorldBlueprintDecoder.ErrorCode.MISSING_FIELD));
  }

  private static void assertRejected(
      String json, OllamaWorldBlueprintDecoder.ErrorCode code, String field) {
    OllamaWorldBlueprintDecoder.DecodeResult result =
        OllamaWorldBlueprintDecoder.decode(json, "desert", 7L);
    assertFalse(result.isSuccess(), json);
    List<OllamaWorldBlueprintDecoder.ValidationError> errors = result.errors();
    // The message supplier builds the expected-versus-actual text only when the assertion fails.
    assertTrue(
        errors.stream().anyMatch(error -> error.code() == code && error.field().equals(field)),
        () -> "expected " + code + " at '" + field + "' but got " + errors);
  }
}
