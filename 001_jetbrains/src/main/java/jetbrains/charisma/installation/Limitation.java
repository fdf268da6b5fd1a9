/*
 * Holds one license usage figure, its current value against a maximum, and gives the usage ratio
 * and whether a real limit applies.
 */
package jetbrains.charisma.installation;

public class Limitation {
    private String title;
    private long current;
    private long max;
    private long noMaxValue;
    /**
     * -2f marks the ratio as not yet computed.
     */
    private float percent = -2f;

    public Limitation(String title, long current, long max, long noMaxValue) {
        this.title = title;
        this.current = current;
        this.max = max;
        this.noMaxValue = noMaxValue;
    }

    /**
     * Computes current / max once and caches it; when max is 0 the result is -1f. For example,
     * current 30 and max 40 gives 0.75.
     */
    public float getPercent() {
        if (percent == -2f) {
            float res = -1f;
            if (max != 0) {
                res = 1f * current / max;
            }
            percent = res;
            return res;
        }
        return percent;
    }

    /**
     * Returns the decimal text of the value passed in and ignores the object's own fields.
     */
    public String getPresenation(long value) {
        return String.valueOf(value);
    }

    public boolean isLimited() {
        // The limit counts as set when max differs from the sentinel noMaxValue given to the
        // constructor.
        return max != noMaxValue;
    }

    public String getTitle() {
        return title;
    }

    public long getCurrent() {
        return current;
    }

    public long getMax() {
        return max;
    }
}
