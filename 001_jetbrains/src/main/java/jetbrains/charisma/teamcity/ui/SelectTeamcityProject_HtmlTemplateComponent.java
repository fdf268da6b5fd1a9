/*
 * Renders a TeamCity project picker for a build configuration mapping and supplies its choices on
 * demand. The mapping arrives as template parameter "bc". When its server is set, renderTemplate
 * writes a labelled combobox whose input shows the current project's name and converted id;
 * otherwise it writes only an empty wrapper div. When the client fires the widget's Load event,
 * the registered handler calls getselectTeamcityProjectData. That method asks the mapping's server
 * over REST for its projects and builds a script that passes them to the widget's update, and the
 * script goes back as an eval response.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.buildServer.server.rest.data.ProjectRef;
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

public class SelectTeamcityProject_HtmlTemplateComponent extends TemplateComponent {
  public SelectTeamcityProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectTeamcityProject_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectTeamcityProject_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectTeamcityProject_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors given no name use the template name SelectTeamcityProject, and those given no
   * controller or parent pass null for it to TemplateComponent.
   */
  public SelectTeamcityProject_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectTeamcityProject", templateParameters);
  }

  public SelectTeamcityProject_HtmlTemplateComponent() {
    super(null, null, "SelectTeamcityProject");
  }

  @Override
  protected void initEventHandlers() {
    // The handler is bound to the Load event name of the selectTeamcityProject widget. It reads
    // prefix and skip from the request, forwards them to the data method, and returns the script
    // that method builds for the client to evaluate.
    addEventHandler(new TemplateEventHandler(getWidget("selectTeamcityProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getselectTeamcityProjectData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }
    ));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the id parameter, with the full labeled input name of
    // selectTeamcityProjectDiv as the fallback argument. The same id is registered as the refresh
    // element for this component.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProjectDiv")});
    setRefreshElementId(id);

    // When tryRenderHidden reports that it has handled the component, none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityProjectDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProjectDiv")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    // The picker needs a server to list projects from, so without bc's server only the empty outer
    // div is produced. bc must be a TeamcityBuildConfMappingDTO, or the cast fails; a missing bc
    // fails on the getServer call.
    if (!EntityOperations.equals(((TeamcityBuildConfMappingDTO)((SelectTeamcityProject_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getServer(), null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityProjectLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProjectLabel")})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for attribute is built from the same id parameter and selectTeamcityProject input name
      // as the combobox div's id below, which ties the label to that widget.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject")}));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectTeamcityProject.TeamCity_Project", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();

      // bc's current project ref is registered as this input's value under the posted parameter
      // name. The value returned by registration may be null, and the markup below handles that
      // case.
      final ProjectRef value = (ProjectRef)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((TeamcityBuildConfMappingDTO)((SelectTeamcityProject_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bc")).getProjectRef()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject"), true, new Object[0]), false);

      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityProject"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject")})));
      builderContext.append("\"");
      // _valueId on the wrapper and valueId on the inner input both carry the converted form of
      // the same value, while the visible text is the project's name.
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject"), new Object[0])));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null value gives the input the class empty and an empty value attribute. The name is
      // read only when a project is present.
      if (value == null) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(value == null ? "" : new _FunctionTypes._return_P1_E0<String, ProjectRef>() {
        public String invoke(ProjectRef pr) {
          return pr.name;
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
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

  /**
   * Creates a new client for bc's server through createAndCheck on every call; nothing is cached
   * on the component.
   */
  private TeamcityRest getRest() {
    return TeamcityRest.createAndCheck(((TeamcityBuildConfMappingDTO)getTemplateParameters().get("bc")).getServer());
  }

  /**
   * Returns a script that defines array a with one {text, id, empty: false} object per project and
   * hands it to the selectTeamcityProject widget's update. text is the project name and id is the
   * project as converted by the typeConvertManager bean, and both are escaped as JS string
   * literals.
   */
  public String getselectTeamcityProjectData(String prefix, Integer skip) {
    final Iterable<ProjectRef> records = getRest().getProjectsList();
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    // The project list is traversed once here to count it and again in the loop. Because from is 0
    // and to is the full count, the loop emits every project.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;


    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        final _FunctionTypes._return_P1_E0<? extends String, ? super ProjectRef> renderer = new _FunctionTypes._return_P1_E0<String, ProjectRef>() {
          public String invoke(ProjectRef pr) {
            return pr.name;
          }
        };
        int count = 0;
        // For example, with three projects size and to are 3, skip(0) starts at the first project,
        // and the loop writes three entries separated by commas: a = [{...},{...},{...}]. An empty
        // list gives a = []; and still calls update.
        Iterator<ProjectRef> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          ProjectRef r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // With to equal to the full count the iterator is exhausted here, so the else branch takes
        // the exact size. For example, three projects give size 3, to 3 and exactSize true.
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
        // The widget id is escaped into a JS literal so that the client looks up the same
        // selectTeamcityProject widget the rendered markup belongs to.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectTeamcityProject"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
