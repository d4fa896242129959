/*
 * Holds a forecast parsed from server JSON: points in the JSON's order, each linked to its
 * successor, plus the provider id, update time, finish time and provider link.
 */
package yo.lib.model.weather.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.part.WeatherLink;

public final class ForecastWeatherModel {
    public List<WeatherPoint> points = new ArrayList<WeatherPoint>();
    public String providerId;
    public WeatherLink link = new WeatherLink();
    public long finish;
    private long myUpdateTime;

    public long getUpdateTime() {
        return myUpdateTime;
    }

    /** Reads the JSON that README.md shows; each point is linked to the next. */
    public void readJson(JSONObject json) {
        // With a null default, providerId stays null when the key is absent.
        providerId = json.optString("providerId", null);
        myUpdateTime = readTime(json, "updateTime");
        finish = readTime(json, "finish");
        // link.url is required. getJSONObject and getString throw when it is missing, and
        // WeatherLoadTask turns that into a load error.
        link = new WeatherLink(json.getJSONObject("link").getString("url"));
        JSONArray array = json.getJSONArray("points");
        WeatherPoint next = null;
        // Walks the array backwards so each new point can take the point after it, already built,
        // and add(0, ...) restores the JSON order. For three items: item 2 gets next null, item 1
        // gets item 2, item 0 gets item 1.
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject item = array.getJSONObject(i);
            MomentWeather weather = new MomentWeather();
            weather.temperature.setValue(item.getFloat("temperature"));
            next = new WeatherPoint(readTime(item, "start"), readTime(item, "end"), weather, next);
            points.add(0, next);
        }
    }

    private static long readTime(JSONObject json, String key) {
        // A missing time reads as 0, which TimeUtil.isMissing reports as missing.
        return json.has(key) ? Instant.parse(json.getString(key)).toEpochMilli() : 0;
    }
}
