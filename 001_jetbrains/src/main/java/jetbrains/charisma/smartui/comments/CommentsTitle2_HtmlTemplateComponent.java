/*
 * Renders the comment-count header for an issue as an HTML fragment. The before-render handler set
 * up in initEventHandlers reads the issue's project and asks IssueListDTO whether comments may be
 * read or created there. It stores those flags and the total and new comment counts in fields.
 * renderTemplate and getClasses read only those fields and the template parameters, so the handler
 * has to run before rendering. onEnter gives commentsExpanded a default of false before anything
 * reads it. With isAttribute true the output is a clickable toggle div or a disabled placeholder;
 * otherwise it is a bare count span.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueListDTO;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class CommentsTitle2_HtmlTemplateComponent extends TemplateComponent {
  // Snapshot of permissions and counts, overwritten on every before-render pass and read by
  // renderTemplate and getClasses.
  private boolean canRead;
  private boolean canCreate;
  private long commentsCount;
  private long newCommentsCount;

  public CommentsTitle2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Without an explicit template name, the constructors that take no parent use "CommentsTitle2".
  public CommentsTitle2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentsTitle2", templateParameters);
  }

  public CommentsTitle2_HtmlTemplateComponent() {
    super(null, null, "CommentsTitle2");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The issue parameter has to be present; its project is the scope for both permission
        // checks below.
        Entity project = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project");
        CurrentUserResidence.getResident();

        // Permissions come from the shared IssueListDTO instance, not from the user entity, with
        // the project passed in.
        IssueListDTO dto = IssueListDTO.get();
        canRead = dto.hasReadCommentPermission(project);
        canCreate = dto.hasCreateCommentPermission(project);

        // Without read or create permission the count is forced to 0 and the issue is not queried.
        // Otherwise canRead is passed to getCommentsCount, so a user who may only create gets a
        // count requested with canRead false.
        commentsCount = !canRead && !canCreate ? 0 : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getCommentsCount(canRead, ((Entity) getTemplateParameters().get("issue")));

        // New comments are looked up only when there is at least one comment and the issueChange
        // parameter is non-null. For example, a count of 0 or a missing issueChange gives 0
        // without touching IssueChange.
        newCommentsCount = commentsCount > 0 && !EntityOperations.equals(((Entity) getTemplateParameters().get("issueChange")), null) ? ((IssueChangeImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issueChange"), "IssueChange")).getNewCommentsCount(((Entity) getTemplateParameters().get("issueChange"))) : 0;
      }
    };
  }

  protected void onEnter() {
    // The default is set only when the value is absent, so a value passed by the caller is kept
    // and getClasses can unbox it without a null.
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an explicit id parameter if one is given, otherwise from the
    // labeled name of commentsTitleRoot. That id is registered as the refresh target, and
    // tryRenderHidden may emit a hidden form and end rendering here.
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
    builderContext.append(" class=\"block\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // isAttribute is unboxed directly, so it must be supplied as a Boolean; a missing value throws
    // NullPointerException.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAttribute"))) {
      // The toggle appears when there is something readable to show or the user may add a comment.
      // For example, canRead true with 0 comments and canCreate false falls to the disabled
      // placeholder titled "No visible comments".
      if (canRead && commentsCount > 0 || canCreate) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleCommentsDiv"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleCommentsDiv"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The title depends only on the count: 3 comments gives "Show comments", and 0 gives "Add
        // comment", which is reached only through canCreate.
        builderContext.append(HtmlStringUtil.html(commentsCount > 0 ? "Show comments" : "Add comment"));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle2_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(false));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (commentsCount > 0) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"commentsNumber\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // When there are new comments only the +N figure is shown, not the total. For example, 5
          // comments with 2 new renders "+2", and 5 with none renders "5".
          if (newCommentsCount > 0) {
            builderContext.appendIndent();
            builderContext.append("<strong>+");
            builderContext.append(HtmlStringUtil.html(newCommentsCount));
            builderContext.append("</strong>");
            builderContext.appendNewLine();
          } else {
            builderContext.append(HtmlStringUtil.html(commentsCount));
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          // Reached with zero comments, which on this branch means the user may create one.
          builderContext.append("add");
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" title=\"");
        // canRead true here means access but zero comments; false means the user has neither read
        // nor create permission.
        builderContext.append(HtmlStringUtil.html(canRead ? "No visible comments" : "No access to comments"));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append(((CommentsTitle2_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClasses(true));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"commentsNumber\">&nbsp;</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      // Outside attribute mode only the count is printed; it is 0 when both permissions are
      // missing.
      builderContext.appendIndent();
      builderContext.append("<span class=\"commentsNumber\">");
      builderContext.append(HtmlStringUtil.html(commentsCount));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  // Each class is written with a leading space, and the result is empty when isAttribute is false.
  // Enabled with commentsExpanded true gives " active toggleCommentsAnchor"; disabled gives "
  // commentsDisabled".
  public String getClasses(boolean disabled) {
    if (((Boolean) getTemplateParameters().get("isAttribute"))) {
      StringBuilder classes = new StringBuilder();
      if (disabled) {
        classes.append(' ');
        classes.append("commentsDisabled");
      } else {
        if (((Boolean) getTemplateParameters().get("commentsExpanded"))) {
          classes.append(' ');
          classes.append("active");
        }
        classes.append(' ');
        classes.append("toggleCommentsAnchor");
      }
      return classes.toString();
    }
    return "";
  }

}
