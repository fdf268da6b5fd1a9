/*
 * Renders one list item for a saved search: a link to the Issues page that carries the query, the
 * search's name and title, and a count of the issues it matches. The template parameters "query",
 * "name", "title" and "user" drive both the markup and countIssues. countIssues is called while
 * rendering, and an event handler registered under "methodCall_countIssues" can also invoke it. It
 * runs inside the executor's transaction, opening one of its own only when the thread is not
 * already in the executor's session. The static getTemplateComponent builds or reuses the
 * component and then binds its parameters.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.persistent.UserProfileImpl;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class PredefinedSearch_HtmlTemplateComponent extends TemplateComponent {

    public PredefinedSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public PredefinedSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public PredefinedSearch_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public PredefinedSearch_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Fixes the template name to "PredefinedSearch", with no action controller and no parent;
     * getTemplateComponent uses the no-argument form below when the builder has no current
     * component.
     */
    public PredefinedSearch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "PredefinedSearch", templateParameters);
    }

    public PredefinedSearch_HtmlTemplateComponent() {
        super(null, null, "PredefinedSearch");
    }

    @Override
    protected void initEventHandlers() {
        // The event path is scoped to this component, so a client event aimed at it reruns
        // countIssues; the returned count string is discarded here.
        addEventHandler(new TemplateEventHandler(PredefinedSearch_HtmlTemplateComponent.this.getEventPath("methodCall_countIssues")) {
            @Override
            public void handle() {
                PredefinedSearch_HtmlTemplateComponent.this.countIssues();
            }
        });
    }

    @Override
    protected void createExecutor() {
        // countIssues reads this field, comparing its session with the thread's session to decide
        // whether to open its own transaction, so a count taken before this runs has no executor.
        executor = new InheritTransactionExecutor();
    }

    @Override
    protected void doBeforeRender(TBuilderContext builderContext) {
    }

    @Override
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // Both the refresh id and the hidden-render check are keyed on "predefinedSearch" plus the
        // query string, so each saved query gets its own refreshable element.
        String id = ParameterUtil.getParameterString("predefinedSearch", new Object[]{(String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")});
        setRefreshElementId(id);
        // When tryRenderHidden reports true, no markup below is appended and countIssues is not
        // run.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<li id=\"");
        // The li id is produced by checkId from the same prefix and query, then HTML-escaped
        // because the query is user text placed inside an attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("predefinedSearch", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"))));
        builderContext.append("\" class=\"jt-list-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<table class=\"watchFolder\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("savedQueryLink"));
        builderContext.append("\"");
        // p0 carries the raw query, converted to a string by the typeConvertManager bean and
        // escaped, alongside the cn ref path of the savedQueryLink input.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("savedQueryLink"), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // A missing title becomes an empty attribute; the name in the span below gets no such
        // fallback and is passed to the escaper as it is.
        builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title") != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title") : ""));
        builderContext.append("\"");
        builderContext.append(" class=\"closure-wrapper\"");
        builderContext.append(" href=\"");
        // The href points at the Issues template with "projectKey" and a q parameter built from
        // the query through the same converter, escaped once more for the attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"closure-target\">");
        builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span title=\"Number of issues\" class=\"light\">");
        // Every render runs a full issue search to fill this span; the cast requires the current
        // template component to be this class, and any failure in countIssues ends the render
        // here.
        builderContext.append(HtmlStringUtil.html(((PredefinedSearch_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).countIssues()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Appending an empty string after the indent emits a line that holds only whitespace.
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
    }

    @Override
    protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    }

    /**
     * Returns, as a decimal string, how many issues the "query" parameter matches for the "user"
     * parameter.
     */
    public String countIssues() {
        boolean useExec;
        ITransactionExecutor exec = executor;
        TransientStoreSession transientSession = exec.getThreadSession();
        // Without a thread session, or with one that is not the executor's, prolog supplies a
        // session and useExec makes start, handleException and epilog run; otherwise the call
        // joins the current session and leaves transaction handling to its owner.
        if (transientSession == null || transientSession != exec.getSession()) {
            transientSession = exec.prolog();
            useExec = true;
        } else {
            useExec = false;
        }
        try {
            if (useExec) {
                exec.start();
            }
            // Search as the profile owner when viewing someone else's readable profile
            boolean switchUser = !EntityOperations.equals(CurrentUserResidence.getResident(), (Entity) getTemplateParameters().get("user")) && ((UserProfileImpl) DnqUtils.getPersistentClassInstance(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).getUserProfile((Entity) getTemplateParameters().get("user")), "UserProfile")).isAccessible(OperationImpl.READ, CurrentUserResidence.getResident(), ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("user"), "User")).getUserProfile((Entity) getTemplateParameters().get("user")));
            Iterable<Entity> issues;
            if (switchUser) {
                // The principal is set inside the try so the finally clears it even when the
                // search throws, and the temporary identity never outlives this call.
                try {
                    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal((Entity) getTemplateParameters().get("user"));
                    // Both branches make the same call with the same arguments; only the active
                    // principal differs.
                    issues = IssueSearchRequest.getInstance().getIssues((String) getTemplateParameters().get("query"), null, (Entity) getTemplateParameters().get("user"), true, false);
                } finally {
                    ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
                }
            } else {
                issues = IssueSearchRequest.getInstance().getIssues((String) getTemplateParameters().get("query"), null, (Entity) getTemplateParameters().get("user"), true, false);
            }
            // QueryOperations.getSize counts the matched entities, so 12 matches are returned as
            // "12" and none as "0".
            return Integer.toString(QueryOperations.getSize(issues));
        } catch (Throwable ex) {
            // In a transaction opened here, the executor handles the failure and
            // DoNothingException replaces it. In a joined session, runtime exceptions are rethrown
            // unchanged and checked ones are wrapped.
            if (useExec) {
                exec.handleException(ex);
                throw new DoNothingException();
            } else {
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new RuntimeException(ex);
            }
        } finally {
            // epilog receives the session that prolog returned and runs only when prolog did, so a
            // joined session is never closed here.
            if (useExec) {
                exec.epilog(transientSession);
            }
        }
    }


    /**
     * With a current component, the builder is first asked for an existing child under
     * templateName and a new child is made only when it returns null. Without one, an unparented
     * "PredefinedSearch" component is created. Parameters are set last on every path, replacing
     * those of a reused child.
     */
    public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent templateComponent;
        if (currentTemplateComponent != null) {
            templateComponent = builderContext.getOldChildTemplateComponent(templateName);
            if (templateComponent == null) {
                templateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, templateName);
            }
        } else {
            templateComponent = new PredefinedSearch_HtmlTemplateComponent();
        }
        templateComponent.setTemplateParameters(templateParameters);
        return templateComponent;
    }
}
