/*
 * Renders the build-type chooser for a build configuration mapping held in the "bc" template
 * parameter, and serves its list of choices. renderTemplate writes an outer div, which is also the
 * refresh element, and adds a label and a combobox only once the mapping has both a server and a
 * project id. When the client widget raises its Load event, the handler calls
 * getselectBuildTypeData, which asks TeamcityRest for the project's build types. That method turns
 * them into a JavaScript snippet, and the snippet is sent back as an eval response so the browser
 * fills the widget.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Rendering and data loading both cast the "bc" template parameter to TeamcityBuildConfMappingDTO,
 * so it must be set to that type before either runs.
 */
public class SelectBuildType_HtmlTemplateComponent extends TemplateComponent {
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
   * Without a name the component uses the template name "SelectBuildType", and the action
   * controller and parent stay null.
   */
  public SelectBuildType_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectBuildType", templateParameters);
  }

  public SelectBuildType_HtmlTemplateComponent() {
    super(null, null, "SelectBuildType");
  }

  /**
   * Registers one handler, bound to the Load event name of the "selectBuildType" widget.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("selectBuildType").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip values come from the event's request parameters as a String and an
        // Integer.
        String data = SelectBuildType_HtmlTemplateComponent.this.getselectBuildTypeData(((String)ControllerOperations.getEventParameter("prefix", String.class)), ((Integer)ControllerOperations.getEventParameter("skip", Integer.class)));
        // An eval response makes the client run the generated script, which is how the list
        // reaches the widget.
        SelectBuildType_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * The outer div's id is set as the refresh element id, so refreshing this component redraws the
   * whole block, including the conditional field.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeDiv")});
    this.setRefreshElementId(id);
    // If tryRenderHidden handles the output, none of the markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      // Nothing to do here
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectBuildTypeDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeDiv")})));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The labelled combobox is emitted only when the mapping has a server and a non-null project
      // id, because loading its data needs both. Otherwise only the empty outer div is written.
      if (!(EntityOperations.equals(((TeamcityBuildConfMappingDTO)((SelectBuildType_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getServer(), null)) && ((TeamcityBuildConfMappingDTO)((SelectBuildType_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getTeamcityProjectId() != null) {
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildTypeLabel")})));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // The label's for attribute is built from the same "selectBuildType" name as the combobox
        // id, so the two stay linked.
        builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType")}));
        builderContext.append("\">");
        // The label text comes from the localizer key and is HTML-escaped like every attribute
        // value here.
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.mapping.teamcity_build", new Object[0])));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // Registers the mapping's current BuildTypeRef as an input under the widget's posted name.
        // The BuildTypeRef returned, which may be null, fills the _valueId, class, value and
        // valueId written below.
        final BuildTypeRef value = ((BuildTypeRef)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((TeamcityBuildConfMappingDTO)((SelectBuildType_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getBuildTypeRef()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType"), true, new Object[0]), false));
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectBuildType"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType")})));
        builderContext.append("\"");
        // _valueId and the inner input's valueId both carry the converted string of the same
        // value.
        builderContext.append(" class=\"combobox tc-mapping-input\" customClass=\"tc-mapping-input\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectBuildType"), new Object[0])));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        // With no selected build type the input gets the class "empty" and an empty value.
        if (value == null) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        // The visible text is the build type's name. A null value is handled before the lambda is
        // invoked, so bt is never null there.
        builderContext.append(HtmlStringUtil.html(((value == null) ? "" : new _FunctionTypes._return_P1_E0<String, BuildTypeRef>() {
          public String invoke(BuildTypeRef bt) {
            return bt.name;
          }
        }.invoke(value))));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The arrow anchor sits beside the input wrapper inside the combobox div.
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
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
  }

  /**
   * Asks TeamcityRest for every build type of the mapping's project on each call, then writes a
   * script that declares an array a of {text, id, empty: false} objects and passes it to update on
   * the client widget.
   */
  public String getselectBuildTypeData(String prefix, Integer skip) {
    final Iterable<BuildTypeRef> records = TeamcityRest.createAndCheck(((TeamcityBuildConfMappingDTO)getTemplateParameters().get("bc")).getServer()).getBuildTypes(((TeamcityBuildConfMappingDTO)getTemplateParameters().get("bc")).getTeamcityProjectId()).buildTypes;
    boolean remote = false;

    int step = 20;

    // Wrappers let the anonymous builder below read and write size, to, from and exactSize.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // With from at 0 and to equal to the total count, the loop takes every record. For example, 45
    // build types give 45 entries.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;

        final _FunctionTypes._return_P1_E0<? extends String, ? super BuildTypeRef> renderer = new _FunctionTypes._return_P1_E0<String, BuildTypeRef>() {
          public String invoke(BuildTypeRef bt) {
            return bt.name;
          }
        };

        int count = 0;

        // The sequence is counted once and then walked again here, so the Iterable from the REST
        // result has to support being iterated more than once.
        Iterator<BuildTypeRef> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        // The loop ends when records run out or when to entries have been written, whichever comes
        // first.
        while (iter.hasNext() && count < to.value) {
          count++;
          BuildTypeRef r = iter.next();
          // A comma goes before each entry except the first, so the array literal has no leading
          // or trailing comma.
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }

          builderContext.append("{text: \"");
          // The name and the converted id are escaped with JsStringUtil.stringLiteral because they
          // are placed inside double-quoted JavaScript strings.
          builderContext.append(JsStringUtil.stringLiteral((renderer.invoke(r))));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }

        // If records remain after the limit, size is set to to. Otherwise size becomes from plus
        // count and is marked exact. For 45 records, from 0 and count 45, size is 45 and exactSize
        // is true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id is escaped the same way and used to look up the client component through
        // cr.findGlobal, which receives the new array.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectBuildType"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
