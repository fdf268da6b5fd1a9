/*
 * Renders a table row describing what changed alongside a comment: an escaped title, an optional
 * attachment-change child panel, and the diff of the change. Before rendering, the handler
 * installed in initEventHandlers reads the "change" template parameter and caches two flags,
 * attachmentChange and textChange. Both renderTemplate and doBuildComponentTree consult these
 * flags through hasChange, so the handler must run before them, or the flags keep earlier values,
 * which are false on a new instance. When attachments were added or removed, a child named "acp"
 * is reused from the previous build if one exists, given fresh "issue", "change" and
 * "attachmentUpdated" parameters, and registered under this component.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssue.IssueChangeUtil;
import jetbrains.charisma.smartui.issueCommon.IssueHistoryItem;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommentRelatedChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set when the change's diff is not empty according to IssueChangeUtil.changeIsEmpty; it also
   * picks the title "Related Changes" over "Related Attachments".
   */
  private boolean textChange;
  /**
   * Set when the change has any added or removed attachments; it alone decides whether the "acp"
   * attachment panel is created.
   */
  private boolean attachmentChange;

  public CommentRelatedChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CommentRelatedChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Root-level component driven by an action controller, with no parent component.
   */
  public CommentRelatedChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CommentRelatedChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "CommentRelatedChange" with no controller and no parent.
   */
  public CommentRelatedChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentRelatedChange", templateParameters);
  }
  public CommentRelatedChange_HtmlTemplateComponent() {
    super(null, null, "CommentRelatedChange");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // A missing "change" parameter makes both flags false, so hasChange is false and nothing
        // is rendered; the null check also keeps the field reads below from failing. Example: one
        // added attachment and an empty diff give attachmentChange true and textChange false, so
        // the title reads "Related Attachments".
        boolean changePresent = ((IssueHistoryItem) getTemplateParameters().get("change")) != null;
        attachmentChange = changePresent && (!(QueryOperations.isEmpty(((IssueHistoryItem) getTemplateParameters().get("change")).addedAttachments)) || !(QueryOperations.isEmpty(((IssueHistoryItem) getTemplateParameters().get("change")).removedAttachments)));
        textChange = changePresent && !(IssueChangeUtil.changeIsEmpty(((IssueHistoryItem) getTemplateParameters().get("change")).diff));
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Casts the builder's current component to this class; hasChange reads the flags cached by the
    // before-render handler, and when both are false the method emits nothing.
    if (((CommentRelatedChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasChange()) {
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("td");
      // An empty cell spanning two columns comes before the content cell.
      builderContext.append(" colspan=\"");
      builderContext.append("2");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("</");
      builderContext.append("td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("td");
      builderContext.append(" class=\"");
      builderContext.append("comment-and-change");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("div");
      builderContext.append(" class=\"");
      builderContext.append("comment-change-wrapper");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("div");
      builderContext.append(" class=\"");
      builderContext.append("comment-change-title");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The title is HTML-escaped; textChange wins when both flags are set, so a change with
      // attachments and text shows "Related Changes".
      builderContext.append(HtmlStringUtil.html(textChange ? "Related Changes" : "Related Attachments"));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.appendNewLine();
      if (attachmentChange) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("change", (IssueHistoryItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
        childTemplateParameters.put("attachmentUpdated", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "acp";
          // Reuses the child built under the same name on the previous pass and only replaces its
          // parameters; otherwise it creates a new panel with this component as parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AttachmentChangePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the panel is created detached and its parameters are set
          // afterwards.
          childTemplateComponent = new AttachmentChangePanel_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name is set on every path, including a reused child.
        childTemplateComponent.setRefName("acp");
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          // Registers the child under its template name so a later getOldChildTemplateComponent
          // lookup can find it.
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Renders the child panel inline, between the title div and the diff.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendIndent();
      // The diff is appended even when only attachments changed, in which case IssueChangeUtil
      // treated it as empty.
      builderContext.append(((IssueHistoryItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).diff);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("div");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Writes an indented empty line between the closing wrapper div and the closing cell tag.
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</");
      builderContext.append("tr");
      builderContext.append(">");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the component tree without emitting markup, repeating the child-panel logic of
   * renderTemplate so that "acp" exists and is registered when only the tree is built. In the
   * detached case, parameters go to the constructor instead of setTemplateParameters, and no ref
   * name is set here.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((CommentRelatedChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasChange()) {
      if (attachmentChange) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("change", (IssueHistoryItem) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
        childTemplateParameters.put("attachmentUpdated", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "acp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AttachmentChangePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only when a current component exists; a detached child is built
          // without a parent.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new AttachmentChangePanel_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Reflects the most recent run of the before-render handler, not the current template
   * parameters.
   */
  protected boolean hasChange() {
    return attachmentChange || textChange;
  }
}
