/*
 * Renders a wizard step where the user picks which of the editable projects a custom field change
 * should apply to, as an HTML panel with a multi-select combobox. A before-render handler reads
 * project usage from the "info" template parameter. It caches the editable projects and the counts
 * of editable and non-editable projects in fields that renderTemplate and the "multiProjects" load
 * handler then share. The load handler sends JavaScript that fills the client-side combobox with
 * the editable projects and marks the currently selected ones. Posted selections flow back into
 * affectedProjects through a value populator. The callback installed in onEnter calls submit,
 * which copies that selection into the info object.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectAffectedProjectsStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The user's selection. Each populator below overwrites it with the posted "multiProjects"
   * values converted to Entity. It is also passed as the bound initial value when checkbox states
   * and the selected-id array are produced, and submit hands it to the info object. Like any
   * object field, it starts as null.
   */
  private Iterable<Entity> affectedProjects;
  /**
   * All projects the field is attached to, reloaded from the info object before every render.
   */
  private Iterable<Entity> usedProjects;
  /**
   * Editable subset of the attached projects. These are the only projects listed as combobox
   * options, both in the HTML and in the JavaScript update call.
   */
  private Iterable<Entity> visibleProjects;
  private int visibleSize;
  /**
   * Attached minus editable. For example, 7 used and 5 editable projects give visibleSize 5 and
   * invisibleSize 2. Only a value above zero switches on the extra notice and the "projects you
   * can modify" wording.
   */
  private int invisibleSize;

  /**
   * Every constructor forwards to TemplateComponent. Variants without an action controller or
   * parent pass null in its place.
   */
  public SelectAffectedProjectsStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String tagName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, tagName, templateParameters);
  }
  public SelectAffectedProjectsStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String tagName) {
    super(null, parentTemplateComponent, tagName);
  }
  public SelectAffectedProjectsStep_HtmlTemplateComponent(TemplateActionController templateActionController, String tagName, Map<String, Object> templateParameters) {
    super(templateActionController, null, tagName, templateParameters);
  }

  public SelectAffectedProjectsStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String tagName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, tagName, templateParameters);
  }

  /**
   * Root constructors with no tag name use "SelectAffectedProjectsStep" as the tag.
   */
  public SelectAffectedProjectsStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectAffectedProjectsStep", templateParameters);
  }
  public SelectAffectedProjectsStep_HtmlTemplateComponent() {
    super(null, null, "SelectAffectedProjectsStep");
  }

  /**
   * Installs two handlers: one that refreshes the cached project data before rendering, and one
   * that answers the "multiProjects" widget's load event.
   */
  protected void initEventHandlers() {
    // Recomputes every cached field on each render, so the message counts, the option list and the
    // later load response reflect the current info object rather than an earlier pass.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        usedProjects = ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getProjectUsageInfo().getUsedProjects();
        visibleProjects = ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getProjectUsageInfo().getEditableProjects();
        visibleSize = QueryOperations.getSize(visibleProjects);
        invisibleSize = QueryOperations.getSize(usedProjects) - visibleSize;
      }
    };




    // On load, the widget gets an eval response whose script has the form cr.findGlobal("<widget
    // id>", []).update([{name, id}, ...], ["<selected id>", ...]). The first array holds every
    // editable project and the second the currently selected ones.
    this.addEventHandler(new TemplateEventHandler(getWidget("multiProjects").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id is run through JsStringUtil.stringLiteral so it stays inside the
            // quoted JavaScript string.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(builderContext.getCurrentTemplateComponent(), "multiProjects"))));
            builderContext.append("\", []).update([");
            // The first flag writes a comma before every element except the first, giving a valid
            // array literal. An empty visibleProjects yields [].
            boolean first = true;
            // Reads the project's "name" property and falls back to IssueFolderImpl.getNullName()
            // when there is none.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {

              public String invoke(Entity p) {

                return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
              }
            };

            for (Entity r : Sequence.fromIterable(visibleProjects)) {
              String v = renderer.invoke(r);
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              builderContext.append(JsStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The id is the typeConvertManager string form of the entity. This is the same
              // conversion used for the selected ids and for the _id attributes in the HTML, so
              // all three refer to a project by one key.
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            // Closes the options array and opens the array of selected ids, which has its own
            // comma flag.
            builderContext.append("], [");
            boolean _first = true;


            // Registers affectedProjects as a bound input under the posted parameter name of
            // "multiProjects", then iterates the registered value to emit one quoted id per
            // selected project. The populator writes posted values back into affectedProjects as
            // entities.
            for (Object r : Sequence.fromIterable(InputUtil.toSequence((Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(affectedProjects, new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> __bv = (BoundValue<Iterable<Entity>>)_bv;
                affectedProjects = (Iterable)__bv.getParameterValues(Entity.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects"), true, new Object[0]), true)))) {

              if (!_first) {
                builderContext.append(",");
              } else {
                _first = false;
              }
              builderContext.append("\"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            // Closes the selected-id array and the update call.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectAffectedProjectsStep_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Hands the wizard container a callback that ignores its direction flag and simply calls submit.
   * Whether the user moves forward or back, the current selection is stored.
   */
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return submit();
      }
    });
  }

  /**
   * Builds the whole step's markup. The "cps" label's id expression is used both as the refresh
   * target and as the outer div's id, so a partial refresh replaces exactly this panel.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cps")});
    setRefreshElementId(id);

    // When tryRenderHidden returns true, it has already produced output for this id and nothing
    // else is rendered.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }













    builderContext.appendIndent();
    // The outer panel carries its ref path in cn plus template parameter attributes, so the client
    // can address it.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cps"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cps")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"info-advice\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();


    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAffectedProjectsStep.Custom_field_{0}_is_attached_to_{1}_projects", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"bold\">");
        builderContext.append(HtmlStringUtil.html(((CustomFieldPrototypeMasterInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getName()));
        builderContext.append("</span>");
      }
    }, visibleSize});
    // Mentions non-editable attachments only when at least one attached project falls outside the
    // editable set.
    if (invisibleSize > 0) {

      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAffectedProjectsStep.It_is_also_attached_to_{0}_projects_you_can_not_modify", builderContext, new Object[]{invisibleSize});
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"cf-edit-wrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel")})));
    builderContext.append("\"");
    builderContext.append(">");


    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAffectedProjectsStep.Select_projects_for_which_the_field_should_be_modified", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Combobox markup: the "multiProjects" input that the load script attaches to, followed by a
    // pre-rendered list of options.
    builderContext.append("<div class=\"combobox multi cf-select-project\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiProjects"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects")})));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"contentWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"comboboxList\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Records whether any option was written, so an empty editable set can produce a placeholder
    // item instead of an empty list.
    boolean hasOptions = false;

    _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {

      public String invoke(Entity p) {

        return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
      }
    };
    // Reads visibleProjects through the current template component cast to this class, which is
    // the same instance the before-render handler filled.
    for (final Entity r : Sequence.fromIterable(((SelectAffectedProjectsStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).visibleProjects)) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // Registers the same bound "multiProjects" input as the load handler. An option is rendered
      // "checked" only when its entity is among the bound selection, and "unchecked" otherwise.
      final String c = QueryOperations.contains(InputUtil.toSequence((Iterable)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(affectedProjects, new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> __bv = (BoundValue<Iterable<Entity>>)_bv;
          affectedProjects = (Iterable)__bv.getParameterValues(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiProjects"), true, new Object[0]), true)), r) ?
        "checked" :
        "unchecked"
      ;

      builderContext.appendIndent();
      // The _id attribute uses the same string conversion as the JavaScript ids, with HTML
      // escaping because it sits inside an attribute.
      builderContext.append("<li _id=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"checkbox ");
      builderContext.append(c);
      builderContext.append("\">&nbsp;</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span>");
      builderContext.append(HtmlStringUtil.html(v));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // With no editable projects, a single "nomatch" item showing an escaped "<empty list>" label
    // is emitted.
    if (!hasOptions) {
      builderContext.appendIndent();
      builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The hint about an empty selection depends on invisibleSize. When some attached projects are
    // not editable, an empty selection covers only the projects the user can modify. Otherwise it
    // covers all of them.
    if (invisibleSize > 0) {

      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAffectedProjectsStep.If_no_projects_are_selected_the_field_will_be_modified_for_all_projects_you_can_modify", builderContext, new Object[]{});
    } else {

      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAffectedProjectsStep.If_no_projects_are_selected_the_field_will_be_modified_for_all_projects", builderContext, new Object[]{});
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // These closing tags unwind the nesting in reverse order: the fieldset pair, the edit wrapper,
    // the panel content and the outer panel. Each decreaseIndent matches an earlier
    // increaseIndent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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

  /**
   * Stores whatever affectedProjects holds at that moment in the info object and always reports
   * success.
   */
  public boolean submit() {
    ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).setAffectedProjects(affectedProjects);
    return true;
  }
}
