/*
 * Renders the default value of a single-group project custom field, either as plain link text or,
 * when "editable" is set, as a clickable block followed by a bound combobox input. onEnter casts
 * the "projectCF" parameter to a GroupProjectCustomField and loads its first default group into
 * defaultValue. renderTemplate shows that group's name, or the field's nullValueText when there is
 * none, and registers defaultValue as a posted input whose populator writes the chosen entity back
 * into the field. The widget's change handler then replaces the field's stored defaultValues with
 * defaultValue. The Load handler returns a script from getvalueSelecctorData that lists every
 * UserGroup as a combobox option. All of these read groupField, which only onEnter assigns.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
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
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleGroupDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The "projectCF" template parameter cast to GroupProjectCustomField. It is assigned in onEnter
   * and read by rendering, by both event handlers and by the option builder.
   */
  private Entity groupField;
  /**
   * The currently chosen default group, with null meaning none. It is loaded in onEnter,
   * overwritten by the input populator, and saved back to the field by the change handler.
   */
  private Entity defaultValue;

  public SingleGroupDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleGroupDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleGroupDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleGroupDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors pass null for whichever of controller and parent they are not given. The two that
   * take no name use the template name "SingleGroupDefaultRenderer".
   */
  public SingleGroupDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleGroupDefaultRenderer", templateParameters);
  }

  public SingleGroupDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "SingleGroupDefaultRenderer");
  }

  @Override
  protected void initEventHandlers() {
    // The change handler resets the default list and then re-adds defaultValue, so the field ends
    // with at most one default group.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelecctor").getEventName("change"), new _FunctionTypes._void_P0_E0() { //NON-NLS
      public void invoke() {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            // Clearing first keeps only the new choice. Without it, each change would add another
            // group to defaultValues. The order counter goes back to 0 so numbering restarts.
            DirectedAssociationSemantics.clearToMany(groupField, "defaultValues");
            return PrimitiveAssociationSemantics.set(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", 0, Integer.class);
          }
        }.invoke();
        // With no group chosen, the field is left with an empty defaultValues list and a counter
        // of 0.
        if (!(EntityOperations.equals(defaultValue, null))) {
          new _FunctionTypes._return_P0_E0<Comparable>() {
            public Comparable invoke() {
              Entity addend = defaultValue;
              DirectedAssociationSemantics.createToMany(groupField, "defaultValues", addend);
              // Raises the association order counter by 256, from 0 to 256 right after the reset,
              // and stores the same number as the added group's element order. onEnter sorts on
              // this element order to find the default.
              return PrimitiveAssociationSemantics.set(addend, "_int_element_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", PrimitiveAssociationSemantics.get(groupField, "_int_association_order_GroupProjectCustomField_defaultValues", Integer.class, null).intValue() + 256, Integer.class), Integer.class);
            }
          }.invoke();
        }
      }
    }));
    // The Load handler passes the "prefix" and "skip" event parameters to getvalueSelecctorData
    // and sends the resulting script back as a JavaScript eval response.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelecctor").getEventName("Load"), new _FunctionTypes._void_P0_E0() { //NON-NLS
      public void invoke() {
        String data = getvalueSelecctorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Fills a missing "editable" parameter with false. The (boolean) casts in renderTemplate would
   * otherwise unbox null.
   */
  @Override
  protected void onEnter() {
    // Add parameters with default values if they were not passed
    if ((getTemplateParameters().get("editable")) == null) {
      getTemplateParameters().put("editable", false);
    }

    groupField = DnqUtils.cast((Entity) getTemplateParameters().get("projectCF"), "GroupProjectCustomField");
    // Queries the field's defaultValues as UserGroup, sorted on the element-order property written
    // by the change handler, and keeps the first result.
    defaultValue = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(groupField, "defaultValues"), "UserGroup", new SortByProperty(null, "_int_element_order_GroupProjectCustomField_defaultValues", true)));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();

    // In editable mode, the label is wrapped in a div whose onclick calls regCC2.
    if ((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.append("<div class=\"regCC\" onclick=\""); //NON-NLS
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a"); //NON-NLS
      builderContext.append(" href=\"javascript:void(0)\">"); //NON-NLS
      // The label is the field's nullValueText when no group is chosen. Otherwise it is the
      // group's name, with "All Users" passed as the fallback to get. Both are HTML-escaped.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(defaultValue, null) ? (String) PrimitiveAssociationSemantics.get(groupField, "nullValueText", String.class, null) : (String) PrimitiveAssociationSemantics.get(defaultValue, "name", String.class, "All Users")))); //NON-NLS
      builderContext.append("</a></div>"); //NON-NLS
    } else {
      // In read-only mode, the same label is emitted with no clickable wrapper and no input.
      builderContext.append("<a"); //NON-NLS
      builderContext.append(" href=\"javascript:void(0)\">"); //NON-NLS
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(defaultValue, null) ? (String) PrimitiveAssociationSemantics.get(groupField, "nullValueText", String.class, null) : (String) PrimitiveAssociationSemantics.get(defaultValue, "name", String.class, "All Users")))); //NON-NLS
      builderContext.append("</a>"); //NON-NLS
    }
    // A second check of editable adds the bound input after the label.
    if ((boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      // Binds defaultValue to the posted parameter named by the full labeled input name of
      // "valueSelecctor". On submit, the populator stores the posted entity in defaultValue. The
      // returned value is rendered as _valueId below.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(defaultValue, new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedBoundValue = boundValue;
          defaultValue = typedBoundValue.getParameterValue(Entity.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelecctor"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div"); //NON-NLS
      builderContext.append(" cn=\""); //NON-NLS
      // The cn attribute carries the widget's ref path, linking this div to the "valueSelecctor"
      // widget whose change and Load events are handled in initEventHandlers.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelecctor")); //NON-NLS
      builderContext.append("\""); //NON-NLS
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\""); //NON-NLS
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelecctor")))); //NON-NLS
      builderContext.append("\""); //NON-NLS
      builderContext.append(" class=\"combobox bind\""); //NON-NLS
      builderContext.append(" _valueId=\""); //NON-NLS
      // _valueId holds the bound value converted to text and HTML-escaped.
      builderContext.append(HtmlStringUtil.html((TypeConverterUtil.toString(value)))); //NON-NLS
      builderContext.append("\"></div>"); //NON-NLS
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds a script that defines an array a of {text, id, empty} option objects, then calls
   * update(a) on the global widget found by the valueSelecctor widget id.
   */
  public String getvalueSelecctorData(String prefix, Integer skip) {
    Iterable<Entity> records = QueryOperations.queryGetAll("UserGroup");
    boolean remote = false;
    int step = 20;
    // Counters are held in Wrappers so the anonymous builder below can assign them, since captured
    // locals cannot be reassigned.
    Wrappers._int size = new Wrappers._int();
    Wrappers._int to = new Wrappers._int();
    Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window spans every record: from starts at 0 and to equals the total count. For example,
    // 35 groups give from 0 and to 35, so all 35 are listed.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = ["); //NON-NLS
        boolean first = true;

        // An empty option is offered only when canBeEmpty is true and nullValueText is non-empty.
        // The Boolean read for canBeEmpty is unboxed, so it must be set.
        String emptyValue = (PrimitiveAssociationSemantics.get(groupField, "canBeEmpty", Boolean.class, null) ? PrimitiveAssociationSemantics.get(groupField, "nullValueText", String.class, null) : null);

        if ((emptyValue != null && emptyValue.length() > 0)) {
          builderContext.append("{text: \""); //NON-NLS
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          // The empty option has an empty-string id and is flagged with empty: true and the
          // "empty" style class.
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}"); //NON-NLS
          first = false;
        }

        // An option's text is the group name, with "All Users" passed as the fallback to get.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity userGroup) {
            return PrimitiveAssociationSemantics.get(userGroup, "name", String.class, "All Users");
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // At most to.value records are emitted. The first flag puts commas between entries,
        // including between the empty option and the first group.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \""); //NON-NLS
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \""); //NON-NLS
          // The option id is the typeConvertManager bean's string form of the entity. Both text
          // and id pass through JsStringUtil.stringLiteral before being placed inside quotes.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}"); //NON-NLS
        }
        // If records remain, size is capped at to. Otherwise size and to become the real count and
        // exactSize is set. For example, 35 records with from 0 end with count 35 and size 35.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }

        builderContext.append("];"); //NON-NLS
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\""); //NON-NLS
        // The generated script looks up the widget by its id, with [] passed as the second
        // argument.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelecctor")))); //NON-NLS
        builderContext.append("\", []).update(a)"); //NON-NLS
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
