/*
 * Renders the issues sidebar as one div holding two child template components, a searches panel
 * named "s" and a filters sidebar named "fb", followed by a hidden ticker span and a script call
 * that highlights the current folder. Both children get parameters drawn from this component's
 * "filterData", "onWatchFolderSaveOrDelete" and "allowRegularUiUpdate" parameters. Each child is
 * reused by name from the previous render when one exists. doBuildComponentTree creates the same
 * children without writing markup. The tick handler later finds the "fb" child by that name to
 * update its counters, so child names must stay in step across all three methods.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Sidebars_HtmlTemplateComponent extends TemplateComponent {
  public Sidebars_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Sidebars_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public Sidebars_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Sidebars_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Used without a controller or parent; the template name is fixed to "Sidebars".
   */
  public Sidebars_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Sidebars", templateParameters);
  }
  public Sidebars_HtmlTemplateComponent() {
    super(null, null, "Sidebars");
  }
  protected void initEventHandlers() {
    // Runs on each tick of the "updateCountsTicker" widget, whose element is the hidden span
    // written near the end of renderTemplate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("updateCountsTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The "fb" child is looked up among the registered children by template name. When its
        // FilterCounts update returns true, the ticker is stopped and the counters are redrawn;
        // otherwise this tick sends nothing back.
        if (FiltersSideBar_HtmlTemplateComponent.get$FilterCounts((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")).update((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb"))) {
          // The stop command is queued as a response on the ticker widget itself, addressed by
          // that widget's id.
          Widget.addCommandResponseSafe(Sidebars_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("updateCountsTicker")), HtmlTickComponent.stop(Sidebars_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("updateCountsTicker")).getWidgetId()));
          ((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Sidebars_HtmlTemplateComponent.this).get("fb")).refreshCounters();
        }
      }
    }));
  }
  protected void onEnter() {
    // AllowRegularUiUpdate default false;
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter wins when given; otherwise the div's full labeled input name is used. The
    // same id is registered as the refresh target before tryRenderHidden may end rendering early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filters_div"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filters_div"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same key and fallback as above, and the value is HTML-escaped before it
    // goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filters_div"))));
    builderContext.append("\"");
    builderContext.append(" class=\"subcontent issues-sidebar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Children render one level deeper; the decreaseIndent before the closing div undoes this.
    builderContext.increaseIndent();
    TemplateComponent ttc;
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // filterData must be present here, since getFolder is called on it directly.
      childTemplateParameters.put("folder", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder());
      childTemplateParameters.put("onWatchFolderSaveOrDelete", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete"));
      // The current user comes from CurrentUserResidence at render time, not from this component's
      // parameters.
      childTemplateParameters.put("user", CurrentUserResidence.getResident());
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "s";
        // A child kept from the previous render under the name "s" only receives the new parameter
        // map; a new Searches component is created when none exists.
        ttc = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (ttc == null) {
          ttc = new Searches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          ttc.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built detached, with no controller, parent or
        // name.
        ttc = new Searches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      ttc.setRefName("s");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name is what lets getChildrenTemplateComponents
        // find it later, as the tick handler does for "fb".
        currentTemplateComponent1.addChildTemplateComponent(ttc.getTemplateName(), ttc);
      }
      // The child writes its markup into the same builder, so its markup lands inside the open
      // div.
      TemplateComponent.buildTemplateComponent(ttc, builderContext);
    }
    TemplateComponent ttc1;
    {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      // The filters sidebar receives only filterData; the tick handler reaches its counts through
      // the name "fb" registered below.
      childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "fb";
        ttc1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (ttc1 == null) {
          ttc1 = new FiltersSideBar_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          ttc1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        ttc1 = new FiltersSideBar_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      ttc1.setRefName("fb");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(ttc1.getTemplateName(), ttc1);
      }
      TemplateComponent.buildTemplateComponent(ttc1, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    // The ref path in cn ties this span to the "updateCountsTicker" widget whose tick event is
    // handled in initEventHandlers.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateCountsTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateCountsTicker"))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the "__JAVASCRIPT_CONTENT__" block rather than inline inside the div.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.WatchFolderHighlighter.highlight(\"");
    // The folder is converted to a string by the "typeConvertManager" bean and escaped as a
    // JavaScript literal; with no filterData, null is passed to stringLiteral instead.
    builderContext.append(JsStringUtil.stringLiteral((((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) == null ? null : ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder()))));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Mirrors the child creation in renderTemplate without emitting markup. It uses the same child
   * names and parameter keys and values, reuses old children by name, and registers each child
   * with the current component before recursing into it.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("folder", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder());
    childTemplateParameters.put("onWatchFolderSaveOrDelete", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onWatchFolderSaveOrDelete"));
    childTemplateParameters.put("user", CurrentUserResidence.getResident());
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent ttc;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "s";
      ttc = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (ttc != null) {
        ttc.setTemplateParameters(childTemplateParameters);
      } else {
        ttc = new Searches_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(ttc.getTemplateName(), ttc);
    } else {
      // The detached case uses the parameters-only constructor instead of the four-argument one
      // used when rendering.
      ttc = new Searches_HtmlTemplateComponent(childTemplateParameters);
    }
    // The child's own subtree is built before the "fb" child is added.
    TemplateComponent.buildComponentTree(ttc, builderContext);
    TemplateComponent ttc1;
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "fb";
      ttc1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (ttc1 != null) {
        ttc1.setTemplateParameters(childTemplateParameters1);
      } else {
        ttc1 = new FiltersSideBar_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(ttc1.getTemplateName(), ttc1);
    } else {
      ttc1 = new FiltersSideBar_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(ttc1, builderContext);
  }
}
