/*
 * Weather link of a URL, a text and a short text, read from and written to a JSON object under
 * keys of the same names.
 */
package yo.lib.mp.model.weather.part;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtil;

public final class WeatherLink {
    private String url;
    private String text;
    private String shortText;

    public final String getText() {
        return this.text;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * Each of the three fields is taken from the JSON key of the same name.
     */
    public final void readJson(JsonObject jsonObject) {
        if (jsonObject == null) {
            this.url = null;
            this.text = null;
            this.shortText = null;
        }
        this.url = JsonUtil.getString(jsonObject, "url");
        this.text = JsonUtil.getString(jsonObject, "text");
        this.shortText = JsonUtil.getString(jsonObject, "shortText");
    }

    public final void setText(String str) {
        this.text = str;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    /**
     * LinkedHashMap keeps insertion order, so the output always lists url, text and shortText in
     * that order.
     */
    public final JsonObject toJsonObject() {
        LinkedHashMap<String, JsonElement> linkedHashMap = new LinkedHashMap<>();
        JsonUtil.put(linkedHashMap, "url", this.url);
        JsonUtil.put(linkedHashMap, "text", this.text);
        JsonUtil.put(linkedHashMap, "shortText", this.shortText);
        return new JsonObject(linkedHashMap);
    }

    @Override
    public String toString() {
        // Nulls print as null inside the quotes.
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
    }
}
