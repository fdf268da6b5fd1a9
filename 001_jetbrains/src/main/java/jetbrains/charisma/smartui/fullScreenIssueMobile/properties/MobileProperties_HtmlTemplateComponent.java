/*
 * Renders a mobile page for an issue's properties that holds three child components: a header, a
 * property list and an issue footer. It also emits a script that asks the server to refresh the
 * list. renderTemplate writes the page div and builds each child inside it, reusing a child that
 * getOldChildTemplateComponent returns under the same name and otherwise creating one. It then
 * writes the script into a separate content block. doBuildComponentTree sets up the same three
 * children without writing markup. The event handler routes the script's server call to
 * refreshPropertyPageProperties, which re-renders the child registered as "p".
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.properties;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller, parent, name and parameters they pass on;
   * null stands for any part that is not given.
   */
  public MobileProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public MobileProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public MobileProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public MobileProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * Constructors without a name argument use the template name "MobileProperties".
   */
  public MobileProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileProperties", templateParameters);
  }
  
  public MobileProperties_HtmlTemplateComponent() {
    super(null, null, "MobileProperties");
  }
  
  /**
   * The event path "methodCall_refreshPropertyPageProperties" is the same string the script block
   * sends through Webr.Event.callMethod, so the client callback lands in
   * refreshPropertyPageProperties; renaming one side breaks the refresh.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshPropertyPageProperties")) {
      public void handle() {
        refreshPropertyPageProperties();
      }
    });
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the labeled input name "properties". The same value is stored as the
    // refresh element id and written again as the div's id attribute, so a refresh can find this
    // element.
    String id = ParameterUtil.getParameterString("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("properties")});
    setRefreshElementId(id);
    // If tryRenderHidden returns true, the method returns before writing any markup or building
    // any children.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // html start 
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("properties"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("properties")})));
    builderContext.append("\"");
    // This class name must stay in step with the "pageSelector" value "div.m-page-properties"
    // given to the header below, or that selector will not match this div.
    builderContext.append(" class=\"m-page-properties\"");
    builderContext.append(" data-url=\"");
    // The URL and theme come from MobileUtil and are HTML-escaped, because they are written inside
    // double-quoted attribute values.
    builderContext.append(HtmlStringUtil.html(MobileUtil.getPropertiesUrl()));
    builderContext.append("\"");
    builderContext.append(" data-role=\"page\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // template_concept_usage_h start 
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // The issue is read from this component's own parameters and cast to Entity, so a value of
    // another type fails here with ClassCastException; all three children get the same issue.
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("pageSelector", "div.m-page-properties");
    // The header's "left" and "right" parameters both take MobileUtil.getMainId().
    childTemplateParameters.put("left", MobileUtil.getMainId());
    childTemplateParameters.put("right", MobileUtil.getMainId());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // When there is no current component, the header is built detached, with null controller,
    // parent and name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "h";
      // When an old child named "h" exists, it is kept and only gets the new parameter map;
      // otherwise a new header is created with this component as parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        
        
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new MobileHeader_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    
    // The ref name is set on both paths, so a reused child and a new child are addressable the
    // same way.
    childTemplateComponent.setRefName("h");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is registered under its template name, and getChildTemplateComponent and
      // getChildrenTemplateComponents look children up by that name later.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup into the same builder, at the current indent, inside the page
    // div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // template_concept_usage_h end 
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" data-role=\"content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // template_concept_usage_p start 
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // The property list always receives "all" set to true.
    childTemplateParameters1.put("all", true);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "p";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        // The property list follows the same reuse rule as the header: an old "p" child gets new
        // parameters, and otherwise a new one is created.
        childTemplateComponent1 = new MobilePropertiesList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        
        
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new MobilePropertiesList_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    
    childTemplateComponent1.setRefName("p");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // This child must be built and registered before the script block, because the script looks up
    // its "propertyList" widget through the name "p".
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // template_concept_usage_p end 
    builderContext.appendNewLine();
    // Undoes the indent added at the content div's opening tag, so the closing tag lines up with
    // it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // template_concept_usage_MobileIssueFooter start 
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    // The footer receives only the issue.
    childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "MobileIssueFooter";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        
        
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new MobileIssueFooter_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    
    childTemplateComponent2.setRefName("MobileIssueFooter");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // template_concept_usage_MobileIssueFooter end 
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // script start 
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("youtrack.mobile.Mobile.setPropertiesPagePropertyList(cr.findGlobal(\"");
    // The widget id of child "p"'s "propertyList" is escaped as a JavaScript string literal. The
    // function passed after it is the callback that calls back to the server.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "p"), "propertyList"))));
    builderContext.append("\", []), function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // Must match the path registered in initEventHandlers.
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshPropertyPageProperties")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // script end 
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  
  /**
   * Sets up the same three children with the same parameters as renderTemplate, but writes no
   * output and recurses through buildComponentTree. Here a child is registered with the parent
   * only inside the non-null branch. A detached child is created with the parameter-only
   * constructor instead of null controller, parent and name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // template_concept_usage_h start 
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("pageSelector", "div.m-page-properties");
    childTemplateParameters.put("left", MobileUtil.getMainId());
    childTemplateParameters.put("right", MobileUtil.getMainId());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "h";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // The checks here are written in the opposite order to renderTemplate, but the outcome is
      // the same: reuse the old child with new parameters, or create a new one.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new MobileHeader_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // template_concept_usage_h end 
    // template_concept_usage_p start 
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters1.put("all", true);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "p";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new MobilePropertiesList_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new MobilePropertiesList_HtmlTemplateComponent(childTemplateParameters1);
    }
    // Children are built in header, list, footer order, the same order renderTemplate uses.
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // template_concept_usage_p end 
    // template_concept_usage_MobileIssueFooter start 
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    childTemplateParameters2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "MobileIssueFooter";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new MobileIssueFooter_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    // template_concept_usage_MobileIssueFooter end 
  }
  
  /**
   * Looks up child "p" among this component's children and casts it to the property list type. It
   * then queues a command response that carries that child's refreshed HTML. It is reached through
   * the event handler, so it relies on "p" having been registered during rendering or tree
   * building.
   */
  public void refreshPropertyPageProperties() {
    Widget.addCommandResponseSafe((MobilePropertiesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("p"), HtmlTemplate.refresh((MobilePropertiesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("p")));
  }
}
