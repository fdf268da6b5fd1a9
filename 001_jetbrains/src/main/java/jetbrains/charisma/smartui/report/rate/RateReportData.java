/*
 * Serializable result of a rate report. It holds three parallel arrays of day timestamps, positive
 * counts and negative counts, plus the two series labels and the period bounds. asTupleSequence
 * joins the arrays by position for the bean layer.
 */
package jetbrains.charisma.smartui.report.rate;

import java.io.Serializable;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ArrayUtils;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class RateReportData implements Serializable {

    private static final long serialVersionUID = 44L;

    private long[] timestamps;
    private int[] positiveSeries;
    private int[] negativeSeries;
    private String positiveSeriesId;
    private String negativeSeriesId;
    private Long from;
    private Long to;

    public RateReportData() {
    }

    public RateReportData(long[] timestamps, int[] positiveSeries, int[] negativeSeries, String posId, String negId, Long from, Long to) {
        this.timestamps = timestamps;
        this.positiveSeries = positiveSeries;
        this.negativeSeries = negativeSeries;
        this.positiveSeriesId = posId;
        this.negativeSeriesId = negId;
        this.from = from;
        this.to = to;
    }


    public long[] getTimestamps() {
        return timestamps;
    }

    public int[] getPositiveSeries() {
        return positiveSeries;
    }

    public int[] getNegativeSeries() {
        return negativeSeries;
    }

    public String getPositiveSeriesId() {
        return positiveSeriesId;
    }

    public String getNegativeSeriesId() {
        return negativeSeriesId;
    }


    /**
     * Pairs each timestamp with the counts at the same index through a shared counter. The counter
     * is read for the positive value and advanced after the negative read. With timestamps [t0,
     * t1], positives [2, 0] and negatives [1, 4], the result is (t0, 2, 1), (t1, 0, 4). The count
     * arrays must be at least as long as timestamps.
     */
    public Iterable<Tuples._3<Long, Integer, Integer>> asTupleSequence() {
        final Wrappers._int i = new Wrappers._int(0);
        return Sequence.fromIterable(ArrayUtils.fromLongArray(timestamps)).<Tuples._3<Long, Integer, Integer>>select(new ISelector<Long, Tuples._3<Long, Integer, Integer>>() {
            public Tuples._3<Long, Integer, Integer> select(Long it) {
                return MultiTuple.<Long, Integer, Integer>from(it, positiveSeries[i.value], negativeSeries[i.value++]);
            }
        });
    }

    public Long getFrom() {
        return from;
    }

    public Long getTo() {
        return to;
    }

}
