/*
 * Renders one empty div whose id attribute is the name field inherited from NameComponentTemplate,
 * HTML-escaped. CustomComponentBuilder.create() pairs a new builder with a fresh template. build()
 * casts and initialises it. render() passes the body to the base render wrapped in an IRenderable.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class CustomComponentTemplate extends NameComponentTemplate {

  protected CustomComponentTemplate() {
  }

  protected void init(CustomComponentTemplate.CustomComponentBuilder builder) {
    super.init(builder);
  }

  private void doRenderCustomComponent(@NotNull TemplateBuilderContext builderContext, IRenderable inheritor) {
    // For a name board1 the output is one indented line, <div id="board1"></div>, followed by a
    // newline. The name passes through HtmlStringUtil.html before it goes inside the double-quoted
    // attribute.
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(this.name));
    builderContext.append("\"");
    builderContext.append("></div>");
    builderContext.appendNewLine();
  }

  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignore) {
        CustomComponentTemplate.this.doRenderCustomComponent(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a CustomComponentBuilder holding a CustomComponentTemplate, or a cast
   * throws ClassCastException.
   */
  public static CustomComponentTemplate build(BaseTemplate.Builder builder) {
    CustomComponentTemplate  template = (CustomComponentTemplate )builder.template;
    template.init((CustomComponentTemplate.CustomComponentBuilder)builder);
    return template;
  }

  public static class CustomComponentBuilder extends NameComponentTemplate.NameComponentBuilder {

    protected CustomComponentBuilder(CustomComponentTemplate template) {
      super(template);
    }

    public static CustomComponentTemplate.CustomComponentBuilder create() {
      return new CustomComponentTemplate.CustomComponentBuilder(new CustomComponentTemplate());
    }
  }
}
