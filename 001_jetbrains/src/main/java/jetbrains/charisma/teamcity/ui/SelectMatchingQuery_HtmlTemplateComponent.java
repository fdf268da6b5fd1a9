/*
 * Renders the SelectMatchingQuery fragment. It writes a wrapper div holding a checkbox for the
 * processMatchingIssues flag, a text input for the query, a localized hint with two placeholder
 * links, and a JavaScript block that hooks up the query input. Both inputs take their initial
 * state from the TeamcityBuildConfMappingDTO stored under the "bc" template parameter, and each
 * registers a ValuePopulator that copies a bound value back into that same DTO through its setter.
 * Every access fetches and casts "bc" again, so that parameter must be present and of that type
 * before rendering. Markup is appended to the TBuilderContext in document order, and
 * increaseIndent and decreaseIndent calls stay balanced around each nested div.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The six constructors differ only in which of action controller, parent component, template name
 * and parameters they pass up to TemplateComponent, with null passed for any omitted controller or
 * parent.
 */
public class SelectMatchingQuery_HtmlTemplateComponent extends TemplateComponent {
  public SelectMatchingQuery_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SelectMatchingQuery_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SelectMatchingQuery_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SelectMatchingQuery_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "SelectMatchingQuery" with neither controller nor parent; the
   * no-argument form below also omits the parameters map.
   */
  public SelectMatchingQuery_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectMatchingQuery", templateParameters);
  }
  public SelectMatchingQuery_HtmlTemplateComponent() {
    super(null, null, "SelectMatchingQuery");
  }
  
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter looked up with the full labeled input name of
    // selectQueryDiv. Registering it as the refresh element id ties refreshes of this component to
    // the outer div written below, whose id attribute is built from the same key.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectQueryDiv")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, rendering stops here and none of the markup or script
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // cn carries this element's reference path within the component; the same sequence of cn,
    // template param attributes and escaped id repeats for every named element below.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectQueryDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectQueryDiv")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-fieldset-data\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The field name is the posted parameter name for processMatchingIssues, HTML-escaped; the
    // value registration below looks up the posted string under the same labeled input name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processMatchingIssues"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processMatchingIssues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processMatchingIssues")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checked state is the result of registerInputValue for a BoundValue built from the DTO's
    // current flag, given the posted string for this input and false, then converted by
    // InputUtil.toBoolean; only a true result adds checked="checked".
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).getProcessMatchingIssues(), new ValuePopulator() {
      public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
        // The raw BoundValue is assigned to a typed variable without a check;
        // getParameterValue(boolean.class) does the conversion before setProcessMatchingIssues on
        // the "bc" DTO receives it.
        BoundValue<Boolean> typedValue = value;
        ((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).setProcessMatchingIssues(typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processMatchingIssues"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processMatchingIssuesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processMatchingIssuesLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute resolves the "id" parameter with the checkbox's labeled input name, which
    // links this label to the checkbox above.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processMatchingIssues")}));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.Process_Resolved_Issues", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("query"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query")})));
    builderContext.append("\"");
    // The disabled attribute depends on the DTO flag as it stands at render time, so with
    // processMatchingIssues false the query field is rendered disabled.
    if (!(((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).getProcessMatchingIssues())) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input tc-mapping-input command-query\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value attribute holds the registered query value, HTML-escaped; its populator writes a
    // String back through setQuery, just as the checkbox populator does for the boolean flag.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).getQuery(), new ValuePopulator() {
      public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = value;
        ((TeamcityBuildConfMappingDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bc")).setQuery(typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditBuildTypeMappingDialog.You_can_use_the_{0}_and_{1}_variables_to_access_build_time_and_prev_build_time_repectively", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertBuildTime"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertBuildTime")})));
        builderContext.append("\"");
        // javascript:void(0) keeps a click on the anchor from navigating; the literal placeholder
        // text after it is HTML-escaped and shown as the link label.
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html("${build.time}"));
        builderContext.append("</a>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertPrevBuildTime"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertPrevBuildTime")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html("${prev.build.time}"));
        builderContext.append("</a>");
      }
    }});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the second field pair; the outer div stays open until after the script block.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script lines from here to endContentBlock go into the named __JAVASCRIPT_CONTENT__ block
    // rather than into the inline markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.TeamcityMapping.projectId = \"");
    // projectId is the shortName of the DTO's project, read through PrimitiveAssociationSemantics
    // with null as the default and escaped as a JavaScript string literal.
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(((TeamcityBuildConfMappingDTO)((SelectMatchingQuery_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getProject(), "shortName", String.class, null)));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each of the three statements finds the same global widget by the id of the "query" widget.
    // This one stores it as queryInput, the next binds RestMethods to it, and the last sets its
    // watcher delay to 0.
    builderContext.append("charisma.smartui.TeamcityMapping.queryInput = cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "query"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // RestMethods is built from charisma.smartui.TeamcityMapping.projectId, so the statement
    // assigning projectId above has to come first in the script.
    builderContext.append("charisma.RestMethods.bind(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "query"))));
    builderContext.append("\", []), new charisma.RestMethods(charisma.smartui.TeamcityMapping.projectId));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "query"))));
    builderContext.append("\", []).setWatcherDelay(0);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Undoes the increaseIndent made after the outer div opened, so the closing tag lines up with
    // its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    
  }
  
}
