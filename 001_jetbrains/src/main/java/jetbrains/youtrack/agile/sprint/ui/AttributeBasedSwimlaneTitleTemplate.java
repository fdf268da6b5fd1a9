/*
 * Renders the title span for one attribute-based swimlane row, marking it resolved through a css
 * class and showing the row's HTML-escaped presentation. The builder sets the swimlane, build
 * calls init, which derives the component id from the swimlane before the base IdComponentTemplate
 * initialisation, and render hands doRenderAttributeBasedSwimlaneTitle to the base template.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.common.components.IdComponentTemplate;
import jetbrains.youtrack.agile.sprint.dto.AttributeSwimlaneRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class AttributeBasedSwimlaneTitleTemplate extends IdComponentTemplate {
  /**
   * Must be set through the builder before build, because init reads it at once to form the id.
   */
  private AttributeSwimlaneRow swimlane;
  protected AttributeBasedSwimlaneTitleTemplate() {
  }
  /**
   * The id is put on the builder before super.init so the base initialisation picks it up; a
   * swimlane with local id 42 gives "swimlaneSummary-42". The id doRender writes is the base
   * class's id field.
   */
  protected void init(AttributeBasedSwimlaneTitleBuilder builder) {
    builder.id("swimlaneSummary-" + swimlane.getEntityLocalId());
    super.init(builder);
  }
  private final void doRenderAttributeBasedSwimlaneTitle(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/AttributeBasedSwimlaneTitleTemplate", "doRenderAttributeBasedSwimlaneTitle"));
    }
    builderContext.appendIndent();
    builderContext.append("<span id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"");
    // A resolved swimlane gets the class sb-is-resolved; otherwise the class attribute is left
    // empty.
    builderContext.append((swimlane.isResolved() ? "sb-is-resolved" : ""));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(swimlane.getPresentation()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/AttributeBasedSwimlaneTitleTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AttributeBasedSwimlaneTitleTemplate.this.doRenderAttributeBasedSwimlaneTitle(builderContext, callback);
      }
    });
  }
  /**
   * The builder must come from AttributeBasedSwimlaneTitleBuilder.create(), since both the
   * template and builder are cast to these types.
   */
  public static AttributeBasedSwimlaneTitleTemplate build(Builder builder) {
    AttributeBasedSwimlaneTitleTemplate template = (AttributeBasedSwimlaneTitleTemplate) builder.template;
    template.init((AttributeBasedSwimlaneTitleBuilder) builder);
    return template;
  }
  public static class AttributeBasedSwimlaneTitleBuilder extends IdComponentTemplate.IdComponentBuilder {
    protected AttributeBasedSwimlaneTitleBuilder(AttributeBasedSwimlaneTitleTemplate template) {
      super(template);
    }
    /**
     * Writes straight into the template under construction, before build and init.
     */
    public AttributeBasedSwimlaneTitleBuilder swimlane(AttributeSwimlaneRow value) {
      ((AttributeBasedSwimlaneTitleTemplate) template).swimlane = value;
      return this;
    }
    public static AttributeBasedSwimlaneTitleBuilder create() {
      return new AttributeBasedSwimlaneTitleBuilder(new AttributeBasedSwimlaneTitleTemplate());
    }
  }
}
