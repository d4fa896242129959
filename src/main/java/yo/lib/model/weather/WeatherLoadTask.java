/*
 * The task registers with WeatherManager and checks the cache. Unless ignoreLocalCache is set, a
 * cached model ends the task with no network use. Otherwise the request's URL is fetched on a new
 * thread and the body is parsed into a new ForecastWeatherModel. Any failure, including a non-200
 * status or bad JSON, is stored as an RsError with a null model, and putWeather keeps the old
 * model in that case. finish() runs after the store, so watchers find the cache already updated.
 */
package yo.lib.model.weather;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

import rs.lib.RsError;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.model.ForecastWeatherModel;

/** Loads a request from the server into the cache, unless the cache has a model for it. */
public final class WeatherLoadTask extends rs.lib.p.Task {
    private static final HttpClient ourClient = HttpClient.newHttpClient();
    private final WeatherRequest myRequest;

    public WeatherLoadTask(WeatherRequest request) {
        myRequest = request;
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }

    /** Leaves WeatherManager's running list, then finishes. */
    public void finish() {
        WeatherManager.geti().onTaskFinish(this);
        super.finish();
    }

    protected void doStart() {
        final WeatherManager manager = WeatherManager.geti();
        // Registering before the cache check means onNewTask also fires for a task that then
        // finishes at once from the cache.
        manager.onTaskStart(this);
        final WeatherCache cache = manager.getCache();
        if (!myRequest.ignoreLocalCache && cache.getEntity(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.getProviderId()).getWeatherModel() != null) {
            // A cache hit finishes on the caller's thread, before start() returns.
            finish();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                ForecastWeatherModel model = new ForecastWeatherModel();
                RsError error = null;
                try {
                    // With no URL set, geti() is null; the NullPointerException is caught below
                    // and stored as a load error.
                    String url = YoServer.geti().createWeatherUrl(myRequest);
                    HttpResponse<String> response = ourClient.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
                    if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode() + " for " + url);
                    model.readJson(new JSONObject(response.body()));
                } catch (Exception e) {
                    // Drops any partly read model, so putWeather keeps the model that is already
                    // cached.
                    model = null;
                    error = new RsError("weather load failed: " + e.getMessage());
                }
                cache.putWeather(myRequest, model, error);
                finish();
            }
        }, "WeatherLoadTask").start();
    }
}
