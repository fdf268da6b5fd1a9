/*
 * Callback through which stateless templates emit their output into a shared builder context.
 */
package jetbrains.mps.webr.stateless.template.runtime;

/**
 * Something that writes itself into a template context; content is the part a layout-like
 * template renders inside itself, or null.
 */
public interface IRenderable {
  void render(TemplateBuilderContext builderContext, IRenderable content);
}
