/*
 * Classifies issue events for the resolve-rate report. An event matters when it changes the
 * "resolved" member or matches the issue-created category. It counts as positive only when
 * "resolved" gets a non-null new value, and isNegative returns true for every event.
 */
package jetbrains.charisma.smartui.report.rate;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.IssueCreatedCategory;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ResolveRateDataBuilder extends ComplementaryEventDataBuilder {
    private String resolvedMemberName;
    private EventCategory issueCreatedCategory;

    public ResolveRateDataBuilder(DatePeriod period, Long now) {
        super(period, now);
        issueCreatedCategory = (IssueCreatedCategory) ServiceLocator.getBean("issueCreatedCategory");
        resolvedMemberName = "resolved";
    }

    protected boolean isPositive(Event event) {
        // A change that clears "resolved" has a null new value, so it is not positive.
        return resolvedMemberName.equals(event.getMemberName()) && event.getNewPropertyValue() != null;
    }

    protected boolean isNegative(Event event) {
        return true;
    }

    protected boolean isInteresting(Event event) {
        return resolvedMemberName.equals(event.getMemberName()) || issueCreatedCategory.match(event);
    }
}
