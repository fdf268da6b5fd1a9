/*
 * Writes one anchor, "Edit projects colors", into the template output, with no real link target.
 * The anchor is hidden with an inline style unless the agile uses project-based color coding.
 * Callers set the agile on the builder, then call build() and render(). The base render calls the
 * private body renderer.
 */
package jetbrains.youtrack.agile.settings;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditProjectColorSettingsLinkTemplate extends BaseTemplate {
  /**
   * Holds the agile whose coding mode decides whether the link is visible. It is set only through
   * the builder's agile().
   */
  private Entity agile;

  protected EditProjectColorSettingsLinkTemplate() {
  }

  protected void init(EditProjectColorSettingsLinkBuilder builder) {
    super.init(builder);
  }

  private void doRenderEditProjectColorSettingsLink(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<a href=\"javascript:void(0)\" class=\"sb-agile-settings-edit-project-colors action\"");
    // The anchor is always written, and only its visibility depends on this check. When
    // isProjectBasedColorCoding returns false, the style display: none is added inside the opening
    // tag before it is closed at the next append.
    if (!CardColorCodingImpl.isProjectBasedColorCoding(agile)) {
      builderContext.append(" style=\"display: none\"");
    }
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AgileSettings.Edit_projects_colors", builderContext, new Object[]{});
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Adds an indented line with no content after the link.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditProjectColorSettingsLink(builderContext, callback);
      }
    });
  }

  public static EditProjectColorSettingsLinkTemplate build(BaseTemplate.Builder builder) {
    // The cast assumes the builder came from this class's create(), which pairs the builder with a
    // template of this type.
    EditProjectColorSettingsLinkTemplate template = (EditProjectColorSettingsLinkTemplate) builder.template;
    template.init((EditProjectColorSettingsLinkBuilder) builder);
    return template;
  }

  public static class EditProjectColorSettingsLinkBuilder extends BaseTemplate.Builder {
    protected EditProjectColorSettingsLinkBuilder(EditProjectColorSettingsLinkTemplate template) {
      super(template);
    }

    public EditProjectColorSettingsLinkBuilder agile(Entity value) {
      ((EditProjectColorSettingsLinkTemplate) template).agile = value;
      return this;
    }

    public static EditProjectColorSettingsLinkBuilder create() {
      return new EditProjectColorSettingsLinkBuilder(new EditProjectColorSettingsLinkTemplate());
    }
  }
}
