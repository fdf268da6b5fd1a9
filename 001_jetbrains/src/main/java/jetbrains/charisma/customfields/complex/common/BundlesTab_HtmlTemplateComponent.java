/*
 * Renders a tab that shows either a list of bundles or the content of one bundle inside a single
 * div, and switches between the two in the browser. renderTemplate writes the div and an inline
 * script, then builds and renders two child components with the ref names "bundlesList" and
 * "bundleContent"; doBuildComponentTree builds the same two children without writing markup. The
 * script reads the page-state value stored under the "bundleParameterName" template parameter,
 * once on load and again on each history change, and fires the showBundle or showList event. The
 * handlers registered in initEventHandlers then unload one child and load the other. Both render
 * paths reuse an existing child of the same name and give it fresh parameters copied from this
 * component's own template parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundlesTab_HtmlTemplateComponent extends TemplateComponent {
  public BundlesTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public BundlesTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public BundlesTab_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public BundlesTab_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Creates a root instance with the fixed template name "BundlesTab" and no controller or parent,
   * keeping the given parameters.
   */
  public BundlesTab_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundlesTab", templateParameters);
  }
  /**
   * Same fixed name "BundlesTab" with no parameters; the factory's no-argument create uses this
   * constructor.
   */
  public BundlesTab_HtmlTemplateComponent() {
    super(null, null, "BundlesTab");
  }
  /**
   * The event paths registered here come from getEventPath with the same names that renderTemplate
   * writes into the script, so renaming one side without the other leaves the script calling an
   * event that has no handler.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showList")) {
      public void handle() {
        showList();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showBundle")) {
      public void handle() {
        // The bundle arrives under the key "__param__bundle", which is the key the generated
        // script puts in its callMethod payload, and is converted to an Entity before showBundle
        // runs.
        showBundle((Entity) ControllerOperations.getEventParameter("__param__bundle", Entity.class));
      }
    });
  }
  protected void renderTemplate(java.util.Map<java.lang.String,java.lang.Object> renderMap, final TBuilderContext builderContext) {
    // The id combines the labeled input name of "bundles" with bundleParameterName, so two tabs
    // with different parameter names get different ids; checkId below receives the same two
    // arguments so the written id matches this refresh id.
    String id = ParameterUtil.getParameterString("id",new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundles"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName")});
    setRefreshElementId(id);
    // The refresh id is set before this check; if tryRenderHidden handles the component, no div,
    // script or children are written at all.
    if(tryRenderHidden(renderMap, builderContext, id))return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "bundles", and p0 carries the parameter name,
    // converted by the typeConvertManager bean and HTML-escaped.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundles"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
    builderContext.append("\"");
    // Extra template parameter attributes are added after cn and p0 and before the id attribute.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundles"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // This increaseIndent is paired with the decreaseIndent just before the closing div, so both
    // children are indented inside the div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    // LinkUtil.DEFER_STRING is appended to the script tag's attributes.
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();{
      builderContext.appendIndent();
      // The script is wrapped in an immediately invoked function so that update stays local to
      // this tab.
      builderContext.append("(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();{
        builderContext.append("var update = function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("var bundle = Webr.util.PageStateStore.getInstance().get(\"");
        // stringLiteral escapes the parameter name for a JavaScript string, so it can be used as
        // the key into PageStateStore.
        builderContext.append(JsStringUtil.stringLiteral((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName")));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();{
          // The Java braces only group the appends; the "else" text below is always written, so
          // the script always contains both branches, and the browser picks one by whether the
          // stored bundle value is truthy.
          builderContext.append("if (bundle) {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.Event.callMethod(\"");
          // The showBundle event is called with the stored value as __param__bundle, which matches
          // the handler's parameter name.
          builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showBundle")));
          builderContext.append("\", {__param__bundle: bundle});");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
        }
        builderContext.append("} else {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        // When no bundle is stored, showList is called with an empty parameter object.
        builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showList")));
        builderContext.append("\", {});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
      }
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("//on load update");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // update runs once when the script executes, so a page opened with a bundle already in its
      // page state shows that bundle straight away.
      builderContext.append("update();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The listener key is the same parameter name, so back and forward navigation that changes
      // this value runs update again and switches between list and content.
      builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"");
      builderContext.append(JsStringUtil.stringLiteral((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName")));
      builderContext.append("\", historyChanged: function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("//on history change update");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("update();");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
    }
    builderContext.append("})();");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    // The "bundlesList" child gets three parameters passed through unchanged from this component:
    // bundleParameterName, bundles and createNew.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    java.util.Map<java.lang.String,java.lang.Object> renderMap_t1 = new StringHashMap<Object>();
    renderMap_t1.put("bundleParameterName", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
    renderMap_t1.put("bundles", (Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    renderMap_t1.put("createNew", (_FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createNew"));
    TemplateComponent contentTemplateComponent_t1;
    String childTemplateName_t1 = "bundlesList";
    // With a current component, an old child of the same name is reused and given the new
    // parameters, otherwise a new one is attached to the current component; with no current
    // component a detached instance is created.
    if(currentTemplateComponent != null) {
      contentTemplateComponent_t1 = builderContext.getOldChildTemplateComponent(childTemplateName_t1);
      if(contentTemplateComponent_t1 == null) {
        contentTemplateComponent_t1 = new BundlesList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName_t1, renderMap_t1);
      } else {
        contentTemplateComponent_t1.setTemplateParameters(renderMap_t1);
      }
    } else {
      contentTemplateComponent_t1 = new BundlesList_HtmlTemplateComponent(null, null, null, renderMap_t1);
    }contentTemplateComponent_t1.setRefName("bundlesList");
  TemplateComponent parentOfCurrentTemplateComponent_t1 = builderContext.getCurrentTemplateComponent();
  if (parentOfCurrentTemplateComponent_t1 != null) {
    // The child is registered under its template name only when a current component exists.
    parentOfCurrentTemplateComponent_t1.addChildTemplateComponent(contentTemplateComponent_t1.getTemplateName(), contentTemplateComponent_t1);
  }
  new AbstractWrapper(contentTemplateComponent_t1) {
    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
      return false;
    }
  };
   
    // The list is rendered inside the div, after the script.
    TemplateComponent.buildTemplateComponent(contentTemplateComponent_t1, builderContext);
    TemplateComponent currentTemplateComponent_t2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent contentTemplateComponent_t2;
    // "bundleContent" receives only bundleParameterName; the bundle it shows is set later by
    // showBundle through set$Bundle.
    java.util.Map<java.lang.String,java.lang.Object> renderMap_t2 = new StringHashMap<Object>();
    renderMap_t2.put("bundleParameterName", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
    TemplateComponent contentTemplateComponent_t3;
    String childTemplateName_t2 = "bundleContent";
    // Same reuse-or-create rule as for "bundlesList", keyed by the name "bundleContent".
    if(currentTemplateComponent_t2 != null) {
      contentTemplateComponent_t3 = builderContext.getOldChildTemplateComponent(childTemplateName_t2);
      if(contentTemplateComponent_t3 == null) {
        contentTemplateComponent_t3 = new BundleContent_HtmlTemplateComponent(currentTemplateComponent_t2, childTemplateName_t2, renderMap_t2);
      } else {
        contentTemplateComponent_t3.setTemplateParameters(renderMap_t2);
      }
    } else {
      contentTemplateComponent_t3 = new BundleContent_HtmlTemplateComponent(null, null, null, renderMap_t2);
    }contentTemplateComponent_t3.setRefName("bundleContent");
    contentTemplateComponent_t2 = contentTemplateComponent_t3; 
  TemplateComponent parentOfCurrentTemplateComponent_t2 = builderContext.getCurrentTemplateComponent();
  if (parentOfCurrentTemplateComponent_t2 != null) {
    parentOfCurrentTemplateComponent_t2.addChildTemplateComponent(contentTemplateComponent_t2.getTemplateName(), contentTemplateComponent_t2);
  }
  new AbstractWrapper(contentTemplateComponent_t2) {
    public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
      return false;
    }
  };
   
// The content child is rendered after the list and inside the same div, then the indent is
// restored and the div closed.
TemplateComponent.buildTemplateComponent(contentTemplateComponent_t2, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same two children with the same parameter sets as renderTemplate, reusing old
   * children by name, but writes no markup; it recurses into each child with buildComponentTree.
   */
  protected void doBuildComponentTree(java.util.Map<java.lang.String,java.lang.Object> renderMap, final TBuilderContext builderContext) {
    java.util.Map<java.lang.String,java.lang.Object> subTemplateParameters_t1 = new StringHashMap<Object>();
    subTemplateParameters_t1.put("bundleParameterName", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
    subTemplateParameters_t1.put("bundles", (Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"));
    subTemplateParameters_t1.put("createNew", (_FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createNew"));
    TemplateComponent currentTemplateComponent_t1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childComponent_t1;
    String childTemplateName_t1 = "bundlesList";
    if (currentTemplateComponent_t1 != null) {
      childComponent_t1 = builderContext.getOldChildTemplateComponent(childTemplateName_t1);
      if (childComponent_t1 != null) {
        childComponent_t1.setTemplateParameters(subTemplateParameters_t1);
      } else {
        childComponent_t1 = new BundlesList_HtmlTemplateComponent(currentTemplateComponent_t1, childTemplateName_t1, subTemplateParameters_t1);
      }
      // In this path the child is added to the current component only in the non-null branch,
      // after it is reused or created.
      currentTemplateComponent_t1.addChildTemplateComponent(childComponent_t1.getTemplateName(), childComponent_t1);
    } else {
      // With no current component, the child is built from its parameters alone and is not
      // attached to any parent.
      childComponent_t1 = new BundlesList_HtmlTemplateComponent(subTemplateParameters_t1);
    }
    TemplateComponent.buildComponentTree(childComponent_t1, builderContext);
    java.util.Map<java.lang.String,java.lang.Object> subTemplateParameters_t2 = new StringHashMap<Object>();
    subTemplateParameters_t2.put("bundleParameterName", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
    TemplateComponent currentTemplateComponent_t2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childComponent_t2;
    String childTemplateName_t2 = "bundleContent";
    if (currentTemplateComponent_t2 != null) {
      childComponent_t2 = builderContext.getOldChildTemplateComponent(childTemplateName_t2);
      if (childComponent_t2 != null) {
        childComponent_t2.setTemplateParameters(subTemplateParameters_t2);
      } else {
        childComponent_t2 = new BundleContent_HtmlTemplateComponent(currentTemplateComponent_t2, childTemplateName_t2, subTemplateParameters_t2);
      }
      currentTemplateComponent_t2.addChildTemplateComponent(childComponent_t2.getTemplateName(), childComponent_t2);
    } else {
      childComponent_t2 = new BundleContent_HtmlTemplateComponent(subTemplateParameters_t2);
    }
    // The content child is built second, as in renderTemplate, so the children are created in the
    // same order in both paths.
    TemplateComponent.buildComponentTree(childComponent_t2, builderContext);
  }
  /**
   * Queues two command responses: first unload the content child, then load the list child, both
   * found by ref name among this component's children.
   */
  public void showList() {
    Widget.addCommandResponseSafe((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"), (HtmlTemplate.unload((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
    Widget.addCommandResponseSafe((BundlesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList"), (HtmlTemplate.load((BundlesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList"))));
  }
  /**
   * Unloads the list first, then stores the bundle in the content child before its load and
   * refresh responses are queued, so both run with the new bundle; moving set$Bundle after them
   * would render the old one.
   */
  public void showBundle(final Entity bundle) {
    Widget.addCommandResponseSafe((BundlesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList"), (HtmlTemplate.unload((BundlesList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundlesList"))));
    BundleContent_HtmlTemplateComponent.set$Bundle((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"), bundle);
    Widget.addCommandResponseSafe((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"), (HtmlTemplate.load((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
    // A refresh is queued after the load for the same content child.
    Widget.addCommandResponseSafe((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"), (HtmlTemplate.refresh((BundleContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bundleContent"))));
  }
}
