package standin.ollama;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Computes the assistant reply of one chat request: a single JSON object holding every property of
 * the requested schema. Values come from the player's prompt where it names them and otherwise
 * from a hash of the lowercased prompt and the field's JSON path, so the same prompt always gives
 * the same object. The cross-field rules stated in the system guidance are applied afterwards.
 */
final class BlueprintComposer {

  /** Placeable full blocks the stand-in may choose. */
  static final List<String> BLOCKS =
      Stream.of(
              "stone", "andesite", "granite", "diorite", "deepslate", "calcite", "tuff",
              "blackstone", "basalt", "netherrack", "end_stone", "sandstone", "red_sandstone",
              "smooth_stone", "smooth_sandstone", "cobblestone", "mossy_cobblestone", "bricks",
              "stone_bricks", "quartz_block", "obsidian", "crying_obsidian", "diamond_block",
              "gold_block", "iron_block", "emerald_block", "lapis_block", "coal_block",
              "netherite_block", "amethyst_block", "packed_ice", "blue_ice", "snow_block",
              "white_concrete", "gray_concrete", "light_gray_concrete", "black_concrete",
              "purpur_block", "glowstone", "sea_lantern", "shroomlight", "dirt", "moss_block",
              "red_nether_bricks", "nether_wart_block", "cut_copper", "polished_deepslate",
              "end_stone_bricks", "oak_planks", "terracotta", "prismarine")
          .map(name -> "minecraft:" + name)
          .toList();

  /** Block names in Russian; English names are derived from the ids themselves. */
  private static final Map<String, String> RUSSIAN_BLOCKS =
      Map.of("алмаз*", "minecraft:diamond_block", "золот*", "minecraft:gold_block",
          "обсидиан*", "minecraft:obsidian");

  /** Other words naming an enum value. A trailing '*' matches any word with that prefix. */
  private static final Map<String, List<String>> SYNONYMS =
      Map.ofEntries(
          Map.entry("dunes", List.of("desert", "dune", "sand", "пустын*")),
          Map.entry("desert", List.of("dune", "пустын*")),
          Map.entry("sand", List.of("desert", "dune", "пустын*")),
          Map.entry("floating_islands",
              List.of("floating", "sky island", "skyland", "летающ*", "парящ*")),
          Map.entry("frozen_wastes", List.of("frozen", "tundra", "ледян*")),
          Map.entry("ice", List.of("frozen", "icy", "лед", "лёд", "ледян*")),
          Map.entry("frozen", List.of("icy", "ice", "мороз*", "замерз*", "ледян*")),
          Map.entry("toxic", List.of("poison*", "ядовит*", "токсич*")),
          Map.entry("acid", List.of("toxic", "ядовит*", "токсич*", "кислот*")),
          Map.entry("lava", List.of("magma", "лав*")),
          Map.entry("volcanic", List.of("lava", "volcano*", "magma", "лав*", "вулкан*")),
          Map.entry("two_suns", List.of("twin sun", "дв* солнц*")),
          Map.entry("night", List.of("dark*", "ноч*")),
          Map.entry("low", List.of("weak", "низк*")),
          Map.entry("high", List.of("heavy", "strong", "высок*")),
          Map.entry("aquatic", List.of("fish*", "рыб*")),
          Map.entry("rain", List.of("rainy", "storm*", "дожд*")),
          Map.entry("snow", List.of("snowy", "снег*", "снеж*")));

  /** Bare adjectives that name a value only next to a word of their field, as in "low gravity". */
  private static final Set<String> QUALIFIERS =
      Set.of("low", "high", "normal", "none", "mixed", "deep", "shallow", "global", "tiny", "large", "giant");

  /** Further words for a path segment, used to read "giant creatures" or "no caves". */
  private static final Map<String, List<String>> SEGMENT_WORDS =
      Map.of(
          "fauna", List.of("creature*", "animal*", "mob", "monster*", "beast*", "живот*", "существ*"),
          "caves", List.of("cave", "cavern*", "пещер*"),
          "ocean", List.of("sea", "water", "океан*"),
          "gravity", List.of("гравитац*"),
          "city", List.of("town*", "cities", "город*"),
          "sky", List.of("небо", "небе", "небес*"));

  private static final List<String> CITY = List.of(
      "city", "cities", "town*", "metropol*", "megacit*", "skyscraper*", "город*", "мегаполис*");
  private static final List<String> ENDLESS =
      List.of("endless", "infinite", "boundless", "never ending", "бесконечн*", "безграничн*");
  private static final List<String> RECLAIMED =
      List.of("reclaim*", "overgrown", "nature", "jungle", "заросш*", "природ*");
  private static final List<String> FLOODED =
      List.of("flood*", "underwater", "submerged", "sunken", "затоп*");
  private static final List<String> OCEAN =
      List.of("ocean", "sea", "lake", "water", "flood*", "underwater", "submerged", "океан*", "озер*");
  private static final List<String> CAVES = List.of("cave", "cavern*", "пещер*");
  private static final List<String> CONNECTED = List.of(
      "connected", "interconnected", "linked", "network*", "связан*", "соединен*", "соединён*");
  /** Other words for the cave adjectives the guidance maps to size ranges. */
  private static final Map<String, String> CAVE_ADJECTIVES =
      Map.of("big", "large", "enormous", "huge", "massive", "huge", "gigantic", "huge",
          "vast", "huge", "little", "small", "огромн*", "huge", "гигантск*", "giant",
          "больш*", "large", "маленьк*", "small");

  private static final Pattern CAVE_RANGE =
      Pattern.compile("([a-z]+(?:/[a-z]+)*)=(\\d+(?:\\.\\d+)?)\\.\\.(\\d+(?:\\.\\d+)?)");
  private static final Pattern CONNECTIVITY = Pattern.compile("connectivity at least (\\d+(?:\\.\\d+)?)");
  private static final Pattern VEGETATION = Pattern.compile("vegetation at most (\\d+(?:\\.\\d+)?)");

  private final JsonObject schema;
  private final String guidance;
  private final String promptKey;
  private final Words words;
  private final List<String> namedBlocks;
  /** Paths whose value the prompt states; the rules change these last. */
  private final Set<String> stated = new HashSet<>();
  private int blockSlot;
  private JsonObject reply;

  private BlueprintComposer(JsonObject schema, String guidance, String prompt) {
    this.schema = schema;
    this.guidance = guidance.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    this.promptKey = prompt.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    this.words = new Words(promptKey);
    this.namedBlocks = namedBlocks();
  }

  /**
   * Builds the reply object for the given schema, guidance and prompt.
   *
   * @throws IllegalArgumentException if the schema uses a construct this stand-in cannot fill
   */
  static JsonObject compose(JsonObject schema, String guidance, String prompt) {
    BlueprintComposer composer = new BlueprintComposer(schema, guidance, prompt);
    composer.reply = composer.object("", schema, -1);
    composer.applyRules();
    return composer.reply;
  }

  // ---------------------------------------------------------------- schema walk

  private JsonElement value(String path, JsonObject node, int item) {
    String type = text(node, "type");
    List<String> choices = strings(node.get("enum"));
    if ("object".equals(type) || type == null && node.has("properties")) {
      return object(path, node, item);
    }
    if ("array".equals(type)) {
      return array(path, node);
    }
    if ("boolean".equals(type)) {
      return bool(path, node);
    }
    if (!choices.isEmpty() && (type == null || "string".equals(type))) {
      return new JsonPrimitive(chooseEnum(path, choices, item));
    }
    if ("string".equals(type)) {
      return new JsonPrimitive(node.has("pattern") ? block(path, item) : plainText(node));
    }
    if ("number".equals(type) || "integer".equals(type)) {
      return number(path, node, "integer".equals(type));
    }
    throw new IllegalArgumentException("format has an unsupported schema at '" + path + "'");
  }

  private JsonObject object(String path, JsonObject node, int item) {
    JsonObject properties = node.has("properties") && node.get("properties").isJsonObject()
        ? node.getAsJsonObject("properties") : new JsonObject();
    JsonObject result = new JsonObject();
    for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
      if (!property.getValue().isJsonObject()) {
        throw new IllegalArgumentException("format property '" + join(path, property.getKey()) + "' is not a schema");
      }
      result.add(property.getKey(), value(join(path, property.getKey()), property.getValue().getAsJsonObject(), item));
    }
    return result;
  }

  private JsonArray array(String path, JsonObject node) {
    if (!node.has("items") || !node.get("items").isJsonObject()) {
      throw new IllegalArgumentException("format array '" + path + "' has no item schema");
    }
    JsonObject items = node.getAsJsonObject("items");
    int minimum = (int) bound(node, "minItems", 0);
    int maximum = Math.max(minimum, (int) bound(node, "maxItems", minimum + 4));
    boolean ruledOut = words.ruledOut(segmentWords(path));
    int count = ruledOut ? minimum : minimum + index(path + "#count", maximum - minimum + 1);
    JsonArray result = new JsonArray();
    List<String> choices = strings(items.get("enum"));
    if (!choices.isEmpty()) {
      // Values the prompt names come first, in the order it names them; the hash fills the rest.
      List<String> chosen = new ArrayList<>(ruledOut ? List.of() : namedValues(path, choices));
      chosen = new ArrayList<>(chosen.subList(0, Math.min(chosen.size(), maximum)));
      if (!chosen.isEmpty()) {
        stated.add(path);
      }
      count = Math.max(count, chosen.size());
      boolean unique = node.has("uniqueItems") && node.get("uniqueItems").getAsBoolean();
      List<String> rest = new ArrayList<>(choices);
      rest.removeAll(chosen);
      rest.sort(Comparator.comparingLong(choice -> hash(path + "#" + choice)));
      for (int index = 0; chosen.size() < count && (!unique || index < rest.size()); index++) {
        chosen.add(unique ? rest.get(index) : choices.get(index(path + "[" + chosen.size() + "]", choices.size())));
      }
      chosen.forEach(result::add);
      return result;
    }
    // An array of objects holds at least one item per value the prompt names for them, such as
    // one procedural object per named shape.
    if (!ruledOut && items.has("properties") && items.get("properties").isJsonObject()) {
      for (Map.Entry<String, JsonElement> property : items.getAsJsonObject("properties").entrySet()) {
        if (property.getValue().isJsonObject()) {
          List<String> values = strings(property.getValue().getAsJsonObject().get("enum"));
          count = Math.max(count, Math.min(maximum, namedValues(path + "[0]." + property.getKey(), values).size()));
        }
      }
    }
    for (int index = 0; index < count; index++) {
      result.add(value(path + "[" + index + "]", items, index));
    }
    return result;
  }

  private String chooseEnum(String path, List<String> choices, int item) {
    List<String> named = namedValues(path, choices);
    if (named.isEmpty()) {
      return choices.get(index(path, choices.size()));
    }
    stated.add(path);
    return named.get(Math.max(item, 0) % named.size());
  }

  /** The enum values the prompt names for this field, in the order it names them. */
  private List<String> namedValues(String path, List<String> choices) {
    List<String> context = segmentWords(path);
    if (choices.contains("none") && words.ruledOut(context)) {
      return List.of("none");
    }
    TreeMap<Integer, String> byPosition = new TreeMap<>();
    for (String choice : choices) {
      List<String> phrases = new ArrayList<>();
      phrases.add(choice.replace('_', ' '));
      phrases.addAll(SYNONYMS.getOrDefault(choice, List.of()));
      for (String phrase : phrases) {
        for (int position : words.find(phrase, false)) {
          if (!QUALIFIERS.contains(choice) || words.near(position, context, 2)) {
            byPosition.putIfAbsent(position, choice);
            break;
          }
        }
      }
    }
    return byPosition.values().stream().distinct().toList();
  }

  private JsonPrimitive bool(String path, JsonObject node) {
    JsonElement choices = node.get("enum");
    if (choices != null && choices.isJsonArray() && choices.getAsJsonArray().size() == 1) {
      return new JsonPrimitive(choices.getAsJsonArray().get(0).getAsBoolean());
    }
    List<Integer> mentions = words.find(lastSegment(path).replace('_', ' '), true);
    if (!mentions.isEmpty()) {
      stated.add(path);
      return new JsonPrimitive(!words.negated(mentions.get(0)));
    }
    return new JsonPrimitive(unit(path) < 0.5);
  }

  private JsonPrimitive number(String path, JsonObject node, boolean integer) {
    double minimum = bound(node, "minimum", 0.0);
    double maximum = Math.max(minimum, bound(node, "maximum", minimum + 100.0));
    if (integer) {
      minimum = Math.ceil(minimum);
      maximum = Math.max(minimum, Math.floor(maximum));
    }
    Double measured = words.measurement(measurementPhrases(lastSegment(path)));
    double value;
    if (measured != null) {
      stated.add(path);
      value = measured;
    } else {
      double span = integer ? maximum - minimum + 1 : maximum - minimum;
      value = minimum + (integer ? Math.floor(unit(path) * span) : unit(path) * span);
    }
    value = clamp(integer ? Math.round(value) : round(value), minimum, maximum);
    return integer ? new JsonPrimitive((long) value) : new JsonPrimitive(value);
  }

  /** "maximum_floors" is also stated by "32 floors"; "sea_level" only by "sea level 80". */
  private static List<String> measurementPhrases(String name) {
    List<String> phrases = new ArrayList<>(List.of(name.replace('_', ' ')));
    for (String qualifier : List.of("minimum_", "maximum_", "average_")) {
      if (name.startsWith(qualifier) && name.length() > qualifier.length() + 2) {
        phrases.add(name.substring(qualifier.length()).replace('_', ' '));
      }
    }
    return phrases;
  }

  /**
   * The first block the prompt names fills the first block field and every block field inside an
   * array (the procedural objects' material); further named blocks fill the following fields.
   */
  private String block(String path, int item) {
    if (!namedBlocks.isEmpty()) {
      if (item >= 0) {
        stated.add(path);
        return namedBlocks.get(0);
      }
      if (blockSlot < namedBlocks.size()) {
        stated.add(path);
        return namedBlocks.get(blockSlot++);
      }
    }
    return BLOCKS.get(index(path, BLOCKS.size()));
  }

  private String plainText(JsonObject node) {
    int maximum = (int) bound(node, "maxLength", 64);
    String text = promptKey.isEmpty() ? "world" : promptKey;
    return text.substring(0, Math.min(text.length(), Math.max(1, maximum)));
  }

  /** Scans the prompt left to right and takes the longest block name at each word. */
  private List<String> namedBlocks() {
    Map<String, String> names = new LinkedHashMap<>(RUSSIAN_BLOCKS);
    for (String id : BLOCKS) {
      String name = id.substring(id.indexOf(':') + 1);
      names.put(name.replace('_', ' '), id);
      if (name.endsWith("_block")) {
        names.put(name.substring(0, name.length() - "_block".length()).replace('_', ' '), id);
      }
    }
    List<String> found = new ArrayList<>();
    for (int at = 0; at < words.size(); ) {
      String best = null;
      for (String name : names.keySet()) {
        if (words.matchesAt(at, name) && (best == null || Words.split(name).length > Words.split(best).length)) {
          best = name;
        }
      }
      if (best == null) {
        at++;
        continue;
      }
      if (!words.negated(at) && !found.contains(names.get(best))) {
        found.add(names.get(best));
      }
      at += Words.split(best).length;
    }
    return found;
  }

  // ---------------------------------------------------------------- cross-field rules

  private void applyRules() {
    verticality();
    gravity();
    city();
    oceanAndFauna();
    seaLevel();
    caves();
    celestial();
  }

  /** floor_y < base_y < ceiling_y with at least 32 blocks between floor and ceiling. */
  private void verticality() {
    put("verticality.ceiling_terrain", new JsonPrimitive(false));
    String floorPath = "verticality.floor_y";
    String ceilingPath = "verticality.ceiling_y";
    String basePath = "verticality.base_y";
    if (!has(floorPath) || !has(ceilingPath) || !has(basePath)) {
      return;
    }
    int floor = integer(floorPath);
    int ceiling = integer(ceilingPath);
    int base = integer(basePath);
    if (floor > ceiling && !stated.contains(floorPath) && !stated.contains(ceilingPath)) {
      int swap = floor;
      floor = ceiling;
      ceiling = swap;
    }
    if (ceiling - floor < 32) {
      if (stated.contains(ceilingPath) && !stated.contains(floorPath)) {
        floor = ceiling - 32;
      } else {
        ceiling = floor + 32;
      }
    }
    if (stated.contains(basePath)) {
      // A stated base widens the range rather than moving.
      if (base <= floor && !stated.contains(floorPath)) {
        floor = Math.max(-64, base - 1);
      }
      if (base >= ceiling && !stated.contains(ceilingPath)) {
        ceiling = Math.min(319, base + 1);
      }
    }
    if (base <= floor || base >= ceiling) {
      base = floor + 1 + index(basePath + "#fit", ceiling - floor - 1);
    }
    putInteger(floorPath, floor);
    putInteger(ceilingPath, ceiling);
    putInteger(basePath, base);
  }

  /** The gravity preset and the gravity multiplier must agree. */
  private void gravity() {
    String strengthPath = "rules.physics.gravity_strength";
    if (!has("gravity") || !has(strengthPath)) {
      return;
    }
    double strength = number(strengthPath);
    if (stated.contains(strengthPath)) {
      if (!stated.contains("gravity") && !"unstable".equals(text("gravity"))) {
        putEnum("gravity", strength < 1.0 ? "low" : strength > 1.0 ? "high" : "normal");
      }
      return;
    }
    switch (text("gravity")) {
      case "low" -> putNumber(strengthPath, 0.2 + unit(strengthPath + "#low") * 0.4);
      case "high" -> putNumber(strengthPath, 1.2 + unit(strengthPath + "#high") * 1.3);
      case "normal" -> putNumber(strengthPath, 1.0);
      default -> { }
    }
  }

  /** No city unless one is asked for; an endless city is a flat, full-coverage grid. */
  private void city() {
    if (!has("city.mode")) {
      return;
    }
    boolean asked = words.mentions(CITY);
    List<String> modes = enumValues("city.mode");
    String mode = !asked ? "none" : modes.contains("endless") ? "endless" : pickOther("city.mode", "none");
    putEnum("city.mode", mode);
    if (!asked) {
      putNumber("city.coverage", 0.0);
    } else if (guidance.contains("city.mode=endless") && words.mentions(ENDLESS)) {
      putEnum("city.layout", "grid");
      putNumber("city.coverage", 1.0);
      if (putEnum("terrain", "flat")) {
        stated.add("terrain");
      }
      Matcher cap = VEGETATION.matcher(guidance);
      if (cap.find() && has("vegetation") && !stated.contains("vegetation") && !words.mentions(RECLAIMED)) {
        double limit = Double.parseDouble(cap.group(1));
        if (number("vegetation") > limit) {
          putNumber("vegetation", unit("vegetation#city") * limit);
        }
      }
    }
    if (has("city.minimum_floors") && has("city.maximum_floors")
        && integer("city.maximum_floors") < integer("city.minimum_floors")) {
      if (stated.contains("city.maximum_floors") && !stated.contains("city.minimum_floors")) {
        putInteger("city.minimum_floors", integer("city.maximum_floors"));
      } else {
        putInteger("city.maximum_floors", integer("city.minimum_floors"));
      }
    }
  }

  /** An asked-for ocean exists; skyland oceans go with floating islands; aquatic fauna needs water. */
  private void oceanAndFauna() {
    String modePath = "ocean.mode";
    String fluidPath = "ocean.fluid";
    if (!has(modePath) || !has(fluidPath)) {
      return;
    }
    boolean floating = has("terrain") && "floating_islands".equals(text("terrain"));
    if (words.mentions(OCEAN) && "none".equals(text(modePath)) && !stated.contains(modePath)) {
      putEnum(modePath, floating ? "below_skylands" : pickOther(modePath, "none", "below_skylands"));
    }
    if (guidance.contains("below_skylands")) {
      if (floating && !"none".equals(text(modePath)) && !stated.contains(modePath)) {
        putEnum(modePath, "below_skylands");
      } else if (!floating && "below_skylands".equals(text(modePath))) {
        if (stated.contains(modePath) && !stated.contains("terrain")) {
          putEnum("terrain", "floating_islands");
        } else {
          putEnum(modePath, pickOther(modePath, "none", "below_skylands"));
        }
      }
    }
    if (guidance.contains("aquatic fauna") && has("fauna.mode") && has("fauna.body_plan")) {
      boolean aquaticMode = "aquatic".equals(text("fauna.mode"));
      boolean aquaticPlan = "aquatic".equals(text("fauna.body_plan"));
      boolean noOcean = "none".equals(text(modePath));
      boolean lava = "lava".equals(text(fluidPath));
      if ((aquaticMode || aquaticPlan) && (noOcean || lava)) {
        boolean faunaStated = aquaticMode && stated.contains("fauna.mode")
            || aquaticPlan && stated.contains("fauna.body_plan");
        boolean oceanStated = noOcean && stated.contains(modePath) || lava && stated.contains(fluidPath);
        if (oceanStated && !faunaStated) {
          if (aquaticMode) {
            putEnum("fauna.mode", pickOther("fauna.mode", "aquatic"));
          }
          if (aquaticPlan) {
            putEnum("fauna.body_plan", pickOther("fauna.body_plan", "aquatic"));
          }
        } else {
          if (noOcean) {
            putEnum(modePath, floating && enumValues(modePath).contains("below_skylands")
                ? "below_skylands" : pickOther(modePath, "none", "below_skylands"));
          }
          if (lava) {
            putEnum(fluidPath, "water");
          }
        }
      }
    }
    if ("lava".equals(text(fluidPath)) && !stated.contains("ocean.frozen_surface")) {
      put("ocean.frozen_surface", new JsonPrimitive(false));
    }
  }

  /** A non-none ocean's sea level lies inside the vertical range, under skylands or over a flooded city. */
  private void seaLevel() {
    String seaPath = "ocean.sea_level";
    if (!has(seaPath) || !has("ocean.mode") || "none".equals(text("ocean.mode"))
        || !has("verticality.floor_y") || !has("verticality.ceiling_y") || !has("verticality.base_y")) {
      return;
    }
    int floor = integer("verticality.floor_y");
    int ceiling = integer("verticality.ceiling_y");
    int base = integer("verticality.base_y");
    int sea = integer(seaPath);
    if (stated.contains(seaPath)) {
      // A stated sea level widens the range rather than moving.
      if (sea < floor && !stated.contains("verticality.floor_y")) {
        floor = sea;
      }
      if (sea > ceiling && !stated.contains("verticality.ceiling_y")) {
        ceiling = sea;
      }
      putInteger("verticality.floor_y", floor);
      putInteger("verticality.ceiling_y", ceiling);
    }
    sea = (int) clamp(sea, floor, ceiling);
    boolean flooded = guidance.contains("flooded city") && words.mentions(CITY) && words.mentions(FLOODED);
    if (!stated.contains(seaPath)) {
      if ("below_skylands".equals(text("ocean.mode")) && sea >= base) {
        sea = floor + index(seaPath + "#skylands", base - floor);
      }
      if (flooded && sea <= base) {
        sea = base + 1 + index(seaPath + "#flooded", Math.min(ceiling, base + 24) - base);
      }
    } else if (flooded && sea <= base && !stated.contains("verticality.base_y")) {
      // The sea level is stated, so the city's ground sinks below it instead.
      if (sea - floor < 2 && !stated.contains("verticality.floor_y")) {
        floor = Math.max(-64, sea - 16);
      }
      if (sea - floor >= 2) {
        base = floor + 1 + index("verticality.base_y#flooded", sea - floor - 1);
      }
      putInteger("verticality.floor_y", floor);
      putInteger("verticality.base_y", base);
    }
    putInteger(seaPath, sea);
  }

  /** Cave adjectives map to size ranges, connected caves are tunnels, and Y bounds are ordered. */
  private void caves() {
    String path = "rules.caves";
    if (!has(path + ".mode")) {
      return;
    }
    boolean asked = words.mentions(CAVES);
    double[] range = caveSizeRange();
    if (range != null && has(path + ".size") && !stated.contains(path + ".size")) {
      double size = range[0] + unit(path + ".size#adjective") * (range[1] - range[0]);
      putNumber(path + ".size", clamp(round(size), range[0], range[1]));
    }
    Matcher connectivity = CONNECTIVITY.matcher(guidance);
    if (connectivity.find() && nearCaves(CONNECTED)) {
      String mode = text(path + ".mode");
      if (!"tunnels".equals(mode) && !"mixed".equals(mode)) {
        putEnum(path + ".mode", unit(path + ".mode#connected") < 0.5 ? "tunnels" : "mixed");
      }
      double minimum = Double.parseDouble(connectivity.group(1));
      if (has(path + ".connectivity") && number(path + ".connectivity") < minimum) {
        putNumber(path + ".connectivity", minimum + unit(path + ".connectivity#connected") * (1.0 - minimum));
      }
    }
    String density = "verticality.cave_density";
    if (asked && "none".equals(text(path + ".mode")) && !stated.contains(path + ".mode")) {
      putEnum(path + ".mode", pickOther(path + ".mode", "none"));
    }
    if (asked && has(density) && !stated.contains(density) && number(density) < 0.3) {
      putNumber(density, 0.3 + unit(density + "#asked") * 0.7);
    }
    if (stated.contains(path + ".mode") && "none".equals(text(path + ".mode")) && !stated.contains(density)) {
      putNumber(density, 0.0);
    }
    String low = path + ".minimum_y";
    String high = path + ".maximum_y";
    if (has(low) && has(high) && has("verticality.floor_y")) {
      int floor = integer("verticality.floor_y");
      int ceiling = integer("verticality.ceiling_y");
      int minimum = integer(low);
      int maximum = integer(high);
      // Caves outside the generated range would never appear; draw them again inside it.
      if (!stated.contains(low) && (minimum < floor || minimum > ceiling)) {
        minimum = floor + index(low + "#fit", ceiling - floor + 1);
      }
      if (!stated.contains(high) && (maximum < floor || maximum > ceiling)) {
        maximum = floor + index(high + "#fit", ceiling - floor + 1);
      }
      putInteger(low, Math.min(minimum, maximum));
      putInteger(high, Math.max(minimum, maximum));
    }
  }

  /** The size range the guidance gives for the adjective nearest a cave word ("huge caves"). */
  private double[] caveSizeRange() {
    Map<String, double[]> ranges = new HashMap<>();
    Matcher matcher = CAVE_RANGE.matcher(guidance);
    while (matcher.find()) {
      for (String adjective : matcher.group(1).split("/")) {
        ranges.put(adjective,
            new double[] {Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3))});
      }
    }
    for (int position : caveMentions()) {
      for (String word : words.around(position, 3).values()) {
        String adjective = word;
        for (Map.Entry<String, String> synonym : CAVE_ADJECTIVES.entrySet()) {
          if (Words.same(word, synonym.getKey())) {
            adjective = synonym.getValue();
          }
        }
        if (ranges.containsKey(adjective)) {
          return ranges.get(adjective);
        }
      }
    }
    return null;
  }

  private boolean nearCaves(List<String> phrases) {
    return caveMentions().stream().anyMatch(position -> words.near(position, phrases, 3));
  }

  private List<Integer> caveMentions() {
    return CAVES.stream().flatMap(phrase -> words.find(phrase, false).stream()).sorted().toList();
  }

  /** A visible body needs a size of at least 0.25; two suns means sky=two_suns and suns=2. */
  private void celestial() {
    String path = "rules.celestial";
    for (String size : List.of(path + ".sun_size", path + ".moon_size")) {
      if (has(size) && number(size) < 0.25) {
        putNumber(size, 0.25 + unit(size + "#visible") * 0.75);
      }
    }
    if (has("sky") && has(path + ".suns")) {
      if ("two_suns".equals(text("sky")) && !stated.contains(path + ".suns")) {
        putInteger(path + ".suns", 2);
      } else if (stated.contains(path + ".suns") && integer(path + ".suns") == 2 && !stated.contains("sky")) {
        putEnum("sky", "two_suns");
      }
    }
  }

  // ---------------------------------------------------------------- reply and schema access

  private JsonObject parentOf(JsonObject root, String path) {
    JsonObject current = root;
    String[] segments = path.split("\\.");
    for (int index = 0; index < segments.length - 1; index++) {
      JsonElement next = current.get(segments[index]);
      if (next == null || !next.isJsonObject()) {
        return null;
      }
      current = next.getAsJsonObject();
    }
    return current;
  }

  private JsonElement get(String path) {
    JsonObject parent = parentOf(reply, path);
    return parent == null ? null : parent.get(lastSegment(path));
  }

  private boolean has(String path) {
    JsonElement element = get(path);
    return element != null && element.isJsonPrimitive();
  }

  private String text(String path) {
    return get(path).getAsString();
  }

  private double number(String path) {
    return get(path).getAsDouble();
  }

  private int integer(String path) {
    return get(path).getAsInt();
  }

  /** Replaces an existing value; fields the schema did not ask for are never added. */
  private void put(String path, JsonElement value) {
    if (has(path)) {
      parentOf(reply, path).add(lastSegment(path), value);
    }
  }

  private void putInteger(String path, long value) {
    JsonObject node = schemaAt(path);
    double bounded = node == null ? value : clamp(value, bound(node, "minimum", value), bound(node, "maximum", value));
    put(path, new JsonPrimitive((long) bounded));
  }

  private void putNumber(String path, double value) {
    JsonObject node = schemaAt(path);
    double rounded = round(value);
    put(path, new JsonPrimitive(node == null ? rounded
        : clamp(rounded, bound(node, "minimum", rounded), bound(node, "maximum", rounded))));
  }

  /** Sets an enum value if the schema allows it; returns whether it did. */
  private boolean putEnum(String path, String value) {
    if (!has(path) || !enumValues(path).contains(value)) {
      return false;
    }
    put(path, new JsonPrimitive(value));
    return true;
  }

  /** A hash-chosen enum value other than the excluded ones (the current value if none is left). */
  private String pickOther(String path, String... excluded) {
    List<String> choices = new ArrayList<>(enumValues(path));
    choices.removeAll(List.of(excluded));
    return choices.isEmpty() ? text(path) : choices.get(index(path + "#other", choices.size()));
  }

  private List<String> enumValues(String path) {
    JsonObject node = schemaAt(path);
    return node == null ? List.of() : strings(node.get("enum"));
  }

  private JsonObject schemaAt(String path) {
    JsonObject node = schema;
    for (String segment : path.split("\\.")) {
      JsonElement properties = node.get("properties");
      if (properties == null || !properties.isJsonObject()) {
        return null;
      }
      JsonElement next = properties.getAsJsonObject().get(segment);
      if (next == null || !next.isJsonObject()) {
        return null;
      }
      node = next.getAsJsonObject();
    }
    return node;
  }

  private static List<String> segmentWords(String path) {
    List<String> result = new ArrayList<>();
    for (String segment : path.split("[.\\[\\]0-9]+")) {
      if (segment.isEmpty() || segment.equals("rules") || segment.equals("mode")) {
        continue;
      }
      result.add(segment.replace('_', ' '));
      result.addAll(SEGMENT_WORDS.getOrDefault(segment, List.of()));
    }
    return result;
  }

  private static List<String> strings(JsonElement element) {
    List<String> result = new ArrayList<>();
    if (element != null && element.isJsonArray()) {
      for (JsonElement value : element.getAsJsonArray()) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
          result.add(value.getAsString());
        }
      }
    }
    return result;
  }

  private static String text(JsonObject node, String key) {
    JsonElement value = node.get(key);
    return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
        ? value.getAsString() : null;
  }

  private static double bound(JsonObject node, String key, double fallback) {
    JsonElement value = node.get(key);
    return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
        ? value.getAsDouble() : fallback;
  }

  private static String join(String path, String name) {
    return path.isEmpty() ? name : path + "." + name;
  }

  private static String lastSegment(String path) {
    return path.substring(path.lastIndexOf('.') + 1).replaceAll("\\[\\d+]$", "");
  }

  private static double clamp(double value, double minimum, double maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  private static double round(double value) {
    return Math.round(value * 100.0) / 100.0;
  }

  // ---------------------------------------------------------------- prompt hash

  /** FNV-1a over the prompt and key, finished with the SplitMix64 mixer. */
  private long hash(String key) {
    long hash = 0xcbf29ce484222325L;
    for (byte part : (promptKey + '\u0000' + key).getBytes(StandardCharsets.UTF_8)) {
      hash = (hash ^ (part & 0xff)) * 0x100000001b3L;
    }
    hash = (hash ^ (hash >>> 30)) * 0xbf58476d1ce4e5b9L;
    hash = (hash ^ (hash >>> 27)) * 0x94d049bb133111ebL;
    return hash ^ (hash >>> 31);
  }

  /** A value in [0, 1) fixed by the prompt and key. */
  private double unit(String key) {
    return (hash(key) >>> 11) * 0x1.0p-53;
  }

  /** An index in [0, size) fixed by the prompt and key. */
  private int index(String key, int size) {
    return Math.min(size - 1, (int) (unit(key) * size));
  }

  // ---------------------------------------------------------------- prompt words

  /** The prompt as lowercase words and numbers, with loose matching of phrases. */
  private static final class Words {
    private static final Pattern TOKEN = Pattern.compile("\\p{L}+|-?\\d+(?:\\.\\d+)?");
    private static final Set<String> NEGATIONS = Set.of("no", "not", "without", "non", "нет", "без", "не");
    private static final Set<String> FILLERS = Set.of("of", "is", "at", "to", "about", "around", "equal", "equals");
    private static final Set<String> UNITS = Set.of("block", "blocks");
    private static final Map<String, Integer> NUMBER_WORDS =
        Map.ofEntries(
            Map.entry("zero", 0), Map.entry("one", 1), Map.entry("two", 2), Map.entry("three", 3),
            Map.entry("four", 4), Map.entry("five", 5), Map.entry("six", 6), Map.entry("seven", 7),
            Map.entry("eight", 8), Map.entry("nine", 9), Map.entry("ten", 10), Map.entry("один", 1),
            Map.entry("одна", 1), Map.entry("два", 2), Map.entry("две", 2), Map.entry("три", 3),
            Map.entry("четыре", 4));

    private final List<String> tokens = new ArrayList<>();

    Words(String text) {
      Matcher matcher = TOKEN.matcher(text);
      while (matcher.find()) {
        tokens.add(matcher.group());
      }
    }

    int size() {
      return tokens.size();
    }

    static String[] split(String phrase) {
      return phrase.trim().split("[ _]+");
    }

    /** Plural and singular forms match: "towers" ~ "tower", "arches" ~ "arch". */
    static String stem(String word) {
      if (word.length() > 4 && word.matches(".*(ch|sh|x)es")) {
        return word.substring(0, word.length() - 2);
      }
      if (word.length() > 3 && word.endsWith("s") && !word.endsWith("ss")) {
        return word.substring(0, word.length() - 1);
      }
      return word;
    }

    static boolean same(String token, String pattern) {
      return pattern.endsWith("*")
          ? token.startsWith(pattern.substring(0, pattern.length() - 1))
          : stem(token).equals(stem(pattern));
    }

    boolean matchesAt(int at, String phrase) {
      String[] parts = split(phrase);
      if (at < 0 || at + parts.length > tokens.size()) {
        return false;
      }
      for (int offset = 0; offset < parts.length; offset++) {
        if (!same(tokens.get(at + offset), parts[offset])) {
          return false;
        }
      }
      return true;
    }

    /** Positions of the phrase, optionally including negated ones ("no caves"). */
    List<Integer> find(String phrase, boolean includeNegated) {
      List<Integer> positions = new ArrayList<>();
      for (int at = 0; at < tokens.size(); at++) {
        if (matchesAt(at, phrase) && (includeNegated || !negated(at))) {
          positions.add(at);
        }
      }
      return positions;
    }

    boolean mentions(Collection<String> phrases) {
      return phrases.stream().anyMatch(phrase -> !find(phrase, false).isEmpty());
    }

    /** Whether a phrase is negated: "no caves", "without any ocean", "без пещер". */
    boolean negated(int at) {
      return at >= 1 && NEGATIONS.contains(tokens.get(at - 1))
          || at >= 2 && NEGATIONS.contains(tokens.get(at - 2));
    }

    /** Whether the prompt rules a feature out by negating one of its words. */
    boolean ruledOut(Collection<String> phrases) {
      return phrases.stream().anyMatch(phrase -> find(phrase, true).stream().anyMatch(this::negated));
    }

    boolean near(int at, Collection<String> phrases, int distance) {
      return phrases.stream()
          .flatMap(phrase -> find(phrase, true).stream())
          .anyMatch(position -> position != at && Math.abs(position - at) <= distance);
    }

    /** Words within the distance of a position, nearest first. */
    Map<Integer, String> around(int at, int distance) {
      Map<Integer, String> result = new LinkedHashMap<>();
      for (int step = 1; step <= distance; step++) {
        for (int position : new int[] {at - step, at + step}) {
          if (position >= 0 && position < tokens.size()) {
            result.put(position, tokens.get(position));
          }
        }
      }
      return result;
    }

    /**
     * A number stated next to one of the phrases: "sea level 80", "sea level of 80", "32 floors",
     * "two suns". Returns null when there is none.
     */
    Double measurement(List<String> phrases) {
      for (String phrase : phrases) {
        for (int at : find(phrase, true)) {
          int after = at + split(phrase).length;
          while (after < tokens.size() && FILLERS.contains(tokens.get(after))) {
            after++;
          }
          Double number = numberAt(after);
          if (number == null) {
            int before = at - 1;
            while (before >= 0 && UNITS.contains(tokens.get(before))) {
              before--;
            }
            number = numberAt(before);
          }
          if (number != null) {
            return number;
          }
        }
      }
      return null;
    }

    private Double numberAt(int at) {
      if (at < 0 || at >= tokens.size()) {
        return null;
      }
      String token = tokens.get(at);
      if (NUMBER_WORDS.containsKey(token)) {
        return (double) NUMBER_WORDS.get(token);
      }
      return token.matches("-?\\d+(?:\\.\\d+)?") ? Double.valueOf(token) : null;
    }
  }
}
