/*
 * Renders and handles a user's notification settings panel. It reads and writes Boolean fields on
 * the entity reached through the "profile" link of the "user" template parameter. renderTemplate
 * writes HTML for a set of checkboxes and an e-mail format combobox, then embeds a
 * ManageNotifications child component; doBuildComponentTree builds the same child without writing
 * output. Click handlers registered in initEventHandlers update the profile, show error messages
 * when the e-mail or Jabber account is empty, and call checkDisabled to keep the noNotifications
 * flag in step with the two disable flags. canEditAndNotify combines edit rights with that flag,
 * and both the renderer and the handlers use it to decide which controls are editable.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NotificationsTab_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set to true by checkDisabled when the profile has both disableEmailNotifications and
   * disableJabberNotifications true. While it is true, canEditAndNotify returns false. That
   * disables the own-changes and issue-noticed checkboxes, replaces the format combobox with plain
   * text and passes canEdit false to ManageNotifications. initTemplateProperties and checkDisabled
   * are the only writers.
   */
  private boolean noNotifications;

  /**
   * Child form: no action controller, placed under parentTemplateComponent with the given child
   * name, and the data map supplies the template parameters such as "user".
   */
  public NotificationsTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String childTemplateComponentName, Map<String, Object> data) {
    super(null, parentTemplateComponent, childTemplateComponentName, data);
  }

  /**
   * Child form without a data map; it differs from the constructor above only in omitting data.
   */
  public NotificationsTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String childTemplateComponentName) {
    super(null, parentTemplateComponent, childTemplateComponentName);
  }

  /**
   * Action-controller form with no parent component; actionName is passed where the child forms
   * pass their child template name.
   */
  public NotificationsTab_HtmlTemplateComponent(TemplateActionController templateActionController, String actionName, Map<String, Object> data) {
    super(templateActionController, null, actionName, data);
  }

  /**
   * Action-controller form that also has a parent component; all four values go to the base
   * constructor unchanged.
   */
  public NotificationsTab_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String actionName, Map<String, Object> data) {
    super(templateActionController, parentTemplateComponent, actionName, data);
  }

  /**
   * Top-level form: no controller and no parent, with the template name fixed as
   * "NotificationsTab". The no-argument constructor below differs only in passing no data map.
   */
  public NotificationsTab_HtmlTemplateComponent(Map<String, Object> data) {
    super(null, null, "NotificationsTab", data);
  }

  public NotificationsTab_HtmlTemplateComponent() {
    super(null, null, "NotificationsTab");
  }

  /**
   * Each handler pairs a widget event name with an action and, for the click handlers, a Boolean
   * function on this component: canEdit or canEditAndNotify, the same rule renderTemplate uses to
   * write disabled on that control. The widget names looked up here are the same strings
   * renderTemplate passes to getFullLabeledInputName and getRefPath for the inputs.
   */
  protected void initEventHandlers() {
    // The issue-noticed checkbox stores its value through the ValuePopulator set up in
    // renderTemplate, so its click action only warns when the user has no e-mail address.
    addEventHandler(new TemplateEventHandler(
    getWidget("notifyOnIssueNoticedCheckbox").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotificationsTab_HtmlTemplateComponent.this.warnIfNoEmail();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEditAndNotify();
      }
    }
    ));
    // Same pattern as above for receiving notifications on one's own changes: the value is stored
    // by the populator, and the click only triggers the e-mail warning.
    addEventHandler(new TemplateEventHandler(
    getWidget("notifyOnOwnCheckbox").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NotificationsTab_HtmlTemplateComponent.this.warnIfNoEmail();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEditAndNotify();
      }
    }
    ));
    // E-mail channel switch. Unlike the toggle handlers further down, it reads the posted checkbox
    // value instead of flipping the stored field. It then re-evaluates whether any channel is
    // still on.
    addEventHandler(new TemplateEventHandler(
    getWidget("enableEmailNotifications").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The widget is resolved by the name returned from ParameterUtil for
        // "enableEmailNotifications", and its labeled input value is read as a Boolean. The if
        // below unboxes it, so it must be non-null.
        Boolean enable = (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableEmailNotifications")).getWidgetId(), Boolean.class);
        // The profile stores the inverse of the checkbox. A checked box (enable true) writes
        // disableEmailNotifications false, and an unchecked one writes true.
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", (!(enable)), Boolean.class);
        // The warning is shown only when turning e-mail on; turning it off needs no address. The
        // setting is saved before the warning either way.
        if (enable) {
          warnIfNoEmail();
        }
        // Runs after the write so checkDisabled sees the new flag. Example: Jabber is already
        // disabled and the user unchecks e-mail. Both flags become true, noNotifications is set,
        // and a refresh re-renders the panel with the notify controls disabled.
        checkDisabled(true);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guarded by canEdit rather than canEditAndNotify, so this channel switch still works after
      // both channels are off and noNotifications is true; that is how a user can switch a channel
      // back on.
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }
    ));
    // Jabber channel switch, mirroring the e-mail handler: it stores the inverse of the posted
    // value in disableJabberNotifications and then calls checkDisabled(true).
    addEventHandler(new TemplateEventHandler(
    getWidget("enableJabberNotifications").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Boolean enable = (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("enableJabberNotifications")).getWidgetId(), Boolean.class);
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "disableJabberNotifications", (!(enable)), Boolean.class);
        // The Jabber account name is read from the user entity itself, not from the profile. A
        // null or zero-length name counts as empty, but only when enabling.
        if (enable && isEmpty_y4qhab_a0a2a0a0b0a0a3a0((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), "jabberAccountName", String.class, null))) {
          // Shows a localized error message through a safe command response. The flag written just
          // above stays saved; nothing is rolled back.
          Widget.addCommandResponseSafe(NotificationsTab_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(NotificationsTab_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationsTab_TemplateController.Jabber_account_is_empty_Please_set_it_at_the_General_Settings_tab")));
        }
        // Called after the write for the same reason as in the e-mail handler: checkDisabled must
        // see both flags in their new state to set or clear noNotifications and queue a refresh.
        checkDisabled(true);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }
    ));
    // Flips the stored enableDuplicateClusterNotifications instead of reading the posted checkbox,
    // so the stored value and the rendered checked state must match for a click to mean what the
    // user sees. The negation unboxes the stored value, so the field must hold a non-null Boolean.
    addEventHandler(new TemplateEventHandler(
    getWidget("enableDuplicateClusterNotifications").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The profile is fetched once and used for both the read and the write of the flag.
        Entity profile = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile");
        PrimitiveAssociationSemantics.set(profile, "enableDuplicateClusterNotifications", (!((Boolean) PrimitiveAssociationSemantics.get(profile, "enableDuplicateClusterNotifications", Boolean.class, null))), Boolean.class);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }
    ));
    // The checkbox shows the negation of notAutoWatchOnComment, so flipping the stored field also
    // flips the displayed state. Example: stored true, shown unchecked, becomes false, shown
    // checked.
    addEventHandler(new TemplateEventHandler(
    getWidget("watchOnComment").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity profile = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile");
        PrimitiveAssociationSemantics.set(profile, "notAutoWatchOnComment", (!((Boolean) PrimitiveAssociationSemantics.get(profile, "notAutoWatchOnComment", Boolean.class, null))), Boolean.class);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }
    ));
    // Same inverted toggle for notAutoWatchOnVote: checked on screen means the stored flag is
    // false.
    addEventHandler(new TemplateEventHandler(
    getWidget("watchOnVote").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity profile = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile");
        PrimitiveAssociationSemantics.set(profile, "notAutoWatchOnVote", (!((Boolean) PrimitiveAssociationSemantics.get(profile, "notAutoWatchOnVote", Boolean.class, null))), Boolean.class);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }
    ));
    // doAutoWatchOnUpdate is stored in the positive sense, so the stored value equals the checkbox
    // state directly, unlike the two negated auto-watch flags above.
    addEventHandler(new TemplateEventHandler(
    getWidget("watchOnUpdate").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity profile = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile");
        PrimitiveAssociationSemantics.set(profile, "doAutoWatchOnUpdate", (!((Boolean) PrimitiveAssociationSemantics.get(profile, "doAutoWatchOnUpdate", Boolean.class, null))), Boolean.class);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEdit();
      }
    }
    ));
    // Click on the format combobox only warns about a missing e-mail address; the chosen format
    // itself is written by the populator bound to plainTextEmails in renderTemplate.
    addEventHandler(new TemplateEventHandler(
    getWidget("enablePlainTextEmailsOld").getEventName("click"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        warnIfNoEmail();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return NotificationsTab_HtmlTemplateComponent.this.canEditAndNotify();
      }
    }
    ));
    // Answers the combobox's "Load" event. The "prefix" and "skip" event parameters are passed to
    // getenablePlainTextEmailsOldData, and the JavaScript it returns is sent back as an eval
    // response. This handler is built without a Boolean function.
    addEventHandler(new TemplateEventHandler(
    getWidget("enablePlainTextEmailsOld").getEventName("Load"),
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = NotificationsTab_HtmlTemplateComponent.this.getenablePlainTextEmailsOldData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }
    ));
  }

  /**
   * Starts the flag at false on every instance, so notify controls count as available until
   * checkDisabled finds both channels disabled.
   */
  protected void initTemplateProperties() {
    noNotifications = false;
  }

  /**
   * Passing false means no refresh is queued. In this mode checkDisabled can only set
   * noNotifications to true and never clears it.
   */
  protected void onEnter() {
    checkDisabled(false);
  }

  /**
   * Writes the panel's HTML into builderContext. Indentation is tracked by paired increaseIndent
   * and decreaseIndent calls, so each nested div needs its decrease before the closing tag. Every
   * checkbox gets a posted name, a cn reference path and an id checked by checkId, all from the
   * same widget name. Its label's for attribute points back at that input's id.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel id comes from ParameterUtil for "id", with the full labeled name of
    // notificationTab as the second argument. It is stored as the refresh element id before
    // anything is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notificationTab"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, nothing else is written for this
    // panel.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notificationTab"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notificationTab"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel notifications\"");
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
      {
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotifications"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabberNotifications"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotifications"))));
        builderContext.append("\"");
        // The Jabber and e-mail switches depend only on edit rights, so they stay enabled even
        // when noNotifications is set; this matches their canEdit handlers.
        if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The checked state is the negation of disableJabberNotifications, registered as a plain
        // InputValue under the posted parameter name with no populator. The field is written only
        // by the click handler.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "disableJabberNotifications", Boolean.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotifications"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabberNotificationsLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotificationsLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberNotifications")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.Enable_jabber_notifications", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotifications"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableEmailNotifications"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotifications"))));
        builderContext.append("\"");
        // Same canEdit-only rule as the Jabber switch, so e-mail can be re-enabled after both
        // channels are off.
        if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Checked when disableEmailNotifications is false. Like Jabber it uses a plain InputValue,
        // and storage happens in the click handler, which inverts the posted value.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", Boolean.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotifications"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableEmailNotificationsLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotificationsLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableEmailNotifications")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.Enable_e-mail_notifications", builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // The description block holds the e-mail format setting, nested inside the e-mail pair so it
      // can be hidden together with that channel.
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("formatSetting"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("formatSetting"))));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        // formatSetting gets the class hidden while e-mail notifications are disabled, otherwise
        // an empty class attribute. The block and its contents are still written in both cases.
        if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", Boolean.class, null)) {
          builderContext.append("hidden");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"label\"");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.E-mail_format", builderContext);
          builderContext.append("</div>");
          // The format combobox is rendered only when canEditAndNotify holds. Otherwise the stored
          // format is written as escaped plain text, so a user without edit rights, or with both
          // channels off, sees the label instead of a control.
          if (((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditAndNotify()) {
            // comboValue is the stored plainTextEmails wrapped in a BoundValue. Its populator
            // writes the posted boolean back to the profile and records a field binding on the
            // profile's id for plainTextEmails. The registered value is then cast back to Boolean
            // for display.
            Boolean comboValue = (Boolean) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "plainTextEmails", Boolean.class, null), new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<Boolean> typedBoundValue = (BoundValue<Boolean>) boundValue;
                PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "plainTextEmails", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
                typedBoundValue.addFieldBinding(EntityFieldHandler.create(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile").getId(), "plainTextEmails"));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enablePlainTextEmailsOld"), true), false);
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enablePlainTextEmailsOld"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enablePlainTextEmailsOld"))));
            builderContext.append("\"");
            // _valueId and valueId carry TypeConverterUtil's string form of the stored Boolean,
            // while the visible input value is its localized label from render; the client side
            // works with both.
            builderContext.append(" class=\"combobox\" _valueId=\"");
            builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(comboValue)));
            builderContext.append("\"><div class=\"inputWrapper\"><input");
            if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditAndNotify())) {
              builderContext.append(" disabled=\"true\"");
            }
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enablePlainTextEmailsOld"))));
            builderContext.append("\" autocomplete=\"off\" class=\"");
            // A null comboValue adds the class empty and leaves the value blank. That also keeps
            // render, which takes a primitive boolean, from being called with null, which would
            // fail to unbox.
            if (comboValue == null) {
              builderContext.append("empty");
            }
            builderContext.append("\" value=\"");
            // For a non-null value the label is produced by render on the current component. For
            // example, true becomes the localized Plain Text message, which is then HTML-escaped.
            builderContext.append(HtmlStringUtil.html((comboValue == null ? "" : new _FunctionTypes._return_P1_E0<String, Boolean>() {
              public String invoke(Boolean value) {
                return ((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).render(value);
              }
            }.invoke(comboValue))));
            builderContext.append("\" valueId=\"");
            builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(comboValue)));
            builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
            builderContext.appendNewLine();
          } else {
            // Read-only path: the stored format is turned into its localized label by render and
            // HTML-escaped. render unboxes the value, so plainTextEmails must be non-null here.
            builderContext.append(HtmlStringUtil.html(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).render((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "plainTextEmails", Boolean.class, null))));
          }
        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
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
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckbox"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyOnOwnCheckbox"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckbox"))));
        builderContext.append("\"");
        // The own-changes and issue-noticed checkboxes use canEditAndNotify, so they are disabled
        // as soon as both channels are off, matching their handlers' guard.
        if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditAndNotify())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Bound with a populator: the posted checkbox value is written to notifyMeOnMychanges on
        // the profile, and a field binding is recorded against the profile id. The click handler
        // for this widget only shows the e-mail warning.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "notifyMeOnMychanges", Boolean.class, null), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> typedBoundValue = (BoundValue<Boolean>) boundValue;
            PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "notifyMeOnMychanges", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
            typedBoundValue.addFieldBinding(EntityFieldHandler.create(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile").getId(), "notifyMeOnMychanges"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckbox"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyOnOwnCheckboxLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckboxLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnOwnCheckbox")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.Receive_notification_on_my_own_changes", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckbox"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyOnIssueNoticedCheckbox"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckbox"))));
        builderContext.append("\"");
        if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditAndNotify())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Same populator binding for recieveTouchNotifications (field name as stored on the
        // profile). The posted boolean is written back and a binding is recorded on the profile
        // id.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "recieveTouchNotifications", Boolean.class, null), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> typedBoundValue = (BoundValue<Boolean>) boundValue;
            PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "recieveTouchNotifications", typedBoundValue.getParameterValue(boolean.class), Boolean.class);
            typedBoundValue.addFieldBinding(EntityFieldHandler.create(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile").getId(), "recieveTouchNotifications"));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckbox"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("notifyOnIssueNoticedCheckboxLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckboxLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("notifyOnIssueNoticedCheckbox")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.Receive_notification_when_my_issue_is_noticed_by_the_project_team", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDuplicateClusterNotifications"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableDuplicateClusterNotifications"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDuplicateClusterNotifications"))));
        builderContext.append("\"");
        // The duplicate-cluster and auto-watch checkboxes follow canEdit only, as do their click
        // handlers, so they stay usable when both channels are off.
        if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Shown directly from enableDuplicateClusterNotifications through a plain InputValue. The
        // click handler flips the stored value, so the displayed state and the stored field move
        // together.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "enableDuplicateClusterNotifications", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDuplicateClusterNotifications"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableDuplicateClusterNotificationsLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDuplicateClusterNotificationsLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableDuplicateClusterNotifications")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.Receive_notifications_on_changes_in_duplicate_cluster", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnVote"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchOnVote"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnVote"))));
        builderContext.append("\"");
        if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Inverted display: notAutoWatchOnVote false renders the box checked, and the vote handler
        // flips the stored flag.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "notAutoWatchOnVote", Boolean.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnVote"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchOnVoteLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnVoteLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnVote")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.Auto-watch_issues_on_vote", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnComment"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchOnComment"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnComment"))));
        builderContext.append("\"");
        if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // Same inversion for notAutoWatchOnComment: the box is checked when the stored flag is
        // false.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "notAutoWatchOnComment", Boolean.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnComment"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchOnCommentLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnCommentLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnComment")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.Auto-watch_issues_on_comment", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnUpdate"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchOnUpdate"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnUpdate"))));
        builderContext.append("\"");
        if (!(((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEdit())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // doAutoWatchOnUpdate is shown as stored, without inversion, matching its positive-sense
        // toggle handler.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "doAutoWatchOnUpdate", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnUpdate"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchOnUpdateLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnUpdateLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchOnUpdate")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationsTab.Auto-watch_issues_on_update", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      {
        // The ManageNotifications child receives the same user and, under "canEdit", the result of
        // canEditAndNotify, so its editing is also switched off once both channels are disabled. A
        // child of that name kept from the previous build is reused with these fresh parameters;
        // otherwise a new one is created.
        Map<String, Object> oldData = new StringHashMap<Object>();
        oldData.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        oldData.put("canEdit", ((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditAndNotify());
        TemplateComponent parent = builderContext.getCurrentTemplateComponent();
        TemplateComponent htmlComponent;
        if (parent != null) {
          String tcName = "ManageNotifications";
          htmlComponent = builderContext.getOldChildTemplateComponent(tcName);
          if (htmlComponent == null) {
            htmlComponent = new ManageNotifications_HtmlTemplateComponent(parent, tcName, oldData);
          } else {
            htmlComponent.setTemplateParameters(oldData);
          }
        } else {
          // Without a current component the child is created with no controller, no parent and no
          // name, only the data map.
          htmlComponent = new ManageNotifications_HtmlTemplateComponent(null, null, null, oldData);
        }
        // The ref name is set on both the reused and the new child before it is attached, so its
        // cn paths resolve under "ManageNotifications".
        htmlComponent.setRefName("ManageNotifications");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // The child is added to the current component under its template name before its HTML is
        // built into the same builderContext by buildTemplateComponent.
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(htmlComponent.getTemplateName(), htmlComponent);
        }
        TemplateComponent.buildTemplateComponent(htmlComponent, builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds the ManageNotifications child with the same "user" and "canEdit" parameters as
   * renderTemplate, but writes no HTML; keep both places in step. In the parentless case this path
   * uses the data-only constructor, and the child is added directly to parent before
   * buildComponentTree recurses into it.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> oldData = new StringHashMap<Object>();
      oldData.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      oldData.put("canEdit", ((NotificationsTab_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditAndNotify());
      TemplateComponent parent = builderContext.getCurrentTemplateComponent();
      TemplateComponent htmlComponent;
      if (parent != null) {
        String tcName = "ManageNotifications";
        htmlComponent = builderContext.getOldChildTemplateComponent(tcName);
        if (htmlComponent != null) {
          htmlComponent.setTemplateParameters(oldData);
        } else {
          htmlComponent = new ManageNotifications_HtmlTemplateComponent(parent, tcName, oldData);
        }
        parent.addChildTemplateComponent(htmlComponent.getTemplateName(), htmlComponent);
      } else {
        htmlComponent = new ManageNotifications_HtmlTemplateComponent(oldData);
      }
      TemplateComponent.buildComponentTree(htmlComponent, builderContext);
    }
  }

  /**
   * Resolves the profile's persistent class instance for the "UserProfile" type, casts it to
   * UserProfileImpl and asks whether UPDATE is accessible on that same profile entity. The profile
   * is looked up twice, once for the class instance and once as the target.
   */
  private boolean canEdit() {
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(Operation.UPDATE, AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"));
  }

  /**
   * Example: edit rights true and noNotifications true give false, which disables the own-changes
   * and issue-noticed checkboxes, shows the format as text and passes canEdit false to
   * ManageNotifications.
   */
  public boolean canEditAndNotify() {
    return canEdit() && !(noNotifications);
  }

  /**
   * Reads "email" from the user entity, not the profile. If it is null or zero-length, a localized
   * error message is queued with addCommandResponseSafe. Nothing is stored or blocked, so callers
   * carry on.
   */
  private void warnIfNoEmail() {
    if (isEmpty_y4qhab_a0a0h((String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("user"), "email", String.class, null))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationsTab_TemplateController.Email_account_is_empty_Please_set_it_at_the_General_Settings_tab")));
    }
  }

  /**
   * Maps the format flag to a localized label: true gives Plain Text and false gives HTML Text.
   * The parameter is a primitive boolean, so Boolean callers pass through unboxing and must not
   * pass null.
   */
  private String render(boolean plain) {
    if (plain) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationsTab_TemplateController.Plain_Text");
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationsTab_TemplateController.HTML_Text");
  }

  /**
   * When both disable flags are true, noNotifications is set and, if refreshIfChanged is true, a
   * refresh of this component is queued. Otherwise a previously set flag is cleared, with a
   * refresh, only when refreshIfChanged is true. Example: the flag is true and the user re-enables
   * Jabber; checkDisabled(true) clears it and the panel re-renders. Both reads unbox, so the two
   * fields must hold non-null Booleans.
   */
  private void checkDisabled(boolean refreshIfChanged) {
    if (((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "disableEmailNotifications", Boolean.class, null)) && ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("user"), "profile"), "disableJabberNotifications", Boolean.class, null))) {
      noNotifications = true;
      if (refreshIfChanged) {
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } else {
      if (noNotifications) {
        if (refreshIfChanged) {
          noNotifications = false;
          Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        }
      }
    }
  }

  /**
   * Builds JavaScript that fills the format combobox. It writes "var a = [...]" with one {text,
   * id, empty: false} object per record, then calls cr.findGlobal with the widget id of
   * enablePlainTextEmailsOld and passes a to update.
   */
  public String getenablePlainTextEmailsOldData(String prefix, final Integer skip) {
    // Creates a list holding the two format choices true and false, in that order; they become the
    // combobox entries Plain Text and HTML Text.
    Iterable<Boolean> records = ListSequence.fromListAndArray(new ArrayList<Boolean>(), true, false);
    final boolean remote = false;
    final int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    // size is the record count, to is the upper bound on emitted items and from is the starting
    // offset. With the two records, size and to are 2 and from is 0.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Boolean> renderer = new _FunctionTypes._return_P1_E0<String, Boolean>() {
          public String invoke(Boolean value) {
            return NotificationsTab_HtmlTemplateComponent.this.render(value);
          }
        };
        int count = 0;
        // Iteration starts after skipping from records and stops after to items or at the end.
        // With from 0 and to 2, both records are emitted.
        Iterator<Boolean> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Boolean r = iter.next();
          // A comma is written before every item except the first, giving a valid JavaScript array
          // literal even for one item or none.
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // The text and id values are escaped with JsStringUtil.stringLiteral because they are
          // placed inside double-quoted JavaScript strings. The id is the typeConvertManager
          // string form of the Boolean.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain past to, size is capped at to. Otherwise size becomes from plus count
        // and exactSize is set. With two records: count 2, none left, size 0 + 2 = 2, to 2,
        // exactSize true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id is escaped too, since it is written into a quoted string argument of
        // cr.findGlobal.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "enablePlainTextEmailsOld"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null and zero-length both count as empty; a string of spaces does not. Used for the Jabber
   * account name check in the Jabber switch handler.
   */
  public static boolean isEmpty_y4qhab_a0a2a0a0b0a0a3a0(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Same null-or-zero-length test, used by warnIfNoEmail on the user's e-mail address.
   */
  public static boolean isEmpty_y4qhab_a0a0h(String str) {
    return str == null || str.length() == 0;
  }
}
