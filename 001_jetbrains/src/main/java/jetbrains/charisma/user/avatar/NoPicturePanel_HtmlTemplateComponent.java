/*
 * Renders the panel shown when a user has no avatar picture: a heading, a hint line and a 60 by 60
 * default image, all wrapped in a div with class avatar-preview. renderTemplate reads the "data"
 * template parameter, an AvatarData, and uses its sourceUser for the profile link and the default
 * image URL. When RingSettingsImpl reports integration enabled and no embedded hub, the heading
 * and hint use the Ring messages. The hint links to a profile URL that the condition stores in
 * userProfileLocalVariable and that the link callback later reads. The constructors only pass
 * their arguments on to TemplateComponent.
 */
package jetbrains.charisma.user.avatar;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.profile.AvatarData;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import webr.framework.textBuilder.TBuilderContext;

public class NoPicturePanel_HtmlTemplateComponent extends TemplateComponent {

  public NoPicturePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NoPicturePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NoPicturePanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NoPicturePanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without a template name the component uses "NoPicturePanel", with no action controller and no
   * parent.
   */
  public NoPicturePanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NoPicturePanel", templateParameters);
  }

  public NoPicturePanel_HtmlTemplateComponent() {
    super(null, null, "NoPicturePanel");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The same id is stored as the refresh element id and passed to tryRenderHidden. When that
    // returns true, nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noPicturePanel")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // template starts here 
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noPicturePanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same "id" key and fallback name as the ParameterUtil call above, and its
    // result is HTML-escaped before it goes into the attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noPicturePanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"avatar-preview\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The heading key depends on two checks. If integration is enabled and the hub is not embedded
    // it is Ring_Picture, and any other combination gives No_Picture.
    if (jetbrains.youtrack.ring.settings.RingSettingsImpl.isIntegrationEnabled() && !(jetbrains.youtrack.ring.settings.RingSettingsImpl.isEmbeddedHub())) {
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoPicturePanel.Ring_Picture", builderContext, new Object[]{});
    } else {
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoPicturePanel.No_Picture", builderContext, new Object[]{});
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"lightText\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The URL is assigned inside the condition, so because of && short-circuiting it is fetched
    // only when the first two checks pass. If the lookup returns null, the hint falls back to
    // Show_default_picture. The "data" parameter must hold an AvatarData with a sourceUser,
    // because its field is read directly.
    if (jetbrains.youtrack.ring.settings.RingSettingsImpl.isIntegrationEnabled() && !(jetbrains.youtrack.ring.settings.RingSettingsImpl.isEmbeddedHub()) && ((userProfileLocalVariable = ((AuthClientWrapper) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("ringAuthClient")).getUserProfileURL((String) com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(jetbrains.youtrack.ring.profile.RingUserDataImpl.get(((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).sourceUser), "ringUserId", String.class, null))) != null)) {
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoPicturePanel.Show_{link_to_Ring}picture_Relogin_to_apply_changes_to_Ring_avatar", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // Localizer calls this callback while writing the message, and it wraps the
        // Show_Ring_picture text in an anchor. It reads the URL from the field, so the condition
        // above must have set it earlier in the same render.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a href=\"");
          // The profile URL is HTML-escaped before it is placed in href.
          builderContext.append(webr.framework.function.HtmlStringUtil.html(NoPicturePanel_HtmlTemplateComponent.this.userProfileLocalVariable));
          builderContext.append("\">");
          ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoPicturePanel.Show_Ring_picture", builderContext, new Object[]{});
          builderContext.append("</a>");
        }
      }});
    } else {
      ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoPicturePanel.Show_default_picture", builderContext, new Object[]{});
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"avatar-meta\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The default URL comes from the persistent User instance of sourceUser, asked for size 60.
    // That matches the width and height written just below.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((UserImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).sourceUser, "User")).getDefaultAvatarUrl(60, ((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).sourceUser)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(60));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(60));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    // localizedMsg returns text, which is escaped into the attribute. The earlier
    // localizedMsgForTemplateContent calls get the builder instead, and their return value is not
    // used.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("NoPicturePanel.Default_Picture_alt", new Object[]{builderContext})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("NoPicturePanel.Default_Picture", new Object[]{builderContext})));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Each increaseIndent is paired with a decreaseIndent, so this final one returns to the indent
    // level in effect before the outer div opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Holds the profile URL between the condition that sets it and the anchor callback that reads
   * it, and is overwritten on each render that reaches the lookup.
   */
  private String userProfileLocalVariable;
}
