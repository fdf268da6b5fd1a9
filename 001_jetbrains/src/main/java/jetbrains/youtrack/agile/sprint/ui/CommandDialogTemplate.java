/*
 * Renders the markup for the agile board's command dialog: close and focus anchors, a title, an
 * empty command preview list, a command input, a comment textarea, the action buttons, a group
 * visibility combobox and an empty comment preview area. It uses the same builder pattern as the
 * other templates: CommandDialogBuilder.create() makes a template, sprint(...) sets its only
 * field, build(...) runs init, and render(...) routes through BaseTemplate to
 * doRenderCommandDialog. Text comes from the "localizer" service bean, and shortcut labels come
 * from the "keyContainer" bean, shown for the requesting user's OS and browser. The "Silent apply"
 * button is only rendered for users with the UPDATE_PROJECT permission.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.ComboDataModel;
import jetbrains.youtrack.agile.common.components.ComboboxInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.LabeledInputComponentTemplate;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class CommandDialogTemplate extends BaseTemplate {
  /**
   * Used only to reach the sprint's "agile" entity, which supplies the group list for the
   * visibility combobox; it must be set before render.
   */
  private Entity sprint;

  protected CommandDialogTemplate() {
  }

  protected void init(CommandDialogBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings(value = "unchecked")
  private final void doRenderCommandDialog(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/CommandDialogTemplate", "doRenderCommandDialog"));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"commandDialog\" class=\"jt-dialog commandsDialog\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Both anchors are written empty; they carry only their CSS classes.
    builderContext.append("<a class=\"jt-dialod-focus\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-dialog-close\"></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandDialog.Apply_Command_in_Agile", builderContext, new Object[]{});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-cmd\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"commandList\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p class=\"sb-text-light\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandDialog.Command_Preview_in_agile", builderContext, new Object[]{});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The ordered list is written with no items.
    builderContext.append("<ol id=\"commandsDescriptionOl\"></ol>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"commandFields\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // The help link is the configured help base URL followed by a fixed page name.
    builderContext.append((YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Using+Command+Window"));
    builderContext.append("\" class=\"help floatRight\" target=\"_blank\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label class=\"sb-text-light\" for=\"commandText\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandDialog.Command_for_in_Agile", builderContext, new Object[]{});
    // The span after the label text is written empty.
    builderContext.append(" <span id=\"commandForSpan\" class=\"sb-text\"></span></label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input class=\"jt-input command-query\" id=\"commandText\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label for=\"commentTextArea\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandDialog.Comment_in_Agile", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea class=\"jt-input\" id=\"commentTextArea\"></textarea>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // An empty append between an indent and a newline produces a blank line before the buttons.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-cmd-buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button id=\"applyCommand\" class=\"ring-btn ring-btn_blue\" title=\"");
    // The tooltip takes the ApplyCommand keystroke, rendered for the user's OS and browser and
    // escaped, as its shortcut argument. The whole localized message is then escaped again,
    // because it goes into an attribute.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.Apply_command_{shortcut}_stateless", new Object[]{HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ApplyCommand").getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser()))})));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandDialog.Apply_in_Agile", builderContext, new Object[]{});
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // Resolves the current user to its UserImpl and checks UPDATE_PROJECT, passing the same user
    // as the second argument. Without that permission the silent-apply button is left out and only
    // Apply and Cancel remain.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<button id=\"silentApply\" class=\"ring-btn\" title=\"");
      // The same as the Apply tooltip, but with the SilentApplyCommand keystroke and a message
      // about not sending notifications.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.Apply_command_without_sending_notifications_to_users_{shortcut}_stateless", new Object[]{HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SilentApplyCommand").getPresentation(UserAgentUtil.getUserOS(), UserAgentUtil.getUserBrowser()))})));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("CommandDialog.Silent_Apply_in_Agile", builderContext, new Object[]{});
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<button id=\"cancelCommand\" class=\"ring-btn\">");
    // Unlike the other button labels, Cancel uses a shared General key. Its text is fetched as a
    // string and escaped, not streamed into the context.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-cmd-visibility\">");
    // Nests a labeled combobox inside this div. Its data model lists the groups from the sprint
    // agile's getSortedGroupsForVisibility, and the label function reads each group's "name"
    // property, with the locale's all-users group name as the third argument. That same name is
    // the combobox's empty value. The field is named "commentVisibleForGroup", and its label is
    // placed beside the input rather than above it.
    include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.sprint, "agile"), "Agile")).getSortedGroupsForVisibility(AssociationSemantics.getToOne(this.sprint, "agile")), new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity ug) {
        return (String) PrimitiveAssociationSemantics.<String>get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    }).emptyValue(UserGroupImpl.getAllUsersGroupNameInLocale())).name("commentVisibleForGroup"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandDialog.Visible_for_Group_in_Agile", new Object[]{})).lableOnTop(false)), builderContext);
    // Closes the visibility div on the same line as the nested component's output; no indent
    // change happens around it.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // These two empty appends produce two blank lines before the preview area.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The comment preview div is written empty.
    builderContext.append("<div id=\"commentPreviewDiv\" class=\"comment-preview sb-cmd-preview\"></div>");
    builderContext.appendNewLine();
    // The first decrease closes the sb-cmd level and the second closes the dialog level, bringing
    // the indent back to where it started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Passes BaseTemplate a callback that renders the dialog. The caller's callback is forwarded as
   * the inheritor argument.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/CommandDialogTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderCommandDialog(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template and runs init; passing a builder not made by
   * CommandDialogBuilder.create() throws ClassCastException.
   */
  public static CommandDialogTemplate build(BaseTemplate.Builder builder) {
    CommandDialogTemplate template = (CommandDialogTemplate) builder.template;
    template.init((CommandDialogBuilder) builder);
    return template;
  }

  /**
   * Wraps one new template per create() call. Setters write its fields directly.
   */
  public static class CommandDialogBuilder extends BaseTemplate.Builder {
    protected CommandDialogBuilder(CommandDialogTemplate template) {
      super(template);
    }

    /**
     * Stores the sprint entity on the template and returns the builder for chaining.
     */
    public CommandDialogTemplate.CommandDialogBuilder sprint(Entity value) {
      ((CommandDialogTemplate) this.template).sprint = value;
      return this;
    }

    public static CommandDialogTemplate.CommandDialogBuilder create() {
      return new CommandDialogTemplate.CommandDialogBuilder(new CommandDialogTemplate());
    }
  }
}
