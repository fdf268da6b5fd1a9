/*
 * Renders and drives a modal avatar picker with three tabs: upload from the computer, Gravatar,
 * and no picture. Each tab has its own child panel. The AvatarData object in template parameter
 * "data" is the shared state. Its avatarType decides which tab item gets the "active" class and
 * which panel's wrapper reports it should render unwrapped. renderTemplate writes the dialog
 * markup and builds the three panels inline, while doBuildComponentTree creates or reuses the same
 * three panels without writing markup. On a tab click, setCurrentTab unloads the old panel, writes
 * the new type into the data, loads the new panel and moves the "active" class with eval
 * responses; OK and Cancel both end by hiding the dialog.
 */
package jetbrains.charisma.user.avatar;

import java.util.Map;

import jetbrains.charisma.user.profile.AvatarData;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads template parameters "data" (an AvatarData, cast and dereferenced without a null check
 * while rendering), "emailGetter" (handed to the upload and Gravatar panels), "refreshAvatar" (a
 * no-argument callback run by OK) and "allowRegularUiUpdate" (defaulted in onEnter).
 */
public class SelectAvatarDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Used when the dialog is a child of another template component; no action controller is passed,
   * so the parent chain supplies the context.
   */
  public SelectAvatarDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above, without an initial parameter map.
   */
  public SelectAvatarDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-level constructor driven by an action controller with no parent component.
   */
  public SelectAvatarDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Takes both an action controller and a parent; each other constructor fills one of these with
   * null.
   */
  public SelectAvatarDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "SelectAvatarDialog", so the caller only supplies the parameters.
   */
  public SelectAvatarDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectAvatarDialog", templateParameters);
  }

  /**
   * Fixed template name "SelectAvatarDialog" with neither parameters, parent nor controller.
   */
  public SelectAvatarDialog_HtmlTemplateComponent() {
    super(null, null, "SelectAvatarDialog");
  }

  /**
   * Registers six handlers. The three tab clicks route to setCurrentTab with the matching
   * AvatarType. OK runs the refresh callback and hides the dialog. Cancel and the
   * "methodCall_cancelAvatar" event path both run cancelAvatar. The names passed to getWidget here
   * are the same names renderTemplate uses for the cn and id of each element.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("uploadTab").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Clicking the tab that is already active does nothing, because setCurrentTab returns
        // before queuing any response.
        SelectAvatarDialog_HtmlTemplateComponent.this.setCurrentTab(AvatarType.FILE);
      }
    }));
    // The Gravatar tab click routes to setCurrentTab with AvatarType.GRAVATAR.
    addEventHandler(new TemplateEventHandler(this.getWidget("gravatarTab").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectAvatarDialog_HtmlTemplateComponent.this.setCurrentTab(AvatarType.GRAVATAR);
      }
    }));
    // The no-picture tab click always selects NO_PICTURE, whichever label text renderTemplate
    // chose for that tab.
    addEventHandler(new TemplateEventHandler(this.getWidget("noPictureTab").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectAvatarDialog_HtmlTemplateComponent.this.setCurrentTab(AvatarType.NO_PICTURE);
      }
    }));
    // OK runs the caller's refreshAvatar callback first and hides the dialog afterwards. If the
    // parameter is absent, the cast yields null and invoke throws NullPointerException before the
    // hide command is queued.
    addEventHandler(new TemplateEventHandler(this.getWidget("okButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P0_E0) SelectAvatarDialog_HtmlTemplateComponent.this.getTemplateParameters().get("refreshAvatar")).invoke();
        // Looks up the dialog widget by the name
        // ParameterUtil.getParameterString("selectAvatarDialog") returns. addCommandResponseSafe
        // then queues an HtmlDialog.setVisible(id, false) command for it.
        Widget.addCommandResponseSafe(SelectAvatarDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("selectAvatarDialog")), HtmlDialog.setVisible(SelectAvatarDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("selectAvatarDialog")).getWidgetId(), false));
      }
    }));
    // Cancel does not run refreshAvatar. It only resets the data and hides the dialog through
    // cancelAvatar.
    addEventHandler(new TemplateEventHandler(this.getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SelectAvatarDialog_HtmlTemplateComponent.this.cancelAvatar();
      }
    }));
    // A second route to cancelAvatar, keyed by the event path "methodCall_cancelAvatar" rather
    // than by a widget click. It uses handle() instead of a function object, and behaves the same
    // as the Cancel button.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancelAvatar")) {
      public void handle() {
        SelectAvatarDialog_HtmlTemplateComponent.this.cancelAvatar();
      }
    });
  }

  /**
   * Supplies false for allowRegularUiUpdate only when the lookup returns null. A value set by the
   * caller, true or false, is kept as is.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the dialog as nested divs: a tool strip with focus and close links, a localized title,
   * a center area with the tab menu and the three child panels, and a south area with the OK and
   * Cancel buttons.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from ParameterUtil.getParameterString, with the full labeled input name
    // of "selectAvatarDialog" passed as the second argument.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAvatarDialog"));
    // The refresh id is recorded before tryRenderHidden, so it is set even when the method returns
    // early below.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written: no markup, no child panels and
    // no child registration.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Every increaseIndent below is matched by a decreaseIndent before the closing tag at that
    // level. Any new element must keep the pairs balanced, or everything after it is indented
    // wrongly.
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the ref path of the named element. Each interactive element gets a
    // cn, the template parameter attributes and an id checked by checkId and escaped by
    // HtmlStringUtil.html.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAvatarDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAvatarDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty anchor with the "getFocus" ref; it is written with the same cn and id pattern as
    // the other controls.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The close link uses the same cn and id scheme under the name "closeSelectAvatarDialog"; its
    // body is a single non-breaking space.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectAvatarDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectAvatarDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // localizedMsgForTemplateContent writes the localized text straight into the builder. The
    // button labels further down instead fetch text with localizedMsg and escape it themselves.
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAvatarDialog.Change_Avatar", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The menu holds five items in order: a label, the upload tab, the Gravatar tab, an
    // "Or_Select" label, and the no-picture tab.
    builderContext.append("<ul");
    builderContext.append(" class=\"avatar-menu\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"avatar-menu__label\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAvatarDialog.Choose_a_picture_from", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"");
    // The class attribute is always written and is filled only for the tab matching
    // data.avatarType. For example, with GRAVATAR the upload item gets class="" and the Gravatar
    // item gets class="active". setCurrentTab later moves this class on the parent of each tab
    // anchor.
    if (((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).avatarType == AvatarType.FILE) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The "uploadTab" ref written here is the widget initEventHandlers binds to the FILE click.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadTab"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadTab"))));
    builderContext.append("\"");
    builderContext.append(" class=\"avatar-menu__i\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAvatarDialog.My_Computer", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"");
    // Same test as for the upload item, against GRAVATAR.
    if (((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).avatarType == AvatarType.GRAVATAR) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gravatarTab"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gravatarTab"))));
    builderContext.append("\"");
    builderContext.append(" class=\"avatar-menu__i\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAvatarDialog.Gravatar", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    // This label item also carries avatar-menu__i but has no anchor, cn or id, so it takes no
    // clicks.
    builderContext.append(" class=\"avatar-menu__i avatar-menu__label\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAvatarDialog.Or_Select", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"");
    // Same test as the other tabs, against NO_PICTURE.
    if (((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).avatarType == AvatarType.NO_PICTURE) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("noPictureTab"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("noPictureTab"))));
    builderContext.append("\"");
    builderContext.append(" class=\"avatar-menu__i\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only the label text depends on the settings. When isIntegrationEnabled() is true and
    // isEmbeddedHub() is false, the key "SelectAvatarDialog.Ring_Picture" is used; in every other
    // case it is "SelectAvatarDialog.No_Picture".
    if (RingSettingsImpl.isIntegrationEnabled() && !RingSettingsImpl.isEmbeddedHub()) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAvatarDialog.Ring_Picture", builderContext);
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectAvatarDialog.No_Picture", builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("data", ((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")));
      childTemplateParameters.put("emailGetter", ((_FunctionTypes._return_P0_E0<? extends String>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "uploadPanel";
        // A child with this name from the previous build is reused, and only its parameters are
        // replaced, so the panel object survives re-renders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AvatarUploadPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the panel is created detached, with no parent, name or
        // controller, and is not registered below.
        childTemplateComponent = new AvatarUploadPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The child is registered under its template name, which is "uploadPanel" when it is created
      // with a parent. setCurrentTab fetches it with that key from
      // getChildrenTemplateComponents(this).
      childTemplateComponent.setRefName("uploadPanel");
      TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (ownerTemplateComponent != null) {
        ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The wrapper is built around childTemplateComponent and is not kept in a variable. Its test
      // returns true only while data.avatarType is FILE, which reads the same field as the tab's
      // "active" check above.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return (((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).avatarType == AvatarType.FILE);
        }
      };
      // The panel is written into the same builder right after the menu, so its markup sits inside
      // the jt-bl-center div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // Same pattern for the Gravatar panel: fresh map, shared data, emailGetter, reuse by the
      // name "gravatarPanel".
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("data", ((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")));
      childTemplateParameters.put("emailGetter", ((_FunctionTypes._return_P0_E0<? extends String>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "gravatarPanel";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new GravatarPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new GravatarPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("gravatarPanel");
      TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (ownerTemplateComponent != null) {
        ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Returns true only while data.avatarType is GRAVATAR.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return (((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).avatarType == AvatarType.GRAVATAR);
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // The no-picture panel gets only "data", no emailGetter.
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("data", ((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "noPicturePanel";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NoPicturePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new NoPicturePanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("noPicturePanel");
      TemplateComponent ownerTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (ownerTemplateComponent != null) {
        ownerTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Returns true only while data.avatarType is NO_PICTURE.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return (((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")).avatarType == AvatarType.NO_PICTURE);
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes jt-bl-center and then jt-bl-wrapper, undoing the two increaseIndent calls made when
    // they were opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The button row is right-aligned inside a nested jt-panel and jt-panel-content.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("okButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("okButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // The OK label is fetched with localizedMsg and escaped with HtmlStringUtil.html before it is
    // appended.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    // The Cancel label is handled the same way as OK; its cn and id use the name "cancelButton",
    // which initEventHandlers binds to cancelAvatar.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
    // The last two closings end the south div and then the outer dialog div opened at the top of
    // the method.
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
   * Builds the same three child panels as renderTemplate, with the same parameters, but writes no
   * markup. It does not set ref names or create wrappers. Keeping the two child sets in step
   * matters, because setCurrentTab looks up the panels by these names.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("data", ((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")));
      childTemplateParameters.put("emailGetter", ((_FunctionTypes._return_P0_E0<? extends String>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "uploadPanel";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuses the panel from the previous build with fresh parameters. Otherwise a new one is
        // created with this dialog as its parent.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AvatarUploadPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registered under its template name. This is what lets setCurrentTab find "uploadPanel"
        // among this dialog's children.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the panel is built with its parameters-only constructor and
        // is left unregistered.
        childTemplateComponent = new AvatarUploadPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the panel so its own children are built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      // Same steps for the Gravatar panel, including emailGetter.
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("data", ((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")));
      childTemplateParameters.put("emailGetter", ((_FunctionTypes._return_P0_E0<? extends String>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailGetter")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "gravatarPanel";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new GravatarPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new GravatarPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      // The no-picture panel again gets only "data".
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("data", ((AvatarData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("data")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "noPicturePanel";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NoPicturePanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new NoPicturePanel_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the no-picture panel, the last of the three.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Reached from the Cancel button and from the "methodCall_cancelAvatar" event. It calls
   * initAvatar on the shared AvatarData before queuing the command that hides the dialog, and it
   * does not run refreshAvatar.
   */
  public void cancelAvatar() {
    ((AvatarData) getTemplateParameters().get("data")).initAvatar();
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectAvatarDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectAvatarDialog")).getWidgetId(), false));
  }

  /**
   * The order matters. The first switch reads the old avatarType, unloads that panel and removes
   * "active" from its tab item; only then is the new type written into the data, and the second
   * switch loads the new panel and adds "active". For example, going from FILE to GRAVATAR unloads
   * uploadPanel, clears uploadTab's item, sets GRAVATAR, loads gravatarPanel and marks
   * gravatarTab's item. Assigning first would make both switches act on the new tab.
   */
  private void setCurrentTab(AvatarType avatarType) {
    if (((AvatarData) getTemplateParameters().get("data")).avatarType == avatarType) {
      return;
    }
    // Hide the panel of the tab that was active until now
    switch (((AvatarData) getTemplateParameters().get("data")).avatarType) {
      // The panel is fetched from this dialog's registered children by the key
      // doBuildComponentTree and renderTemplate used.
      case FILE:
        final AvatarUploadPanel_HtmlTemplateComponent uploadPanel = (AvatarUploadPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("uploadPanel");
        Widget.addCommandResponseSafe(uploadPanel, HtmlTemplate.unload(uploadPanel));
        // Queues a script that finds the tab anchor by its widget id, takes its parent list item
        // and removes "active". This undoes the class renderTemplate put on that item.
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadTab"))));
            builderContext.append("\", [])).parent().removeClass(\"active\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        break;
      case GRAVATAR:
        // Same unload and class removal for the Gravatar panel and its tab.
        final GravatarPanel_HtmlTemplateComponent gravatarPanel = (GravatarPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("gravatarPanel");
        Widget.addCommandResponseSafe(gravatarPanel, HtmlTemplate.unload(gravatarPanel));
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "gravatarTab"))));
            builderContext.append("\", [])).parent().removeClass(\"active\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        break;
      // The default branch covers NO_PICTURE and any other AvatarType value, always treating the
      // no-picture panel as the old one.
      default:
        final NoPicturePanel_HtmlTemplateComponent noPicturePanel = (NoPicturePanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("noPicturePanel");
        Widget.addCommandResponseSafe(noPicturePanel, HtmlTemplate.unload(noPicturePanel));
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "noPictureTab"))));
            builderContext.append("\", [])).parent().removeClass(\"active\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        break;
    }

    ((AvatarData) getTemplateParameters().get("data")).avatarType = avatarType;
    // Show the panel of the newly selected tab
    switch (avatarType) {
      // The avatarType has already been updated here. This switch loads the panel for the new type
      // and marks its tab's list item "active".
      case FILE:
        final AvatarUploadPanel_HtmlTemplateComponent uploadPanel = (AvatarUploadPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("uploadPanel");
        Widget.addCommandResponseSafe(uploadPanel, HtmlTemplate.load(uploadPanel));
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadTab"))));
            // Adds "active" to the parent list item, matching where renderTemplate writes that
            // class.
            builderContext.append("\", [])).parent().addClass(\"active\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        break;
      // Loads the Gravatar panel and marks its tab.
      case GRAVATAR:
        final GravatarPanel_HtmlTemplateComponent gravatarPanel = (GravatarPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("gravatarPanel");
        Widget.addCommandResponseSafe(gravatarPanel, HtmlTemplate.load(gravatarPanel));
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "gravatarTab"))));
            builderContext.append("\", [])).parent().addClass(\"active\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        break;
      // Like the first switch, any type other than FILE or GRAVATAR loads the no-picture panel and
      // marks noPictureTab's item.
      default:
        final NoPicturePanel_HtmlTemplateComponent noPicturePanel = (NoPicturePanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("noPicturePanel");
        Widget.addCommandResponseSafe(noPicturePanel, HtmlTemplate.load(noPicturePanel));
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "noPictureTab"))));
            builderContext.append("\", [])).parent().addClass(\"active\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        break;
    }
  }
}
