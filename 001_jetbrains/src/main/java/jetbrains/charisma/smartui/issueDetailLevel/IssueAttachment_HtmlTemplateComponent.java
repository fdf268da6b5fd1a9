/*
 * Renders an issue's attachment block: a div with class "attachments" that, when the "issue"
 * parameter has attachments, holds a count line and a ThumbnailPreviewList child given the same
 * issue. renderTemplate writes the markup and builds the child with
 * TemplateComponent.buildTemplateComponent. doBuildComponentTree repeats only the child step,
 * through TemplateComponent.buildComponentTree, and writes no markup. Both read the issue from the
 * current template component's parameters and use the same condition and the child name "tpl", so
 * the child found under that name is the same in both passes.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Attachments of an issue: their number and the thumbnail preview list.
 */
public class IssueAttachment_HtmlTemplateComponent extends TemplateComponent {

  public IssueAttachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * When no name is given the template name is "IssueAttachment", and with no controller or parent
   * the component stands alone.
   */
  public IssueAttachment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachment", templateParameters);
  }

  public IssueAttachment_HtmlTemplateComponent() {
    super(null, null, "IssueAttachment");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is read from the "id" parameter, with the full labeled input name of
    // "issueAttachment" as the fallback, and is registered as the refresh element so that a
    // refresh replaces this div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAttachment"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueAttachment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through HtmlStringUtil.html because it is written between attribute quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAttachment"))));
    builderContext.append("\"");
    builderContext.append(" class=\"attachments\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // With no attachments only the empty div is written, so the refresh target still exists. The
    // issue entity goes through its persistent class "Issue" to query attachments; for example,
    // three attachments give "Attachments: 3" followed by the thumbnails.
    if (!(QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"attachments-count\">Attachments: ");
      // The count comes from a second getAttachments call measured with getSize, not from the
      // emptiness check above.
      builderContext.append(String.valueOf(QueryOperations.getSize(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The child gets a new map that holds only the issue.
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // A child kept from the previous build under "tpl" is reused with the new parameters
          // instead of being recreated, and in either case it is registered with the current
          // component under its template name.
          childTemplateComponent = builderContext.getOldChildTemplateComponent("tpl");
          if (childTemplateComponent == null) {
            childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, "tpl", childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is made with no controller, parent or name and is
          // not registered anywhere; setRefName below still names it "tpl".
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("tpl");
        // The child's markup goes into the same builder, inside this div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The condition and child setup here must stay in step with renderTemplate, so that both passes
   * create or reuse the same "tpl" child.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent("tpl");
          if (childTemplateComponent == null) {
            childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, "tpl", childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("tpl");
        // buildComponentTree adds the child to the tree without rendering it.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
