/*
 * Renders one table row per entity type in an entity browser: a header cell holding either a load
 * link or, once the type is loaded, an expand/collapse toggler, plus a cell with the number of
 * stored entities of that type. The parent root component keeps a shared "loadedTypes" set in its
 * template variables. Rendering reads that set to pick a branch, and the load click handler adds
 * to it before asking for refreshes. The click handler refreshes the sibling Entities component
 * and this row, then sends script that updates both rows on the client and navigates to the type.
 * The "entityType" template parameter drives ids, labels and the count, and "odd" selects row
 * striping.
 */
package jetbrains.charisma.smartui.entityBrowser;

import jetbrains.exodus.entitystore.EntityStore;

import java.util.Map;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The parent must be the entity browser root component, because both the click handler and
 * renderTemplate cast the parent to EntityBrowser_RootHtmlTemplateComponent and read its
 * "loadedTypes" variable.
 */
public class ControlHeader_HtmlTemplateComponent extends TemplateComponent {

  public ControlHeader_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ControlHeader_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ControlHeader_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ControlHeader_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Builds a parentless component under the fixed template name "ControlHeader". The no-argument
   * form below does the same without parameters.
   */
  public ControlHeader_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "ControlHeader", templateParameters);
  }

  public ControlHeader_HtmlTemplateComponent() {
    super(null, null, "ControlHeader");
  }

  /**
   * Registers the handler for a click on the "load" widget, which is rendered only while the
   * entity type is not yet in loadedTypes.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("load").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final EntityBrowser_RootHtmlTemplateComponent parentTemplate = (((EntityBrowser_RootHtmlTemplateComponent)getParentTemplateComponent()));
        final String t = (String)getTemplateParameters().get("entityType");
        // Marks the type as loaded before the refreshes below, so this row re-renders with the set
        // already holding it and takes the toggler branch instead of the load link.
        SetSequence.fromSet((Set)parentTemplate.getTemplateVariables().get("loadedTypes")).addElement(t);
        // Finds the sibling Entities component among the parent's children by the "e" parameter
        // string of the type, and queues a refresh of it as a command response.
        Widget.addCommandResponseSafe(((Entities_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(parentTemplate).get(ParameterUtil.getParameterString("e", t))), HtmlTemplate.refresh(((Entities_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(parentTemplate).get(ParameterUtil.getParameterString("e", t)))));
        // Queues a refresh of this header row so that the load link is replaced by the toggler.
        Widget.addCommandResponseSafe(ControlHeader_HtmlTemplateComponent.this, HtmlTemplate.refresh(ControlHeader_HtmlTemplateComponent.this));
        // Also sends a script for the client to evaluate, which updates the controlHeader and
        // entities rows for the type and then navigates to it. The type goes through stringLiteral
        // only for the navigateTo argument.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var c = charisma.smartui.entityBrowser.Control.CONTROL;");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("c.updateRow(\"");
            builderContext.append(ParameterUtil.getParameterString("controlHeader", t));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("c.updateRow(\"");
            builderContext.append(ParameterUtil.getParameterString("entities", t));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("c.navigateTo(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(t));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ControlHeader_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Defaults "odd" to false when the caller gave none. renderTemplate casts the value to Boolean
   * and unboxes it in an if, which would throw a NullPointerException on null.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("odd") == null) {
      getTemplateParameters().put("odd", false);
    }
  }

  /**
   * Writes the row markup. The id computed first is also registered as the refresh element, so a
   * later HtmlTemplate.refresh of this component targets this same tr element.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("controlHeader", (String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType"));
    setRefreshElementId(id);
    // When the component is to be rendered hidden, tryRenderHidden handles the output and nothing
    // else is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<tr id=\"");
    // checkId builds the element id from the same "controlHeader" prefix and entity type used for
    // the refresh id above, and the result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("controlHeader", (String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType"))));
    builderContext.append("\"");
    // With odd set to true the opening tag gets class="odd" after its id; with false it carries
    // only the id.
    if ((Boolean)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("odd")) {
      builderContext.append(" class=\"odd\"");
    }

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"killFocus\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Picks the branch by whether the parent's loadedTypes set already holds this entity type. The
    // load click handler is what adds it.
    if (SetSequence.fromSet((Set)(((EntityBrowser_RootHtmlTemplateComponent)(((ControlHeader_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).getParentTemplateComponent())).getTemplateVariables().get("loadedTypes")).contains((String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType"))) {
      builderContext.appendIndent();
      builderContext.append("<a id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("entities_toggler", (String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType"))));
      builderContext.append("\" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This div is the "toggleContent" widget: cn carries its ref path and its id comes from the
      // full labeled input name, so the script below can look it up by widget id. It starts out
      // with class opened.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("toggleContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("toggleContent"))));
      builderContext.append("\"");
      builderContext.append(" class=\"opened\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html((String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The binding script goes into the __JAVASCRIPT_CONTENT__ block rather than the HTML stream,
      // up to endContentBlock.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.component.ClassToggler.bind(\"");
      builderContext.append(ParameterUtil.getParameterString("entities_toggler", (String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType")));
      builderContext.append("\", \"");
      builderContext.append(ParameterUtil.getParameterString("entities", (String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType")));
      builderContext.append("\", \"");
      // The class name hidden is written between saveBuffer and restoreBuffer, so it is escaped as
      // a JavaScript string literal before it becomes bind's third argument next to the toggler
      // and entities ids.
      builderContext.saveBuffer();
      builderContext.append("hidden");
      builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
      // The callback passed to bind switches the toggleContent div between the closed and opened
      // classes on each toggle.
      builderContext.append("\", false, null, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("var toggleContent = $(cr.findGlobal(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getWidget("toggleContent").getWidgetId()));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("var text = toggleContent.text();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("if (toggleContent.hasClass(\"closed\")) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("toggleContent.removeClass(\"closed\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("toggleContent.addClass(\"opened\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Reopening navigates the client control to this type, the same call the load handler sends
      // after loading.
      builderContext.append("charisma.smartui.entityBrowser.Control.CONTROL.navigateTo(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral((String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType")));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("} else {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("toggleContent.addClass(\"closed\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("toggleContent.removeClass(\"opened\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("toggleContent.text(text);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    } else {
      // In the not-yet-loaded branch the link is bound as the "load" widget, so its click reaches
      // the handler registered in initEventHandlers. It shows the type name in a div with class
      // closed.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(((TemplateComponent)builderContext.getCurrentTemplateComponent()).getRefPath("load"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("load"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"closed\">");
      builderContext.append(HtmlStringUtil.html((String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"align-center\">");
    // The second cell counts all entities of the type in the current thread session of the
    // "persistentEntityStore" bean. size() is boxed as a Long before it is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(Long.valueOf(((EntityStore)ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getAll((String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("entityType")).size())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns the component for a nested template call. Inside a render it reuses the existing old
   * child of the same template name from builderContext, and creates a new child only when there
   * is none.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ControlHeader_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component there is no parent, so a standalone component under the default
      // name ControlHeader is built and templateName goes unused.
      templateComponent = new ControlHeader_HtmlTemplateComponent();
    }
    // Parameters are set on every path, including a reused child, so the component renders with
    // the values of this call.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
