/*
 * Renders and drives a settings dialog that edits the cron expression stored on the shared
 * teamcityServerSettings entity. renderTemplate writes the dialog markup and fills the input from
 * getOrCreateCronExpression. showDlg then loads, shows and focuses the dialog, and the Save and
 * Cancel buttons reach save and cancel through handlers registered in initEventHandlers. save
 * hands the typed text to setCronExpression, then either highlights the field with the error or
 * closes the dialog and reports success; cancel only closes it. Each UI change is sent as a queued
 * command response rather than written to the page directly.
 */
package jetbrains.charisma.teamcity.ui.settings;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityServerSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SettingsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in whether a controller, a parent template or parameters are
   * passed; the two that get neither a controller nor a parent use the fixed container name
   * SettingsDialog.
   */
  public SettingsDialog_HtmlTemplateComponent(TemplateComponent templateComponent, String container, Map<String, Object> params) {
    super(null, templateComponent, container, params);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateComponent templateComponent, String container) {
    super(null, templateComponent, container);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateActionController controller, String container, Map<String, Object> params) {
    super(controller, null, container, params);
  }

  public SettingsDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent templateComponent, String container, Map<String, Object> params) {
    super(controller, templateComponent, container, params);
  }

  public SettingsDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SettingsDialog", params);
  }

  public SettingsDialog_HtmlTemplateComponent() {
    super(null, null, "SettingsDialog");
  }

  /**
   * Each action is wired twice, to the click event of the widget named save or cancel and to a
   * methodCall_ event path, so both routes run the same private method.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        save();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        cancel();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {

      public void handle() {
        save();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {

      public void handle() {
        cancel();
      }
    });
  }

  protected void onEnter() {
    // Defaults allowRegularUiUpdate to false only when the parameter is absent or null, so an
    // explicit value, even true, is kept.
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(Map<String, Object> __innerParams, TBuilderContext __context) {
    String elementKey;
    // The element key is derived from the id parameter and the labeled input name of
    // settingsDialog, the same pair the outer div's id is checked against below, so a refresh
    // addresses that div.
    elementKey = ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("settingsDialog"));
    this.setRefreshElementId(elementKey);
    // If tryRenderHidden reports that it handled the output, none of the markup below is written.
    if (this.tryRenderHidden(__innerParams, __context, elementKey)) {
      return;
    }
    {
      // Outer dialog panel whose cn attribute carries the settingsDialog ref path. Every
      // increaseIndent below is matched by a decreaseIndent before its closing tag, which keeps
      // the output indentation balanced.
      __context.appendIndent();
      __context.append("<div");
      __context.append(" cn=\"");
      __context.append(__context.getCurrentTemplateComponent().getRefPath("settingsDialog"));
      __context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context);
      __context.append(" id=\"");
      __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("settingsDialog"))));
      __context.append("\"");
      __context.append(" class=\"jt-panel jt-dialog\"");
      __context.append(">");
      __context.appendNewLine();
      __context.increaseIndent();
      {
        __context.appendIndent();
        __context.append("<div class=\"jt-tools\">");
        __context.appendNewLine();
        __context.increaseIndent();
        {
          // Empty anchor named getFocus with a javascript:void(0) href, so it can take focus
          // without navigating.
          __context.appendIndent();
          __context.append("<a");
          __context.append(" cn=\"");
          __context.append(__context.getCurrentTemplateComponent().getRefPath("getFocus"));
          __context.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__context);
          __context.append(" id=\"");
          __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
          __context.append("\"");
          __context.append(" class=\"jt-dialod-focus\"");
          __context.append(" href=\"javascript:void(0)\"></a>");
          __context.appendNewLine();
        }
        __context.decreaseIndent();
        __context.appendIndent();
        __context.append("</div>");
        __context.appendNewLine();
        __context.appendIndent();
        __context.append("<div class=\"jt-panel-title\">");
        // The title text is looked up through the localizer bean on every render.
        __context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("teamcity.common.settings", new Object[0])));
        __context.append("</div>");
        __context.appendNewLine();
        __context.appendIndent();
        __context.append("<div class=\"jt-bl-wrapper\">");
        __context.appendNewLine();
        __context.increaseIndent();
        {
          __context.appendIndent();
          __context.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
          __context.appendNewLine();
          __context.increaseIndent();
          {
            __context.appendIndent();
            // Single required field pair: label, text input and a format hint.
            __context.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
            __context.append(">");
            __context.appendNewLine();
            __context.increaseIndent();
            {
              {
                __context.appendIndent();
                __context.append("<label");
                __context.append(" cn=\"");
                __context.append(__context.getCurrentTemplateComponent().getRefPath("cronExpressionLabel"));
                __context.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(__context);
                __context.append(" id=\"");
                __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("cronExpressionLabel"))));
                __context.append("\"");
                // The for attribute is resolved from the same id parameter and cronExpression name
                // as the input's id, so the label points at that input.
                __context.append(" for=\"");
                __context.append(ParameterUtil.getParameterString("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression")));
                __context.append("\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.Check_Period_In_Teamcity", __context);
                __context.append("</label>");
                __context.appendNewLine();
              }
              {
                __context.appendIndent();
                __context.append("<input");
                __context.append(" name=\"");
                // The input name is the labeled name of cronExpression; save reads the submitted
                // text back through the widget of that same name.
                __context.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(__context.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
                __context.append("\"");
                __context.append(" cn=\"");
                __context.append(__context.getCurrentTemplateComponent().getRefPath("cronExpression"));
                __context.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(__context);
                __context.append(" id=\"");
                __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"))));
                __context.append("\"");
                __context.append(" class=\"jt-input\"");
                __context.append(" type=\"text\" value=\"");
                // The shown value comes from getOrCreateCronExpression on the
                // teamcityServerSettings bean and is registered as an InputValue together with the
                // posted value for this name, so the field starts from the stored expression.
                __context.append(HtmlStringUtil.html(__context.getCurrentTemplateComponent().registerInputValue(new InputValue(((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("teamcityServerSettings")), "TeamcityServerSettings")).getOrCreateCronExpression(((Entity) ServiceLocator.getBean("teamcityServerSettings")))), ParameterUtil.getParameterStringWithPost(__context.getCurrentTemplateComponent().getFullLabeledInputName("cronExpression"), true), false)));
                __context.append("\"/>");
                __context.appendNewLine();
              }
              {
                __context.appendIndent();
                // The hint is a localized message whose placeholder is filled by the closure
                // below, which writes a link with its own localized text into the builder it is
                // given.
                __context.append("<div class=\"jt-fieldset-descr\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.see_{quartz_javadoc}_for_expression_format_In_Teamcity", __context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                  // Renders the link to the cron-trigger tutorial; its text comes from a
                  // separately localized key.
                  public void invoke(TBuilderContext __context000) {
                    {
                      __context000.append("<a");
                      __context000.append(" href=\"");
                      __context000.append(HtmlStringUtil.html("http://www.quartz-scheduler.org/docs/tutorials/crontrigger.html"));
                      __context000.append("\">");
                      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SettingsDialog.quartz_javadoc_In_Teamcity", __context000);
                      __context000.append("</a>");
                    }
                  }
                }});
                __context.append("</div>");
                __context.appendNewLine();
              }
            }
            __context.decreaseIndent();
            __context.appendIndent();
            __context.append("</div>");
            __context.appendNewLine();
          }
          __context.decreaseIndent();
          __context.appendIndent();
          __context.append("</div>");
          __context.appendNewLine();
        }
        __context.decreaseIndent();
        __context.appendIndent();
        __context.append("</div>");
        __context.appendNewLine();
        __context.appendIndent();
        // Right-aligned footer holding the Save and Cancel buttons.
        __context.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
        __context.appendNewLine();
        __context.increaseIndent();
        {
          __context.appendIndent();
          __context.append("<div");
          __context.append(" class=\"jt-panel\"");
          __context.append(">");
          __context.appendNewLine();
          __context.increaseIndent();
          {
            __context.appendIndent();
            __context.append("<div class=\"jt-panel-content\">");
            __context.appendNewLine();
            __context.increaseIndent();
            {
              __context.appendIndent();
              // Save button; the name save used for its ref path and id is the same name
              // initEventHandlers passes to getWidget.
              __context.append("<button");
              __context.append(" cn=\"");
              __context.append(__context.getCurrentTemplateComponent().getRefPath("save"));
              __context.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(__context);
              __context.append(" id=\"");
              __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
              __context.append("\"");
              __context.append(" class=\"jt-button ring-btn ring-btn_blue\"");
              __context.append(">");
              __context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
              __context.append("</button>");
              __context.appendNewLine();
              __context.appendIndent();
              // Cancel button, keyed by the name cancel in the same way.
              __context.append("<button");
              __context.append(" cn=\"");
              __context.append(__context.getCurrentTemplateComponent().getRefPath("cancel"));
              __context.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(__context);
              __context.append(" id=\"");
              __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
              __context.append("\"");
              __context.append(" class=\"jt-button ring-btn\"");
              __context.append(">");
              __context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
              __context.append("</button>");
              __context.appendNewLine();
            }
            __context.decreaseIndent();
            __context.appendIndent();
            __context.append("</div>");
            __context.appendNewLine();
          }
          __context.decreaseIndent();
          __context.appendIndent();
          __context.append("</div>");
          __context.appendNewLine();
        }
        __context.decreaseIndent();
        __context.appendIndent();
        __context.append("</div>");
        __context.appendNewLine();
      }
      __context.decreaseIndent();
      __context.appendIndent();
      __context.append("</div>");
      __context.appendNewLine();
    }
  }

  /**
   * Queues three responses in order: load this template's markup, make the settingsDialog widget
   * visible, then focus the cron field, so the dialog opens ready for typing.
   */
  public void showDlg() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), true));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.focus(this.getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId()));
  }

  /**
   * Any exception from setCronExpression, not only a parse error, leaves the dialog open with the
   * field highlighted and the exception message inserted into the localized error text.
   */
  private void save() {
    String newCronExpression;

    // Reads the submitted text of the cron field as a String.
    newCronExpression = (String) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), String.class);
    Entity teamcityServerSettings = (Entity) ServiceLocator.getBean("teamcityServerSettings");
    try {
      ((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(teamcityServerSettings, "TeamcityServerSettings")).setCronExpression(newCronExpression, teamcityServerSettings);
    } catch (Exception e) {
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("cronExpression")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("cronExpression")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SettingsDialog_TemplateController.Incorrect_cron_expression_{0}_In_Teamcity", new Object[]{e.getMessage()}), true, true));
      // Returns early so the dialog is neither hidden nor unloaded after a failed save.
      return;
    }
    // On success, hides the dialog, unloads the template, then shows a localized confirmation,
    // passing 5000 as its duration.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SettingsDialog_TemplateController.Settings_updated_In_Teamcity", new Object[0]), 5000));
  }

  /**
   * Closes the dialog the same way save does on success, without reading the field or touching the
   * stored settings.
   */
  private void cancel() {
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("settingsDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("settingsDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }
}
