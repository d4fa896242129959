/*
 * Keeps one WeatherCacheEntity per location id, request type and provider in a concurrent map,
 * with a ThreadController of its own for asynchronous reads. Reads never return null: a missing
 * key yields a new empty entity that is not stored. putWeather replaces the stored entity with a
 * changed copy rather than changing it, so an entity a caller already holds keeps its fields. It
 * then dispatches onWeatherChange.
 */
package yo.lib.model.weather.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.RsError;
import rs.lib.g.Signal;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.ForecastWeatherModel;

/** The local weather cache, in memory. */
public final class WeatherCache {
    public final Signal onWeatherChange = new Signal();
    private final Map<String, WeatherCacheEntity> myEntities = new ConcurrentHashMap<String, WeatherCacheEntity>();
    private final rs.lib.q.ThreadController myThreadController = new rs.lib.q.ThreadController("WeatherCache");

    /** Calls back on the cache's thread with the request's entity. */
    public void asyncRequestEntity(final WeatherRequest request, final WeatherCacheEntity.Callback callback) {
        myThreadController.post(new Runnable() {
            public void run() {
                callback.run(getEntity(request.getLocationId(), request.getRequestId(), request.getProviderId()));
            }
        });
    }

    /** The entity held, or a new one with no model. */
    public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId) {
        // Keys join the three ids with slashes, so a null provider becomes the text "null", as in
        // paris/forecast/null.
        WeatherCacheEntity entity = myEntities.get(key(locationId, requestId, providerId));
        return entity != null ? entity : new WeatherCacheEntity(locationId, requestId, providerId);
    }

    /** Stores a load result; an error leaves the old model in place. */
    public void putWeather(WeatherRequest r, ForecastWeatherModel model, RsError error) {
        // Starts from the stored entity, so a failed load with a null model keeps the previous
        // model and only records the error.
        WeatherCacheEntity entity = WeatherCacheEntity.clone(getEntity(r.getLocationId(), r.getRequestId(), r.getProviderId()));
        if (model != null) entity.setWeatherModel(model);
        // Set even when null, so a successful load clears an earlier error.
        entity.myError = error;
        myEntities.put(key(r.getLocationId(), r.getRequestId(), r.getProviderId()), entity);
        // Listeners run on the thread that called putWeather, which for WeatherLoadTask is its own
        // network thread.
        onWeatherChange.dispatch(new WeatherChangeEvent(r.getLocationId(), r.getRequestId()));
    }

    private static String key(String locationId, String requestId, String providerId) {
        return locationId + "/" + requestId + "/" + providerId;
    }

    /**
     * Names the location and request type of the stored entity, but not its provider.
     */
    public static final class WeatherChangeEvent extends rs.lib.g.Event {
        public final String locationId;
        public final String requestId;

        public WeatherChangeEvent(String locationId, String requestId) {
            this.locationId = locationId;
            this.requestId = requestId;
        }
    }
}
