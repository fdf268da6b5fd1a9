/*
 * Renders an HTML list of every RefactoringDescriptor entity. Each item shows the descriptor's uid
 * followed by a localized re-apply link, bound to this component's "reapply" widget with the
 * descriptor as its first parameter. The constructors forward to TemplateComponent, filling null
 * for an omitted controller or parent, and "RefactoringsList" when no template name is given.
 * renderTemplate registers the list's id as the refresh element, so the list can be re-rendered in
 * place after a click changes the descriptors.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RefactoringsList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child constructor: no action controller, attached to the given parent under the given name.
   */
  public RefactoringsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RefactoringsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RefactoringsList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RefactoringsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-style constructor: no controller or parent, template name fixed to "RefactoringsList".
   */
  public RefactoringsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RefactoringsList", templateParameters);
  }

  public RefactoringsList_HtmlTemplateComponent() {
    super(null, null, "RefactoringsList");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is resolved before anything is written and set as the refresh target; if
    // tryRenderHidden handles the render, no markup is produced.
    final String id = ParameterUtil.getParameterString("refactoringsUl");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<ul id=\"");
    // checkId on the "refactoringsUl" label supplies the id that the ul element carries.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("refactoringsUl")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // One li per descriptor; with no descriptors the output is an empty ul.
    for (Entity refactoring : QueryOperations.queryGetAll("RefactoringDescriptor")) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // The uid is HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(refactoring, "uid", String.class, null))));
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // cn holds the reference path of this component's "reapply" widget, which routes a click to
      // the handler bound to that widget's click event.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reapply"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 carries the descriptor converted to text by typeConvertManager; the page's click
      // handler reads parameter 0 back as an Entity.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(refactoring)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Passing the descriptor to checkId gives each link its own id within the list.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reapply"), refactoring)));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RefactoringsList.Re-apply", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Matches the increaseIndent after the opening ul, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
}
