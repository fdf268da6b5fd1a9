/*
 * Renders a combo field whose values are driven by a workflow: a clickable anchor showing the
 * current value, followed by a combobox div that client-side code uses with a load URL. Every
 * displayed value comes from the IComboDataModel set through the builder. The anchor's onclick
 * calls charisma.ComboBoxHelper.toggleCombo with the model's onSave string. The div carries data-
 * attributes for multi-valued mode, the empty value and the load URL, and wraps an input whose id
 * is the component name. A marker span gets a localized tooltip, looked up through the "localizer"
 * bean from ServiceLocator, that labels the field as workflow-driven.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class StateMachineBindedComboboxLightTemplate extends NameComponentTemplate {
  /**
   * Must be set before render, because every accessor on it is called without a null check.
   */
  public IComboDataModel model;
  private String title = "";
  /**
   * Optional extra classes added to both the anchor and the combobox div; null is replaced by an
   * empty string in each place.
   */
  private String css;

  protected StateMachineBindedComboboxLightTemplate() {
  }

  protected void init(StateMachineBindedComboboxLightBuilder builder) {
    super.init(builder);
  }

  private final void doRenderStateMachineBindedComboboxLight(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/StateMachineBindedComboboxLightTemplate", "doRenderStateMachineBindedComboboxLight"));
    }
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-prop-title ");
    builderContext.append(css != null ? this.css : "");
    builderContext.append("\" href=\"javascript:void(0)\" title=\"");
    // The tooltip comes from model.getTitle and is passed through HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(this.model.getTitle()));
    builderContext.append("\" onclick=\"charisma.ComboBoxHelper.toggleCombo(this, event, '");
    // The onSave value goes through JsStringUtil.stringLiteral before it is placed between the
    // single quotes of the toggleCombo call; a null onSave becomes an empty string.
    builderContext.append(JsStringUtil.stringLiteral(this.model.getOnSave() == null ? "" : this.model.getOnSave()));
    builderContext.append("');\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sm-rule\" title=\"");
    // Fetches the "localizer" bean on each render and looks up the key
    // "StateMachineBindedComboboxLight.Workflow-driven_field" with no arguments for the marker's
    // tooltip.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("StateMachineBindedComboboxLight.Workflow-driven_field", new Object[0])));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"");
    // The span's class is the model's color for its current value, so each displayed value can be
    // styled on its own.
    builderContext.append(HtmlStringUtil.html(this.model.getColor(this.model.getCurrentValue())));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(this.model.getDisplayedCurrentValueString()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"combobox bind ");
    builderContext.append(css != null ? this.css : "");
    builderContext.append("\"");
    // data-multi is written only when the model is multi-valued; otherwise the attribute is left
    // out rather than set to false.
    if (this.model.isMulti()) {
      builderContext.append(" data-multi=\"true\"");
    }
    // data-empty appears only when there is a non-empty value: null and "" both skip it, since
    // isNotEmpty returns false for each.
    if (isNotEmpty(this.model.getEmptyValue())) {
      builderContext.append(" data-empty=\"");
      builderContext.append(HtmlStringUtil.html(this.model.getEmptyValue()));
      builderContext.append("\"");
    }
    builderContext.append(" data-load-url=\"");
    // The load URL is always written, so getLoadUrl is called on every render.
    builderContext.append(HtmlStringUtil.html(this.model.getLoadUrl()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input id=\"");
    // The component name, passed through HtmlStringUtil.html, becomes the input's id rather than a
    // name attribute.
    builderContext.append(HtmlStringUtil.html(this.name));
    builderContext.append("\" class=\"jt-input\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/StateMachineBindedComboboxLightTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderStateMachineBindedComboboxLight(builderContext, callback);
      }
    });
  }

  /**
   * The casts require a builder created for this template type, or they throw ClassCastException.
   */
  public static StateMachineBindedComboboxLightTemplate build(BaseTemplate.Builder builder) {
    StateMachineBindedComboboxLightTemplate template = (StateMachineBindedComboboxLightTemplate)builder.template;
    template.init((StateMachineBindedComboboxLightBuilder)builder);
    return template;
  }

  /**
   * True only for a non-null string with at least one character: null and "" give false, while " "
   * gives true because its length is 1.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  public static class StateMachineBindedComboboxLightBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected StateMachineBindedComboboxLightBuilder(StateMachineBindedComboboxLightTemplate template) {
      super(template);
    }

    /**
     * Stores the model that supplies every rendered value; it has to be non-null before render
     * runs.
     */
    public StateMachineBindedComboboxLightBuilder model(IComboDataModel value) {
      ((StateMachineBindedComboboxLightTemplate)(this.template)).model = value;
      return this;
    }

    public StateMachineBindedComboboxLightBuilder title(String value) {
      ((StateMachineBindedComboboxLightTemplate)(this.template)).title = value;
      return this;
    }

    public StateMachineBindedComboboxLightBuilder css(String value) {
      ((StateMachineBindedComboboxLightTemplate)(this.template)).css = value;
      return this;
    }

    /**
     * Starts a builder over a new template with an empty title and no model or css.
     */
    public static StateMachineBindedComboboxLightBuilder create() {
      return new StateMachineBindedComboboxLightBuilder(new StateMachineBindedComboboxLightTemplate());
    }
  }
}
