/*
 * Renders and drives a modal settings dialog that edits one cron expression stored on the
 * mailboxSettings entity. renderTemplate writes the dialog HTML and fills the text input from the
 * stored expression. showDlg loads the template, makes the dialog visible and focuses the input.
 * Clicks on save or cancel, or their method-call events, reach save and cancel through the
 * handlers registered in initEventHandlers. save parses and checks the entered expression, writes
 * it only when it changed, then hides and unloads the dialog; cancel reverts the transient session
 * and hides it. Every UI effect is queued as a command response through
 * Widget.addCommandResponseSafe.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Date;
import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.CronUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxSettingsImpl;

import org.quartz.CronExpression;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SettingsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors pass straight through to TemplateComponent; those without a controller argument
   * pass null for it, and those without a parent pass null for the parent.
   */
  public SettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * These two fix the template name to SettingsDialog and set neither controller nor parent; the
   * one without parameters uses the base constructor that takes none.
   */
  public SettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SettingsDialog", templateParameters);
  }

  public SettingsDialog_HtmlTemplateComponent() {
    super(null, null, "SettingsDialog");
  }


  /**
   * Registers four handlers, two per action, so that a widget click and a method-call event for
   * the same action both run one private method.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        SettingsDialog_HtmlTemplateComponent.this.save();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        SettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    // The methodCall_save and methodCall_cancel event paths start the same actions by event path
    // instead of a widget click.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        SettingsDialog_HtmlTemplateComponent.this.save();
      }
    });

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        SettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    });

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id parameter falls back to the full labeled name of settingsDialog, and it also becomes
    // the refresh element id, so later refreshes target this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settingsDialog"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Each named element (settingsDialog, getFocus, cronExpressionLabel, cronExpression, save,
    // cancel) gets a cn reference path and an id built from its full labeled input name; the
    // handlers and action methods look up these same names with getWidget.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("settingsDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settingsDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel ");
    builderContext.append(InlineClassIdMap.getInstance().getId("SettingsDialog_z0wwyk_b1a0a0"));
    builderContext.append(" jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty anchor in the tools strip, with its own cn and id, no text and a void href.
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The localizer writes the title message straight into the builder context instead of
    // returning a string.
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.Common_Settings_In_Mailbox", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cronExpressionLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpressionLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute uses the id parameter, which falls back to the full labeled name of
    // cronExpression, the same fallback the input's id is built from.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.Check_Period_In_Mailbox", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cronExpression"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value attribute is whatever registerInputValue returns for an InputValue built from the
    // stored expression (read by getOrCreateCronExpression on the mailboxSettings bean) and the
    // posted parameter for the field, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("mailboxSettings")), "MailboxSettings")).getOrCreateCronExpression(((Entity) ServiceLocator.getBean("mailboxSettings")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.see_{quartz_javadoc}_for_expression_format_In_Maibox", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("http://www.quartz-scheduler.org/docs/tutorials/crontrigger.html"));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.quartz_javadoc_In_Mailbox", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    });
    // Hosted instances get two extra notes, and the second one gives the minimum fetch interval.
    if (ConfigurationUtil.isYoutrackHosted()) {
      builderContext.appendIndent();
      builderContext.append("<p>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.Important_note", builderContext);
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.Please_ensure_fetching_interval_is_set_to_{number}_minutes_at_least", builderContext, MailboxImpl.MIN_INTERVAL_BETWEEN_FETCHES_FOR_HOSTED_YOUTRACK / 60);
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // These closing tags unwind the nesting opened above, and each decreaseIndent matches an
    // earlier increaseIndent, so the indent level after rendering is back where it started.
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
    // Button bar: the save and cancel buttons take the localized General.Save and General.Cancel
    // labels, HTML-escaped; their click events are the ones wired in initEventHandlers.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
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
   * Reverts the current transient session before queuing any response, then queues in order:
   * loading this template, showing the settingsDialog widget and focusing the cronExpression
   * input. The focus comes after the load because the input is part of the loaded markup.
   */
  public void showDlg() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId()));

  }

  /**
   * Reads the input as a String, validates it, and stores it only if it is accepted; a rejected
   * value leaves the dialog open with the input highlighted and stores nothing.
   */
  private void save() {
    String newCronExpression = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), String.class);
    try {
      // The CronExpression constructor throws on bad syntax; the catch below turns any exception
      // into a highlight on the input that shows the exception message.
      CronExpression cr = new CronExpression(newCronExpression);
      // Asking for the next fire time after the epoch also exercises the parsed expression, so a
      // failure there is caught the same way; the returned date is unused.
      cr.getNextValidTimeAfter(new Date(0));
      // In hosted mode, an expression flagged by CronUtils.isInacceptableCronExpression is refused
      // with the minimum-interval message, given in minutes by the same division by 60.
      if (ConfigurationUtil.isYoutrackHosted() && CronUtils.isInacceptableCronExpression(newCronExpression)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SettingsDialog.Fetching_interval_should_be_set_to_at_least", MailboxImpl.MIN_INTERVAL_BETWEEN_FETCHES_FOR_HOSTED_YOUTRACK / 60), true, true));
        return;
      }
    } catch (Exception e) {
      // Any exception from parsing, evaluating or the hosted check ends up here, and the method
      // returns before anything is written.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SettingsDialog_TemplateController.Incorrect_cron_expression_{0}_In_Mailbox", e.getMessage()), true, true));
      return;
    }
    // Execution reaches this point only if the expression parsed, evaluated and passed the hosted
    // check.
    Entity config = (Entity) ServiceLocator.getBean("mailboxSettings");
    // The value is written only when the stored value differs from the entered one, so saving an
    // unchanged expression does not call setCronExpression.
    if (isNotEqual(((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(config, "MailboxSettings")).getOrCreateCronExpression(config), newCronExpression)) {
      ((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(config, "MailboxSettings")).setCronExpression(newCronExpression, config);

    }
    // On success the dialog is hidden, the template unloaded, and a localized info message is
    // shown, with 5000 as the last argument to showInfoMessage.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SettingsDialog_TemplateController.Settings_updated_In_Mailbox"), 5000));

  }

  /**
   * Reverts the current transient session, then hides and unloads the dialog without reading the
   * input.
   */
  private void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));

  }

  /**
   * Null-safe inequality: null and null give false, null and "x" give true, and "a" and "a" give
   * false through equals.
   */
  private static boolean isNotEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
