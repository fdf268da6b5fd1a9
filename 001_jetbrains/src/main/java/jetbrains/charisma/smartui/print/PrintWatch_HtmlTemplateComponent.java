/*
 * Prints the star mark for the entity in the "issue" template parameter. The span's class joins
 * print__watch with the HierarchyUtil level style for "issueLevel". The Issue persistent class
 * decides between the filled star character and the empty one.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.content.HierarchyUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Star mark of an issue: filled when the current user has starred it. It is indented to the issue's
 * level in a hierarchy print.
 */
public class PrintWatch_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors pass straight to TemplateComponent; the two that take no name use "PrintWatch"
   * with no parent and no controller.
   */
  public PrintWatch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintWatch_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintWatch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintWatch", templateParameters);
  }

  public PrintWatch_HtmlTemplateComponent() {
    super(null, null, "PrintWatch");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span class=\"print__watch ");
    // The level must be among the parameters; its style string goes inside the class attribute,
    // after the space written above.
    builderContext.append(HierarchyUtil.getLevelStyle((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
    builderContext.append("\">");
    // The Issue persistent class for this entity answers whether it is starred.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isStarred(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      // Filled and empty stars are written as HTML character references, so the output itself
      // contains only ASCII.
      builderContext.append("&#9733;");
    } else {
      builderContext.append("&#9734;");
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
