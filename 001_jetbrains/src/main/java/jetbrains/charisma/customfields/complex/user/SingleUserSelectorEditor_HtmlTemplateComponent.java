/*
 * Renders one issue's single-user custom field as an HTML link. When the field is writable, it
 * also renders a combobox widget bound to the field's value and answers that widget's Load events
 * with a JavaScript page of matching users. onEnter must run before rendering or event handling,
 * because it builds the wrapper from the "cf" and "issue" template parameters. Rendering, the
 * event handlers and the data builder all read that wrapper. A submitted value flows back through
 * the ValuePopulator into wrapper.setValue, and messages from the wrapper come back as widget
 * highlight commands.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.smartui.dto.IssueListDTO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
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

public class SingleUserSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only in onEnter and null before it; every other method here dereferences it.
   */
  private SingleUserFieldWrapper wrapper;

  public SingleUserSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleUserSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleUserSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleUserSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "SingleUserSelectorEditor" with no action controller and no
   * parent component.
   */
  public SingleUserSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleUserSelectorEditor", templateParameters);
  }

  public SingleUserSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "SingleUserSelectorEditor");
  }

  protected void initEventHandlers() {
    // The change action itself is empty; the condition handed to the handler is the wrapper's
    // current write access.
    addEventHandler(new TemplateEventHandler(this.getWidget("singleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return SingleUserSelectorEditor_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
      }
    }));
    // Reads the "prefix" and "skip" event parameters, builds the matching page of users as a
    // script, and returns it as a JavaScript eval response.
    addEventHandler(new TemplateEventHandler(this.getWidget("singleSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = SingleUserSelectorEditor_HtmlTemplateComponent.this.getsingleSelectorData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        SingleUserSelectorEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void onEnter() {
    // The wrapper comes from the custom field type of "cf" for the pair ("issue", "cf"), and the
    // cast throws ClassCastException if that type yields another wrapper class.
    this.wrapper = (SingleUserFieldWrapper) IssueListDTO.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    final SingleUserSelectorEditor_HtmlTemplateComponent component = this;
    // Each message the wrapper reports becomes a highlight command for the singleSelector widget,
    // added as a command response on that widget.
    this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("singleSelector")), HtmlComboBoxComponent.highlight(component.getWidget(ParameterUtil.getParameterString("singleSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // A writable field wraps the link in a "regCC" div whose onclick returns regCC2(this, event);
    // a read-only field gets the bare link.
    if (this.wrapper.isWriteAccessible()) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" title=\"");
      // The tooltip is the prototype field's name, then ": ", then the wrapper's full
      // presentation, HTML-escaped as one string.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": " + wrapper.getFullPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // Inside the writable branch this test is false, so the class stays "attribute " with no
      // "disabled".
      if (!this.wrapper.isWriteAccessible()) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"><span class=\"");
      // The "me" span class marks a value that contains the logged-in user.
      if (((SingleUserSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.containsLoggedUser()) {
        builderContext.append("me");
      }
      builderContext.append(" attribute-name\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getFullPresentation()));
      builderContext.append("</span></a></div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.wrapper.getProjectCustomField(), "prototype"), "name", String.class, null) + ": " + wrapper.getFullPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // In the read-only branch this test is true, so the link always carries "disabled".
      if (!this.wrapper.isWriteAccessible()) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"><span class=\"");
      if (((SingleUserSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.containsLoggedUser()) {
        builderContext.append("me");
      }
      builderContext.append(" attribute-name\">");
      builderContext.append(HtmlStringUtil.html(wrapper.getFullPresentation()));
      builderContext.append("</span></a>");
    }
    if (this.wrapper.isWriteAccessible()) {
      // Registers the wrapper's current value as a bound input under the labeled "singleSelector"
      // input name. On submit, the populator converts the posted parameter to an Entity and stores
      // it with wrapper.setValue. The returned value becomes the _valueId attribute below.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
          BoundValue<Entity> typedValue = boundValue;
          wrapper.setValue(typedValue.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("singleSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // For a draft issue the combobox is marked local="true". The first page of users (empty
      // prefix, null skip) is embedded, HTML-escaped, in a hidden comboboxList div.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(wrapper.getIssue(), "Issue")).isDraft(wrapper.getIssue())) {
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        builderContext.append(HtmlStringUtil.html(((SingleUserSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getsingleSelectorData("", null)));
        builderContext.append("</div>");
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Filters the wrapper's possible values through userFilterService, treating a null prefix as "".
   * It then emits a script that fills array a with up to 25 entries and calls update on the
   * singleSelector widget with size, from, to, a small-list flag, the page size 25 and an
   * exact-size flag.
   */
  public String getsingleSelectorData(final String prefix, Integer skip) {
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String query) {
        return ((UserFilterService) ServiceLocator.getBean("userFilterService")).search(query, wrapper.getPossibleValues());
      }
    }.invoke(prefix == null ? "" : prefix);
    final boolean remote = true;
    final int step = 25;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // page of 25 entries ending at the position derived from the requested skip
    size.value = Integer.MAX_VALUE;
    // size starts at Integer.MAX_VALUE because the total number of matches is unknown until
    // iteration ends below.
    to.value = FilterUtil.skip(skip, size.value, 25);
    from.value = FilterUtil.substract(to.value, 25);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = wrapper.getEmptyElementText();
        // The empty choice, with id "" and style class "empty", is added only when the wrapper
        // supplies non-empty text. Clearing first makes the next user entry start with a comma.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"");
          builderContext.append("\"");
          builderContext.append(", empty: true");
          builderContext.append(", styleClass: \"");
          builderContext.append("empty");
          builderContext.append("\"}");
          first = false;
        }

        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            // Each user's text uses the ME_VISIBLE_NAME_LOGIN render style.
            return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
          }
        };

        int count = 0;
        // Skips the first from records and then reads at most 25, so one response never holds more
        // than a page.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < 25) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both text and id pass through JsStringUtil.stringLiteral, so quotes inside a name or
          // id cannot end the JS string early.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false");
          builderContext.append("}");
        }
        // If records remain after 25 entries, size is reported as to and the size stays inexact.
        // Otherwise the end is known: with from 25 and 10 records left, count is 10, size and to
        // become 35, and exactSize is true.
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "singleSelector"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        // The fourth argument is true when fewer than 25 users are known, for example 10 matches
        // on the first page gives size 10 and true.
        builderContext.append(Boolean.toString(size.value < 25));
        builderContext.append(", ");
        builderContext.append(String.valueOf(25));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
