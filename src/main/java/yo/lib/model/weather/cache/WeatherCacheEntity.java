package yo.lib.model.weather.cache;

import rs.lib.RsError;
import yo.lib.model.weather.model.ForecastWeatherModel;

/** What the cache holds for one location id, request type and provider. */
public final class WeatherCacheEntity {
    private final String myLocationId;
    private final String myRequestId;
    private final String myProviderId;
    private ForecastWeatherModel myWeatherModel;
    RsError myError;

    public WeatherCacheEntity(String locationId, String requestId, String providerId) {
        myLocationId = locationId;
        myRequestId = requestId;
        myProviderId = providerId;
    }

    /** A copy that shares the model. */
    public static WeatherCacheEntity clone(WeatherCacheEntity entity) {
        WeatherCacheEntity copy = new WeatherCacheEntity(entity.myLocationId, entity.myRequestId, entity.myProviderId);
        copy.myWeatherModel = entity.myWeatherModel;
        copy.myError = entity.myError;
        return copy;
    }

    public String getLocationId() {
        return myLocationId;
    }

    public ForecastWeatherModel getWeatherModel() {
        return myWeatherModel;
    }

    public void setWeatherModel(ForecastWeatherModel weatherModel) {
        myWeatherModel = weatherModel;
    }

    /** The error of the last load, or null. */
    public RsError getError() {
        return myError;
    }

    public interface Callback {
        void run(WeatherCacheEntity entity);
    }
}
