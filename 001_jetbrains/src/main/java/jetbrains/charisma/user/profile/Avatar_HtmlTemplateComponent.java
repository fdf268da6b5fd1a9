/*
 * Renders a 60 by 60 avatar image inside a div, reading an AvatarData from the "data" template
 * parameter and the closures "emailGetter" and "fullNameGetter". When "editable" is true, the
 * image is a preview of the pending choice, wrapped in a link and followed by a second change
 * link; otherwise it shows the user's stored avatar. In both modes a UserGroup child component for
 * the same user is rendered inside the div. onEnter supplies the "editable" default that rendering
 * depends on, and doBuildComponentTree sets up the same child without emitting markup.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.UserGroup_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Avatar_HtmlTemplateComponent extends TemplateComponent {
  /* ------------------------------------------------- constructors ---------------------------------------------- */
  public Avatar_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String refName, final Map<String, Object> params) {
    super(null, parentTemplateComponent, refName, params);
  }
  public Avatar_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String refName) {
    super(null, parentTemplateComponent, refName);
  }
  public Avatar_HtmlTemplateComponent(final TemplateActionController actionController, final String refName, final Map<String, Object> params) {
    super(actionController, null, refName, params);
  }
  public Avatar_HtmlTemplateComponent(final TemplateActionController actionController, final TemplateComponent parentTemplateComponent, final String refName, final Map<String, Object> params) {
    super(actionController, parentTemplateComponent, refName, params);
  }
  public Avatar_HtmlTemplateComponent(final Map<String, Object> params) {
    // Constructors without a ref name use "Avatar".
    super(null, null, "Avatar", params);
  }
  public Avatar_HtmlTemplateComponent() {
    super(null, null, "Avatar");
  }

  /**
   * Puts false only when the key is absent, so a caller's value is kept and the Boolean unboxing
   * in renderTemplate finds a value.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
  }

  protected void renderTemplate(Map<String, Object> _pageParameters, final TBuilderContext _TBContext) {
    String id = "userAvatar";
    // The default id "userAvatar" is qualified by the current component's labeled input name
    // before being passed as the fallback for the "id" parameter.
    id = ParameterUtil.getParameterString("id", _TBContext.getCurrentTemplateComponent().getFullLabeledInputName(id));
    // Set before the hidden check, so the refresh id is recorded even when tryRenderHidden returns
    // early.
    setRefreshElementId(id);

    // When tryRenderHidden reports it has rendered, no markup is written here.
    if (tryRenderHidden(_pageParameters, _TBContext, id)) {
      return;
    }

    _TBContext.appendIndent();
    _TBContext.append("<div");
    _TBContext.append(" cn=\"");
    _TBContext.append(_TBContext.getCurrentTemplateComponent().getRefPath("userAvatar"));
    _TBContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_TBContext);
    _TBContext.append(" id=\"");
    _TBContext.append(HtmlStringUtil.html(_TBContext.checkId("id", _TBContext.getCurrentTemplateComponent().getFullLabeledInputName("userAvatar"))));
    _TBContext.append("\"");
    _TBContext.append(" class=\"");
    _TBContext.append("userAvatar");
    _TBContext.append("\"");
    _TBContext.append(">");
    _TBContext.appendNewLine();
    // Indent is raised for the div's children and lowered again before the closing tag.
    _TBContext.increaseIndent();
    if (true == (Boolean) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      _TBContext.appendIndent();
      _TBContext.append("<a");
      _TBContext.append(" cn=\"");
      _TBContext.append(_TBContext.getCurrentTemplateComponent().getRefPath("uploadFile"));
      _TBContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_TBContext);
      _TBContext.append(" id=\"");
      _TBContext.append(HtmlStringUtil.html(_TBContext.checkId("id", _TBContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFile"))));
      _TBContext.append("\"");
      _TBContext.append(" title=\"");
      // Link tooltip comes from the localizer bean under the key Avatar.Change_user_avatar and is
      // HTML escaped.
      _TBContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Avatar.Change_user_avatar", _TBContext)));
      _TBContext.append("\"");
      _TBContext.append(" href=\"");
      // The href does not navigate anywhere, so clicking only triggers handlers attached to the
      // element.
      _TBContext.append("javascript:void(0)");
      _TBContext.append("\"");
      _TBContext.append(">");
      _TBContext.appendNewLine();
      _TBContext.increaseIndent();
      _TBContext.appendIndent();
      _TBContext.append("<img");
      _TBContext.append(" src=\"");
      // The e-mail getter is invoked on each render, so the preview follows the address currently
      // entered; in the Gravatar case AvatarData may create and revert a temporary avatar to get
      // the URL.
      _TBContext.append(HtmlStringUtil.html(((AvatarData) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).getAvatarUrl(((_FunctionTypes._return_P0_E0<? extends String>) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")).invoke())));
      _TBContext.append("\"");
      _TBContext.append(" width=\"");
      // 60 matches the pixel size AvatarData passes when it asks for default and Gravatar URLs.
      _TBContext.append(HtmlStringUtil.html(60));
      _TBContext.append("\"");
      _TBContext.append(" height=\"");
      _TBContext.append(HtmlStringUtil.html(60));
      _TBContext.append("\"");
      _TBContext.append(" alt=\"");
      // Alt text is the value returned by fullNameGetter, HTML escaped.
      _TBContext.append(HtmlStringUtil.html(((_FunctionTypes._return_P0_E0) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("fullNameGetter")).invoke()));
      _TBContext.append("\"");
      _TBContext.append(" class=\"");
      _TBContext.append("avatar");
      _TBContext.append("\"");
      _TBContext.append("/>");
      _TBContext.appendNewLine();
      _TBContext.decreaseIndent();
      _TBContext.appendIndent();
      _TBContext.append("</a>");
      _TBContext.appendNewLine();
    } else {
      _TBContext.appendIndent();
      _TBContext.append("<img");
      _TBContext.append(" src=\"");
      // The read-only branch asks the user entity for its stored avatar URL, so unsaved choices in
      // AvatarData are not shown.
      _TBContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((AvatarData) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).sourceUser, "User")).getAvatarUrl(60, ((AvatarData) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).sourceUser)));
      _TBContext.append("\"");
      _TBContext.append(" width=\"");
      _TBContext.append(HtmlStringUtil.html(60));
      _TBContext.append("\"");
      _TBContext.append(" height=\"");
      _TBContext.append(HtmlStringUtil.html(60));
      _TBContext.append("\"");
      _TBContext.append(" alt=\"");
      _TBContext.append(HtmlStringUtil.html(((_FunctionTypes._return_P0_E0) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("fullNameGetter")).invoke()));
      _TBContext.append("\"");
      _TBContext.append(" class=\"");
      _TBContext.append("avatar");
      _TBContext.append("\"");
      _TBContext.append("/>");
      _TBContext.appendNewLine();
    }
    // Parameters for the UserGroup child: the same source user and doNotGaryscale set to true.
    Map<String, Object> params_RefTemplate_UserGroup = new StringHashMap<Object>();
    params_RefTemplate_UserGroup.put("user", ((AvatarData) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).sourceUser);
    params_RefTemplate_UserGroup.put("doNotGaryscale", true);
    {
      TemplateComponent component = _TBContext.getCurrentTemplateComponent();
      TemplateComponent refTemplate;
      if (component != null) {
        String refTemplateName = "UserGroup";
        // The child from the previous render is reused under the name "UserGroup" with new
        // parameters, so its identity survives re-rendering; otherwise a new one is created.
        refTemplate = _TBContext.getOldChildTemplateComponent(refTemplateName);
        if (refTemplate == null) {
            refTemplate = new UserGroup_HtmlTemplateComponent(component, refTemplateName, params_RefTemplate_UserGroup);
        } else {
          refTemplate.setTemplateParameters(params_RefTemplate_UserGroup);
        }
      } else {
        // With no current component, the child is built detached, with no controller, parent or
        // ref name.
        refTemplate = new UserGroup_HtmlTemplateComponent(null, null, null, params_RefTemplate_UserGroup);
      }
      refTemplate.setRefName("UserGroup");
      component = _TBContext.getCurrentTemplateComponent();
      if (component != null) {
        component.addChildTemplateComponent(refTemplate.getTemplateName(), refTemplate);
      }
      // Rendering into the same context places the group markup inside the div, after the image.
      TemplateComponent.buildTemplateComponent(refTemplate, _TBContext);
    }
    // The second change link is also output only when editable.
    if (true == (Boolean) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      _TBContext.appendIndent();
      _TBContext.append("<a");
      _TBContext.append(" cn=\"");
      _TBContext.append(_TBContext.getCurrentTemplateComponent().getRefPath("uploadFile2"));
      _TBContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_TBContext);
      _TBContext.append(" id=\"");
      _TBContext.append(HtmlStringUtil.html(_TBContext.checkId("id", _TBContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFile2"))));
      _TBContext.append("\"");
      _TBContext.append(" class=\"");
      _TBContext.append("userAvatar__change");
      _TBContext.append("\"");
      _TBContext.append(" href=\"");
      _TBContext.append("javascript:void(0)");
      _TBContext.append("\"");
      _TBContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Avatar.Change_avatar", _TBContext);
      _TBContext.append("</a>");
      _TBContext.appendNewLine();
    }
    _TBContext.decreaseIndent();
    _TBContext.appendIndent();
    _TBContext.append("</div>");
    _TBContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing HTML, setting up the same UserGroup child with the
   * same parameters as renderTemplate so either path leaves matching state.
   */
  protected void doBuildComponentTree(final Map<String, Object> _pageParameters, final TBuilderContext _TBContext) {
    Map<String, Object> params_RefTemplate_UserGroup = new StringHashMap<Object>();
    params_RefTemplate_UserGroup.put("user", ((AvatarData) _TBContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).sourceUser);
    params_RefTemplate_UserGroup.put("doNotGaryscale", true);
    TemplateComponent component3 = _TBContext.getCurrentTemplateComponent();
    TemplateComponent refTemplate3;
    if (component3 != null) {
      String refTemplateName3 = "UserGroup";
      refTemplate3 = _TBContext.getOldChildTemplateComponent(refTemplateName3);
      // Same reuse rule as in rendering: an existing child only has its parameters replaced.
      if (refTemplate3 != null) {
        refTemplate3.setTemplateParameters(params_RefTemplate_UserGroup);
      } else {
        refTemplate3 = new UserGroup_HtmlTemplateComponent(component3, refTemplateName3, params_RefTemplate_UserGroup);
      }
      component3.addChildTemplateComponent(refTemplate3.getTemplateName(), refTemplate3);
    } else {
      refTemplate3 = new UserGroup_HtmlTemplateComponent(params_RefTemplate_UserGroup);
    }
    // Recurses into the child so its own subcomponents are registered too.
    TemplateComponent.buildComponentTree(refTemplate3, _TBContext);
  }

}
