/*
 * Renders a mobile single-choice select box for one custom field of an issue and handles changes
 * to it. onEnter builds a field wrapper from the "cf" and "issue" template parameters and
 * registers a callback that highlights the select with a message. The change handler, the value
 * binding and rendering all read that wrapper, so onEnter must run before any of them. Rendering
 * writes a span holding a select whose options are the wrapper's possible values, and the posted
 * choice flows back through setFakeValue. On change, the transient session is flushed and a script
 * calling the mobile propertyChange hook is returned, but only while the wrapper reports write
 * access.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SingleBundleSelectorEditorMobile_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and read by the change handler's guard, the value binding and rendering, so it
   * is null until onEnter has run.
   */
  private SingleBundleFieldWrapper wrapper;

  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses "SingleBundleSelectorEditorMobile" as the template name and has neither an action
   * controller nor a parent.
   */
  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SingleBundleSelectorEditorMobile", templateParameters);
  }

  public SingleBundleSelectorEditorMobile_HtmlTemplateComponent() {
    super(null, null, "SingleBundleSelectorEditorMobile");
  }

  /**
   * Registers one handler on the "change" event of the singleBundleSelector widget; the second
   * function is its enabling condition, so the handler acts only when wrapper.isWriteAccessible()
   * returns true.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("singleBundleSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Flushes the current transient session before the script response is queued.
        DnqUtils.getCurrentTransientSession().flush();
        // The queued response is a script for the client to evaluate, built as the single
        // statement youtrack.mobile.Mobile.propertyChange(); between indents and blank lines.
        SingleBundleSelectorEditorMobile_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.propertyChange();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SingleBundleSelectorEditorMobile_HtmlTemplateComponent.this)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
  }

  protected void onEnter() {
    // Follows the field's "prototype" link, and the prototype's type supplies a wrapper for this
    // issue and field; "cf" and "issue" are expected to be Entity template parameters.
    wrapper = (SingleBundleFieldWrapper) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("cf")), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("cf")), "prototype")).getFieldWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")));
    // Captured as a final local so the anonymous callback can reach this component.
    final SingleBundleSelectorEditorMobile_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {

      public void invoke(String message) {
        // Each message reported by the wrapper becomes a highlight command for the select widget,
        // queued through Widget.addCommandResponseSafe.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("singleBundleSelector")), HtmlSelectComponent.highlight(it.getWidget(ParameterUtil.getParameterString("singleBundleSelector")).getWidgetId(), message));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter when given, otherwise the full labeled name of "sEE";
    // it is set as the refresh element id before a hidden render can end the method early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sEE"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, no markup is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sEE"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sEE")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Binds the select's input: its initial value is wrapper.getFakeValue(), and when the form is
    // posted the populator reads the parameter as an Entity and stores it with setFakeValue. The
    // returned value decides which option is marked selected.
    Entity selectedOption = ((Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {

      public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
        BoundValue<Entity> typedValue = ((BoundValue<Entity>) boundValue);
        wrapper.setFakeValue(((Entity) typedValue.getParameterValue(Entity.class)));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleBundleSelector"), true), false));
    // Prefers the localized name when the option is localizable and it is not empty
    _FunctionTypes._return_P1_E0<? extends String, ? super Entity> optionText = new _FunctionTypes._return_P1_E0<String, Entity>() {
      // Non-localizable entities, and ones whose localized name is null or empty, show their
      // "name" property, which may itself be null.
      public String invoke(Entity f) {
        if (DnqUtils._instanceOf(f, "LocalizableField")) {
          String localizedName = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(f, "LocalizableField"), "localizedName", String.class, null);
          if (localizedName != null && localizedName.length() > 0) {
            return localizedName;
          }
        }
        return (String) PrimitiveAssociationSemantics.get(f, "name", String.class, null);
      }
    };
    builderContext.appendIndent();
    builderContext.append("<select");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleBundleSelector"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("singleBundleSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("singleBundleSelector")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input jt-input m-select\"");
    builderContext.append(" data-role=\"none\"");
    builderContext.append(">");
    // A null text means no blank option is written; otherwise an option with an empty value comes
    // before all the possible values.
    String emptyOptionText = wrapper.getEmptyElementText();
    if (emptyOptionText != null) {
      builderContext.appendIndent();
      builderContext.append("<option value=\"\">");
      builderContext.append(HtmlStringUtil.html(emptyOptionText));
      builderContext.append("</option>");
      builderContext.appendNewLine();
    }
    // Reaches the wrapper through the builder's current template component cast to this class, so
    // the cast fails if another component is current.
    for (Entity currentOption : (Iterable<Entity>) ((SingleBundleSelectorEditorMobile_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).wrapper.getPossibleValues()) {
      builderContext.appendIndent();
      builderContext.append("<option");
      // Marks only the option equal to the bound value; when that value is null, no option is
      // marked.
      if (nullSafeEquals(currentOption, selectedOption)) {
        builderContext.append(" selected=\"selected\"");
      }
      builderContext.append(" value=\"");
      // The option value is the entity turned into a string by the typeConvertManager bean, and
      // the populator reads the posted value back as an Entity.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(currentOption)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(optionText.invoke(currentOption)));
      builderContext.append("</option>");
      builderContext.appendNewLine();
    }
    builderContext.append("</select>");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  /**
   * Two nulls count as equal, null and a non-null value do not, and otherwise a.equals(b) decides.
   */
  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
