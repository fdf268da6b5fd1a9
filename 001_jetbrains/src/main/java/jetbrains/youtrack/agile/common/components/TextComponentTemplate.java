/*
 * Turns the inherited input component into a text input by setting its type to "text" on the
 * builder before the parent init runs. Rendering adds no markup of its own. It passes to the
 * parent's render a callback that includes whatever the caller supplied, so the input's markup
 * comes from the parent templates.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextComponentTemplate extends InputComponentTemplate {
  protected TextComponentTemplate() {
  }
  protected void init(TextComponentBuilder builder) {
    // The type is set on the builder before super.init, so the value is already in place when the
    // inherited init runs.
    builder.type("text");
    super.init(builder);
  }
  /**
   * Includes only the inheritor, so the output of this layer is whatever the caller passed in as
   * callback.
   */
  private final void doRenderTextComponent(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/TextComponentTemplate", "doRenderTextComponent"));
    }
    {
      BaseTemplate.include(inheritor, builderContext);
    }
  }
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/TextComponentTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable hole) {
        doRenderTextComponent(builderContext, callback);
      }
    });
  }
  /**
   * Casting fails with ClassCastException for a builder of another template type, and init runs
   * here, after all setters.
   */
  public static TextComponentTemplate build(Builder arg) {
    final TextComponentTemplate result = (TextComponentTemplate)arg.template;
    result.init((TextComponentBuilder)arg);
    return result;
  }
  public static class TextComponentBuilder extends InputComponentBuilder {
    protected TextComponentBuilder(TextComponentTemplate template) {
      super(template);
    }
    public static TextComponentBuilder create() {
      // Each call creates a fresh template, so builders are not shared between renderings.
      return new TextComponentBuilder(new TextComponentTemplate());
    }
  }
}
