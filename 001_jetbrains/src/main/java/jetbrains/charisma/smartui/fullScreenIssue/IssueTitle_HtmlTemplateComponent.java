/*
 * Renders an issue's summary as a single HTML span. The span's id is also registered as the
 * component's refresh element, and rendering stops early when tryRenderHidden handles the
 * component. The span carries the fixed class "issue-summary", an optional extra class from the
 * "css" parameter and the summary text escaped for HTML. The "issue" template parameter must hold
 * the issue entity.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueTitle_HtmlTemplateComponent extends TemplateComponent {

  public IssueTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name defaults to "IssueTitle".
   */
  public IssueTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTitle", templateParameters);
  }

  public IssueTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTitle");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The "id" parameter is resolved with the component's full labeled input name for "issSum" as
    // its argument, and checkId at the id attribute below is given the same argument.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issSum")});
    // The refresh element id is set before the hidden check, so it is recorded even when the span
    // is not written.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more is appended here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issSum"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issSum")})));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-summary ");
    // A missing "css" parameter leaves the class as "issue-summary " with a trailing space;
    // otherwise the given string follows the space unchanged.
    builderContext.append((builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") : ""));
    builderContext.append("\"");
    builderContext.append(" tcd=\"false\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Reads the issue's "summary" property as a String with null as the default, then HTML-escapes
    // it before it is written as the span body.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
