/*
 * Reloads one request on a repeating Timer. run(true) loads at once and restarts the timer,
 * run(false) only stops it, and each tick calls load() on the shared timer thread. A load is
 * skipped when no request is set or WeatherManager already runs a task for the same ids. Each load
 * sets ignoreLocalCache on the shared request, so every load made here goes to the server. After
 * dispose(), run(true) does nothing.
 */
package yo.lib.model.weather;

import rs.lib.g.Event;
import rs.lib.g.EventListener;
import rs.lib.util.Timer;
import yo.lib.model.location.Location;

/** While running, loads its request from the server at once and then every 30 minutes. */
public final class WeatherUpdater {
    private static final long INTERVAL_MS = 30 * 60 * 1000L;
    public String name;
    private WeatherRequest myRequest;
    private final Timer myTimer = new Timer(INTERVAL_MS, 0);
    private boolean myIsDisposed;

    public WeatherUpdater(Location location) {
        myTimer.onTick.add(new EventListener<Event>() {
            public void onEvent(Event e) {
                load();
            }
        });
    }

    public void setRequest(WeatherRequest request) {
        myRequest = request;
    }

    public void run(boolean b) {
        myTimer.stop();
        if (!b || myIsDisposed) return;
        load();
        myTimer.start();
    }

    public void dispose() {
        myIsDisposed = true;
        myTimer.stop();
    }

    private void load() {
        WeatherRequest r = myRequest;
        if (r == null || WeatherManager.geti().findWeatherTask(r.getLocationId(), r.getRequestId(), r.getProviderId()) != null) return;
        r.ignoreLocalCache = true;
        new WeatherLoadTask(r).start();
    }
}
