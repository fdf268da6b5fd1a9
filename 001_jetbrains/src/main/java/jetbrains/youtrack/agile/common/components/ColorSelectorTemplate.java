/*
 * Renders a color picker: an optional label, then a container div holding three rows of seven
 * swatches. Each swatch carries its numeric index in data-colorindex and the matching CSS class
 * from FieldImpl.getIndexColor, which lets client code map a clicked swatch back to a color index.
 * The id and label are set through the builder, and render passes the drawing step to the base
 * template.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

@SuppressWarnings("unused")
public class ColorSelectorTemplate extends BaseTemplate {

  private String id;
  private String label;

  protected ColorSelectorTemplate() {}

  protected void init(ColorSelectorBuilder builder) {
    super.init(builder);
  }

  private final void doRenderColorSelector(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/ColorSelectorTemplate", "doRenderColorSelector"));
    }
    // With no label, the picker starts directly with its container div.
    if (label != null) {
      builderContext.appendIndent();
      builderContext.append("<label>");
      builderContext.append(HtmlStringUtil.html(label));
      builderContext.append("</label>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Row index i runs 0 to 2 and column index j runs 0 to 6, giving 21 swatches in all.
    for (Integer i : ListSequence.fromListAndArray(new ArrayList<Integer>(), 0, 1, 2)) {
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      for (Integer j : ListSequence.fromListAndArray(new ArrayList<Integer>(), 0, 1, 2, 3, 4, 5, 6)) {
        builderContext.appendIndent();
        builderContext.append("<div data-colorindex=\"");
        // The index is i * 7 + j, which covers 0 to 20 with no gaps; for example, row 2, column 3
        // gives 2 * 7 + 3 = 17.
        builderContext.append(HtmlStringUtil.html(i * 7 + j));
        builderContext.append("\" class=\"sb-color-selector-element ");
        // The same index selects the color class, appended unescaped, so the data attribute and
        // the visible color always match.
        builderContext.append(FieldImpl.getIndexColor(i * 7 + j));
        // Each swatch shows the letter A as sample text in its color.
        builderContext.append("\">A</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/ColorSelectorTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        ColorSelectorTemplate.this.doRenderColorSelector(builderContext, callback);
      }
    });
  }

  /**
   * The builder passed in must be a ColorSelectorBuilder holding a ColorSelectorTemplate, or the
   * casts fail.
   */
  public static ColorSelectorTemplate build(BaseTemplate.Builder builder) {
    ColorSelectorTemplate template = ((ColorSelectorTemplate)builder.template);
    template.init(((ColorSelectorBuilder)builder));
    return template;
  }

  /**
   * The setters write id and label straight into the template and return this for chaining.
   */
  public static class ColorSelectorBuilder extends BaseTemplate.Builder {

    protected ColorSelectorBuilder(ColorSelectorTemplate template) {
      super(template);
    }

    public ColorSelectorBuilder id(String value) {
      ((ColorSelectorTemplate)template).id = value;
      return this;
    }

    public ColorSelectorBuilder label(String value) {
      ((ColorSelectorTemplate)template).label = value;
      return this;
    }

    public static ColorSelectorBuilder create() {
      return new ColorSelectorBuilder(new ColorSelectorTemplate());
    }
  }
}
