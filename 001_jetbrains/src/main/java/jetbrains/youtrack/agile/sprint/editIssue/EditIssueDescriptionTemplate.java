/*
 * Renders the issue description area of the edit panel as a div whose id attribute carries the
 * issue id and whose body is produced by EditIssueDescriptionWikiTemplate. It extends
 * IdComponentTemplate, and init() puts a component id derived from the issue onto the builder
 * before the base init runs. This makes the issue entity a precondition of build(), not just of
 * render(). The div gets an extra disabled class when the current user lacks UPDATE access to the
 * issue.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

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

public class EditIssueDescriptionTemplate extends IdComponentTemplate {
  /**
   * Unlike the sibling templates, this holds the raw issue Entity rather than an EditIssue.
   */
  private Entity issue;

  protected EditIssueDescriptionTemplate() {
  }

  /**
   * Reads the issue field, so EditIssueDescriptionBuilder.issue() must be called before build();
   * otherwise this dereferences a null entity. The id is composed before super.init, so the base
   * class sees it. For example, if getId returns "P-7", the component id is
   * "editIssueDescription-P-7".
   */
  protected void init(EditIssueDescriptionBuilder builder) {
    builder.id("editIssueDescription-" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    super.init(builder);
  }

  private final void doRenderEditIssueDescription(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueDescriptionTemplate", "doRenderEditIssueDescription"));
    }
    builderContext.appendIndent();
    builderContext.append("<div data-issueid=\"");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    builderContext.append("\" id=\"editIssueDescriptionWiki\" class=\"sb-issue-edit-description username-suggest accept-wikified-image ");
    // When isAccessible(Operation.UPDATE) is false, " sb-disabled" is appended to the class list.
    // Otherwise nothing is added.
    builderContext.append(!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE, issue)) ? " sb-disabled" : "");
    builderContext.append("\">");
    // The wiki body is produced by EditIssueDescriptionWikiTemplate from the same issue entity and
    // is written inside this div before it closes.
    include(EditIssueDescriptionWikiTemplate.build(EditIssueDescriptionWikiTemplate.EditIssueDescriptionWikiBuilder.create().issue(issue)), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueDescriptionTemplate", "render"));
    }
    // Routes rendering through the IdComponentTemplate base, with the description body supplied as
    // an IRenderable.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderEditIssueDescription(builderContext, callback);
      }
    });
  }

  public static EditIssueDescriptionTemplate build(BaseTemplate.Builder builder) {
    EditIssueDescriptionTemplate t = (EditIssueDescriptionTemplate) builder.template;
    t.init((EditIssueDescriptionBuilder) builder);
    return t;
  }

  /**
   * Builds on IdComponentBuilder, which is what allows init() to call id() on it.
   */
  public static class EditIssueDescriptionBuilder extends IdComponentBuilder {
    protected EditIssueDescriptionBuilder(EditIssueDescriptionTemplate template) {
      super(template);
    }

    public EditIssueDescriptionBuilder issue(Entity v) {
      ((EditIssueDescriptionTemplate) template).issue = v;
      return this;
    }

    public static EditIssueDescriptionBuilder create() {
      return new EditIssueDescriptionBuilder(new EditIssueDescriptionTemplate());
    }
  }
}
