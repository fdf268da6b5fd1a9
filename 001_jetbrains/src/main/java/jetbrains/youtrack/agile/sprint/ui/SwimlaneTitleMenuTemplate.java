/*
 * Renders the action dropdown in a swimlane's title as a wrapper div holding up to three icon
 * links: add task, edit and delete. Each link is shown only when the swimlane reports the matching
 * permission or access right, and if none of the three applies nothing is written at all. Link
 * titles come from the localizer bean, looked up in ServiceLocator by name. The add link's title
 * also carries the keyboard shortcut taken from the key container bean. The template is configured
 * through SwimlaneTitleMenuBuilder and build().
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SwimlaneTitleMenuTemplate extends BaseTemplate {
  /**
   * Set by the builder. It must be non-null before rendering, because the guard reads it first.
   */
  private SwimlaneRow swimlane;
  protected SwimlaneTitleMenuTemplate() {
    super();
  }
  protected void init(SwimlaneTitleMenuBuilder builder) {
    super.init(builder);
  }
  private final void doRenderSwimlaneTitleMenu(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SwimlaneTitleMenuTemplate", "doRenderSwimlaneTitleMenu"));
    }
    // The outer guard is the union of the three link conditions, so the wrapper div appears
    // exactly when at least one link will be inside it. For example, a user with only UPDATE gets
    // a div holding just the edit link.
    if (swimlane.hasPermission(Permission.CREATE_ISSUE) || swimlane.isAccessible(Operation.DELETE) || swimlane.isAccessible(Operation.UPDATE)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-swimline-dropdown ");
      // A hidden swimlane marks the dropdown with its own hidden modifier class; the links are
      // still written.
      builderContext.append((swimlane.getHidden() ? "sb-swimline-dropdown_hidden" : ""));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (swimlane.hasPermission(Permission.CREATE_ISSUE)) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" class=\"sb-swimlane-btn sb-add-task-link\" title=\"");
        // The add title is a localized message whose shortcut parameter is filled from the
        // presentation of the NewIssue keystroke. The formatted result is HTML-escaped before it
        // goes into the attribute.
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SwimlaneTitleMenu.Add_Task_{shortcut}", HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation()))));
        builderContext.append("\"><span class=\"sb-add-task-ico font-icon icon-plus\"></span></a>");
        builderContext.appendNewLine();
      }
      // Links are emitted in the order add, edit, delete, whatever order the guard checks the
      // rights in.
      if (swimlane.isAccessible(Operation.UPDATE)) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" class=\"sb-swimlane-btn sb-swimline-edit\" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SwimlaneTitleMenu.Edit")));
        builderContext.append("\"><span class=\"small-edit-ico font-icon icon-pen2\"></span></a>");
        builderContext.appendNewLine();
      }
      if (swimlane.isAccessible(Operation.DELETE)) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" class=\"sb-swimlane-btn sb-swimline-delete\" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SwimlaneTitleMenu.Delete")));
        builderContext.append("\"><span class=\"small-delete-ico font-icon icon-delete\"></span></a>");
        builderContext.appendNewLine();
      }
      // Drops back to the indent raised after the opening div, so the closing tag lines up with
      // it.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SwimlaneTitleMenuTemplate", "render"));
    }
    // The body runs through an anonymous IRenderable passed to the base render, which forwards the
    // caller's callback as inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
        SwimlaneTitleMenuTemplate.this.doRenderSwimlaneTitleMenu(builderContext, callback);
      }
    });
  }
  public static class SwimlaneTitleMenuBuilder extends BaseTemplate.Builder {
    protected SwimlaneTitleMenuBuilder(SwimlaneTitleMenuTemplate template) {
      super(template);
    }
    public SwimlaneTitleMenuTemplate.SwimlaneTitleMenuBuilder swimlane(SwimlaneRow value) {
      ((SwimlaneTitleMenuTemplate)template).swimlane = value;
      return this;
    }
    public static SwimlaneTitleMenuTemplate.SwimlaneTitleMenuBuilder create() {
      return new SwimlaneTitleMenuTemplate.SwimlaneTitleMenuBuilder(new SwimlaneTitleMenuTemplate());
    }
  }
  /**
   * Casts the generic builder back; a builder of another template type fails with
   * ClassCastException.
   */
  public static SwimlaneTitleMenuTemplate build(Builder builder) {
    SwimlaneTitleMenuTemplate template = ((SwimlaneTitleMenuTemplate)builder.template);
    template.init(((SwimlaneTitleMenuBuilder)builder));
    return template;
  }
}
