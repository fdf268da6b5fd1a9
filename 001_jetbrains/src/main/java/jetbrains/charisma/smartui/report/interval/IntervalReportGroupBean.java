/*
 * Holds one point of an interval report as a JAXB element whose eight values are written as XML
 * attributes: timestamp, max, avg, min, mmx, mvg, pos and neg. The constructor passes each
 * argument through a matching eval method, and each eval method returns its own argument
 * unchanged, so every field equals the value passed in. The getters only read the fields back.
 */
package jetbrains.charisma.smartui.report.interval;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groups")
@XmlType(name = "IntervalReportGroupBean")
public class IntervalReportGroupBean {

    /**
     * Start of the point's period in milliseconds, taken from tuple position 0.
     */
    @XmlAttribute(name = "timestamp")
    private long timestamp;

    @XmlAttribute(name = "max")
    private long max;

    @XmlAttribute(name = "avg")
    private long avg;

    @XmlAttribute(name = "min")
    private long min;

    /**
     * With LifetimeDataBuilder data, this is the longest lifetime no longer than the window width,
     * or 0 when none fits.
     */
    @XmlAttribute(name = "mmx")
    private long mmx;

    /**
     * With LifetimeDataBuilder data, this is the average of the lifetimes no longer than the
     * window width, or 0 when none fits.
     */
    @XmlAttribute(name = "mvg")
    private long mvg;

    /**
     * With LifetimeDataBuilder data, this is the number of intervals that closed during the
     * period.
     */
    @XmlAttribute(name = "pos")
    private int pos;

    /**
     * With LifetimeDataBuilder data, this is the number of intervals counted in the period that
     * had not closed by its end.
     */
    @XmlAttribute(name = "neg")
    private int neg;


    /**
     * JAXB uses this no-argument constructor when it creates instances; every value starts at
     * zero.
     */
    public IntervalReportGroupBean() {
    }

    /**
     * Each eval call receives all eight values, though each one returns only its own argument.
     */
    public IntervalReportGroupBean(final long timestamp, final long max, final long avg, final long min, final long mmx,
                                   final long mvg, final int pos, final int neg) {
        this.timestamp = evalTimestamp(timestamp, max, avg, min, mmx, mvg, pos, neg);
        this.max = evalMax(timestamp, max, avg, min, mmx, mvg, pos, neg);
        this.avg = evalAvg(timestamp, max, avg, min, mmx, mvg, pos, neg);
        this.min = evalMin(timestamp, max, avg, min, mmx, mvg, pos, neg);
        this.mmx = evalMmx(timestamp, max, avg, min, mmx, mvg, pos, neg);
        this.mvg = evalMvg(timestamp, max, avg, min, mmx, mvg, pos, neg);
        this.pos = evalPos(timestamp, max, avg, min, mmx, mvg, pos, neg);
        this.neg = evalNeg(timestamp, max, avg, min, mmx, mvg, pos, neg);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMax() {
        return max;
    }

    public long getAvg() {
        return avg;
    }

    public long getMin() {
        return min;
    }

    public long getMmx() {
        return mmx;
    }

    public long getMvg() {
        return mvg;
    }

    public int getPos() {
        return pos;
    }

    public int getNeg() {
        return neg;
    }

    private long evalTimestamp(final long timestamp, final long max, final long avg, final long min, final long mmx,
                               final long mvg, final int pos, final int neg) {
        return timestamp;
    }

    private long evalMax(final long timestamp, final long max, final long avg, final long min, final long mmx,
                         final long mvg, final int pos, final int neg) {
        return max;
    }

    private long evalAvg(final long timestamp, final long max, final long avg, final long min, final long mmx,
                         final long mvg, final int pos, final int neg) {
        return avg;
    }

    private long evalMin(final long timestamp, final long max, final long avg, final long min, final long mmx,
                         final long mvg, final int pos, final int neg) {
        return min;
    }

    private long evalMmx(final long timestamp, final long max, final long avg, final long min, final long mmx,
                         final long mvg, final int pos, final int neg) {
        return mmx;
    }

    private long evalMvg(final long timestamp, final long max, final long avg, final long min, final long mmx,
                         final long mvg, final int pos, final int neg) {
        return mvg;
    }

    private int evalPos(final long timestamp, final long max, final long avg, final long min, final long mmx,
                        final long mvg, final int pos, final int neg) {
        return pos;
    }

    private int evalNeg(final long timestamp, final long max, final long avg, final long min, final long mmx,
                        final long mvg, final int pos, final int neg) {
        return neg;
    }
}
