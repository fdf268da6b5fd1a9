/*
 * Renders an issue's star toggle as a single div and handles clicks on it. The "watch" click
 * handler is guarded by a condition that is true only for non-guests. It either attaches the
 * current user's star tag to the issue or removes it, then flushes and queues a refresh. When
 * starring, if that tag has no non-empty watch rule, it also queues a warning that links to the
 * user's filters and notifications tab, and still stars the issue. renderTemplate asks isStarred
 * for both the tooltip and the "active" class. onEnter defaults "listView" to false for the
 * Boolean cast.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.user.profile.FilterAndNotificationsUserTab;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Watches_HtmlTemplateComponent extends TemplateComponent {

    public Watches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public Watches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public Watches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public Watches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Uses the fixed template name "Watches", with no action controller and no parent.
     */
    public Watches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "Watches", templateParameters);
    }

    public Watches_HtmlTemplateComponent() {
        super(null, null, "Watches");
    }

    protected void initEventHandlers() {
        addEventHandler(new TemplateEventHandler(
                getWidget("watch").getEventName("click"),

                () -> {
                    // The current starred state chooses the direction of the toggle: star when
                    // false, unstar when true.
                    boolean starred = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isStarred((Entity) getTemplateParameters().get("issue"));
                    if (!starred) {
                        Entity user = CurrentUserResidence.getResident();
                        // Looks up the star tag for the current user. This same tag is linked to
                        // the issue further down.
                        Entity tag = IssueTagImpl.getTag(user, IssueTagImpl.getStar(), true);
                        Entity rule = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(user, tag);
                        // hasRule is false when the tag has no watch rule or when its rule
                        // isEmpty. Example: a rule that exists but is empty still triggers the
                        // warning.
                        boolean hasRule = !(EntityOperations.equals(rule, null) || ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).isEmpty(rule));
                        if (!hasRule) {
                            // Queues the warning as an error message. The star tag fills {0}, and
                            // a link built by the inner builder fills {1}. The key is split across
                            // two concatenated literals.
                            Widget.addCommandResponseSafe(this,
                                    BaseHtmlTemplate.showErrorMessage(this, ContentBuilder.toString(
                                            (_FunctionTypes._void_P1_E0<TBuilderContext>) b -> ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent(
                                                    "Watches_TemplateController.Warning_You_have_no_rules_to_notify_you_about_{0}_tag_set_Go_to_{1}" +
                                                            "and_check_some_checkboxes_near_it", b, IssueTagImpl.getStar(),
                                                            (_FunctionTypes._void_P1_E0<TBuilderContext>) b1 -> {
                                                                b1.appendIndent();
                                                                b1.append("<a");
                                                                b1.append(" href=\"");
                                                                // The link points at the "User" template. Its tabId
                                                                // query parameter comes from the
                                                                // filtersAndNotificationsUserTab bean's id and is
                                                                // converted by typeConvertManager.
                                                                b1.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri(
                                                                        "User",
                                                                        "userLogin",
                                                                        new QueryParameter("tabId", ((FilterAndNotificationsUserTab) ServiceLocator.getBean("filtersAndNotificationsUserTab")).getId(), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
                                                                b1.append("\">your profile page</a>");
                                                                b1.appendNewLine();
                                                            }), false)));
                        }
                        // Runs whether or not the warning was queued. It links the issue and the
                        // tag many-to-many through "tags" and "issues".
                        UndirectedAssociationSemantics.createManyToMany((Entity) getTemplateParameters().get("issue"), "tags", "issues", tag);
                    }
                    else {
                        // Unstarring removes the star tag from the issue; no warning check is made
                        // on this path.
                        IssueTagImpl.removeTag((Entity) getTemplateParameters().get("issue"), IssueTagImpl.getStar());
                    }

                    // Both branches flush before queueing the refresh, so the changed tag state is
                    // written before the div is rendered again.
                    DnqUtils.getCurrentTransientSession().flush();
                    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

                },
                () -> {
                    // Condition passed alongside the handler. It returns true only when the
                    // current user is not a guest.
                    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) == false;
                }));
    }

    protected void onEnter() {
        // Defaults "listView" to false. renderTemplate casts it to Boolean for the class choice,
        // and a null value would throw NullPointerException on unboxing.
        if (getTemplateParameters().get("listView") == null) {
            getTemplateParameters().put("listView", false);
        }
    }

    protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // The refresh id comes from "id" and the full labeled name of "watch". The same pair is
        // given to checkId for the div's id below.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watch"));
        setRefreshElementId(id);
        // If tryRenderHidden reports true, no star markup is written.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        // cn carries the ref path of the "watch" widget, which connects a click on this div to the
        // handler above.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watch"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watch"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // A starred issue gets the "Unstar" text and an unstarred one gets the "Star issue" text.
        // Both take the HTML-escaped presentation of the "StarIssue" keystroke as their shortcut
        // argument.
        builderContext.append(HtmlStringUtil.html((((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isStarred((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) ? (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Watches.Unstar_{shortcut}", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("StarIssue").getPresentation()))) : (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Watches.Star_issue_{shortcut}", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("StarIssue").getPresentation()))))));
        builderContext.append("\"");
        builderContext.append(" class=\"ico star font-icon icon-star-2 ");
        // In list view the class is "star_issues"; otherwise it is "star_fsi".
        builderContext.append(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView") ? "star_issues" : "star_fsi"));
        builderContext.append(" ");
        // Adds "active" when the issue is starred. isStarred is called again here as well as for
        // the title.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isStarred((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
            builderContext.append("active");
        }
        builderContext.append("\"");
        // The div holds only a non-breaking space; the star itself comes from the icon font
        // classes.
        builderContext.append(">&nbsp;</div>");
        builderContext.appendNewLine();
    }
}
