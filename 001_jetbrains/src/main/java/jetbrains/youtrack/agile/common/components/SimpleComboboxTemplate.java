/*
 * Renders an editable combobox made of an outer div with the "combobox" class plus extra classes,
 * an inner wrapper holding an input built by InputComponentTemplate, and an arrow anchor. Value,
 * tab index and name are passed on to that nested input template, so the name set on this builder
 * becomes the input's name. As with the other component templates, SimpleComboboxBuilder writes
 * straight into its template, build completes initialization, and render emits the markup through
 * the parent's callback.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleComboboxTemplate extends NameComponentTemplate {
  /**
   * Starts empty, so without a classes call the outer div's class attribute is "combobox " with a
   * trailing space.
   */
  private String classes = "";
  private String value;
  /**
   * -1 is the value used when no tab index is set; it is forwarded unchanged to the nested input.
   */
  private int tabIndex = -1;

  protected SimpleComboboxTemplate() {
  }

  protected void init(SimpleComboboxBuilder builder) {
    super.init(builder);
  }

  private final void doRenderSimpleCombobox(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/SimpleComboboxTemplate", "doRenderSimpleCombobox"));
    }
    // The increaseIndent before the inner lines and the decreaseIndent before the closing div must
    // stay paired, or later output written to the same builderContext keeps the wrong indent.
    builderContext.appendIndent();
    builderContext.append("<div class=\"combobox ");
    builderContext.append(this.classes);
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    // Builds a fresh input template on each render and includes it into the same builderContext,
    // so its output lands between the wrapper's opening tag and the "</div>" appended right after
    // it.
    BaseTemplate.include(InputComponentTemplate.build(InputComponentTemplate.InputComponentBuilder.create().value(this.value).tabIndex(this.tabIndex).name(this.name)), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The &nbsp; gives the arrow anchor content, so it is not an empty element.
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/SimpleComboboxTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderSimpleCombobox(builderContext, callback);
      }
    });
  }

  /**
   * Requires a builder whose template is a SimpleComboboxTemplate; otherwise the casts throw
   * ClassCastException.
   */
  public static SimpleComboboxTemplate build(BaseTemplate.Builder builder) {
    SimpleComboboxTemplate template = (SimpleComboboxTemplate)builder.template;
    template.init((SimpleComboboxBuilder)builder);
    return template;
  }

  public static class SimpleComboboxBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected SimpleComboboxBuilder(SimpleComboboxTemplate template) {
      super(template);
    }

    public SimpleComboboxBuilder classes(String value) {
      ((SimpleComboboxTemplate)(this.template)).classes = value;
      return this;
    }

    public SimpleComboboxBuilder value(String value) {
      ((SimpleComboboxTemplate)(this.template)).value = value;
      return this;
    }

    public SimpleComboboxBuilder tabIndex(int value) {
      ((SimpleComboboxTemplate)(this.template)).tabIndex = value;
      return this;
    }

    /**
     * Creates a builder bound to a new template whose classes is "", whose value is unset and
     * whose tabIndex is -1.
     */
    public static SimpleComboboxBuilder create() {
      return new SimpleComboboxBuilder(new SimpleComboboxTemplate());
    }
  }
}
