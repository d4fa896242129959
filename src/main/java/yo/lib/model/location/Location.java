/*
 * Holds one location: its id, its LocationInfo, the LocationManager that resolves ids, and the
 * ThreadController its work runs on. getResolvedId() passes the id through the manager, so for the
 * geo id it returns whatever id the manager last received, possibly null. name starts as the
 * info's name but is a public field. dispose() only sets a volatile flag that any thread can read
 * through isDisposed().
 */
package yo.lib.model.location;

import yo.lib.model.weather.WeatherManager;

public final class Location {
    public String name;
    public String clientItem;
    private final LocationManager myManager;
    private final String myId;
    private final LocationInfo myInfo;
    private final rs.lib.q.ThreadController myThreadController;
    private volatile boolean myIsDisposed;

    /** The id may be null; LocationManager.GEO_ID makes the geo location. */
    public Location(LocationManager manager, String id, LocationInfo info, rs.lib.q.ThreadController threadController) {
        myManager = manager;
        myId = id;
        myInfo = info;
        myThreadController = threadController;
        name = info.getName();
    }

    public String getId() {
        return myId;
    }

    public String getResolvedId() {
        return myManager.resolveId(myId);
    }

    public boolean isGeoLocation() {
        return LocationManager.GEO_ID.equals(myId);
    }

    public LocationManager getManager() {
        return myManager;
    }

    public LocationInfo getInfo() {
        return myInfo;
    }

    public rs.lib.q.ThreadController getThreadController() {
        return myThreadController;
    }

    /**
     * Ignores this location and returns WeatherManager's default provider for the request type, or
     * null.
     */
    public String resolveProviderId(String requestId) {
        return WeatherManager.geti().getProviderId(requestId);
    }

    public void dispose() {
        myIsDisposed = true;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }
}
