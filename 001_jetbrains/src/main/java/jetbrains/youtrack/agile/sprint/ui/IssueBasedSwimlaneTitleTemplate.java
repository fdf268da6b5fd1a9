/*
 * Renders the title of a swimlane that stands for a single issue. The title is a link to that
 * issue's page with the issue id as its text, followed by an included summary template. The
 * swimlane row is set through the builder. Its entity is resolved to the IssueImpl persistent
 * class each time the id or access is needed: twice for the id and once for a READ access check.
 * The summary is produced by building a SwimlaneTitleSummaryTemplate and including it in the same
 * context, so its markup directly follows the anchor.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.IssueSwimlaneRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class IssueBasedSwimlaneTitleTemplate extends BaseTemplate {
  /**
   * Read without a null check during rendering, so the builder must set it before render.
   */
  private IssueSwimlaneRow swimlane;

  protected IssueBasedSwimlaneTitleTemplate() {
  }

  protected void init(IssueBasedSwimlaneTitleTemplate.IssueBasedSwimlaneTitleBuilder builder) {
    super.init(builder);
  }

  private final void doRenderIssueBasedSwimlaneTitle(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/IssueBasedSwimlaneTitleTemplate", "doRenderIssueBasedSwimlaneTitle"));
    }
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // The href is built by UrlUtil.getHtmlTemplateUri for the "Issue" template, with issueId as
    // the only query parameter. The value is converted through the typeConvertManager bean and
    // then HTML-escaped for the attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(swimlane.getEntity(), "Issue")).getId(swimlane.getEntity()), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\" class=\"sb-swimline-title-id ");
    // Resolved swimlanes get an extra class. For example, a resolved issue gives
    // class="sb-swimline-title-id sb-is-resolved".
    builderContext.append(swimlane.isResolved() ? "sb-is-resolved" : "");
    builderContext.append("\">");
    // The link text is the same id used in the URL, escaped for HTML text.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(swimlane.getEntity(), "Issue")).getId(swimlane.getEntity())));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The summary receives the issue entity and the result of the READ access check on it.
    // BaseTemplate.include then renders it into this context after the anchor.
    BaseTemplate.include(SwimlaneTitleSummaryTemplate.build(SwimlaneTitleSummaryTemplate.SwimlaneTitleSummaryBuilder.create().issue(swimlane.getEntity()).accessible(((IssueImpl)DnqUtils.getPersistentClassInstance(swimlane.getEntity(), "Issue")).isAccessible(Operation.READ, swimlane.getEntity()))), builderContext);
  }

  /**
   * Passes an IRenderable that runs the body to BaseTemplate.render, and forwards the caller's
   * callback.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/IssueBasedSwimlaneTitleTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        IssueBasedSwimlaneTitleTemplate.this.doRenderIssueBasedSwimlaneTitle(builderContext, callback);
      }
    });
  }

  /**
   * Expects the builder from IssueBasedSwimlaneTitleBuilder.create(); any other builder type fails
   * the casts.
   */
  public static IssueBasedSwimlaneTitleTemplate build(BaseTemplate.Builder builder) {
    IssueBasedSwimlaneTitleTemplate template = ((IssueBasedSwimlaneTitleTemplate)builder.template);
    template.init(((IssueBasedSwimlaneTitleTemplate.IssueBasedSwimlaneTitleBuilder)builder));
    return template;
  }

  public static class IssueBasedSwimlaneTitleBuilder extends BaseTemplate.Builder {
    protected IssueBasedSwimlaneTitleBuilder(IssueBasedSwimlaneTitleTemplate template) {
      super(template);
    }

    public IssueBasedSwimlaneTitleTemplate.IssueBasedSwimlaneTitleBuilder swimlane(IssueSwimlaneRow value) {
      ((IssueBasedSwimlaneTitleTemplate)this.template).swimlane = value;
      return this;
    }

    /**
     * Each call makes a new, unconfigured template, and swimlane must be set on it before build
     * and render.
     */
    public static IssueBasedSwimlaneTitleTemplate.IssueBasedSwimlaneTitleBuilder create() {
      return new IssueBasedSwimlaneTitleTemplate.IssueBasedSwimlaneTitleBuilder(new IssueBasedSwimlaneTitleTemplate());
    }
  }
}
