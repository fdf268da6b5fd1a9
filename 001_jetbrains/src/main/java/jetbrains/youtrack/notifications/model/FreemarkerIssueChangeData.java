package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * FreemarkerData based on the issue change-set, used when issue summary, state or other fields changed (or created)
 * note that this is the not-subscription case, subscriptions base themselves on the user
 */
public class FreemarkerIssueChangeData extends FreemarkerIssueBasedData {
    private IssueChange change;

    public FreemarkerIssueChangeData(Entity contextIssue) {
        // By default the change runs from the previous version to the current state, reloaded
        // through its persistent id.
        this(contextIssue,
                EntityOperations.getPreviousVersion(contextIssue),
                DnqUtils.fromPersistentId(DnqUtils.toPersistentId(contextIssue)));
    }

    public FreemarkerIssueChangeData(Entity nonHistoricalIssue, Entity fromIssue, Entity toIssue) {
        this(nonHistoricalIssue, new IssueChange(nonHistoricalIssue, fromIssue, toIssue));
    }

    public FreemarkerIssueChangeData(Entity nonHistoricalIssue, IssueChange change) {
        // The issue reference shown to templates is the after-snapshot of the change.
        super(nonHistoricalIssue, change.getAfter());
        this.change = change;
        set(ISSUE_CHANGE_REFERENCE, change);
    }

    public void merge(NotificationTemplateData data) {
        // data must be a FreemarkerIssueChangeData. The reference is set again because root still
        // holds the wrapped old change.
        change = IssueChange.union(change, ((FreemarkerIssueChangeData) data).change);
        set(ISSUE_CHANGE_REFERENCE, change);
    }

    /**
     * If the issue or thing was removed -> no data to provided
     *
     * @param user
     * @return
     */
    public boolean isActualFor(Entity user) {
        //should not be processed at all
        return !EntityOperations.isRemoved(change.getAfter()) &&
                //the user must be able to see some of the changes
                change.hasVisibleChangesFor(user);
    }

    /**
     * Helpful for logging
     *
     * @return
     */
    public String toString() {
        return change.toString();
    }
}
