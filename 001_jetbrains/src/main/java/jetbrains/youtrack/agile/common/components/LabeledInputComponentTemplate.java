/*
 * Wraps a nested input template in a div that pairs it with a label and an optional description.
 * The builder stores the input, texts and flags into the template, and build() runs init. render
 * hands the parent render a callback that writes the div, includes the input between the label and
 * the description, and closes the div at the original indent. The input must be set before render
 * because its name is read for the label's for attribute.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class LabeledInputComponentTemplate extends BaseTemplate {
  private NameComponentTemplate input;
  private String label;
  private String description;
  private boolean required = false;
  /**
   * Picks between the two layout classes; true, the default, means jt-fs-pair-top and false means
   * jt-fs-pair-left.
   */
  private boolean lableOnTop = true;
  private String title;
  /**
   * Defaults to empty so that appending it never writes the text null into the class attribute.
   */
  private String classes = "";

  protected LabeledInputComponentTemplate() {
  }

  protected void init(LabeledInputComponentBuilder builder) {
    super.init(builder);
  }

  private final void doRenderLabeledInputComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/LabeledInputComponentTemplate", "doRenderLabeledInputComponent"));
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    if (isNotEmptyTitle(title)) {
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(title));
      builderContext.append("\"");
    }
    // With classes "", required true and lableOnTop false this yields class=" jt-fieldset-pair
    // jt-fieldset-required jt-fs-pair-left"; with required false the missing class leaves two
    // spaces in a row.
    builderContext.append(" class=\"");
    builderContext.append(classes);
    builderContext.append(" jt-fieldset-pair ");
    builderContext.append(required ? "jt-fieldset-required" : "");
    builderContext.append(" ");
    builderContext.append(lableOnTop ? "jt-fs-pair-top" : "jt-fs-pair-left");
    builderContext.append("\">");
    builderContext.appendNewLine();
    // Raised here and lowered once after the inner block, so the closing div and anything rendered
    // after it return to the starting indent.
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<label");
      // input.name is read without a null check on input, so rendering with no input set throws
      // NullPointerException; a null or empty name only drops the for attribute.
      if (isNotEmptyInputName(input.name)) {
        builderContext.append(" for=\"");
        builderContext.append(HtmlStringUtil.html(input.name));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(label));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // The nested template writes its own markup at the raised indent, between the label and the
      // description.
      include(input, builderContext);
      // A null or empty description writes nothing, so no empty description div appears.
      if (isNotEmptyDescription(description)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.append(description);
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/LabeledInputComponentTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderLabeledInputComponent(builderContext, callback);
      }
    });
  }


  /**
   * Expects the builder from LabeledInputComponentBuilder.create(); any other builder type fails
   * the casts.
   */
  public static LabeledInputComponentTemplate build(BaseTemplate.Builder builder) {
    LabeledInputComponentTemplate template = (LabeledInputComponentTemplate) builder.template;
    template.init((LabeledInputComponentBuilder) builder);
    return template;
  }

  /**
   * The three isNotEmpty helpers share one rule: null and "" count as empty, and anything else,
   * whitespace-only text included, does not.
   */
  public static boolean isNotEmptyTitle(String s) {
    return s != null && s.length() > 0;
  }

  public static boolean isNotEmptyInputName(String s) {
    return s != null && s.length() > 0;
  }

  public static boolean isNotEmptyDescription(String s) {
    return s != null && s.length() > 0;
  }

  /**
   * Setters return this for chaining and write into the single template made by create(); calling
   * a setter twice keeps the last value.
   */
  public static class LabeledInputComponentBuilder extends BaseTemplate.Builder {


    protected LabeledInputComponentBuilder(LabeledInputComponentTemplate template) {
      super(template);
    }

    public LabeledInputComponentBuilder input(NameComponentTemplate input) {
      ((LabeledInputComponentTemplate) this.template).input = input;
      return this;
    }

    public LabeledInputComponentBuilder label(String label) {
      ((LabeledInputComponentTemplate) this.template).label = label;
      return this;
    }

    public LabeledInputComponentBuilder description(String description) {
      ((LabeledInputComponentTemplate) this.template).description = description;
      return this;
    }

    public LabeledInputComponentBuilder required(boolean required) {
      ((LabeledInputComponentTemplate) this.template).required = required;
      return this;
    }

    public LabeledInputComponentBuilder lableOnTop(boolean lableOnTop) {
      ((LabeledInputComponentTemplate) this.template).lableOnTop = lableOnTop;
      return this;
    }

    public LabeledInputComponentBuilder title(String title) {
      ((LabeledInputComponentTemplate) this.template).title = title;
      return this;
    }

    public LabeledInputComponentBuilder classes(String classes) {
      ((LabeledInputComponentTemplate) this.template).classes = classes;
      return this;
    }
    public static LabeledInputComponentBuilder create() {
      return new LabeledInputComponentBuilder(new LabeledInputComponentTemplate());
    }
  }
}
