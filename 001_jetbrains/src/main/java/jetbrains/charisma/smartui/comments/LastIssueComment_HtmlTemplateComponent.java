/*
 * Renders a popup div for the most recent comment on an issue. The div shows the comment's author
 * through a nested UserInfo template, its creation time in the current user's time zone, and its
 * text run through the wiki markup processor. The issue must be supplied through append$Issue or
 * set$Issue first. The before-render handler then stores the last comment in the comment field,
 * which renderTemplate and doBuildComponentTree both read. Each of those two methods creates or
 * reuses one UserInfo child with the same issue and author parameters: renderTemplate writes HTML,
 * and doBuildComponentTree only builds the component tree.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LastIssueComment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The last comment of the issue, recomputed by the before-render handler on each render; it is
   * null when the issue has no comments.
   */
  private Entity comment;
  /**
   * The issue whose comments are shown. getLastComment and both child parameter maps read it, so
   * it has to be set before rendering.
   */
  private Entity issue;

  public LastIssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone constructors use the fixed template name "LastIssueComment" and pass no parent
   * and no action controller.
   */
  public LastIssueComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LastIssueComment", templateParameters);
  }

  public LastIssueComment_HtmlTemplateComponent() {
    super(null, null, "LastIssueComment");
  }

  /**
   * The before-render hook recomputes comment from the current issue each time rendering starts,
   * so the popup never shows a comment cached from an earlier render.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        comment = getLastComment();
      }
    };
  }

  /**
   * This fluent setter returns this so the issue can be chained onto construction, as in new
   * LastIssueComment_HtmlTemplateComponent().append$Issue(issue).
   */
  public LastIssueComment_HtmlTemplateComponent append$Issue(Entity issue) {
    this.issue = issue;
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is resolved from the "id" parameter name and the labeled input name of "lastComment",
    // then registered as the element to refresh. The same pair is passed to checkId when the id
    // attribute is written below.
    String id = ParameterUtil.getParameterString("id", (builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("lastComment"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already handled this id, so nothing more is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries this component's reference path for "lastComment".
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("lastComment"))));
    builderContext.append("\"");
    builderContext.append(" class=\"last-comment-popup\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h4");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Last comment by");
    builderContext.append(" ");
    // The child gets the issue, plus the comment's author association as the user to display.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", issue);
    childTemplateParameters.put("user",AssociationSemantics.getToOne(((LastIssueComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).comment, "author"));
    
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "UserInfo";
      // A UserInfo child kept from a previous build is reused and only gets new parameters, so its
      // state survives a re-render. Otherwise a new child is created under the current component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is created detached and given its parameters
      // afterwards.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("UserInfo");
    
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      // Registering the child under its template name lets later builds find it through
      // getOldChildTemplateComponent.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the child's HTML inline, right after the text "Last comment by ".
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.append("<span");
    builderContext.append(" class=\"lightText\"");
    builderContext.append(">");
    builderContext.append("(");
    // Reads the comment's created value as a Long and converts it to the time zone of the current
    // resident's User record. It is then printed with the "humanDateTime" formatter and wrapped in
    // parentheses.
    builderContext.append(DateTimeOperations.print(DateTimeOperations.convert(((Long)PrimitiveAssociationSemantics.get(((LastIssueComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).comment, "created", null)), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null));
    builderContext.append(")");
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h4>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The comment text comes from the IssueComment class instance and is handed to the wiki
    // processor with the issue set for issue links. processSafe returns the HTML that is appended
    // as the popup body.
    builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(((LastIssueComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).comment, "IssueComment")).getText(((LastIssueComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).comment))).setIssueLinkissue(issue).processSafe(builderContext));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing HTML, using the same UserInfo child and parameters
   * as renderTemplate so both passes see the same child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", issue);
    childTemplateParameters.put("user",AssociationSemantics.getToOne(((LastIssueComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).comment, "author"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "UserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Attaching the child here, inside the branch, means a child is only registered when a
      // current component exists.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent .getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the child is built standalone from the parameter map and is not
      // attached to any parent.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so the child's own subtree is built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    
  }
  
  /**
   * Returns the last element of the issue's comments query, or null when that query is empty. The
   * query is obtained twice, once for the emptiness check and once for getLast, and "last" follows
   * whatever order getComments yields.
   */
  public Entity getLastComment(){
    return !QueryOperations.isEmpty(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue)) ? QueryOperations.getLast(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue)) : null;
  }
  
  /**
   * Both static accessors return null, and set$Issue stores nothing, when the instance is null.
   * set$Issue returns the stored value so it can be used inside an expression.
   */
  public static Entity get$Issue(LastIssueComment_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.issue;
    }
    return null;
  }

  public static Entity set$Issue(LastIssueComment_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      instance.issue = value;
      return value;
    }
    return null;
  }
}
