/*
 * Renders a Throwable passed in the "t" template parameter as an HTML div that wraps a pre block
 * holding its stack trace. getTemplateComponent either reuses an old child component from the
 * builder context or builds a new one, then sets its parameters. onEnter sets "hide" to false when
 * it is missing, and renderTemplate later unboxes that value to decide on the hidden CSS class.
 * renderTemplate picks the element id and lets tryRenderHidden handle the hidden case. Otherwise
 * it writes the markup, running the trace through the wiki processor in debug mode and
 * HTML-escaping it in any other mode.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class ExceptionDump_HtmlTemplateComponent extends TemplateComponent {

  public ExceptionDump_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ExceptionDump_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ExceptionDump_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ExceptionDump_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Top-level constructors without a parent or controller fall back to the template name
   * "ExceptionDump".
   */
  public ExceptionDump_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "ExceptionDump", templateParameters);
  }

  public ExceptionDump_HtmlTemplateComponent() {
    super(null, null, "ExceptionDump");
  }

  /**
   * Replaces the inherited executor field with an InheritTransactionExecutor for this component.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // Must run before renderTemplate, because the (Boolean) cast there would throw a
    // NullPointerException when unboxing a missing "hide".
    if (getTemplateParameters().get("hide") == null) {
      getTemplateParameters().put("hide", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The full labeled input name of "exception" is passed alongside the "id" parameter name, and
    // the same name is passed to checkId when the id attribute is written below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("exception")});
    // Records the id as this component's refresh element id before any markup is emitted.
    setRefreshElementId(id);
    // A true result means tryRenderHidden produced the output, so none of the div markup is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("exception"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("exception"))));
    builderContext.append("\"");
    builderContext.append(" class=\"shifted-right ");
    // The class attribute ends as "shifted-right hidden" when hide is true, and as "shifted-right
    // " with a trailing space otherwise.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hide")) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<pre>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The debug flag is read from the "centralManager" bean on every render, so a mode change
    // applies to the next render.
    if ((((CentralManager) ServiceLocator.getBean("centralManager")).isAppDebugMode())) {
      builderContext.appendIndent();
      // In debug mode the stack trace text goes through the wiki processor's processSafe instead
      // of the plain HTML escaping used below.
      builderContext.append(CharismaWikiProcessor.getInstance().createProcessor(ExceptionUtil.stackTraceToString((Throwable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("t"))).processSafe(builderContext));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(ExceptionUtil.stackTraceToString((Throwable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("t"))));
      builderContext.appendNewLine();
    }
    // These two decreases undo the two increases made above, so indentation returns to its level
    // before this component.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</pre>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * With no current component there is no parent and no old child to reuse, so the parameterless
   * constructor is used and the name argument is ignored. Parameters are set on both reused and
   * new components.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String,Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ExceptionDump_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ExceptionDump_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
