/*
 * Writes one note paragraph saying no project is configured, with an embedded link to the
 * project-creation page. The localized message gets a callback as its only argument. That callback
 * takes a TemplateBuilderContext and writes the anchor and its localized text into it. No state is
 * kept; create() and build() only pair a fresh template with its builder.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class CanCreateProjectTemplate extends BaseTemplate {

  protected CanCreateProjectTemplate() {
  }

  protected void init(CanCreateProjectTemplate.CanCreateProjectBuilder builder) {
    super.init(builder);
  }

  private void doRenderCanCreateProject(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // <p class="note">{ ... }</p>
    builderContext.appendIndent();
    builderContext.append("<p class=\"note\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CanCreateProject.No_projects_configured_{Create_new_project}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
      public void invoke(TemplateBuilderContext builderContext1) {
        builderContext1.append("<a href=\"");
        // The URI of the CreateProject template is built with an empty second argument and no
        // query parameters. It passes through HtmlStringUtil.html before it goes inside the
        // double-quoted href.
        builderContext1.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CreateProject", "", new QueryParameter[0])));
        builderContext1.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CanCreateProject.Create_new_project", builderContext1, new Object[0]);
        builderContext1.append("</a>");
      }
    }});
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The paragraph is written only when BaseTemplate.render runs this callback.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _ignored) {
        doRenderCanCreateProject(builderContext, callback);
      }
    });
  }

  public static CanCreateProjectTemplate build(Builder builder) {
    // Needs a builder from CanCreateProjectBuilder.create(); any other builder fails this cast
    // with ClassCastException.
    CanCreateProjectTemplate result = (CanCreateProjectTemplate) builder.template;
    result.init((CanCreateProjectTemplate.CanCreateProjectBuilder) builder);
    return result;
  }

  public static class CanCreateProjectBuilder extends Builder {
    protected CanCreateProjectBuilder(CanCreateProjectTemplate template) {
      super(template);
    }

    public static CanCreateProjectTemplate.CanCreateProjectBuilder create() {
      return new CanCreateProjectTemplate.CanCreateProjectBuilder(new CanCreateProjectTemplate());
    }
  }
}
