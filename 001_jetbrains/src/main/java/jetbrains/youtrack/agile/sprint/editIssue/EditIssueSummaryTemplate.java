/*
 * Renders an issue's summary as a single div whose id and CSS class depend on whether the issue
 * may be updated. The builder's issue method sets the entity. build then calls init, which derives
 * a component id from the issue id before the IdComponentTemplate init runs. render passes the
 * base class a callback that calls doRenderEditIssueSummary to write the markup. Because init
 * reads the issue field, issue must be set on the builder before build is called.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.IdComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class EditIssueSummaryTemplate extends IdComponentTemplate {
  private Entity issue;

  protected EditIssueSummaryTemplate() {
  }

  protected void init(final EditIssueSummaryBuilder builder) {
    // Builds the component id from the issue id; for example, an issue with id "ABC-12" gets
    // "editIssueSummary-ABC-12". The id is put on the builder before super.init runs, and a null
    // issue here would fail before any rendering.
    builder.id("editIssueSummary-" + ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    super.init(builder);
  }

  private final void doRenderEditIssueSummary(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if(builderContext == null)
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueSummaryTemplate", "doRenderEditIssueSummary"));

    builderContext.appendIndent();
    builderContext.append("<div");
    // The id "ei_issuesummary" is written only when the issue is accessible for Operation.UPDATE;
    // otherwise the div has no id attribute at all.
    if(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE, issue)) {
      builderContext.append(" id=\"ei_issuesummary\"");
    }

    builderContext.append(" data-issueid=\"");
    // The issue id and the summary are both HTML-escaped, so markup characters in them appear as
    // text.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    builderContext.append("\" class=\"sb-issue-edit-summary ");
    // Repeats the UPDATE check. A non-updatable issue gets the "sb-disabled" class; an updatable
    // one gets an empty string, which leaves only the base class with a trailing space.
    builderContext.append(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE, issue) ? "" : "sb-disabled");
    builderContext.append("\">");
    // Reads the "summary" property with null as its default.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if(builderContext == null)
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueSummaryTemplate", "render"));

    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
        doRenderEditIssueSummary(builderContext, callback);
      }
    });
  }

  public static EditIssueSummaryTemplate build(final Builder builder) {
    EditIssueSummaryTemplate template = (EditIssueSummaryTemplate)builder.template;
    template.init((EditIssueSummaryBuilder)builder);
    return template;
  }

  public static class EditIssueSummaryBuilder extends IdComponentBuilder {
    protected EditIssueSummaryBuilder(final EditIssueSummaryTemplate template) {
      super(template);
    }

    /**
     * Sets the issue on the wrapped template. It must be called before build, because init builds
     * the component id from it.
     */
    public EditIssueSummaryBuilder issue(final Entity value) {
      ((EditIssueSummaryTemplate)template).issue = value;
      return this;
    }

    public static EditIssueSummaryBuilder create() {
      return new EditIssueSummaryBuilder(new EditIssueSummaryTemplate());
    }
  }
}
