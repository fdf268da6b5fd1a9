/*
 * Renders the issue summary shown in a swimlane title as a single span. When the caller marks the
 * issue accessible, the span carries a component id, the issue id and a resolved modifier, and
 * holds the escaped summary text. Otherwise the span holds only a localized no-permission message.
 * The template makes no permission check of its own and relies on the accessible flag it is given.
 * It extends IdComponentTemplate, and its init derives the component id from the issue before the
 * base init runs.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.IdComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SwimlaneTitleSummaryTemplate extends IdComponentTemplate {
  /**
   * The issue entity. init reads it to build the id, so it must be set on the builder before build
   * is called.
   */
  private Entity issue;
  /**
   * Set by the caller; false, the default, renders the no-access message.
   */
  private boolean accessible;
  protected SwimlaneTitleSummaryTemplate() {
    super();
  }
  protected void init(SwimlaneTitleSummaryBuilder builder) {
    // The id is put on the builder before super.init, giving swimlineSummary- followed by the
    // issue id. The body later writes this.id into the span.
    builder.id("swimlineSummary-" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    super.init(builder);
  }
  private final void doRenderSwimlaneTitleSummary(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SwimlaneTitleSummaryTemplate", "doRenderSwimlaneTitleSummary"));
    }
    // Only the accessible branch writes the id and data-issueid attributes; the no-access span has
    // neither.
    if (accessible) {
      builderContext.appendIndent();
      builderContext.append("<span id=\"");
      builderContext.append(HtmlStringUtil.html(this.id));
      builderContext.append("\" data-issueid=\"");
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
      builderContext.append("\" class=\"sb-swimline-title-summary-editor ");
      // Resolved issues get an extra modifier class; otherwise the class list ends with a trailing
      // space.
      builderContext.append((((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue) ? "sb-swimline-title-summary-editor_resolved" : ""));
      builderContext.append("\">");
      // The summary is read as a String property with null as the fallback default, then escaped.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-swimlane-title-no-access\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SwimlaneTitleSummary.You_have_no_permissions_to_view_this_issue", builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SwimlaneTitleSummaryTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
        SwimlaneTitleSummaryTemplate.this.doRenderSwimlaneTitleSummary(builderContext, callback);
      }
    });
  }
  public static class SwimlaneTitleSummaryBuilder extends IdComponentTemplate.IdComponentBuilder {
    protected SwimlaneTitleSummaryBuilder(SwimlaneTitleSummaryTemplate template) {
      super(template);
    }
    public SwimlaneTitleSummaryTemplate.SwimlaneTitleSummaryBuilder issue(Entity value) {
      ((SwimlaneTitleSummaryTemplate)template).issue = value;
      return this;
    }
    public SwimlaneTitleSummaryTemplate.SwimlaneTitleSummaryBuilder accessible(boolean value) {
      ((SwimlaneTitleSummaryTemplate)template).accessible = value;
      return this;
    }
    public static SwimlaneTitleSummaryTemplate.SwimlaneTitleSummaryBuilder create() {
      return new SwimlaneTitleSummaryTemplate.SwimlaneTitleSummaryBuilder(new SwimlaneTitleSummaryTemplate());
    }
  }
  /**
   * build relies on init to compute the id, so every field must be set before this call.
   */
  public static SwimlaneTitleSummaryTemplate build(Builder builder) {
    SwimlaneTitleSummaryTemplate template = ((SwimlaneTitleSummaryTemplate)builder.template);
    template.init(((SwimlaneTitleSummaryBuilder)builder));
    return template;
  }
}
