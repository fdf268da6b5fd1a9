/*
 * Renders script elements through a builder, in the same order as the CSS template: create() wraps
 * a new template, templateClassName() writes straight into it, and build() casts the builder back
 * and runs init before render is called. render looks up the JavaScript dependency cache on every
 * call and writes one indented script line for each URL it returns.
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
 * Writes a script element for each JavaScript dependency of the given template that the render has not
 * written yet (one bundle link when resource bundles are used).
 */
public class StaticJavascriptDependenciesTemplate extends BaseTemplate {
  private String templateClassName;

  protected StaticJavascriptDependenciesTemplate() {
    // Do nothing, use StaticJavascriptDependenciesBuilder.create() for creating instance of this template
  }

  protected void init(StaticJavascriptDependenciesBuilder builder) {
    super.init(builder);
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    // Looked up on every render, so a bean named "statelessJsDependencies" must exist before the
    // first page renders.
    DependencyCache dependencies = (DependencyCache) ServiceLocator.getBean("statelessJsDependencies");
    for (String url : dependencies.getDependencyUrls(this.templateClassName, DependencyCache.useResourceBundle(), builderContext.getJsDependencyCollection())) {
      builderContext.appendIndent();
      // The element is written with an explicit closing tag, because HTML parsers do not treat a
      // self-closed script element as closed and would read the markup after it as script.
      builderContext.append("<script type=\"text/javascript\" src=\"");
      // The URL is HTML-escaped because it sits inside a double-quoted src attribute.
      builderContext.append(HtmlStringUtil.html(url));
      builderContext.append("\"></script>");
      builderContext.appendNewLine();
    }
  }

  public static StaticJavascriptDependenciesTemplate build(Builder builder) {
    // If templateClassName() was not called before build, the field stays null and null is what
    // render passes to the cache.
    StaticJavascriptDependenciesTemplate template = (StaticJavascriptDependenciesTemplate) builder.template;
    template.init((StaticJavascriptDependenciesBuilder) builder);
    return template;
  }

  public static class StaticJavascriptDependenciesBuilder extends Builder {
    protected StaticJavascriptDependenciesBuilder(StaticJavascriptDependenciesTemplate template) {
      super(template);
    }

    public StaticJavascriptDependenciesBuilder templateClassName(String value) {
      ((StaticJavascriptDependenciesTemplate) this.template).templateClassName = value;
      return this;
    }

    public static StaticJavascriptDependenciesBuilder create() {
      return new StaticJavascriptDependenciesBuilder(new StaticJavascriptDependenciesTemplate());
    }
  }
}
