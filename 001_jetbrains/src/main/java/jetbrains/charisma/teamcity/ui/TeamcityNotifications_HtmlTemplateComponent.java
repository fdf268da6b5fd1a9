/*
 * Renders a profile panel with two checkboxes for TeamCity notifications on the user passed in the
 * "user" template parameter. One checkbox covers issue updates made by the TeamCity integration,
 * and the other covers failed TeamCity commands. Both read and write settings on that user's
 * "profile" entity through TCIntegrationMethods. The before-render handler stores in
 * updateProfileDisabled whether the current resident may not update that user's profile. The field
 * is shared with renderTemplate, which disables the inputs and hides the help link, and with the
 * change-event guards, which drop updates when it is set.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityNotifications_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Until the before-render handler assigns it, the field holds Java's default false, so inputs
   * render enabled and change handlers are allowed.
   */
  private boolean updateProfileDisabled;

  /**
   * Constructors that take no controller pass null for it. Constructors that take no template name
   * use "TeamcityNotifications".
   */
  public TeamcityNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityNotifications_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityNotifications_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when no parent or controller exists, for example when the component is rendered on its
   * own.
   */
  public TeamcityNotifications_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityNotifications", templateParameters);
  }

  public TeamcityNotifications_HtmlTemplateComponent() {
    super(null, null, "TeamcityNotifications");
  }

  protected void initEventHandlers() {
    // Permission is checked against the edited user from the template parameters, with the current
    // resident as the actor. An admin editing another user can therefore differ from a user
    // editing their own profile.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        updateProfileDisabled = !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).canUpdateProfile(((Entity) getTemplateParameters().get("user")), CurrentUserResidence.getResident()));
      }
    };
    // The handler is bound to the "change" event of the enableCCC widget. It reads the posted
    // checkbox value as a Boolean via the widget's id and stores it on the user's profile.
    this.addEventHandler(new TemplateEventHandler(getWidget("enableCCC").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TCIntegrationMethods.setCCCNotificationsEnabled(AssociationSemantics.<Entity>getToOne(((Entity) getTemplateParameters().get("user")), "profile"),
          ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableCCC")).getWidgetId(), Boolean.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // The guard returns false when updates are not allowed, so a change event then leaves the
      // profile untouched.
      public Boolean invoke() {
        return !(updateProfileDisabled);
      }
    }));
    // Works the same way as the enableCCC handler, but toggles fix-in-build notifications on the
    // profile.
    this.addEventHandler(new TemplateEventHandler(getWidget("enableFixInBuild").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TCIntegrationMethods.setFixInBuildNotificationsEnabled(AssociationSemantics.<Entity>getToOne(((Entity) getTemplateParameters().get("user")), "profile"),
          ControllerOperations.<Boolean>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableFixInBuild")).getWidgetId(), Boolean.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return !(updateProfileDisabled);
      }
    }));
  }

  /**
   * Builds nested divs: panel, content, then one fieldset pair per checkbox. The indent calls are
   * balanced, with each increaseIndent matched by a decreaseIndent before its closing tag.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name, cn and id attributes all come from the labeled input name "enableFixInBuild". The
    // change handler finds the same widget by that label when the value is posted back.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuild"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableFixInBuild"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuild")})));
    builderContext.append("\"");
    // The field is read through the builder's current template component rather than through this
    // instance.
    if (((TeamcityNotifications_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).updateProfileDisabled) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The stored profile setting is registered as this input's value together with its posted
    // parameter name. The box is checked when the resulting value converts to true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(TCIntegrationMethods.isFixInBuildNotificationsEnabled(AssociationSemantics.<Entity>getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "profile"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuild"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableFixInBuildLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuildLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's "for" attribute is built from the checkbox's labeled input name. In HTML, this
    // ties the label to the checkbox, so clicking the text toggles it.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableFixInBuild")}));
    builderContext.append("\">");
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("TeamcityNotifications.Receive_notifications_when_issue_is_updated_by_TeamCity_integration", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // Mirrors the fix-in-build checkbox, keyed by "enableCCC" and bound to the failed-command
    // notification setting.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCC"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableCCC"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCC")})));
    builderContext.append("\"");
    if (((TeamcityNotifications_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).updateProfileDisabled) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(TCIntegrationMethods.isCCCNotificationsEnabled(AssociationSemantics.<Entity>getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "profile"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCC"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableCCCLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCCLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCCC")}));
    builderContext.append("\">");
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("TeamcityNotifications.Receive_notifications_on_failed_TeamCity_commands", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The description div is always emitted; when updates are disabled it is left empty.
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (!(((TeamcityNotifications_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).updateProfileDisabled)) {
      // The message contains a {here} placeholder. The closure fills it with an anchor to the help
      // page, built from YouTrackInit.helpBaseUrl plus a fixed page name, and the anchor text is
      // localized separately.
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("TeamcityNotifications.See_more_details_on_TeamCity_notifications_{here}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext it) {
          it.append("<a");
          it.append(" href=\"");
          it.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Executing+Commands+from+Comment+to+VCS+Commit"));
          it.append("\">");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("TeamcityNotifications.here", it);
          it.append("</a>");
        }
      }});
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string after an indent leaves a whitespace-only line before the closing
    // tags.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
