package jetbrains.youtrack.notifications.model;

import jetbrains.exodus.entitystore.Entity;

/**
 * FreemarkerData based on the issue, used when issue summary, state or other fields changed (or created)
 */
public class FreemarkerIssueBasedData extends FreemarkerData {


    /**
     * The issue as it was at the time of the snapshot
     *
     * @param nonHistoricalIssue
     * @param historicalIssue
     */
    public FreemarkerIssueBasedData(Entity nonHistoricalIssue, Entity historicalIssue) {
        // Context, resolver and wiki use the current issue, while the template's issue reference
        // is the historical snapshot.
        super(nonHistoricalIssue);
        set(ISSUE_REFERENCE, historicalIssue);
        set("wiki", new WikiDirectiveModel(nonHistoricalIssue));
    }

}
