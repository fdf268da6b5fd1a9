/*
 * Renders a mobile editor for one multi-user custom field of an issue. onEnter resolves the field
 * wrapper from the "cf" and "issue" template parameters and registers a callback that highlights
 * the select with a message. renderTemplate emits either a multi-select bound to the wrapper's
 * value, when the wrapper is write-accessible, or a read-only list of user names.
 * initEventHandlers hooks the select's change event to flush the transient session and run a
 * client-side property-change script. The wrapper is assigned only in onEnter, so rendering and
 * the handler's access check depend on onEnter having run first.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlSelectComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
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

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiUserSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Assigned in onEnter; read by renderTemplate, by the change handler's access closure and by the
   * highlight callback's owner.
   */
  private MultiUserFieldWrapper wrapper;

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors given no template name use "MultiUserSelectorEditorMobile", the same name the
   * factory relies on through the no-argument form.
   */
  public MultiUserSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiUserSelectorEditorMobile", templateParameters);
  }

  public MultiUserSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "MultiUserSelectorEditorMobile");
  }

  protected void initEventHandlers() {
    // The handler is keyed to the "change" event of the "multiSelector" widget, which only exists
    // in the markup when the wrapper is write-accessible.
    addEventHandler(new TemplateEventHandler(getWidget("multiSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Pending changes of the current transient session are flushed before the client is told
        // to react to the property change.
        DnqUtils.getCurrentTransientSession().flush();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiUserSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Reports write access from the wrapper, the same test renderTemplate uses to choose between
      // the select and the read-only text.
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
  }

  protected void onEnter() {
    // The custom field type of "cf" builds the wrapper for the "issue" entity; the cast throws
    // ClassCastException if that type returns another wrapper kind.
    this.wrapper = (MultiUserFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));

    // Captures this component so the anonymous callback can look up its own "multiSelector"
    // widget.
    final MultiUserSelectorEditorMobile_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // Each message passed to the callback is queued as a highlight command on the select
        // widget, shown next to the field.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("multiSelector")), HtmlSelectComponent.highlight(it.getWidget(ParameterUtil.getParameterString("multiSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id is the full labeled input name of "gEC",
    // and it also marks the element to refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC"));
    setRefreshElementId(id);

    // When the hidden rendering path applies, it produces the whole output and the span below is
    // skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gEC"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gEC"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    if (wrapper.isWriteAccessible()) {
      // Registers the select as a bound input: its initial value is the wrapper's current users,
      // and on submit the populator converts posted parameters to Entity values and writes them
      // back through setValue. The returned iterable is used below to mark selected options.
      final Iterable<Entity> __selectedOption = (Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> __bv = (BoundValue<Iterable<Entity>>) _bv;
          wrapper.setValue((Iterable) __bv.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"), true), false);
      // Option labels are the user's visible name, taken from the persistent User class instance
      // of the entity.
      final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> __optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity u) {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u);
        }
      };

      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-input m-select multi\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(" multiple=\"multiple\"");
      builderContext.append(">");

      // The wrapper is read through the current template component; a null empty-element text
      // means no blank option is emitted, otherwise an option with value "" carries the escaped
      // text.
      String emptyOptionText = ((MultiUserSelectorEditorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getEmptyElementText();
      if (emptyOptionText != null) {
        builderContext.appendIndent();
        builderContext.append("<option value=\"\">");
        builderContext.append(HtmlStringUtil.html(emptyOptionText));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }

      // Every possible value becomes one option, marked selected when it is contained in the bound
      // selection; for example, with possible users A, B, C and a current value of B only, the
      // middle option alone gets selected="selected".
      for (Entity __currentOption : wrapper.getPossibleValues()) {

        builderContext.appendIndent();
        builderContext.append("<option");
        if (QueryOperations.contains(__selectedOption, __currentOption)) {
          builderContext.append(" selected=\"selected\"");
        }
        builderContext.append(" value=\"");
        // The option value is the entity's string form from the typeConvertManager bean,
        // HTML-escaped, so posted values can be converted back to entities by the populator.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(__currentOption)));
        builderContext.append("\"");
        builderContext.append(">");

        builderContext.append(HtmlStringUtil.html(__optionText.invoke(__currentOption)));

        builderContext.append("</option>");
        builderContext.appendNewLine();
      }

      builderContext.append("</select>");
      builderContext.appendNewLine();

    } else {

      // Read-only branch: names are shown as plain text without any input, so nothing is
      // registered for submission.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"m-stat-property-value\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      // Each user's escaped visible name is followed by two non-breaking spaces as a separator; an
      // empty value yields an empty span.
      for (Entity user : wrapper.getValue()) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)));
        builderContext.append("&nbsp;&nbsp;");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }

    // Balances the increaseIndent made after the outer span opened, before closing it.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

}
