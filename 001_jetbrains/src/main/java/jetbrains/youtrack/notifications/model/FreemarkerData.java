package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;
import jetbrains.youtrack.workflow.wrappers.ValueResolver;

import webr.framework.controller.CentralManager;

/**
 * The data for email line, header, footer of the application configuration and the body
 * is used through the wrapper root object
 */
public class FreemarkerData implements NotificationTemplateData {
    /**
     * Here is the layout for email data, fields in description is the fields available as the reference in the template
     * while field contents is not considered
     *
     *  {notificationData}
     *    |
     *    +- (Map) application - the application meta-data
     *    |    +- name - String
     *    |    +- version - String
     *    |    +- build - String
     *    |    +- url - String
     *    |
     *    +- (Issue / Entity-Simple) issue - the issue related if any
     *    +- (IssueChange / Map) change - The issue change or null
     *    +- (Option/User/Entity) to - the user which is info recipient
     */

    //application meta information
    public static final String APPLICATION_REFERENCE = "application";
    public static final String APPLICATION_NAME_REFERENCE = "name";
    public static final String APPLICATION_VERSION_REFERENCE = "version";
    public static final String APPLICATION_BUILD_REFERENCE = "build";
    public static final String APPLICATION_BASE_URL_REFERENCE = "url";
    //top level references
    public static final String ISSUE_REFERENCE = "issue";
    public static final String ISSUE_CHANGE_REFERENCE = "change";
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
    //for email-notifier settings
    public static final String ONLY_VIA_DUPLICATE_REFERENCE = "only_via_duplicate";

    /**
     * The actual metadata
     */
    protected
    Map root;
    /**
     * Used to resolve references from the data stored in non-serializable form (e.g. Entity) in root map
     */
    protected
    ValueResolver resolver;

    protected EventContext context;

    public FreemarkerData() {
        this(null);
    }

    /**
     * context and resolver must exist before set() is used, and root before loadApplicationInfo,
     * which writes into it.
     */
    protected FreemarkerData(Entity contextIssue) {
        context = new EventContext(contextIssue);
        resolver = ((ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil")).getValueResolver(context);
        this.root = new HashMap();
        loadApplicationInfo();
    }

    /**
     * Sets reference into the root map, this method must be used instead of root.put
     * for the consistency certainty
     *
     * @param key
     * @param data
     */
    public void set(String key, Object data) {
        //use the resolver created for the initial issue to wrap any data objects
        Object wrapped = resolver.wrap(data);
        // Every value passes through the resolver for the context issue, so root holds wrapped
        // values rather than raw entities.
        root.put(key, wrapped);
    }

    /**
     * Loads and set application meta-data into the root map
     */
    protected void loadApplicationInfo() {
        Map app = new HashMap();
        // The three application strings come from the centralManager bean, looked up once per
        // call.
        app.put(APPLICATION_NAME_REFERENCE, ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
        app.put(APPLICATION_VERSION_REFERENCE, ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
        app.put(APPLICATION_BUILD_REFERENCE, ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());
        Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
        // baseUrl may be null when the config has no value; it is stored as is.
        String baseUrl = PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null);
        app.put(APPLICATION_BASE_URL_REFERENCE, baseUrl);
        // Put directly rather than through set(), so the application map and its strings are not
        // passed to the resolver.
        root.put(APPLICATION_REFERENCE, app);
    }

    /**
     * Merges old
     *
     * @param oldData
     */
    public void merge(NotificationTemplateData oldData) {
    }

    /**
     * Returns the live map; changes made through it are visible to this object.
     */
    final public Map getRootMap() {
        return root;
    }

    /**
     * In general all transitions can be processed in general, exceptional cases (e.g. - deleted issue) must be
     * processed by the corresponding subclasses
     *
     * @return
     */
    public boolean isActualFor(Entity user) {
        // Base data is always actual; subclasses narrow this for removed or hidden content.
        return true;
    }

    /**
     * Lists root keys whose values act as plain variables. Directives and method models are left
     * out. Keys whose wrapping throws are skipped silently. Order follows HashMap iteration.
     */
    public Iterable<String> getAvailableVariables() {
        List<String> variables = ListSequence.fromList(new ArrayList<String>());
        for (Iterator iterator = SetSequence.fromSet(root.keySet()).iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            try {
                TemplateModel wrapped = ((EntityFreemarkerWrapper) ServiceLocator.getBean("entityFreemarkerWrapper")).wrap(root.get(key));
                // Null-valued keys, which wrap to NullModel, are always listed, whatever
                // interfaces NullModel has.
                if (wrapped instanceof NullModel || !(wrapped instanceof TemplateDirectiveModel || wrapped instanceof TemplateMethodModel)) {
                    ListSequence.fromList(variables).addElement(key);
                }
            } catch (TemplateModelException tme) {
            }
        }

        return variables;
    }
}
