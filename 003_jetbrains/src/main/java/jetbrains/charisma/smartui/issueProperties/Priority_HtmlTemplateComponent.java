/*
 * Renders an issue's priority either as an editable combobox or as a read-only label, depending on
 * whether the issue passes the PRIVATE_UPDATE access check. Every step reads the issue from the
 * "issue" template parameter, so that parameter must be set before rendering or handling events.
 * renderTemplate registers the current priority as a bound input whose populator writes the
 * submitted entity back through the priority prototype. The "issuePriority" widget's Load event
 * answers with a script that lists the bundle's priorities, and its Submit event is guarded by the
 * same access check. getTemplateComponent is the factory that creates or reuses the component and
 * then installs its parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.service.IssuePriorityService;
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

/**
 * Template component for the "Priority" template; every constructor forwards to TemplateComponent,
 * passing null for whichever of the action controller and parent component it doesn't take.
 */
public class Priority_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child component whose parameters are supplied up front; it has no action controller.
   */
  public Priority_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child component created without parameters; getTemplateComponent uses this form and sets the
   * parameters afterwards.
   */
  public Priority_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName
  ) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level component driven by an action controller, with no parent.
   */
  public Priority_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form, which passes the controller, parent, name and parameters straight through.
   */
  public Priority_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName
      , Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone component whose template name is fixed to "Priority".
   */
  public Priority_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Priority", templateParameters);
  }

  /**
   * Stand-alone component named "Priority" with no parameters; getTemplateComponent must supply
   * them before use.
   */
  public Priority_HtmlTemplateComponent() {
    super(null, null, "Priority");
  }

  /**
   * Registers the two events of the "issuePriority" widget; both look the issue up in the template
   * parameters when they fire, not when they are registered.
   */
  protected void initEventHandlers() {
    // Submit's action closure is empty, so nothing is saved here; the posted value is applied by
    // the populator registered in renderTemplate.
    addEventHandler(new TemplateEventHandler(this.getWidget("issuePriority").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Boolean closure passed with the Submit handler; it repeats the PRIVATE_UPDATE check that
      // chooses the editable branch in renderTemplate.
      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)Priority_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity)Priority_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
      }
    }));
    // Load answers the widget with a script that fills the combobox with every priority from
    // the priority bundle of the issue's project, in bundle order.
    addEventHandler(new TemplateEventHandler(this.getWidget("issuePriority").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Looks up the project custom field that holds the issue's priority.
        final Entity field = IssuePriorityService.getPriorityProjectCustomField((Entity) Priority_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
        // Only a BundleProjectCustomField has a bundle to list; any other field gives an empty
        // query, so the script sends "var resultArray = [];".
        final Iterable<Entity> records = (DnqUtils._instanceOf(field, "BundleProjectCustomField") ? ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field), "FieldBundle")).getSorted(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field)) : QueryOperations.<Entity>empty("Field"));
        // remote is always false, so the emitted script's "if (false)" branch never runs and the
        // client takes the else branch with the whole array.
        final boolean remote = false;
        // step only feeds the size < step flag in the remote branch; with 7 priorities that flag
        // would be true, with 30 false.
        final int step = 25;
        final int size = QueryOperations.getSize(records);
        // fromIndex 0 and toIndex equal to the size select the full list; they are wrapped in
        // Wrappers._int so the anonymous builder below can read them.
        final Wrappers._int toIndex = new Wrappers._int(QueryOperations.getSize(records));
        final Wrappers._int fromIndex = new Wrappers._int(0);
        // Builds the JavaScript as text and queues it as an eval response on this component.
        Priority_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var resultArray = [");
            boolean first = true;
            // Both renderers return the priority's name, so each entry's text and styleClass are
            // the same string; the last argument is the default used when no name is available.
            final _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity priority) {
                return (String)PrimitiveAssociationSemantics.get(priority, "name", String.class, "<no priority>");
              }
            };
            final _FunctionTypes._return_P1_E0<String, Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity priority) {
                return (String)PrimitiveAssociationSemantics.get(priority, "name", String.class, "<no priority>");
              }
            };
            // skip(records, 0) followed by take(size) walks every record once, in the order
            // getSorted returned.
            for (Entity record : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, fromIndex.value), toIndex.value - fromIndex.value))) {
              // The first flag puts a comma before every entry except the first, e.g.
              // "[{...},{...}]".
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(record)));
              builderContext.append("\", id: \"");
              // The id comes from the same typeConvertManager conversion that renderTemplate uses
              // for _valueId, which lets the combobox match the current value to one of these
              // entries.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(record)));
              builderContext.append("\", empty: false, styleClass: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(styleRenderer.invoke(record)));
              builderContext.append("\"}");
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The remote flag is written into the script as a literal, so the branch is chosen on
            // the client, not here.
            builderContext.append("if (");
            builderContext.append(Boolean.toString(remote));
            builderContext.append(") {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issuePriority").getWidgetId()));
            builderContext.append("\", []).update(resultArray, ");
            builderContext.append(String.valueOf(size));
            builderContext.append(", ");
            builderContext.append(String.valueOf(fromIndex.value));
            builderContext.append(", ");
            builderContext.append(String.valueOf(toIndex.value));
            builderContext.append(", ");
            // Arguments are total size, from, to and whether the list is shorter than step; for 7
            // priorities this prints "update(resultArray, 7, 0, 7, true)".
            builderContext.append(Boolean.toString(size < step));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            // The branch that actually runs: it passes only the array to the widget found by its
            // id.
            builderContext.append("} else {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issuePriority").getWidgetId()));
            builderContext.append("\", []).update(resultArray);");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Priority_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Installs an InheritTransactionExecutor as this component's executor.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * No pre-render work is needed.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Registers the bound input first, on both branches, then writes either the clickable combobox
   * markup or the plain label.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Registers the issue's current priority as this form's bound input and returns it for the
    // _valueId attribute. On submit, the populator writes the posted entity back to the issue's
    // priority custom field and records a field binding on the issue id and the prototype id.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype()), "EnumField"), new ValuePopulator() {
      // Runs with the posted value; it sets the issue's priority through the prototype's setValue,
      // then records which entity and field were written.
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        // The unchecked cast relies on the value having been registered as an Entity at render
        // time.
        BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "CustomFieldPrototype")).setValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), typedValue.getParameterValue(Entity.class), ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype());
        // Binds the issue's id to the prototype's id so the write is tied to that entity field.
        typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).getId(), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "AbstractCustomFieldPrototype")).getId(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype())));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuePriority")), false);
    // The access check is evaluated again for each render, so the markup follows the issue's
    // current permissions.
    builderContext.appendIndent();
    // Editable branch: an outer clickable label followed by the combobox element that the Load and
    // Submit events act on.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // The click handler returns whatever regCC2(this, event) returns.
      builderContext.append("<div onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><div");
      builderContext.append(" title=\"");
      // Each use of the priority name is HTML-escaped; the title reads "Priority: " followed by
      // the name, or by "<no priority>" when no name is available.
      builderContext.append(HtmlStringUtil.html("Priority: " + (String)PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype()), "EnumField"), "name", String.class, "<no priority>")));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype()), "EnumField"), "name", String.class, "<no priority>")));
      builderContext.append(" ");
      // This branch already passed the same check, so "disabled" is not appended to the class
      // here.
      if (!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype()), "EnumField"), "name", String.class, "<no priority>")));
      builderContext.append("</span></div></div><div cn=\"");
      // cn carries the widget's reference path, and the template parameter attributes follow it.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuePriority"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id and the registered input name both come from
      // getFullLabeledInputName("issuePriority"), which keeps the posted value matched to the
      // populator.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuePriority"))));
      builderContext.append("\" _valueId=\"");
      // _valueId holds the converted current priority, in the same form as the ids sent by the
      // Load script.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox bind\"></div>");
      builderContext.appendNewLine();
    } else {
    // Attribute widget for readonly
    builderContext.appendIndent();
    // Read-only markup: the same label without a click handler or combobox, so no widget element
    // exists for the Load or Submit events.
    builderContext.append("<div><div");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("Priority: " + (String)PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype()), "EnumField"), "name", String.class, "<no priority>")));
    builderContext.append("\"");
    builderContext.append(" class=\"attribute ");
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype()), "EnumField"), "name", String.class, "<no priority>")));
    builderContext.append(" ");
    // Reaching this branch means the check failed, so "disabled" is appended and the class reads
    // "attribute <name> disabled".
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append("><span class=\"attribute-name\">");
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype(), "CustomFieldPrototype")).getValue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype()), "EnumField"), "name", String.class, "<no priority>")));
    builderContext.append("</span></div></div>");
    builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendNewLine();
  }

  /**
   * Nothing to populate here, because the only input is bound through registerInputValue in
   * renderTemplate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Inside a render, reuses the child left by the previous render under the same templateName, or
   * creates a new child under the current component; outside one, creates a stand-alone "Priority"
   * component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      // Reusing the old child keeps the same component across re-renders instead of building a
      // fresh one each time.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Priority_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Priority_HtmlTemplateComponent();
    }
    // Always replaces the parameters, on reused and new components alike, so the handlers read the
    // issue passed in this call.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
