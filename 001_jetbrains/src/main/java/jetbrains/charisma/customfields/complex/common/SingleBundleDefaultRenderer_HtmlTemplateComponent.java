/*
 * Shows, and optionally edits, the single default value of a bundle-based project custom field as
 * an HTML template component. onEnter reads the "projectCF" parameter into bundleField and loads
 * its current default into defaultValue. renderTemplate writes a span with that default's
 * presentation and, when "editable" is true, a combobox whose bound input writes the posted entity
 * back into defaultValue. The "change" handler stores defaultValue as the field's only default and
 * refreshes the component. The "Load" handler returns script from getvalueSelectorData that fills
 * the combobox with the bundle's children. Rendering and both handlers read the two fields that
 * onEnter sets.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleBundleDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {

  public SingleBundleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleBundleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleBundleDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleBundleDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * When no template name is given, this constructor and the no-argument one below use
   * "SingleBundleDefaultRenderer"; the no-argument form also passes no parameters.
   */
  public SingleBundleDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleBundleDefaultRenderer", templateParameters);
  }

  public SingleBundleDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "SingleBundleDefaultRenderer");
  }

  /**
   * Both handlers are bound to events of the "valueSelector" widget, the combobox that
   * renderTemplate writes only in editable mode.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Clearing the list and resetting the order counter to 0 leaves at most one default value,
        // and the order count starts again from a fresh base.
        DirectedAssociationSemantics.clearToMany(bundleField, "defaultValues");
        PrimitiveAssociationSemantics.set(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(0), Integer.class);
        if (!(EntityOperations.equals(defaultValue, null))) {
          Entity value = defaultValue;
          DirectedAssociationSemantics.createToMany(bundleField, "defaultValues", value);
          // Raises the field's order counter by 256 and stores the result of that update as the
          // new value's element order; with the counter just reset, it becomes 0 + 256 = 256.
          PrimitiveAssociationSemantics.set(value, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(bundleField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
        }
        // The whole component is refreshed through the element id set in renderTemplate, so the
        // span shows the new default or the null text.
        Widget.addCommandResponseSafe(SingleBundleDefaultRenderer_HtmlTemplateComponent.this, HtmlTemplate.refresh(SingleBundleDefaultRenderer_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The combobox sends the "prefix" and "skip" event parameters; the generated script is
        // returned as an eval response for the browser to run.
        String data = getvalueSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void onEnter() {
    // Defaults "editable" to false because renderTemplate casts this parameter to Boolean and
    // unboxes it, which would fail on a missing value.
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
    bundleField = DnqUtils.cast((Entity) getTemplateParameters().get("projectCF"), "BundleProjectCustomField");
    // The default is the first of the field's defaultValues, sorted ascending by element order;
    // rendering and the change handler both allow for it being null.
    defaultValue = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundleField, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true)));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" parameter if it is given, and otherwise the full labeled input name of
    // "selector"; the same id becomes the refresh target for HtmlTemplate.refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"));
    setRefreshElementId(id);
    // If tryRenderHidden reports that it handled this render, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"))));
    builderContext.append("\"");
    builderContext.append(">");
    // In editable mode the link is wrapped in a div whose click calls regCC2; otherwise only the
    // link is written.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" href=\"javascript:void(0)\">");
      // The link text is the HTML-escaped presentation of defaultValue, or the field's
      // nullValueText when there is no default.
      builderContext.append(HtmlStringUtil.html(!(EntityOperations.equals(defaultValue, null)) ? ((FieldImpl) DnqUtils.getPersistentClassInstance(defaultValue, "Field")).getPresentation(defaultValue) : (String) PrimitiveAssociationSemantics.get(bundleField, "nullValueText", String.class, null)));
      builderContext.append("</a></div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(!(EntityOperations.equals(defaultValue, null)) ? ((FieldImpl) DnqUtils.getPersistentClassInstance(defaultValue, "Field")).getPresentation(defaultValue) : (String) PrimitiveAssociationSemantics.get(bundleField, "nullValueText", String.class, null)));
      builderContext.append("</a>");
    }
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      // Registers defaultValue as a bound input under the posted "valueSelector" name; the
      // populator puts the posted entity back into defaultValue on the current component, which is
      // the field the change handler reads.
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((SingleBundleDefaultRenderer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaultValue, new ValuePopulator() {
        public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
          final BoundValue<Entity> typedValue = value;
          ((SingleBundleDefaultRenderer_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).defaultValue = (Entity) typedValue.getParameterValue(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      // _valueId carries the string form of the registered value, so the combobox opens on the
      // current default.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Builds script that declares an array "a" of {text, id, empty} items for the bundle's children
   * and passes it to update() on the global object for the valueSelector widget.
   */
  public String getvalueSelectorData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = AssociationSemantics.getToMany(AssociationSemantics.getToOne(bundleField, "bundle"), "children");
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // "from" starts at 0 and "to" at the full child count, so the loop below can emit every child.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // An empty choice is offered only when the field can be empty and has a non-empty
        // nullValueText; it comes first, with an empty id and empty: true.
        String emptyValue = (((Boolean) PrimitiveAssociationSemantics.get(bundleField, "canBeEmpty", Boolean.class, null)).booleanValue() ? (String) PrimitiveAssociationSemantics.get(bundleField, "nullValueText", String.class, null) : null);
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"");
          builderContext.append("");
          builderContext.append("\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity field) {
            return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field);
          }
        };
        int count = 0;
        // Skips "from" children and stops after "to" items. Example: with 5 children, from = 0 and
        // to = 5, so all 5 are emitted and the iterator ends.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma goes before every item except the first, and the empty choice counts as the
          // first.
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The item id is the "typeConvertManager" bean's string form of the entity, escaped as a
          // JavaScript string literal.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If children remain, size is capped at "to". Otherwise size becomes the number actually
        // emitted and is marked exact; in the 5-child example it is 0 + 5 = 5.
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
        // The widget id is escaped and inserted as a string literal, so cr.findGlobal finds the
        // combobox that this component rendered.
        builderContext.append(JsStringUtil.stringLiteral((Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector")))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  private Entity bundleField;
  private Entity defaultValue;
}
