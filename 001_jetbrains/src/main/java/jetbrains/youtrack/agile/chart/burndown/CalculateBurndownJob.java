/*
 * Computes burndown chart data for a sprint: for each day from the sprint start, the remaining
 * value is the total estimate of issues in scope at the start of the first day minus the estimate
 * of issues resolved by the end of that day. The constructor picks how one issue is measured from
 * the agile board's time field: minutes for a period field, the stored number for an integer or
 * float field, or a count of one per issue when there is no time field or it has another type.
 * calculate() runs under a temporary server principal for the given user and in that user's time
 * zone. It calls getMaximumEstimation once, then getResolvedProgress for each past day.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.customfields.simple.floatType.FloatFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.CalculateChartJob;
import jetbrains.youtrack.agile.common.persistence.CalculatingJob;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;

public class CalculateBurndownJob extends CalculateChartJob<BurndownData.Result> {
    protected static Log log = LogFactory.getLog(CalculateBurndownJob.class);


    /**
     * Axis label: names the time field when there is one, otherwise the chart counts tasks.
     */
    private String yLabel;
    /**
     * Turns an issue into its estimate. It stays null when there is no time field or its type is
     * not period, integer or float, and estimate() then counts each issue as 1.
     */
    private _FunctionTypes._return_P1_E0<? extends Float, ? super Entity> estimationFieldValueGetter;

    public CalculateBurndownJob(Entity burndown, Entity user, CalculatingJob.Listener<BurndownData.Result> listener) {
        super(AssociationSemantics.getToOne(burndown, "sprint"), user, listener);
        // The time field is reached through sprint, then agile, then timeField, from the same
        // sprint that is passed to the super constructor.
        final Entity timeField = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(burndown, "sprint"), "agile"), "timeField");
        if (!EntityOperations.equals(timeField, null)) {
            final Entity prototype = AssociationSemantics.getToOne(timeField, "prototype");
            yLabel = "Remaining effort (" + PrimitiveAssociationSemantics.get(prototype, "name", String.class, (String) null) + ")";
            // The concrete field type decides which getter is installed below.
            final CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
            if (type instanceof PeriodFieldType) {
                estimationFieldValueGetter = new _FunctionTypes._return_P1_E0<Float, Entity>() {
                    @Override
                    public Float invoke(Entity issue) {
                        // Period values are read as minutes, so effort from a period field is
                        // summed in minutes.
                        final Integer v = ((PeriodFieldType) type).getValueInMinutes(issue, prototype);
                        return v == null ? null : v.floatValue();
                    }
                };
            } else if (type instanceof IntegerFieldType) {
                estimationFieldValueGetter = new _FunctionTypes._return_P1_E0<Float, Entity>() {
                    @Override
                    public Float invoke(Entity issue) {
                        // A missing value stays null here so that estimate() can count it as 0.
                        final Integer v = ((Integer) type.getValue(issue, prototype));
                        return v == null ? null : v.floatValue();
                    }
                };
            } else if (type instanceof FloatFieldType) {
                estimationFieldValueGetter = new _FunctionTypes._return_P1_E0<Float, Entity>() {
                    @Override
                    public Float invoke(Entity issue) {
                        return ((Float) type.getValue(issue, prototype));
                    }
                };
            }
        } else {
            yLabel = "Remaining tasks";
        }
    }

    @Override
    protected void initStartAndFinish(Long start, Long finish) {
        // Swaps the bounds only when both are set and start is later, so start=200, finish=100
        // becomes start=100, finish=200. If either bound is null, both are kept as given.
        if (DateTimeOperations.compare(start, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(finish, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(start, CompareType.GT, finish, DateTimeFieldType.millisOfSecond())) {
            this.finish = start;
            this.start = finish;
        } else {
            this.start = start;
            this.finish = finish;
        }
    }

    @Override
    public BurndownData.Result calculate() {
        final Map<Long, Float> sprintProgress = new LinkedHashMap<Long, Float>();
        final float maximumEstimation;
        try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);

            // Day boundaries are taken in the user's zone, so each chart day runs from that user's
            // midnight to their end of day.
            DateTimeZone timezone = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getTimeZone(user);

            DateTimeField millisOfDayField = DateTimeFieldType.millisOfDay().getField(ISOChronology.getInstance(timezone));
            // startSprint is the first millisecond of the start day and finishSprint is the last
            // millisecond of the finish day.
            Long startSprint = millisOfDayField.set((long) start, millisOfDayField.getMinimumValue((long) start));
            Long finishSprint = millisOfDayField.set((long) finish, millisOfDayField.getMaximumValue((long) finish));

            // The maximum and the resolved progress below both use the start of the first day in
            // the user's zone.
            maximumEstimation = getMaximumEstimation(startSprint);

            // Steps one day at a time from the raw start. Days after finishSprint are still added
            // while some issue is unresolved, but never beyond the later of finishSprint plus one
            // day and now plus one day.
            for (Long date = start; date < Math.max((long) DateTimeArithmetics.plus(finishSprint, Period.days(1)), (long) DateTimeArithmetics.plus(System.currentTimeMillis(), Period.days(1))) && (!(DateTimeOperations.compare(date, CompareType.GT, finishSprint, DateTimeFieldType.millisOfSecond())) || (!allIssuesResolved(date))); date = DateTimeArithmetics.plus(date, Period.days(1))) {
                // Keys are normalized to the day's start, even though date keeps the time of day
                // of start.
                final long dayStart = millisOfDayField.set((long) date, millisOfDayField.getMinimumValue((long) date));
                final long dayFinish = millisOfDayField.set((long) date, millisOfDayField.getMaximumValue((long) date));
                // Example: if now is day 3 at 14:00, the limit is day 4 at 14:00. Day 3 ends
                // before that and gets a value, while days 4 and later fall to the else branch.
                if (dayFinish < DateTimeArithmetics.plus(System.currentTimeMillis(), Period.days(1))) {
                    // Clamped at zero: with a maximum of 10 and resolved progress of 12, the point
                    // is 0, not -2. With resolved progress of 4 it is 6.
                    sprintProgress.put(dayStart, Math.max(0f, maximumEstimation - getResolvedProgress(startSprint, dayFinish)));
                } else {
                    // -1 marks a day that has not finished yet, so it has no burndown value.
                    sprintProgress.put(dayStart, -1f);
                }
            }
        } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
        // Passes the original finish, not the day-aligned finishSprint.
        return new BurndownData.Result(sprintProgress, maximumEstimation, finish, "Sprint timeline", yLabel);
    }

    private boolean allIssuesResolved(final Long moment) {
        // Checks only issues created strictly before moment, and judges each one by its historical
        // state at moment, not by its current state.
        return Sequence.fromIterable(QueryOperations.query(issues, "Issue", new PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(moment, Long.class)))).all(new IWhereFilter<Entity>() {
            @Override
            public boolean accept(Entity issue) {
                final Entity historyIssue = getHistoryIssue(issue, moment);
                return ((IssueImpl) DnqUtils.getPersistentClassInstance(historyIssue, "Issue")).isResolved(historyIssue);
            }
        });
    }

    /**
     * Calculate sum of estimations of issues created before moment, resolved after sprintStart
     * and already resolved at moment, return result
     */
    private float getResolvedProgress(final Long sprintStart, final Long moment) {
        float accum = 0f;
        if (log.isTraceEnabled()) {
            log.trace("Get resolved estimate from " + DateTimeOperations.print(DateTimeOperations.convert(sprintStart, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null) + " to " + DateTimeOperations.print(DateTimeOperations.convert(moment, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null));
        }
        for (Entity issue : Sequence.fromIterable(issues)) {
            if (log.isTraceEnabled()) {
                log.trace("  Get resolved estimate for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " resolved at " + DateTimeOperations.print(DateTimeOperations.convert(PrimitiveAssociationSemantics.get(issue, "resolved", (Long) null), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null));
            }
            // An issue counts only if it was created before moment and its current resolved time
            // is after sprintStart. Issues resolved before the sprint start are left out here, as
            // they are from the maximum.
            if (DateTimeOperations.compare(PrimitiveAssociationSemantics.get(issue, "created", (Long) null), CompareType.LT, moment, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(PrimitiveAssociationSemantics.get(issue, "resolved", (Long) null), CompareType.GT, sprintStart, DateTimeFieldType.millisOfSecond())) {
                final Entity historyIssue = getHistoryIssue(issue, moment);
                float estimate = 0f;
                // Counts only when the historical state at moment shows the issue as resolved, so
                // an issue resolved after moment adds 0 for this day.
                if (((IssueImpl) DnqUtils.getPersistentClassInstance(historyIssue, "Issue")).isResolved(historyIssue)) {
                    // The estimate is read from the current issue, not from its historical state.
                    estimate = estimate(issue);
                }
                if (log.isTraceEnabled()) {
                    log.trace("    Estimate: " + estimate);
                }
                accum += estimate;
            } else if (log.isTraceEnabled()) {
                log.trace("    Ignore");
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Resolved estimate: " + accum);
        }
        return accum;
    }

    /**
     * Calculate sum of estimations of issues that are unresolved or were resolved after sprintStart
     */
    private float getMaximumEstimation(Long sprintStart) {
        float accum = 0f;
        if (log.isTraceEnabled()) {
            log.trace("Get max estimate");
        }
        for (final Entity issue : Sequence.fromIterable(issues)) {
            if (log.isTraceEnabled()) {
                log.trace("  Get estimate for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " sprint start " + DateTimeOperations.print(DateTimeOperations.convert(sprintStart, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null));
            }
            // The scope is issues that are unresolved now plus issues resolved after sprintStart.
            if ((!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue))) || (DateTimeOperations.compare(PrimitiveAssociationSemantics.get(issue, "resolved", (Long) null), CompareType.GT, sprintStart, DateTimeFieldType.millisOfSecond()))) {
                final float estimate = estimate(issue);
                if (log.isTraceEnabled()) {
                    log.trace("    Found unresolved version of issue after sprint start with estimate " + estimate);
                }
                accum += estimate;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Max estimate: " + accum);
        }
        return accum;
    }

    private float estimate(Entity issue) {
        if (log.isTraceEnabled()) {
            log.trace("    Estimate issue  " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + ":" + DateTimeOperations.print(DateTimeOperations.convert(PrimitiveAssociationSemantics.get(issue, "resolved", (Long) null), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null) + " issue isResolved: " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue) + " column: " + ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(columnsFieldPrototype, "AbstractCustomFieldPrototype")).getValueRenderer("<null>", columnsFieldPrototype).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(columnsFieldPrototype, "CustomFieldPrototype")).getValue(issue, columnsFieldPrototype)));
        }
        // Without a getter every issue weighs 1, so three issues in scope give a maximum of 3.
        if (estimationFieldValueGetter == null) {
            return 1f;
        } else {
            final Float estimation = estimationFieldValueGetter.invoke(issue);
            // An issue with no value in the time field adds 0 to both the maximum and the
            // progress.
            return estimation == null ? 0f : estimation;
        }
    }
}
