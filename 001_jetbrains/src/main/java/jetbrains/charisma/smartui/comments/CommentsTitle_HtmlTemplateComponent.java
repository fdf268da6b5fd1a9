/*
 * Renders the comment-count header for an issue and registers a listener for entity events on that
 * issue. The before-render handler works out read and create comment permissions through the
 * current user's User object and fills commentsCount and newCommentsCount. renderTemplate turns
 * those fields into a toggle div, a disabled "No comments" div, or a plain "Comments (N)" line.
 * onEnter registers a CommentsIssueListener with EventsMultiplexer and onDestroy removes it, so
 * both calls must see the same issue parameter.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class CommentsTitle_HtmlTemplateComponent extends TemplateComponent {
  private boolean canRead;
  private boolean canCreate;
  private long commentsCount;
  private long newCommentsCount;
  // Created in onEnter and kept so that onDestroy unregisters the same instance it registered.
  private IEntityListener listener;

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentsTitle", templateParameters);
  }

  public CommentsTitle_HtmlTemplateComponent() {
    super(null, null, "CommentsTitle");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity project = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project");
        Entity currentUser = CurrentUserResidence.getResident();

        // Both checks go through the current user's User persistent class, with the user passed in
        // explicitly and the issue's project as the scope.
        canRead = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.READ_COMMENT, project, currentUser);
        canCreate = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).hasPermission(Permission.CREATE_COMMENT, project, currentUser);

        // The issue is not queried when the user can neither read nor create. Unlike the read-flag
        // variant, getCommentsCount here receives only the issue.
        if (!canRead && !canCreate) {
          commentsCount = 0;
        } else {
          commentsCount = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getCommentsCount(((Entity) getTemplateParameters().get("issue")));
        }

        // New comments are looked up only with a positive count and a non-null issueChange
        // parameter; otherwise the value is 0.
        newCommentsCount = commentsCount > 0 && !EntityOperations.equals(((Entity) getTemplateParameters().get("issueChange")), null) ? ((IssueChangeImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issueChange"), "IssueChange")).getNewCommentsCount(((Entity) getTemplateParameters().get("issueChange"))) : 0;
      }
    };
  }

  protected void onEnter() {
    // The listener is built from the current user and this component and is attached to the issue
    // entity held in the parameters.
    listener = new CommentsIssueListener(CurrentUserResidence.getResident(), this);
    EventsMultiplexer.getInstance().addListener((Entity) getTemplateParameters().get("issue"), listener);
  }

  protected void onDestroy() {
    // Removal runs inside try so that super.onDestroy runs even if unregistering throws.
    try {
      EventsMultiplexer.removeListenerSafe((Entity) getTemplateParameters().get("issue"), listener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from an explicit id parameter or from commentsTitleRoot's labeled name. It
    // becomes the refresh target, and a hidden render may end the method early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsTitleRoot"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsTitleRoot"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // isAttribute must be a Boolean in the parameters, because it is unboxed directly.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute"))) {
      // With neither permission, a disabled div reads "No comments" and takes its classes from
      // getClasses(true).
      if (!canRead && !canCreate) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(true));
        builderContext.append("\"");
        builderContext.append(">No comments</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleCommentsDiv"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleCommentsDiv"))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(false));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The total is followed by the new count, so 5 comments with 2 new renders
        // "5<strong>+2</strong> Comments". With 0 comments, and some permission, it offers "Add
        // comment".
        if (commentsCount > 0) {
          builderContext.append(HtmlStringUtil.html(commentsCount));
          if (newCommentsCount > 0) {
            builderContext.append("<strong>+");
            builderContext.append(HtmlStringUtil.html(newCommentsCount));
            builderContext.append("</strong>");
          }
          builderContext.append(" Comments");
        } else {
          builderContext.append("Add comment");
        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      builderContext.appendIndent();
      // Outside attribute mode, 3 comments renders as "Comments (3)" with the parenthesised number
      // in a light span.
      builderContext.append("Comments <span class=\"light\">(");
      builderContext.append(HtmlStringUtil.html(commentsCount));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  // In attribute mode the list always starts with "attribute dark". Disabled adds "disabled";
  // otherwise "active" is added when commentsExpanded is true, then "toggleCommentsAnchor", giving
  // for example "attribute dark active toggleCommentsAnchor". This class sets no default for
  // commentsExpanded, so callers must pass it as a Boolean whenever the toggle renders.
  public String getClasses(boolean disabled) {
    if (((Boolean) getTemplateParameters().get("isAttribute"))) {
      StringBuilder classes = new StringBuilder();
      classes.append("attribute ");
      classes.append("dark");
      if (disabled) {
        classes.append(" disabled");
      } else {
        if (((Boolean) getTemplateParameters().get("commentsExpanded"))) {
          classes.append(" active");
        }
        classes.append(" toggleCommentsAnchor");
      }
      return classes.toString();
    }
    return "";
  }

}
