/*
 * Holds the model map handed to the template renderer. The constructor fills the "application"
 * entry from the central manager and the notifications configuration. When an issue is given, it
 * adds a "wiki" directive bound to that issue. Callers then add entries with set under the
 * REFERENCE key constants. getRootMap exposes the same map for rendering, so anything set before
 * render is visible to the template.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.model.WikiDirectiveModel;

import webr.framework.controller.CentralManager;

public class NotificationData {

    /**
     * The APPLICATION_*_REFERENCE values match the literal keys that loadApplicationInfo writes
     * inside the "application" sub-map.
     */
    public static final String APPLICATION_REFERENCE = "application";
    public static final String APPLICATION_NAME_REFERENCE = "name";
    public static final String APPLICATION_VERSION_REFERENCE = "version";
    public static final String APPLICATION_BUILD_REFERENCE = "build";
    public static final String APPLICATION_BASE_URL_REFERENCE = "url";
    public static final String ISSUE_REFERENCE = "issue";
    public static final String ISSUE_CHANGE_REFERENCE = "change";
    public static final String CHANGES_REFERENCE = "changes";
    public static final String CHANGES_AUTHOR_REFERENCE = "from";
    public static final String RECEPIENT_REFERENCE = "to";
    public static final String HEADER_REFERENCE = "header";
    public static final String REASON_REFERENCE = "reason";
    public static final String COMMENT_REFERENCE = "comment";
    public static final String COMMENT_UPDATED_REFERENCE = "comment_updated";
    public static final String TAG_REFERENCE = "tag";
    public static final String UNTAG_REFERENCE = "untag";
    public static final String UNVOTE_REFERENCE = "unvote";
    public static final String VOTES_REFERENCE = "votes";
    public static final String EXCEPTION_REFERENCE = "exception";
    public static final String MESSAGE_REFERENCE = "message";
    public static final String PROJECT_REFERENCE = "project";
    public static final String INIT_NOTIFICATION_REFERENCE = "init_notification";
    public static final String ONLY_VIA_DUPLICATE_REFERENCE = "only_via_duplicate";
    public static final String EVENT_REFERENCE = "event";

    /**
     * A raw HashMap, so values of any type are stored, including null values.
     */
    protected Map root = new HashMap();

    public NotificationData() {
        // A null issue means no "wiki" entry is added.
        this(null);
    }

    public NotificationData(Entity issue) {
        loadApplicationInfo();
        loadWikiDirectiveWithIssueContext(issue);
    }

    /**
     * Setting an existing name replaces its previous value; the map keeps one value per key.
     */
    public void set(final String name, final Object resource) {
        root.put(name, resource);
    }

    private void loadWikiDirectiveWithIssueContext(Entity issue) {
        if (!EntityOperations.equals(issue, null)) {
            set("wiki", new WikiDirectiveModel(issue));
        }
    }

    private void loadApplicationInfo() {
        Map app = new HashMap();
        app.put("name", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
        app.put("version", ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
        app.put("build", ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());
        // The base URL comes from the "baseUrl" property of the notificationsConfig entity and can
        // be null if that property is unset.
        app.put("url", PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null));
        root.put("application", app);
    }

    /**
     * Returns the live map, not a copy, so later set calls change what the renderer sees.
     */
    public Map getRootMap() {
        return root;
    }
}
