/*
 * Renders the dropdown half of an attach button: an anchor that toggles the menu, a list of attach
 * actions, and an inline script that turns the anchor into a menu. Callers get an instance through
 * AddFileCommandBuilder.create(), may set configurationClass, then pass the builder to build(),
 * which runs init and returns the wrapped template. render hands the base class a callback that
 * writes the markup. The secure-file and clipboard entries are always listed, while the screenshot
 * and no-preview clipboard entries appear only when imageAttachmentUtils reports that the applet
 * can be used.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class AddFileCommandTemplate extends BaseTemplate {
  /**
   * Extra CSS class appended, without HTML escaping, to the class attribute of every menu link. It
   * is written only through the builder and defaults to empty, which leaves a trailing space
   * inside the attribute.
   */
  public String configurationClass = "";

  protected AddFileCommandTemplate() {
  }

  protected void init(AddFileCommandTemplate.AddFileCommandBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the markup in a fixed order: toggle anchor, list, then script. Each nested element is
   * wrapped in increaseIndent/decreaseIndent, and these calls must stay paired or all later output
   * is indented wrongly. callback is accepted but not used here.
   */
  private final void doRenderAddFileCommand(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/AddFileCommandTemplate", "doRenderAddFileCommand"));
    }
    builderContext.appendIndent();
    // The id editIssueAttachMenu is the selector the closing script looks up, so renaming it means
    // changing the script string too.
    builderContext.append("<a id=\"editIssueAttachMenu\" class=\"sb-btn-light sb-toolbar-btn-last sb-border-right3 sb-issue-edit-attach-btn-r\"><span class=\"sb-menu-arrow\"></span></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // The secure-file entry has no condition, so the menu is never empty.
        builderContext.append("<a href=\"javascript:void(0)\" class=\"yt-attach_file-securely ");
        builderContext.append(configurationClass);
        builderContext.append("\">");
        // The label is looked up through the localizer bean and HTML-escaped before it is
        // appended, unlike configurationClass.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File_Securely", new Object[0])));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Only with applet support is the screenshot entry rendered; the same check is made again,
    // through a fresh bean lookup, for the clipboard label and the no-preview entry.
    if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" class=\"yt-attach_screenshot ");
        builderContext.append(configurationClass);
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Screenshot", new Object[0])));
        builderContext.append("<span class=\"sb-text-light\">");
        // The TakeScreenshot key presentation is escaped and then used as the message argument,
        // and the formatted message is escaped once more as a whole.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditIssueAttachments.{take_screenshot_shortcut}", new Object[]{HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation())})));
        builderContext.append("</span></a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<a href=\"javascript:void(0)\" class=\"yt-attach_clipboard ");
      builderContext.append(configurationClass);
      builderContext.append("\">");
      // The clipboard entry is always present but its label changes: Image_from_Clipboard when the
      // applet is usable, otherwise Attach_Image_and_Edit.
      builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet() ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Image_from_Clipboard", new Object[0]) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_Image_and_Edit", new Object[0])));
      builderContext.append("<span class=\"sb-text-light\">");
      // The hint wraps the PasteFromClipboard presentation in a leading space and parentheses, so
      // a presentation P is shown as " (P)".
      builderContext.append(HtmlStringUtil.html(" (" + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation() + ")"));
      builderContext.append("</span></a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" class=\"yt-attach_clipboard-no-preview ");
        builderContext.append(configurationClass);
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Image_from_Clipboard_Without_Preview", new Object[0])));
        builderContext.append("<span class=\"sb-text-light\">");
        // This hint comes from pasteHotkeyRepresentation on imageAttachmentUtils, not from the key
        // container used by the entry above.
        builderContext.append(HtmlStringUtil.html(" (" + ((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).pasteHotkeyRepresentation() + ")"));
        builderContext.append("</span></a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Closes the list indent opened before the first item.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    // No newline is written after the opening script tag, so the ready handler starts on the same
    // line.
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      // A jQuery ready handler wraps the toggle anchor in a Webr.component.Menu once the page has
      // loaded.
      builderContext.append("new Webr.component.Menu($(\"#editIssueAttachMenu\"), true, true);");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string followed by a newline ends the output with a blank line.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Passes the base render an anonymous IRenderable that ignores its own second argument and
   * forwards the outer callback to doRenderAddFileCommand, so the body is written whenever the
   * base class invokes it.
   */
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/AddFileCommandTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderAddFileCommand(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be an AddFileCommandBuilder or the cast throws ClassCastException. The
   * returned object is the instance the builder already holds, so building twice from one builder
   * returns the same template.
   */
  public static AddFileCommandTemplate build(BaseTemplate.Builder builder) {
    AddFileCommandTemplate template = (AddFileCommandTemplate) ((AddFileCommandTemplate.AddFileCommandBuilder) builder).template;
    template.init((AddFileCommandTemplate.AddFileCommandBuilder) builder);
    return template;
  }

  public static class AddFileCommandBuilder extends BaseTemplate.Builder {

    protected AddFileCommandBuilder(AddFileCommandTemplate template) {
      super(template);
    }

    /**
     * Sets configurationClass on the wrapped template and returns this for chaining; a second call
     * overwrites the first value.
     */
    public AddFileCommandTemplate.AddFileCommandBuilder configurationClass(String value) {
      ((AddFileCommandTemplate) template).configurationClass = value;
      return this;
    }


    /**
     * Each call wraps a new template, so separate menus do not share configurationClass.
     */
    public static AddFileCommandTemplate.AddFileCommandBuilder create() {
      AddFileCommandTemplate.AddFileCommandBuilder builder = new AddFileCommandTemplate.AddFileCommandBuilder(new AddFileCommandTemplate());
      return builder;
    }
  }
}
