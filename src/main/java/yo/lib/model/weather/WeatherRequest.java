/*
 * Identifies one weather load by location id, request type and provider, all fixed at
 * construction. The public fields are mutable and change how the load runs: ignoreLocalCache skips
 * the cache check, while ignoreServerCache and clientItem become URL parameters.
 */
package yo.lib.model.weather;

public final class WeatherRequest {
    public boolean ignoreLocalCache;
    public boolean ignoreServerCache;
    public String clientItem;
    private final String myLocationId;
    private final String myRequestId;
    private final String myProviderId;

    public WeatherRequest(String locationId, String requestId, String providerId) {
        myLocationId = locationId;
        myRequestId = requestId;
        myProviderId = providerId;
    }

    public String getLocationId() {
        return myLocationId;
    }

    /** "forecast" or "nowcasting". */
    public String getRequestId() {
        return myRequestId;
    }

    public String getProviderId() {
        return myProviderId;
    }
}
