/*
 * Process-wide singleton that owns the in-memory WeatherCache, the list of load tasks now running,
 * and the default provider for each request type. WeatherLoadTask adds itself on start and removes
 * itself in finish(). This lets findWeatherTask, and WeatherUpdater through it, avoid a second
 * load of a request that is already in flight. setProviderId itself only updates the map and
 * dispatches a "change" event on onProviderChange.
 */
package yo.lib.model.weather;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.g.Signal;
import rs.lib.util.StringUtil;
import yo.lib.model.weather.cache.WeatherCache;

public final class WeatherManager {
    private static final WeatherManager ourInstance = new WeatherManager();
    /** Dispatches a RsTaskEvent for each load task that starts. */
    public final Signal onNewTask = new Signal();
    public final Signal onProviderChange = new Signal();
    private final WeatherCache myCache = new WeatherCache();
    private final List<WeatherLoadTask> myRunningTasks = new CopyOnWriteArrayList<WeatherLoadTask>();
    private final Map<String, String> myProviderIds = new ConcurrentHashMap<String, String>();

    public static WeatherManager geti() {
        return ourInstance;
    }

    public WeatherCache getCache() {
        return myCache;
    }

    /** The running load task for that request, or null. */
    public WeatherLoadTask findWeatherTask(String locationId, String requestId, String providerId) {
        for (WeatherLoadTask task : myRunningTasks) {
            WeatherRequest r = task.getRequest();
            // All three ids must match, with null equal only to null, so a request with no
            // provider matches only tasks with no provider.
            if (StringUtil.equal(r.getLocationId(), locationId) && StringUtil.equal(r.getRequestId(), requestId) && StringUtil.equal(r.getProviderId(), providerId)) return task;
        }
        return null;
    }

    void onTaskStart(WeatherLoadTask task) {
        myRunningTasks.add(task);
        onNewTask.dispatch(new rs.lib.p.RsTaskEvent(task));
    }

    void onTaskFinish(WeatherLoadTask task) {
        myRunningTasks.remove(task);
    }

    /** The default provider for a request type, or null for the server's choice. */
    public String getProviderId(String requestId) {
        return myProviderIds.get(requestId);
    }

    public void setProviderId(String requestId, String providerId) {
        // A null provider removes the entry, so getProviderId returns null again and the server
        // chooses.
        if (providerId == null) myProviderIds.remove(requestId);
        else myProviderIds.put(requestId, providerId);
        onProviderChange.dispatch(new rs.lib.g.TypedEvent("change", this));
    }
}
