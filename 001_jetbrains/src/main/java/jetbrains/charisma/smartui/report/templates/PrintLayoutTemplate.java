/*
 * Emits a complete standalone HTML page titled "Print", with the caller's renderable as the whole
 * body content. Static CSS dependencies for this template class are included in the head by
 * delegating to StaticCssDependenciesTemplate. As with the other templates here, the caller goes
 * create() → build() → render(), and render hands doRenderPrintLayout to the base template through
 * an anonymous IRenderable.
 */
package jetbrains.charisma.smartui.report.templates;

import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class PrintLayoutTemplate extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate {
  protected PrintLayoutTemplate() {
  }

  protected void init(PrintLayoutBuilder builder) {
    super.init(builder);
  }

  private void doRenderPrintLayout(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<html>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<head>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<title>");
    builderContext.append(HtmlStringUtil.html("Print"));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    // Passes this template's class name so the CSS dependency template can resolve the stylesheets
    // registered for the print layout. If the class is subclassed, the subclass's name is passed
    // instead.
    BaseTemplate.include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The opening tag has no trailing newline, and the closing tag gets no indent, so the
    // callback's output sits directly between them. A null callback yields an empty body.
    builderContext.append("<body>");
    BaseTemplate.include(callback, builderContext);
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(final @NotNull TemplateBuilderContext builderContext, final @Nullable IRenderable callback) {
    // Forwards the captured outer callback to doRenderPrintLayout and ignores the parameter
    // supplied by the base class.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable parameter) {
        PrintLayoutTemplate.this.doRenderPrintLayout(builderContext, callback);
      }
    });
  }

  public static PrintLayoutTemplate build(Builder builder) {
    PrintLayoutTemplate template = (PrintLayoutTemplate) builder.template;
    template.init((PrintLayoutBuilder) builder);
    return template;
  }
  public static class PrintLayoutBuilder extends BaseTemplate.Builder {
    protected PrintLayoutBuilder(PrintLayoutTemplate template) {
      super(template);
    }

    public static PrintLayoutBuilder create() {
      return new PrintLayoutBuilder(new PrintLayoutTemplate());
    }
  }
}
