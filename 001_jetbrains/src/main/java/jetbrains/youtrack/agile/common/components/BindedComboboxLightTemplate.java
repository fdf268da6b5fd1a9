/*
 * Renders a combobox control in two parts. The first is a link that shows the model's current
 * value, takes a color class for that value, and calls the client-side
 * charisma.ComboBoxHelper.toggleCombo with the model's save script when clicked. The second is a
 * div with data attributes for multi-select, the empty value and the load URL, holding an input
 * whose id is the inherited name. Every displayed value comes from the IComboDataModel supplied
 * through the builder, and render passes the drawing step to the base template's render.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

@SuppressWarnings("unused")
public class BindedComboboxLightTemplate extends NameComponentTemplate {

  /**
   * Must be set before render: doRenderBindedComboboxLight calls it repeatedly without a null
   * check, so a missing model ends in NullPointerException.
   */
  public IComboDataModel model;
  private String title;
  private String css;

  protected BindedComboboxLightTemplate() {
    this.title = "";
  }

  protected void init(BindedComboboxLightBuilder builder) {
    super.init(builder);
  }

  private final void doRenderBindedComboboxLight(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/BindedComboboxLightTemplate", "doRenderBindedComboboxLight"));
    }
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-prop-title ");
    builderContext.append(css != null ? css : "");
    builderContext.append(" ");
    // The color class is looked up for the current value and appended unescaped into the class
    // attribute, after the optional css.
    builderContext.append(model.getColor(model.getCurrentValue()));
    builderContext.append("\" href=\"javascript:void(0)\" title=\"");
    builderContext.append(HtmlStringUtil.html(model.getTitle()));
    builderContext.append("\" onclick=\"charisma.ComboBoxHelper.toggleCombo(this, event, \'");
    // A null onSave becomes an empty string before JsStringUtil.stringLiteral, and the result is
    // inserted between the single quotes of the onclick call.
    builderContext.append(JsStringUtil.stringLiteral(model.getOnSave() == null ? "" : model.getOnSave()));
    builderContext.append("\');\">");
    builderContext.append(HtmlStringUtil.html(model.getDisplayedCurrentValueString()));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"combobox bind ");
    builderContext.append(css != null ? css : "");
    builderContext.append("\"");
    // The attribute appears only for multi-select models; single-select output has no data-multi
    // at all.
    if (model.isMulti()) {
      builderContext.append(" data-multi=\"true\"");
    }
    // Omitted when the empty value is null or "", because isNotEmpty rejects both.
    if (isNotEmpty(model.getEmptyValue())) {
      builderContext.append(" data-empty=\"");
      builderContext.append(HtmlStringUtil.html(model.getEmptyValue()));
      builderContext.append("\"");
    }
    builderContext.append(" data-load-url=\"");
    builderContext.append(HtmlStringUtil.html(model.getLoadUrl()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input id=\"");
    // The input's id comes from the name set on NameComponentTemplate, so scripts can find the
    // field by that name.
    builderContext.append(HtmlStringUtil.html(name));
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
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/BindedComboboxLightTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        BindedComboboxLightTemplate.this.doRenderBindedComboboxLight(builderContext, callback);
      }
    });
  }

  public static BindedComboboxLightTemplate build(BaseTemplate.Builder builder) {
    BindedComboboxLightTemplate template = ((BindedComboboxLightTemplate)builder.template);
    template.init(((BindedComboboxLightBuilder)builder));
    return template;
  }

  /**
   * False for null and for length 0; a string of one space counts as not empty.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * The setters fill model, title and css and return this for chaining, while name and other
   * inherited settings come from NameComponentBuilder.
   */
  public static class BindedComboboxLightBuilder extends NameComponentTemplate.NameComponentBuilder {

    protected BindedComboboxLightBuilder(BindedComboboxLightTemplate template) {
      super(template);
    }

    public BindedComboboxLightBuilder model(IComboDataModel value) {
      ((BindedComboboxLightTemplate)template).model = value;
      return this;
    }

    public BindedComboboxLightBuilder title(String value) {
      ((BindedComboboxLightTemplate)template).title = value;
      return this;
    }

    public BindedComboboxLightBuilder css(String value) {
      ((BindedComboboxLightTemplate)template).css = value;
      return this;
    }

    public static BindedComboboxLightBuilder create() {
      return new BindedComboboxLightBuilder(new BindedComboboxLightTemplate());
    }
  }
}
