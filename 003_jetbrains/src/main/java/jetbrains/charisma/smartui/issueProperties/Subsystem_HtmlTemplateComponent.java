/*
 * Renders an issue's subsystem field as an HTML fragment and serves the list of choices for it.
 * renderTemplate registers the issue's current subsystem as a bound input, whose populator writes
 * the submitted entity back through the subsystem custom-field prototype. It then emits either an
 * editable combobox block or a read-only label, depending on whether the issue grants UPDATE.
 * initEventHandlers wires the "issueSubsystem" widget. Its Load event answers with a JavaScript
 * snippet that builds the project's subsystem list and hands it to the widget's update call, and
 * its Submit event carries a permission check. Every step reads the issue from the "issue"
 * template parameter, which getTemplateComponent sets before returning a component.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.customfields.predefined.IssueSubsystemSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Subsystem_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller, parent, id and parameters they receive. A
   * missing controller or parent is passed to TemplateComponent as null, and a missing id becomes
   * "Subsystem".
   */
  public Subsystem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateComponentId, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateComponentId, templateParameters);
  }

  public Subsystem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateComponentId) {
    super(null, parentTemplateComponent, templateComponentId);
  }

  public Subsystem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateComponentId, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateComponentId, templateParameters);
  }

  public Subsystem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateComponentId, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateComponentId, templateParameters);
  }

  public Subsystem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Subsystem", templateParameters);
  }

  public Subsystem_HtmlTemplateComponent() {
    super(null, null, "Subsystem");
  }

  /**
   * Both handlers are keyed by event names taken from the "issueSubsystem" widget, the same widget
   * the rendered markup refers to through its ref path and labelled input name.
   */
  protected void initEventHandlers() {
    // The Submit handler's action body does nothing; the Boolean function passed with it carries
    // the permission test for this event.
    addEventHandler(new TemplateEventHandler(getWidget("issueSubsystem").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        // True when the issue grants UPDATE or is a draft. Because || short-circuits, isDraft is
        // consulted only when UPDATE is denied. This is wider than the render check, which looks
        // at UPDATE alone.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("issue")) || ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) getTemplateParameters().get("issue"));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("issueSubsystem").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // The choices are the subsystems of the issue's own project, in the order
        // getProjectSubsystems returns them.
        final Iterable<Entity> records = IssueSubsystemService.getProjectSubsystems(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "project"));
        // remote is fixed at false, so the emitted script contains if (false) and the browser
        // always takes the else branch, which calls update(resultArray) with no paging arguments.
        final boolean remote = false;
        // step only appears in the remote branch text, as the result of size < step. For example,
        // 3 subsystems give "true" and 30 give "false".
        final int step = 25;
        final int size = QueryOperations.getSize((Iterable) records);
        // from and to are boxed in Wrappers._int so the anonymous builder can read them. With from
        // 0 and to equal to size, skip(0) followed by take(size) yields the whole sequence.
        final Wrappers._int to = new Wrappers._int(QueryOperations.getSize((Iterable) records));
        final Wrappers._int from = new Wrappers._int(0);
        // The script is sent back as an eval response instead of being written into the page.
        // ContentBuilder.toString collects whatever the builder below appends into one string.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            {
              builderContext.appendIndent();
              {
                // For two subsystems named Core and UI this produces [{text: "Core", id: "…",
                // empty: false, styleClass: ""},{text: "UI", …}]; with no subsystems it produces
                // just [].
                builderContext.append("var resultArray = [");
                boolean first = true;
                // renderer maps a subsystem entity to its display text: its name property, with
                // "<no subsystem>" passed as the default.
                _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {

                  public String invoke(Entity s) {
                    return (String) PrimitiveAssociationSemantics.get(s, "name", String.class, "<no subsystem>");
                  }
                };
                // first keeps a comma from being written before the first element, so commas only
                // ever separate entries.
                for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), (to.value - from.value)))) {
                  if (!first) {
                    builderContext.append(",");
                  } else {
                    first = false;
                  }
                  builderContext.append("{text: \"");
                  // Both the text and the id go through BaseHtmlStringUtil.stringLiteral before
                  // being placed between the double quotes of their fields.
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                  builderContext.append("\", id: \"");
                  // The id is the entity converted by the typeConvertManager bean, the same
                  // conversion renderTemplate uses for the _valueId attribute, so list ids and the
                  // current value share one form.
                  builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                  builderContext.append("\", empty: false, styleClass: \"\"}");
                }
                builderContext.append("];");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                {
                  builderContext.append("if (");
                  builderContext.append(Boolean.toString(remote));
                  builderContext.append(") {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  {
                    // Both branches look the widget up on the client by its id through
                    // cr.findGlobal. Only the remote form also passes size, from, to and the size
                    // < step flag.
                    builderContext.append("cr.findGlobal(\"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueSubsystem").getWidgetId()));
                    builderContext.append("\", []).");
                    builderContext.append("update(resultArray, ");
                    builderContext.append(String.valueOf(size));
                    builderContext.append(", ");
                    builderContext.append(String.valueOf(from.value));
                    builderContext.append(", ");
                    builderContext.append(String.valueOf(to.value));
                    builderContext.append(", ");
                    builderContext.append(Boolean.toString(size < step));
                    builderContext.append(");");
                  }
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("} else {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  {
                    builderContext.append("cr.findGlobal(\"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueSubsystem").getWidgetId()));
                    builderContext.append("\", []).");
                    builderContext.append("update(resultArray);");
                  }
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("}");
                }
              }
            }
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Subsystem_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    {
      // This binds the issue's current subsystem to the labelled "issueSubsystem" input. On
      // submit, the populator writes the submitted entity to the issue's subsystem custom field.
      // It also records a field binding on the issue id and the prototype id.
      final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype()), "Field"), new ValuePopulator() {

        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          // The cast to BoundValue<Entity> matches the entity registered above.
          // getParameterValue(Entity.class) gives the submitted entity, which setValue stores as
          // the issue's subsystem through the prototype.
          BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype(), "CustomFieldPrototype")).setValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), typedValue.getParameterValue(Entity.class), ((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype());
          // The binding pairs the issue's id with the prototype's id, read as an
          // AbstractCustomFieldPrototype, so it names the same issue field that setValue just
          // wrote.
          typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).getId(), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype(), "AbstractCustomFieldPrototype")).getId(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype())));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSubsystem")), false);
      builderContext.appendIndent();
      {
        {
          // The editable markup is chosen only when the issue grants UPDATE. The else branch emits
          // the same title and label, but without the onclick wrapper or the combobox element.
          if ((((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
            builderContext.appendIndent();
            {
              builderContext.append("<div onclick=\"");
              builderContext.appendIndent();
              builderContext.appendIndent();
              {
                builderContext.append("return regCC2(this, event);");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
              builderContext.append("\"><div");
              builderContext.append(" title=\"");
              // The title, and the label further down, fetch the subsystem's name again through
              // the prototype, with "<no subsystem>" as the default. For example, the title
              // becomes "Subsystem: <no subsystem>" after HtmlStringUtil.html escaping.
              builderContext.append(HtmlStringUtil.html("Subsystem: " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype()), "Field"), "name", String.class, "<no subsystem>")));
              builderContext.append("\"");
              builderContext.append(" class=\"attribute ");
              {
                // This repeats the outer UPDATE test. Inside this branch that test has already
                // passed, so the class normally stays plain "attribute ".
                if (!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
                  builderContext.append("disabled");
                }
              }
              builderContext.append("\"");
              builderContext.append("><span class=\"attribute-name\">");
              builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype()), "Field"), "name", String.class, "<no subsystem>")));
              builderContext.append("</span><span class=\"shader\">&nbsp;</span></div></div><div cn=\"");
              // The combobox div carries the widget's ref path in cn, then the template parameter
              // attributes, a checked id and the current value in _valueId.
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueSubsystem"));
              builderContext.append("\"");
              {
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              }
              builderContext.append(" id=\"");
              // checkId receives the same labelled input name that the bound value was registered
              // under at the start of renderTemplate, tying this element to that input.
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSubsystem"))));
              builderContext.append("\" _valueId=\"");
              // value is the entity returned by registerInputValue. It is converted with the same
              // typeConvertManager bean as the ids in the Load list.
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
              builderContext.append("\" class=\"combobox bind\"></div>");
              builderContext.appendNewLine();
            }
          } else {
            builderContext.appendIndent();
            {
              builderContext.append("<div><div");
              builderContext.append(" title=\"");
              builderContext.append(HtmlStringUtil.html("Subsystem: " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype()), "Field"), "name", String.class, "<no subsystem>")));
              builderContext.append("\"");
              builderContext.append(" class=\"attribute ");
              {
                // Here the outer UPDATE test has failed, so this same test appends "disabled" to
                // the class.
                if (!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
                  builderContext.append("disabled");
                }
              }
              builderContext.append("\"");
              builderContext.append("><span class=\"attribute-name\">");
              builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssueSubsystemSuppliedField) ServiceLocator.getBean("issueSubsystem")).getPrototype()), "Field"), "name", String.class, "<no subsystem>")));
              // The read-only form closes both divs without emitting a combobox element, so this
              // branch produces no markup for the bound input.
              builderContext.append("</span><span class=\"shader\">&nbsp;</span></div></div>");
              builderContext.appendNewLine();
            }
          }
          // rendering empty lines
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Called while a parent renders. It reuses the child the builder kept under this name from an
   * earlier render, if there is one, and creates a new child otherwise.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateComponentName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    // With no current component this becomes a root, created under the default id "Subsystem"
    // rather than templateComponentName.
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateComponentName);
      if (templateComponent == null) {
        templateComponent = new Subsystem_HtmlTemplateComponent(currentTemplateComponent, templateComponentName);
      }
    } else {
      // null if absolutely root template
      templateComponent = new Subsystem_HtmlTemplateComponent();
    }
    // Parameters are replaced on reused and new components alike, so the "issue" entry read by the
    // handlers and by rendering always comes from this call.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
