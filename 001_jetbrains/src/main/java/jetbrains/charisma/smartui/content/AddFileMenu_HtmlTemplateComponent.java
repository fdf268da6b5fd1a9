/*
 * Renders the attach-file dropdown as HTML: a toggle button, a list of action links, and a
 * JavaScript block that registers the menu with CommandToolbarGuard and attaches a tooltip. Each
 * link carries its FileAction in the p0 attribute, and all links share the "fileItem" ref path, so
 * the action value is what tells them apart. The template parameter allowRegularUiUpdate switches
 * the CSS classes between two button styles. renderTemplate unboxes that parameter directly, so it
 * relies on the false default that onEnter stores when the key is missing. setVisible later sends
 * a script that finds the same menu by the widget id of "addFileMenu" and shows or hides it on the
 * client.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddFileMenu_HtmlTemplateComponent extends TemplateComponent {

  public AddFileMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refPrefix, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refPrefix, templateParameters);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refPrefix) {
    super(null, parentTemplateComponent, refPrefix);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String refPrefix, Map<String, Object> templateParameters) {
    super(templateActionController, null, refPrefix, templateParameters);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refPrefix, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refPrefix, templateParameters);
  }

  /**
   * The two parameter-only constructors pass no controller and no parent, and use the fixed ref
   * prefix "AddFileMenu". The other constructors take the prefix from the caller.
   */
  public AddFileMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddFileMenu", templateParameters);
  }

  public AddFileMenu_HtmlTemplateComponent() {
    super(null, null, "AddFileMenu");
  }

  /**
   * Only an absent or null value is replaced; an explicit true or false passed by the caller is
   * kept. Without this default, each (Boolean) cast-and-unbox in renderTemplate would throw a
   * NullPointerException when the caller omits the parameter.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) getTemplateParameters().put("allowRegularUiUpdate", false);
  }

  /**
   * Output is built line by line through builderContext: appendIndent, then append, then
   * appendNewLine. Each increaseIndent is paired with a later decreaseIndent, so nesting depth in
   * the output follows the HTML nesting. Unbalanced pairs would shift the indentation of
   * everything rendered after this template.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The cn attribute holds the component's ref path for "addFileMenu". The script block below
    // resolves that same name through TemplateComponent.getWidget to find the menu on the client.
    builderContext.append("<button" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("addFileMenu") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFileMenu"))) + "\"");
    // The flag picks two of four optional classes, and the unused slots become empty strings. With
    // allowRegularUiUpdate true the value is "jt-menu-button attach-wrapper__action
    // attach-wrapper__action_btn  ", with trailing spaces. With false it is "jt-menu-button
    // ring-btn btn_wide". The data-toggle-onclick and data-open-left attributes are the same in
    // both cases.
    builderContext.append(" class=\"jt-menu-button " + ((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) ? "attach-wrapper__action" : "") + " " + ((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) ? "attach-wrapper__action_btn" : "") + " " + (((!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) ? "ring-btn" : "") + " " + (((!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) ? "btn_wide" : "") + "\" data-toggle-onclick=\"true\" data-open-left=\"true\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The icon gets the extra attach-wrapper__action_icon class only in the true style.
    builderContext.append("<span class=\"sb-toolbar-ico sb-attach-ico font-icon icon-paper-clip " + ((((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) ? "attach-wrapper__action_icon" : "") + "\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The caret gets yt-icon_caret-down only in the false style; the two styles use opposite
    // conditions here and on the icon above.
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down " + (((!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")))) ? "yt-icon_caret-down" : "") + "\"></span>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The list is emitted after the closing button tag, as its sibling rather than its child.
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    // p0 is the FileAction turned into text by the typeConvertManager bean and HTML-escaped. The
    // id passes the same action as an extra argument to checkId, so links that share the
    // "fileItem" name still get distinct ids.
    builderContext.append("<a" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("fileItem") + "\"" + " p0=\"" + HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(FileAction.UPLOAD_FILE)) + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.UPLOAD_FILE)) + "\"");
    builderContext.append(" class=\"yt-attach yt-attach_file\"");
    // href javascript:void(0) keeps a click from navigating, so the link only acts through script
    // handlers.
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File")));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"lightText\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The shortcut hint is the presentation of the "AddFile" keystroke from the keyContainer bean,
    // HTML-escaped and shown in parentheses after a non-breaking space.
    builderContext.append("&nbsp;(" + HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation()) + ")");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Second link, with the same structure as the first but for UPLOAD_FILE_SECURELY. It shows
    // only a localized label and no shortcut hint.
    builderContext.append("<a" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("fileItem") + "\"" + " p0=\"" + HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(FileAction.UPLOAD_FILE_SECURELY)) + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.UPLOAD_FILE_SECURELY)) + "\"");
    builderContext.append(" class=\"yt-attach yt-attach_file-securely\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File_Securely")));
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // When the imageAttachmentUtils bean reports canUseApplet, three image links follow:
    // screenshot, paste image, and paste image without preview. The menu then has five items.
    // Otherwise one paste-image link with a different label is emitted, giving three items.
    if (((ImageAttachmentUtils)ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("fileItem") + "\"" + " p0=\"" + HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(FileAction.TAKE_SCREENSHOT)) + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.TAKE_SCREENSHOT)) + "\"");
      builderContext.append(" class=\"yt-attach yt-attach_screenshot\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Screenshot")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The hint span here is written on one output line, unlike the upload item, which puts the
      // span's content on its own line. The keystroke looked up is "TakeScreenshot".
      builderContext.append("<span class=\"lightText\">&nbsp;(" + HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("TakeScreenshot").getPresentation()) + ")</span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("fileItem") + "\"" + " p0=\"" + HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(FileAction.PASTE_IMAGE)) + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE)) + "\"");
      builderContext.append(" class=\"yt-attach yt-attach_clipboard\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Image_from_Clipboard")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"lightText\">&nbsp;(" + HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation()) + ")</span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Fifth link, for PASTE_IMAGE_NO_PREVIEW; its id uses that action to stay distinct from the
      // plain paste link above.
      builderContext.append("<a" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("fileItem") + "\"" + " p0=\"" + HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(FileAction.PASTE_IMAGE_NO_PREVIEW)) + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE_NO_PREVIEW)) + "\"");
      builderContext.append(" class=\"yt-attach yt-attach_clipboard-no-preview\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Image_from_Clipboard_Without_Preview")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The hint text for this item comes from imageAttachmentUtils.pasteHotkeyRepresentation, not
      // from a keyContainer keystroke as in the other items.
      builderContext.append("<span class=\"lightText\">&nbsp;(" + HtmlStringUtil.html(((ImageAttachmentUtils)ServiceLocator.getBean("imageAttachmentUtils")).pasteHotkeyRepresentation()) + ")</span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      // This link uses the same FileAction.PASTE_IMAGE as the applet branch, so p0 and id match
      // whichever branch runs. Only the label (Attach_Image_and_Edit) and the hint layout differ.
      builderContext.append("<a" + " cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("fileItem") + "\"" + " p0=\"" + HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(FileAction.PASTE_IMAGE)) + "\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE)) + "\"");
      builderContext.append(" class=\"yt-attach yt-attach_clipboard\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_Image_and_Edit")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"lightText\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The parenthesised PasteFromClipboard hint here has no leading non-breaking space, unlike
      // the other hints.
      builderContext.append("(" + HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation()) + ")");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    // Everything appended up to endContentBlock goes into the "__JAVASCRIPT_CONTENT__" block
    // rather than inline after the markup. The final empty line after that block is written back
    // into the normal output.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("//enable/disable attach menu");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("trace(\"CommandToolbar created!\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The menu is found by passing the widget id of "addFileMenu" to cr.findGlobal, escaped as a
    // JS string literal, and then to Webr.component.Menu.getMenu. registerHandlers receives the
    // menu, a function that always returns true, and an object of named callbacks that continues
    // over the next appended lines.
    builderContext.append("CommandToolbarGuard.registerHandlers(Webr.component.Menu.getMenu(cr.findGlobal(\"" + JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))) + "\", []), true), function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, {checkedItemsUpdated: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // checkedItemsUpdated enables the menu only while at most one issue is selected. For example,
    // zero or one selected issues enable it, and two disable it.
    builderContext.append("Webr.component.Menu.getMenu(cr.findGlobal(\"" + JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))) + "\", []), true).setEnabled(commonController.getSelectedIssuesCount() <= 1);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, newIssueIsShown: function (shown) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // newIssueIsShown enables the menu whenever shown is truthy, regardless of selection. When it
    // is falsy, the same at-most-one-selected rule from checkedItemsUpdated applies.
    builderContext.append("Webr.component.Menu.getMenu(cr.findGlobal(\"" + JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))) + "\", []), true).setEnabled(shown ?true :(commonController.getSelectedIssuesCount() <= 1));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The tooltip is attached to the menu's anchor and shows the localized "General.Attach" text
    // with direction TOP. The text is escaped as a JS string literal, because it is placed inside
    // a script string and not in HTML.
    builderContext.append("new charisma.smartui.Tooltip(Webr.component.Menu.getMenu(cr.findGlobal(\"" + JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))) + "\", []), true).anchor, \"" + JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Attach")) + "\", charisma.smartui.TooltipDirection.TOP, true);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

  }

  /**
   * Instead of re-rendering, this builds a one-statement script with ContentBuilder.toString and
   * queues it as an eval command response on this component. On the client, the script looks up
   * the guard for the menu through CommandToolbarGuard.get, using the same "addFileMenu" widget id
   * that renderTemplate's script passed to registerHandlers. Boolean.toString writes the argument
   * as the JS literal true or false.
   */
  public void setVisible(final boolean visible) {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("CommandToolbarGuard.get(Webr.component.Menu.getMenu(cr.findGlobal(\"" + JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))) + "\", []), true)).setVisible(" + Boolean.toString(visible) + ");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
