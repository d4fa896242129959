package yo.lib.model.location;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public final class LocationManager {
    /** The id of the geo location, the one that follows the device. */
    public static final String GEO_ID = "#geo";
    private volatile String myGeoResolvedId;
    private final Set<String> myTransientIds = new CopyOnWriteArraySet<String>();

    /** Takes the id that the device's location detection resolved the geo location to. */
    public void setGeoResolvedId(String id) {
        myGeoResolvedId = id;
        if (id != null) myTransientIds.add(id);
    }

    public String resolveId(String id) {
        return GEO_ID.equals(id) ? myGeoResolvedId : id;
    }

    /** A request for the resolved id, with WeatherManager's default provider when providerId is null. */
    public WeatherRequest createWeatherRequest(String locationId, String requestId, String providerId) {
        if (providerId == null) providerId = WeatherManager.geti().getProviderId(requestId);
        return new WeatherRequest(resolveId(locationId), requestId, providerId);
    }

    /**
     * Calls back with the resolved id's entity when it has a model; else, when canUseOtherIds, with
     * the most recently updated one with a model among the other transient ids, if any.
     */
    public void findBestTransientWeatherEntity(final boolean canUseOtherIds, final String requestId, final WeatherCacheEntity.Callback callback) {
        final WeatherCache cache = WeatherManager.geti().getCache();
        final WeatherRequest request = createWeatherRequest(GEO_ID, requestId, null);
        cache.asyncRequestEntity(request, new WeatherCacheEntity.Callback() {
            public void run(WeatherCacheEntity entity) {
                if (entity.getWeatherModel() == null && canUseOtherIds) {
                    for (String id : myTransientIds) {
                        WeatherCacheEntity other = cache.getEntity(id, requestId, request.getProviderId());
                        if (other.getWeatherModel() == null) continue;
                        if (entity.getWeatherModel() == null || other.getWeatherModel().getUpdateTime() > entity.getWeatherModel().getUpdateTime()) entity = other;
                    }
                }
                callback.run(entity);
            }
        });
    }
}
