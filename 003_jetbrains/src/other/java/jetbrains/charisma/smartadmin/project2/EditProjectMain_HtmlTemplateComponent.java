/*
 * Renders an HTML panel form for creating or editing the project entity passed as template
 * parameter "p". The form has fields for name, ID, starting issue number, project lead and
 * description, plus save and cancel buttons. Each field's current value goes through
 * registerInputValue with a BoundValue whose ValuePopulator writes the submitted value back into
 * "p", or, for the starting number, into the "firstIssueId" template variable that
 * initTemplateVariables seeds. The project lead combobox gets its choices from a "Load" event
 * handler, which searches non-guest users by prefix, pages the matches 20 at a time and answers
 * with a JavaScript call that updates the widget. The static getTemplateComponent factory reuses
 * an earlier child component of the same name when one exists, then assigns the parameters.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * renderTemplate casts the "p" parameter to TransientEntity to call isNew, so "p" must be set to a
 * non-null entity of that type before rendering, or the cast or call fails.
 */
@SuppressWarnings({"unchecked", "unused"})
public class EditProjectMain_HtmlTemplateComponent extends TemplateComponent {
  // The constructors differ in which of action controller, parent and parameters they forward to
  // TemplateComponent. An absent controller or parent is passed as null, and absent parameters are
  // left out by using the shorter super constructor.
  public EditProjectMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditProjectMain_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditProjectMain_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Without a parent or controller, the template name falls back to the fixed "EditProjectMain".
  public EditProjectMain_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditProjectMain", templateParameters);
  }

  public EditProjectMain_HtmlTemplateComponent() {
    super(null, null, "EditProjectMain");
  }

  // Registers a single handler. It answers the projectLead combobox's Load event by queuing a
  // script response instead of rendering markup.
  protected void initEventHandlers() {
    // The event name is taken from the projectLead widget, so this handler is bound to that
    // widget's Load event only.
    addEventHandler(new TemplateEventHandler(this.getWidget("projectLead").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The anonymous function is built and invoked at once. A missing "prefix" event parameter
        // is replaced by the empty string, so UserService.search never receives null here.
        Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
          public Iterable<Entity> invoke(String prefix) {
            // The candidates are all User entities with the guest user excluded.
            // UserService.search then narrows them by the typed prefix.
            return UserService.search(QueryOperations.exclude(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()), QueryOperations.singleton(UserService.getGuest())), prefix);
          }
        }.invoke((ControllerOperations.getEventParameter("prefix", String.class) == null ? "" : ControllerOperations.getEventParameter("prefix", String.class)));
        // The total match count is taken before paging, so the response can report how many users
        // match overall, not just how many are in this page.
        final int size = QueryOperations.getSize(records);
        // FilterUtil.skip turns the requested "skip" parameter, the total size and the page size
        // 20 into the page end "to". FilterUtil.substract then derives the page start "from" from
        // "to" and 20. For example, if "to" comes out as 40 and "from" as 20, the loop emits
        // records 20 through 39.
        final int to = FilterUtil.skip(ControllerOperations.getEventParameter("skip", Integer.class), size, 20);
        final int from = FilterUtil.substract(to, 20);
        // The generated text is wrapped in an eval response from the JS response factory and added
        // to this component's command responses, so the client runs it as script.
        EditProjectMain_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // Each user is shown as UserImpl's visible name with login and email. renderTemplate
            // uses the same text for the preselected lead in the input.
            final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity u) {
                return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
              }
            };
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Emits cr.findGlobal(widgetId, []).update([entries], size, from, to). Every string
            // value goes through BaseHtmlStringUtil.stringLiteral before being placed inside a
            // double-quoted JavaScript literal.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("projectLead").getWidgetId()));
            builderContext.append("\", []).update([");
            // The "select user" placeholder, with an empty id, empty: true and style class
            // "empty", is written first. It is therefore present even when no user matches the
            // prefix.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("select user"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Because the placeholder always precedes the records, each record needs a leading
            // comma. first starts false and is never set true, so the comma branch runs for every
            // record.
            boolean first = false;
            // skip then take yields at most to - from records, starting at index "from". With from
            // 20 and to 40, that is up to 20 entries.
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from), to - from))) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The entry id is the entity converted to a string by the typeConvertManager bean.
              // renderTemplate uses the same conversion for the combobox's _valueId and valueId,
              // so list ids and the rendered selection use one format.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            // After the array come three more arguments to update: the total match count, then the
            // page bounds "from" and "to".
            builderContext.append("], ");
            builderContext.append(String.valueOf(size));
            builderContext.append(", ");
            builderContext.append(String.valueOf(from));
            builderContext.append(", ");
            builderContext.append(String.valueOf(to));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditProjectMain_HtmlTemplateComponent.this)));
      }
    }));
  }

  // Installs an InheritTransactionExecutor as this component's executor.
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
    ;
  }

  // Seeds the starting issue number with 1. The nextIssueNumber input displays this variable, and
  // its populator overwrites it with the submitted integer. Nothing in this component copies the
  // variable onto the entity.
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("firstIssueId", 1);
  }

  // Writes the whole panel as indented HTML in document order. Each named control gets a cn
  // attribute from getRefPath, the template-parameter attributes, an id checked through checkId,
  // and then its bound value.
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel's element id comes from an "id" parameter keyed by the panel's full labeled input
    // name. It is recorded as the refresh element id before tryRenderHidden runs. When
    // tryRenderHidden returns true, rendering stops without writing any panel markup.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectMainPanel"));
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectMainPanel"));
      builderContext.append("\"");

      // Template-parameter attributes are added on each named element between cn and id, the same
      // order used for every control below.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      // The id is resolved by builderContext.checkId with the same labeled name. The result is
      // passed through HtmlStringUtil.html before being written into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectMainPanel"))));
      builderContext.append("\"");

      builderContext.append(" class=\"jt-panel\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<label");
          {
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectNameLabel"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectNameLabel"))));
            builderContext.append("\"");

            builderContext.append(" for=\"");
            // The label's for attribute uses the same "id" parameter and labeled name as the
            // projectName input's id, which links the label to that input.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"))));
            builderContext.append("\"");
          }
          builderContext.append(">Name</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<input");
          {
            builderContext.append(" name=\"");
            // The input's name is the parameter string for its full labeled name. The same string
            // is passed to registerInputValue below, tying the submitted field to this binding.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"))));
            builderContext.append("\"");

            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectName"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"))));
            builderContext.append("\"");

            builderContext.append(" class=\"jt-input\"");

            builderContext.append(" type=\"text\" value=\"");
            // The displayed name is p's "name" property, with "<undefined>" as the default given
            // to PrimitiveAssociationSemantics.get. registerInputValue receives the BoundValue,
            // the input's parameter name and false, and its result is passed through
            // HtmlStringUtil.html into the value attribute.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", String.class, "<undefined>"), new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<String> __bv = _bv;
                // When populated, the submitted string is stored into p's "name" property. A field
                // binding for p's id and "name" is then recorded on the BoundValue.
                PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "name", __bv.getParameterValue(String.class), String.class);
                __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getId(), "name"));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName")), false)));
            builderContext.append("\"");
          }
          builderContext.append("/>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          // The focus script goes into the "__JAVASCRIPT_CONTENT__" block instead of the markup
          // stream. startContentBlock must stay paired with the endContentBlock call that follows
          // the script.
          builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
          {
            builderContext.appendIndent();
            // The empty catch stops an error from finding or focusing the projectName widget from
            // propagating out of the generated script.
            builderContext.append("try {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("projectName").getWidgetId()));
              builderContext.append("\", []).focus();");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("} catch (e) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              ;
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
          builderContext.endContentBlock();
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<label");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shortNameLabel"));
              builderContext.append("\"");

              HtmlComponentUtil.addTemplateParamAttributes(builderContext);

              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortNameLabel"))));
              builderContext.append("\"");

              builderContext.append(" for=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"))));
              builderContext.append("\"");
            }
            builderContext.append(">ID</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            {
              builderContext.append(" name=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"))));
              builderContext.append("\"");

              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shortName"));
              builderContext.append("\"");

              HtmlComponentUtil.addTemplateParamAttributes(builderContext);

              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"))));
              builderContext.append("\"");

              builderContext.append(" class=\"jt-input\"");

              builderContext.append(" type=\"text\" value=\"");
              // Uses the same binding pattern as the name field, but for the "shortName" property,
              // with null as the default.
              builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "shortName", String.class, null), new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                  BoundValue<String> __bv = _bv;
                  PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "shortName", __bv.getParameterValue(String.class), String.class);
                  __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getId(), "shortName"));
                }
              }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName")), false)));
              builderContext.append("\"");
            }
            builderContext.append("/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              // Static help text shown under the ID field. The XX example explains that the
              // project ID prefixes issue ids.
              builderContext.append("Project ID is used as issue ID prefix. ");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("For example, if project ID is XX, issue ID will look like XX-1.");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          // The starting-number field is rendered only when p reports isNew. For any other project
          // this whole block is skipped.
          if (((TransientEntity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).isNew()) {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<label");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextIssueNumberLabel"));
                builderContext.append("\"");

                HtmlComponentUtil.addTemplateParamAttributes(builderContext);

                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumberLabel"))));
                builderContext.append("\"");

                builderContext.append(" for=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"))));
                builderContext.append("\"");
              }
              builderContext.append(">Starting number</label>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<input");
              {
                builderContext.append(" name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"))));
                builderContext.append("\"");

                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextIssueNumber"));
                builderContext.append("\"");

                HtmlComponentUtil.addTemplateParamAttributes(builderContext);

                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"))));
                builderContext.append("\"");

                builderContext.append(" class=\"jt-input\"");

                builderContext.append(" type=\"text\" value=\"");
                // Unlike the other fields, this one binds the Integer template variable
                // "firstIssueId" rather than an entity property. It therefore shows 1, as seeded
                // by initTemplateVariables, unless its populator has replaced it.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("firstIssueId"), new ValuePopulator() {
                  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<Integer> __bv = _bv;
                    // The submitted text is read as an int and put back into the same template
                    // variable. p is not touched here.
                    builderContext.getCurrentTemplateComponent().getTemplateVariables().put("firstIssueId", __bv.getParameterValue(int.class));
                  }
                }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber")), false)));
                builderContext.append("\"");
              }
              builderContext.append("/>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<div class=\"jt-fieldset-descr\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("ID of first issue in the project will have issue ID with this number as suffix. ");
                builderContext.appendNewLine();
              }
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
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<label");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLeadLabel"));
              builderContext.append("\"");

              HtmlComponentUtil.addTemplateParamAttributes(builderContext);

              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLeadLabel"))));
              builderContext.append("\"");

              builderContext.append(" for=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"))));
              builderContext.append("\"");
            }
            builderContext.append(">Project lead</label>");
            builderContext.appendNewLine();
            // registerInputValue is called before any lead markup is written. Its result, based on
            // p's current "leader", then drives the combobox's _valueId, the input's empty class,
            // its displayed text and its valueId.
            final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "leader"), new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<Entity> __bv = _bv;
                // When populated, the submitted entity becomes p's "leader" through setToOne. A
                // field binding on p's id and "leader" is then recorded.
                DirectedAssociationSemantics.setToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "leader", __bv.getParameterValue(Entity.class));
                __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getId(), "leader"));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead")), false);
            builderContext.appendIndent();
            builderContext.append("<div");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLead"));
              builderContext.append("\"");

              HtmlComponentUtil.addTemplateParamAttributes(builderContext);

              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"))));
              builderContext.append("\"");

              builderContext.append(" _valueId=\"");
              // The selected lead's id is converted by the typeConvertManager bean, in the same
              // format the Load handler uses for each list entry's id.
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
              builderContext.append("\"");

              builderContext.append(" class=\"combobox\"");
            }
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"inputWrapper\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<input");
                {
                  builderContext.append(" name=\"");
                  builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"))));
                  builderContext.append("\"");

                  // autocomplete="off" turns off the browser's own suggestions on this text input.
                  builderContext.append(" autocomplete=\"off\"");

                  builderContext.append(" class=\"");
                  // When no lead is set, the input gets class "empty" and shows "select user",
                  // matching the Load handler's placeholder entry. Otherwise the class attribute
                  // is written empty.
                  if (EntityOperations.equals(value, null)) {
                    builderContext.append("empty");
                  }
                  builderContext.append("\"");

                  builderContext.append(" value=\"");
                  // A set lead is shown as UserImpl's visible name with login and email, the same
                  // text the Load handler gives each list entry.
                  builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "select user" : new _FunctionTypes._return_P1_E0<String, Entity>() {
                    public String invoke(Entity u) {
                      return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
                    }
                  }.invoke(value)));
                  builderContext.append("\"");

                  builderContext.append(" valueId=\"");
                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
                  builderContext.append("\"");
                }
                builderContext.append("/>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" class=\"arrow\"");
              builderContext.append(">&nbsp;</a>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-fieldset-descr\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("Project lead receives notifications about <b>unassigned</b> issues.");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<label");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectDescrLabel"));
              builderContext.append("\"");

              HtmlComponentUtil.addTemplateParamAttributes(builderContext);

              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescrLabel"))));
              builderContext.append("\"");

              builderContext.append(" for=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"))));
              builderContext.append("\"");
            }
            builderContext.append(">Description</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<textarea");
            {
              builderContext.append(" name=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"))));
              builderContext.append("\"");

              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectDescr"));
              builderContext.append("\"");

              HtmlComponentUtil.addTemplateParamAttributes(builderContext);

              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"))));
              builderContext.append("\"");

              builderContext.append(" class=\"jt-input\"");

              // The description textarea gets a fixed inline width of 400px.
              builderContext.append(" style=\"width: 400px\"");
            }
            builderContext.append(">");
            // The description is written as the textarea's body rather than a value attribute.
            // Like the other text fields, it is bound to p's "description" with a null default.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "description", String.class, null), new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                BoundValue<String> __bv = _bv;
                PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "description", __bv.getParameterValue(String.class), String.class);
                __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getId(), "description"));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr")), false)));
            builderContext.append("</textarea>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<button");
          {
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveProject"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveProject"))));
            builderContext.append("\"");

            builderContext.append(" class=\"jt-button\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            // The button label uses the same isNew check as the starting-number field: "Create"
            // for a new project, "Save" otherwise.
            if (((TransientEntity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).isNew()) {
              builderContext.appendIndent();
              builderContext.append("Create");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("Save");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</button>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<button");
          {
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelProject"));
            builderContext.append("\"");

            HtmlComponentUtil.addTemplateParamAttributes(builderContext);

            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelProject"))));
            builderContext.append("\"");

            builderContext.append(" class=\"jt-button\"");
          }
          // initEventHandlers registers no handler for saveProject or cancelProject. The only
          // event handled in this component is projectLead's Load.
          builderContext.append(">Cancel</button>");
          builderContext.appendNewLine();
        }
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

  // Nothing is populated here. Submitted values are written by the ValuePopulator callbacks that
  // renderTemplate registers with each input.
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    ;
    ;
  }

  // Returns the component to render under templateName in the current builder context. Inside a
  // parent, it reuses an existing child when one is found.
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      // A child left from an earlier render under the same name is reused, together with its
      // state. A new child attached to the current component is created only when none is found.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditProjectMain_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // At top level the templateName argument is not used; the no-arg constructor names the
      // component "EditProjectMain".
      templateComponent = new EditProjectMain_HtmlTemplateComponent();
    }
    // Parameters are set on reused and new components alike, so "p" and the other parameters come
    // from this call, not from an earlier render.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
