/*
 * Renders a help box with a create-task link, a hint that shows the new-issue keyboard shortcut,
 * and a description line, or renders nothing when visible is false. It uses the same builder flow
 * as the other board templates: NewTaskBuilder.create() makes the template, visible(...) sets the
 * flag, build() runs init and returns that template, and render routes the base class through
 * doRenderNewTask. OrphansTemplate includes it in the first column cell of the orphans row.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class NewTaskTemplate extends BaseTemplate {
  /**
   * Defaults to true, so a builder that never calls visible(...) still renders the box.
   */
  private boolean visible = true;

  protected NewTaskTemplate() {
  }

  protected void init(NewTaskBuilder builder) {
    super.init(builder);
  }

  private final void doRenderNewTask(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/NewTaskTemplate", "doRenderNewTask"));
    }
    // When the flag is false nothing is appended, so the enclosing cell gets no help box and no
    // extra whitespace.
    if (visible) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-add-task-help-box\">");
      builderContext.appendNewLine();
      // Raised once here and lowered once before the closing div, which leaves the indent level
      // unchanged afterwards.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a href=\"javascript:void(0)\" class=\"sb-add-task-link\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("NewTask.Create_new_task", builderContext, new Object[0]);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-text-light\">");
      // Unlike the other messages, this one is returned by localizedMsg and then appended. The key
      // presentation is escaped before it is substituted as the single argument, and the finished
      // message is escaped as a whole.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewTask.{new_issue}", new Object[]{HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation())})));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-add-task-descr\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("NewTask.New_task_will_be_created_in_this_column", builderContext, new Object[0]);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/NewTaskTemplate", "render"));
    }
    // The base class decides when to call the anonymous IRenderable. The caller's callback reaches
    // doRenderNewTask as the inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        NewTaskTemplate.this.doRenderNewTask(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder to NewTaskBuilder and returns the template it already holds, after init.
   */
  public static NewTaskTemplate build(BaseTemplate.Builder builder) {
    NewTaskTemplate template = (NewTaskTemplate)builder.template;
    template.init((NewTaskBuilder)builder);
    return template;
  }

  public static class NewTaskBuilder extends BaseTemplate.Builder {
    protected NewTaskBuilder(NewTaskTemplate template) {
      super(template);
    }

    /**
     * Sets the flag directly on the held template and returns the builder for chaining.
     */
    public NewTaskBuilder visible(boolean value) {
      ((NewTaskTemplate)template).visible = value;
      return this;
    }

    public static NewTaskBuilder create() {
      return new NewTaskBuilder(new NewTaskTemplate());
    }
  }
}
