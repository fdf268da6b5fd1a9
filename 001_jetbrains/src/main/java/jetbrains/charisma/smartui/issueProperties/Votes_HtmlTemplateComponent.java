/*
 * Renders an issue's vote control as HTML and toggles the current user's vote when it is clicked.
 * The before-render handler set up in initEventHandlers derives canVote and canUnvote from the
 * "issue" template parameter and the current user. renderTemplate reads those two flags to choose
 * between a clickable link and a disabled block. Clicking the "poll" widget toggles the vote,
 * flushes the session and queues a refresh, which renders the control again through the same path.
 * onEnter gives "listView" a default, because renderTemplate unboxes it.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Votes_HtmlTemplateComponent extends TemplateComponent {

    /**
     * The before-render handler writes this flag and renderTemplate reads it. Both flags start
     * false, so if that handler has not run, renderTemplate draws the disabled branch.
     */
    private boolean canUnvote;
    private boolean canVote;

    public Votes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public Votes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public Votes_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public Votes_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Uses the fixed template name "Votes", with no action controller and no parent.
     */
    public Votes_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "Votes", templateParameters);
    }

    /**
     * Same as above, but without template parameters.
     */
    public Votes_HtmlTemplateComponent() {
        super(null, null, "Votes");
    }

    protected void initEventHandlers() {
        // Sets the flags before each render. The reporter and guests get both flags false.
        // Everyone else gets exactly one flag true, chosen by hasVote. Example: a non-reporter,
        // non-guest user who has already voted gets canUnvote=true and canVote=false, so the link
        // shows the "take back" title and the voted styling.
        beforeRenderHandler = (builderContext) -> {
            Entity issue = (Entity) getTemplateParameters().get("issue");
            Entity currentUser = CurrentUserResidence.getResident();

            // Compares the issue's "reporter" link with the resident user. A match alone is enough
            // to disable voting; the guest check is not needed then.
            boolean userIsReporter = EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), currentUser);

            if (userIsReporter || ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
                this.canUnvote = false;
                this.canVote = false;
            }
            else {
                boolean hasVote = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).hasVote(currentUser, issue);

                this.canUnvote = hasVote;
                this.canVote = !hasVote;
            }
        };

        // Click handler for the "poll" link. The link's cn attribute, written in renderTemplate,
        // points at this widget.
        addEventHandler(new TemplateEventHandler(
                getWidget("poll").getEventName("click"),

                () -> {
                    // toggleVote decides whether the vote is added or removed. A null result is
                    // treated as success; any other string is shown to the user as the error
                    // message.
                    String error = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).toggleVote((Entity) getTemplateParameters().get("issue"));

                    if (error == null) {
                        // The session is flushed before the refresh is queued, so the vote change
                        // is written before the component renders again.
                        DnqUtils.getCurrentTransientSession().flush();
                        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));

                        // "voteChanged" is an optional callback parameter and is invoked only
                        // after a successful toggle. Class.cast returns null for a missing value
                        // and throws ClassCastException if the value has another type.
                        if (_FunctionTypes._void_P0_E0.class.cast(getTemplateParameters().get("voteChanged")) != null) {
                            (_FunctionTypes._void_P0_E0.class.cast(getTemplateParameters().get("voteChanged"))).invoke();
                        }

                    } else {
                        // On failure nothing is flushed and no refresh is queued; only the error
                        // message is returned.
                        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, error));
                    }
                }
        ));
    }

    protected void onEnter() {
        // Defaults "listView" to false. renderTemplate casts it to Boolean and negates it, and a
        // null value would throw NullPointerException on unboxing.
        if (getTemplateParameters().get("listView") == null) {
            getTemplateParameters().put("listView", false);
        }
    }

    @Override
    protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // The refresh target id comes from the "vite" key and the issue. The same pair is passed
        // to checkId for the outer div's id below.
        String id = ParameterUtil.getParameterString("vite", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        setRefreshElementId(id);
        // If tryRenderHidden reports true, the component stops here and writes no markup of its
        // own.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("vite", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
        // Adds "positive" to the outer div only when the user has voted and can take the vote
        // back.
        builderContext.append("\" class=\"poll ");
        if (canUnvote) {
            builderContext.append("positive");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Clickable branch, reached only by a user who is neither the reporter nor a guest; in
        // that case exactly one flag is true.
        if (canVote || canUnvote) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            // cn carries the ref path of the "poll" widget, and p0 carries the issue converted to
            // a string by typeConvertManager. Together they tie the click back to the handler
            // registered above.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("poll"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("poll"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // canVote selects the "vote for" message and canUnvote the "take your vote back"
            // message. The empty-string fallback cannot occur inside this branch.
            builderContext.append(HtmlStringUtil.html((canVote ? (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.Vote_for_the_issue", builderContext)) : canUnvote ? (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.Take_your_vote_back", builderContext)) : "")));
            builderContext.append("\"");
            builderContext.append(" class=\"poller ");
            // Outside list view the button styling classes are added. In list view the class stays
            // just "poller ".
            builderContext.append((!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) ? "sb-btn-light poller_fsi sb-border3" : ""));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The "voted" and "icon-checkmark" classes appear only when canUnvote is true.
            builderContext.append("<span class=\"poller-ico font-icon icon-like-2 ");
            if (canUnvote) {
                builderContext.append("voted");
            }
            builderContext.append(" ");
            if (canUnvote) {
                builderContext.append("icon-checkmark");
            }
            builderContext.append("\"></span>");
            builderContext.appendNewLine();
            // The vote count is shown only when the issue's "votes" value is above zero, so an
            // issue with 0 votes shows the icon alone. The value is read again for output.
            if (PrimitiveAssociationSemantics.<Integer>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null) > 0) {
                builderContext.appendIndent();
                builderContext.append("<span class=\"votes\">");
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Integer>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null)));
                builderContext.append("</span>");
                builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("");
            builderContext.appendNewLine();
        } else {
            builderContext.appendIndent();
            builderContext.append("<div class=\"poller ");
            builderContext.append((!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) ? "sb-btn-light poller_fsi sb-border3" : ""));
            builderContext.append(" poll_disabled\"");
            // Checks reporter equality again here, rather than reusing the flags, to pick the
            // tooltip. The reporter gets the "can't vote for your own issue" text; any other user
            // reaching this branch gets the permissions text.
            if (EntityOperations.equals(CurrentUserResidence.getResident(), AssociationSemantics.<Entity>getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"))) {
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.You_can_t_vote_for_an_issue_that_you_reported", builderContext)));
                builderContext.append("\"");
            } else {
                builderContext.append(" title=\"");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Votes.You_do_not_have_permissions_to_vote", builderContext)));
                builderContext.append("\"");
            }
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span class=\"poller-ico font-icon icon-like-2\"></span>");
            builderContext.appendNewLine();
            // Same count rule as the clickable branch: shown only when above zero.
            if (PrimitiveAssociationSemantics.<Integer>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null) > 0) {
                builderContext.appendIndent();
                builderContext.append("<span class=\"votes\">");
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Integer>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null)));
                builderContext.append("</span>");
                builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // Closes the outer div opened before the branch; the indent is reduced to match.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }
}
