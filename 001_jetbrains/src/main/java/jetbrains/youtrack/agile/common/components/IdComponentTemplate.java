/*
 * A template that holds a public id, set through IdComponentBuilder.id, and renders nothing of its
 * own beyond the content the caller passes to render. The id is not written to the output here; it
 * stays in the field for any code that reads it. create() pairs a new builder with a fresh
 * template, and build() casts and initialises it.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdComponentTemplate extends BaseTemplate  {
  public String id;

  protected IdComponentTemplate() {
  }

  protected void init(IdComponentTemplate.IdComponentBuilder builder) {
    super.init(builder);
  }

  private void doRenderIdComponent(@NotNull TemplateBuilderContext builderContext, IRenderable inheritor) {
    // The callback given to render arrives here as inheritor, so that wrapped content is the whole
    // output of this template.
    BaseTemplate.include(inheritor, builderContext);
  }

  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignore) {
        IdComponentTemplate.this.doRenderIdComponent(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be an IdComponentBuilder holding an IdComponentTemplate, or a cast throws
   * ClassCastException.
   */
  public static IdComponentTemplate build(BaseTemplate.Builder builder) {
    IdComponentTemplate  template = (IdComponentTemplate )builder.template;
    template.init((IdComponentTemplate.IdComponentBuilder)builder);
    return template;
  }

  public static class IdComponentBuilder extends BaseTemplate.Builder {
    protected IdComponentBuilder(IdComponentTemplate template) {
      super(template);
    }

    public IdComponentTemplate.IdComponentBuilder id(String value) {
      ((IdComponentTemplate) this.template).id = value;
      return this;
    }

    public static IdComponentTemplate.IdComponentBuilder create() {
      return new IdComponentTemplate.IdComponentBuilder(new IdComponentTemplate());
    }
  }
}
