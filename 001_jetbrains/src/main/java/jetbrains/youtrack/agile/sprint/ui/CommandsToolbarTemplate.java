/*
 * Renders the sprint board's issue command toolbar as HTML into a TemplateBuilderContext, but only
 * when the current user has command access to the projects of the agile board set on the template.
 * A caller gets a builder from CommandsToolbarBuilder.create(), sets the board and the issue
 * actions on it, and passes it to build(), which initializes and returns the template. render()
 * then hands doRenderCommandsToolbar to BaseTemplate.render as the body to draw. The markup has
 * three button groups: assign and comment; then attach, link and tag; then a commands menu whose
 * entries come from the supplied actions and from configured keystrokes.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.IssueAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class CommandsToolbarTemplate extends BaseTemplate {
  /**
   * The agile board entity whose projects decide whether the toolbar is drawn at all; it is set
   * through setAgile and dereferenced on every render, so it must be set before render is called.
   */
  private Entity agile;
  /**
   * Issue actions listed at the top of the commands menu; set through the builder's actions() and
   * read only while the commands group is drawn.
   */
  private Iterable<IssueAction> actions;

  /**
   * Protected so that instances come from CommandsToolbarBuilder.create(), which pairs each
   * template with the builder that fills its fields.
   */
  protected CommandsToolbarTemplate() {
  }

  /**
   * Delegates to BaseTemplate.init; build() calls it with the same builder whose setters wrote
   * this template's fields.
   */
  protected void init(CommandsToolbarBuilder builder) {
    super.init(builder);
  }

  /**
   * Emits the whole toolbar or nothing: every append sits inside the access check, so a user
   * without command access gets empty output. Each increaseIndent is matched by a decreaseIndent
   * before the group's closing tag, so the context's indent level is the same afterwards as
   * before.
   */
  private final void doRenderCommandsToolbar(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/CommandsToolbarTemplate", "doRenderCommandsToolbar"));
    }
    // The current user resident is resolved to its User persistent class and asked whether it may
    // run commands on the projects that the Agile persistent class returns for the agile field.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getProjects(agile), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-btn-group\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button id=\"assignMenu\" class=\"ring-btn btn_wide\"><span class=\"sb-toolbar-ico sb-assign-ico font-icon icon-user\"></span><span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down yt-icon_caret-down_intended\"></span></button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // localizedMsgForStatelessTemplateContent is given the builder context and writes the
      // message itself, whereas localizedMsg elsewhere returns text that is passed through
      // HtmlStringUtil.html and then appended.
      builderContext.append("<ul class=\"jt-menu\"><li><a href=\"javascript:void(0)\" id=\"assignToMe\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandsToolbar.Assign_to_me", builderContext, new Object[0]);
      builderContext.append("</a></li><li class=\"jt-menu-\"><a href=\"javascript:void(0)\" id=\"assignToUser\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandsToolbar.Assign_to", builderContext, new Object[0]);
      builderContext.append("</a></li></ul>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button id=\"commentIssue\" class=\"ring-btn btn_wide\"><span class=\"sb-toolbar-ico sb-comment-ico font-icon icon-comment\"></span></button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      // Second group: attach dropdown, link dropdown and tag button, with the attach button's icon
      // spans nested one indent level deeper.
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-btn-group\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button id=\"attachMenu\" class=\"ring-btn btn_wide\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-toolbar-ico sb-attach-ico font-icon icon-paper-clip ring-btn-group__last\"></span><span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down yt-icon_caret-down_intended\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\"><li><a class=\"yt-attach yt-attach_file\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File", new Object[]{})));
      builderContext.append("&nbsp;<span class=\"sb-text-light\">");
      // The AddFile keystroke presentation goes in as an argument of the add_file_shortcut
      // message, so the shortcut text ends up inside the localized string instead of being
      // appended after it.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbar.{add_file_shortcut}", new Object[]{HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation())})));
      builderContext.append("</span></a></li><li><a class=\"yt-attach yt-attach_file-securely\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File_Securely", new Object[]{})));
      builderContext.append("</a></li>");
      // The attach menu branches on canUseApplet. When true it offers screenshot, clipboard with
      // preview and clipboard without preview, each labelled with its own hotkey text. Otherwise
      // it offers a single attach-and-edit entry labelled with the PasteFromClipboard keystroke.
      if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet()) {
        builderContext.append("<li><a class=\"yt-attach yt-attach_screenshot\" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Screenshot", new Object[]{})));
        builderContext.append("&nbsp;<span class=\"sb-text-light\">(");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation()));
        builderContext.append(")</span></a></li><li><a href=\"javascript:void(0)\" class=\"yt-attach yt-attach_clipboard\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Image_from_Clipboard", new Object[]{})));
        builderContext.append("&nbsp;<span class=\"sb-text-light\">(");
        builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).pasteHotkeyWithPreviewRepresentation()));
        builderContext.append(")</span></a></li><li><a class=\"yt-attach yt-attach_clipboard-no-preview\" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Image_from_Clipboard_Without_Preview", new Object[]{})));
        builderContext.append("&nbsp;<span class=\"sb-text-light\">(");
        builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).pasteHotkeyRepresentation()));
        builderContext.append(")</span></a></li>");
      } else {
        builderContext.append("<li><a href=\"javascript:void(0)\" class=\"yt-attach yt-attach_clipboard\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_Image_and_Edit", new Object[]{})));
        builderContext.append("&nbsp;<span class=\"sb-text-light\">(");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation()));
        builderContext.append(")</span></a></li>");
      }
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button id=\"linkMenu\" class=\"ring-btn btn_wide\"><span class=\"sb-toolbar-ico sb-link-ico font-icon icon-link-2\"></span><span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down yt-icon_caret-down_intended\"></span></button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
      // One menu entry per link role returned by IssueLinkPrototypeImpl.getLinkRoles(), in the
      // order returned; an empty result leaves an empty list under the link button.
      for (String role : IssueLinkPrototypeImpl.getLinkRoles()) {
        builderContext.appendIndent();
        builderContext.append("<li><a href=\"javascript:void(0)\" class=\"sb-link-issue\">");
        builderContext.append(HtmlStringUtil.html(role));
        builderContext.append("</a></li>");
        builderContext.appendNewLine();
      }
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button id=\"tagIssue\" class=\"ring-btn btn_wide\"><span class=\"sb-toolbar-ico sb-tag-ico font-icon icon-tag\"></span></button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

      // Third group: the commands menu, styled as the last button of its group.
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-btn-group btn-group_l\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button id=\"commandsMenu\" class=\"ring-btn ring-btn-group__last btn_wide\"><span class=\"sb-toolbar-ico sb-cmd-ico font-icon icon-command-window\"></span><span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down yt-icon_caret-down_intended\"></span></button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
      // The Actions separator, the action entries and the Command Dialog separator appear only
      // when actions is non-empty; otherwise the menu starts directly with the open-command-dialog
      // entry.
      if (Sequence.fromIterable(actions).isNotEmpty()) {
        builderContext.append("<li class=\"jt-menu-separator\"><span>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandsToolbar.Actions", builderContext, new Object[0]);
        builderContext.append("</span></li>");
        for (IssueAction action : actions) {
          builderContext.appendIndent();
          // Each action becomes an entry whose actionCommand attribute is the text "action "
          // followed by the action name, while its description is the visible label. For example,
          // an action named close yields actionCommand="action close".
          builderContext.append("<li><a href=\"javascript:void(0)\" class=\"sb-apply-action\" actionCommand=\"");
          builderContext.append(HtmlStringUtil.html("action " + action.getName()));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(action.getDescription()));
          builderContext.append("</a></li>");
          builderContext.appendNewLine();
        }
        builderContext.append("<li class=\"jt-menu-separator\"><span>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandsToolbar.Command_Dialog", builderContext, new Object[0]);
        builderContext.append("</span></li>");
      }
      // These two entries are written whenever the toolbar is: open the command dialog, labelled
      // with the CommandDialog keystroke, and repeat the last command, labelled with the
      // RepeatLastCommand keystroke.
      builderContext.append("<li><a id=\"showCommandDialog\" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandsToolbar.Open_Command_Dialog", builderContext, new Object[0]);
      builderContext.append("&hellip;<span class=\"sb-text-light\">(");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation()));
      builderContext.append(")</span></a></li><li><a id=\"repeatLastCommand\" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandsToolbar.Repeat_Last_Command", builderContext, new Object[0]);
      builderContext.append("<span class=\"sb-text-light\">(");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("RepeatLastCommand").getPresentation()));
      builderContext.append(")</span></a></li></ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Passes BaseTemplate.render an anonymous IRenderable whose body draws this toolbar, forwarding
   * the callback given here to doRenderCommandsToolbar as its inheritor argument.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/CommandsToolbarTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderCommandsToolbar(builderContext, callback);
      }
    });
  }

  /**
   * Casts both the builder's template and the builder itself, so it needs a builder made by
   * CommandsToolbarBuilder.create(); a builder of another type fails with ClassCastException.
   */
  public static CommandsToolbarTemplate build(BaseTemplate.Builder builder) {
    CommandsToolbarTemplate template = (CommandsToolbarTemplate) builder.template;
    template.init((CommandsToolbarBuilder) builder);
    return template;
  }


  /**
   * Fluent builder whose setters write straight into the template it wraps and return the builder
   * itself for chaining.
   */
  public static class CommandsToolbarBuilder extends BaseTemplate.Builder {
    protected CommandsToolbarBuilder(CommandsToolbarTemplate template) {
      super(template);
    }

    public CommandsToolbarBuilder setAgile(Entity value) {
      ((CommandsToolbarTemplate) this.template).agile = value;
      return this;
    }

    public CommandsToolbarBuilder actions(Iterable<IssueAction> value) {
      ((CommandsToolbarTemplate) this.template).actions = value;
      return this;
    }

    /**
     * Creates a fresh template and a builder bound to it; each call yields an independent pair.
     */
    public static CommandsToolbarBuilder create() {
      return new CommandsToolbarBuilder(new CommandsToolbarTemplate());
    }
  }
}
