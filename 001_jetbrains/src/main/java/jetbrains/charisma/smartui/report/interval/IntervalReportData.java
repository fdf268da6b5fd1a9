/*
 * Stores one interval report series as eight parallel primitive arrays, one slot per point, so the
 * series can be Java-serialized as plain arrays. The list constructor splits each eight-value
 * tuple across the arrays at the same index, and asTupleSequence zips them back into tuples in the
 * same order for IntervalReportDataBean to turn into XML groups. The tuple positions are
 * timestamp, max, avg, min, mmx, mvg, positive and negative. LifetimeDataBuilder fills them with
 * the day start, the maximum, average and minimum lifetime, the maximum and average of lifetimes
 * within the window, the number of intervals closed that day and the number still open.
 */
package jetbrains.charisma.smartui.report.interval;

import java.io.Serializable;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ArrayUtils;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class IntervalReportData implements Serializable {
    private static final long serialVersionUID = 50L;

    /**
     * milliseconds
     */
    private long[] timestamps;

    /**
     * milliseconds
     */
    private long[] maxs;

    /**
     * milliseconds
     */
    private long[] avgs;

    /**
     * milliseconds
     */
    private long[]  mins;

    /**
     * milliseconds
     */
    private long[]  mmxs;

    /**
     * milliseconds
     */
    private long[]  mvgs;

    /**
     * Tuple position 6. With LifetimeDataBuilder data, this is the count of intervals that closed
     * on that day.
     */
    private int[]  positive;

    private int[]  negative;

    /**
     * Leaves every array null.
     */
    public IntervalReportData() {
    }

    public IntervalReportData(final List<Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer>> list) {
        // All eight arrays take the list's size, so an empty list gives zero-length arrays and
        // later an empty tuple sequence.
        timestamps = new long[ListSequence.fromList(list).count()];
        maxs = new long[ListSequence.fromList(list).count()];
        avgs = new long[ListSequence.fromList(list).count()];
        mins = new long[ListSequence.fromList(list).count()];
        mmxs = new long[ListSequence.fromList(list).count()];
        mvgs = new long[ListSequence.fromList(list).count()];
        positive = new int[ListSequence.fromList(list).count()];
        negative = new int[ListSequence.fromList(list).count()];

        // Shared write position that the visitor advances once per element, so element i lands in
        // slot i of every array.
        final Wrappers._int index = new Wrappers._int();
        ListSequence.fromList(list).visitAll(new IVisitor<Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer>>() {
            public void visit(Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer> it) {
                timestamps[index.value] = ListSequence.fromList(list).getElement(index.value)._0();
                maxs[index.value] = ListSequence.fromList(list).getElement(index.value)._1();
                avgs[index.value] = ListSequence.fromList(list).getElement(index.value)._2();
                mins[index.value] = ListSequence.fromList(list).getElement(index.value)._3();
                mmxs[index.value] = ListSequence.fromList(list).getElement(index.value)._4();
                mvgs[index.value] = ListSequence.fromList(list).getElement(index.value)._5();
                positive[index.value] = ListSequence.fromList(list).getElement(index.value)._6();
                negative[index.value] = ListSequence.fromList(list).getElement(index.value)._7();
                index.value++;
            }
        });
    }

    public Iterable<Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer>> asTupleSequence() {
        // Counter shared with the selector; it starts at zero and moves on once per timestamp
        // read.
        final Wrappers._int index = new Wrappers._int(0);
        return Sequence.fromIterable(ArrayUtils.fromLongArray(this.timestamps)).select(new ISelector<Long, Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer>>() {
            public Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer> select(Long it) {
                // Java evaluates arguments left to right, so every array is read at the current
                // index before the final negative[index.value++] moves the counter to the next
                // slot.
                return MultiTuple.<Long,Long,Long,Long,Long,Long,Integer,Integer>from(it, maxs[index.value], avgs[index.value], mins[index.value], mmxs[index.value], mvgs[index.value], positive[index.value], negative[index.value++]);
            }
        });
    }

}
