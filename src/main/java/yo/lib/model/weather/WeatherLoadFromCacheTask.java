/*
 * Asks the cache for the request's entity and finishes on the cache's own thread. getEntity() is
 * null until then. The entity may be a new one with no model when the cache holds nothing for the
 * request.
 */
package yo.lib.model.weather;

import yo.lib.model.weather.cache.WeatherCacheEntity;

/** Reads the request's entity from the cache. */
public final class WeatherLoadFromCacheTask extends rs.lib.p.Task {
    private final WeatherRequest myRequest;
    private WeatherCacheEntity myEntity;

    public WeatherLoadFromCacheTask(WeatherRequest request) {
        myRequest = request;
    }

    protected void doStart() {
        WeatherManager.geti().getCache().asyncRequestEntity(myRequest, new WeatherCacheEntity.Callback() {
            public void run(WeatherCacheEntity entity) {
                myEntity = entity;
                finish();
            }
        });
    }

    public WeatherCacheEntity getEntity() {
        return myEntity;
    }
}
