/*
 * Prints the tags of the entity in the "issue" template parameter as a single span. It asks the
 * Issue persistent class for the tags and writes each tag's name, HTML-escaped, with ", " between
 * names.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Names of the tags of an issue that the current user may see, separated by commas.
 */
public class PrintTags_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors pass straight to TemplateComponent; the two that take no name use "PrintTags"
   * with no parent and no controller.
   */
  public PrintTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintTags", templateParameters);
  }

  public PrintTags_HtmlTemplateComponent() {
    super(null, null, "PrintTags");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // first keeps the separator off the front, so tags A, B and C print as "A, B, C".
    boolean first = true;
    // The span is written even when there are no tags, and is then empty.
    builderContext.appendIndent();
    builderContext.append("<span class=\"print__tags\">");
    // Tags come out in the order getTags returns them.
    for (Entity tag : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getTags(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      if (!(first)) {
        builderContext.append(", ");
      }
      // Names are escaped with HtmlStringUtil.html, so a character such as < in a name cannot
      // break the markup.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null))));
      first = false;
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
