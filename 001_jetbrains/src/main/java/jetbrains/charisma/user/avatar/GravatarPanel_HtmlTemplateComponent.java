/*
 * Renders the Gravatar option as a titled panel. When the emailGetter parameter yields a non-empty
 * email, it shows a localized line naming Gravatar for that email, followed by a 60x60 image whose
 * URL AvatarData.getAvatarUrl builds from the email. Otherwise it shows a localized note that a
 * gravatar needs an email. The panel has no event handlers and only reads its data and emailGetter
 * parameters.
 */
package jetbrains.charisma.user.avatar;

import java.util.Map;

import jetbrains.charisma.user.profile.AvatarData;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class GravatarPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors only forward to TemplateComponent; the ones that take no name use
   * GravatarPanel.
   */
  public GravatarPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public GravatarPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public GravatarPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public GravatarPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public GravatarPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "GravatarPanel", templateParameters);
  }
  public GravatarPanel_HtmlTemplateComponent() {
    super(null, null, "GravatarPanel");
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id parameter falls back to the full labeled name for gravatarPanel. The same value is
    // set as the refresh element id and is checked again for the div's id below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gravatarPanel")});
    setRefreshElementId(id);
    // If tryRenderHidden returns true, none of the panel body is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    if (true) {
      builderContext.appendIndent();builderContext.append("<div");
      builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gravatarPanel"));builderContext.append("\"");
      // TemplateParamAttributes;
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gravatarPanel")})));builderContext.append("\"");
      builderContext.append(" class=\"avatar-preview\"");
      builderContext.append(">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (true) {
        builderContext.appendIndent();builderContext.append("<strong");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GravatarPanel.Use_your_gravatar", builderContext, new Object[]{});
        builderContext.append("</strong>");builderContext.appendNewLine();
        // The email decides the branch: null or empty selects the no-email message. emailGetter
        // must be a closure returning a String; if the parameter is absent, invoke throws
        // NullPointerException.
        if (isNotEmpty_fjgu98_a0a0f0f0b0a(((String)(((_FunctionTypes._return_P0_E0<?extends String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")).invoke())))) {
          if (true) {
            builderContext.appendIndent();builderContext.append("<div");
            builderContext.append(" class=\"avatar-meta\"");
            // The localized message gets two arguments in order. The first is a callback that
            // writes a link labelled with the localized word Gravatar; the second is the email,
            // HTML-escaped.
            builderContext.append(">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GravatarPanel.{Gravatar}_for_e-mail_{email}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" href=\"");builderContext.append(HtmlStringUtil.html("https://www.gravatar.com"));builderContext.append("\"");
                builderContext.append(">");
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GravatarPanel.Gravatar", builderContext, new Object[]{});
                builderContext.append("</a>");
              }
            }
            , HtmlStringUtil.html(HtmlStringUtil.html(((_FunctionTypes._return_P0_E0<?extends String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")).invoke()))});
            builderContext.append("</div>");builderContext.appendNewLine();
            builderContext.appendIndent();builderContext.append("<div");
            builderContext.append(">");builderContext.appendNewLine();
            builderContext.increaseIndent();
            if (true) {
              // The email getter is called again here rather than reused from the check above. The
              // image URL comes from AvatarData.getAvatarUrl and is HTML-escaped.
              builderContext.appendIndent();builderContext.append("<img src=\"");builderContext.append(HtmlStringUtil.html(((AvatarData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).getAvatarUrl(((String)(((_FunctionTypes._return_P0_E0<?extends String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")).invoke())))));builderContext.append("\"");
              // Fixed 60x60 display size, the same as the upload panel preview.
              builderContext.append(" width=\"");builderContext.append(HtmlStringUtil.html((60)));builderContext.append("\"");
              builderContext.append(" height=\"");builderContext.append(HtmlStringUtil.html((60)));builderContext.append("\"");
              builderContext.append(" alt=\"");builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GravatarPanel.Gravatar_alt", new Object[]{builderContext})));builderContext.append("\"");
              builderContext.append(" title=\"");builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("GravatarPanel.Your_Gravatar", new Object[]{builderContext})));builderContext.append("\"");
              builderContext.append(" class=\"avatar-meta\"");
              builderContext.append("/>");builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
          }
        } else {
          // Reached when the email is null or empty; only the localized explanation is written,
          // with no image.
          if (true) {
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("GravatarPanel.You_can_t_use_a_gravatar_because_your_e-mail_is_not_defined", builderContext, new Object[]{});
          }
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    }
  }
  /**
   * True only for a non-null string with at least one character. For example, null and "" give
   * false, while " " gives true.
   */
  public static boolean isNotEmpty_fjgu98_a0a0f0f0b0a(String rhs) {
    return rhs != null && rhs.length() > 0;
  }
}
