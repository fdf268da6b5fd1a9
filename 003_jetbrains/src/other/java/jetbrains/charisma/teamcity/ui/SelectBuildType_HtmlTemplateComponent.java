/*
 * Renders a required TeamCity build-type combobox for the mapping entity passed as template
 * parameter "bc", then fills the combobox's options once the client reports that it has loaded.
 * renderTemplate always writes an outer div, whose id is also the refresh element id. It writes
 * the label and combobox only when bc has a teamcityProjectId, pre-selecting the BuildTypeRef that
 * the mapping currently holds. The Load handler asks the TeamcityRest in parameter "rest" for that
 * project's build types. It answers with JavaScript that replaces the widget's items. Both paths
 * convert BuildTypeRef values to strings with the "typeConvertManager" bean, so option ids and the
 * rendered selection share one format.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class SelectBuildType_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller, parent, template name and
   * parameter map they pass on; any argument left out reaches the superclass as null or is
   * dropped.
   */
  public SelectBuildType_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBuildType_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectBuildType_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectBuildType_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name, the name is fixed to "SelectBuildType", matching the root component
   * that getTemplateComponent creates.
   */
  public SelectBuildType_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectBuildType", templateParameters);
  }

  public SelectBuildType_HtmlTemplateComponent() {
    super(null, null, "SelectBuildType");
  }

  /**
   * Registers one handler, for the "Load" event of the selectBuildType widget; it needs "rest" to
   * hold a TeamcityRest and "bc" to hold an Entity, and the casts fail otherwise.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("selectBuildType").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The project id is the same teamcityProjectId property that renderTemplate checks before
        // drawing the combobox, so the list is fetched for the project the widget was drawn for.
        Iterable<BuildTypeRef> records = ((TeamcityRest) getTemplateParameters().get("rest")).getBuildTypes((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("bc"), "teamcityProjectId", String.class, null)).buildTypes;
        // The reply is script for the client to evaluate; with two build types it reads
        // cr.findGlobal("<widget id>", []).update([{text: "A", id: "...", empty: false,
        // styleClass: ""},{text: "B", ...}]);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // stringLiteral escapes the widget id so it can sit inside the double-quoted
            // JavaScript string that surrounds it.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("selectBuildType").getWidgetId()));
            builderContext.append("\", []).update([");
            // The flag adds a comma before every item but the first: three records give a,b,c, and
            // no records give update([]), which empties the list.
            boolean first = true;
            // The display text of an option is the build type's name, the same mapping that
            // renderTemplate uses for the visible value of the input.
            _FunctionTypes._return_P1_E0<? extends String, ? super BuildTypeRef> renderer = new _FunctionTypes._return_P1_E0<String, BuildTypeRef>() {
              public String invoke(BuildTypeRef bt) {
                return bt.name;
              }
            };
            for (BuildTypeRef r : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The option id is the typeConvertManager string of the BuildTypeRef, the same
              // conversion that renderTemplate writes into _valueId and valueId, so both use one
              // id format.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectBuildType_HtmlTemplateComponent.this)));
      }
    }));
  }


  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the outer div every time and the inner form only when a project is set, so a refresh
   * always has an element to replace even before a project is chosen.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from ParameterUtil, with the full labeled input name of
    // selectBuildTypeDiv given as the second argument; the same id is then set as the refresh
    // element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeDiv"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more is written; the refresh id has already been
    // recorded by then.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectBuildTypeDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeDiv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A null teamcityProjectId skips the label and combobox, leaving the outer div empty and the
    // Load handler with no project to query.
    if ((String) PrimitiveAssociationSemantics.get((Entity) ((SelectBuildType_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "teamcityProjectId", String.class, null) != null) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectBuildTypeLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the selectBuildType input name, which is the name
      // the combobox id below is also built from.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType")));
      builderContext.append("\">TeamCity Build</label>");
      builderContext.appendNewLine();
      {
        // The current selection is the mapping's getBuildTypeRef for bc, registered as this
        // component's input value under the selectBuildType input name. The returned value, which
        // may be null, drives everything rendered below.
        BuildTypeRef value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<BuildTypeRef>(((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance((Entity) ((SelectBuildType_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"), "TeamcityBuildConfMapping")).getBuildTypeRef((Entity) ((SelectBuildType_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc"))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType")), false);
        builderContext.appendIndent();
        builderContext.append("<div cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectBuildType"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType"))));
        builderContext.append("\" _valueId=\"");
        // _valueId here and valueId on the input both carry the converted value, so the client
        // sees the selected id in the same form as the option ids from the Load handler.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
        builderContext.append("\" class=\"combobox\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        // A null selection gives the input class "empty" and an empty value; otherwise the class
        // attribute is left empty and the value is the build type name.
        if (value == null) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String, BuildTypeRef>() {
          public String invoke(BuildTypeRef bt) {
            return bt.name;
          }
        }.invoke(value))));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Each decreaseIndent matches an earlier increaseIndent, so the closing tags line up with
      // their openings.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Inside a parent render, the child left from the previous render under the same templateName is
   * reused, and a new child is made only if none exists. Without a current component, a root with
   * the default name is created. Either way the parameter map is replaced on every call.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new SelectBuildType_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new SelectBuildType_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
