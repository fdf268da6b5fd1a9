/*
 * Renders an issue's vote count together with a vote toggle, and handles clicks on that toggle.
 * Before each render, beforeRenderHandler computes the canVote, canUnvote and disabled fields from
 * the current user and the issue. renderTemplate reads those fields to choose CSS classes, titles
 * and labels, and to decide whether the clickable "poll" element is emitted. A click on "poll"
 * calls toggleVote on the issue. On success it flushes the session, queues a refresh of this
 * component and invokes an optional "voteChanged" callback; on failure it shows the returned error
 * text. onEnter defaults "isAttribute" to false, because rendering unboxes it as a Boolean.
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

public class Votes2_HtmlTemplateComponent extends TemplateComponent {

  /**
   * True when the current user is neither the reporter nor a guest and already has a vote on the
   * issue; set only by beforeRenderHandler.
   */
  private boolean canUnvote;
  /**
   * True when the current user is neither the reporter nor a guest and has no vote yet; at most
   * one of canVote and canUnvote is true.
   */
  private boolean canVote;
  /**
   * Derived as neither canVote nor canUnvote, which happens exactly when the current user is the
   * reporter or a guest.
   */
  private boolean disabled;

  public Votes2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Votes2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Votes2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Votes2", templateParameters);
  }

  public Votes2_HtmlTemplateComponent() {
    super(null, null, "Votes2");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity issue = (Entity)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("issue");
        Entity currentUser = CurrentUserResidence.getResident();
        // The reporter and guests get both flags false, which later makes disabled true and
        // suppresses the clickable element.
        if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), currentUser) || ((UserImpl)DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
          Votes2_HtmlTemplateComponent.this.canUnvote = false;
          Votes2_HtmlTemplateComponent.this.canVote = false;
        } else {
          // For other users the two flags are opposites: a user with a vote can only take it back,
          // and a user without one can only vote.
          boolean hasVote = ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).hasVote(currentUser, issue);
          Votes2_HtmlTemplateComponent.this.canUnvote = hasVote;
          Votes2_HtmlTemplateComponent.this.canVote = !hasVote;
        }
        // Example: hasVote true gives canUnvote true and canVote false, so disabled is false; the
        // reporter case gives false and false, so disabled is true.
        Votes2_HtmlTemplateComponent.this.disabled = !Votes2_HtmlTemplateComponent.this.canVote && !Votes2_HtmlTemplateComponent.this.canUnvote;
      }
    };
    // The click handler is bound to the event name of the "poll" widget; renderTemplate emits the
    // element referencing "poll" only when disabled is false.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("poll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // toggleVote returns null on success and an error message otherwise; the branch below
        // relies on that contract.
        String error = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).toggleVote((Entity)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
        if (error == null) {
          // The session is flushed before the refresh response is queued; the refresh re-renders
          // this component, so beforeRenderHandler runs again and the flags reflect the new vote.
          DnqUtils.getCurrentTransientSession().flush();
          Widget.addCommandResponseSafe(Votes2_HtmlTemplateComponent.this, HtmlTemplate.refresh(Votes2_HtmlTemplateComponent.this));
          // "voteChanged" is an optional callback in the template parameters and runs only after a
          // successful toggle.
          if ((_FunctionTypes._void_P0_E0)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("voteChanged") != null) {
            ((_FunctionTypes._void_P0_E0)Votes2_HtmlTemplateComponent.this.getTemplateParameters().get("voteChanged")).invoke();
          }
        } else {
          // On failure nothing is flushed or refreshed; only the error text is sent back for
          // display.
          Widget.addCommandResponseSafe(Votes2_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessageDefault(Votes2_HtmlTemplateComponent.this, error));
        }

      }
    }));
  }

  protected void onEnter() {
    // A missing "isAttribute" becomes false, so the Boolean casts and unboxing below never meet
    // null.
    if (this.getTemplateParameters().get("isAttribute") == null) {
      this.getTemplateParameters().put("isAttribute", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the "vite" key and the issue, and it is registered as the refresh
    // element id so that HtmlTemplate.refresh can target this block.
    String id = ParameterUtil.getParameterString("vite", new Object[] {(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, it has handled this render and the visible markup is
    // skipped.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("vite", new Object[] {(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")})));
    builderContext.append("\" class=\"");
    // The class value is assembled piece by piece. For example, isAttribute true, canUnvote true
    // and disabled false yield "attr-wrapper poll positive ".
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute"))) {
      builderContext.append("attr-wrapper");
    }
    builderContext.append(" poll ");
    if ((this.canUnvote)) {
      builderContext.append("positive");
    }
    builderContext.append(" ");
    if ((this.disabled)) {
      builderContext.append("poll_disabled");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Inner block showing the count; its cn attribute references "votesNumber", and its p0
    // attribute carries the issue converted to text by the "typeConvertManager" bean.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("votesNumber"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votesNumber"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")})));
    builderContext.append("\"");
    builderContext.append(" class=\"votes\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"votes-l\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Prints the issue's "votes" property, passing null as the value to use when it is absent.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, (Integer)null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The clickable toggle exists only for users who may vote or take a vote back; the reporter
    // and guests get the static block in the else branch.
    if (!(this.disabled)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("poll"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("poll")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // Within this branch exactly one of canVote and canUnvote is true, so the title is either
      // the vote message or the take-back message.
      builderContext.append(HtmlStringUtil.html((this.canVote ?
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Votes2.Vote_for_the_issue", new Object[] {builderContext}) :
        (this.canUnvote ?
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Votes2.Take_your_vote_back", new Object[] {builderContext}) :
          ""))));
      builderContext.append("\"");
      builderContext.append(" class=\"poller ");
      // In non-attribute mode, a user who has voted gets "sb-border2" and a user who has not gets
      // "btn". For example, isAttribute false and canUnvote false give "poller  btn".
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute")) && (this.canUnvote)) {
        builderContext.append("sb-border2");
      }
      builderContext.append(" ");
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute")) && !(this.canUnvote)) {
        builderContext.append("btn");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"poller-btn-ico ");
      if ((this.canUnvote)) {
        builderContext.append("voted");
      }
      builderContext.append("\"></span>");
      // The text label is omitted in attribute mode; otherwise it reads from the "Votes2.Vote" key
      // or, when canVote is false, from "Votes2.Voted".
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute"))) {
        if ((this.canVote)) {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Votes2.Vote", builderContext, new Object[] {});
        } else {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Votes2.Voted", builderContext, new Object[] {});
        }
      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // Static, non-clickable rendering for the disabled case; it carries no cn reference to
      // "poll", so no click event is wired to it.
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute"))) {
        builderContext.append("btn");
      }
      builderContext.append(" poller\" title=\"");
      // The title text comes from the "Votes2.You_can_t_vote_for_an_issue_that_you_reported" key,
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Votes2.You_can_t_vote_for_an_issue_that_you_reported", new Object[] {builderContext})));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"poller-btn-ico ");
      if ((this.canUnvote)) {
        builderContext.append("voted");
      }
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
      if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute"))) {
        builderContext.append("Vote");
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the outer block opened with the "vite" id, undoing the indent added after it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
