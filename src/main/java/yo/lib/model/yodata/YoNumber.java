package yo.lib.model.yodata;

public final class YoNumber {
    public float value;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /** Moves value the fraction t of the way towards to's value. */
    public void interpolate(YoNumber to, float t) {
        value += (to.value - value) * t;
    }
}
