/*
 * Renders stylesheet links through a builder: create() wraps a new template, templateClassName()
 * writes straight into that template, and build() casts the builder back and runs init. Only after
 * that may render be called. render looks up the CSS dependency cache on every call and writes one
 * indented link line for each URL the cache returns.
 */
package jetbrains.mps.webr.stateless.template.dependency;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * Writes a stylesheet link for each CSS dependency of the given template that the render has not
 * written yet (one bundle link when resource bundles are used).
 */
public class StaticCssDependenciesTemplate extends BaseTemplate {
  private String templateClassName;

  protected StaticCssDependenciesTemplate() {
    // Do nothing, use StaticCssDependenciesBuilder.create() for creating instance of this template
  }

  protected void init(StaticCssDependenciesBuilder builder) {
    super.init(builder);
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    // The bean is looked up on every render, so it must be registered as
    // "statelessCssDependencies" before the first page renders.
    DependencyCache dependencies = (DependencyCache) ServiceLocator.getBean("statelessCssDependencies");
    // The context's CSS collection is passed along so the cache can leave out what this render
    // already wrote; if templateClassName was never set, null is passed.
    for (String url : dependencies.getDependencyUrls(this.templateClassName, DependencyCache.useResourceBundle(), builderContext.getCssDependencyCollection())) {
      builderContext.appendIndent();
      builderContext.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // The URL is HTML-escaped because it sits inside a double-quoted attribute.
      builderContext.append(HtmlStringUtil.html(url));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
    }
  }

  public static StaticCssDependenciesTemplate build(Builder builder) {
    // The cast throws ClassCastException when given the builder of another template type.
    StaticCssDependenciesTemplate template = (StaticCssDependenciesTemplate) builder.template;
    template.init((StaticCssDependenciesBuilder) builder);
    return template;
  }

  public static class StaticCssDependenciesBuilder extends Builder {
    protected StaticCssDependenciesBuilder(StaticCssDependenciesTemplate template) {
      super(template);
    }

    public StaticCssDependenciesBuilder templateClassName(String value) {
      ((StaticCssDependenciesTemplate) this.template).templateClassName = value;
      return this;
    }

    public static StaticCssDependenciesBuilder create() {
      return new StaticCssDependenciesBuilder(new StaticCssDependenciesTemplate());
    }
  }
}
