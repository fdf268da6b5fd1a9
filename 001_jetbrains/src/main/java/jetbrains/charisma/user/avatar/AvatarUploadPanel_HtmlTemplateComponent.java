/*
 * Renders the avatar upload section and handles a file chosen in it. Rendering writes a heading,
 * then a 60x60 preview when the shared AvatarData holds a FileAvatar or a newly uploaded file,
 * then a file input and a hint. When the input's change event fires, the handler turns the posted
 * file into a 60x60 thumbnail, stores it in AvatarData.uploadedAvatar and refreshes the panel so
 * the preview appears. If the file is not an image, it highlights the input with an error instead.
 * Callers must supply the data (AvatarData) and emailGetter (a closure returning a String)
 * parameters.
 */
package jetbrains.charisma.user.avatar;

import java.util.Map;

import jetbrains.charisma.misc.UploadedFile;
import jetbrains.charisma.misc.UploadedFiles;
import jetbrains.charisma.user.profile.AvatarData;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AvatarUploadPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors only forward to TemplateComponent; the two that take no name use
   * AvatarUploadPanel, with no controller or parent.
   */
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public AvatarUploadPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AvatarUploadPanel", templateParameters);
  }
  public AvatarUploadPanel_HtmlTemplateComponent() {
    super(null, null, "AvatarUploadPanel");
  }
  @Override
  protected void initEventHandlers() {
    // Handler for the change event of the avatarFileInput widget.
    addEventHandler(new TemplateEventHandler(getWidget("avatarFileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the posted file bound to the input's widget id. Null means nothing was uploaded,
        // and then the handler does nothing.
        DiskFileItem diskFile = (DiskFileItem)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("avatarFileInput", new Object[]{})).getWidgetId(), DiskFileItem.class);
        if (diskFile != null) {
          // A null thumbnail marks a file that cannot be read as an image. Otherwise the thumbnail
          // is already scaled to the 60x60 size used by the preview and the hint.
          UploadedFile thumbnail = UploadedFiles.getUploadedThumbnail(diskFile, 60, 60);
          if (thumbnail == null) {
            // not an image: highlight the file input with an error message
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                // The script first clears any earlier highlight on the input, then highlights it
                // with the localized not-an-image message. The widget id and the message are both
                // escaped as JavaScript string literals.
                builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "avatarFileInput"))));builderContext.append("\", []).unHighlight();");builderContext.appendNewLine();
                builderContext.appendIndent();builderContext.append("cr.findGlobal(\"");builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "avatarFileInput"))));builderContext.append("\", []).highlight(\"");builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer"))
                  .localizedMsg("AvatarUploadPanel.Uploaded_file_is_not_an_image", new Object[]{})));builderContext.append("\");");builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, AvatarUploadPanel_HtmlTemplateComponent.this)));
          } else {
            ((AvatarData)getTemplateParameters().get("data")).uploadedAvatar = UploadedFiles.saveUploadedFile(thumbnail);
            // Saves the thumbnail into the shared AvatarData and queues a refresh of this panel.
            // renderTemplate then runs again and, because uploadedAvatar is now non-null, shows
            // the preview.
            Widget.addCommandResponseSafe(AvatarUploadPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AvatarUploadPanel_HtmlTemplateComponent.this));
          }
          // Runs after either branch, reverting the current transient session and discarding its
          // uncommitted entity changes.
          DnqUtils.getCurrentTransientSession().revert();
        }
      }
    }));
  }
  @Override
  protected void onEnter() {
    // Sets active to false when the caller gave no value or null, so later reads find a Boolean.
    if (getTemplateParameters().get("active") == null) {
      getTemplateParameters().put("active", false);
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an id parameter and falls back to this component's full labeled
    // name for uploadPanel. It is also registered as the refresh element id.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadPanel")});
    setRefreshElementId(id);
    // If tryRenderHidden returns true, nothing of the panel body is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    if (true) {
      builderContext.appendIndent();builderContext.append("<div");
      builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadPanel"));builderContext.append("\"");
      // TemplateParamAttributes;
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // Uses the same id parameter and fallback as above, so the div's id matches the refresh
      // element id.
      builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadPanel")})));builderContext.append("\"");
      builderContext.append(" class=\"avatar-preview\"");
      builderContext.append(">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (true) {
        builderContext.appendIndent();builderContext.append("<strong");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AvatarUploadPanel.Upload_a_picture", builderContext, new Object[]{});
        builderContext.append("</strong>");builderContext.appendNewLine();
        // The preview appears for a stored FileAvatar entity or for a file uploaded through this
        // panel's change handler. Any other avatar shows no image here.
        if (DnqUtils._instanceOf(((AvatarData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).avatar, "FileAvatar") || ((AvatarData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).uploadedAvatar != null) {
          if (true) {
            builderContext.appendIndent();builderContext.append("<div");
            builderContext.append(">");builderContext.appendNewLine();
            builderContext.increaseIndent();
            if (true) {
              // The email passed to getAvatarUrl comes from the emailGetter closure; if that
              // parameter is absent, invoke throws NullPointerException. The URL is HTML-escaped
              // for the attribute.
              builderContext.appendIndent();builderContext.append("<img src=\"");builderContext.append(HtmlStringUtil.html(((AvatarData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).getAvatarUrl(((String)(((_FunctionTypes._return_P0_E0<?extends String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")).invoke())))));builderContext.append("\"");
              // The 60 by 60 size matches the thumbnail size the change handler requests.
              builderContext.append(" width=\"");builderContext.append(HtmlStringUtil.html((60)));builderContext.append("\"");
              builderContext.append(" height=\"");builderContext.append(HtmlStringUtil.html((60)));builderContext.append("\"");
              builderContext.append(" alt=\"");builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AvatarUploadPanel.Your_avatar_alt", new Object[]{builderContext})));builderContext.append("\"");
              builderContext.append(" title=\"");builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AvatarUploadPanel.Your_avatar", new Object[]{builderContext})));builderContext.append("\"");
              builderContext.append("/>");builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
          }
        }
        if (true) {
          builderContext.appendIndent();builderContext.append("<input");
          builderContext.append(" type=\"file\"");
          // The input name is derived from this component's full labeled name for avatarFileInput.
          builderContext.append(" name=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput"), new Object[]{})));builderContext.append("\"");
          builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("avatarFileInput"));builderContext.append("\"");
          // TemplateParamAttributes;
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput")})));builderContext.append("\"");
          builderContext.append(" class=\"jt-input avatar-preview__upload\"");
          builderContext.append("/>");builderContext.appendNewLine();
          // Registers the input's posted parameter name with this component. The change handler
          // later reads the file through the same avatarFileInput widget.
          builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput"), true, new Object[]{}), false);
        }
        if (true) {
          builderContext.appendIndent();builderContext.append("<div");
          builderContext.append(" class=\"avatar-meta\"");
          // The hint states the 60x60 resize that getUploadedThumbnail performs in the change
          // handler.
          builderContext.append(">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AvatarUploadPanel.You_can_upload_a_JPG_GIF_PNG_or_ICO_file_It_will_be_automatically_resized_to_60x60_pixels", builderContext, new Object[]{});
          builderContext.append("</div>");builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    }
  }
}
