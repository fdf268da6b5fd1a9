/*
 * Renders the attachment mark for the entity passed as the "issue" template parameter.
 * renderTemplate looks up the Issue persistent class for that entity and asks it for the
 * attachments. It writes a span holding a paper-clip character and the count only when that set is
 * not empty, and writes nothing otherwise.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Paper-clip mark with the number of attachments, printed only for an issue that has attachments.
 */
public class PrintAttachmentIcon_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors pass straight to TemplateComponent; the two that take no name use
   * "PrintAttachmentIcon" with no parent and no controller.
   */
  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintAttachmentIcon", templateParameters);
  }

  public PrintAttachmentIcon_HtmlTemplateComponent() {
    super(null, null, "PrintAttachmentIcon");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Needs the issue entity among the parameters. The attachment query runs once here for the
    // emptiness test and again below for the count.
    if (!(QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
      builderContext.appendIndent();
      // The title is fixed text and the icon is an HTML character reference, so nothing in this
      // line needs escaping.
      builderContext.append("<span class=\"print__attachment-icon\" title=\"Attachments\">&#128206; ");
      // The count is the size of the attachment query written as decimal text, so three
      // attachments print as "3" after the clip.
      builderContext.append(String.valueOf(QueryOperations.getSize(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
