/*
 * Renders one collapsible filter entry for a field as an HTML list item. The item holds a counter
 * child and a content child, and the code emits JavaScript that binds a class toggler to the item
 * and calls the server-side load handler on each toggle. renderTemplate writes the markup and
 * builds both children in place. doBuildComponentTree builds the same two children without writing
 * output. Both do nothing when the "params" template parameter is null. Children are reused across
 * renders through getOldChildTemplateComponent and receive fresh parameter maps each time.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Filter_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Tracks whether the next load event is an expand; initTemplateProperties sets it to true, and
   * load flips it on every call.
   */
  private boolean isCollapsed;

  public Filter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Filter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level instance attached to an action controller but with no parent component.
   */
  public Filter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Filter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The no-name constructors fall back to the template name "Filter", with no controller and no
   * parent.
   */
  public Filter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Filter", templateParameters);
  }

  public Filter_HtmlTemplateComponent() {
    super(null, null, "Filter");
  }

  /**
   * The "methodCall_load" event path is the same one the emitted script posts to with
   * Webr.Event.callMethod, so a client-side toggle reaches load().
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_load")) {
      public void handle() {
        Filter_HtmlTemplateComponent.this.load();
      }
    });
  }

  /**
   * Starting collapsed means the first load event is treated as an expand and triggers the
   * recalculation.
   */
  protected void initTemplateProperties() {
    isCollapsed = true;
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Rendering is skipped entirely without params; when params are present, the "field" parameter
    // must also be present, because its unique id builds every element id below.
    if (((FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")) != null) {
      builderContext.appendIndent();
      builderContext.append("<li id=\"");
      // The id comes from the name "filterLi" plus the field's unique id and is HTML-escaped; the
      // script below refers to the same name and unique id when binding the toggler.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("filterLi", new Object[]{((BaseField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId()})));
      builderContext.append("\" class=\"vert-filter ");
      // The item starts with the "open" class in the markup only when
      // params.getHasQueriedInFound() returns true.
      if (((FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getHasQueriedInFound()) {
        builderContext.append("open");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("filterLi_toggler", new Object[]{((BaseField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId()})));
      builderContext.append("\" class=\"vert-list-value action\" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"node\"></div><div class=\"vert-filter-label\">");
      // The label is the field presentation with its first letter capitalized by getName.
      builderContext.append(((Filter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getName((BaseField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")));
      builderContext.append("</div>");
      // The counter child shares this component's params object and gets a fixed CSS class.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("params", (FilterParams)((Filter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("params"));
      childTemplateParameters.put("css", "vert-list-item-selectable-counter");

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "count";
        // A child registered under "count" by an earlier render is reused with the new parameters,
        // so its component state survives re-rendering; a new child is created only when none
        // exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }

      else {
        // Without a current component, the counter is built detached, with no controller, parent
        // or name.
        childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("count");

      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        // Registering the child under its template name makes it the old child that the next
        // render looks up.
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Building here places the counter's markup inside the link, after the label and before the
      // closing anchor tag.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The lines up to endContentBlock go into the "__JAVASCRIPT_CONTENT__" block rather than the
      // inline HTML stream.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.component.ClassToggler.bind(\"");
      builderContext.append(ParameterUtil.getParameterString("filterLi_toggler", new Object[]{((BaseField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId()}));
      builderContext.append("\", \"");
      builderContext.append(ParameterUtil.getParameterString("filterLi", new Object[]{((BaseField)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getUniqueId()}));
      builderContext.append("\", \"");
      // Text written between saveBuffer and restoreBuffer is escaped as a JavaScript string
      // literal before it joins the output.
      builderContext.saveBuffer();
      builderContext.append("open");
      builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
      builderContext.append("\", false, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The callback posts to this component's load event with an empty argument object, which
      // runs load() through the handler from initEventHandlers.
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_load")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, null);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      // The content child receives the shared params and the "filterData" parameter.
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("params", (FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params"));
      childTemplateParameters_1.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));

      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_2 != null) {
        String childTemplateName_1 = "fc";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new FilterContent_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
        }
        else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      }

      else {
        childTemplateComponent_1 = new FilterContent_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("fc");

      TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_3 != null) {
        currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }

      // The content markup follows the link inside the same list item.
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Mirrors the child creation in renderTemplate without emitting markup, so the component tree
   * holds both children. Unlike renderTemplate, a detached child here uses the params-only
   * constructor, and no reference name is set.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")) != null) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("params", (FilterParams)((Filter_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("params"));
      childTemplateParameters.put("css", "vert-list-item-selectable-counter");

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "count";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The current component is non-null on this branch, so the child is always re-registered
        // under its template name.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      else {
        childTemplateComponent = new FilterParamsCounter_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      Map<String, Object> childTemplateParameters_1 = new StringHashMap();
      childTemplateParameters_1.put("params", (FilterParams)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params"));
      childTemplateParameters_1.put("filterData", (FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));

      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "fc";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);

        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
        else {
          childTemplateComponent_1 = new FilterContent_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }

      else {
        childTemplateComponent_1 = new FilterContent_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
    }
  }

  /**
   * StringUtils.capitalize changes only the first character, so a presentation of "priority"
   * becomes "Priority"; a null presentation stays null.
   */
  private String getName(BaseField baseField) {
    String alias = baseField.getPresentation();
    return StringUtils.capitalize(alias);
  }

  private void load() {
    // Only the collapsed-to-expanded transition recalculates params and then passes the field to
    // the "startTicker" one-argument callback; collapsing only flips the flag.
    if (isCollapsed) {
      ((FilterParams)getTemplateParameters().get("params")).calculate();
      ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("startTicker")).invoke(((BaseField)getTemplateParameters().get("field")));
    }
    // The flag flips on every call, so successive load events alternate between expanding and
    // collapsing.
    isCollapsed = !isCollapsed;
  }
}
