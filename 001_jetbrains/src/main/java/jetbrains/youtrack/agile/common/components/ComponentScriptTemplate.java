/*
 * Renders a page fragment that first includes the static JavaScript dependencies registered for
 * this template's runtime class, then includes the caller's content.
 * ComponentScriptBuilder.create() pairs a new builder with a fresh template. build() casts the
 * builder's template back and initialises it. render() hands the body to the base render wrapped
 * in an IRenderable.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentScriptTemplate extends BaseTemplate  {

  protected ComponentScriptTemplate() {
  }

  protected void init(ComponentScriptTemplate.ComponentScriptBuilder builder) {
    super.init(builder);
  }

  private void doRenderComponentScript(@NotNull TemplateBuilderContext builderContext, IRenderable inheritor) {
    // this.getClass().getName() gives the runtime class, so a subclass requests the dependencies
    // listed under its own name rather than under ComponentScriptTemplate. They are written ahead
    // of the caller's content, which follows on the next include.
    BaseTemplate.include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
    BaseTemplate.include(inheritor, builderContext);
  }

  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignore) {
        ComponentScriptTemplate.this.doRenderComponentScript(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a ComponentScriptBuilder holding a ComponentScriptTemplate, otherwise one
   * of the two casts throws ClassCastException.
   */
  public static ComponentScriptTemplate build(BaseTemplate.Builder builder) {
    ComponentScriptTemplate  template = (ComponentScriptTemplate )builder.template;
    template.init((ComponentScriptTemplate.ComponentScriptBuilder)builder);
    return template;
  }

  public static class ComponentScriptBuilder extends BaseTemplate.Builder {
    protected ComponentScriptBuilder(ComponentScriptTemplate template) {
      super(template);
    }

    public static ComponentScriptTemplate.ComponentScriptBuilder create() {
      return new ComponentScriptTemplate.ComponentScriptBuilder(new ComponentScriptTemplate());
    }

  }

}
