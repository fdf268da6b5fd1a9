/*
 * Writes three paragraphs of localized text: no project is configured, the user lacks the right to
 * create projects, and an administrator should be asked to create one. AgileNotConfiguredTemplate
 * includes it when the agile license is on, the user has no project to make a board for, and the
 * user lacks the create-project permission. Each paragraph follows the same indent, open tag,
 * message, close tag, newline steps, and output order follows call order.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CannotCreateProjectTemplate extends BaseTemplate {

  protected CannotCreateProjectTemplate() {
  }

  protected void init(CannotCreateProjectTemplate.CannotCreateProjectBuilder builder) {
    super.init(builder);
  }

  /**
   * Each message is written straight into builderContext between the tags, so the text sits on the
   * same line as its <p> and </p>.
   */
  private void doRenderCannotCreateProject(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // <p>{ ... }</p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CannotCreateProject.No_projects_configred", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // <p>{ ... }</p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CannotCreateProject.You_do_not_have_rights_to_create_projects", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // <p>{ ... }</p>
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CannotCreateProject.Ask_admin_to_create_new_project", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The paragraphs are written only when BaseTemplate.render runs this callback.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignored) {
        doRenderCannotCreateProject(builderContext, callback);
      }
    });
  }

  public static CannotCreateProjectTemplate build(Builder builder) {
    // Works only with a builder from CannotCreateProjectBuilder.create(); otherwise the cast
    // throws ClassCastException.
    CannotCreateProjectTemplate result = (CannotCreateProjectTemplate) builder.template;
    result.init((CannotCreateProjectTemplate.CannotCreateProjectBuilder) builder);
    return result;
  }

  public static class CannotCreateProjectBuilder extends Builder {
    protected CannotCreateProjectBuilder(CannotCreateProjectTemplate template) {
      super(template);
    }

    public static CannotCreateProjectTemplate.CannotCreateProjectBuilder create() {
      // Each create() call makes a new template instance, and build() returns that same instance
      // after init.
      return new CannotCreateProjectTemplate.CannotCreateProjectBuilder(new CannotCreateProjectTemplate());
    }
  }
}
