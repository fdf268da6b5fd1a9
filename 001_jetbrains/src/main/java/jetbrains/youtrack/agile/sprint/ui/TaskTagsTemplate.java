/*
 * Renders each explicit tag of an issue as a tag chip. A caller builds it with
 * TaskTagsBuilder.create().issue(...), passes the builder to build, and calls render, which runs
 * doRenderTaskTags through BaseTemplate. For each tag it writes a span styled with the tag's CSS
 * class, then a delete anchor only when the current resident may tag or untag this issue with that
 * tag, and then the tag name. An issue with no explicit tags produces no output.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class TaskTagsTemplate extends BaseTemplate {
  /**
   * The issue entity whose tags are shown. It must be set through TaskTagsBuilder.issue before
   * rendering.
   */
  private Entity issue;

  protected TaskTagsTemplate() {
  }

  protected void init(TaskTagsTemplate.TaskTagsBuilder builder) {
    super.init(builder);
  }

  private final void doRenderTaskTags(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/TaskTagsTemplate", "doRenderTaskTags"));
    }
    // Tags are read through the Issue persistent class, and only explicit tags are included. Chips
    // are written in the order the tags are returned.
    for (Entity tag : ((IssueImpl)DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getExplicitTags(this.issue)) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"yt-tag sb-tag ");
      builderContext.append(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Permission is checked separately for each tag against the current resident, so one chip
      // may show a delete anchor while another does not.
      if (IssueTagImpl.canTagUntagIssue(issue, tag, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a class=\"yt-tag__delete ");
        builderContext.append(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append("\" data-id=\"");
        // The data-id attribute carries the escaped tag id. The inline handler receives the anchor
        // element itself, so the handler reads this attribute from the same element.
        builderContext.append(HtmlStringUtil.html(tag.getId()));
        builderContext.append("\" onclick=\"agile.Sprint.removeTagFromTask(this);\">&times;</a>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<span class=\"yt-tag__link\" title=\"");
      // A tag with no name falls back to IssueFolderImpl.getNullName(). The name is read twice,
      // once for the tooltip and once for the text, and both values are escaped.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // Lowers the indent raised after the outer span opened, so the closing span lines up with
      // it.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }

  }

  /**
   * Wraps the body in an IRenderable for BaseTemplate and passes the caller's callback on as the
   * inheritor argument.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/TaskTagsTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderTaskTags(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template to this class, so a builder from another template type throws
   * ClassCastException.
   */
  public static TaskTagsTemplate build(BaseTemplate.Builder builder) {
    TaskTagsTemplate template = (TaskTagsTemplate)builder.template;
    template.init((TaskTagsTemplate.TaskTagsBuilder)builder);
    return template;
  }

  /**
   * create pairs each builder with a fresh template, and issue writes into it and returns the
   * builder for chaining.
   */
  public static class TaskTagsBuilder extends BaseTemplate.Builder {
    protected TaskTagsBuilder(TaskTagsTemplate template) {
      super(template);
    }

    public TaskTagsTemplate.TaskTagsBuilder issue(Entity value) {
      ((TaskTagsTemplate)this.template).issue = value;
      return this;
    }

    public static TaskTagsTemplate.TaskTagsBuilder create() {
      return new TaskTagsTemplate.TaskTagsBuilder(new TaskTagsTemplate());
    }
  }
}
