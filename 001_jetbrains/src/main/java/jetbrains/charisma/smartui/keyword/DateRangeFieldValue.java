/*
 * Keyword value for a date range: a start instant, a start label used as both name and value, and
 * an optional end label. It is displayed as "start .. end", or only the start label when there is
 * no end.
 */
package jetbrains.charisma.smartui.keyword;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;

import org.jetbrains.annotations.Nullable;

public class DateRangeFieldValue extends BaseFieldValue<String> {
    private final String rangeEnd;
    private final long start;

    public DateRangeFieldValue(final long start, final String value, final String rangeEnd, final String description) {
        super(value, value, description, 0);
        this.start = start;
        this.rangeEnd = rangeEnd;
    }

    @Nullable
    @Override
    public BaseField getAloneField() {
        return null;
    }

    @Override
    public String getDisplayName(BaseField filterGroup) {
        if (rangeEnd == null)
            return getName();
        return getName() + " .. " + rangeEnd;
    }

    public String getRangeEndName() {
        return rangeEnd;
    }

    public long getStart() {
        return start;
    }

    /**
     * Equal only for the same class, equal base state and the same end label; two null end labels
     * also match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DateRangeFieldValue that = (DateRangeFieldValue) o;

        if (rangeEnd == null)
            return rangeEnd == that.rangeEnd;
        else if (!rangeEnd.equals(that.rangeEnd))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit start into an int by xoring its upper and lower halves.
        return (int) (start ^ (start >>> 32));
    }
}
