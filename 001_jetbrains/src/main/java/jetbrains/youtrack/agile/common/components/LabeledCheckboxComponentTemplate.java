/*
 * Renders a checkbox as a styled span plus an optional label, on top of the input template it
 * extends. A LabeledCheckboxComponentBuilder from create() writes label, labelCss, title and
 * checkboxCss straight into its template. build() then runs init, which makes the input a checkbox
 * before the parent init sees the builder. At render time the parent render receives a callback
 * that writes the span and label, so every field must be set before build and render.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class LabeledCheckboxComponentTemplate extends InputComponentTemplate {
  private String label;
  public String labelCss;
  public String title;
  private String checkboxCss;

  protected LabeledCheckboxComponentTemplate() {
  }

  protected void init(LabeledCheckboxComponentBuilder builder) {
    // This must run before super.init so the parent reads these settings; for example checkboxCss
    // "small" gives inputClass "sb-checkbox small", and null gives just "sb-checkbox".
    builder.type("checkbox").inputClass("sb-checkbox" + (checkboxCss != null ? " " + checkboxCss : "")).onClick("charisma.LabeledCheckboxComponent.toggleState(this)");
    super.init(builder);
  }

  private final void doRenderLabeledCheckboxComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/LabeledCheckboxComponentTemplate", "doRenderLabeledCheckboxComponent"));
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    if (title != null) {
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(title));
      builderContext.append("\"");
    }
    builderContext.append(" class=\"sb-custom-checkbox ");
    // Only the exact string "true" adds the checked class; null, "false" or "TRUE" leave the class
    // list ending in a space.
    builderContext.append(objectsEqual(value, "true") ? "sb-custom-checkbox-checked" : "");
    builderContext.append("\"><span></span></span>");
    builderContext.appendNewLine();

    if (label != null) {
      builderContext.appendIndent();
      builderContext.append("<label class=\"sb-custom-checkbox-label ");
      builderContext.append(labelCss != null ? " " + labelCss : "");
      builderContext.append("\"");
      // The for attribute is written only for a non-null, non-empty name, so a label without a
      // name is linked to no element.
      if (isNotEmpty(name)) {
        builderContext.append(" for=\"");
        builderContext.append(HtmlStringUtil.html(name));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(label));
      builderContext.append("</label>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/LabeledCheckboxComponentTemplate", "render"));
    }
    // The wrapper lets the parent render decide where this output goes, while the caller's
    // callback is passed on to doRenderLabeledCheckboxComponent rather than to the parent.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderLabeledCheckboxComponent(builderContext, callback);
      }
    });
  }


  /**
   * Requires a builder made by LabeledCheckboxComponentBuilder.create(); any other builder type
   * fails the casts with ClassCastException.
   */
  public static LabeledCheckboxComponentTemplate build(BaseTemplate.Builder builder) {
    LabeledCheckboxComponentTemplate template = (LabeledCheckboxComponentTemplate) builder.template;
    template.init((LabeledCheckboxComponentBuilder) builder);
    return template;
  }

  /**
   * Null-tolerant equality: two nulls are equal, and a null first argument against a non-null one
   * is not.
   */
  private static boolean objectsEqual(Object o1, Object o2) {
    return (o1 != null) ? o1.equals(o2) : o1 == o2;
  }

  public static boolean isNotEmpty(String s) {
    return s != null && s.length() > 0;
  }

  /**
   * Each setter returns this for chaining and writes directly into the one template created by
   * create().
   */
  public static class LabeledCheckboxComponentBuilder extends InputComponentBuilder {


    protected LabeledCheckboxComponentBuilder(LabeledCheckboxComponentTemplate template) {
      super(template);
    }

    public LabeledCheckboxComponentBuilder label(String label) {
      ((LabeledCheckboxComponentTemplate) this.template).label = label;
      return this;
    }

    public LabeledCheckboxComponentBuilder labelCss(String labelCss) {
      ((LabeledCheckboxComponentTemplate) this.template).labelCss = labelCss;
      return this;
    }

    public LabeledCheckboxComponentBuilder title(String title) {
      ((LabeledCheckboxComponentTemplate) this.template).title = title;
      return this;
    }

    public LabeledCheckboxComponentBuilder checkboxCss(String checkboxCss) {
      ((LabeledCheckboxComponentTemplate) this.template).checkboxCss = checkboxCss;
      return this;
    }
    public static LabeledCheckboxComponentBuilder create() {
      return new LabeledCheckboxComponentBuilder(new LabeledCheckboxComponentTemplate());
    }
  }
}
