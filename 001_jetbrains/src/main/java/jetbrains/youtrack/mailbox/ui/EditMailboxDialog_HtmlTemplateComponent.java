/*
 * Drives a modal dialog for creating or editing a mail server entity. The dialog has a protocol
 * combobox, host, port, login and password fields, an embedded SSL key selector, two timeout
 * fields, a test-result area and Test, Save and Cancel buttons. showDlg must run first: it stores
 * the entity to edit (null for a new one), the save callback and the current SSL key, then queues
 * commands that load and show the dialog. renderTemplate writes the HTML and seeds each input from
 * the entity or from defaults, while initEventHandlers wires the protocol change, the combobox
 * page loading, the Test click and the save and cancel calls. save copies the form into the
 * entity, creating one if needed, flushes the session and passes the entity to the callback. The
 * testingServerUrl field is shared by the Test handler, its result callback, cancel and rendering
 * to mark a connection test that is under way.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import jetbrains.charisma.smartui.highlight.FormField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailProtocolImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.ssl.ui.SslKeySelect_HtmlTemplateComponent;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A template component whose fields hold the dialog's state between event handler calls. Handlers
 * answer the browser by queuing command responses, such as JavaScript to evaluate, refreshes and
 * dialog visibility changes, rather than by returning values.
 */
public class EditMailboxDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback supplied to showDlg and invoked at the end of save with the entity that was written.
   * save calls it without a null check, so showDlg must have run before the save event arrives.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;

  /**
   * Entity being edited. A null value means a new mailbox: rendering then uses default values, and
   * save constructs a fresh entity instead of updating this one.
   */
  private Entity server;
  /**
   * Host of the connection test currently running, or null when no test is running. The Test
   * handler sets it before calling checkConnection, and the result callback and cancel clear it.
   * The Test handler uses it to refuse a test of a different host, and renderTemplate uses it to
   * decide what the test-result area shows.
   */
  private String testingServerUrl;

  /**
   * Created by showDlg and passed to the SSL selector child as its onChange parameter. When the
   * child reports a key, the key is stored into sslKey, which save and the Test handler then use.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onKeyChange;
  /**
   * Predicate built in onEnter and passed to the SSL selector child as its show parameter. It
   * decides from the protocol currently in the form whether the key selector is visible.
   */
  private _FunctionTypes._return_P0_E0<? extends Boolean> showSSLKeySelect;

  /**
   * SSL key chosen for the mailbox. showDlg seeds it from the entity and onKeyChange updates it.
   * It is passed to the child as currentKey, to checkConnection when testing, and written to the
   * entity by save.
   */
  private Entity sslKey;

  /**
   * The constructors differ only in which of action controller, parent component, template name
   * and parameters they pass to TemplateComponent, with null standing for an absent one.
   */
  public EditMailboxDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateUniqueName, Map<String, Object> params) {
    super(null, parentTemplateComponent, templateUniqueName, params);
  }

  public EditMailboxDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateUniqueName) {
    super(null, parentTemplateComponent, templateUniqueName);
  }

  public EditMailboxDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateUniqueName, Map<String, Object> params) {
    super(templateActionController, null, templateUniqueName, params);
  }

  public EditMailboxDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateUniqueName, Map<String, Object> params) {
    super(templateActionController, parentTemplateComponent, templateUniqueName, params);
  }

  /**
   * The variants without a template name fix it to EditMailboxDialog.
   */
  public EditMailboxDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "EditMailboxDialog", params);
  }

  public EditMailboxDialog_HtmlTemplateComponent() {
    super(null, null, "EditMailboxDialog");
  }

  /**
   * Registers the dialog's event handlers. Three are keyed by a widget event name: protocol
   * change, Test click and protocol page loading. Two are keyed by method-call event paths and
   * forward to save and cancel.
   */
  protected void initEventHandlers() {
    // When another protocol is picked, the port field is overwritten with that protocol's default
    // port. The SSL selector is then refreshed so that its show predicate is asked again against
    // the new protocol.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("protocol").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The protocol is taken from the posted form value, not from the stored entity, so an
        // unsaved selection is what drives the port and the SSL selector.
        Entity protocol = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("protocol")).getWidgetId(), Entity.class);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The JavaScript finds the port widget by its client id and assigns the value
            // directly. The id and the value both pass through JsStringUtil.stringLiteral, so
            // quotes in them cannot end the literal early.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "port"))));
            builderContext.append("\", []).value = \"");
            // The Integer is converted with String.valueOf on an Object, so a protocol without a
            // default port writes the text null into the field.
            builderContext.append(JsStringUtil.stringLiteral(String.valueOf((Object) PrimitiveAssociationSemantics.get(protocol, "defaultPort", Integer.class, null))));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
        // The child is looked up under the key sslSelect, which is its template name when
        // renderTemplate or doBuildComponentTree created it with this dialog as parent. The cast
        // relies on that child being an SslKeySelect component.
        Widget.addCommandResponseSafe((SslKeySelect_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditMailboxDialog_HtmlTemplateComponent.this).get("sslSelect"), HtmlTemplate.refresh((SslKeySelect_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditMailboxDialog_HtmlTemplateComponent.this).get("sslSelect")));
      }
    }));
    // Test button handler, which checks that the server in the form can be reached and logged into
    // and reports the outcome in the testResult area.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("test").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String host = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("host")).getWidgetId(), String.class);
        // Only one test may run at a time. With no test running, the host is recorded and a test
        // starts. If a test for another host is running, an info message is shown. If one for the
        // same host is running, nothing happens, because neither branch matches: with a test of
        // a.example running, a second click with a.example does nothing and a click with b.example
        // shows the message.
        if (testingServerUrl == null) {
          // The host is recorded before the test starts, so a click or a re-render that happens
          // meanwhile already sees a test in progress.
          testingServerUrl = host;
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testResult"))));
              builderContext.append("\", [])).html(\"");
              // getTestingText returns markup, a loader image plus localized text, so it is
              // inserted with .html() rather than .text().
              builderContext.append(JsStringUtil.stringLiteral(getTestingText()));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
          String password = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);

          // An empty password field means the stored password is kept, matching how save treats
          // it, so the test uses the password already saved on the entity.
          if (password == null || password.length() == 0) {
            password = PrimitiveAssociationSemantics.get(server, "password", String.class, null);
          }
          Entity protocol = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("protocol")).getWidgetId(), Entity.class);

          // Port and both timeouts are converted from their text fields by FormField.toInt, and
          // the protocol is passed by its name. The outcome arrives through the callback: a null
          // exception means success, and anything else is a failure to classify.
          MailboxImpl.checkConnection(host, FormField.toInt(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("port")).getWidgetId(), String.class)), ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class), password, PrimitiveAssociationSemantics.get(protocol, "name", String.class, null), FormField.toInt(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("connectionTimeout")).getWidgetId(), String.class)), FormField.toInt(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("socketTimeout")).getWidgetId(), String.class)), sslKey, new _FunctionTypes._void_P1_E0<MessagingException>() {
            public void invoke(final MessagingException e) {
              // The holder lets the anonymous callbacks below assign the message. It starts empty,
              // so on the authentication and unknown-host paths the result area ends up blank
              // while the error is shown on the relevant input instead.
              final Wrappers._T<String> message = new Wrappers._T<String>("");
              // A failed login is reported as an error highlight on the password input, with a
              // localized message.
              if (e instanceof AuthenticationFailedException) {
                addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.appendIndent();
                    builderContext.append("Webr.ErrorHighlighter.highlightErrorInput(cr.findGlobal(\"");
                    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
                    builderContext.append("\", []), \"");
                    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditMailboxDialog.Authentication_failed")));
                    builderContext.append("\");");
                    builderContext.appendNewLine();
                    builderContext.appendNewLine();
                  }
                }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
              } else if (e == null) {
                // Null means the connection test passed, and the result area gets the localized
                // success text.
                message.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditMailboxDialog_TemplateController.Connection_Test_Passed");
              } else {
                // The chained next exception is checked for an unknown host. If it is one, the
                // error is shown on the host input rather than in the result area.
                final Exception next = e.getNextException();
                if (next instanceof UnknownHostException) {
                  addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    public void invoke(TBuilderContext builderContext) {
                      builderContext.appendIndent();
                      builderContext.appendIndent();
                      builderContext.append("Webr.ErrorHighlighter.highlightErrorInput(cr.findGlobal(\"");
                      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "host"))));
                      builderContext.append("\", []), \"");
                      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditMailboxDialog.The_host_is_unknown")));
                      builderContext.append("\");");
                      builderContext.appendNewLine();
                      builderContext.appendNewLine();
                    }
                  }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
                } else {
                  // For any other failure, the exception's own message is shown in the result
                  // area.
                  message.value = e.getMessage();
                }
              }
              // Cleared on every outcome before the result is reported, so the next Test click can
              // start a new test.
              testingServerUrl = null;
              addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.appendIndent();
                  builderContext.append("$(cr.findGlobal(\"");
                  builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testResult"))));
                  // Here .text() is used, so an exception message is shown literally and never
                  // read as HTML.
                  builderContext.append("\", [])).text(\"");
                  builderContext.append(JsStringUtil.stringLiteral(message.value));
                  builderContext.append("\");");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }
              }, false, EditMailboxDialog_HtmlTemplateComponent.this)));
            }

          });
        } else if (notEqualsNullSafe(testingServerUrl, host)) {
          // A test for a different host is refused while another one runs. The info message is
          // queued against this dialog.
          Widget.addCommandResponseSafe(EditMailboxDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditMailboxDialog_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditMailboxDialog_TemplateController.Can_t_test_two_different_mailboxes_at_the_same_time")));

        }

      }
    }));
    // The protocol combobox asks for options in pages. The prefix and skip event parameters go to
    // getprotocolData, and the JavaScript it returns is sent back for the client to evaluate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("protocol").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getprotocolData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Method-call events from the client are routed to the private save and cancel methods.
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

  /**
   * Builds the predicate that controls whether the SSL selector is shown. The predicate reads the
   * protocol input each time it is called, so its answer follows the current form value rather
   * than the value when onEnter ran.
   */
  protected void onEnter() {
    this.showSSLKeySelect = new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        Entity protocol = ControllerOperations.getLabeledInputValue(EditMailboxDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("protocol")).getWidgetId(), Entity.class);
        // The key selector is shown for IMAPS, POPS and POP, compared by entity equality. Any
        // other protocol, and an empty selection, gives false.
        return EntityOperations.equals(protocol, MailProtocolImpl.IMAPS.get()) || EntityOperations.equals(protocol, MailProtocolImpl.POPS.get()) || EntityOperations.equals(protocol, MailProtocolImpl.POP.get());
      }
    };
  }

  /**
   * Writes the dialog's HTML. The root element's id doubles as the refresh target, and
   * tryRenderHidden can end rendering early. Each field follows the same pattern: a label whose
   * for attribute points at the input id, then an input whose value comes from registerInputValue,
   * then a localized hint. The SSL selector child is rendered inline between the password and the
   * connection timeout.
   */
  protected void renderTemplate(Map<String, Object> params, final TBuilderContext builderContext) {
    // The same id expression is passed to checkId for the root div below, so the element written
    // and the element refreshed share one id.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailboxDlg")});
    setRefreshElementId(id);

    // When this returns true, nothing more is written for this render.
    if (tryRenderHidden(params, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMailboxDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailboxDlg")})));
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
    // An empty link whose href does nothing when clicked, placed in the tools bar ahead of the
    // title.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.Mailbox_Settings", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("protocolLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocolLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute uses the same id expression as the protocol combobox below, which ties the
    // label to that control.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocol")}));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Protocol")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    {
      // The combobox default is POP for a new mailbox and the entity's protocol otherwise.
      // registerInputValue also receives the field's posted parameter name, and its result is the
      // value the control shows.
      final Entity value = ((Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(server, null) ? MailProtocolImpl.POP.get() : AssociationSemantics.getToOne(server, "protocol")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocol"), true), false));
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("protocol"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocol")})));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\"");
      builderContext.append(" _valueId=\"");
      // The selected entity is carried as text in _valueId and valueId, while the visible input
      // shows the protocol name.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("protocol"))));
      builderContext.append("\" autocomplete=\"off\"");
      builderContext.append(" class=\"");
      // The input gets the class empty only when no protocol is selected; otherwise the class
      // attribute is written empty.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      // The visible text is the protocol's name property, or an empty string when nothing is
      // selected.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity p) {
          return PrimitiveAssociationSemantics.get(p, "name", String.class, null);
        }
      }.invoke(value)));
      builderContext.append("\"");
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.Mail_server_protocol", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hostLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hostLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("host")}));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Host")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("host"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("host"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("host")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The host field defaults to empty for a new mailbox and to the stored host otherwise.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(server, null) ? "" : PrimitiveAssociationSemantics.get(server, "host", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("host"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.Mail_server_URL_For_example_{0}", builderContext, HtmlStringUtil.html("mail.xxx.com"));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("portLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("portLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("port")}));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Port")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("port"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("port"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("port")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // A new mailbox's port defaults to POP's default port, which matches the POP default of the
    // protocol combobox. Otherwise the stored port is used. Both are concatenated onto an empty
    // string, so a missing value shows as null.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(server, null) ? "" + PrimitiveAssociationSemantics.get(MailProtocolImpl.POP.get(), "defaultPort", Integer.class, null) : "" + PrimitiveAssociationSemantics.get(server, "port", Integer.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("port"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.Mail_server_port", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")}));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Login")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(server, null) ? "" : PrimitiveAssociationSemantics.get(server, "login", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.Mail_server_user_login_name", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")}));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Password")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // The password field is never filled from the stored entity: the registered default is null
    // and the result goes through wrapPasswordValue. An empty submission therefore keeps the
    // stored password in both save and the Test handler.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.Mail_server_user_password", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Parameters for the SSL selector child: the current key, the onChange callback that writes
    // sslKey back, the show predicate, and labelOnTop set to false. doBuildComponentTree builds
    // the same set, so both paths configure the child alike.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("currentKey", sslKey);
    // The cast assumes the builder's current component is this dialog, so the callback read here
    // is the one showDlg created.
    childTemplateParameters.put("onChange", ((EditMailboxDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onKeyChange);
    childTemplateParameters.put("show", showSSLKeySelect);
    childTemplateParameters.put("labelOnTop", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "sslSelect";
      // A child kept from an earlier build is reused with fresh parameters, so its own state
      // survives a re-render. Without one, a new child is created under the name sslSelect.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, a standalone child is built with no parent and no name.
      childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("sslSelect");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      // The child is registered under its template name, which is sslSelect when it was created
      // with a parent. This is the key the protocol change handler uses to refresh it.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is written at this point in the output, between the password and the
    // timeout fields.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("connectionTimeoutLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeoutLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeout")}));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Connection_timeout")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeout"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("connectionTimeout"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeout")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Both timeout fields default to the maximum timeout for a new mailbox and to the stored value
    // otherwise.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(server, null) ? getMaxTimeout() : "" + PrimitiveAssociationSemantics.get(server, "connectionTimeout", Integer.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("connectionTimeout"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.From_1_to_{connection_timeout}_seconds", builderContext, HtmlStringUtil.html(getMaxTimeout()));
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeoutLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeoutLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeout")}));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Socket_timeout")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeout"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeout"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeout")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(server, null) ? getMaxTimeout() : "" + PrimitiveAssociationSemantics.get(server, "socketTimeout", Integer.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeout"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.From_1_to_{socket_timeout}_seconds", builderContext, HtmlStringUtil.html(getMaxTimeout()));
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
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testResult"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testResult")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When a re-render happens during a test, the result area shows the loader text if the host
    // input still holds the host under test. If the host has been changed, it says another mailbox
    // is being tested. With no test running, the area stays empty.
    if (testingServerUrl != null) {
      // The field is read through the current component cast to this class. That is the same field
      // as testingServerUrl when the current component is this dialog.
      if (equalsNullSafe(((EditMailboxDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).testingServerUrl, ControllerOperations.getLabeledInputValue(((EditMailboxDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWidget(ParameterUtil.getParameterString("host")).getWidgetId(), String.class))) {
        builderContext.append(((EditMailboxDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTestingText());
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog.Testing_another_mailbox", builderContext);
      }
    }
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
    // The cn reference paths test, save and cancel name the widgets the event handlers refer to.
    // The Test button's click is the event registered in initEventHandlers.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("test"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("test")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn yt-btn_right\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Connection.Test")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save")})));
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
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
   * Builds the component tree without writing HTML, creating or reusing the sslSelect child with
   * the same parameters renderTemplate uses. The child is registered on the current component only
   * when there is one.
   */
  protected void doBuildComponentTree(Map<String, Object> params, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("currentKey", sslKey);
    childTemplateParameters.put("onChange", ((EditMailboxDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onKeyChange);
    childTemplateParameters.put("show", showSSLKeySelect);
    childTemplateParameters.put("labelOnTop", false);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "sslSelect";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // As in renderTemplate, an earlier child instance is reused with updated parameters before a
      // new one is made, so both paths keep the child's identity.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SslKeySelect_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own subcomponents are built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

  }

  /**
   * Writes the form into the mailbox entity and closes the dialog. The order matters: fields are
   * set, the session is flushed, then the hide, unload and info-message commands are queued, and
   * the callback comes last, receiving the entity.
   */
  private void save() {
    Entity _server = server;
    // A null server means the dialog was opened for a new mailbox, so a new entity is constructed.
    // The server field itself keeps its null value.
    if (EntityOperations.equals(_server, null)) {
      _server = MailboxImpl.constructor();
    }

    // Each value comes from the posted form, not from what was rendered, so edits made after the
    // dialog opened are what is stored.
    DirectedAssociationSemantics.setToOne(_server, "protocol", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("protocol")).getWidgetId(), Entity.class));
    PrimitiveAssociationSemantics.set(_server, "host", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("host")).getWidgetId(), String.class), String.class);
    PrimitiveAssociationSemantics.set(_server, "login", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class), String.class);
    String password = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class);
    // The stored password is replaced only by a non-empty entry. A blank field leaves the existing
    // password unchanged, and a new mailbox saved with a blank field gets no password set here.
    if (password != null && password.length() > 0) {
      PrimitiveAssociationSemantics.set(_server, "password", password, String.class);
    }
    // sslKey holds the last key reported by the child through onKeyChange, or the key read in
    // showDlg if the child reported none. It is written even when unchanged.
    DirectedAssociationSemantics.setToOne(_server, "sslKey", sslKey);
    // Port and timeouts are converted from text by FormField.toInt. No range check against the
    // maximum timeout happens in this method.
    PrimitiveAssociationSemantics.set(_server, "port", FormField.toInt(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("port")).getWidgetId(), String.class)), Integer.class);
    PrimitiveAssociationSemantics.set(_server, "connectionTimeout", FormField.toInt(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("connectionTimeout")).getWidgetId(), String.class)), Integer.class);
    PrimitiveAssociationSemantics.set(_server, "socketTimeout", FormField.toInt(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("socketTimeout")).getWidgetId(), String.class)), Integer.class);
    // Flushing the current transient session writes the changes before the dialog is hidden and
    // the callback sees the entity.
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailboxDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailboxDlg")).getWidgetId(), false));
    // Unloading after hiding removes the dialog's content. showDlg loads it again the next time it
    // opens.
    Widget.addCommandResponseSafe(EditMailboxDialog_HtmlTemplateComponent.this, HtmlTemplate.unload(EditMailboxDialog_HtmlTemplateComponent.this));
    Widget.addCommandResponseSafe(EditMailboxDialog_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditMailboxDialog_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditMailboxDialog_TemplateController.Settings_updated")));

    // The callback receives the entity actually written, which is the newly constructed one when
    // the dialog was opened with null.
    onSave.invoke(_server);

  }

  /**
   * Closes the dialog without writing anything. The test marker is cleared, so a reopened dialog
   * does not treat an earlier test as still running.
   */
  private void cancel() {
    testingServerUrl = null;
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailboxDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailboxDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(EditMailboxDialog_HtmlTemplateComponent.this, HtmlTemplate.unload(EditMailboxDialog_HtmlTemplateComponent.this));

  }

  /**
   * Opens the dialog for _server, where null means create a new mailbox, and stores _onSave for
   * save to call. The commands are queued in order: load the template, show the dialog, focus the
   * host input.
   */
  public void showDlg(Entity _server, _FunctionTypes._void_P1_E0<? super Entity> _onSave) {
    this.server = _server;
    this.onSave = _onSave;
    // A new callback is made on each opening. It writes the chosen key into this dialog's sslKey
    // field, which is passed to the SSL child during rendering.
    onKeyChange = new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity e) {
        sslKey = e;
      }
    };
    // The key is read from the stored server after the field is assigned, so the selector starts
    // from the entity's current key.
    this.sslKey = AssociationSemantics.getToOne(server, "sslKey");
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailboxDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailboxDlg")).getWidgetId(), true));
    // Focus goes to the host input once the dialog is visible.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("host")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("host")).getWidgetId()));

  }

  /**
   * Builds the in-progress markup, a loader image followed by localized Testing text, as a
   * standalone string. It is used both in the Test handler's JavaScript and when re-rendering
   * during a test.
   */
  private String getTestingText() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The image URL is resolved from a classpath resource and HTML-escaped for the attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
        builderContext.append("\"");
        builderContext.append("/>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailboxDialog_TemplateController.Testing", builderContext);
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Returns the maximum timeout as text. It serves as the default for both timeout fields and as
   * the upper bound in their hints.
   */
  public String getMaxTimeout() {
    return String.valueOf(MailboxImpl.getMaxTimeout());
  }

  /**
   * Builds JavaScript that feeds one page of protocols to the combobox. It declares an array a of
   * text, id and empty entries and then calls update on the protocol widget with the page bounds.
   * The records are all MailProtocol entities, named by their name property.
   */
  public String getprotocolData(String pre, Integer skip) {
    final String prefix = pre == null ? "" : pre;
    Iterable<Entity> records = new _FunctionTypes._return_P1_E0<TreeKeepingEntityIterable, String>() {
      public TreeKeepingEntityIterable invoke(String key) {
        return QueryOperations.queryGetAll("MailProtocol");
      }
    }.invoke(prefix);
    final boolean remote = true;
    // Page size: at most 20 protocols are emitted per request.
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The total is not known in advance, so size starts at Integer.MAX_VALUE. to is derived from
    // skip by FilterUtil.skip, and from is step below to, so the page runs from from up to to.
    size.value = Integer.MAX_VALUE;
    to.value = FilterUtil.skip(skip, size.value, step);
    from.value = FilterUtil.substract(to.value, step);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity p) {
            return PrimitiveAssociationSemantics.get(p, "name", String.class, null);
          }
        };
        int count = 0;
        // The first from records are skipped, and the loop then stops after step items or when the
        // records run out, whichever comes first.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < step) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // The text is the protocol name and the id is the entity converted to text by the
          // typeConvertManager bean. Both are escaped as JavaScript string literals.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }

        // If records remain, the total is still unknown and to is reported as the size with
        // exactSize false. Otherwise the exact total is known: with from 0 and 5 protocols, the
        // loop emits 5, size and to become 5, and exactSize is true.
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
        // Arguments to update, in order: the array, the size, from, to, whether size is below
        // step, the step and exactSize. In the 5-protocol example that is a, 5, 0, 5, true, 20,
        // true.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "protocol"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        // True only when the reported size is under one page. With 5 protocols, 5 is less than 20,
        // so it is true.
        builderContext.append(Boolean.toString((size.value < step)));
        builderContext.append(", ");
        builderContext.append(String.valueOf(step));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

      }
    }, false, this);

    return data;

  }

  /**
   * Inequality that tolerates null. Two nulls count as equal and give false, null against non-null
   * gives true, and otherwise equals decides. So null and a.example give true.
   */
  private static boolean notEqualsNullSafe(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }

  /**
   * The matching null-tolerant equality: two nulls give true, and null against any non-null value
   * gives false.
   */
  private static boolean equalsNullSafe(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
