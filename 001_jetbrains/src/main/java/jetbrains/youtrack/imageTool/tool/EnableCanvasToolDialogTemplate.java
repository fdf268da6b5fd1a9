/*
 * Renders a fixed dialog with the id enableCanvasToolDialog. Using localized messages, it states
 * that the screenshot applet is deprecated, links to documentation, lists three screenshot steps,
 * and offers a do-not-ask-again checkbox and two buttons. It then emits a script that creates
 * EnableCanvasToolDialog once the page is ready. The template has no fields of its own; all
 * variable content comes from the localizer and the imageAttachmentUtils service, which also
 * decides which text the second step shows. Instances come from
 * EnableCanvasToolDialogBuilder.create() passed to build(). AttachFileActionsTemplate includes
 * this dialog when the canvas flag is on, appletOnly is false and imageToolVariantIsUndefined() is
 * true.
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.LabeledCheckboxComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

@SuppressWarnings("UnnecessaryStringEscape")
public class EnableCanvasToolDialogTemplate extends BaseTemplate {
  @SuppressWarnings("SpellCheckingInspection")
  protected EnableCanvasToolDialogTemplate() {
  }

  @SuppressWarnings("SpellCheckingInspection")
  protected void init(EnableCanvasToolDialogBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings("UnnecessaryStringEscape")
  private final void doRenderEnableCanvasToolDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/tool/EnableCanvasToolDialogTemplate", "doRenderEnableCanvasToolDialog"));
    }
    // Each increaseIndent below is matched by a later decreaseIndent, so after the dialog's
    // closing div the indent level is back where it started. Adding or removing a nesting level
    // needs both calls, or all later output shifts.
    builderContext.appendIndent();
    builderContext.append("<div id=\"enableCanvasToolDialog\" class=\"jt-dialog\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This left-aligned wrapper holds the title, the text blocks, the list and the checkbox. It
    // closes before the button panel, which therefore sits directly inside the outer panel
    // content.
    builderContext.append("<div style=\"text-align: left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-title\">");
    // The title is fetched with localizedMsg as a string and escaped with HtmlStringUtil.html. The
    // body texts below are instead written straight into builderContext by
    // localizedMsgForStatelessTemplateContent.
    builderContext.append(HtmlStringUtil.html(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("youtrack.user.profile.checkbox.no_applet")));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.Screenshot_Applet_is_deprecated_and_will_be_removed_in_future", builderContext);
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // The documentation URL is HTML-escaped before it goes between the href quotes, and
    // target="_blank" opens it in a new browsing context.
    builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) (ServiceLocator.getBean("imageAttachmentUtils"))).getLinkToDocumentation()));
    builderContext.append("\" target=\"_blank\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.Read_more", builderContext);
    builderContext.appendIndent();
    // The entity makes a literal ">" appear after the read-more text instead of being parsed as
    // markup.
    builderContext.append("&gt;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.We_are_highly_recommend_you_to_disable_it_now_and_use_the_following_workflow", builderContext);
    builderContext.appendIndent();
    // Only the "to disable it now" message is bold; the texts written before and after it are
    // outside the b element.
    builderContext.append("<b>");
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.to_disable_it_now", builderContext);
    builderContext.append("</b>");
    builderContext.appendNewLine();
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.and_use_the_new_YouTrack_Image_Editor:", builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.Make_a_screenshot_usind_the_standard_system_tool", builderContext);
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-text-light\">");
    // The system screenshot hotkey string is escaped and shown in a light span after the first
    // step's text.
    builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) (ServiceLocator.getBean("imageAttachmentUtils"))).systemScreenshotHotKey()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Example: when isWebkitPaste() is true, the second step shows the paste message followed by
    // the escaped paste hotkey in a light span. When it is false, only the drag-and-drop message
    // is written, with no hotkey span.
    if (((ImageAttachmentUtils) (ServiceLocator.getBean("imageAttachmentUtils"))).isWebkitPaste()) {
      (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.Paste_image_into_the_issue", builderContext);
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-text-light\">");
      builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) (ServiceLocator.getBean("imageAttachmentUtils"))).pasteHotkeyRepresentation()));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    } else {
      (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.Drag_Drop_image_into_the_issue", builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The third step is written inline inside its li, with no indent or newline changes, unlike
    // the first two items.
    builderContext.append("<li>");
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.If_necessary_edit_using_YouTrack_Image_Editor", builderContext);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    // The checkbox is named enableCanvasToolRemember and starts with the value "false". Its label
    // is a plain localized string handed to LabeledCheckboxComponentTemplate. The component is
    // written between the div tags with no indent or newline of its own.
    include(LabeledCheckboxComponentTemplate.build(LabeledCheckboxComponentTemplate.LabeledCheckboxComponentBuilder.create().label(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("EnableCanvasToolDialog.Skip_disabling_applet_and_do_not_ask_again_(not_recommended)")).value("false").name("enableCanvasToolRemember")), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The button panel sits inside the outer panel content but outside the left-aligned wrapper,
    // and it carries its own text-align: right.
    builderContext.append("<div class=\"jt-btn-panel\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.You_can_change_your_choice_in_your_profile", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The ids enableCanvasToolDialog, enableCanvasToolCancel and enableCanvasToolSubmit are fixed
    // literals, so rendering this template twice on one page would duplicate them.
    builderContext.append("<button class=\"sb-btn-default\" id=\"enableCanvasToolCancel\">");
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.Use_applet", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button class=\"sb-btn-submit\" id=\"enableCanvasToolSubmit\">");
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("EnableCanvasToolDialog.Agree_and_disable", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // jQuery's $(function ...) shorthand defers the constructor until the DOM is ready, so the
    // markup emitted above exists when EnableCanvasToolDialog is created.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new EnableCanvasToolDialog();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @SuppressWarnings("UnnecessaryStringEscape")
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/tool/EnableCanvasToolDialogTemplate", "render"));
    }
    // The wrapper drops the IRenderable it receives and forwards the callback captured here to the
    // private body.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        EnableCanvasToolDialogTemplate.this.doRenderEnableCanvasToolDialog(builderContext, callback);
      }
    });
  }

  @SuppressWarnings("SpellCheckingInspection")
  public static EnableCanvasToolDialogTemplate build(Builder builder) {
    // The builder's template is cast to this class; a builder for another template fails with
    // ClassCastException.
    EnableCanvasToolDialogTemplate template = ((EnableCanvasToolDialogTemplate) (builder.template));
    template.init(((EnableCanvasToolDialogBuilder) (builder)));
    return template;
  }

  public static class EnableCanvasToolDialogBuilder extends Builder {
    protected EnableCanvasToolDialogBuilder(EnableCanvasToolDialogTemplate template) {
      super(template);
    }

    public static EnableCanvasToolDialogBuilder create() {
      // The builder has no setters, so create() followed by build() is the whole setup, and each
      // create() gives a new template.
      return new EnableCanvasToolDialogBuilder(new EnableCanvasToolDialogTemplate());
    }
  }
}
