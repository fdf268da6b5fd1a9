/*
 * Renders the collapsed view of a report as an HTML table. The table's caption holds expand, edit
 * and delete links, followed by a nested ReportTitle child that receives the same "report" entity.
 * Two passes set up that child. renderTemplate writes the markup and builds the child in place,
 * while doBuildComponentTree only builds the component tree. Both passes reuse a "ttl" child left
 * in the builder context when one exists, or create a new one, and register it under the current
 * component. The static getTemplateComponent applies the same reuse-or-create rule to this
 * component.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class ReportCollapsed_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes null for whichever of action controller or parent component it lacks;
   * the parameter-less forms fall back to the base constructors without a parameter map.
   */
  public ReportCollapsed_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ReportCollapsed_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ReportCollapsed_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ReportCollapsed_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Root-level constructors have no parent, so they fix the template name to "ReportCollapsed"
   * themselves.
   */
  public ReportCollapsed_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReportCollapsed", templateParameters);
  }
  
  public ReportCollapsed_HtmlTemplateComponent() {
    super(null, null, "ReportCollapsed");
  }
  
  /**
   * Puts an InheritTransactionExecutor into the executor field inherited from TemplateComponent.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  
  /**
   * Output order matters: two increaseIndent calls (after the table and caption tags) are undone
   * by the two decreaseIndent calls at the end, so any added nesting must keep them balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"Report\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<caption>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for "expand"; the edit and delete
    // links below repeat the pattern with their own names.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("expand"));
    builderContext.append("\"");
    // Template parameter attributes are written between cn and id on each of the three links, so
    // all three carry the same parameter data.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is checked by the builder context and HTML-escaped; it is derived from the labeled
    // input name, so each link gets its own id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("expand"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Expand report"));
    builderContext.append("\"");
    builderContext.append(" class=\"collapse-toggler\"");
    // javascript:void(0) keeps a click from navigating, and &nbsp; gives the otherwise empty
    // anchor some content.
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Edit report"));
    builderContext.append("\"");
    builderContext.append(" class=\"attach-edit\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"devider\"");
    // A non-breaking space inside the divider span keeps it from being empty, as the anchors do.
    builderContext.append(">&nbsp;</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Delete report"));
    builderContext.append("\"");
    builderContext.append(" class=\"attach-delete\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    // The child gets a fresh map holding only "report"; the cast means a non-Entity value under
    // that key fails here with ClassCastException.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("report", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, an old "ttl" child from an earlier build is reused and handed the
    // new parameters, so it renders the current report instead of a stale one.
    if(currentTemplateComponent != null){
      String childTemplateName = "ttl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent == null){
        childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent,childTemplateName, childTemplateParameters);
      }
      else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    else{
               // Without a current component, a standalone title component is made and its
               // parameters are set afterwards, since this constructor takes none.
               childTemplateComponent = new ReportTitle_HtmlTemplateComponent();
               childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set on both paths, so a reused child and a new child end up named alike.
    childTemplateComponent.setRefName("ttl");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent1 != null){
      // Registration is keyed by the child's template name and is skipped when there is no current
      // component to hold it.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),childTemplateComponent);
    }
    // The child renders while the caption is still open and indented, so its markup ends up inside
    // the caption.
    TemplateComponent.buildTemplateComponent(childTemplateComponent,builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</caption>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
  
  /**
   * Mirrors the child setup in renderTemplate without writing markup; unlike that path it passes
   * the parameters through the constructor when there is no parent and never sets the ref name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("report", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null){
      String childTemplateName = "ttl";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent != null){
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      else {
        childTemplateComponent = new ReportTitle_HtmlTemplateComponent(currentTemplateComponent,childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),childTemplateComponent);
    }
    else{
       childTemplateComponent = new ReportTitle_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the title component so its own subtree is built in the same pass.
    TemplateComponent.buildComponentTree(childTemplateComponent,builderContext);
  }
  
  /**
   * The template has no bindings, so populating them does nothing.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  
  
  /**
   * Reuses the old child under templateName when one exists and otherwise creates one; parameters
   * are set on every path, so a reused component always receives the caller's map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if(currentTemplateComponent != null){
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null){
        templateComponent = new ReportCollapsed_HtmlTemplateComponent(currentTemplateComponent,templateName);
      }
    }
    else{
      templateComponent = new ReportCollapsed_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
