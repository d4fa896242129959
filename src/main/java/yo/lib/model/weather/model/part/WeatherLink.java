package yo.lib.model.weather.model.part;

/** Link to the provider's page for the forecast. */
public final class WeatherLink {
    private final String myUrl;

    public WeatherLink() {
        this(null);
    }

    public WeatherLink(String url) {
        myUrl = url;
    }

    public String getUrl() {
        return myUrl;
    }
}
