/*
 * Points form a singly linked chain: ForecastWeatherModel builds them from last to first, so each
 * point holds the one after it. The copy constructor shares the weather and the next point. Moving
 * a copy's start with setStart therefore leaves the original point and the rest of the chain as
 * they were.
 */
package yo.lib.model.location.weather;

import rs.lib.time.TimeUtil;
import yo.lib.model.weather.model.MomentWeather;

/** The weather of one forecast interval. */
public final class WeatherPoint {
    private long myStart;
    private final long myEnd;
    private final MomentWeather myWeather;
    private final WeatherPoint myNext;

    public WeatherPoint(long start, long end, MomentWeather weather, WeatherPoint next) {
        myStart = start;
        myEnd = end;
        myWeather = weather;
        myNext = next;
    }

    public WeatherPoint(WeatherPoint point) {
        this(point.myStart, point.myEnd, point.myWeather, point.myNext);
    }

    public long getStart() {
        return myStart;
    }

    public void setStart(long start) {
        myStart = start;
    }

    public long getEnd() {
        return myEnd;
    }

    public MomentWeather getWeather() {
        return myWeather;
    }

    /** The next point of the model, or null for the last one. */
    public WeatherPoint getNext() {
        return myNext;
    }

    /**
     * Start and end as ISO-8601 UTC instants, without the weather.
     */
    public String toStringShallow() {
        return TimeUtil.format(myStart) + " - " + TimeUtil.format(myEnd);
    }

    public String toString() {
        return toStringShallow() + ", " + myWeather;
    }
}
