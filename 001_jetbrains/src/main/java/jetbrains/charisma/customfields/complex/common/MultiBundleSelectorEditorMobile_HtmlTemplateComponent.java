/*
 * Renders a mobile multi-select editor for a bundle-valued custom field and reacts to its change
 * event. onEnter resolves the field wrapper from the "cf" and "issue" template parameters and
 * registers a callback that highlights the select with a message. The before-render handler loads
 * the wrapper's possible values into fields. renderTemplate then emits a span and, only when the
 * wrapper is writable, a multiple select whose selected options come from an input value bound to
 * the wrapper's fake value. The handlers and rendering all dereference wrapper, so onEnter must
 * have run before either is used.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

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

public class MultiBundleSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Option entities for the select, reloaded by the before-render handler; renderTemplate iterates
   * it, so it is null until that handler has run.
   */
  private Iterable<Entity> fields;
  /**
   * Set in onEnter and shared by the callback, the change handler, its access predicate and
   * rendering.
   */
  private MultiBundleFieldWrapper wrapper;

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBundleSelectorEditorMobile", templateParameters);
  }

  public MultiBundleSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "MultiBundleSelectorEditorMobile");
  }

  /**
   * Installs the before-render loader and the change handler of the "multiBundleSelector" widget.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Reloaded on every render so the options reflect the wrapper's current possible values.
        fields = wrapper.getPossibleValues();
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("multiBundleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Flushes the current transient session so the change is written before the script
        // response tells the mobile page that the property changed.
        DnqUtils.getCurrentTransientSession().flush();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, MultiBundleSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the change handler: the handler only runs while the wrapper reports write
      // access, the same condition that decides whether the select is rendered.
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
  }

  protected void onEnter() {
    // The same "cf" entity selects the custom field type and is passed again with the issue to
    // build the wrapper; the cast throws ClassCastException if that type yields any other wrapper
    // class.
    wrapper = (MultiBundleFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType(((Entity) getTemplateParameters().get("cf"))).getFieldWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")));
    // Keeps a reference to this component for use inside the anonymous callback below.
    final MultiBundleSelectorEditorMobile_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // Sends a highlight command carrying the message for the select widget, so the wrapper can
        // report a problem next to the control.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("multiBundleSelector")), HtmlSelectComponent.highlight(it.getWidget(ParameterUtil.getParameterString("multiBundleSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // The "id" request parameter wins; otherwise the labeled input name of "mEE" is used, and it
      // also becomes the refresh element id so this span can be re-rendered in place.
      final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mEE"));
      setRefreshElementId(id);
      // When the component is rendered hidden, nothing else is emitted, not even the span.
      if (tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mEE"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mEE"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Without write access only the empty span is emitted, with no select.
      if (wrapper.isWriteAccessible()) {
        // Registers the select's posted value: it starts as the wrapper's fake value, and on post
        // the populator converts the submitted parameters to Entity values and stores them back
        // with setFakeValue. The returned value drives which options are marked selected.
        final Iterable<Entity> selectedOptions = builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(BoundValue.<Iterable<Entity>>create(wrapper.getFakeValue(), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Iterable<Entity>> typedValue = (BoundValue<Iterable<Entity>>) boundValue;
            wrapper.setFakeValue((Iterable<Entity>) typedValue.getParameterValues(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiBundleSelector"), true), false);
        // Option label is the entity's "name" property, with null as the default when it is
        // absent.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity f) {
            return (String) PrimitiveAssociationSemantics.get(f, "name", String.class, null);
          }
        };
        {
          final String formElementName = ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiBundleSelector"));
          builderContext.appendIndent();
          builderContext.append("<select");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(formElementName));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("multiBundleSelector"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("multiBundleSelector"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input jt-input m-select multi\"");
          builderContext.append(" data-role=\"none\"");
          builderContext.append(" multiple=\"multiple\">");
          // An empty option with value "" comes first, and only when the wrapper supplies a text
          // for it; a null text means no empty option.
          final String emptyOptionText = ((MultiBundleSelectorEditorMobile_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).wrapper.getEmptyElementText();
          if (emptyOptionText != null) {
            builderContext.appendIndent();
            builderContext.append("<option value=\"\">");
            builderContext.append(HtmlStringUtil.html(emptyOptionText));
            builderContext.append("</option>");
            builderContext.appendNewLine();
          }
          // One option per possible value. Its value attribute is the entity's string form from
          // the "typeConvertManager" bean, HTML-escaped like its label.
          for (Entity currentOption : fields) {
            builderContext.appendIndent();
            builderContext.append("<option");
            // Marks an option selected when the bound value contains that entity, so after a post
            // the user's choice is shown again.
            if (QueryOperations.contains(selectedOptions, currentOption)) {
              builderContext.append(" selected=\"selected\"");
            }
            builderContext.append(" value=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
            builderContext.append("</option>");
            builderContext.appendNewLine();
          }
          builderContext.append("</select>");
          builderContext.appendNewLine();
        }
      }
      // Pairs with the increaseIndent before the access check, so it runs whether or not the
      // select was written.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
