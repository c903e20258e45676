// Stand-in for DataFixerUpper's JsonOps: reads gson trees.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement getField(JsonElement input, String name) {
        // Null here, where the library's get returns an error DataResult.
        return input != null && input.isJsonObject() ? input.getAsJsonObject().get(name) : null;
    }
}
