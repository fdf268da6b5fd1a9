/*
 * Renders an inline date editor: a hidden text input holding the current value, and a link that
 * shows the same value and calls charisma.SimpleComponentSupport.showDate on itself when clicked.
 * The link carries the field title as its tooltip and the onSave string in a data-onsave attribute
 * for the client script. DatePickerComponentBuilder sets value, title and onSave directly on the
 * template. build() casts and initialises it, and render() passes the body to the base render.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class DatePickerComponentTemplate extends NameComponentTemplate {
  private String value;
  private String title;
  private String onSave;

  protected DatePickerComponentTemplate() {
  }

  protected void init(DatePickerComponentTemplate.DatePickerComponentBuilder builder) {
    super.init(builder);
  }

  private void doRenderDatePickerComponent(@NotNull TemplateBuilderContext builderContext, IRenderable inheritor) {
    builderContext.appendIndent();
    // The escaped value is written twice: once in this input with class hidden, and once as the
    // visible link text below.
    builderContext.append("<input type=\"text\" class=\"hidden\" value=\"");
    builderContext.append(HtmlStringUtil.html(this.value));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-prop-title\" title=\"");
    builderContext.append(HtmlStringUtil.html(this.title));
    // With href set to javascript:void(0), clicking the link does nothing of its own, so only the
    // onclick handler acts.
    builderContext.append("\" onclick=\"charisma.SimpleComponentSupport.showDate(this);\" data-onsave=\"");
    // onSave goes inside a double-quoted attribute, so it is HTML-escaped like the value and
    // title.
    builderContext.append(HtmlStringUtil.html(this.onSave));
    builderContext.append("\" href=\"javascript:void(0)\">");
    builderContext.append(HtmlStringUtil.html(this.value));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignore) {
        DatePickerComponentTemplate.this.doRenderDatePickerComponent(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a DatePickerComponentBuilder holding a DatePickerComponentTemplate, or a
   * cast throws ClassCastException.
   */
  public static DatePickerComponentTemplate build(BaseTemplate.Builder builder) {
    DatePickerComponentTemplate  template = (DatePickerComponentTemplate )builder.template;
    template.init((DatePickerComponentTemplate.DatePickerComponentBuilder)builder);
    return template;
  }

  public static class DatePickerComponentBuilder extends NameComponentTemplate.NameComponentBuilder {

    protected DatePickerComponentBuilder(DatePickerComponentTemplate template) {
      super(template);
    }

    public DatePickerComponentTemplate.DatePickerComponentBuilder value(String value) {
      ((DatePickerComponentTemplate) this.template).value = value;
      return this;
    }

    public DatePickerComponentTemplate.DatePickerComponentBuilder title(String value) {
      ((DatePickerComponentTemplate) this.template).title = value;
      return this;
    }

    public DatePickerComponentTemplate.DatePickerComponentBuilder onSave(String value) {
      ((DatePickerComponentTemplate) this.template).onSave = value;
      return this;
    }

    public static DatePickerComponentTemplate.DatePickerComponentBuilder create() {
      return new DatePickerComponentTemplate.DatePickerComponentBuilder(new DatePickerComponentTemplate());
    }
  }
}
