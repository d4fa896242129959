/*
 * Weather at one moment. It holds only a temperature, a YoNumber whose value toString prints.
 */
package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoNumber;

public final class MomentWeather {
    public final YoNumber temperature = new YoNumber();

    public String toString() {
        return "temperature=" + temperature.value;
    }
}
