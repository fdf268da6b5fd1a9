/*
 * Renders an inline editor for a single-choice enumeration custom field on an issue, and handles
 * the two client events of its selector widget. During rendering, initTemplateVariables wraps the
 * "issue" and "cf" parameters in a SingleEnumFieldWrapper. renderTemplate then registers the
 * wrapper's current value as a bound input, whose populator writes the submitted entity back
 * through setValue. It emits either a clickable attribute with an empty combobox placeholder or a
 * read-only attribute, depending on whether the field is write-accessible. The "Load" handler
 * answers with JavaScript that fills that combobox with the bundle's values, and the "Submit"
 * handler refreshes the parent component and refocuses the issue list.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every render path and both event handlers read the "cf" template parameter, and rendering also
 * reads "issue", so both must be set through the constructors or setTemplateParameters before the
 * component renders.
 */
public class SingleSelectorEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of parent component and action controller they supply;
   * the missing one is passed to the super constructor as null.
   */
  public SingleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two use the fixed template name "SingleSelectorEditor" with neither parent nor
   * controller, which is the form getTemplateComponent creates when no component is currently
   * being built.
   */
  public SingleSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleSelectorEditor", templateParameters);
  }

  public SingleSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "SingleSelectorEditor");
  }

  @Override
  protected void initEventHandlers() {
    // Submit handler for the "valueSelector" widget; its second closure, passed to
    // TemplateEventHandler, evaluates the same write-access test on "cf" that renderTemplate uses
    // to decide whether the combobox is emitted at all.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("valueSelector").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Two responses are queued in order: first a refresh of the parent component, then a
        // script evaluated on the client.
        Widget.addCommandResponseSafe(SingleSelectorEditor_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(SingleSelectorEditor_HtmlTemplateComponent.this.getParentTemplateComponent()));
        SingleSelectorEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

            builderContext.appendIndent();
            builderContext.appendIndent();
            // The emitted script moves focus to the issue list only when the client app object
            // exists and is not showing the full issue screen; otherwise it does nothing.
            builderContext.append("if (charisma.smartui.App.APP && !charisma.smartui.App.APP.fullIssueScreen) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.App.APP.issuesList.focus();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SingleSelectorEditor_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(((Entity) SingleSelectorEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf")), "ProjectCustomField")).isWriteAccessible(((Entity) SingleSelectorEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf")));
      }
    }));
    // Load handler for the "valueSelector" widget; it answers with a script that builds the option
    // array and passes it to the client-side combobox.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Options are the "children" of the field's "bundle", put in order by each element's
        // integer "_int_element_order_EnumFieldsBundle_children" property through the comparator
        // built from the selector below.
        Iterable<Entity> records = SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(((Entity) SingleSelectorEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf")), "bundle"), "children")), SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity p) {
            return (java.lang.Integer) PrimitiveAssociationSemantics.<Integer>get(p, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
          }
        }), true);
        // pageSize only feeds the last argument of the remote update call, for example 10 values
        // gives true and 40 gives false; with remote false the client never runs that branch.
        int pageSize = 25;
        // all records are sent at once, so the selector is never paged remotely
        final boolean remote = false;
        // The window starts at 0 and ends at the full size, so skip and take cover every record;
        // with 7 values it skips 0 and takes 7 - 0 = 7. The Wrappers._int holders carry these
        // values into the anonymous builder below.
        int from = 0;
        final Wrappers._int from_01 = new Wrappers._int(from);
        int to = QueryOperations.getSize(records);
        final Wrappers._int to_01 = new Wrappers._int(to);
        final int totalNum = QueryOperations.getSize(records);

        SingleSelectorEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

            builderContext.appendIndent();
            builderContext.appendIndent();
            // Emits a JavaScript array literal with one object per value, holding text, id, empty
            // (always false) and styleClass (always the empty string).
            builderContext.append("var resultArray = [");
            boolean first = true;
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity v) {
                return (String) PrimitiveAssociationSemantics.<String>get(v, "value", String.class, null);
              }
            };
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from_01.value), to_01.value - from_01.value))) {
              // A comma is written before every element except the first, so an empty bundle
              // yields "var resultArray = [];".
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // The label is the element's "value" string, passed through
              // BaseHtmlStringUtil.stringLiteral before it goes between the double quotes.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The option id is the typeConvertManager string form of the entity, the same
              // conversion renderTemplate uses for the selector's _valueId attribute, so both
              // sides produce matching ids for the same entity.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", ");
              builderContext.append("empty: ");
              builderContext.append(Boolean.toString(false));
              builderContext.append(", ");
              builderContext.append("styleClass: ");
              builderContext.append("\"");
              builderContext.append("");
              builderContext.append("\"");
              builderContext.append("}");
            }
            builderContext.append("]" + ";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // remote is always false here, so the emitted condition is literally "if (false)" and
            // the client always takes the else branch, calling update with only the array.
            builderContext.append("if (");
            builderContext.append(Boolean.toString(remote));
            builderContext.append(") {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The global lookup key is the widget id of "valueSelector" on the component currently
            // being built, which matches the id attribute renderTemplate writes on the combobox
            // div.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("valueSelector").getWidgetId()));
            builderContext.append("\", ");
            builderContext.append("[]).update(resultArray, ");
            builderContext.append(String.valueOf(totalNum));
            builderContext.append(", ");
            builderContext.append(String.valueOf(from_01.value));
            builderContext.append(", ");
            builderContext.append(String.valueOf(to_01.value));
            builderContext.append(", ");
            builderContext.append(Boolean.toString(totalNum < pageSize));
            builderContext.append(")" + ";");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("} else {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("valueSelector").getWidgetId()));
            builderContext.append("\", ");
            builderContext.append("[]).update(resultArray)" + ";");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SingleSelectorEditor_HtmlTemplateComponent.this)));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Supplies the executor field that TemplateComponent uses for this component.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The wrapper is rebuilt from the current "issue" and "cf" parameters on each call and is
    // stored under "singleEnumWrapper", the key that renderTemplate and the value populator both
    // read back.
    this.getTemplateVariables().put("singleEnumWrapper", new SingleEnumFieldWrapper(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"))));
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    builderContext.appendIndent();
    // Registers the wrapper's current value under the full labeled input name of "valueSelector".
    // When a value is submitted, the populator converts the bound parameter to an Entity and hands
    // it to the wrapper's setValue. The returned value is later written out as the combobox's
    // _valueId.
    Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.create((((SingleEnumFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleEnumWrapper")).getValue()), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
        BoundValue<Entity> typedValue = boundValue;
        ((SingleEnumFieldWrapper) provider.getCurrentTemplateComponent().getTemplateVariables().get("singleEnumWrapper")).setValue(typedValue.<Entity>getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector")), false);
    builderContext.appendIndent();

    // The write-access test on "cf" selects the branch: an editable attribute with a combobox, or
    // the same attribute markup alone without click handling or selector.
    if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "ProjectCustomField")).isWriteAccessible(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")))) {

      builderContext.appendIndent();

      // The outer div's onclick returns the result of regCC2(this, event), called with the clicked
      // element and the event.
      builderContext.append("<div onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"");
      builderContext.append(">");

      builderContext.append("<div");
      builderContext.append(" cn");
      builderContext.append("=");
      builderContext.append("\"");
      // The cn attribute carries the component's ref path for "value", and checkId validates the
      // id built from the full labeled input name of "value".
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("value"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("value"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip joins the prototype field's name and the wrapper's presentation with a colon,
      // for example "Priority" and "Major" give "Priority:Major", and the result is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "prototype"), "name", String.class, null) + ":" + ((SingleEnumFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleEnumWrapper")).getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // The "disabled" class depends on the issue's PRIVATE_UPDATE access, not on field write
      // access, so an editable field can still render with this class.
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(">");

      builderContext.append("<span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html(((SingleEnumFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleEnumWrapper")).getPresentation()));
      builderContext.append("</span>");

      builderContext.append("<span class=\"shader\">&nbsp;</span>");
      builderContext.append("</div>");
      builderContext.append("</div>");

      // The combobox placeholder is emitted empty; its options arrive only through the Load
      // handler's script, which finds it by the same widget id.
      builderContext.append("<div cn");
      builderContext.append("=");
      builderContext.append("\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" _valueId=\"");
      // The _valueId holds the current value in typeConvertManager string form, matching the ids
      // the Load handler gives the options.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\"");
      builderContext.append("></div>");
      builderContext.appendNewLine();

    } else {

      // Read-only branch: identical attribute markup, including the tooltip and the conditional
      // "disabled" class, but with no onclick wrapper and no selector div.
      builderContext.appendIndent();

      builderContext.append("<div>");

      builderContext.append("<div");
      builderContext.append(" cn");
      builderContext.append("=");
      builderContext.append("\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("value"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("value"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "prototype"), "name", String.class, null) + ":" + ((SingleEnumFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleEnumWrapper")).getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(">");

      builderContext.append("<span class=\"attribute-name\">");
      builderContext.append(HtmlStringUtil.html(((SingleEnumFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("singleEnumWrapper")).getPresentation()));
      builderContext.append("</span>");

      builderContext.append("<span class=\"shader\">&nbsp;</span>");
      builderContext.append("</div>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendNewLine();
  }


  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When a component is being built, the child previously registered under templateName is reused
   * if present; otherwise a new child is created under the current component, or a standalone one
   * at top level. In every case the given parameters replace the existing ones before return.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;

    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);

      if (templateComponent == null) {
        templateComponent = new SingleSelectorEditor_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new SingleSelectorEditor_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
