/*
 * Renders a one-row HTML table that labels a cell "Project" and shows the name of the project
 * linked to the "issue" entity passed as a template parameter. renderTemplate first resolves the
 * element id and registers it as the refresh element. It may then stop early through
 * tryRenderHidden; otherwise it streams tags through the shared TBuilderContext. Every
 * increaseIndent is paired with a decreaseIndent, so indentation returns to its starting level.
 * The constructors differ only in which of the action controller and the parent are set; the
 * parameterless and map-only forms fix the template name to "IssueProject".
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueProject_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form: the action controller is passed as null.
   */
  public IssueProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Controller form: the parent component is passed as null.
   */
  public IssueProject_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueProject_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both the controller and the parent are null, and the template name is fixed to "IssueProject".
   */
  public IssueProject_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueProject", templateParameters);
  }

  public IssueProject_HtmlTemplateComponent() {
    super(null, null, "IssueProject");
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" parameter is looked up with the full labeled input name of "issPrj" as the second
    // argument, and the result is registered as the refresh element id before any output is
    // written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issPrj"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the table below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<table");
    // The cn attribute holds the ref path of "issPrj", and the template parameters are then added
    // as further attributes.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issPrj"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same key and fallback as the lookup above, and its result is
    // HTML-escaped before it becomes the id attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issPrj"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issuePrj\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The six increaseIndent calls from here on are matched by six decreaseIndent calls, so any
    // tag added must keep that balance or later output will be misindented.
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"attribute-label\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Project");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td class=\"fsi-property\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"attribute\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();


    builderContext.appendIndent();
    // The "issue" parameter is cast to Entity, so a value of another type throws
    // ClassCastException. The name of its "project" link is read as a String with "<noname>" as
    // the default, and the text is HTML-escaped before output.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project"), "name", String.class, "<noname>")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    // Closes the row and then the table, undoing the two outermost indent steps.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
}
