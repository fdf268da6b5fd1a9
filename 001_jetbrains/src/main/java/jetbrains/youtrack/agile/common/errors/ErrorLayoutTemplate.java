/*
 * Writes a complete HTML error page: the title, stylesheet links, a body with an optional extra
 * class, a content div and the shared footer. The page body comes from the inheritor passed down
 * by subclasses such as the bad-request page, and it is included inside the content div.
 * Indentation is tracked on the builder context, so each increaseIndent is matched by a
 * decreaseIndent before its closing tag.
 */
package jetbrains.youtrack.agile.common.errors;

import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.common.ui.FooterTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;

public class ErrorLayoutTemplate extends BaseTemplate {
  /**
   * Set through the builder and shown after the application name in the page title.
   */
  private String title;
  /**
   * Extra body class, appended after "errorPage" when not null.
   */
  private String css;
  protected ErrorLayoutTemplate() {
  }
  protected void init(ErrorLayoutBuilder builder) {
    super.init(builder);
  }
  private final void doRenderErrorLayout(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/ErrorLayoutTemplate", "doRenderErrorLayout"));
    }
    {
      builderContext.appendIndent();
      builderContext.append("<!DOCTYPE html>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<html>");
      builderContext.appendNewLine();
      {
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<head>");
        builderContext.appendNewLine();
        {
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<title>");
          // For an application name "App" and a title "Bad request", the escaped text is "App Bad
          // request".
          builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName() + " " + this.title));
          builderContext.append("</title>");
          builderContext.appendNewLine();
          // getClass() gives the runtime class, so a bad-request page asks for the CSS of
          // BadRequestTemplate rather than of this layout.
          BaseTemplate.include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
          builderContext.decreaseIndent();
        }
        builderContext.appendIndent();
        builderContext.append("</head>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<body");
        // A css of "wide" gives class="errorPage wide", and null gives just class="errorPage".
        if (this.css != null) {
          builderContext.append(" class=\"errorPage ");
          builderContext.append(this.css);
          builderContext.append("\"");
        } else {
          builderContext.append(" class=\"errorPage\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        {
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div class=\"errorPage-content\">");
          // Subclass content is written here, between the opening and closing tags of the content
          // div, with no surrounding line breaks.
          BaseTemplate.include(inheritor, builderContext);
          builderContext.append("</div>");
          builderContext.appendNewLine();
          // The footer follows the content div, still inside the body and at the body's indent
          // level.
          BaseTemplate.include(FooterTemplate.build(FooterTemplate.FooterBuilder.create()), builderContext);
          builderContext.decreaseIndent();
        }
        builderContext.appendIndent();
        builderContext.append("</body>");
        builderContext.appendNewLine();
        // This decrease balances the increase made after the html tag, so the closing html tag is
        // written at the outer level.
        builderContext.decreaseIndent();
      }
      builderContext.appendIndent();
      builderContext.append("</html>");
      builderContext.appendNewLine();
    }
  }
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/ErrorLayoutTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable hole) {
        doRenderErrorLayout(builderContext, callback);
      }
    });
  }
  /**
   * Casts fail with ClassCastException unless the builder was made for this template type. Init
   * runs only here.
   */
  public static ErrorLayoutTemplate build(Builder arg) {
    final ErrorLayoutTemplate result = (ErrorLayoutTemplate)arg.template;
    result.init((ErrorLayoutBuilder)arg);
    return result;
  }
  public static class ErrorLayoutBuilder extends Builder {
    protected ErrorLayoutBuilder(ErrorLayoutTemplate template) {
      super(template);
    }
    public ErrorLayoutBuilder title(final String title) {
      ((ErrorLayoutTemplate)this.template).title = title;
      return this;
    }
    public ErrorLayoutBuilder css(final String css) {
      ((ErrorLayoutTemplate)this.template).css = css;
      return this;
    }
    public static ErrorLayoutBuilder create() {
      return new ErrorLayoutBuilder(new ErrorLayoutTemplate());
    }
  }
}
