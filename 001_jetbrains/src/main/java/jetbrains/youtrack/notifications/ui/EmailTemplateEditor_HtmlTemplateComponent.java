/*
 * Renders an editor for the subject and body templates of one email notification, with a preview
 * beneath them, and handles its buttons. onEnter resolves the two template ids from the
 * "notification" parameter and loads their stored text for the project parameter "p" into shared
 * fields. renderTemplate writes the form, binds the subject input and body textarea back to those
 * fields, then builds a child preview component that reads the fields through closures. The save,
 * revert, preview and reset handlers store, reload or re-render, and answer with command responses
 * such as messages and refreshes. Reset takes two round trips: the link sends a browser confirm
 * script whose OK branch calls back the resetToDefault method event.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.main.NotificationData;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EmailTemplateEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Id of the subject template, resolved in onEnter from the notification's EMAIL_SUBJECT
   * component; every load, save and reset uses it as the key.
   */
  private String subjectId;
  /**
   * Id of the body template, taken from the EMAIL_BODY component; despite the name, it keys the
   * body text, not the whole email.
   */
  private String emailId;
  /**
   * Current subject text shared by the save handler, the bound input's populator, resetToDefault,
   * updatePreview and the subject puller handed to the preview child.
   */
  private String subject;
  /**
   * Current body text, shared the same way as subject; it may hold unsaved edits until save stores
   * it or revert reloads it.
   */
  private String body;

  public EmailTemplateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EmailTemplateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EmailTemplateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EmailTemplateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with no controller and no parent; the template name is fixed to
   * "EmailTemplateEditor", while the other constructors take it from the caller.
   */
  public EmailTemplateEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EmailTemplateEditor", templateParameters);
  }

  public EmailTemplateEditor_HtmlTemplateComponent() {
    super(null, null, "EmailTemplateEditor");
  }

  protected void initEventHandlers() {
    // Save first checks both texts against the project, then stores both. Either verify call can
    // throw, and if it does, neither save runs. The message depends on the two change flags: for
    // example, subject changed = false and body changed = true shows the success message, and only
    // false/false shows the no-changes message.
    this.addEventHandler(new TemplateEventHandler(getWidget("saveButton")
      .
      getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          ((NotificationTemplatePreviewRenderer) ServiceLocator.getBean("notificationPreviewRenderer")).verifyContent((Entity) getTemplateParameters().get("p"), subject);
          ((NotificationTemplatePreviewRenderer) ServiceLocator.getBean("notificationPreviewRenderer")).verifyContent((Entity) getTemplateParameters().get("p"), body);
          // Each save reports whether the stored content changed; the two results are kept apart
          // so that one message can cover the pair.
          boolean subjectChanged = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).saveTemplateContent((Entity) getTemplateParameters().get("p"), subjectId, subject);
          boolean bodyChanged = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).saveTemplateContent((Entity) getTemplateParameters().get("p"), emailId, body);
          if (!(bodyChanged) && !(subjectChanged)) {
            Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EmailTemplateEditor_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmailTemplateEditor.Subject_and_body_templates_don_t_have_any_changes")));
          } else {
            Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EmailTemplateEditor_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmailTemplateEditor.Subject_and_body_templates_were_sucessfully_saved")));
          }
        } catch (IOException ignored) {
          // An IOException from verification or saving is shown as a template syntax error, and
          // the exception's own text is dropped.
          Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(EmailTemplateEditor_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmailTemplateEditor.Template_has_invalid_Freemarker_syntax")));
        } catch (IllegalArgumentException iae) {
          // An IllegalArgumentException's own message is shown to the user as the error text.
          Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(EmailTemplateEditor_HtmlTemplateComponent.this, iae.getMessage()));
        }
      }
    }
    ));
    // Revert drops unsaved edits by reloading both texts from the template manager, then refreshes
    // the whole component so the input and textarea show the stored values again.
    this.addEventHandler(new TemplateEventHandler(getWidget("revertButton")
      .
      getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        subject = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), subjectId);
        body = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), emailId);
        Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, HtmlTemplate.refresh(EmailTemplateEditor_HtmlTemplateComponent.this));
      }
    }
    ));
    // Preview refreshes only the child registered under "preview"; it reads subject and body
    // through the pullers, so it shows whatever the bound populators last wrote into those fields.
    this.addEventHandler(new TemplateEventHandler(getWidget("previewButton")
      .
      getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((TemplatePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EmailTemplateEditor_HtmlTemplateComponent.this).get("preview")), HtmlTemplate.refresh(((TemplatePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EmailTemplateEditor_HtmlTemplateComponent.this).get("preview"))));
      }
    }
    ));
    // Reset does not act at once: it answers with a script that asks the user to confirm in the
    // browser.
    this.addEventHandler(new TemplateEventHandler(getWidget("resetLink")
      .
      getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The text is localized on the server and then escaped with JsStringUtil.stringLiteral, so
        // quotes or line breaks in a translation cannot break the string literal in the script.
        final String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmailTemplateEditor.The_email_body_and_subject_template_will_be_reseted_to_default_and_all_your_changes_will_be_lost_Do_you_want_to_continue");
        // On OK, the script calls Webr.Event.callMethod with this component's
        // "methodCall_resetToDefault" event path, which reaches the handler registered below.
        // Cancel sends nothing, so nothing is reset.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext b) {
            b.appendIndent();
            b.appendIndent();
            b.append("if (window.confirm(\"");
            b.append(JsStringUtil.stringLiteral(message));
            b.append("\")) {");
            b.appendNewLine();
            b.increaseIndent();
            b.appendIndent();
            b.append("Webr.Event.callMethod(\"");
            // The event path is resolved for the component being built, so the callback reaches
            // this instance and not another editor on the page.
            b.append(JsStringUtil.stringLiteral(b.getCurrentTemplateComponent().getEventPath("methodCall_resetToDefault")));
            b.append("\", {});");
            b.appendNewLine();
            b.decreaseIndent();
            b.appendIndent();
            b.append("}");
            b.appendNewLine();
            b.appendNewLine();
            b.appendNewLine();
          }
        }
        , false, EmailTemplateEditor_HtmlTemplateComponent.this)));
      }
    }
    ));
    // Server end of the confirm script: the method-call event path is mapped to resetToDefault, so
    // the reset runs only after the user has confirmed.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_resetToDefault")) {
      public void handle() {
        resetToDefault();
      }

    }
    );
  }

  /**
   * Needs the "notification" parameter to be a Notification and "p" to be an Entity or null. Both
   * ids must be set before any handler or the render runs, because every load and save uses them.
   */
  protected void onEnter() {
    subjectId = ((Notification) getTemplateParameters().get("notification")).getTemplateId(NotificationComponentType.EMAIL_SUBJECT);
    emailId = ((Notification) getTemplateParameters().get("notification")).getTemplateId(NotificationComponentType.EMAIL_BODY);
    // Loads the stored text for the project, or whatever the manager returns when none exists yet,
    // so the fields hold values before the first render.
    subject = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), subjectId);
    body = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), emailId);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, falling back to the full labeled name of
    // "main"; it is registered as the refresh target so that HtmlTemplate.refresh replaces this
    // element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"));
    this.setRefreshElementId(id);
    // If the component renders as hidden, only that output is written and the form and preview are
    // skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    // Each element with a cn reference path also gets the template-parameter attributes, which tie
    // the markup back to this component on the client.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId settles the final DOM id for "main", and the value is HTML-escaped before it goes
    // into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      // The "mail" div wraps the editing area: the subject row, body textarea and control panel.
      // The preview is placed after it, inside the outer div.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mail"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mail"))));
      builderContext.append("\"");
      builderContext.append(" class=\"editor-area\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      {
        builderContext.appendIndent();
        builderContext.append("<table");
        builderContext.append(" class=\"subject\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        {
          builderContext.appendIndent();
          builderContext.append("<tr");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          {
            builderContext.appendIndent();
            builderContext.append("<td");
            builderContext.append(" class=\"subject-label\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            {
              builderContext.appendIndent();
              builderContext.append("<label");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subjectInputLabel"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInputLabel"))));
              builderContext.append("\"");
              builderContext.append(" for=\"");
              // The label's for attribute is built from the same full labeled name as the subject
              // input's id, which links the label to the input.
              builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInput")));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EmailTemplateEditor.Subject", builderContext, new Object[]{});
              builderContext.append("</label>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<td");
          builderContext.append(" class=\"subject-input\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          {
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInput"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subjectInput"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInput"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // Registers a bound value for the subject input: when a matching request parameter
            // arrives, the populator copies it into subject. The call returns the text to show,
            // which is HTML-escaped for the value attribute.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.<String>create(subject, new ValuePopulator() {
              public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                BoundValue<String> typedValue = (BoundValue<String>) boundValue;
                // This write-back is how typed subject text reaches the field before the save or
                // preview handlers read it.
                subject = (String) typedValue.getParameterValue(String.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInput"), true), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<textarea");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bodyInput"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bodyInput"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bodyInput"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input email-body\"");
      builderContext.append(">");
      // The body textarea is bound the same way as the subject input; its escaped content goes
      // between the tags, and the populator writes submitted text into body.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().<String>registerInputValue(BoundValue.<String>create(body, new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<String> typedValue = (BoundValue<String>) boundValue;
          body = (String) typedValue.getParameterValue(String.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bodyInput"), true), false)));
      builderContext.append("</textarea>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("controlPanel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("controlPanel"))));
      builderContext.append("\"");
      builderContext.append(" class=\"editor-controls-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      {
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        {
          builderContext.appendIndent();
          builderContext.append("<td");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          {
            builderContext.appendIndent();
            // The three buttons carry reference paths for saveButton, revertButton and
            // previewButton; the click handlers in initEventHandlers find them by these names
            // through getWidget.
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EmailTemplateEditor.Save", builderContext, new Object[]{});
            builderContext.append("</button>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revertButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revertButton"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EmailTemplateEditor.Revert", builderContext, new Object[]{});
            builderContext.append("</button>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewButton"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EmailTemplateEditor.Preview", builderContext, new Object[]{});
            builderContext.append("</button>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"right-link\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetLink"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetLink"))));
          builderContext.append("\"");
          // The reset anchor goes nowhere by itself; its click event is what starts the confirm
          // script.
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EmailTemplateEditor.Reset_to_default", builderContext, new Object[]{});
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // The closing tags balance the nesting opened above: this one ends the control-panel table,
    // the next ends the "mail" div, and the outer "main" div stays open for the preview.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the preview: the project, both template ids (read again from the
    // notification, not from the fields), closures for the current subject, body and test data,
    // and flags that enable the email test and disable the jabber test.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    childTemplateParameters.put("bodyId", ((Notification) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getTemplateId(NotificationComponentType.EMAIL_BODY));
    childTemplateParameters.put("subjectId", ((Notification) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getTemplateId(NotificationComponentType.EMAIL_SUBJECT));
    // The pullers are closures over this instance, so the preview reads subject and body when it
    // renders, not as they stood when these parameters were built.
    childTemplateParameters.put("pullBodyContent", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getContentPuller());
    childTemplateParameters.put("pullSubjectContent", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSubjectPuller());
    childTemplateParameters.put("pullTestData", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTestDataPuller());
    childTemplateParameters.put("emailTest", true);
    childTemplateParameters.put("jabberTest", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "preview";
      // An old child under "preview" is reused and given fresh parameters, so its state lasts
      // across refreshes; a new one is made only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so the preview is built without
      // controller, parent or name.
      childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The preview and previewButton handlers and updatePreview look up the child by the name
    // "preview"; that name must stay the same.
    childTemplateComponent.setRefName("preview");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The preview is written into the same builder, inside the outer div, before that div's
    // closing tag below.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing markup. It prepares the preview child with the same
   * parameters and reuse rule as renderTemplate, so both paths produce the same child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    childTemplateParameters.put("bodyId", ((Notification) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getTemplateId(NotificationComponentType.EMAIL_BODY));
    childTemplateParameters.put("subjectId", ((Notification) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification")).getTemplateId(NotificationComponentType.EMAIL_SUBJECT));
    childTemplateParameters.put("pullBodyContent", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getContentPuller());
    childTemplateParameters.put("pullSubjectContent", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSubjectPuller());
    childTemplateParameters.put("pullTestData", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTestDataPuller());
    childTemplateParameters.put("emailTest", true);
    childTemplateParameters.put("jabberTest", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      String childTemplateName = "preview";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // The child is attached under its template name, which is the lookup key later used by
      // getChildrenTemplateComponents.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Runs only through the confirmed method-call event. With no project ("p" equal to null), both
   * templates are reset globally by id; otherwise both are reset for that project and
   * notification, by component type.
   */
  private void resetToDefault() {
    if (EntityOperations.equals((Entity) getTemplateParameters().get("p"), null)) {
      ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).resetTemplateContent(subjectId);
      ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).resetTemplateContent(emailId);
    } else {
      ProjectNotificationTemplateImpl.resetContentForProject((Entity) getTemplateParameters().get("p"), (Notification) getTemplateParameters().get("notification"), NotificationComponentType.EMAIL_SUBJECT);
      ProjectNotificationTemplateImpl.resetContentForProject((Entity) getTemplateParameters().get("p"), (Notification) getTemplateParameters().get("notification"), NotificationComponentType.EMAIL_BODY);
    }
    // After the reset, both texts are reloaded so the fields match what is now stored, then a
    // message and a full refresh are queued.
    subject = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), subjectId);
    body = ((UserDefinedTemplateManager) ServiceLocator.getBean("userTemplateManager")).getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), emailId);
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmailTemplateEditor.Subject_and_body_templates_were_sucessfully_reseted")));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Returns a closure that reads body each time it is called, so the preview sees later edits
   * without new parameters.
   */
  private _FunctionTypes._return_P0_E0<? extends String> getContentPuller() {
    return new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return body;
      }
    }
      ;
  }

  /**
   * Same as the body puller, but it reads subject.
   */
  private _FunctionTypes._return_P0_E0<? extends String> getSubjectPuller() {
    return new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return subject;
      }
    }
      ;
  }

  /**
   * Each call builds new test data for the notification through the previewDataBuilder bean;
   * nothing is cached between calls.
   */
  private _FunctionTypes._return_P0_E0<? extends NotificationData> getTestDataPuller() {
    return new _FunctionTypes._return_P0_E0<NotificationData>() {
      public NotificationData invoke() {
        return ((TestDataBuilder) ServiceLocator.getBean("previewDataBuilder")).createNotificationTestData((Notification) getTemplateParameters().get("notification"));
      }
    }
      ;
  }

  /**
   * Copies the current subjectInput and bodyInput values into the fields, then refreshes only the
   * preview child, so the preview shows unsaved text without storing it.
   */
  public void updatePreview() {
    subject = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("subjectInput")).getWidgetId(), String.class);
    body = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("bodyInput")).getWidgetId(), String.class);
    Widget.addCommandResponseSafe(((TemplatePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("preview")), HtmlTemplate.refresh(((TemplatePreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("preview"))));
  }

}
