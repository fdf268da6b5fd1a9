/*
 * Renders one input element whose attributes come from fields set through the builder, then
 * renders the caller's callback content right after it. Optional attributes are written only when
 * their field is set: onclick when non-null, style and type when non-empty, and tabindex when zero
 * or more. Two values change the output beyond their own attribute: a file type adds multiple, and
 * a checkbox whose value is "true" gets checked.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class InputComponentTemplate extends NameComponentTemplate {
  /**
   * Written HTML-escaped into the value attribute. For checkboxes it also decides the checked
   * state.
   */
  public String value;
  /**
   * Compared case-insensitively against file and checkbox but written as given, so CHECKBOX still
   * produces type="CHECKBOX".
   */
  protected String type;
  protected String style;
  /**
   * Appended after the fixed jt-input class. When null, the attribute reads "jt-input " with a
   * trailing space.
   */
  protected String inputClass;
  protected String onClick;
  /**
   * -1 means no tabindex attribute. Any value of zero or more is written, so 0 is emitted.
   */
  protected int tabIndex = -1;

  protected InputComponentTemplate() {
  }

  protected void init(InputComponentBuilder builder) {
    super.init(builder);
  }

  private final void doRenderInputComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/InputComponentTemplate", "doRenderInputComponent"));
    }
    builderContext.appendIndent();
    builderContext.append("<input");
    if (onClick != null) {
      builderContext.append(" onclick=\"");
      builderContext.append(HtmlStringUtil.html(onClick));
      builderContext.append("\"");
    }
    if (type != null && type.equalsIgnoreCase("file")) {
      builderContext.append(" multiple=\"\"");
    }
    // The type check ignores case, but the value must equal "true" exactly. A value of "TRUE"
    // leaves the box unchecked, and a null value never matches.
    if (type != null && type.equalsIgnoreCase("checkbox") && isEqual(value, "true")) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append(" id=\"");
    // The same name serves as both id and name, HTML-escaped in each.
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("\" class=\"jt-input ");
    builderContext.append(inputClass != null ? inputClass : "");
    builderContext.append("\"");
    if (isNotEmptyStyle(style)) {
      builderContext.append(" style=\"");
      builderContext.append(HtmlStringUtil.html(style));
      builderContext.append("\"");
    }
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("\"");
    if (isNotEmptyType(type)) {
      builderContext.append(" type=\"");
      builderContext.append(HtmlStringUtil.html(type));
      builderContext.append("\"");
    }
    if (tabIndex >= 0) {
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(tabIndex));
      builderContext.append("\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    // The caller's callback is included after the input closes, so anything it writes follows the
    // element.
    BaseTemplate.include(inheritor, builderContext);
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/InputComponentTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderInputComponent(builderContext, callback);
      }
    });
  }

  public static InputComponentTemplate build(BaseTemplate.Builder builder) {
    InputComponentTemplate template = (InputComponentTemplate) builder.template;
    template.init((InputComponentBuilder) builder);
    return template;
  }

  /**
   * Null-safe equality: a null left operand equals only a null right operand.
   */
  private static boolean isEqual(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  /**
   * Treats null and the empty string alike, so style="" is never written; isNotEmptyType does the
   * same for type.
   */
  public static boolean isNotEmptyStyle(String str) {
    return (str != null && str.length() > 0);
  }

  public static boolean isNotEmptyType(String str) {
    return (str != null && str.length() > 0);
  }

  public static class InputComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected InputComponentBuilder(InputComponentTemplate template) {
      super(template);
    }

    public InputComponentBuilder value(String value) {
      ((InputComponentTemplate) template).value = value;
      return this;
    }

    public InputComponentBuilder type(String value) {
      ((InputComponentTemplate) template).type = value;
      return this;
    }

    public InputComponentBuilder style(String value) {
      ((InputComponentTemplate) template).style = value;
      return this;
    }

    public InputComponentBuilder inputClass(String value) {
      ((InputComponentTemplate) template).inputClass = value;
      return this;
    }

    public InputComponentBuilder onClick(String value) {
      ((InputComponentTemplate) template).onClick = value;
      return this;
    }

    /**
     * Passing a negative number suppresses the tabindex attribute again.
     */
    public InputComponentBuilder tabIndex(int value) {
      ((InputComponentTemplate) template).tabIndex = value;
      return this;
    }

    public static InputComponentBuilder create() {
      return new InputComponentBuilder(new InputComponentTemplate());
    }
  }
}
