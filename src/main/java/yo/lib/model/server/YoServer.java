/*
 * Builds weather request URLs from one base URL held in a volatile singleton. setUrl replaces the
 * singleton, and a null URL clears it.
 */
package yo.lib.model.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import yo.lib.model.weather.WeatherRequest;

/** The weather server's address; geti() is null until setUrl() is called. */
public final class YoServer {
    private static volatile YoServer ourInstance;
    private final String myUrl;

    private YoServer(String url) {
        myUrl = url;
    }

    public static YoServer geti() {
        return ourInstance;
    }

    public static void setUrl(String url) {
        ourInstance = url == null ? null : new YoServer(url);
    }

    public String createWeatherUrl(WeatherRequest r) {
        // Each value is form-encoded as UTF-8; for example, location "a b" becomes location=a+b.
        String url = myUrl + "/weather?location=" + encode(r.getLocationId()) + "&request=" + encode(r.getRequestId());
        // Optional parameters are added only when set, in this order: provider, ignoreCache,
        // client.
        if (r.getProviderId() != null) url += "&provider=" + encode(r.getProviderId());
        if (r.ignoreServerCache) url += "&ignoreCache=true";
        if (r.clientItem != null) url += "&client=" + encode(r.clientItem);
        return url;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
