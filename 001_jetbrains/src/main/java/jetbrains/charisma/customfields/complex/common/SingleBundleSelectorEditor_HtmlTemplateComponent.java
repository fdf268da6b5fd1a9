/*
 * Renders the editor for an issue custom field whose value is one entry picked from a bundle. The
 * editor has two parts: a clickable attribute link that shows the current value, and, when the
 * field can be written, a combobox listing the possible values. onEnter resolves the field wrapper
 * from the "cf" and "issue" template parameters and wires wrapper messages to highlight responses.
 * The before-render handler copies presentation, CSS class and write access from the wrapper into
 * fields, and renderTemplate reads those fields. getvalueSelectorData turns the wrapper's possible
 * values into a JavaScript snippet that refreshes the client combobox; it is embedded inline or
 * returned for the widget's Load event. Every handler and the renderer dereference wrapper, so
 * onEnter must run first.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleBundleSelectorEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Assigned only in onEnter; until then it is null and rendering or handling any event would
   * throw.
   */
  private SingleBundleFieldWrapper wrapper;

  /**
   * Snapshot taken by the before-render handler, so the whole template renders from one consistent
   * reading of the wrapper.
   */
  private boolean isWriteAccessible;
  private String presentation;
  private String cssClazz;

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form: there is no controller and no parent, and the template name is fixed to
   * "SingleBundleSelectorEditor".
   */
  public SingleBundleSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleBundleSelectorEditor", templateParameters);
  }

  public SingleBundleSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "SingleBundleSelectorEditor");
  }

  @Override
  protected void initEventHandlers() {
    // Refreshes the cached display values from the wrapper right before each render, so changes
    // made by earlier events show up.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        SingleBundleSelectorEditor_HtmlTemplateComponent.this.presentation = SingleBundleSelectorEditor_HtmlTemplateComponent.this.wrapper.getPresentation();
        SingleBundleSelectorEditor_HtmlTemplateComponent.this.cssClazz = SingleBundleSelectorEditor_HtmlTemplateComponent.this.wrapper.getCssClass();
        SingleBundleSelectorEditor_HtmlTemplateComponent.this.isWriteAccessible = SingleBundleSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    };
    // The change event runs no action of its own. The extra closure reports the wrapper's write
    // access at event time rather than the cached render-time flag.
    this.addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return SingleBundleSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the "prefix" and "skip" event parameters and passes them on; the snippet is built
        // from the wrapper's full list of possible values.
        String data = SingleBundleSelectorEditor_HtmlTemplateComponent.this.getvalueSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        // Sends the generated script back as an eval response, so the client runs it and the
        // combobox list is replaced.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }
  @Override
  protected void onEnter() {
    // Asks the custom field type of "cf" for a wrapper bound to this issue and field. The cast
    // means any wrapper other than SingleBundleFieldWrapper fails here with a ClassCastException.
    wrapper = (SingleBundleFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    final SingleBundleSelectorEditor_HtmlTemplateComponent it = this;
    // Each message the wrapper reports becomes a highlight command on the valueSelector widget;
    // `it` keeps a handle on this component inside the callback.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector", new Object[]{})), HtmlComboBoxComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector", new Object[]{})).getWidgetId(), message));
      }
    });
  }
  protected void renderTemplate(final Map<String, Object> _params, final TBuilderContext _context) {
    _context.appendIndent();
    // Reads the flag from the component currently being rendered rather than from this instance
    // directly.
    if ((((SingleBundleSelectorEditor_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).isWriteAccessible)) {
      // The writable branch wraps the link in a div whose click handler regCC2 opens the editor;
      // the read-only branch below omits that wrapper.
      _context.append("<div class=\"regCC\" onclick=\"");
      _context.appendIndent();
      _context.appendIndent();
      _context.append("return regCC2(this, event);");
      _context.appendNewLine();
      _context.appendNewLine();
      _context.append("\"><a");
        _context.append(" title=\"");
        // The localized tooltip gets the builder context plus the HTML-escaped field name and
        // presentation. The finished message is escaped once more before it goes into the
        // attribute.
        _context.append(HtmlStringUtil.html((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleBundleSelectorEditor.{0}_{1}", new Object[]{_context, HtmlStringUtil.html(wrapper.getFieldNamePresentation()), HtmlStringUtil.html(presentation)}))));
        _context.append("\"");
      _context.append(" class=\"attribute ");
      _context.append(cssClazz);
      _context.append(" ");
      // Adds the "disabled" class when this component's snapshot says the field is read-only.
      if ((isWriteAccessible == false)) {
        _context.append("disabled");
      }
      _context.append("\"");
      _context.append(" href=\"javascript:void(0)\">");
      // In vertical-properties mode a colour-mark span is emitted using the field's CSS class. For
      // the priority field it shows the first letter of the value, e.g. "Critical" gives "C", and
      // null or empty gives "".
      if ((IssueRequestDataHolder.get().getVerticalProperties())) {
        _context.append("<span class=\"attribute-color-mark ");
        _context.append(cssClazz);
        _context.append("\">");
        if ((IssueRequestDataHolder.get().isVerticalPropertiesIssuePriorityField((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("cf")))) {
          _context.append(HtmlStringUtil.html(((presentation == null || presentation.length() == 0) ? "" : presentation.charAt(0))));
        }
        _context.append("</span>");
      }
      _context.append(HtmlStringUtil.html(presentation));
      // The caret icon appears only with a non-empty value, vertical-properties mode and write
      // access, all three together.
      if (presentation != null && presentation.length() > 0 && IssueRequestDataHolder.get().getVerticalProperties() && isWriteAccessible) {
        _context.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      _context.append("</a></div>");
    } else {
      _context.append("<a");
        _context.append(" title=\"");
        _context.append(HtmlStringUtil.html((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SingleBundleSelectorEditor.{0}_{1}", new Object[]{_context, HtmlStringUtil.html(wrapper.getFieldNamePresentation()), HtmlStringUtil.html(presentation)}))));
        _context.append("\"");
      _context.append(" class=\"attribute ");
      _context.append(cssClazz);
      _context.append(" ");
      if ((isWriteAccessible == false)) {
        _context.append("disabled");
      }
      _context.append("\"");
      _context.append(" href=\"javascript:void(0)\">");
      if ((IssueRequestDataHolder.get().getVerticalProperties())) {
        _context.append("<span class=\"attribute-color-mark ");
        _context.append(cssClazz);
        _context.append("\">");
        if ((IssueRequestDataHolder.get().isVerticalPropertiesIssuePriorityField((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("cf")))) {
          _context.append(HtmlStringUtil.html(((presentation == null || presentation.length() == 0) ? "" : presentation.charAt(0))));
        }
        _context.append("</span>");
      }
      _context.append(HtmlStringUtil.html(presentation));
      if (presentation != null && presentation.length() > 0 && IssueRequestDataHolder.get().getVerticalProperties() && isWriteAccessible) {
        _context.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      _context.append("</a>");
    }
    if ((((SingleBundleSelectorEditor_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).isWriteAccessible)) {
      // Binds the selector as an input. The wrapper's fake value is the initial selection, and on
      // submit the populator converts the posted parameter to an Entity and stores it back through
      // setFakeValue on the submitting component. The returned entity feeds _valueId below.
      final Entity value = (Entity) _context.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((SingleBundleSelectorEditor_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider _tcp) {
          BoundValue<Entity> __bv = (BoundValue<Entity>) _bv;
          ((SingleBundleSelectorEditor_HtmlTemplateComponent) _tcp.getCurrentTemplateComponent()).wrapper.setFakeValue((Entity) __bv.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(_context.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true, new Object[]{}), false);
      _context.appendIndent();
      _context.append("<div");
      _context.append(" cn=\"");
      // The cn attribute carries the widget's ref path, so client events can be routed back to
      // this component's valueSelector.
      _context.append(_context.getCurrentTemplateComponent().getRefPath("valueSelector"));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      // The element id comes from checkId applied to the full labeled input name, HTML-escaped.
      _context.append(HtmlStringUtil.html(_context.checkId("id", new Object[]{_context.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector")})));
      _context.append("\"");
      _context.append(" class=\"combobox bind\" _valueId=\"");
      // _valueId holds the string form of the bound entity, so the combobox can preselect it.
      _context.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      _context.append("\"");
      // When lazyLoadValues() returns true, the element is marked local and carries its option
      // script in a hidden div. That script is the one the Load event would return, built with an
      // empty prefix and null skip.
      if (wrapper.lazyLoadValues()) {
        _context.append(" local=\"true\"");
      }
      _context.append(">");
      if (wrapper.lazyLoadValues()) {
        _context.append("<div style=\"display: none\" class=\"comboboxList\">");
        _context.append(HtmlStringUtil.html(((SingleBundleSelectorEditor_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).getvalueSelectorData("", null)));
        _context.append("</div>");
      }
      _context.append("</div>");
      _context.appendNewLine();
    }
    _context.appendNewLine();
  }
  /**
   * Produces JavaScript of the form `var a = [...]; cr.findGlobal(id, []).update(a);`. The array
   * holds an optional empty entry followed by one object per possible value with text, id, empty
   * and styleClass. Every string is escaped as a JavaScript literal.
   */
  public String getvalueSelectorData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = wrapper.getPossibleValues();
    final boolean remote = false;
    {
      final int step = 25;
      final Wrappers._int size;
      final Wrappers._int to;
      final Wrappers._int from;
      final Wrappers._boolean exactSize;
      size = new Wrappers._int(0);
      to = new Wrappers._int(0);
      from = new Wrappers._int(0);
      exactSize = new Wrappers._boolean(false);
      {
        // The window starts at 0 and ends at the full record count, so the loop below emits every
        // possible value.
        size.value = QueryOperations.getSize(records);
        to.value = size.value;
        from.value = 0;
      }
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext _context) {
          _context.appendIndent();
          _context.appendIndent();
          _context.append("var a = [");
          boolean first = true;
          // A non-empty empty-element text produces a leading entry with an empty id and the
          // "empty" style. Clearing first makes the first real record get a comma.
          String emptyValue = wrapper.getEmptyElementText();
          if (emptyValue != null && emptyValue.length() > 0) {
            _context.append("{text: \"");
            _context.append(JsStringUtil.stringLiteral(emptyValue));
            _context.append("\", id: \"");
            _context.append("\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
          // Display text is the non-empty localizedName of a LocalizableField, and otherwise the
          // entity's name property.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity it) {
              if (DnqUtils._instanceOf(it, "LocalizableField")) {
                String localizedName = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "LocalizableField"), "localizedName", String.class, null);
                if (localizedName != null && localizedName.length() > 0) {
                  return localizedName;
                }
              }
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
            }
          };
          // The style class is the colour string the Field implementation reports for the entity.
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity field) {
              {
                return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field);
              }
            }
          };
          int count = 0;
          // Skips `from` records and emits at most `to` of them. Example: 3 records, from 0, to 3
          // emits all three and leaves the iterator exhausted.
          Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
          while (iter.hasNext() && count < to.value) {
            count = count + 1;
            Entity r = iter.next();
            // Commas go between entries only, so the array literal has no leading or trailing
            // comma.
            if (!(first)) {
              _context.append(",");
            } else {
              first = false;
            }
            _context.append("{text: \"");
            _context.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            _context.append("\", id: \"");
            // The option id is the entity's string form from the shared typeConvertManager bean.
            _context.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            _context.append("\", empty: ");
            _context.append("false");
            _context.append(", styleClass: \"");
            _context.append(JsStringUtil.stringLiteral(styleRenderer.invoke(r)));
            _context.append("\"");
            _context.append("}");
          }
          // If records remain, the size is capped at the window end. Otherwise it becomes the
          // exact emitted total; in the 3-record example size and to become 3 and exactSize
          // becomes true.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }
          _context.append("];");
          _context.appendNewLine();
          _context.appendIndent();
          _context.append("cr.findGlobal(\"");
          // Finds the client widget by the valueSelector widget id, escaped as a JavaScript
          // string, and replaces its items with the array.
          _context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(_context.getCurrentTemplateComponent(), "valueSelector"))));
          _context.append("\", []).update(a)");
          _context.append(";");
          _context.appendNewLine();
          _context.appendNewLine();
        }
      }, false, this);
      return data;
    }
  }

  /**
   * True for null or zero-length input.
   */
  public static boolean isEmpty_7w8cdz_a0a0a0a0a3a0a0f0a0a0a0b0b0c(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * True only for a non-null string with at least one character.
   */
  public static boolean isNotEmpty_7w8cdz_a0a0a0h0a0a0a0b0b0c(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isEmpty_7w8cdz_a0a0a0a0a3a0a0d0a0a0a0a1a1a2(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isNotEmpty_7w8cdz_a0a0a0f0a0a0a0a1a1a2(String str) {
    return str != null && str.length() > 0;
  }
}
