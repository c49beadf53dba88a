// Stand-in for the game's net.minecraft.advancements.Criterion (not served by any registry).
package net.minecraft.advancements;

import com.google.gson.JsonObject;

/** An advancement criterion: a trigger and its conditions, kept as the JSON it is written as. */
public final class Criterion {
    private final String trigger;
    private final JsonObject conditions;

    public Criterion(String trigger, JsonObject conditions) {
        this.trigger = trigger;
        this.conditions = conditions;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("trigger", trigger);
        json.add("conditions", conditions.deepCopy());
        return json;
    }
}
