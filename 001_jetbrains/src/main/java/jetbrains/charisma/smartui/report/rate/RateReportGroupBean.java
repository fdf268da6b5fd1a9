/*
 * Serialized per-day entry of a rate report, carrying its day timestamp and its positive and
 * negative counts as XML attributes. The constructor routes each value through an eval method.
 * Each of those methods returns its own argument unchanged, so the bean holds exactly what it was
 * given.
 */
package jetbrains.charisma.smartui.report.rate;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groups")
@XmlType(name = "RateReportGroupBean")
public class RateReportGroupBean {

    @XmlAttribute(name = "timestamp")
    private long timestamp;
    @XmlAttribute(name = "positive")
    private int positive;
    @XmlAttribute(name = "negative")
    private int negative;

    /**
     * Empty constructor for JAXB; leaves all three values at zero.
     */
    public RateReportGroupBean() {
    }

    public RateReportGroupBean(long timestamp, int positive, int negative) {
        this.timestamp = evalTimestamp(timestamp, positive, negative);
        this.positive = evalPositive(timestamp, positive, negative);
        this.negative = evalNegative(timestamp, positive, negative);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPositive() {
        return positive;
    }

    public int getNegative() {
        return negative;
    }

    private long evalTimestamp(long timestamp, int positive, int negative) {
        return timestamp;
    }

    private int evalPositive(long timestamp, int positive, int negative) {
        return positive;
    }

    private int evalNegative(long timestamp, int positive, int negative) {
        return negative;
    }

}
