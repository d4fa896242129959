/*
 * Immutable name and time zone of a location. The offset is a float, so a fractional-hour zone
 * such as 5.5 can be held.
 */
package yo.lib.model.location;

public final class LocationInfo {
    private final String myName;
    private final float myTimeZone;

    public LocationInfo(String name, float timeZone) {
        myName = name;
        myTimeZone = timeZone;
    }

    public String getName() {
        return myName;
    }

    /** Hours from GMT. */
    public float getTimeZone() {
        return myTimeZone;
    }
}
