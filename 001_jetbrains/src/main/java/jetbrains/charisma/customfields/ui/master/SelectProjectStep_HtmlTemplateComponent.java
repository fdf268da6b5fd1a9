/*
 * Runs one step of a wizard that attaches a custom field to a project. Before each render it
 * computes the projects the user may update that lack the field's prototype, then renders either a
 * notice or a combobox for choosing one of them. The combobox loads its options through a Load
 * event, whose handler returns JavaScript built by getprojectSelectorData from that same list.
 * onEnter hands the shared container a submit callback, which reads the chosen project and stores
 * it in the ProjectCustomFieldMasterInfo found under the "info" template parameter. Both rendering
 * and option loading read the projects field, so the before-render handler must have filled it
 * first.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The projects field holds the candidate projects: the before-render handler fills it, and
 * renderTemplate and getprojectSelectorData both read it.
 */
public class SelectProjectStep_HtmlTemplateComponent extends TemplateComponent {

  //region ${global}
  private Iterable<Entity> projects;

  //endregion global

  //region ${ctors}
  public SelectProjectStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Each constructor forwards to TemplateComponent, passing null for whichever of action
    // controller and parent it does not take.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectProjectStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectProjectStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectProjectStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectProjectStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // When no name is given, the template name defaults to "SelectProjectStep" and there is
    // neither controller nor parent.
    super(null, null, "SelectProjectStep", templateParameters);
  }

  public SelectProjectStep_HtmlTemplateComponent() {
    super(null, null, "SelectProjectStep");
  }
  //endregion ctors

  //region ${initeventhandlers}
  @Override
  protected void initEventHandlers() {
    // Recomputes projects from the store before every render, so the list matches the permissions
    // and fields that exist at render time.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // region ${beforeRender}

        String name = ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).getPrototypeInfo().getName();
        // Finds every ProjectCustomField whose prototype link points to a CustomFieldPrototype
        // with the same name as the field in the wizard info, and maps each one to its project;
        // these projects already carry the field.
        Iterable<Entity> projectsWithThisField = Sequence.fromIterable(QueryOperations.query(null, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", name), "CustomFieldPrototype"))).select(new ISelector<Entity, Entity>() {
          public Entity select(Entity it) {
            return AssociationSemantics.getToOne(it, "project");
          }
        });

        // projects the current user may update that don't have this field yet
        projects = QueryOperations.exclude(Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // Keeps a project only if the persistent Project class reports UPDATE access to it.
            return ((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(Operation.UPDATE, it);
          }
        }), projectsWithThisField);

        // endregion beforeRender
      }
    };
    // Serves the combobox's Load event: it reads prefix and skip from the request and replies with
    // the generated script as an eval response, so the browser runs the script and fills the list.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("projectSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getprojectSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        SelectProjectStep_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));

  }
  //endregion initeventhandlers

  //region ${onenter}
  @Override
  protected void onEnter() {
    // region ${beforeSubmit}
    MasterCallContainer container = (MasterCallContainer) getTemplateParameters().get("callContainer");
    // Registers submit as this step's submit action in the shared container; the container
    // receives the Boolean that submit returns.
    container.setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return SelectProjectStep_HtmlTemplateComponent.this.submit();
      }
    });
    // endregion beforeSubmit
  }
  //endregion onenter

  //region ${renderTemplate}
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" parameter when one is given, otherwise from the full
    // labeled input name of "ps". It also becomes the refresh target, so this element can be
    // re-rendered by id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ps"));
    setRefreshElementId(id);
    // When the component renders hidden, that output replaces the whole markup and nothing below
    // is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ps"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ps"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Reads projects through the current template component, as filled by the before-render
    // handler. An empty list shows a localized notice instead of a selector, since there would be
    // nothing to choose.
    if (QueryOperations.isEmpty(((SelectProjectStep_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projects)) {
      {
        builderContext.appendIndent();
        builderContext.append("<p");
        builderContext.append(" class=\"noteBrd\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectProjectStep.There_are_no_projects_to_attach_field_to", builderContext);
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
    } else {
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {

          {
            builderContext.appendIndent();
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectSelectorLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelectorLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            // The label's for attribute uses the same "id" parameter and projectSelector name as
            // the combobox's id below, so the label points at the selector.
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector")));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectProjectStep.Select_project", builderContext);
            builderContext.append("</label>");
            builderContext.appendNewLine();
          }

          {
            // Registers the project already stored in the wizard info as the selector's input
            // value, keyed by the posted input name, so an earlier choice is preselected when the
            // step renders again; value is null when no project has been stored yet.
            Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((ProjectCustomFieldMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getProject()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"), true), false);

            {
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectSelector"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"))));
              builderContext.append("\"");
              builderContext.append(" class=\"combobox\"");
              builderContext.append(" _valueId=\"");
              // Both _valueId here and valueId on the input carry the selected entity as converted
              // to a string by TypeConverterUtil.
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
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"))));
              builderContext.append("\" autocomplete=\"off\"");
              builderContext.append(" class=\"");
              // With no selected project, the input gets class "empty" and an empty value.
              // Otherwise the value shows the project's name, read with
              // IssueFolderImpl.getNullName() passed as the default.
              if (EntityOperations.equals(value, null)) {
                builderContext.append("empty");
              }
              builderContext.append("\"");
              builderContext.append(" value=\"");
              builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ?
                "" :
                new _FunctionTypes._return_P1_E0<String, Entity>() {
                  public String invoke(Entity project) {
                    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
                  }
                }.invoke(value)
              )));
              builderContext.append("\"");
              builderContext.append(" valueId=\"");
              builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
              builderContext.append("\"/>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<a class=\"arrow\"");
              builderContext.append(">&nbsp;</a>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }

          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();

        }
      }
    }
    // Closes the outer div opened for the whole step; both the notice branch and the selector
    // branch end here.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }
  //endregion renderTemplate

  //region ${submit}
  private boolean submit() {
    // Reads the posted selector value converted to an Entity; null means no project was chosen.
    final Entity selectedProject = (Entity) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("projectSelector")).getWidgetId(), Entity.class);
    if (EntityOperations.equals(selectedProject, null)) {
      // Queuing a localized error and returning false keeps the wizard on this step.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectProjectStep_TemplateController.Select_project")));
      return false;
    }
    ((ProjectCustomFieldMasterInfo) getTemplateParameters().get("info")).setProject(selectedProject);
    return true;
  }
  //endregion submit

  //region ${r-methods}
  // Builds the JavaScript that fills the project combobox with the selectable projects
  public String getprojectSelectorData(String prefix, Integer skip) {

    // region ${templateManager actions}
    Iterable<Entity> records0 = projects;
    boolean renderRemote = false;

    int count = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window starts at from 0 and ends at to equal to the total count, so every project is
    // emitted; for example, 3 projects give size 3, to 3 and from 0.
    size.value = QueryOperations.getSize(records0);
    to.value = size.value;
    from.value = 0;

    // region ${template initClosures}
    final Iterable<Entity> records = records0;
    // endregion template initClosures

    // endregion templateManager actions

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        builderContext.appendIndent();
        {
          builderContext.appendIndent();
          builderContext.append("var a = [");
          {
            boolean first = true;
            {
              // region ${renderer}
              _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity project) {
                  // The option text is the project's name, read the same way as the input's value,
                  // so the list and the preselected entry show the same text.
                  return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
                }
              };
              // endregion renderer
              // region ${template records}
              int i = 0;

              // Skips from entries, then emits at most to entries, putting a comma before every
              // object except the first. Each object is {text: name, id: converted id, empty:
              // false}, with both strings escaped as JavaScript string literals.
              Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
              while (iter.hasNext() && i < to.value) {
                i++;
                final Entity r = iter.next();
                if (!(first)) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{text: \"");
                builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: false}");
              }
              // An exhausted iterator makes the size exact: with from 0 and 3 projects, i ends at
              // 3, so size and to become 3 and exactSize is set. Otherwise size is set to to.
              if (!iter.hasNext()) {
                // Iterator is exhausted
                size.value = from.value + i;
                to.value = size.value;
                exactSize.value = true;
              } else {
                size.value = to.value;
              }
              // endregion template records
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();

            // Looks up the selector widget's client object by its escaped widget id, with an empty
            // array as the default, and updates it with a. For two projects the script reads var a
            // = [{...},{...}]; followed by this call.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectSelector"))));
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
          }

        }
        builderContext.appendNewLine();
      }
    }, false, this);
    // The script text is only returned here; the Load handler wraps it in the response.
    return data;
  }
  //endregion r-methods
}
