/*
 * Provides an editor for the body text of one notification template: the text lives in the
 * `content` field, is loaded from the user template manager on entry, and is rendered into a
 * textarea with Save, Revert and Preview buttons, a "Reset to default" link and a child "preview"
 * component. Template parameters drive everything: "p" is an optional project entity, "id" names
 * the template body, and "notification" optionally selects a concrete notification for test data.
 * The event handlers and `resetToDefault` rewrite `content` and send refresh commands back to the
 * page. The preview child receives closures rather than values, so each preview render reads
 * `content` and builds test data at that moment.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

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
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.main.NotificationData;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads the template parameters "p", "id" and "notification" in every handler and render method,
 * so each must be present with the cast types (Entity, String, Notification) or be null.
 */
public class CommonTemplateEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Shared editor text. It is written by `onEnter`, the revert handler, `resetToDefault`,
   * `updatePreview` and the textarea's value populator. It is read by the save handler, the
   * textarea markup and the content puller handed to the preview child.
   */
  private String content;

  /**
   * Each constructor forwards to `TemplateComponent`; they differ only in whether an action
   * controller, a parent or a parameter map is supplied, with null passed for what is left out.
   */
  public CommonTemplateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, name, parameters);
  }

  public CommonTemplateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public CommonTemplateEditor_HtmlTemplateComponent(TemplateActionController actionController, String name, Map<String, Object> parameters) {
    super(actionController, null, name, parameters);
  }

  public CommonTemplateEditor_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> parameters) {
    super(actionController, parentTemplateComponent, name, parameters);
  }

  /**
   * Without a name argument the component is registered under the fixed name
   * "CommonTemplateEditor".
   */
  public CommonTemplateEditor_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "CommonTemplateEditor", parameters);
  }

  public CommonTemplateEditor_HtmlTemplateComponent() {
    super(null, null, "CommonTemplateEditor");
  }

  /**
   * Registers five handlers: click handlers for the four widgets rendered below ("saveButton",
   * "revertButton", "previewButton", "resetLink") and one for the server method-call path used by
   * the reset confirmation script.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // Verification runs before saving, so content the preview renderer rejects throws here,
          // skips the save and lands in the catch block below as an error message.
          ServiceLocator.<NotificationTemplatePreviewRenderer>getBean("notificationPreviewRenderer").verifyContent((Entity) getTemplateParameters().get("p"), content);
          // `saveTemplateContent` reports through its boolean result whether anything was stored.
          // True leads to the success message and a preview refresh; false leads to the "no
          // changes" message and nothing else.
          if (ServiceLocator.<UserDefinedTemplateManager>getBean("userTemplateManager").saveTemplateContent((Entity) getTemplateParameters().get("p"), (String) getTemplateParameters().get("id"), content)) {
            Widget.addCommandResponseSafe(CommonTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(CommonTemplateEditor_HtmlTemplateComponent.this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("CommonTemplateEditor.Template_was_successfully_saved", new Object[]{})));
            // The preview is refreshed only after a successful save, so it redraws using the text
            // that was just stored.
            Widget.addCommandResponseSafe(CommonTemplateEditor_HtmlTemplateComponent.<TemplatePreview_HtmlTemplateComponent>getChildrenTemplateComponents(CommonTemplateEditor_HtmlTemplateComponent.this).get("preview"), HtmlTemplate.refresh(CommonTemplateEditor_HtmlTemplateComponent.<TemplatePreview_HtmlTemplateComponent>getChildrenTemplateComponents(CommonTemplateEditor_HtmlTemplateComponent.this).get("preview")));
          } else {
            Widget.addCommandResponseSafe(CommonTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(CommonTemplateEditor_HtmlTemplateComponent.this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("CommonTemplateEditor.Template_has_no_changes", new Object[]{})));
          }
        } catch (Exception e) {
          // Any exception from verification, saving or messaging becomes an error message built
          // from the exception's own message text.
          Widget.addCommandResponseSafe(CommonTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(CommonTemplateEditor_HtmlTemplateComponent.this, e.getMessage()));
        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("revertButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Revert drops unsaved edits by reloading the stored text (or a stub when none exists) and
        // refreshing the whole component, so the textarea shows the reloaded value.
        content = ServiceLocator.<UserDefinedTemplateManager>getBean("userTemplateManager").getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), (String) getTemplateParameters().get("id"));
        Widget.addCommandResponseSafe(CommonTemplateEditor_HtmlTemplateComponent.this, HtmlTemplate.refresh(CommonTemplateEditor_HtmlTemplateComponent.this));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("previewButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Preview refreshes only the child component. That child pulls `content` through the
        // closure, so it shows whatever text the field holds when the refresh renders, without
        // saving anything.
        Widget.addCommandResponseSafe(CommonTemplateEditor_HtmlTemplateComponent.<TemplatePreview_HtmlTemplateComponent>getChildrenTemplateComponents(CommonTemplateEditor_HtmlTemplateComponent.this).get("preview"), HtmlTemplate.refresh(CommonTemplateEditor_HtmlTemplateComponent.<TemplatePreview_HtmlTemplateComponent>getChildrenTemplateComponents(CommonTemplateEditor_HtmlTemplateComponent.this).get("preview")));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("resetLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The reset link does not reset anything on the server directly. It sends back a script
        // that asks the user to confirm, and only a confirmed dialog triggers the
        // "methodCall_resetToDefault" event handled below.
        final String message = ServiceLocator.<Localizer>getBean("localizer").localizedMsg("NotificationUI.The_template_will_be_reset_to_default_and_all_your_changes_will_be_lost_Do_you_want_to_continue", new Object[]{});
        CommonTemplateEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext childBuilderContext) {
            childBuilderContext.appendIndent();
            childBuilderContext.appendIndent();
            childBuilderContext.append("if (window.confirm(\"");
            // The localized text is passed through `JsStringUtil.stringLiteral` so quotes or
            // backslashes in a translation cannot end the JavaScript string early.
            childBuilderContext.append(JsStringUtil.stringLiteral(message));
            childBuilderContext.append("\")) {");
            childBuilderContext.appendNewLine();
            childBuilderContext.increaseIndent();
            childBuilderContext.appendIndent();
            childBuilderContext.append("Webr.Event.callMethod(\"");
            // The event path is taken from the component currently being built, which is this
            // editor, so the browser's call is routed back to this instance's `resetToDefault`
            // handler.
            childBuilderContext.append(JsStringUtil.stringLiteral(childBuilderContext.getCurrentTemplateComponent().getEventPath("methodCall_resetToDefault")));
            childBuilderContext.append("\", {});");
            childBuilderContext.appendNewLine();
            childBuilderContext.decreaseIndent();
            childBuilderContext.appendIndent();
            childBuilderContext.append("}");
            childBuilderContext.appendNewLine();
            childBuilderContext.appendNewLine();
            childBuilderContext.appendNewLine();
          }
        }, false, CommonTemplateEditor_HtmlTemplateComponent.this)));
      }
    }));
    // Bound to the same path that the generated confirm script calls. This handler is the only
    // caller of `resetToDefault` in this class.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_resetToDefault")) {

      @Override
      public void handle() {

        CommonTemplateEditor_HtmlTemplateComponent.this.resetToDefault();
      }
    });
  }

  /**
   * Loads the editor text when the component is entered, so the first render and the preview start
   * from the stored template or a freshly created stub.
   */
  protected void onEnter() {
    content = ServiceLocator.<UserDefinedTemplateManager>getBean("userTemplateManager").getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), (String) getTemplateParameters().get("id"));
  }

  /**
   * Writes the editor markup: an outer div with the textarea and control table, followed by the
   * nested preview component.
   */
  protected void renderTemplate(Map<String, Object> context, TBuilderContext builderContext) {
    // The outer div's id comes from the labeled input name "main" and is also set as the refresh
    // element id, so `HtmlTemplate.refresh(this)` replaces exactly this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main")});
    this.setRefreshElementId(id);
    // When the framework renders the component hidden, nothing else is written.
    if (this.tryRenderHidden(context, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();builderContext.append("<");builderContext.append("div");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);
   builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main")})));builderContext.append("\"");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();builderContext.append("<");builderContext.append("div");builderContext.append(" class=\"editor-area\"");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
// The textarea's name is the posted parameter name for "contentInput", which is how submitted text
// is matched back to this input.
builderContext.appendIndent();builderContext.append("<");builderContext.append("textarea");builderContext.append(" name=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("contentInput"))));builderContext.append("\"");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("contentInput"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);
   // `registerInputValue` binds the textarea to `content`. Its populator writes the posted string
   // back into the field, and the displayed value is HTML-escaped, so template markup appears as
   // text rather than being interpreted.
   builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("contentInput")})));builderContext.append("\"");builderContext.append(" class=\"jt-input common-body\"");builderContext.append(">");builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(content, new ValuePopulator() {
     public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
      @SuppressWarnings("unchecked") BoundValue<String> __bv =_bv; content = __bv.<String>getParameterValue(String.class);
     }
   }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("contentInput"), true), false)));builderContext.append("</");builderContext.append("textarea");builderContext.append(">");builderContext.appendNewLine();
builderContext.appendIndent();builderContext.append("<");builderContext.append("table");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("controlPanel"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);
   builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("controlPanel")})));builderContext.append("\"");builderContext.append(" class=\"editor-controls-panel\"");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();builderContext.append("<");builderContext.append("tr");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();builderContext.append("<");builderContext.append("td");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();builderContext.append("<");builderContext.append("button");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);
   // Button captions are written through the localizer straight into the builder instead of being
   // appended as literal strings.
   builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton")})));builderContext.append("\"");builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");builderContext.append(">");ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("CommonTemplateEditor.Save", builderContext, new Object[]{});builderContext.append("</");builderContext.append("button");builderContext.append(">");builderContext.appendNewLine();
builderContext.appendIndent();builderContext.append("<");builderContext.append("button");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revertButton"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);
   builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revertButton")})));builderContext.append("\"");builderContext.append(" class=\"jt-button ring-btn\"");builderContext.append(">");ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("CommonTemplateEditor.Revert", builderContext, new Object[]{});builderContext.append("</");builderContext.append("button");builderContext.append(">");builderContext.appendNewLine();
builderContext.appendIndent();builderContext.append("<");builderContext.append("button");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewButton"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);
   builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewButton")})));builderContext.append("\"");builderContext.append(" class=\"jt-button ring-btn\"");builderContext.append(">");ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("CommonTemplateEditor.Preview", builderContext, new Object[]{});builderContext.append("</");builderContext.append("button");builderContext.append(">");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();builderContext.append("</");builderContext.append("td");builderContext.append(">");builderContext.appendNewLine();
builderContext.appendIndent();builderContext.append("<");builderContext.append("td");builderContext.append(" class=\"right-link\"");builderContext.append(">");builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();builderContext.append("<");builderContext.append("a");builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetLink"));builderContext.append("\"");HtmlComponentUtil.addTemplateParamAttributes(builderContext);
   // The `javascript:void(0)` href keeps the link from navigating, so a click only fires the
   // "resetLink" handler registered above.
   builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetLink")})));builderContext.append("\"");builderContext.append(" href=\"javascript:void(0)\">");ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("CommonTemplateEditor.Reset_to_default", builderContext, new Object[]{});builderContext.append("</");builderContext.append("a");builderContext.append(">");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();builderContext.append("</");builderContext.append("td");builderContext.append(">");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();builderContext.append("</");builderContext.append("tr");builderContext.append(">");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();builderContext.append("</");builderContext.append("table");builderContext.append(">");builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();builderContext.append("</");builderContext.append("div");builderContext.append(">");builderContext.appendNewLine();
    // Parameters for the preview child: project and body id are copied from this component's
    // parameters, and the two pullers are closures over this instance.
    Map<String, Object> newContext = new StringHashMap();newContext.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
newContext.put("bodyId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("id"));
// Passing a puller instead of the current string lets the preview read newer text on later
// refreshes without being rebuilt.
newContext.put("pullBodyContent", ((CommonTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getContentPuller());
newContext.put("pullTestData", ((CommonTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTestDataPuller());
// "jabberTest" is true only when a "notification" parameter is set; "emailTest" is always false
// from this editor.
newContext.put("jabberTest", (Notification) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification") != null);
newContext.put("emailTest", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String currentName = "preview";
      // A "preview" child left from an earlier build is reused and only given the new parameters;
      // a new child is created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(currentName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(currentTemplateComponent, currentName, newContext);
      } else {
        childTemplateComponent.setTemplateParameters(newContext);
      }
    } else {
      // With no current component the child is created detached, with no controller, parent or
      // name.
      childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(null, null, null, newContext);
    }
    // The handlers and `updatePreview` look the child up under "preview", the same name set here.
    childTemplateComponent.setRefName("preview");
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is written inline before the outer div is closed, so the preview sits
    // inside the refresh element and is replaced along with it on a full refresh.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
builderContext.decreaseIndent();
builderContext.appendIndent();builderContext.append("</");builderContext.append("div");builderContext.append(">");builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing HTML. It prepares the same six preview parameters as
   * `renderTemplate`, so the child looked up by the handlers has the same setup whether or not a
   * render has happened.
   */
  protected void doBuildComponentTree(Map<String, Object> context, TBuilderContext builderContext) {
    Map<String, Object> newContext = new StringHashMap();newContext.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
newContext.put("bodyId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("id"));
newContext.put("pullBodyContent", ((CommonTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getContentPuller());
newContext.put("pullTestData", ((CommonTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTestDataPuller());
newContext.put("jabberTest", (Notification) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("notification") != null);
newContext.put("emailTest", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String currentName = "preview";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(currentName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(newContext);
      } else {
        childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(currentTemplateComponent, currentName, newContext);
      }
      // Unlike the render path, the child is registered here only when a current component exists,
      // and no ref name is set.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component the child is built from the parameter map alone, using its
      // default name.
      childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(newContext);
    }
    // Recursion continues into the preview child so its own widgets and children join the tree.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Called only after the browser confirmation. It deletes the customised text at the global or
   * project level, reloads `content` from storage, and refreshes the whole editor with an info
   * message.
   */
  private void resetToDefault() {
    // A null "p" is treated as "no project", so the template id is reset through the manager's
    // global reset. Otherwise the project-specific content is reset for that entity.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("p"), null)) {
      ServiceLocator.<UserDefinedTemplateManager>getBean("userTemplateManager").resetTemplateContent((String) getTemplateParameters().get("id"));
    } else {
      ProjectNotificationTemplateImpl.resetContentForProject((Entity) getTemplateParameters().get("p"), (String) getTemplateParameters().get("id"));
    }
    // Reloading after the reset lets the manager supply the default text or a stub, so the
    // textarea shows what is now stored rather than the discarded edits.
    content = ServiceLocator.<UserDefinedTemplateManager>getBean("userTemplateManager").getTemplateContentOtherwiseCreateStub((Entity) getTemplateParameters().get("p"), (String) getTemplateParameters().get("id"));
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("CommonTemplateEditor.Template_was_successfully_reseted", new Object[]{})));
    // The full refresh rewrites the textarea and, because the preview is nested inside, redraws it
    // too.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * The returned closure reads the `content` field each time it is invoked, not once when it is
   * created. For example, a preview built while `content` is "A" shows "B" after `updatePreview`
   * stores "B" and triggers a refresh.
   */
  private _FunctionTypes._return_P0_E0<? extends String> getContentPuller() {
    return new _FunctionTypes._return_P0_E0<String>() {

      public String invoke() {
        return content;
      }
    };
  }

  /**
   * Test data is built on each invoke. With no "notification" parameter it is derived from the
   * template id alone; with one it is derived from that notification.
   */
  private _FunctionTypes._return_P0_E0<? extends NotificationData> getTestDataPuller() {
    return new _FunctionTypes._return_P0_E0<NotificationData>() {

      public NotificationData invoke() {
        return null == (Notification) getTemplateParameters().get("notification") ? ServiceLocator.<TestDataBuilder>getBean("previewDataBuilder").createNotificationComponentTestData((String) getTemplateParameters().get("id")) : ServiceLocator.<TestDataBuilder>getBean("previewDataBuilder").createNotificationTestData((Notification) getTemplateParameters().get("notification"));
      }
    };
  }

  /**
   * Public entry point that takes the textarea's current value into `content` and redraws only the
   * preview. Nothing is verified or saved, so the stored template is unchanged.
   */
  public void updatePreview() {
    // The text is read by the "contentInput" widget's id through the controller, not from the
    // bound value populator.
    content = ControllerOperations.<String>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("contentInput")).getWidgetId(), String.class);
    Widget.addCommandResponseSafe(CommonTemplateEditor_HtmlTemplateComponent.<TemplatePreview_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("preview"), HtmlTemplate.refresh(CommonTemplateEditor_HtmlTemplateComponent.<TemplatePreview_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("preview")));
  }
}
