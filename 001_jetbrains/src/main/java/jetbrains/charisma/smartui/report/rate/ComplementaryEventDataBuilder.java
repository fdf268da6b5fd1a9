/*
 * Counts, for each day of a report period, the events that a subclass classifies as positive or
 * negative, then flattens those counts into a RateReportData. Subclasses decide through
 * isInteresting, isPositive and isNegative. handleEvent passes each event through these tests and
 * bumps a counter in the DayData for the event's day, taken from the inherited data map. build
 * reads that map in key order and keeps only days with at least one count. findStatePrototype is a
 * helper that subclasses call to locate the State field before counting starts.
 */
package jetbrains.charisma.smartui.report.rate;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.event.Event;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.ReportCalculationException;
import jetbrains.charisma.smartui.report.interval.DayDistributedDataBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ArrayUtils;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SortedMapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;

public abstract class ComplementaryEventDataBuilder extends DayDistributedDataBuilder<ComplementaryEventDataBuilder.DayData> {

    public ComplementaryEventDataBuilder(DatePeriod period, Long now) {
        super(period, now);
    }

    /**
     * Uninteresting events are dropped before classification. The positive test runs first, so an
     * event that satisfies both tests is counted only as positive, and one that satisfies neither
     * is ignored. The map must already hold a DayData for the event's day start, or the increment
     * fails on null.
     */
    public void handleEvent(Event event) {
        if (!this.isInteresting(event)) {
            return;
        }
        Long timestamp = event.getTimestamp();

        if (isPositive(event)) {
            this.data.get(getDayStart(timestamp)).positive++;
        } else if (isNegative(event)) {
            this.data.get(getDayStart(timestamp)).negative++;
        }
    }

    protected abstract boolean isPositive(Event event);

    protected abstract boolean isNegative(Event event);

    protected abstract boolean isInteresting(Event event);

    /**
     * Produces three parallel arrays in ascending day order. For example, days d1 (2 positive, 0
     * negative), d2 (0, 0) and d3 (1, 3) yield timestamps [d1, d3], positives [2, 1] and negatives
     * [0, 3], and the empty d2 is left out. posId and negId are passed through as series labels,
     * together with the period bounds.
     */
    public RateReportData build(String posId, String negId) {
        final List<Long> timestamps = ListSequence.fromList(new ArrayList<Long>());
        final List<Integer> positives = ListSequence.fromList(new ArrayList<Integer>());
        final List<Integer> negatives = ListSequence.fromList(new ArrayList<Integer>());
        for (IMapping<Long, DayData> dayPair : SortedMapSequence.fromMap(data)) {
            DayData dayData = dayPair.value();
            if (dayData.isNotEmpty()) {
                ListSequence.fromList(timestamps).addElement(dayPair.key());
                ListSequence.fromList(positives).addElement(dayData.positive);
                ListSequence.fromList(negatives).addElement(dayData.negative);
            }
        }
        return new RateReportData(ArrayUtils.toLongArray(ListSequence.fromList(timestamps)), ArrayUtils.toIntArray(ListSequence.fromList(positives)
        ), ArrayUtils.toIntArray(ListSequence.fromList(negatives)), posId, negId, getFrom(), getTo());
    }

    @Override
    protected DayData createDayData() {
        return new DayData();
    }

    /**
     * Looks first for the prototype named after the issueState field, then for the first prototype
     * whose type is the single state field type. It throws a localized ReportCalculationException
     * when neither exists.
     */
    @NotNull
    protected Entity findStatePrototype() throws ReportCalculationException {
        Entity prototype = CustomFieldPrototypeImpl.findPrototype(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldName());
        if (EntityOperations.equals(prototype, null)) {
            prototype = QueryOperations.getFirst(CustomFieldPrototypeImpl.filterByType(QueryOperations.queryGetAll("CustomFieldPrototype"), (SingleStateFieldType) ServiceLocator.getBean("stateFieldType")));
            if (EntityOperations.equals(prototype, null)) {
                throw new ReportCalculationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ComplementaryEventDataBuilder.No_field_of_type_State_found_in_your_YouTrack_instance", new Object[]{}));
            }
        }
        final Entity forReturn = prototype;
        // This second null check upholds the @NotNull contract by throwing IllegalStateException
        // instead of returning null.
        if (forReturn == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/smartui/report/rate/ComplementaryEventDataBuilder", "findStatePrototype"));
        }
        return forReturn;
    }

    /**
     * Mutable pair of counters for one day. The private constructor leaves createDayData as the
     * only place that makes one.
     */
    static class DayData {
        private int positive = 0;
        private int negative = 0;

        private DayData() {
        }

        boolean isNotEmpty() {
            return positive != 0 || negative != 0;
        }
    }
}
