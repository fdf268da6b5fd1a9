/*
 * Builds a per-day lifetime series for intervals on the day buckets kept by
 * DayDistributedDataBuilder. Each addInterval call records, for every day the interval spans
 * within the period, the interval's age at the end of that day in that day's DayData. When the
 * interval has an out time, it also counts the interval as closed on its last day. build then
 * walks the days in key order and reduces each one to an eight-value tuple for IntervalReportData.
 */
package jetbrains.charisma.smartui.report.interval;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.SortedMapSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LifetimeDataBuilder extends DayDistributedDataBuilder<LifetimeDataBuilder.DayData> {
    private static final int GUARD_DEFAULT_WINDOW_SIZE = 30;

    public LifetimeDataBuilder(DatePeriod period, Long now) {
        super(period, now);
    }

    static class DayData {
        private ArrayList<Long> lifetimes = new ArrayList<>();
        private int died = 0;

        private DayData() {
        }

        /**
         * Example: with lifetimes of 1, 3 and 40 days, a 30-day window and died 1, the result is
         * max 40 days, avg 44/3 days, min 1 day, window max 3 days and window avg 2 days, all in
         * ms, then 1 and 2.
         */
        private Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer> calculate(Long timestamp, Long windowWidth) {
            int summaryNumber = lifetimes.size();
            if (summaryNumber == 0) {
                // A day with no lifetimes reports zeros, which also keeps the average below from
                // dividing by zero.
                return MultiTuple.from(timestamp, 0L, 0L, 0L, 0L, 0L, 0, 0);
            }

            long summaryTime = 0L;
            long minT = Long.MAX_VALUE;
            long maxT = 0L;
            long maxWndT = 0L;
            long windowTime = 0L;
            int windowNumber = 0;

            for (Long lifetime : lifetimes) {
                summaryTime += lifetime;
                if (lifetime > maxT)
                    maxT = lifetime;
                if (lifetime < minT)
                    minT = lifetime;
                if (lifetime <= windowWidth) {
                    if (lifetime > maxWndT)
                        maxWndT = lifetime;
                    windowTime += lifetime;
                    ++windowNumber;
                }
            }

            long avgT = summaryTime / summaryNumber;
            long avgWndT = windowNumber == 0 ? 0L : windowTime / windowNumber;

            return MultiTuple.from(timestamp, maxT, avgT, minT,
                    maxWndT, avgWndT, died, summaryNumber - died);
        }
    }

    public void addInterval(final @NotNull Long inTime, final @Nullable Long outTime) {
        boolean wasNotNow = true;
        Long to = outTime;

        // an open interval lasts until now and is not counted as finished
        if (to == null) {
            to = now;
            wasNotNow = false;
        }

        // Example: an interval opened at day start D plus 10 h and closed at D plus 29 h adds 14 h
        // to day D, then adds 19 h and one closed count to day D+1, and stops there.
        Long tick = inTime < from ? from : getDayStart(inTime);
        // this.to is the period end, while the local to is the interval's end, replaced by now
        // when the interval is open.
        while (tick < this.to) {
            Long nextTick = tick + 86400000L;
            LifetimeDataBuilder.DayData dayData = this.data.get(tick);

            if (to >= nextTick) {
                dayData.lifetimes.add(nextTick - inTime);
            } else if (to >= tick) {
                dayData.lifetimes.add(to - inTime);
                if (wasNotNow)
                    dayData.died += 1;
                break;
            }

            tick = nextTick;
        }
    }

    public IntervalReportData build(int windowSize) {
        List<Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer>> result = new ArrayList<>(this.data.size());
        // Example: windowSize 7 gives 604,800,000 ms, and 0 falls back to 30 days.
        long windowWidth = 86400000L * (windowSize == 0 ? GUARD_DEFAULT_WINDOW_SIZE : windowSize);

        for (IMapping<Long, LifetimeDataBuilder.DayData> day : SortedMapSequence.fromMap(data)) {
            result.add(day.value().calculate(day.key(), windowWidth));
        }

        return new IntervalReportData(result);
    }

    @Override
    protected LifetimeDataBuilder.DayData createDayData() {
        return new LifetimeDataBuilder.DayData();
    }
}
