/*
 * Base template for components identified by a name. init copies the name into the id before the
 * parent init runs. Rendering writes the static JavaScript and CSS dependency templates for the
 * concrete class before the subclass's own output. Subclasses such as the period editor wrap their
 * output in a callback passed to this render, which includes it last.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NameComponentTemplate extends IdComponentTemplate {
  public String name;

  protected NameComponentTemplate() {
  }

  protected void init(NameComponentBuilder builder) {
    // By this point the builder's name() has already set name, because build() runs init only
    // after the setters; the id therefore equals the name, which the labels use in their for
    // attribute.
    builder.id(name);
    super.init(builder);
  }

  private final void doRenderNameComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/NameComponentTemplate", "doRenderNameComponent"));
    }
    // getClass() is the runtime class, so a PeriodEditorComponentTemplate looks up dependencies
    // under its own class name, not under NameComponentTemplate.
    include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(getClass().getName())), builderContext);
    include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create().templateClassName(getClass().getName())), builderContext);
    // inheritor is the subclass callback, so its output follows the dependency includes.
    include(inheritor, builderContext);
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/NameComponentTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderNameComponent(builderContext, callback);
      }
    });
  }


  /**
   * Expects a builder created by NameComponentBuilder.create() or by a subclass builder's
   * create(); the casts fail for any other builder.
   */
  public static NameComponentTemplate build(BaseTemplate.Builder builder) {
    NameComponentTemplate template = (NameComponentTemplate) builder.template;
    template.init((NameComponentBuilder) builder);
    return template;
  }

  public static class NameComponentBuilder extends IdComponentBuilder {


    protected NameComponentBuilder(NameComponentTemplate template) {
      super(template);
    }

    public NameComponentBuilder name(String name) {
      ((NameComponentTemplate) this.template).name = name;
      return this;
    }
    public static NameComponentBuilder create() {
      return new NameComponentBuilder(new NameComponentTemplate());
    }
  }
}
